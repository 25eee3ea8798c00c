package com.tapsdk.tapad.internal.observability;

/** Receives uncaught throwables for reporting. */
public interface ErrorReporter {
    /**
     * Called on the crashing thread before the previous handler runs. A throw from here is
     * swallowed by the wrapper.
     */
    void report(Throwable throwable);
}
