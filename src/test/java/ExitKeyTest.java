/*
 * Checks that the right soft key on the main menu ends the MIDlet.
 */
import org.junit.Test;

public class ExitKeyTest {
	@Test
	public void rightSoftKeyOnTheMainMenuEndsTheMidlet() {
		Game.bootInto(0);
		Game.press(Game.RIGHT_SOFT);
		Game.assertEndsThroughShutdown();
	}
}
