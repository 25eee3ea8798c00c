/*
 * Sends HTTP requests the way the core would, through EngineStandIn.request and the host API. It
 * checks what RequestDispatcher hands back to the callback: a status, the HTTP code and the body.
 * The dispatcher keeps each call in pendingCalls under the id that request returns, and the tests
 * check that the entry is gone once a call is answered or cancelled. Two tests swap in a local
 * HttpServer that sends half of a declared body and then stalls, to drive the timeout and cancel
 * paths; tearDown stops it only if one was started.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.RuntimeTestSupport;
import com.tapsdk.tapad.stubs.BackendStandIn;
import com.tapsdk.tapad.stubs.EngineStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The core's HTTP requests, made by the engine stand-in through the host API. */
@RunWith(RobolectricTestRunner.class)
public class RequestDispatcherTest {

    /** status, http code, text, body of one answer. */
    private static final class Answer {
        int status;
        int httpCode;
        String body;
    }

    private BackendStandIn backend;
    private HttpServer slow;

    @Before
    public void setUp() throws IOException {
        RuntimeTestSupport.freshProcess();
        backend = BackendStandIn.start();
        // The requests below go through the loaded runtime's host API, so setup fails at once if
        // bundle loading fails.
        assertTrue(BundleRuntimeManager.getInstance().loadBundles(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        backend.stop();
        if (slow != null) slow.stop(0);
    }

    /** Points the backend setting at a server that sends half a body, then stalls a second. */
    private void useSlowServer() throws IOException {
        // Binding to port 0 lets the system pick a free port, which is why the URL is built from
        // the address the server actually got.
        slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            // The server declares a 4-byte body but writes only "ok" before sleeping a second, so
            // the client is left waiting mid-body; the later "!!" makes up the 4 bytes.
            exchange.sendResponseHeaders(200, 4);
            OutputStream body = exchange.getResponseBody();
            body.write("ok".getBytes());
            body.flush();
            try {
                Thread.sleep(1_000);
                body.write("!!".getBytes());
                body.close();
            } catch (Exception ignored) {
            }
        });
        slow.start();
        System.setProperty(BackendStandIn.URL_PROPERTY, "http://127.0.0.1:" + slow.getAddress().getPort());
    }

    private static int post(String json, int timeoutMs, AtomicReference<Answer> result) {
        return EngineStandIn.request("POST", "/v1/user_actions", "{\"Content-Type\":\"application/json\"}",
                json.getBytes(StandardCharsets.UTF_8), timeoutMs, (status, httpCode, text, body) -> {
                    Answer answer = new Answer();
                    answer.status = status;
                    answer.httpCode = httpCode;
                    answer.body = new String(body, StandardCharsets.UTF_8);
                    result.set(answer);
                });
    }

    @Test
    public void requestReachesTheBackendAndItsCodeAndBodyComeBack() throws Exception {
        AtomicReference<Answer> ok = new AtomicReference<>();
        AtomicReference<Answer> refused = new AtomicReference<>();
        post("{\"media_id\":\"7\",\"actions\":[{\"action_type\":1,\"action_time\":5}]}", 5_000, ok);
        // action_type 99 is one the backend rejects with a 400 and CODE_INVALID_ACTION in the
        // body; both requests are in flight at the same time.
        post("{\"media_id\":\"7\",\"actions\":[{\"action_type\":99,\"action_time\":5}]}", 5_000, refused);
        RuntimeTestSupport.await("answers", () -> ok.get() != null && refused.get() != null);

        assertEquals(RequestDispatcher.STATUS_RESPONSE, ok.get().status);
        assertEquals(200, ok.get().httpCode);
        assertEquals(1, new JSONObject(ok.get().body).getInt("accepted"));
        assertEquals(400, refused.get().httpCode);
        assertEquals(BackendStandIn.CODE_INVALID_ACTION, new JSONObject(refused.get().body).getInt("code"));
    }

    @Test
    public void metricsOfAFinishedCallHaveTheirPhasesClosed() {
        AtomicReference<Answer> ok = new AtomicReference<>();
        int callId = post("{\"media_id\":\"7\",\"actions\":[]}", 5_000, ok);
        // The metrics object is taken from pendingCalls right after post returns and before the
        // answer arrives, because the entry is removed once the call completes, as the last check
        // confirms.
        RequestMetrics metrics = DirichletRuntime.getInstance().hostApi.requestDispatcher.pendingCalls.get(callId).metrics;
        RuntimeTestSupport.await("answer", () -> ok.get() != null);

        // reported is set and every phase duration is non-negative, which shows each phase was
        // closed before the call finished.
        assertTrue(metrics.reported.get());
        assertTrue(metrics.callDuration >= 0);
        assertTrue(metrics.callEndDuration >= 0);
        assertTrue(metrics.connectDuration >= 0);
        assertTrue(metrics.requestHeadersDuration >= 0);
        assertTrue(metrics.responseHeadersDuration >= 0);
        assertTrue(metrics.responseTime >= 0);
        assertTrue(DirichletRuntime.getInstance().hostApi.requestDispatcher.pendingCalls.isEmpty());
    }

    @Test
    public void slowBodyPastTheTimeoutComesBackAsTimeout() throws IOException {
        useSlowServer();
        AtomicReference<Answer> answer = new AtomicReference<>();
        // A 300 ms timeout is shorter than the server's one-second stall, so the call ends as
        // STATUS_TIMEOUT with httpCode 0 even though headers with status 200 had already arrived.
        post("{}", 300, answer);
        RuntimeTestSupport.await("timeout", () -> answer.get() != null);
        assertEquals(RequestDispatcher.STATUS_TIMEOUT, answer.get().status);
        assertEquals(0, answer.get().httpCode);
    }

    @Test
    public void cancelledCallDeliversNothing() throws Exception {
        useSlowServer();
        AtomicReference<Answer> answer = new AtomicReference<>();
        int callId = post("{}", 5_000, answer);
        // The call is cancelled while the server is still stalling. Sleeping 1.5 s outlasts the 1
        // s stall, so a completion that was not suppressed would have reached the callback by
        // then.
        EngineStandIn.cancel(callId);
        Thread.sleep(1_500);
        assertNull(answer.get());
        assertFalse(DirichletRuntime.getInstance().hostApi.requestDispatcher.pendingCalls.containsKey(callId));
    }
}
