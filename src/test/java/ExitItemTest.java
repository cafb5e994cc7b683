/*
 * Checks that choosing the seventh main-menu item, six steps down, ends the MIDlet.
 */
import org.junit.Test;

public class ExitItemTest {
	@Test
	public void exitItemEndsTheMidlet() {
		Game.bootInto(0);
		for(int i = 0; i < 6; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.SELECT);
		Game.assertEndsThroughShutdown();
	}
}
