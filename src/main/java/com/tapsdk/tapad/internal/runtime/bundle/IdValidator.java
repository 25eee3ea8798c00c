package com.tapsdk.tapad.internal.runtime.bundle;

import java.util.regex.Pattern;

/**
 * Validates bundle identifiers.
 */
public abstract class IdValidator {

    /**
     * One or more lowercase ASCII letters, digits, underscores or hyphens; no uppercase, dots or
     * slashes.
     */
    public static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9_-]+");

    /**
     * Returns whether the identifier is non-empty and matches {@link #ID_PATTERN}.
     */
    public static boolean isValidId(String value) {
        return value != null && !value.isEmpty() && ID_PATTERN.matcher(value).matches();
    }
}
