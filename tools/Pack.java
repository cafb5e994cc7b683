/*
 * Reads the plain-text descriptions in res/ and packs them into the binary entries the game loads:
 * language strings, the tile map, frame sheets drawn as flat colour swatches, short MIDI tunes,
 * level layouts and menus. Each builder fills its slots of the shared entries array, and main then
 * writes each filled slot to a file named "e" plus its id and records names and lengths in the
 * index h. The builders must run in main's order: map() sets tileSize and tileColour, which
 * frames() uses to colour tile frames and levels() uses to turn tile coordinates into pixel
 * centres. The frame groups and the menus go straight to their own files, g and m.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds the game's resources from the readable sources in res/: java tools/Pack.java
 * Writes src/main/resources/h (the index), g (the groups), m (the menus) and one file per entry.
 */
public final class Pack {
	static final Path RES = Paths.get("res");
	static final Path OUT = Paths.get("src/main/resources");
	/**
	 * A fixed number of entry slots; the index lists all 46 of them, empty ones included.
	 */
	static final int ENTRIES = 46;
	static byte[][] entries = new byte[ENTRIES][];
	/**
	 * Set by map() from the map's "tile" line and used by centre(); it stays 0 until map() has
	 * run.
	 */
	static int tileSize;
	/**
	 * Maps a tile id to an RGB colour; it is filled from the map's "colour" lines and read by
	 * frames() for frames whose role is "tile".
	 */
	static Map<Integer, Integer> tileColour = new HashMap<>();

	public static void main(String[] args) throws IOException {
		Files.createDirectories(OUT);
		entries[0] = strings();
		map();
		frames();
		sounds();
		levels();
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(index);
		// Each index record is an int 0, the file name as modified UTF-8 with a 2-byte length, and
		// the byte length; a null slot gets an empty name, length 0 and no file.
		for(int id = 0; id < ENTRIES; id++) {
			String name = entries[id] == null ? "" : "e" + id;
			h.writeInt(0);
			h.writeUTF(name);
			h.writeInt(entries[id] == null ? 0 : entries[id].length);
			if(entries[id] != null) {
				Files.write(OUT.resolve(name), entries[id]);
			}
		}
		Files.write(OUT.resolve("h"), index.toByteArray());
		Files.write(OUT.resolve("m"), menus());
	}

	/**
	 * Returns the whitespace-split words of each line, dropping blank lines and lines whose first
	 * character is '#'; the '#' test looks at the untrimmed line, so an indented '#' line is kept.
	 */
	static List<String[]> lines(String file) throws IOException {
		List<String[]> out = new ArrayList<>();
		for(String line : Files.readAllLines(RES.resolve(file), StandardCharsets.UTF_8)) {
			if(!line.trim().isEmpty() && !line.startsWith("#")) {
				out.add(line.trim().split("\\s+"));
			}
		}
		return out;
	}

	/**
	 * Parses a comma list such as "15,9" into [15, 9]; any part that is not a number makes
	 * parseInt throw.
	 */
	static int[] ints(String list) {
		String[] parts = list.split(",");
		int[] values = new int[parts.length];
		for(int i = 0; i < parts.length; i++) {
			values[i] = Integer.parseInt(parts[i]);
		}
		return values;
	}

