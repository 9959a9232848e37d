package com.synomex.backgroundtask;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A named thread with its own looper: runnables posted to it run one after another on that
 * thread. The constructor starts the thread and returns once its handler exists, so work can be
 * posted right away.
 */
public class DispatchQueue extends Thread {

    private volatile Handler handler;
    private final CountDownLatch syncLatch = new CountDownLatch(1);

    public DispatchQueue(final String threadName) {
        setName(threadName);
        // Daemon, so that a plain JVM (tests) can end while queues wait for work.
        setDaemon(true);
        start();
        boolean interrupted = false;
        while (true) {
            try {
                syncLatch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }

    public void postRunnable(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    /**
     * Drops the work that has not started yet.
     */
    public void cleanupQueue() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler();
        syncLatch.countDown();
        Looper.loop();
    }
}
