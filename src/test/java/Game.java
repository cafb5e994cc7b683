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
		long end = System.currentTimeMillis() + 10000;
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
	public static void press(int key) {
		hold(key, 30);
		sleep(120);
	}

	public static void hold(final int key, long ms) {
		Display display = Display.getDisplay(AppCore.midlet);
		display.callSerially(() -> AppCore.view.keyPressed(key));
		sleep(ms);
		display.callSerially(() -> AppCore.view.keyReleased(key));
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
