/*
 * Loads game resources on demand from packaged streams and keeps them in a static cache of 46
 * entry slots. The index stream "/h" gives each entry's file name, byte offset and length, and
 * "/g" gives four groups of entry ids; group 4 is a one-slot scratch group used to load or release
 * a single entry. loadObjects walks a group, seeking forward within each file, and readEntry
 * decodes an entry into strings, frame records plus an image, or raw bytes. Frame records are read
 * back through getFrameValue and drawFrame. init must run before any load, and setLanguage before
 * entry 0 is loaded, since getString reads that entry.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCache {
	/**
	 * Filled once by loadIndex: slot 0 holds the offsets, slot 1 the file names and slot 2 the
	 * lengths, each array indexed by entry id.
	 */
	private static Object[] indexCache;
	private static Object[] objectCache;
	/**
	 * Frame records of seven shorts indexed by frame number; the first six are read from entry
	 * data and slot 6 holds the entry id whose image the frame draws from.
	 */
	private static short[][] frames;
	private static short[][] blankRows;
	private static short[][] groups;
	private static int language = 0;
	/**
	 * Passed to AppCore.clipRect and then used by drawFrame to set the clip back after drawing.
	 */
	private static int[] clipRect = new int[4];
	
	private SpriteCache() {
	}
	
	public static final void init() {
		objectCache = new Object[46];
		frames = new short[425][];
	}
	
	private synchronized static Object[] loadIndex() {
		if (indexCache != null) {
			return indexCache;
		}
		
		Object[] data = new Object[3];
		String[] indexFiles = new String[46];
		int[] pos = new int[46];
		int[] len = new int[46];
		
		try {
			// Each of the 46 records is an int offset, a UTF file name and an int length, in that
			// order; an IOException leaves the remaining slots at their defaults and the result is
			// still cached.
			DataInputStream din = new DataInputStream(AppCore.midlet.getClass().getResourceAsStream("/h"));
			
			for (int i = 0; i < 46; i++) {
				pos[i] = din.readInt();
				indexFiles[i] = din.readUTF();
				len[i] = din.readInt();
			}
			
			din.close();
		} catch (IOException e) {
		}
		
		data[0] = pos;
		data[1] = indexFiles;
		data[2] = len;
		indexCache = data;
		return data;
	}
	
	public synchronized static final short[] loadGroup(int id) {
		InputStream fin;
		
		// The group stream is read only on the first call; later calls return the stored arrays.
		if (groups == null) {
			groups = new short[5][];
			groups[4] = new short[1];
			blankRows = new short[0][];
			
			try {
				if ((fin = AppCore.midlet.getClass().getResourceAsStream("/g")) == null) {
					return null;
				}
				DataInputStream din = new DataInputStream(fin);
				
				for (int i = 0; i < 4; i++) {
					// Each group is a short count followed by that many short entry ids.
					int len = din.readShort();
					short[] group = new short[len];
					
					for (int j = 0; j < group.length; j++) {
						group[j] = din.readShort();
					}
					
					groups[i] = group;
				}
				
				din.close();
			} catch (IOException e) {
			}
		}
		return groups[id];
	}
	
	public static final void setLanguage(int n) {
		language = n;
	}
	
	private static void skipFully(DataInputStream in, int skip) throws IOException {
		int pos = 0;
		
		// skipBytes may skip fewer bytes than asked, so this loops until the full count is
		// consumed; readFully loops over read the same way.
		while (pos < skip) {
			pos += in.skipBytes(skip - pos);
		}
	}
	
	private static byte[] readFully(DataInputStream in, byte[] b, int len) throws IOException {
		int pos = 0;
		
		while (pos < len) {
			pos += in.read(b, pos, len - pos);
		}
		
		return b;
	}
	/**
	 * Puts the id into the scratch group and loads that group, so the result is the one-element
	 * array from loadObjects.
	 */
	public synchronized static final Object loadFrame(int index) {
		short[] group = loadGroup(4);
		group[0] = (short)index;
		
		return loadObjects(4);
	}
	
	
	public synchronized static final Object[] loadObjects(int groupId) {
		Object[] index = loadIndex();
		String[] indexFiles = (String[])index[1];
		int[] pos = (int[])index[0];
		int[] len = (int[])index[2];
		short[] group = loadGroup(groupId);
		Object[] objects = new Object[group.length];
		String[] name = new String[group.length];
		
		try {
			int filePos = 0;
			String tmpFile = "";
			DataInputStream din = null;
			
			for (int i = 0; i < group.length; i++) {
				int id;
				
				// Negative ids and ids above 46 are skipped, leaving that result slot null.
				if ((id = group[i]) < 0 || id > 46) {
					continue;
				}
				
				if (objectCache[id] != null) {
					objects[i] = objectCache[id];
				} else {
					// Entries from the same file reuse the open stream, with filePos tracking how
					// far it has been read, so only the gap is skipped: an entry at offset 100
					// with length 50 followed by one at 200 skips 100, reads 50, then skips 50. A
					// group must list a file's entries in increasing offset order for this to
					// work.
					if (!indexFiles[id].equals(tmpFile)) {
						if (din != null) {
							din.close();
						}
						
						din = new DataInputStream(AppCore.midlet.getClass().getResourceAsStream("/" + indexFiles[id]));
						filePos = 0;
					}
					
					int skip = pos[id] - filePos;
					
					skipFully(din, skip);
					filePos += skip;
					name[i] = readEntry(din, id, len[id]);
					
					// A null name means readEntry already decoded the entry into objectCache.
					if (name[i] == null) {
						objects[i] = objectCache[id];
					}
					
					filePos += len[id];
					tmpFile = indexFiles[id];
				}
			}
			
			if (din != null) {
				din.close();
			}
			
			// Entries whose image is a separate resource are created after the stream is closed
			// and cached under their id.
			for (int i = 0; i < name.length; i++) {
				if (name[i] != null) {
					objects[i] = Image.createImage("/" + name[i]);
					objectCache[group[i]] = objects[i];
				}
			}
		} catch (IOException e) {
		}
		return objects;
	}
	
	/**
	 * Entry 0 holds the language table and strings, entries 1 to 21 hold frames plus an image, and the
	 * rest are raw bytes. Returns a resource name only when the image lives in its own file.
	 */
	private static String readEntry(DataInputStream din, int id, int len) throws IOException {
		if (id < 1) {
			//metadata:
			String[] languageNames = new String[5];
			int[] languageSizes = new int[5];
			
			for (int i = 0; i < 5; i++) {
				languageNames[i] = din.readUTF();
				languageSizes[i] = din.readInt();
			}
			
			// Skips only the chosen language's block, so setLanguage must be called before entry 0 is
			// loaded.
			skipFully(din, languageSizes[language]);
			
			//strings:
			String[] strings = new String[146];
			
			for (int i = 0; i < 146; i++) {
				strings[i] = din.readUTF();
			}
			
			objectCache[0] = strings;
		} else if (id < 22) {
			int size = 0;
			// first and last bound the frame numbers this entry defines, last exclusive, each
			// frame taking 6 shorts; e.g. first 10 and last 13 give 3 frames and 4 + 36 = 40
			// bytes.
			short first = din.readShort();
			short last = din.readShort();
			size += 4 + 12 * (last - first);
			
			for (int i = first; i < last; i++) {
				short[] frame = new short[7];
				
				for (int j = 0; j < 6; j++) {
					frame[j] = din.readShort();
				}
				
				frame[6] = (short)id;
				frames[i] = frame;
			}
			
			byte[] b = new byte[8];
			String loc = "";
			
			// An 8-byte field names the image resource with zero bytes dropped; an all-zero field
			// means the image data follows inline.
			for (int i = 0; i < b.length; i++) {
				b[i] = din.readByte();
				
				if (b[i] != 0) {
					loc += (char)b[i];
				}
			}
			
			size += b.length;
			
			if (!loc.equals("")) {
				// The rest of the entry is skipped so the stream ends at the entry's end, matching
				// the filePos update in loadObjects.
				skipFully(din, len - size);
				return loc;
			}
			
			// The remaining len - size bytes are the encoded image.
			b = new byte[len - size];
			readFully(din, b, b.length);
			objectCache[id] = Image.createImage(b, 0, b.length);
		} else
			objectCache[id] = readFully(din, new byte[len], len);
		
		return null;
	}
	
	public synchronized static final void releaseEntry(int index) {
		short[] group = loadGroup(4);
		group[0] = (short)index;
		releaseGroup(4);
	}
	
	public synchronized static final void releaseGroup(int groupId) {
		short[] group = loadGroup(groupId);
		
		for (int i = 0; i < group.length; i++) {
			short id;
			
			// Entries 1 to 21 own frame records, so each frame tagged with this id is cleared
			// along with the cached object.
			if ((id = group[i]) < 22 && id > 0) {
				for (int j = 0; j < frames.length; j++) {
					short[] ref;
					
					if ((ref = frames[j]) != null && ref[6] == id) {
						frames[j] = null;
					}
				}
				
				objectCache[id] = null;
			} else {
				objectCache[id] = null;
			}
		}
		
		System.gc();
	}
	

	public static final Object getObject(int index) {
		return objectCache[index];
	}
	
	public static final String getString(int index) {
		return ((String[])getObject(0))[index];
	}
	
	/**
	 * Each '%' followed by a digit n becomes p[n-1], so the digit must lie in 1 to p.length; "Hi
	 * %1, %2" with {"A", "B"} gives "Hi A, B".
	 */
	public static final String formatString(int index, String[] p) {
		String str = getString(index);
		String rs = "";
		int s;
		int c;
		
		for (s = 0; (c = str.indexOf('%', s)) != -1; s = c + 2) {
			rs += str.substring(s, c);
			rs += p[str.charAt(c + 1) - '1'];
		}
		
		return rs + str.substring(s, str.length());
	}
	
	/**
	 * Reads only the language names at the head of entry 0, skipping the sizes, without loading
	 * strings or depending on setLanguage.
	 */
	public synchronized static final String[] loadNames() {
		String[] languageNames = new String[5];
		Object[] index = loadIndex();
		String indexFile = ((String[])index[1])[0];
		int indexPos = ((int[])index[0])[0];
		
		try {
			DataInputStream din = new DataInputStream(AppCore.midlet.getClass().getResourceAsStream("/" + indexFile));
			
			skipFully(din, indexPos);
			
			for (int i = 0; i < 5; i++) {
				languageNames[i] = din.readUTF();
				din.readInt();
			}
			
			din.close();
		} catch (IOException e) {
		}
		return languageNames;
	}
	
	public static final int getFrameValue(int id, int index) {
		return frames[id][index];
	}
	
	public static final void drawFrame(int x, int y, int id, Graphics g) {
		short[] frame = frames[id];
		Image img = (Image)getObject(frame[6]);
		
		// The on-screen box is x and y shifted back by values 4 and 5, with width value 2 and
		// height value 3; the image is drawn further shifted by values 0 and 1 so that part of the
		// image lands in the box.
		if (AppCore.clipRect(g, x - frame[4], y - frame[5], frame[2], frame[3], clipRect)) {
			g.drawImage(img, x - frame[4] - frame[0], y - frame[5] - frame[1], Graphics.TOP | Graphics.LEFT);
			g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
		}
	}
}
