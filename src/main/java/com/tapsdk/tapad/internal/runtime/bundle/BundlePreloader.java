/*
 * preload queues one background task for each descriptor that is not in the given set, and the
 * listener hears only of staging that succeeded. stage validates the descriptor with
 * BundleVersionRegistry and downloads with a size cap. It then checks the length and SHA-256,
 * writes the bytes under the slot lock as candidate.drch and records the version as staged. The
 * single-thread executor runs these tasks one at a time, in queue order.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

/**
 * Downloads newer bundles and stages each one as its bundle's candidate slot.
 */
public final class BundlePreloader {

    /**
     * Volatile, so a value stored by one thread is seen by the others.
     */
    public static volatile BundlePreloader instance;

    public interface PreloadListener {
        void onPreloaded(BundleDescriptor descriptor);
    }

    public final Context appContext;
    public final OkHttpClient client;
    /**
     * One thread of its own: downloads stay off the caller's thread, and two preloads of the same
     * bundle never race for its candidate slot.
     */
    public final ExecutorService executor;

    public BundlePreloader(Context appContext) {
        this.appContext = appContext;
        this.client = new OkHttpClient();
        // A daemon thread does not keep the JVM from exiting while a download runs.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tapad-bundle-preload");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void preload(List descriptors, Set bundleIds, PreloadListener listener) {
        for (Object item : descriptors) {
            // The raw list is cast item by item, so an element of another type throws here, on the
            // caller's thread.
            BundleDescriptor descriptor = (BundleDescriptor) item;
            // The given ids are the ones forced to their embedded bundle: they are not downloaded.
            if (!bundleIds.contains(descriptor.id)) {
                executor.execute(() -> {
                    // An uncaught throw on a background thread ends an Android process, so a
                    // failed preload is only dropped.
                    try {
                        if (stage(descriptor)) listener.onPreloaded(descriptor);
                    } catch (Throwable ignored) {
                    }
                });
            }
        }
    }

    /**
     * Returns true once the verified file is the candidate and its version is staged; otherwise
     * no candidate file of this download is left.
     */
    public boolean stage(BundleDescriptor descriptor) throws IOException {
        BundleVersionRegistry registry = new BundleVersionRegistry(appContext);
        // A non-null result means the registry rejects the descriptor, and nothing is downloaded.
        if (registry.validateDescriptor(descriptor) != null) return false;
        byte[] body = download(descriptor);
        // Size and digest are checked before the slot is touched, so a bad download never holds
        // the slot lock.
        if (body == null || body.length != descriptor.sizeBytes
                || !ByteString.of(body).sha256().hex().equals(descriptor.sha256)) {
            // Reached for a failed or oversize download, a length mismatch or a digest mismatch.
            // ByteString's hex is lower-case and is compared exactly, so descriptor.sha256 must be
            // lower-case hex to match.
            return false;
        }
        BundleFileSlots slots = new BundleFileSlots(appContext, descriptor.id);
        return (Boolean) slots.withSlotLock(() -> {
            File partial = slots.slotFile("candidate.drch.part");
            File candidate = slots.slotFile("candidate.drch");
            // Written aside and renamed, so the loader never sees a half-written candidate.
            try {
                try (FileOutputStream out = new FileOutputStream(partial)) {
                    out.write(body);
                    // Synced before the rename so the candidate's bytes are on disk by the time
                    // its name appears.
                    out.getFD().sync();
                }
                // The header read back from disk must carry the descriptor's version; otherwise
                // the file never becomes the candidate.
                if (BundleHeaderReader.readVersionCode(partial) != descriptor.versionCode
                        || !partial.renameTo(candidate)) {
                    return false;
                }
            } finally {
                // Nothing is left there after a successful rename.
                partial.delete();
            }
            registry.stageVersion(descriptor.id, descriptor.versionCode);
            // stageVersion writes nothing when the version is no longer newer or the registry
            // fails; an unstaged candidate would be discarded as a failure by the loader.
            if (registry.getStagedVersion(descriptor.id) != descriptor.versionCode) {
                candidate.delete();
                return false;
            }
            return true;
        });
    }

    /**
     * Returns null for a failed request or a body longer than the descriptor's size.
     */
    public byte[] download(BundleDescriptor descriptor) throws IOException {
        Request request = new Request.Builder().url(descriptor.url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            InputStream in = response.body().byteStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int size;
            while ((size = in.read(chunk)) != -1) {
                // Stops as soon as the body would exceed sizeBytes. With sizeBytes 100 and 96
                // bytes held, a 16-byte read makes 112 and returns null without reading further. A
                // shorter body is returned and then fails the length check in stage.
                if (out.size() + size > descriptor.sizeBytes) return null;
                out.write(chunk, 0, size);
            }
            return out.toByteArray();
        }
    }
}
