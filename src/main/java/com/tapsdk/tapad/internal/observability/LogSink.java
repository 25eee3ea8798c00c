/*
 * Destination for formatted diagnostic lines, one line per write call.
 */
package com.tapsdk.tapad.internal.observability;

public interface LogSink {
    void write(String line);
}
