/*
 * A fixed pool of two daemon threads behind a queue of 256. execute reports refusal by its return
 * value instead of throwing.
 */
package com.tapsdk.tapad.internal.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background executor for SDK work that must stay off the caller's thread.
 */
public final class TaskExecutor {
    /** Bounded, so a flood of submissions is refused instead of queued without end. */
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(2, 2, 30L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>(256), runnable -> {
                // Daemon threads never keep the process's JVM alive; all of them share the name
                // tapad-task.
                Thread thread = new Thread(runnable, "tapad-task");
                thread.setDaemon(true);
                return thread;
            });

    private TaskExecutor() {
    }

    /** Returns false when the executor refuses the task. */
    public static boolean execute(Runnable task) {
        try {
            // A third task waits in the queue while both threads are busy. With 2 running and 256
            // queued, the 259th outstanding task is refused.
            EXECUTOR.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }
}
