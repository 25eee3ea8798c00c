/*
 * Embeds a registered ad surface inside an app-supplied FrameLayout instead of a separate
 * activity. After SurfaceHostRegistry.createHost builds the host, bindSurface attaches a
 * PluginHost through the runtime and starts listening for attach, layout and window-focus changes.
 * Each of those callbacks funnels into notifySizeChanged or updateVisibility, which send the
 * module its size in dp and dispatch visibility events. Runtime callbacks can open a landing page
 * or close the surface, and destroy tears everything down exactly once. setHidden and
 * closeIfInactive move their work to the main thread by posting to the container when called from
 * another thread.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HostCallback;
import com.tapsdk.tapad.internal.runtime.ModuleEntry;
import com.tapsdk.tapad.internal.runtime.plugin.PluginHost;
import com.tapsdk.tapad.internal.runtime.plugin.WindowFocusWatcher;

public final class InlineSurfaceHost implements HostCallback, View.OnAttachStateChangeListener, View.OnLayoutChangeListener, ViewTreeObserver.OnWindowFocusChangeListener {

    public final int hostId;
    public final FrameLayout container;
    public final int adType;
    /**
     * session, surfaceId and instanceId are set together by bindSurface and reset together by
     * destroy or by a failed attach; -1 means unbound.
     */
    public ModuleEntry session;
    public PluginHost pluginHost;
    public WindowFocusWatcher windowFocusWatcher;
    public int surfaceId = -1;
    public int instanceId = -1;
    /**
     * destroyed is one-way: once it is set, bindSurface, setHidden, runtime events and further
     * destroy calls do nothing.
     */
    public boolean destroyed;
    public boolean hidden;
    /**
     * visible caches the last state reported to the runtime, so events fire only on a change.
     * sizeReady becomes true once the first size has been sent, and lastWidth and lastHeight are
     * in pixels.
     */
    public boolean visible;
    public boolean sizeReady;
    public int lastWidth = -1;
    public int lastHeight = -1;

    public InlineSurfaceHost(int hostId, FrameLayout container, int adType) {
        this.hostId = hostId;
        this.container = container;
        this.adType = adType;
    }

    /**
     * Binds at most one surface per host. Returns false if the host is destroyed or already bound,
     * or if the surface is unknown or has no module. If the runtime attach fails, every field set
     * here is rolled back so the host can be bound again.
     */
    public final boolean bindSurface(int surfaceId) {
        if (destroyed || surfaceId < 0 || this.surfaceId >= 0) {
            return false;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        ModuleEntry entry = runtime.surfaceRegistry.get(surfaceId);
        if (entry == null || entry.module == null) {
            return false;
        }
        session = entry;
        this.surfaceId = surfaceId;
        instanceId = entry.instanceId;
        pluginHost = new PluginHost(container.getContext(), container, DirichletRuntime.getInstance(), -1, -1);
        if (!runtime.attachSurface(this.surfaceId, pluginHost)) {
            pluginHost.release();
            pluginHost = null;
            session = null;
            this.surfaceId = -1;
            instanceId = -1;
            return false;
        }
        // Registration and listeners are added only after a successful attach, so a failed bind
        // leaves nothing to undo in the registry or on the container.
        runtime.surfaceRegistry.register(this.surfaceId, this);
        container.addOnAttachStateChangeListener(this);
        container.addOnLayoutChangeListener(this);
        // If the container is already attached, no attach callback will come, so the focus watcher
        // is created now; otherwise onViewAttachedToWindow creates it.
        if (container.isAttachedToWindow()) {
            ensureFocusWatcher();
        }
        // The first size is sent from a posted task. If the container has no size or focus at that
        // point, later layout and focus callbacks retry.
        container.post(this::notifySizeChanged);
        return true;
    }

    public final void setHidden(boolean hidden) {
        Runnable runnable = () -> {
            if (!destroyed && this.hidden != hidden) {
                this.hidden = hidden;
                updateVisibility();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            container.post(runnable);
        }
    }

    /**
     * Visibility requires every condition at once: not destroyed or hidden, a size already sent,
     * attached, window visible, and window focus. Only a change dispatches event 7 (became
     * visible) or event 6 (became hidden). Nothing is recorded while unbound, so the first change
     * after binding is still reported.
     */
    public final void updateVisibility() {
        boolean newVisible = !destroyed
                && !hidden
                && sizeReady
                && container.isAttachedToWindow()
                && container.getWindowVisibility() == View.VISIBLE
                && windowFocusWatcher != null
                && windowFocusWatcher.hasWindowFocus();
        if (newVisible == visible) {
            return;
        }
        if (instanceId < 0 || surfaceId < 0) {
            return;
        }
        visible = newVisible;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (newVisible) {
            runtime.dispatchEvent(7, new int[]{instanceId, surfaceId}, null);
        } else {
            runtime.dispatchEvent(6, new int[]{instanceId, surfaceId}, null);
        }
    }

    /**
     * The watcher is created at most once per host and is released only by destroy.
     */
    public final void ensureFocusWatcher() {
        if (windowFocusWatcher != null) {
            return;
        }
        windowFocusWatcher = new WindowFocusWatcher(container, this::onWindowFocusChanged);
    }

    /**
     * If any precondition fails, only visibility is refreshed. Otherwise the size is sent once for
     * each new width and height, converted to dp. For example, a 1080x600 px container at density
     * 2.75 yields about 392.7x218.2.
     */
    public final void notifySizeChanged() {
        if (destroyed || session == null || pluginHost == null
                || !container.isAttachedToWindow()
                || container.getWindowVisibility() != View.VISIBLE
                || windowFocusWatcher == null || !windowFocusWatcher.hasWindowFocus()
                || container.getWidth() <= 0 || container.getHeight() <= 0) {
            updateVisibility();
            return;
        }
        int width = container.getWidth();
        int height = container.getHeight();
        // This call comes before sizeReady is set, so on the first size the surface cannot yet
        // become visible. The call after invoke can then report it visible, which makes the
        // visible event follow the size call.
        updateVisibility();
        if (sizeReady && width == lastWidth && height == lastHeight) {
            return;
        }
        lastWidth = width;
        lastHeight = height;
        sizeReady = true;
        float density = container.getResources().getDisplayMetrics().density;
        // A zero density would make the division below produce infinity.
        if (density <= 0f) {
            density = 1f;
        }
        String entry = session.entry;
        // Inline surfaces use the splash render entry when the session has none, although
        // createSurface already substitutes ad_render for an empty entry.
        if (entry == null || entry.length() == 0) {
            entry = "ad_render_splash";
        }
        // Size is passed to the module in density-independent pixels
        session.module.invoke(entry, instanceId, surfaceId, width / density, height / density);
        updateVisibility();
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a real change in width or height triggers a posted size update; a pure move just
        // rechecks visibility.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            container.post(this::notifySizeChanged);
        } else {
            updateVisibility();
        }
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        ensureFocusWatcher();
        container.post(this::notifySizeChanged);
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        updateVisibility();
    }

    /**
     * Gaining focus also triggers a size pass, because notifySizeChanged skips all work while
     * focus is missing.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        updateVisibility();
        if (hasFocus) {
            container.post(this::notifySizeChanged);
        }
    }

    /**
     * Closes without dispatching the close event and removes the container from its parent.
     */
    @Override
    public final void closeIfInactive() {
        Runnable runnable = () -> destroy(false, false);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            container.post(runnable);
        }
    }

    /**
     * Landing-page requests open with this host's ids, and onAdClose destroys the host on the main
     * thread with the close event. The splash-ready and fatal actions, and any other action, are
     * ignored.
     */
    @Override
    public final void onRuntimeEvent(String action, String detail) {
        if (!destroyed) {
            if ("open_internal_webview".equals(action)) {
                InternalWebViewLauncher.openInternalWebView(container.getContext(), detail, adType, instanceId, surfaceId);
            } else if ("onProviderSplashSurfaceReady".equals(action) || "onCoreRuntimeFatal".equals(action)) {
                return;
            } else if ("onAdClose".equals(action)) {
                container.post(() -> destroy(true, false));
            }
        }
    }

    @Override
    public final boolean isClosing() {
        return destroyed;
    }

    /**
     * Returns at once if already destroyed. First the host leaves the id registry and drops its
     * listeners. The runtime then receives event 8, but only if a size was ever sent and the
     * instance still exists. After that the surface is unregistered, detached and released, and
     * only then is the PluginHost released. When clearTags is false, the container is removed from
     * its parent, or emptied if it has no parent; the host tag is always cleared.
     */
    public final void destroy(boolean notifyClose, boolean clearTags) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        SurfaceHostRegistry.removeHost(hostId);
        WindowFocusWatcher watcher = windowFocusWatcher;
        if (watcher != null) {
            watcher.release();
        }
        windowFocusWatcher = null;
        container.removeOnAttachStateChangeListener(this);
        container.removeOnLayoutChangeListener(this);
        PluginHost pluginHost = this.pluginHost;
        this.pluginHost = null;
        // A host that was never bound (surfaceId -1) skips every runtime call.
        if (surfaceId >= 0) {
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            if (notifyClose && sizeReady && runtime.hasInstance(instanceId)) {
                runtime.dispatchEvent(8, new int[]{instanceId, surfaceId}, null);
            }
            runtime.surfaceRegistry.unregister(surfaceId, this);
            if (pluginHost != null) {
                runtime.detachSurface(surfaceId, pluginHost);
            }
            runtime.releaseSurface(surfaceId);
        }
        if (pluginHost != null) {
            pluginHost.release();
        }
        if (!clearTags) {
            if (container.getParent() instanceof ViewGroup) {
                ((ViewGroup) container.getParent()).removeView(container);
            } else {
                container.removeAllViews();
            }
        }
        container.setTag(R.id.tapad_dirichlet_inline_surface_host_tag, null);
        session = null;
        surfaceId = -1;
        instanceId = -1;
    }
}
