import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends MIDlet {

	/**
	 * The first start registers the MIDlet and enters state 1. A later start is a resume from
	 * pause.
	 */
	public final void startApp() throws javax.microedition.midlet.MIDletStateChangeException {
		if (AppCore.midlet == null) {
			AppCore.midlet = this;
			AppCore.setState(1);
		} else {
			AppCore.setState(3);
		}
	}

	public final void pauseApp() {
		AppCore.setState(2);
		// Tells the platform that the pause is done, because pauseApp itself does not signal it.
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {
		AppCore.shutdown();
	}
}
