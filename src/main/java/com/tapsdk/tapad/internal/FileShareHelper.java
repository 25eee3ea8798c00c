/*
 * Lazily creates one process-wide instance through double-checked locking on a volatile field. Its
 * root is the canonical tapad_downloads directory inside the app's files directory. Both mapping
 * directions pass through underRoot, which canonicalizes the path and throws SecurityException for
 * anything not strictly inside the root.
 */
package com.tapsdk.tapad.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Maps files under the SDK's shared root, the directory downloads land in, to content URIs of
 * TapADFileProvider and back. Nothing outside the root is ever named or served.
 */
public final class FileShareHelper {
    public static volatile FileShareHelper instance;

    public final File root;

    private FileShareHelper(File root) {
        this.root = root;
    }

    public static FileShareHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (FileShareHelper.class) {
                if (instance == null) {
                    instance = new FileShareHelper(canonical(new File(context.getFilesDir(), "tapad_downloads")));
                }
            }
        }
        return instance;
    }

    /** content://authority/path-under-root; a file outside the root is refused. */
    public Uri getUriForFile(File file, String authority) {
        // The root's path is stripped from the front, so root/a/b.apk becomes the URI path
        // /a/b.apk.
        String path = underRoot(file).getPath().substring(root.getPath().length());
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).path(path).build();
    }

    /** The file the URI's path names under the root; a path leaving it, e.g. by "..", is refused. */
    public File getFileForUri(Uri uri) {
        return underRoot(new File(root, uri.getPath() == null ? "" : uri.getPath()));
    }

    /** Canonical, so neither ".." nor a symbolic link can lead out of the root. */
    private File underRoot(File file) {
        File resolved = canonical(file);
        // The separator is appended so that a sibling such as tapad_downloads2 fails the prefix
        // test; the root itself is refused as well.
        if (!resolved.getPath().startsWith(root.getPath() + File.separator)) {
            throw new SecurityException("Not under the shared root: " + file);
        }
        return resolved;
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            // An unresolvable path also becomes SecurityException, so callers handle a single
            // failure type.
            throw new SecurityException("Unresolvable path: " + file, e);
        }
    }
}
