/*
 * Runs the game loop as a MIDlet: each `run` call does one frame on the display's event thread,
 * then queues itself again with `callSerially` unless the app is paused or destroyed. `startApp`,
 * `pauseApp` and `destroyApp` only set flags and queue `run`, and `run` reads those flags on its
 * next pass. Frame time is smoothed over the last eight frames and passed to `update`. A trial
 * timer is also advanced from the raw frame duration.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

	private long lastTime;

	private int frameIndex;

	/**
	 * Ring of the last eight frame durations in ms; `accumulated` holds their sum with each value
	 * capped at 500.
	 */
	private int[] frameTimes;

	private int accumulated;

	private boolean started;

	private boolean initialized;

	protected boolean destroyed;

	private boolean destroyRequested;

	private boolean paused;

	private boolean resumeRequested;

	/**
	 * Guards against queuing `run` twice; it is set under the lock when queuing and cleared when
	 * the loop stops rescheduling.
	 */
	private boolean callPending;

	static GameMidlet instance;

	static boolean timerPaused;

	boolean quitRequested;

	private boolean skipRender = false;

	protected GameMidlet() {
		GameMidlet.instance = this;
		Device.attach(this);
	}

	public void run() {
		try {
			// One-time setup happens on the first frame, on the event thread, before any update.
			if (!this.initialized) {
				this.frameTimes = new int[8];
				this.initTiming();
				Device.initGraphics();
				this.setPhase(2);
				this.initialized = true;
			}

			// Set by `startApp` after a pause; the phases are restored before normal frames
			// resume.
			if (this.resumeRequested) {
				this.setPhase(1);
				Device.setPhase(1);
				this.paused = false;
				this.resumeRequested = false;
				Device.endFrame();
			}

			if (!this.paused && !this.destroyed) {
				long now = System.currentTimeMillis();
				int dt = (int) (now - this.lastTime);
				this.lastTime = now;
				// Rolling sum: the oldest capped slot is removed and the new capped delta is
				// added. Starting from 8×40=320, a 600 ms frame gives 320-40+500=780, so `avgDt`
				// is 97.
				this.accumulated -= Math.min(this.frameTimes[this.frameIndex], 500);
				this.accumulated += Math.min(dt, 500);
				this.frameTimes[this.frameIndex] = dt;
				this.frameIndex = this.frameIndex + 1 & 7;
				int avgDt = this.accumulated >> 3;

				if (!GameMidlet.timerPaused) {
					TrialMenu trial = Device.getTrialMenu();
					// The index just advanced past the slot written above, so this reads this
					// frame's uncapped delta.
					int prev = this.frameIndex - 1;
					int prevDt = this.frameTimes[prev < 0 ? 7 : prev];
					if (trial.running && trial.timeoutMillis != 0) {
						trial.elapsed += prevDt;
						if (trial.elapsed > trial.timeoutMillis) {
							trial.state = 1;
							trial.running = false;
							GameMidlet.instance.setPhase(5);
						}
					}
				}

				// A set `timerPaused` skips the trial timer for one frame only, because it is
				// cleared here every frame.
				GameMidlet.timerPaused = false;
				Device.beginFrame();
				this.update(avgDt);
				Device.setPhase(2);
				Device.endFrame();
			}

			Thread.sleep(1L);
		} catch (Exception e) {
			// a failed frame is skipped; the loop is rescheduled below
		} finally {
			// Once paused or destroyed, the loop stops and clears `callPending`, so a later
			// `startApp` can queue it again.
			if (!this.destroyed && !this.paused) {
				Display.getDisplay(this).callSerially(this);
			} else {
				synchronized (this) {
					this.callPending = false;
				}
			}
		}

		// A non-forced destroy, as from `openUrl`, ends here with `setPhase(3)` and
		// `notifyDestroyed`; a forced one already called `setPhase(3)` in `destroyApp`.
		if (this.destroyed && !this.destroyRequested) {
			this.setPhase(3);
			this.notifyDestroyed();
		}
	}

	protected void destroyApp(boolean unconditional) {
		this.destroyRequested = unconditional;
		this.destroyed = true;
		if (unconditional) {
			this.setPhase(3);
		}
	}

	protected void pauseApp() {
		if (!this.paused) {
			this.setPhase(0);
			Device.setPhase(0);
			this.paused = true;
		}
	}

	protected void startApp() {
		if (this.started && this.paused) {
			// Resetting `lastTime` keeps the paused interval from counting as one frame's
			// duration.
			this.lastTime = System.currentTimeMillis();
			this.resumeRequested = true;
			synchronized (this) {
				if (this.paused && !this.callPending) {
					this.callPending = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
		} else if (!this.started) {
			Device.setActive(true);
			synchronized (this) {
				if (!this.callPending) {
					this.callPending = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
			this.started = true;
		}
	}

	public abstract void render(Graphics g);

	public abstract void update(int delta);

	public abstract void handleInput(int key, int phase);

	public abstract void setPhase(int phase);

	public abstract String[][] getTextTable();

	public abstract String getText(int id);

	protected final void initTiming() {
		this.lastTime = System.currentTimeMillis();
		this.frameIndex = 0;
		for (int i = 0; i < 8; ++i) {
			this.frameTimes[i] = 40;
		}
		// 8×40 = 320, so the first average is 40 ms.
		this.accumulated = 320;
	}

	/**
	 * Returns false only if the request throws; when `platformRequest` returns true the app is
	 * marked destroyed and the loop exits it.
	 */
	public static boolean openUrl(String url) {
		boolean success = true;
		try {
			boolean launched;
			if (launched = instance.platformRequest(url)) {
				instance.destroyApp(false);
			}
		} catch (Exception e) {
			success = false;
		}

		return success;
	}
}
