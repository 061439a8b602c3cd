/*
 * A repeating timer built on a Handler of the creating thread's looper, which posts itself again
 * every 500 ms.
 */
package com.norbelix.WAMA;

import android.os.Handler;

/**
 * Runs a task every interval on the creating thread while running is true. The owner posts
 * runnable to handler to start and sets running to false (and removes the callbacks) to stop.
 */
class BlinkTask {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    BlinkTask(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();

                // Checked after the task runs, so a task that sets running to false stops the
                // repeats. A pass that is already queued still runs unless its callback is
                // removed.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
