/*
 * Counts elapsed time in 100 ms ticks. The constructor starts a Timer whose TickTask adds one to a
 * volatile counter at once and every 100 ms after. setTick presets or resets that counter, and
 * purgeAndCancel stops the Timer.
 */
package com.pax.poslink;

import java.util.Timer;
import java.util.TimerTask;

public class MTimer {

	Timer timer = null;
	private TickTask tickTask = null;

	public MTimer() {

		timer = new Timer();
		tickTask = new TickTask();
		timer.schedule(tickTask, 0, 100);
	}

	public int getTick() {
		return tickTask.getTicks();
	}

	public void setTick(int iTick) {
		tickTask.ticks = iTick;
	}

	public void purgeAndCancel() {
		if (timer != null) {
			timer.purge();
			timer.cancel();
		}
	}

	static class TickTask extends TimerTask {

		private volatile int ticks = 0;

		public TickTask() {
			ticks = 0;
		}

		public int getTicks() {

			return ticks;
		}

		@Override
		public void run() {

			ticks++;
		}

	}

}
