import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// App state machine and worker threads.
public final class AppCore implements Runnable {
	public static MIDlet midlet;
	public static MainView view;
	public static Listener listener;
	// The screen currently shown and updated.
	public static Widget currentScreen = null;
	// Screen to switch to on the next paint-loop tick.
	private static Widget pendingScreen = null;
	// Per-thread state: 1 = idle, 2 = running, 3 = asked to stop.
	private static int[] threadStates = new int[5];
	// This instance's threadStates index.
	private final int threadId;
	// Posted events, drained by thread 1.
	private static Vector eventQueue;
	// Id of the last posted event.
	private static int eventCounter = 0;
	// Id of the last event that has been dispatched.
	private static int lastProcessedId = 0;
	// 1 boot, 2 running, 3 paused, 4 resume pending, 5 resuming, 6 paused again while resume pending, 7 exiting.
	private static int appState = 1;
	// Events 11 and 12 are only handled while this is 1.
	public static int gate = 1;
	
	// Start a new thread running the job for threadId.
	private AppCore(int threadId) {
		// Each instance starts its own thread immediately; threadId indexes threadStates and must
		// be 0..4.
		this.threadId = threadId;
		new Thread(this).start();
	}

	// Lifecycle events: 1 = start, 2/12 = pause, 3/11 = resume.
	public static final void handleState(int state) {
		// While gate is not 1, events 11 and 12 are dropped.
		if(state != 11 && state != 12 || gate == 1) {
			switch (state) {
				case 1:
					new AppCore(2);
					return;
				case 2:
				case 12:
					if(appState == 2) {
						// Once appState is 3, both loops sleep in 100 ms steps until it changes.
						listener.onState(2);
						appState = 3;
						return;
					}
					// A pause while the delayed resume is still sleeping sets state 6, so that
					// thread returns to paused instead of resuming.
					if(appState == 4) {
						appState = 6;
					}
					break;
				case 3:
				case 11:
					if(appState == 3) {
						appState = 4;
						new AppCore(3);
						return;
					}
					// A resume before the delayed thread wakes goes back to 4 without starting a
					// second thread.
					if(appState == 6) {
						appState = 4;
						return;
					}
					break;
				default:
					break;
			}
			return;
		}
	}

	// Queue {eventType, id, value} and return the new event id.
	public static final int postEvent(int eventType, Object value) {
		// Ids start at 1 and only grow; pendingAction is compared against them.
		eventCounter++;
		Object[] record = new Object[3];
		record[0] = new Integer(eventType);
		record[1] = new Integer(eventCounter);
		record[2] = value;
		eventQueue.addElement(record);
		return eventCounter;
	}

	// True when the event with this id has already been dispatched.
	public static final boolean isProcessed(int id) {
		// The queue is drained in order, so every id up to the last dispatched one is done.
		if(id <= lastProcessedId) {
			return true;
		}
		return false;
	}

	// The paint loop installs this screen on its next tick.
	public static final void setScreen(Widget screen) {
		// getScreen keeps returning the old screen until the paint loop installs this one.
		pendingScreen = screen;
	}

	// Queue event id with the loading screen that asked for it.
	public static final void load(int id, ProgressItem item) {
		postEvent(id, item);
	}

	public static final Widget getScreen() {
		return currentScreen;
	}

	// Start the shutdown thread.
	public static final void pause() {
		// State 7 matches no case in handleState, so later pause and resume calls do nothing.
		appState = 7;
		new AppCore(4);
	}

