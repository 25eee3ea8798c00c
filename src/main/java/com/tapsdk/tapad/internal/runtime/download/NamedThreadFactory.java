/*
 * Creates daemon threads named from a fixed prefix and a running counter, so the executor's
 * threads can be told apart and never hold the process open.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Daemon threads named after their download, so they never keep the process alive. */
public final class NamedThreadFactory implements ThreadFactory {
    public final String prefix;
    public final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The counter starts at 0 and increments before use, so the manager's first thread is
        // named "tapad-download-1".
        Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
