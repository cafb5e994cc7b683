/*
 * Checks that the platform's destroyApp ends the MIDlet through the game's shutdown path.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class DestroyAppTest {
	@Test
	public void emulatorClosingTheMidletEndsIt() throws Exception {
		Game.bootInto(0);
		MIDletBridge.getMIDletAccess(AppCore.midlet).destroyApp(true);
		Game.assertEndsThroughShutdown();
	}
}
