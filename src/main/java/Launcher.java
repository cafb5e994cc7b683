// Static bootstrap helpers.
public final class Launcher {
	private Launcher() {}
	
	/**
	 * Runs on the boot thread once the screen size is known, before the loops start.
	 */
	public static final void initAll() {
		SpriteCache.init();
		MenuPanel.initTables();
	
	}

	public static final Listener createListener() {
		return new Listener();
	}

	// Hand a queued event to the listener.
	public static final void dispatch(int eventType, Object value) {
		AppCore.listener.onEvent(eventType, value);
	}
}
