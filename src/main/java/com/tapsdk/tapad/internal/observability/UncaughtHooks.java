/*
 * Builds a handler that reports a crash through the given ErrorReporter and then passes it on to
 * the previous handler, if any. OutOfMemoryError is not reported. A per-thread guard makes a crash
 * raised while that thread is already inside the handler return at once; it is cleared only after
 * the previous handler finishes.
 */
package com.tapsdk.tapad.internal.observability;

/** Wraps an uncaught exception handler so errors are reported before it runs. */
public abstract class UncaughtHooks {
    /**
     * Held by start while checking and setting installed, so only one wrapper is installed per
     * process.
     */
    public static final Object lock = new Object();
    public static volatile boolean installed;
    public static final ThreadLocal<Boolean> reentryGuard = new ThreadLocal<>();

    public static Thread.UncaughtExceptionHandler wrapUncaughtHandler(Thread.UncaughtExceptionHandler previous,
                                                                      ErrorReporter reporter) {
        return (thread, error) -> {
            if (Boolean.TRUE.equals(reentryGuard.get())) return;
            reentryGuard.set(Boolean.TRUE);
            try {
                if (!(error instanceof OutOfMemoryError) && reporter != null) reporter.report(error);
            } catch (Throwable ignored) {
                // Preserve the original crash when reporting fails.
            } finally {
                try {
                    // Runs in finally, so a failing reporter still reaches the previous handler.
                    if (previous != null) previous.uncaughtException(thread, error);
                } finally {
                    reentryGuard.remove();
                }
            }
        };
    }
}
