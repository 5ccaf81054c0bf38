package com.bribevia.starfmlanka;

import android.os.Handler;

/**
 * Runs a task again and again, every interval milliseconds, while running is true. Whoever starts
 * it posts task on handler and sets running; whoever stops it removes task and clears running.
 */
final class ProgressBlinker {
    static final long DEFAULT_INTERVAL = 500L;

    final Handler handler = new Handler();
    final long interval;
    final Runnable task;
    volatile boolean running;

    ProgressBlinker(final Runnable blink) {
        this(blink, DEFAULT_INTERVAL);
    }

    ProgressBlinker(final Runnable blink, long interval) {
        this.interval = interval;
        this.task = new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                blink.run();
                handler.postDelayed(this, ProgressBlinker.this.interval);
            }
        };
    }
}
