/*
 * Builds bundle data that BundleHeaderReader accepts, for the bundle tests. bytes() lays out the
 * little-endian header (magic "DRCH", shorts of 1 at offsets 4 and 6, at 76 the payload length
 * plus 8, the version at 80) over a zero payload. write() saves such bytes with a 16-byte payload,
 * creating the slot's directory first.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Bundle bytes in the format BundleHeaderReader accepts: an 88-byte header, then a payload. */
final class TestBundles {

    static byte[] bytes(long version, int payload) {
        ByteBuffer buffer = ByteBuffer.allocate(88 + payload).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("DRCH".getBytes());
        buffer.putShort(4, (short) 1).putShort(6, (short) 1);
        buffer.putInt(76, 88 + payload - 80);
        buffer.putLong(80, version);
        return buffer.array();
    }

    static File write(File file, long version) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(version, 16));
        return file;
    }
}
