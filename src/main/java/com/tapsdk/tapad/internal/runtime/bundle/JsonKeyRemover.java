package com.tapsdk.tapad.internal.runtime.bundle;

import org.json.JSONObject;

/**
 * Lets removals be nested: each call deletes one key and builds the next key from the id and
 * suffix, and the outermost remove() deletes the last.
 */
public abstract class JsonKeyRemover {

    /**
     * Removes {@code key} from {@code object} and returns {@code first + second}, the next key to remove.
     */
    public static String removeKeyAndConcat(JSONObject object, String key, String first, String second) {
        object.remove(key);
        return first + second;
    }
}