	// Entry 0: five language names with the offset of each block after this header, then 146 strings per language.
	static byte[] strings() throws IOException {
		// A "= name" line opens a new language with 146 empty slots; any other line is "index
		// text", where the two characters backslash and n become a newline.
		List<String> names = new ArrayList<>();
		List<String[]> blocks = new ArrayList<>();
		for(String line : Files.readAllLines(RES.resolve("strings.txt"), StandardCharsets.UTF_8)) {
			if(line.startsWith("= ")) {
				names.add(line.substring(2));
				blocks.add(new String[146]);
			} else if(!line.isEmpty() && !line.startsWith("#")) {
				int space = line.indexOf(' ');
				blocks.get(blocks.size() - 1)[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1).replace("\\n", "\n");
			}
		}
		// Unset slots are written as empty strings, so each language has exactly 146 records;
		// writeUTF spends 2 length bytes per string, so a language with no text takes 292 bytes.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream b = new DataOutputStream(body);
		// Offsets count from the start of the string body, not the file, because the header of
		// names and offsets is written in front of the body afterwards.
		int[] offsets = new int[names.size()];
		for(int i = 0; i < names.size(); i++) {
			offsets[i] = body.size();
			for(String s : blocks.get(i)) {
				b.writeUTF(s == null ? "" : s);
			}
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream a = new DataOutputStream(all);
		for(int i = 0; i < names.size(); i++) {
			a.writeUTF(names.get(i));
			a.writeInt(offsets[i]);
		}
		a.write(body.toByteArray());
		return all.toByteArray();
	}

	// Entry 30: tile size, columns, rows, ground and overlay layers, blocking shapes, terrain classes.
	static void map() throws IOException {
		// Until a "grid" line appears, lines are settings; after it, every non-empty line is a
		// grid row, '#' lines included.
		Map<Character, int[]> legend = new HashMap<>();
		List<String> grid = new ArrayList<>();
		List<int[]> shapes = new ArrayList<>();
		List<int[]> classes = new ArrayList<>();
		boolean inGrid = false;
		for(String line : Files.readAllLines(RES.resolve("map.txt"), StandardCharsets.UTF_8)) {
			String[] w = line.trim().split("\\s+");
			if(inGrid) {
				if(!line.isEmpty()) {
					grid.add(line);
				}
			} else if(line.startsWith("#") || line.isEmpty()) {
				continue;
			} else if(w[0].equals("tile")) {
				tileSize = Integer.parseInt(w[1]);
			} else if(w[0].equals("legend")) {
				// A legend maps one grid character to its ground and overlay tile ids.
				legend.put(w[1].charAt(0), new int[] {Integer.parseInt(w[2]), Integer.parseInt(w[3])});
			} else if(w[0].equals("shape")) {
				shapes.add(new int[] {Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5])});
			} else if(w[0].equals("class")) {
				int[] c = new int[w.length - 2];
				for(int i = 2; i < w.length; i++) {
					c[i - 2] = Integer.parseInt(w[i]);
				}
				classes.add(c);
			} else if(w[0].equals("colour")) {
				for(int i = 1; i < classes.get(Integer.parseInt(w[1]) - 1).length; i++) {
					tileColour.put(classes.get(Integer.parseInt(w[1]) - 1)[i], Integer.parseInt(w[2], 16));
				}
			} else if(w[0].equals("grid")) {
				inGrid = true;
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// ByteArrayOutputStream.write keeps only the low 8 bits, so size, columns and rows each
		// hold 0 to 255; the column count comes from the first row's length.
		bytes.write(tileSize);
		bytes.write(grid.get(0).length());
		bytes.write(grid.size());
		// All ground ids come first, row by row, then all overlay ids in the same order; a grid
		// character without a legend fails here with a NullPointerException.
		for(int layer = 0; layer < 2; layer++) {
			for(String row : grid) {
				for(char c : row.toCharArray()) {
					bytes.write(legend.get(c)[layer]);
				}
			}
		}
		// Each shape is five byte values; each class writes its first value, the count of the
		// rest, then the rest.
		bytes.write(shapes.size());
		for(int[] s : shapes) {
			for(int v : s) {
				bytes.write(v);
			}
		}
		bytes.write(classes.size());
		for(int[] c : classes) {
			bytes.write(c[0]);
			bytes.write(c.length - 1);
			for(int i = 1; i < c.length; i++) {
				bytes.write(c[i]);
			}
		}
		entries[30] = bytes.toByteArray();
	}

	// Entries 1..21: frame rectangles (x, y, w, h, anchor x, anchor y), an empty name, then a PNG of flat swatches.
	static void frames() throws IOException {
		// roles maps a role name to a hex colour; frame and colour are indexed by frame id, up to
		// 424.
		Map<String, Integer> roles = new HashMap<>();
		int[][] frame = new int[425][];
		int[] colour = new int[425];
		for(String[] w : lines("frames.txt")) {
			if(w[0].equals("role")) {
				roles.put(w[1], Integer.parseInt(w[2], 16));
			} else if(w[0].equals("frames")) {
				// "frames a-b w h anchor role" gives ids a to b the same size; a single id without
				// a dash makes first and last equal, because range.length - 1 is then 0.
				String[] range = w[1].split("-");
				int first = Integer.parseInt(range[0]);
				int last = Integer.parseInt(range[range.length - 1]);
				int width = Integer.parseInt(w[2]);
				int height = Integer.parseInt(w[3]);
				for(int id = first; id <= last; id++) {
					// Anchor "tl" puts the anchor at the top left, "c" at the centre, and any
					// other word at the top middle; a width of 24 gives ax 12.
					int ax = w[4].equals("tl") ? 0 : width >> 1;
					int ay = w[4].equals("c") ? height >> 1 : 0;
					frame[id] = new int[] {0, 0, width, height, ax, ay};
					// Role "tile" takes the colour map() gave that tile id, and otherwise the
					// colour of the role named "tile".
					colour[id] = w[5].equals("tile") && tileColour.containsKey(id) ? tileColour.get(id) : roles.get(w[5]);
				}
			} else if(w[0].equals("entry")) {
				// An "entry id first end" line builds its sheet from the frames defined above it,
				// with end exclusive, so its frames lines must come first.
				entries[Integer.parseInt(w[1])] = image(Integer.parseInt(w[2]), Integer.parseInt(w[3]), frame, colour);
			}
		}
		ByteArrayOutputStream groups = new ByteArrayOutputStream();
		DataOutputStream g = new DataOutputStream(groups);
		// A second pass over the file writes each group line to g as a short count and the ids as
		// shorts, in file order, skipping the first word after "group".
		for(String[] w : lines("frames.txt")) {
			if(w[0].equals("group")) {
				g.writeShort(w.length - 2);
				for(int i = 2; i < w.length; i++) {
					g.writeShort(Integer.parseInt(w[i]));
				}
			}
		}
		Files.write(OUT.resolve("g"), groups.toByteArray());
	}

	static byte[] image(int first, int end, int[][] frame, int[] colour) throws IOException {
		// Frames are laid out left to right in rows up to 256 pixels wide.
		int x = 0, y = 0, rowHeight = 0, width = 1;
		for(int id = first; id < end; id++) {
			// A frame wraps to a new row only when the row already holds something and the frame
			// would pass 256 pixels; widths 100, 100, 100 give x 0 and 100, then the third, which
			// would end at 300, starts the next row at x 0. A frame wider than 256 gets a row of
			// its own.
			if(x > 0 && x + frame[id][2] > 256) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			frame[id][0] = x;
			frame[id][1] = y;
			x += frame[id][2];
			width = Math.max(width, x);
			rowHeight = Math.max(rowHeight, frame[id][3]);
		}
		// The image is as wide as the widest row and as tall as all rows together; each frame is a
		// solid, opaque rectangle of its colour.
		BufferedImage img = new BufferedImage(width, y + rowHeight, BufferedImage.TYPE_INT_ARGB);
		for(int id = first; id < end; id++) {
			for(int py = 0; py < frame[id][3]; py++) {
				for(int px = 0; px < frame[id][2]; px++) {
					img.setRGB(frame[id][0] + px, frame[id][1] + py, 0xFF000000 | colour[id]);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// The layout is the first and end ids as shorts, six shorts per frame (x, y, w, h, anchor
		// x, anchor y), 8 zero bytes, then the PNG; x and y are the values this method just stored
		// into the shared frame arrays.
		d.writeShort(first);
		d.writeShort(end);
		for(int id = first; id < end; id++) {
			for(int v : frame[id]) {
				d.writeShort(v);
			}
		}
		d.write(new byte[8]);
		d.write(png.toByteArray());
		return bytes.toByteArray();
	}

	// Entries 22..29: one-track MIDI files playing the notes in turn.
	static void sounds() throws IOException {
		// Each line is "entry ticks note...": every note starts when the previous one stops and
		// lasts ticks, at 96 ticks per quarter note, so a ticks value of 48 gives eighth notes.
		for(String[] w : lines("sounds.txt")) {
			int ticks = Integer.parseInt(w[1]);
			ByteArrayOutputStream track = new ByteArrayOutputStream();
			for(int i = 2; i < w.length; i++) {
				int note = Integer.parseInt(w[i]);
				// Each note is written as delta 0, a note-on with velocity 100, a delta of ticks
				// in a single byte, and a note-off; a single byte reads as one MIDI delta only
				// while ticks stays within 0 to 127.
				track.write(new byte[] {0, (byte)0x90, (byte)note, 100, (byte)ticks, (byte)0x80, (byte)note, 0});
			}
			track.write(new byte[] {0, (byte)0xFF, 0x2F, 0});
			ByteArrayOutputStream midi = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(midi);
			d.writeBytes("MThd");
			// Header chunk: length 6, format 0, one track, 96 ticks per quarter note; the track
			// chunk's length is the size of the events built above.
			d.writeInt(6);
			d.writeShort(0);
			d.writeShort(1);
			d.writeShort(96);
			d.writeBytes("MTrk");
			d.writeInt(track.size());
			d.write(track.toByteArray());
			entries[Integer.parseInt(w[0])] = midi.toByteArray();
		}
	}

	// Entries 31..42, in the layout BattleScreen.loadLevel reads.
	static void levels() throws IOException {
		// Streams for the level being read; a level is only written out when the next "level" line
		// arrives.
		DataOutputStream d = null;
		ByteArrayOutputStream bytes = null;
		int entry = -1;
		List<String[]> paths = new ArrayList<>(), groups = new ArrayList<>(), units = new ArrayList<>();
		List<String[]> all = lines("levels.txt");
		// The sentinel "level -1" flushes the last real level; the stream it opens is never
		// stored.
		all.add(new String[] {"level", "-1"});
		for(String[] w : all) {
			if(w[0].equals("level")) {
				// A level's layout is its start point, then a count byte followed by each path,
				// each group and each unit.
				if(entry >= 0) {
					d.writeByte(paths.size());
					for(String[] p : paths) {
						path(d, p);
					}
					d.writeByte(groups.size());
					for(String[] g : groups) {
						group(d, g);
					}
					d.writeByte(units.size());
					for(String[] u : units) {
						unit(d, u);
					}
					entries[entry] = bytes.toByteArray();
				}
				entry = Integer.parseInt(w[1]);
				bytes = new ByteArrayOutputStream();
				d = new DataOutputStream(bytes);
				paths.clear();
				groups.clear();
				units.clear();
			} else if(w[0].equals("start")) {
				point(d, w[1]);
			} else {
				(w[0].equals("path") ? paths : w[0].equals("group") ? groups : units).add(w);
			}
		}
	}

	/**
	 * Gives the pixel centre of a tile; with tileSize 24, tile 30 gives 732.
	 */
	static int centre(int tile) {
		return tile * tileSize + (tileSize >> 1);
	}

	/**
	 * Writes a tile "x,y" as two shorts holding the pixel centres.
	 */
	static void point(DataOutputStream d, String xy) throws IOException {
		int[] p = ints(xy);
		d.writeShort(centre(p[0]));
		d.writeShort(centre(p[1]));
	}

	/**
	 * Converts the tile points to pixel centres and inserts extra points so steps stay near 120
	 * pixels on each axis. It then writes a count byte, the first point as shorts, and the rest as
	 * byte deltas.
	 */
	static void path(DataOutputStream d, String[] w) throws IOException {
		List<int[]> points = new ArrayList<>();
		int[] last = null;
		for(int i = 1; i < w.length; i++) {
			int[] p = ints(w[i]);
			p = new int[] {centre(p[0]), centre(p[1])};
			if(last != null) {
				// steps is the larger axis distance divided by 120 and rounded up; 360 pixels
				// gives 3 steps, which adds points at 1/3 and 2/3 so each delta is 120 and fits a
				// signed byte.
				int steps = (Math.max(Math.abs(p[0] - last[0]), Math.abs(p[1] - last[1])) + 119) / 120;
				for(int s = 1; s < steps; s++) {
					points.add(new int[] {last[0] + (p[0] - last[0]) * s / steps, last[1] + (p[1] - last[1]) * s / steps});
				}
			}
			points.add(p);
			last = p;
		}
		d.writeByte(points.size());
		d.writeShort(points.get(0)[0]);
		d.writeShort(points.get(0)[1]);
		for(int i = 1; i < points.size(); i++) {
			d.writeByte(points.get(i)[0] - points.get(i - 1)[0]);
			d.writeByte(points.get(i)[1] - points.get(i - 1)[1]);
		}
	}

	/**
	 * Writes the first nine fields as bytes, followed by the next two when the ninth is not -1.
	 * The word after those is passed over, and the one after it is the tile point: w[11] when the
	 * ninth field is -1, otherwise w[13].
	 */
	static void group(DataOutputStream d, String[] w) throws IOException {
		int i = 1;
		for(; i <= 9; i++) {
			d.writeByte(Integer.parseInt(w[i]));
		}
		if(!w[9].equals("-1")) {
			d.writeByte(Integer.parseInt(w[i++]));
			d.writeByte(Integer.parseInt(w[i++]));
		}
		point(d, w[i + 1]);
	}

	/**
	 * Writes w[1] as a point, w[2] to w[4] and the type w[5] as bytes, then type-dependent data
	 * from the key=value words that follow.
	 */
	static void unit(DataOutputStream d, String[] w) throws IOException {
		Map<String, String> kv = new HashMap<>();
		for(int i = 6; i < w.length; i++) {
			kv.put(w[i].substring(0, w[i].indexOf('=')), w[i].substring(w[i].indexOf('=') + 1));
		}
		point(d, w[1]);
		d.writeByte(Integer.parseInt(w[2]));
		d.writeByte(Integer.parseInt(w[3]));
		d.writeByte(Integer.parseInt(w[4]));
		int type = Integer.parseInt(w[5]);
		d.writeByte(type);
		// Types 3 and 4 write "rect WxH" as two shorts (40x20 gives 40 and 20), and types 9 and 10
		// write no shape. Every other type writes a shape byte: 0 with a circle radius, or 1 with
		// the rect's width and height.
		if(type == 3 || type == 4) {
			int[] size = ints(kv.get("rect").replace('x', ','));
			d.writeShort(size[0]);
			d.writeShort(size[1]);
		} else if(type != 9 && type != 10) {
			if(kv.containsKey("circle")) {
				d.writeByte(0);
				d.writeShort(Integer.parseInt(kv.get("circle")));
			} else {
				int[] size = ints(kv.get("rect").replace('x', ','));
				d.writeByte(1);
				d.writeShort(size[0]);
				d.writeShort(size[1]);
			}
		}
		// Types 1 and 7 finish here: type 1 adds heal and rearm, type 7 a timer and a "to" tile
		// point. A required key that is missing reaches parseInt as null and throws.
		switch(type) {
			case 1:
				d.writeByte(Integer.parseInt(kv.get("heal")));
				d.writeShort(Integer.parseInt(kv.get("rearm")));
				return;
			case 2:
				d.writeByte(Integer.parseInt(kv.get("sub")));
				break;
			case 4:
			case 8:
				d.writeByte(Integer.parseInt(kv.get("group")));
				break;
			case 5:
				d.writeByte(Integer.parseInt(kv.get("msg")));
				break;
			case 7:
				d.writeShort(Integer.parseInt(kv.get("timer")));
				point(d, kv.get("to"));
				return;
		}
		// Types 0, 2, 3 and 5 add an objective byte and, only when it is above 0, an order byte.
		if(type == 0 || type == 2 || type == 3 || type == 5) {
			int objective = Integer.parseInt(kv.get("obj"));
			d.writeByte(objective);
			if(objective > 0) {
				d.writeByte(Integer.parseInt(kv.get("order")));
			}
		}
		// The remaining types, except 4, 6 and 10, end with three id lists (off, on and fire),
		// each a count byte followed by byte ids; a missing list is written with count 0.
		if(type != 1 && type != 4 && type != 6 && type != 10) {
			for(String list : new String[] {"off", "on", "fire"}) {
				int[] ids = kv.containsKey(list) ? ints(kv.get(list)) : new int[0];
				d.writeByte(ids.length);
				for(int id : ids) {
					d.writeByte(id);
				}
			}
		}
	}

	// /m: a header int, then per slot the title, keys and items as MenuPanel.load reads them.
	static byte[] menus() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		List<String[]> all = lines("menus.txt");
		d.writeInt(0);
		for(int i = 0; i < all.size(); i++) {
			String[] w = all.get(i);
			if(!w[0].equals("menu")) {
				continue;
			}
			// A menu's block runs to the next "menu" line; "key" lines become keys and every other
			// line becomes an item.
			List<String[]> keys = new ArrayList<>(), items = new ArrayList<>();
			for(int j = i + 1; j < all.size() && !all.get(j)[0].equals("menu"); j++) {
				(all.get(j)[0].equals("key") ? keys : items).add(all.get(j));
			}
			// Each menu writes the two numbers from its menu line as shorts, an int 0, the key
			// count as an int, and each key as a byte and three shorts.
			d.writeShort(Integer.parseInt(w[1]));
			d.writeShort(Integer.parseInt(w[2]));
			d.writeInt(0);
			d.writeInt(keys.size());
			for(String[] k : keys) {
				d.writeByte(Integer.parseInt(k[1]));
				d.writeShort(Integer.parseInt(k[2]));
				d.writeShort(Integer.parseInt(k[3]));
				d.writeShort(Integer.parseInt(k[4]));
			}
			d.writeShort(items.size());
			for(String[] it : items) {
				// An item line reads "item kind a b texts"; kind 2, the cycling kind MenuPanel
				// builds from several texts, writes a count before its text ids and writes no b.
				int kind = Integer.parseInt(it[1]);
				int[] texts = ints(it[4]);
				d.writeByte(kind);
				if(kind == 2) {
					d.writeShort(texts.length);
				}
				// Each text is written as its string id, a short -1 and an int 0.
				for(int t : texts) {
					d.writeShort(t);
					d.writeShort(-1);
					d.writeInt(0);
				}
				d.writeShort(Integer.parseInt(it[2]));
				if(kind != 2) {
					d.writeShort(Integer.parseInt(it[3]));
				}
			}
		}
		return bytes.toByteArray();
	}
}
