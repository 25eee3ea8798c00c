/*
 * Checks that a client carrying TimeoutInterceptor with 300 ms gives up on a response whose body
 * stops arriving, not only on a slow connect or slow headers. Each call sends its stall, in
 * milliseconds, as the bare query string to a loopback server that declares a 4-byte body. With no
 * stall the client must read all of "ok!!". With 2000 ms it must throw an InterruptedIOException
 * whose message contains "timeout".
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TimeoutInterceptorTest {

    private HttpServer server;
    private OkHttpClient client;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which get() reads back from the server's
        // address; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Sends the headers and half the body, then stalls for the given milliseconds.
        server.createContext("/", exchange -> {
            long stall = Long.parseLong(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, 4);
            OutputStream body = exchange.getResponseBody();
            body.write("ok".getBytes());
            // The flush pushes the headers and the first two bytes out before the sleep, so the
            // client is stuck in the middle of the body rather than waiting for headers.
            body.flush();
            try {
                Thread.sleep(stall);
                body.write("!!".getBytes());
                body.close();
            } catch (Exception ignored) {
            }
        });
        server.start();
        client = new OkHttpClient.Builder()
                .addInterceptor(new TimeoutInterceptor(300, TimeUnit.MILLISECONDS))
                .build();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String get(long stall) throws IOException {
        Request request = new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/?" + stall).build();
        try (Response response = client.newCall(request).execute()) {
            // string() reads until all four declared bytes arrive, so the stall blocks here;
            // try-with-resources closes the response whether or not the read throws.
            return response.body().string();
        }
    }

    @Test
    public void quickBodyPasses() throws IOException {
        assertEquals("ok!!", get(0));
    }

    @Test
    public void slowBodyTimesOutWhileBeingRead() throws IOException {
        try {
            get(2_000);
            // Reached only if get() returned, which means the whole 2000 ms stall was waited out.
            throw new AssertionError("the slow body was read past the timeout");
        } catch (InterruptedIOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("timeout"));
        }
    }
}