	// Thread jobs: 2 = boot, 3 = delayed resume, 4 = shutdown, 0 = paint/update loop, 1 = event loop.
	public final void run() {
		try {
			synchronized(threadStates) {
				// A thread already asked to stop exits without marking itself running.
				if(threadStates[threadId] == 3) {
					return;
				}
				threadStates[threadId] = 2;
			}
			if(threadId == 2) {
				eventQueue = new Vector(5);
				view = new MainView();
				Display.getDisplay(midlet).setCurrent(view);
				Widget.screenWidth = view.getWidth();
				Widget.screenHeight = view.getHeight();
				Launcher.initAll();
				// The reset happens before the loops start. Done afterwards, it could overwrite
				// their running state and end them at once.
				for(int i = 0; i < 5; i++) {
					threadStates[i] = 1;
				}
				new AppCore(0);
				new AppCore(1);
				listener = Launcher.createListener();
				AppCore.appState = 2;
				listener.onState(1);
			} else if(threadId == 3) {
				// Resume after a short delay unless paused again meanwhile.
				Thread.sleep(700L);
				if(AppCore.appState == 4) {
					AppCore.appState = 5;
					try {
						listener.onState(3);
					} catch(Throwable ex) {}
					AppCore.appState = 2;
				} else {
					AppCore.appState = 3;
				}
			} else if(threadId == 4) {
				try {
					// Ask all running threads to stop.
					synchronized(threadStates) {
						for(int i = 0; i < 5; i++) {
							if(threadStates[i] == 2) {
								threadStates[i] = 3;
							}
						}
					}
					try {
						listener.onState(4);
					} catch(Throwable ex) {}
					// The shutdown thread marks itself idle so the wait below does not count it.
					threadStates[4] = 1;
					// Wait up to 1500 ms for the threads to go idle.
					int pending = 1;
					long startMillis = System.currentTimeMillis();
					while(pending != 0 && System.currentTimeMillis() - startMillis < 1500L) {
						pending = 0;
						for(int i = 0; i < 5; i++) {
							// pending ends at 0 only when all five states are 1.
							pending = pending == 0 && threadStates[i] == 1 ? 0 : 1;
						}
						try {
							Thread.sleep(100L);
						} catch(InterruptedException ex) {}
					}
				} catch(Throwable ex) {}
				// Called even after the timeout or an exception.
				midlet.notifyDestroyed();
			} else if(threadId == 0) {
				long currentTimeMillis = System.currentTimeMillis();
				while(threadStates[threadId] == 2) {
					while(AppCore.appState == 3) {
						try {
							Thread.sleep(100L);
						} catch(InterruptedException ex) {}
					}
					if(AppCore.currentScreen != null) {
						view.repaint();
						view.serviceRepaints();
						// Elapsed time, capped at 500 ms.
						long elapsed = System.currentTimeMillis() - currentTimeMillis;
						// Keeps a long stall from making animations jump; MenuPanel's blink step
						// relies on deltas of at most 500 ms.
						if(elapsed > 500L) {
							elapsed = 500L;
						}
						// A tick within the same millisecond leaves the clock running, so the
						// screens' time follows real time however fast the loop spins.
						if(elapsed > 0) {
							currentTimeMillis = System.currentTimeMillis();
							AppCore.currentScreen.update((int)elapsed);
						}
					} else {
						// Restarting the clock here keeps the first delta of a newly shown screen
						// small.
						currentTimeMillis = System.currentTimeMillis();
					}
					// Install a pending screen and its soft labels.
					if(AppCore.currentScreen != pendingScreen) {
						AppCore.currentScreen = pendingScreen;
						for(int i = 0; i < 2; i++) {
							view.setSoftLabel(AppCore.currentScreen != null ? AppCore.currentScreen.labels[i] : null, i);
						}
						if(AppCore.currentScreen != null) {
							view.mode = AppCore.currentScreen.mode;
							AppCore.currentScreen.reset();
						}
					}
					Thread.yield();
				}
			} else if(threadId == 1) {
				while(threadStates[threadId] == 2) {
					while(AppCore.appState == 3) {
						try {
							Thread.sleep(100L);
						} catch(InterruptedException ex) {}
					}
					if(!eventQueue.isEmpty()) {
						Object[] record = (Object[])eventQueue.firstElement();
						eventQueue.removeElementAt(0);
						try {
							Launcher.dispatch(((Integer)record[0]).intValue(), record[2]);
						} catch(Throwable ex) {}
						// Set even when dispatch threw, so key handling blocked on this id
						// resumes.
						lastProcessedId = (Integer)record[1];
					}
					Thread.yield();
				}
			}
		} catch(Throwable ex) {
			// Restart a crashed paint or event loop.
			if(threadStates[threadId] == 2 && (threadId == 0 || threadId == 1)) {
				try {
					Thread.sleep(200L);
				} catch(InterruptedException ignored) {}
				new AppCore(threadId);
				return;
			}
		}
		// Idle is the state the shutdown thread waits for.
		synchronized(threadStates) {
			threadStates[threadId] = 1;
		}
	}

	// Read record 1 of the named record store.
	public static final byte[] readRecord(String name) throws Exception {
		RecordStore store = null;
		try {
			// A store with no records is reported as a NullPointerException; record ids start at
			// 1.
			if((store = RecordStore.openRecordStore(name, false)) == null || store.getNumRecords() < 1) {
				throw new NullPointerException();
			}
			return store.getRecord(1);
		} finally {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			} catch(Exception ignored) {}
		}
	}

	// Open or create the named record store and overwrite record 1 with data.
	public static final void writeRecord(byte[] data, String name) throws Exception {
		RecordStore store = null;
		try {
			if((store = RecordStore.openRecordStore(name, true)).getNumRecords() < 1) {
				// Record ids start at 1, so an empty placeholder makes record 1 exist for
				// setRecord.
				store.addRecord(null, 0, 0);
			}
			store.setRecord(1, data, 0, data.length);
		} finally {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			} catch(Exception ignored) {}
		
		}
	}

	// Store the current clip in super_clip, intersect the given rect with it
	// and set the result; false when the intersection is empty.
	public static final boolean clipRect(Graphics graphics, int x, int y, int w, int h, int[] super_clip) {
		// Example: clip 0,0,176,208 and rect -10,200,50,20 give a clip of 0,200,40,8. The caller
		// restores the old clip from super_clip.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		super_clip[0] = clipX;
		super_clip[1] = clipY;
		super_clip[2] = clipWidth;
		super_clip[3] = clipHeight;
		if(x < clipX) {
			w -= clipX - x;
			x = clipX;
		}
		if(y < clipY) {
			h -= clipY - y;
			y = clipY;
		}
		if(x + w > clipX + clipWidth) {
			w = clipX + clipWidth - x;
		}
		if(y + h > clipY + clipHeight) {
			h = clipY + clipHeight - y;
		}
		// On an empty intersection the clip is left unchanged, and false tells the caller there is
		// nothing to draw.
		if(w <= 0 || h <= 0) {
			return false;
		}
		graphics.setClip(x, y, w, h);
		return true;
	}
}
