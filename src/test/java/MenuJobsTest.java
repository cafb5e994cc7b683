/*
 * Drives the start and the menus through the running MIDlet's canvas, as a player would. Because
 * Game boots only once per JVM, the first check accepts either the language menu or a language
 * already chosen. The tests choose German and check the main menu texts, the disabled Continue
 * with no save, moving through the menus and back, the sound item switching the music off and on,
 * the help and about texts, and that platform pause, resume, hide and show change the app state
 * and turn the lights on again. They read private fields through Game.field and the captured
 * console output in Game.out.
 */
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

// The jobs of the start and the menus, played through the canvas of the running MIDlet.
public class MenuJobsTest {
	/**
	 * Waits up to Game's 20-second limit for a menu to be current.
	 */
	static MenuPanel menu() {
		Game.waitFor("a menu", () -> AppCore.getScreen() instanceof MenuPanel);
		return (MenuPanel)AppCore.getScreen();
	}

	static String itemText(MenuPanel panel, int index) {
		MenuEntry entry = (MenuEntry)((Vector)Game.field(panel, "items")).elementAt(index);
		// Each entry shows the first line of its current frame.
		return entry.frames[entry.frameIndex].lines[0];
	}

	@Test
	public void startShowsTheLanguageMenuWithTheLightsOn() {
		Game.boot();
		// The emulator prints the call to turn on the lights to the console, which Game copies.
		assertTrue(Game.out.toString().contains("DeviceControl.setLights(0, 100)"));
		assertNotNull("a loading screen was shown", Game.loading);
		assertEquals("its bar ran through the menu images and sounds", 9, Game.loading.progress);
		// An earlier test may have chosen a language already, and then the language menu is gone.
		if(SpriteCache.getObject(0) == null) {
			MenuPanel languages = menu();
			String[] names = {"English", "Deutsch", "Français", "Italiano", "Español"};
			for(int i = 0; i < 5; i++) {
				assertEquals(names[i], itemText(languages, i));
			}
		}
		assertEquals(385, MenuPanel.upArrowId);
		assertTrue(MidiPlayer.isEnabled());
	}

	@Test
	public void chosenLanguageGivesTheMainMenuInIt() {
		Game.bootInto(1);
		MenuPanel main = menu();
		assertEquals(0, Game.slot(main));
		assertEquals("Weiter", itemText(main, 0));
		assertEquals("Neues Spiel", itemText(main, 1));
		assertEquals("Wählen", main.labels[0]);
	}

	@Test
	public void menusMoveOpenOptionsAndComeBack() {
		Game.bootInto(1);
		MenuPanel main = menu();
		while(main.selected > 0) {
			Game.press(Game.UP);
		}
		assertFalse("Continue without a save", ((MenuEntry)((Vector)Game.field(main, "items")).elementAt(0)).enabled);
		Game.press(Game.SELECT);
		// Selecting a disabled item leaves the same menu current.
		assertSame("a disabled item posts nothing", main, AppCore.getScreen());
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(3, main.selected);
		Game.press(Game.SELECT);
		Game.waitFor("options", () -> Game.slot(AppCore.getScreen()) == 2);
		// The right soft key leaves options, and the main menu keeps its earlier selection.
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor("main menu again", () -> Game.slot(AppCore.getScreen()) == 0);
		assertEquals("selection kept", 3, menu().selected);
		Game.press(Game.UP);
		assertEquals(2, menu().selected);
	}

	@Test
	public void soundItemTurnsTheMusicOffAndOn() throws Exception {
		Game.bootInto(1);
		AppCore.setScreen(MenuPanel.load(2));
		Game.waitFor("options", () -> Game.slot(AppCore.getScreen()) == 2);
		MenuPanel options = menu();
		Game.press(Game.SELECT);
		Game.waitFor("sound off", () -> !MidiPlayer.isEnabled());
		assertEquals("Ton: aus", itemText(options, 0));
		Game.press(Game.SELECT);
		Game.waitFor("sound on", () -> MidiPlayer.isEnabled());
		// After the music is turned back on, the title music should be playing again.
		Game.waitFor("title music", () -> Game.field(MidiPlayer.class, "player") != null);
		assertEquals(Player.STARTED, ((Player)Game.field(MidiPlayer.class, "player")).getState());
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor("main menu", () -> Game.slot(AppCore.getScreen()) == 0);
	}

	@Test
	public void helpAndAboutShowTextOverTheMenu() {
		Game.bootInto(1);
		MenuPanel main = menu();
		for(int item = 4; item <= 5; item++) {
			while(main.selected < item) {
				Game.press(Game.DOWN);
			}
			Game.press(Game.SELECT);
			Game.waitFor("text panel", () -> AppCore.getScreen() instanceof ScrollPanel);
			assertEquals("OK", AppCore.getScreen().labels[0]);
			Game.press(Game.LEFT_SOFT);
			Game.waitFor("menu again", () -> AppCore.getScreen() == main);
		}
	}

	@Test
	public void platformPauseAndResumeReachTheListener() {
		Game.bootInto(1);
		// Counts the calls to turn on the lights so far; each resume or show should add exactly
		// one.
		int lights = Game.out.toString().split("setLights").length;
		MIDletBridge.getMIDletAccess(AppCore.midlet).pauseApp();
		// Pause leaves the app in state 3, and resuming returns it to state 2.
		assertEquals(3, Game.field(AppCore.class, "appState"));
		try {
			MIDletBridge.getMIDletAccess(AppCore.midlet).startApp();
		} catch(Exception ex) {
			throw new AssertionError(ex);
		}
		Game.waitFor("resumed", () -> (Integer)Game.field(AppCore.class, "appState") == 2);
		assertEquals(lights + 1, Game.out.toString().split("setLights").length);
		AppCore.view.hideNotify();
		assertEquals(3, Game.field(AppCore.class, "appState"));
		AppCore.view.showNotify();
		Game.waitFor("shown again", () -> (Integer)Game.field(AppCore.class, "appState") == 2);
		assertEquals(lights + 2, Game.out.toString().split("setLights").length);
	}
}
