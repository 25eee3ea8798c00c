/*
 * Checks BundleHeaderReader.readVersionCode on hand-built files. Each has an 88-byte little-endian
 * header: the magic at offset 0, shorts of 1 at offsets 4 and 6, at 76 the count of bytes after
 * offset 80, and the version at 80. A sound header gives its version. A wrong magic, a length off
 * by one, a version of zero or below, a file shorter than 88 bytes, or null all give -1.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleHeaderReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An 88-byte header with a payload, little-endian as the reader expects. */
    private File bundle(String magic, int lengthDelta, long version, int payload) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(88 + payload).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(magic.getBytes("US-ASCII"));
        buffer.putShort(4, (short) 1).putShort(6, (short) 1);
        // 88 + payload - 80 counts everything after offset 80: the 8 version bytes plus the
        // payload, 24 for a 16-byte payload. lengthDelta skews that count so the length check can
        // be hit.
        buffer.putInt(76, 88 + payload - 80 + lengthDelta);
        buffer.putLong(80, version);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer.array());
        }
        return file;
    }

    @Test
    public void validHeaderGivesItsVersion() throws IOException {
        assertEquals(42L, BundleHeaderReader.readVersionCode(bundle("DRCH", 0, 42L, 16)));
    }

    @Test
    public void badHeadersGiveMinusOne() throws IOException {
        assertEquals(-1L, BundleHeaderReader.readVersionCode(bundle("DRCX", 0, 42L, 16)));
        assertEquals(-1L, BundleHeaderReader.readVersionCode(bundle("DRCH", 1, 42L, 16)));
        assertEquals(-1L, BundleHeaderReader.readVersionCode(bundle("DRCH", 0, 0L, 16)));
        assertEquals(-1L, BundleHeaderReader.readVersionCode(bundle("DRCH", 0, -5L, 16)));
        File shortFile = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(shortFile)) {
            out.write(new byte[87]);
        }
        assertEquals(-1L, BundleHeaderReader.readVersionCode(shortFile));
        assertEquals(-1L, BundleHeaderReader.readVersionCode(null));
    }
}
