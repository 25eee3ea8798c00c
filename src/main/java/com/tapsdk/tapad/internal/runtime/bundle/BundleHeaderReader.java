/*
 * Checks the fixed 88-byte header at the start of a bundle file and extracts its version code,
 * using -1 for every kind of failure. Multi-byte fields are read little-endian by the private
 * helpers.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class BundleHeaderReader {

    private static final int HEADER_LENGTH = 88;

    /**
     * Reads the version code from the 88-byte bundle header, or returns -1 when the header is missing or invalid.
     */
    public static long readVersionCode(File bundle) {
        if (bundle == null || !bundle.isFile() || bundle.length() < HEADER_LENGTH) {
            return -1L;
        }
        byte[] header = new byte[HEADER_LENGTH];
        try (FileInputStream input = new FileInputStream(bundle)) {
            int read = 0;
            // A read call may return fewer bytes than asked for, so it loops until the header is
            // full; reaching end of file first means the header is truncated.
            while (read < header.length) {
                int count = input.read(header, read, header.length - read);
                if (count < 0) {
                    return -1L;
                }
                read += count;
            }
        } catch (IOException ignored) {
            return -1L;
        }
        // The header must start with the four magic letters, hold 1 in both 16-bit fields at
        // offsets 4 and 6, and store at offset 76 the byte count after offset 80; a 1,080-byte
        // file must store 1,000.
        if (header[0] != 'D'
                || header[1] != 'R'
                || header[2] != 'C'
                || header[3] != 'H'
                || unsignedShort(header, 4) != 1
                || unsignedShort(header, 6) != 1
                || unsignedInt(header, 76) != bundle.length() - 80L) {
            return -1L;
        }
        // The 8-byte field at offset 80 turns negative when its top bit is set, and such values,
        // like 0, return -1.
        long value = unsignedLong(header, 80);
        return value > 0L ? value : -1L;
    }

    private static int unsignedShort(byte[] value, int offset) {
        return (value[offset] & 0xff) | ((value[offset + 1] & 0xff) << 8);
    }

    private static long unsignedInt(byte[] value, int offset) {
        return ((long) value[offset] & 0xffL)
                | (((long) value[offset + 1] & 0xffL) << 8)
                | (((long) value[offset + 2] & 0xffL) << 16)
                | (((long) value[offset + 3] & 0xffL) << 24);
    }

    private static long unsignedLong(byte[] value, int offset) {
        long out = 0L;
        for (int i = 0; i < 8; i++) {
            out |= ((long) value[offset + i] & 0xffL) << (8 * i);
        }
        return out;
    }
}
