/*
 * Hands out positive ids for inline surface hosts and maps each id to a weakly held
 * InlineSurfaceHost, so a host the app drops can be garbage-collected without an explicit destroy.
 * createHost also tags the container with its host, and findHost resolves hosts for
 * AdSurfaceFactory.openSurface. Every map access synchronises on the hosts array.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.os.Looper;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.tapsdk.tapad.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SurfaceHostRegistry {

    public static final AtomicInteger nextId = new AtomicInteger(1);
    public static final SparseArray<WeakReference<InlineSurfaceHost>> hosts = new SparseArray<>();

    public static int createHost(FrameLayout container, int adType) {
        // An adType of 0 is rejected; -1 signals failure.
        if (container == null || adType == 0) {
            return -1;
        }
        int hostId;
        // Restart from 1 once the counter has overflowed
        do {
            hostId = nextId.getAndIncrement();
            // getAndIncrement past Integer.MAX_VALUE yields MIN_VALUE. The compare-and-set resets
            // the counter to 1 only if no other thread has moved it, and the loop retries until it
            // gets a positive id.
            if (hostId <= 0) {
                nextId.compareAndSet(hostId + 1, 1);
            }
        } while (hostId <= 0);
        InlineSurfaceHost host = new InlineSurfaceHost(hostId, container, adType);
        // Cleared references are swept out on each creation, so the array does not keep growing
        // with dead hosts.
        synchronized (hosts) {
            for (int i = hosts.size() - 1; i >= 0; i--) {
                WeakReference<InlineSurfaceHost> ref = hosts.valueAt(i);
                if (ref == null || ref.get() == null) {
                    hosts.removeAt(i);
                }
            }
            hosts.put(hostId, new WeakReference<>(host));
        }
        container.setTag(R.id.tapad_dirichlet_inline_surface_host_tag, host);
        return hostId;
    }

    /**
     * The id is removed first, so destroy's own removeHost call finds nothing. The host is then
     * destroyed with the close event, on the main thread.
     */
    public static void destroyHost(int hostId) {
        InlineSurfaceHost host = removeHost(hostId);
        if (host == null) {
            return;
        }
        Runnable runnable = () -> host.destroy(true, false);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            host.container.post(runnable);
        }
    }

    public static InlineSurfaceHost removeHost(int hostId) {
        synchronized (hosts) {
            WeakReference<InlineSurfaceHost> ref = hosts.get(hostId);
            hosts.remove(hostId);
            return ref == null ? null : ref.get();
        }
    }

    /**
     * Non-positive ids return null, and an entry whose host has been collected is dropped during
     * the lookup.
     */
    public static InlineSurfaceHost findHost(int hostId) {
        if (hostId <= 0) {
            return null;
        }
        synchronized (hosts) {
            WeakReference<InlineSurfaceHost> ref = hosts.get(hostId);
            InlineSurfaceHost host = ref == null ? null : ref.get();
            if (host == null) {
                hosts.remove(hostId);
            }
            return host;
        }
    }
}
