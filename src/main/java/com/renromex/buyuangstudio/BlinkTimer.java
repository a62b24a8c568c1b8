package com.renromex.buyuangstudio;

import android.os.Handler;

/**
 * Runs a runnable every interval milliseconds on the thread that created the timer. The owner
 * starts it by posting tick and setting running, and stops it by removing tick and clearing
 * running.
 */
public class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;

    /** Runs the runnable and posts itself again, only while running is set. */
    final Runnable tick;

    public BlinkTimer(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
