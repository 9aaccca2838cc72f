/*
 * Schedules a Runnable on the main looper that posts itself again. Each tick runs the task and
 * queues the next one. stop clears the flag and also removes the pending tick, and removing that
 * tick is what ends the loop.
 */
package com.mivorio.dev627090.app652671;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(). */
final class BlinkController {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	BlinkController(Runnable task) {
		this.task = task;
	}

	/** Does nothing while already running, so repeated calls never schedule the task twice. */
	void start() {
		if (!running) {
			running = true;
			// The first run comes after one interval, not at once.
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
