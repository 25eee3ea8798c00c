/*
 * Each test publishes seeded random bytes to the backend's /files endpoint, which logs every
 * request's Range header. It then starts task 7 in slot 2 and waits on the runtime's code 3
 * events, whose ints[0] is the kind. It checks the saved file, the ranges requested and the event
 * payloads. The cases are: a one-byte probe followed by two segments or by one plain GET, retries
 * after a dropped connection, pause and resume, a file changed while paused, cancellation, and
 * installation through a content URI.
 */
package com.tapsdk.tapad.internal.runtime.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.tapsdk.tapad.RuntimeTestSupport;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.internal.FileShareHelper;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.stubs.BackendStandIn;
import com.tapsdk.tapad.stubs.EngineStandIn;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads the engine starts through the host API, served by the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final int TASK = 7;
    private static final int SLOT = 2;
    private static final int MIB3 = 3 << 20;
    /**
     * MIB3 = 3 << 20 = 3,145,728 bytes, so these are its two halves of 1,572,864 bytes each. A set
     * is used because the two segment requests may arrive in either order.
     */
    private static final Set<String> FRESH_SEGMENTS = Set.of("bytes=0-1572863", "bytes=1572864-3145727");

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private File root;

    @Before
    public void setUp() throws Exception {
        RuntimeTestSupport.freshProcess();
        backend = BackendStandIn.start();
        TapAdSdk.init(app, new TapAdConfig.Builder().withMediaId(1001L).build());
        RuntimeTestSupport.await("core module", () -> DirichletRuntime.getInstance().getLoadedModule("core") != null);
        root = FileShareHelper.getInstance(app).root;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        // A fixed seed makes each test's bytes repeatable, and the two seeds in
        // fileChangedWhilePausedStartsOver give different contents under one name.
        new Random(seed).nextBytes(data);
        return data;
    }

    /** The kinds of the download events (code 3), in order. */
    private static List<Integer> kinds() {
        List<Integer> kinds = new ArrayList<>();
        for (EngineStandIn.Event event : EngineStandIn.events) {
            if (event.code == 3) kinds.add(event.ints[0]);
        }
        return kinds;
    }

    /** The last download event of the kind, awaited. */
    private static int[] await(int kind) {
        RuntimeTestSupport.await("download event " + kind, () -> kinds().contains(kind));
        // All events are scanned and the last match is kept, so a kind reported several times
        // yields its latest payload.
        int[] found = null;
        for (EngineStandIn.Event event : EngineStandIn.events) {
            if (event.code == 3 && event.ints[0] == kind) found = event.ints;
        }
        return found;
    }

    /** Starts the task and returns the path the runtime is told at completion. */
    private String download(JSONObject request) {
        assertTrue(EngineStandIn.hostApi.startDownload(TASK, SLOT, request.toString()));
        // Waiting for kind 1 or 2 returns as soon as the run ends either way. The next assertion
        // then demands the kind 1 payload [1, task, slot, 100, 0].
        RuntimeTestSupport.await("completion or failure", () -> kinds().contains(1) || kinds().contains(2));
        assertArrayEquals(new int[]{1, TASK, SLOT, 100, 0}, await(1));
        for (EngineStandIn.Event event : EngineStandIn.events) {
            // The first code 4 event's extra is taken as the saved file's path.
            if (event.code == 4) return event.extra;
        }
        throw new AssertionError("no event 4");
    }

    /** A slow 3 MiB download, paused once a segment has checkpointed; returns its request. */
    private JSONObject startAndPause(byte[] data) throws Exception {
        JSONObject request = BackendStandIn.publish("slow.apk", data);
        // The slow flag makes the server sleep 40 ms after each 64 KiB chunk. A 1,572,864-byte
        // segment is therefore 24 chunks, about 960 ms, which leaves time to pause mid-segment.
        request.put("url", request.getString("url") + "?flag=slow");
        EngineStandIn.hostApi.startDownload(TASK, SLOT, request.toString());
        await(0);
        EngineStandIn.hostApi.pauseDownload(TASK);
        // ints[3] of the kind 4 event must lie strictly between 0 and 100, so the pause came after
        // some bytes and before the end.
        int percent = await(4)[3];
        assertTrue("paused at " + percent, percent > 0 && percent < 100);
        // Entries 1 and 2 follow the probe at entry 0 and must be both segments from their starts.
        // Clearing the log leaves the resumed run's requests alone in it.
        assertEquals(FRESH_SEGMENTS, new HashSet<>(BackendStandIn.fileRanges.subList(1, 3)));
        BackendStandIn.fileRanges.clear();
        return request;
    }

    @Test
    public void threeMibComesDownInTwoSegmentsAfterTheProbeAndTheRuntimeHearsEachStep() throws Exception {
        byte[] data = bytes(MIB3, 1);
        String path = download(BackendStandIn.publish("big.apk", data));

        assertEquals(new File(root, "big.apk").getPath(), path);
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        // root holding only big.apk shows that nothing else, such as a .tmp file, remains after a
        // success.
        assertEquals(Arrays.asList("big.apk"), Arrays.asList(root.list()));
        // The first request is a one-byte probe; the 3 MiB file then takes exactly two more
        // requests, one per segment.
        assertEquals("bytes=0-0", BackendStandIn.fileRanges.get(0));
        assertEquals(FRESH_SEGMENTS, new HashSet<>(BackendStandIn.fileRanges.subList(1, 3)));
        assertEquals(3, BackendStandIn.fileRanges.size());
        List<Integer> kinds = kinds();
        // Kind 5 comes first, at least one kind 3 comes in between, and kind 1 comes last.
        assertEquals(5, (int) kinds.get(0));
        assertTrue(kinds.contains(3));
        assertEquals(1, (int) kinds.get(kinds.size() - 1));
        EngineStandIn.Event last = EngineStandIn.events.get(EngineStandIn.events.size() - 3);
        assertArrayEquals(new int[]{5, TASK, 0, -1, -1}, last.ints);
        assertEquals(22, last.code);
        assertEquals(path, last.extra);
    }

    @Test
    public void smallFileComesDownInOnePlainGet() throws Exception {
        byte[] data = bytes(100_000, 2);
        assertArrayEquals(data, Files.readAllBytes(new File(download(BackendStandIn.publish("small.apk", data))).toPath()));
        // 100,000 bytes come in one request without Range after the probe, unlike the 3 MiB file,
        // which is split.
        assertEquals(Arrays.asList("bytes=0-0", "-"), BackendStandIn.fileRanges);
    }

    @Test
    public void serverIgnoringRangeGivesOnePlainDownload() throws Exception {
        byte[] data = bytes(MIB3, 3);
        JSONObject request = BackendStandIn.publish("whole.apk", data);
        // ignore-range makes the server answer the probe's bytes=0-0 with the whole file and
        // status 200. The run then downloads in a single plain GET.
        request.put("url", request.getString("url") + "?flag=ignore-range");
        assertArrayEquals(data, Files.readAllBytes(new File(download(request)).toPath()));
        assertEquals(Arrays.asList("bytes=0-0", "-"), BackendStandIn.fileRanges);
    }

    @Test
    public void wrongMd5FailsWithItsCodeAndLeavesNoFile() throws Exception {
        // With apk_md5 overwritten, the run fails with kind 2, 0 in ints[3] and 1005 in ints[4],
        // and root holds nothing, neither the final file nor a partial one.
        JSONObject request = BackendStandIn.publish("bad.apk", bytes(MIB3, 4)).put("apk_md5", "0".repeat(32));
        EngineStandIn.hostApi.startDownload(TASK, SLOT, request.toString());
        assertArrayEquals(new int[]{2, TASK, SLOT, 0, 1005}, await(2));
        assertEquals(0, root.list().length);
    }

    @Test
    public void connectionClosedEarlyIsRetriedFromItsOffsetThenFailsWithItsCode() throws Exception {
        JSONObject request = BackendStandIn.publish("cut.apk", bytes(100_000, 5)).put("max_retries", 1);
        request.put("url", request.getString("url") + "?flag=close-early");
        EngineStandIn.hostApi.startDownload(TASK, SLOT, request.toString());
        // Trace with max_retries 1: the probe's one-byte body is cut to nothing (1 / 2 = 0), and a
        // plain GET follows. That GET gets 50,000 of the 100,000 bytes before the drop. The one
        // retry asks for bytes=50000- and receives half of the remaining 50,000, which is 25,000;
        // the run then fails with 1006. Unlike the md5 failure, cut.apk.tmp is kept, holding
        // 50,000 + 25,000 = 75,000 bytes.
        assertEquals(1006, await(2)[4]);
        assertEquals(Arrays.asList("bytes=0-0", "-", "bytes=50000-"), BackendStandIn.fileRanges);
        assertEquals(75_000, new File(root, "cut.apk.tmp").length());
    }

    @Test
    public void pauseThenStartAgainResumesAtTheCheckpoint() throws Exception {
        byte[] data = bytes(MIB3, 6);
        JSONObject request = startAndPause(data);

        // After the resume the log holds a new probe and two segment requests. Neither segment
        // request may start at its fresh offset, which shows each resumed from its checkpoint.
        assertArrayEquals(data, Files.readAllBytes(new File(download(request)).toPath()));
        List<String> ranges = BackendStandIn.fileRanges;
        assertEquals(3, ranges.size());
        for (String range : ranges.subList(1, 3)) {
            assertFalse(range, FRESH_SEGMENTS.contains(range));
        }
    }

    @Test
    public void fileChangedWhilePausedStartsOver() throws Exception {
        String url = startAndPause(bytes(MIB3, 7)).getString("url");
        byte[] changed = bytes(MIB3, 8);
        // The URL (still slow) is the same, but publish replaces the served bytes and gives the
        // request the new size and md5, and the server's ETag changes too. Both segments must
        // again start from their fresh offsets, and the file must be the new content.
        JSONObject request = BackendStandIn.publish("slow.apk", changed).put("url", url);

        assertArrayEquals(changed, Files.readAllBytes(new File(download(request)).toPath()));
        assertEquals(FRESH_SEGMENTS, new HashSet<>(BackendStandIn.fileRanges.subList(1, 3)));
    }

    @Test
    public void cancelStopsTheRunAndRemovesTheEntry() throws Exception {
        JSONObject request = BackendStandIn.publish("gone.apk", bytes(MIB3, 9));
        request.put("url", request.getString("url") + "?flag=slow");
        EngineStandIn.hostApi.startDownload(TASK, SLOT, request.toString());
        await(0);
        // The task is captured before cancelling because cancel removes its entry at once; the run
        // itself ends later, which the test sees as state 3.
        DownloadTask task = EngineStandIn.hostApi.downloads.findEntry(TASK).task;
        EngineStandIn.hostApi.cancelDownload(TASK);
        assertNull(EngineStandIn.hostApi.downloads.findEntry(TASK));
        RuntimeTestSupport.await("the run's end", () -> task.state == 3);
        assertFalse(new File(root, "gone.apk").exists());
        // Neither the final file nor a completion event may appear.
        assertFalse(kinds().contains(1));
    }

    @Test
    public void installGivesTheInstallerAReadableContentUriOnlyForFilesUnderTheRoot() throws Exception {
        byte[] data = bytes(100_000, 10);
        String path = download(BackendStandIn.publish("app.apk", data));

        // For a file under root, installApk starts an activity with a content URI from the
        // com.tapsdk.tapad.fileprovider authority, the APK MIME type and a read grant, and that
        // URI must open to the downloaded bytes.
        assertTrue(EngineStandIn.hostApi.installApk(path));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("content://com.tapsdk.tapad.fileprovider/app.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(data, in.readAllBytes());
        }

        File outside = new File(app.getFilesDir(), "outside.apk");
        Files.write(outside.toPath(), data);
        // A file in the app's files directory but outside root is refused and starts nothing. A
        // URI that climbs out of root with ".." throws SecurityException when opened.
        assertFalse(EngineStandIn.hostApi.installApk(outside.getPath()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertThrows(SecurityException.class, () -> app.getContentResolver().openInputStream(
                Uri.parse("content://com.tapsdk.tapad.fileprovider/../outside.apk")));
    }
}
