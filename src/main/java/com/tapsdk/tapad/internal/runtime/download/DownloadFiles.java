/*
 * verify checks a finished file against its DownloadRequest, copyFile replaces the target with a
 * copy, and fileNameFromUrl picks a file name from the URL. I/O failures come back as codes or
 * false instead of exceptions.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okio.BufferedSource;
import okio.HashingSink;
import okio.Okio;

/** File work of a download: checking the finished file, moving it, naming it. */
public final class DownloadFiles {

    private DownloadFiles() {
    }

    /**
     * 0 when the file has the size and MD5 the request announced; 1004 for another size, 1005 for
     * another MD5 (or an unreadable file).
     */
    public static int verify(DownloadRequest request, File file) {
        // A size of 0 or less is not checked. For example, an expected size of 1000 with an actual
        // file of 999 returns 1004 before any hashing.
        if (request.expectedSize > 0 && file.length() != request.expectedSize) return 1004;
        if (request.md5 == null || request.md5.isEmpty()) return 0;
        HashingSink md5 = HashingSink.md5(Okio.blackhole());
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            source.readAll(md5);
        } catch (IOException e) {
            return 1005;
        }
        // Compared ignoring case, so upper- and lower-case hex both match.
        return md5.hash().hex().equalsIgnoreCase(request.md5) ? 0 : 1005;
    }

    public static boolean copyFile(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The URL's last path segment, e.g. "a.apk" for "https://h/x/a.apk?v=1"; "download.apk" if none. */
    public static String fileNameFromUrl(String url) {
        // A null URL gives "download.apk", and so does a URL ending in "/", whose last segment is
        // empty.
        String path = url == null ? "" : url.replaceAll("[?#].*", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "download.apk" : name;
    }
}
