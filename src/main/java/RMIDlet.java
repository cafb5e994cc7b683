/*
 * Forwards MIDlet lifecycle calls to AppCore: the first start stores this MIDlet and reports state
 * 1, later starts report 3, pause reports 2, and destroy calls AppCore.pause.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends MIDlet {

	public final void startApp() throws javax.microedition.midlet.MIDletStateChangeException {
		if (AppCore.midlet == null) {
			AppCore.midlet = this;
			AppCore.handleState(1);
		} else {
			AppCore.handleState(3);
		}
	}

	public final void pauseApp() {
		AppCore.handleState(2);
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {
		AppCore.pause();
	}
}
