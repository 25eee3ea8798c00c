package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;

import okhttp3.Call;

import okio.AsyncTimeout;

// Cancels the call when the timeout fires.
public final class CallTimeout extends AsyncTimeout {

    public final Call call;

    public CallTimeout(Call call) {
        this.call = call;
    }

    @Override
    public final void timedOut() {
        call.cancel();
    }

    /**
     * Exits the timeout in both cases. If the timeout had fired, e is wrapped in a timeout
     * exception; otherwise e is returned unchanged.
     */
    public final IOException wrapTimeout(IOException e) {
        return exit() ? this.newTimeoutException(e) : e;
    }

    // Ends the timeout and throws if it had already fired.
    public final void throwIfTimedOut() throws IOException {
        if (this.exit()) {
            throw this.newTimeoutException(null);
        }
    }
}
