/*
 * Checks BundlePreloader end to end against a loopback server holding one bundle of version 7.
 * When the descriptor's sha256 is the served bytes' digest, the bundle lands in the "style"
 * candidate slot, the registry records 7 as the staged version, and the callback receives the
 * descriptor once. With the "0".repeat(64) digest, or with "style" in the forced-embedded set,
 * there is no callback, no candidate file and a staged version of 0.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import okio.ByteString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundlePreloaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] bundle = TestBundles.bytes(7L, 100);
    private HttpServer server;

    /** Serves the bundle on a free loopback port and returns its URL. */
    private String serve() throws Exception {
        // The server starts on first use and is reused when one test preloads twice.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/style.drch", exchange -> {
                exchange.sendResponseHeaders(200, bundle.length);
                exchange.getResponseBody().write(bundle);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/style.drch";
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Preloads one descriptor and waits for the preloader's single thread to finish it. */
    private List<BundleDescriptor> preload(String sha256, Set<String> forcedEmbedded) throws Exception {
        // Built directly rather than through parseList, so the plain-http loopback URL is accepted
        // here.
        BundleDescriptor descriptor = new BundleDescriptor("style", serve(), 7L, sha256,
                bundle.length, 1, 1, "0".repeat(64));
        // Synchronized because the callback runs on the preloader's executor thread while the test
        // thread reads the list.
        List<BundleDescriptor> preloaded = Collections.synchronizedList(new ArrayList<>());
        BundlePreloader preloader = new BundlePreloader(context);
        preloader.preload(Collections.singletonList(descriptor), forcedEmbedded, preloaded::add);
        // An empty task queued after the preload is waited on with get(). It can only finish once
        // the preload's work has run, because a single thread takes the tasks in order.
        preloader.executor.submit(() -> { }).get();
        return preloaded;
    }

    @Test
    public void verifiedDownloadIsStagedAsCandidate() throws Exception {
        List<BundleDescriptor> preloaded = preload(ByteString.of(bundle).sha256().hex(), Collections.emptySet());
        assertEquals(1, preloaded.size());
        assertEquals(7L, BundleHeaderReader.readVersionCode(new BundleFileSlots(context, "style").slotFile("candidate.drch")));
        assertEquals(7L, new BundleVersionRegistry(context).getStagedVersion("style"));
    }

    @Test
    public void wrongDigestOrAForcedEmbeddedIdStagesNothing() throws Exception {
        assertTrue(preload("0".repeat(64), Collections.emptySet()).isEmpty());
        // The second call reuses the same server and the matching digest, so only the
        // forced-embedded id stops staging here.
        assertTrue(preload(ByteString.of(bundle).sha256().hex(), Collections.singleton("style")).isEmpty());
        assertFalse(new BundleFileSlots(context, "style").slotFile("candidate.drch").exists());
        assertEquals(0L, new BundleVersionRegistry(context).getStagedVersion("style"));
    }
}
