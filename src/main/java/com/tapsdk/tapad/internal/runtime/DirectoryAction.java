package com.tapsdk.tapad.internal.runtime;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**
 * Operation performed inside the private runtime delivery directory.
 */
public interface DirectoryAction {
    /**
     * Runs a file-system action while the delivery lock is held.
     *
     * @param root runtime directory.
     * @return action result.
     * @throws IOException      file-system failure.
     * @throws JSONException    serialization failure.
     */
    Object run(File root) throws IOException, JSONException;
}
