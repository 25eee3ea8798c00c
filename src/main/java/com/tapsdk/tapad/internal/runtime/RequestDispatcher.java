/*
 * Turns an engine request (verb, URL, headers as a JSON object, body, timeout) into an OkHttp
 * call, runs it asynchronously and routes its outcome back by call id. enqueue either answers at
 * once through deliverResult when the request cannot be built, or records the call in pendingCalls
 * and starts it with a RequestCallback that holds the dispatcher, the record and the metrics.
 * cancel takes the record out of pendingCalls before cancelling. deliverResult always reports the
 * metrics before passing the outcome to the runtime.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Runs the engine's HTTP requests on OkHttp and hands each outcome back to the engine through
 * DirichletRuntime.dispatchHttpResponse. Each call gets its own client, with the metrics listener
 * and one timeout over the call and the body, released when the call ends.
 */
public final class RequestDispatcher {
    /** Outcome statuses: 0 is an HTTP response, the others a call that got none. */
    public static final int STATUS_RESPONSE = 0;
    public static final int STATUS_NETWORK_ERROR = 1;
    public static final int STATUS_TIMEOUT = 2;
    public static final int STATUS_CANCELED = 3;
    public static final int STATUS_INVALID_REQUEST = 4;

    /** Calls still waiting for their outcome, by call id. */
    public final ConcurrentHashMap<Integer, CallRecord> pendingCalls = new ConcurrentHashMap<>();

    /**
     * Starts the request; the outcome comes back later under callId. A request OkHttp can't build
     * is answered at once with STATUS_INVALID_REQUEST.
     */
    public void enqueue(int callId, String method, String url, String headersJson, byte[] body,
                        long timeoutMs) {
        // Made before the try so that a request rejected while being built still has metrics to
        // report through deliverResult.
        RequestMetrics metrics = new RequestMetrics(callId, url);
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url).tag(metrics);
            // A null or empty header string counts as "{}", so no headers are set; malformed JSON
            // throws and ends as STATUS_INVALID_REQUEST.
            JSONObject headers = new JSONObject(headersJson == null || headersJson.isEmpty() ? "{}" : headersJson);
            for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
                String name = names.next();
                builder.header(name, headers.getString(name));
            }
            String verb = method.toUpperCase(Locale.US);
            // OkHttp refuses a body on GET and HEAD and requires one on verbs such as POST. So
            // only a bodiless GET or HEAD gets null, and every other case gets a body, empty when
            // none was given. A GET with a non-empty body therefore makes method() throw and is
            // answered as an invalid request.
            boolean noBody = (body == null || body.length == 0) && ("GET".equals(verb) || "HEAD".equals(verb));
            request = builder.method(verb, noBody ? null
                    : RequestBody.create((MediaType) null, body == null ? new byte[0] : body)).build();
        } catch (Throwable e) {
            // String.valueOf turns a null exception message into the text "null" for the status
            // text, while the error handed to the metrics stays null.
            deliverResult(callId, STATUS_INVALID_REQUEST, 0, String.valueOf(e.getMessage()), new byte[0],
                    metrics, e.getMessage());
            return;
        }
        // The interceptor's timeout is the only one: OkHttp's own per-phase timeouts are off.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .eventListenerFactory(new EventListenerFactory())
                .addInterceptor(new TimeoutInterceptor(timeoutMs, TimeUnit.MILLISECONDS))
                .build();
        Call call = client.newCall(request);
        CallRecord record = new CallRecord(call, client, metrics);
        // Registered before the call starts, so the record is already in pendingCalls when cancel
        // or the callback looks for it.
        pendingCalls.put(callId, record);
        metrics.enqueueNanos = System.nanoTime();
        call.enqueue(new RequestCallback(this, request, callId, record, metrics));
    }

    /** Cancels the call; once cancelled it delivers nothing. */
    public void cancel(int callId) {
        // remove makes cancel a no-op for an unknown or already removed id, so a second cancel of
        // the same id does nothing.
        CallRecord record = pendingCalls.remove(callId);
        if (record != null) {
            record.call.cancel();
        }
    }

    public void deliverResult(int callId, int status, int httpCode, String statusText, byte[] body,
                              RequestMetrics metrics, String error) {
        metrics.report(error);
        DirichletRuntime.getInstance().dispatchHttpResponse(callId, status, httpCode, statusText, body);
    }

    /** Stops the client's threads and connections; each call's client serves that call alone. */
    public void releaseClient(OkHttpClient client) {
        if (client == null) {
            return;
        }
        // shutdown lets a running task finish but accepts no new ones; evictAll closes the pooled
        // connections that are idle.
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }

    /**
     * The timeout cancels the call too, so it is told apart by its exception (TimeoutInterceptor
     * throws an InterruptedIOException "timeout"); any other failure of a cancelled call is the
     * cancel.
     */
    public static int errorCode(IOException e, boolean canceled) {
        if (e instanceof InterruptedIOException && "timeout".equals(e.getMessage())) {
            return STATUS_TIMEOUT;
        }
        return canceled ? STATUS_CANCELED : STATUS_NETWORK_ERROR;
    }

    /** Nanoseconds from start to end, or -1 while the start is unset. */
    public static long elapsed(long startNanos, long endNanos) {
        // For example, a start of 100 and an end of 350 give 250, while a start of 0 gives -1
        // whatever the end.
        return startNanos <= 0 ? -1L : endNanos - startNanos;
    }
}
