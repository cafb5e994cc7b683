import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Boots RMIDlet once per test JVM in MicroEmulator's headless host and drives it as a player.
public final class Game {
	public static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	// Raw key codes of the emulated phone.
	public static final byte[] ARMY = {5, 3, 2, 2, 1};
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	// Set once a loading screen (ProgressItem) has been the current screen.
	public static volatile ProgressItem loading;

	private Game() {}

	public static synchronized void boot() {
		if(AppCore.midlet != null) {
			return;
		}
		final PrintStream console = System.out;
		System.setOut(new PrintStream(console) {
			public void write(byte[] b, int off, int len) {
				Game.out.write(b, off, len);
				super.write(b, off, len);
			}
		});
		Thread watcher = new Thread(() -> {
			while(true) {
				if(AppCore.currentScreen instanceof ProgressItem) {
					loading = (ProgressItem)AppCore.currentScreen;
				}
				sleep(1);
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "RMIDlet"});
		waitFor("language menu", () -> AppCore.getScreen() instanceof MenuPanel);
	}

	// Boot and choose a language (0 English ... 4 Español); ends on the main menu.
	public static void bootInto(int language) {
		boot();
		if(AppCore.getScreen() instanceof MenuPanel && SpriteCache.getObject(0) == null) {
			for(int i = 0; i < language; i++) {
				press(DOWN);
			}
			press(SELECT);
			waitFor("main menu", () -> SpriteCache.getObject(0) != null && slot(AppCore.getScreen()) == 0);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < end) {
			try {
				if(condition.holds()) {
					return;
				}
			} catch(Exception ex) {}
			sleep(20);
		}
		assertTrue("waited for " + what, false);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException ex) {}
	}

	// Press and release a key on the emulator's event thread, as the phone delivers it.
	public static void press(final int key) {
		Display display = Display.getDisplay(AppCore.midlet);
		display.callSerially(() -> AppCore.view.keyPressed(key));
		sleep(30);
		display.callSerially(() -> AppCore.view.keyReleased(key));
		sleep(120);
	}

	// Hold a key on the map for a while; the battle screen only records held directions, so
	// this is timed here rather than queued behind the emulator's paints.
	public static void hold(int key, long ms) {
		AppCore.view.keyPressed(key);
		sleep(ms);
		AppCore.view.keyReleased(key);
	}

	// Hold a key down until the condition holds.
	public static void holdUntil(final int key, String what, Condition condition) {
		AppCore.view.keyPressed(key);
		waitFor(what, condition);
		AppCore.view.keyReleased(key);
		sleep(100);
	}

	public static Object field(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>)owner : owner.getClass();
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch(Exception ex) {
			throw new AssertionError(ex);
		}
	}

	public static int slot(Object screen) {
		return screen instanceof MenuPanel ? (Integer)field(screen, "slot") : -2;
	}

	// Start a mission the way Continue does, from a save record of that level and army.
	public static void startMission(int level, byte[] army) {
		toMainMenu();
		try {
			AppCore.writeRecord(new byte[] {(byte)level, army[0], army[1], army[2], army[3], army[4]}, "save");
		} catch(Exception ex) {
			throw new AssertionError(ex);
		}
		AppCore.postEvent(4, null);
		closeBriefing();
	}

	// Back to the main menu as a player gets there: close texts, pause, choose Main menu.
	public static void toMainMenu() {
		for(int tries = 0; tries < 100 && slot(AppCore.getScreen()) != 0; tries++) {
			Object screen = AppCore.getScreen();
			if(screen instanceof ScrollPanel) {
				press(LEFT_SOFT);
			} else if(screen == Listener.battleScreen && BattleScreen.gameState != 0 && !BattleScreen.paused) {
				press(LEFT_SOFT);
			} else if(slot(screen) == 1) {
				while(((MenuPanel)screen).selected < 3) {
					press(DOWN);
				}
				press(SELECT);
			}
			sleep(100);
		}
		assertTrue("main menu", slot(AppCore.getScreen()) == 0);
	}

	// OK on the briefing gives the map.
	public static void closeBriefing() {
		waitFor("briefing", () -> AppCore.getScreen() instanceof ScrollPanel && field(AppCore.getScreen(), "callback") == Listener.battleScreen);
		press(LEFT_SOFT);
		waitFor("map", () -> AppCore.getScreen() == Listener.battleScreen);
	}

	// Close the text panel shown over the battle screen.
	public static String closeMessage() {
		waitFor("message", () -> AppCore.getScreen() instanceof ScrollPanel);
		String text = ((TextBlock[])field(AppCore.getScreen(), "items"))[0].lines[0];
		press(LEFT_SOFT);
		return text;
	}

	// Put the army on the centre of a tile, as if it had walked there.
	public static void teleport(int tileX, int tileY) {
		place(tileX * 24 + 12, tileY * 24 + 12);
	}

	public static void place(int x, int y) {
		BattleScreen.cameraFixedX = x << 16;
		BattleScreen.cameraFixedY = y << 16;
		BattleScreen.updateViewFromCamera();
		call(BattleScreen.class, "clampCamera", BattleScreen.cameraX, BattleScreen.cameraY);
		BattleScreen.needsRedraw = true;
	}

	// Call a private static method with int arguments.
	public static Object call(Class<?> type, String name, int... args) {
		try {
			for(java.lang.reflect.Method m : type.getDeclaredMethods()) {
				if(m.getName().equals(name)) {
					m.setAccessible(true);
					Object[] values = new Object[args.length];
					for(int i = 0; i < args.length; i++) {
						Class<?> p = m.getParameterTypes()[i];
						values[i] = p == byte.class ? (Object)(byte)args[i] : p == boolean.class ? (Object)(args[i] != 0) : (Object)args[i];
					}
					return m.invoke(null, values);
				}
			}
		} catch(Exception ex) {
			throw new AssertionError(ex);
		}
		throw new AssertionError(name);
	}

	// AppCore.pause marks the exit (state 7) and its shutdown thread calls notifyDestroyed.
	public static void assertEndsThroughShutdown() {
		waitFor("notifyDestroyed", Game::ended);
		assertTrue((Integer)field(AppCore.class, "appState") == 7);
	}

	// The MIDlet has ended when the emulator has gone back to its launcher.
	public static boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != AppCore.midlet;
	}
}
