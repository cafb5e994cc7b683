/*
 * Checks the building blocks under the menus by calling them directly instead of pressing keys. It
 * covers resources and strings in SpriteCache, line wrapping in TextBlock, selection and scrolling
 * in MenuPanel and ScrollPanel, and the event queue, clipping and state handling in AppCore. It
 * also covers MidiPlayer. All tests share one MIDlet booted once and left on its language menu, so
 * the tests that change the language and the music switch set them back before they return.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// The rules the menus and the start rest on, with the MIDlet running on its language menu.
public class RulesTest {
	@BeforeClass
	public static void boot() {
		// Boots once for the class; the MIDlet stays on its language menu while these tests call
		// its classes.
		Game.boot();
	}

	@Test
	public void spriteCacheReadsNamesGroupsFramesAndTheChosenStrings() {
		// Entry 0's header lists five languages, and group 3 holds ids 22 to 29, the entries Pack
		// fills with MIDI files.
		assertArrayEquals(new String[] {"English", "Deutsch", "Français", "Italiano", "Español"}, SpriteCache.loadNames());
		assertArrayEquals(new short[] {22, 23, 24, 25, 26, 27, 28, 29}, SpriteCache.loadGroup(3));
		// Entry 22 is returned as raw bytes, so its first four bytes are the MIDI header tag.
		SpriteCache.loadFrame(22);
		assertEquals("MThd", new String((byte[])SpriteCache.getObject(22), 0, 4));
		// Frame values are read by frame id and field index; as the label says, field 6 of frame
		// 385 gives its owning entry, 6, and that entry loads as an Image.
		assertEquals(9, SpriteCache.getFrameValue(385, 2));
		assertEquals("owning entry", 6, SpriteCache.getFrameValue(385, 6));
		assertTrue(SpriteCache.getObject(6) instanceof Image);
		// Strings come from entry 0 in the chosen language; the entry is released before each
		// language change and loaded again after it, and language 0 is restored at the end.
		SpriteCache.setLanguage(2);
		SpriteCache.loadFrame(0);
		assertEquals("Continuer", SpriteCache.getString(1));
		SpriteCache.releaseEntry(0);
		SpriteCache.setLanguage(4);
		SpriteCache.loadFrame(0);
		assertEquals("Continuar", SpriteCache.getString(1));
		// Slot 19 has no text in this language and comes back as an empty string.
		assertEquals("", SpriteCache.getString(19));
		// formatString fills the string's placeholders with the arguments in order; slot 17 spans
		// three lines through embedded newlines.
		assertEquals("Capítulo 3, misión 1", SpriteCache.formatString(18, new String[] {"3", "1"}));
		assertEquals("Fuerza: 7\nEnemigos destruidos: 0\nPuntos: 12", SpriteCache.formatString(17, new String[] {"7", "0", "12"}));
		SpriteCache.releaseEntry(0);
		SpriteCache.setLanguage(0);
	}

	@Test
	public void textBlockWrapsAtSpacesNewlinesAndInsideLongWords() {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The width fits "alpha beta" with 2 pixels to spare, so "gamma" must start a new line and
		// the newline forces "delta" onto a third; the height is then three font heights.
		int width = font.stringWidth("alpha beta") + 2;
		TextBlock block = new TextBlock("alpha beta gamma\ndelta", width);
		assertArrayEquals(new String[] {"alpha beta", "gamma", "delta"}, block.lines);
		assertEquals(3 * font.getHeight(), block.height);
		// A word wider than the block is broken inside itself; every piece fits the width, and the
		// pieces join back to the word with nothing lost or added.
		TextBlock word = new TextBlock("abcdefghijklmnopqrstuvwxyz", font.stringWidth("abcdef"));
		assertTrue(word.lines.length > 1);
		StringBuffer joined = new StringBuffer();
		for(int i = 0; i < word.lines.length; i++) {
			assertTrue(font.stringWidth(word.lines[i]) <= font.stringWidth("abcdef"));
			joined.append(word.lines[i]);
		}
		assertEquals("abcdefghijklmnopqrstuvwxyz", joined.toString());
		// Empty text still gives one line; a third argument of 1 selects the bold medium font,
		// whose height becomes the block's height.
		assertEquals(1, new TextBlock("", 50).lines.length);
		assertEquals("bold font", Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight(), new TextBlock("x", 100, 1).height);
	}

	/**
	 * Waits until the event held in the panel's pendingAction has been dispatched before the test
	 * goes on.
	 */
	static void settle(MenuPanel panel) {
		Game.waitFor("event dispatched", () -> AppCore.isProcessed((Integer)Game.field(panel, "pendingAction")));
	}

	@Test
	public void menuPanelSelectsScrollsCyclesAndSkipsDisabledItems() {
		// Item 0 is added without a kind and so cannot be selected; the 30 items after it have
		// kind 99, so selection starts at 1.
		MenuPanel panel = new MenuPanel("rules", -1);
		panel.addItem(new TextBlock("header", panel.itemMaxWidth));
		for(int i = 0; i < 30; i++) {
			panel.addItem(new TextBlock("item " + i, panel.itemMaxWidth), 99);
		}
		assertEquals("first selectable", 1, panel.selected);
		// Key 1 moves up and key 2 moves down, and neither wraps: up stays on 1, and pressing down
		// past item 30 keeps both the selection and the scroll position, which had grown above 0
		// to show the end.
		panel.onKey(1);
		assertEquals("nothing selectable above", 1, panel.selected);
		for(int i = 0; i < 29; i++) {
			panel.onKey(2);
		}
		assertEquals(30, panel.selected);
		int bottom = (Integer)Game.field(panel, "scrollPos");
		assertTrue("scrolled to the end", bottom > 0);
		panel.onKey(2);
		assertEquals("held at the end", bottom, Game.field(panel, "scrollPos"));
		panel.onKey(2);
		assertEquals(30, panel.selected);
		// select ignores an item of kind 0 and keeps the current selection.
		panel.select(0);
		assertEquals("kind 0 is not selectable", 30, panel.selected);
		// The cycling item has two frames; key 3 from frame 0 wraps to frame 1, key 4 returns it
		// to 0, and each posts an event that settle lets finish.
		int cycler = panel.addItem(new TextBlock[] {new TextBlock("a", 50), new TextBlock("b", 50)}, 2, 99, -1);
		panel.select(cycler);
		panel.onKey(3);
		assertEquals("left wraps to the last frame", 1, panel.getFrame(cycler));
		settle(panel);
		panel.onKey(4);
		assertEquals(0, panel.getFrame(cycler));
		settle(panel);
		// pendingAction grows with each post, so an unchanged value shows that nothing was posted.
		int posted = (Integer)Game.field(panel, "pendingAction");
		panel.setEnabled(cycler, false);
		panel.setKey(0, "go", 0, 0);
		// With the item disabled, key 5 leaves both the frame and pendingAction alone; once the
		// item is enabled, the same key advances the frame to 1 and posts a new event.
		panel.onKey(5);
		assertEquals("a disabled item posts nothing", posted, Game.field(panel, "pendingAction"));
		assertEquals(0, panel.getFrame(cycler));
		panel.setEnabled(cycler, true);
		panel.onKey(5);
		assertEquals("the left key advances, then posts", 1, panel.getFrame(cycler));
		assertTrue(posted < (Integer)Game.field(panel, "pendingAction"));
		settle(panel);
		// Removing the last item moves the selection to item 30, the one before it.
		panel.removeItem(cycler);
		assertEquals("selection moves to the previous item", 30, panel.selected);
		// A panel whose only selectable item is removed has selected -1.
		MenuPanel alone = new MenuPanel("rules", -1);
		alone.addItem(new TextBlock("header", alone.itemMaxWidth));
		alone.addItem(new TextBlock("only", alone.itemMaxWidth), 99);
		alone.removeItem(1);
		assertEquals("nothing left to select", -1, alone.selected);
		// Removing an item in front of the selected one moves the selection with its item, from 2
		// to 1.
		MenuPanel shifted = new MenuPanel("rules", -1);
		shifted.addItem(new TextBlock("first", shifted.itemMaxWidth), 99);
		shifted.addItem(new TextBlock("header", shifted.itemMaxWidth));
		shifted.addItem(new TextBlock("last", shifted.itemMaxWidth), 99);
		shifted.select(2);
		shifted.removeItem(0);
		assertEquals("the selection follows its item", 1, shifted.selected);
	}

	@Test
	public void scrollPanelClampsItsHeightAndItsScroll() {
		Font buttons = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		StringBuffer text = new StringBuffer();
		for(int i = 0; i < 60; i++) {
			text.append("line ").append(i).append('\n');
		}
		TextBlock[] blocks = {new TextBlock(text.toString(), 150)};
		// visibleHeight is the screen height minus two button rows, each one monospace medium font
		// height plus 2, and minus a margin of 8.
		ScrollPanel panel = new ScrollPanel(blocks, blocks[0].height, null, "OK");
		assertEquals(Widget.screenHeight - 2 * (buttons.getHeight() + 2) - 8, panel.visibleHeight);
		// The arrow frames 385 and 386 each take their field 3 plus 2 pixels out of the scrollable
		// space; maxScroll is the part of the text height that does not fit in the rest.
		int arrows = SpriteCache.getFrameValue(385, 3) + 2 + SpriteCache.getFrameValue(386, 3) + 2;
		int maxScroll = blocks[0].height - (panel.visibleHeight - arrows);
		assertEquals(maxScroll, Game.field(panel, "maxScroll"));
		// 200 presses of key 2 stop at maxScroll; one press of key 1 moves up 20 pixels, and 200
		// more stop at 0.
		for(int i = 0; i < 200; i++) {
			panel.onKey(2);
		}
		assertEquals(maxScroll, Game.field(panel, "scrollPos"));
		panel.onKey(1);
		assertEquals(maxScroll - 20, Game.field(panel, "scrollPos"));
		for(int i = 0; i < 200; i++) {
			panel.onKey(1);
		}
		assertEquals(0, Game.field(panel, "scrollPos"));
		// A height of 40 passed in is kept, and text that fits leaves maxScroll at 0.
		ScrollPanel small = new ScrollPanel(new TextBlock[] {new TextBlock("short", 150)}, 40, null, null);
		assertEquals(40, small.visibleHeight);
		assertEquals("no scroll when it fits", 0, Game.field(small, "maxScroll"));
	}

	@Test
	public void eventsAreDispatchedInOrderEvenWhenOneFails() {
		// Event ids count up by one per post; an id that was never posted reads as not processed.
		int first = AppCore.postEvent(2, null);
		int second = AppCore.postEvent(99, null);
		assertEquals(first + 1, second);
		assertFalse(AppCore.isProcessed(second + 1000));
		// The type 2 event with null data fails in dispatch, yet the queue still dispatches the
		// next event and marks the failing one processed; id -1 also reads as processed.
		Game.waitFor("second dispatched", () -> AppCore.isProcessed(second));
		assertTrue("the failing first one counts as done", AppCore.isProcessed(first));
		assertTrue(AppCore.isProcessed(-1));
	}

	@Test
	public void clipRectIntersectsAndKeepsTheOldClip() {
		// On a 176 by 208 image, the request -10,200,50,20 is cut to 0,200,40,8: x from -10 to 40
		// loses its part below 0, and y from 200 to 220 stops at 208. The whole-image clip in
		// place before the call is stored in saved.
		Graphics g = Image.createImage(176, 208).getGraphics();
		int[] saved = new int[4];
		assertTrue(AppCore.clipRect(g, -10, 200, 50, 20, saved));
		assertArrayEquals(new int[] {0, 0, 176, 208}, saved);
		assertArrayEquals(new int[] {0, 200, 40, 8}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
		// The next request is intersected with the current clip, not with the image; 50,0,10,10
		// misses 0,200,40,8, so the call returns false and leaves the clip as it was.
		assertFalse("empty", AppCore.clipRect(g, 50, 0, 10, 10, saved));
		assertArrayEquals("left as it was", new int[] {0, 200, 40, 8}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
	}

	/**
	 * Reads AppCore's private appState, which is 2 while the game runs.
	 */
	static int appState() {
		return (Integer)Game.field(AppCore.class, "appState");
	}

	@Test
	public void handleStateGatesAndDelaysTheResume() {
		Game.waitFor("running", () -> appState() == 2);
		// With gate 0, handleState ignores the event and appState stays 2; with gate 1, events are
		// acted on.
		AppCore.gate = 0;
		AppCore.handleState(12);
		assertEquals("dropped while the gate is shut", 2, appState());
		AppCore.gate = 1;
		// Traced states: event 2 moves 2 to 3, event 3 moves 3 to 4 with the resume pending, and
		// event 2 arriving before the resume runs gives 6.
		AppCore.handleState(2);
		assertEquals(3, appState());
		AppCore.handleState(3);
		assertEquals("resume pending", 4, appState());
		AppCore.handleState(2);
		assertEquals("paused again before it ran", 6, appState());
		// After 900 ms, the cancelled resume has settled back to 3 instead of running; events 11,
		// 12, 11 then leave 4, and the resume goes through to 2.
		Game.sleep(900);
		assertEquals("stays paused", 3, appState());
		AppCore.handleState(11);
		AppCore.handleState(12);
		AppCore.handleState(11);
		assertEquals(4, appState());
		Game.waitFor("resumed", () -> appState() == 2);
	}

	@Test
	public void midiPlayerKeepsTheLatestDataAndObeysTheSwitch() {
		SpriteCache.loadFrame(22);
		byte[] tune = (byte[])SpriteCache.getObject(22);
		// The number of id slots before the test is kept, so the two new slots can be found at the
		// end of the array.
		int slots = ((int[])Game.field(MidiPlayer.class, "ids")).length;
		// Storing data twice under id 500 adds two slots, and the earlier one, at index slots, is
		// marked -1.
		MidiPlayer.store(new byte[] {1}, 500);
		MidiPlayer.store(tune, 500);
		int[] ids = (int[])Game.field(MidiPlayer.class, "ids");
		assertEquals(slots + 2, ids.length);
		assertEquals("the older slot is freed", -1, ids[slots]);
		MidiPlayer.play(500, 1);
		Object player = Game.field(MidiPlayer.class, "player");
		assertNotNull(player);
		// Playing an id with no stored data keeps the current player.
		MidiPlayer.play(501, 1);
		assertSame("an unknown id keeps the music", player, Game.field(MidiPlayer.class, "player"));
		// Switching the music off drops the player and closes it; play then creates nothing until
		// the music is on again, and the test ends with the music on and stopped.
		MidiPlayer.setEnabled(false);
		assertNull(Game.field(MidiPlayer.class, "player"));
		assertEquals("the stopped player is released", Player.CLOSED, ((Player)player).getState());
		MidiPlayer.play(500, 1);
		assertNull("nothing plays while off", Game.field(MidiPlayer.class, "player"));
		MidiPlayer.setEnabled(true);
		MidiPlayer.stop();
	}
}
