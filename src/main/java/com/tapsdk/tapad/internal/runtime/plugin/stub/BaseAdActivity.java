/*
 * Hosts one rendered ad surface inside an Android Activity. onCreate looks up the surface's module
 * entry in the runtime's surface registry by the intent's surface id, sets up the window and a
 * FrameLayout container, and attaches a PluginHost. It then renders through the WASM module once
 * the container size has held steady and fits the required orientation. Lifecycle, focus,
 * configuration, permission and activity-result callbacks are forwarded to the runtime as numbered
 * events, but only while the module is live and exports its dispatch function. If the viewport
 * never settles or the core reports a fatal error before presentation is committed, a
 * FallbackRuntime built from the entry's fallback bundle takes over the container; the failure
 * paths end in one terminal event or finish(). Exposure tracking through IoniaManager starts on
 * resume and stops on pause and destroy, guarded by sessionAttached.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.AdSessionHandle;
import com.tapsdk.tapad.internal.ionia.IoniaManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HostCallback;
import com.tapsdk.tapad.internal.runtime.ModuleEntry;
import com.tapsdk.tapad.internal.runtime.ModuleRegistry;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.fallback.FallbackCodec;
import com.tapsdk.tapad.internal.runtime.fallback.FallbackFactory;
import com.tapsdk.tapad.internal.runtime.fallback.FallbackHook;
import com.tapsdk.tapad.internal.runtime.fallback.FallbackPayload;
import com.tapsdk.tapad.internal.runtime.fallback.FallbackRuntime;
import com.tapsdk.tapad.internal.runtime.fallback.FallbackView;
import com.tapsdk.tapad.internal.runtime.plugin.LandingPageDialog;
import com.tapsdk.tapad.internal.runtime.plugin.PluginHost;
import com.tapsdk.tapad.internal.runtime.plugin.WindowFocusWatcher;
import com.tapsdk.tapad.internal.runtime.plugin.utils.WindowUtils;
import com.tapsdk.tapad.internal.runtime.web.CreativeHostView;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告 Surface Activity 基类。
 *
 * <p>管理 Activity 生命周期、窗口样式、横竖屏约束、状态栏/虚拟键、
 * 曝光会话，以及从 Native 采集并转发 safe area 到 WASM Runtime。
 *
 * <p>横竖屏约束：通过窗口尺寸校验拦截错误方向的视口。
 */
@SuppressLint({"ObsoleteSdkInt", "UseRequiresApi", "NewApi"})
public abstract class BaseAdActivity extends Activity implements HostCallback {

    // Stays -1 when the intent carries no surface id; onCreate then releases the surface and
    // finishes before registering anything.
    public int surfaceId = -1;
    // Taken from the intent first, then replaced by the registry entry's instance id when an entry
    // exists for the surface.
    public int instanceId = -1;
    // Used only when the registry has no entry; otherwise replaced by the entry's render entry
    // name in onCreate.
    public String renderEntry = "ad_render";
    // onCreate replaces this with the entry's style, or with a fresh default when that style is
    // null, so later reads of settings see a non-null value.
    public SurfaceStyle settings = new SurfaceStyle();

    // Root content view for the surface. It is set to null in onDestroy, which is why posted tasks
    // and listeners check it before use.
    public FrameLayout container;
    public WasmModule wasmModule;
    public Object adSession;

    // Created only for the interstitial entry. While it is non-null, onWindowFocusChanged stops
    // forwarding focus events.
    public WindowFocusWatcher windowFocusWatcher;
    // Token returned by BackInvokedCallbacks on API 33 and above, kept so onDestroy can unregister
    // the same callback.
    public Object backCallback;
    // Non-null from the moment fallback takes over. onResume, onPause and back handling check it
    // to skip the core path.
    public FallbackRuntime fallbackRuntime;
    public PluginHost pluginHost;
    // Set after attachSurface in onCreate. onDestroy sends the destroy event to the core only when
    // this is true, so an early finish in onCreate sends none.
    public boolean attached;
    // Set by startFallback. Once true, runIfActive and the lifecycle dispatches stop talking to
    // the core module.
    public boolean coreTerminated;
    public boolean fallbackActive;
    // Kept so finishFallback can pass the same bundle to FallbackTerminalSettlement when resolving
    // the outcome.
    public byte[] fallbackBundle;
    // After the core commits its presentation, a later core failure ends the surface with a
    // terminal event instead of switching to fallback.
    public boolean presentationCommitted;
    // Makes terminate one-shot; a second call returns at once.
    public boolean terminated;
    // True while a viewport check loop is running; requestRender will not start a second loop
    // while it is set.
    public boolean viewportPending;
    // True after the first loop that settled. From then on, a loop that gives up no longer starts
    // fallback.
    public boolean viewportSettled;

    // Each check loop captures the value it sets. Any later increment makes older loops exit at
    // their next check.
    public int viewportGeneration;
    // Container size in pixels at the last settled render; -1 until the first settle, so the first
    // comparison never counts as close.
    public int lastWidth = -1;
    public int lastHeight = -1;
    // Safe-area insets in dp (top, right, bottom, left) recorded at the last settled render.
    public float[] lastInsets = null;

    // True between scheduleShow and stopShow, so each resume/pause pair starts and stops the
    // exposure session only once.
    public boolean sessionAttached;
    // 渲染就绪后，OnLayoutChangeListener 检测到视口变化时触发重渲染
    public boolean renderReady;
    // Render task for the ad_render and interstitial entries only; requestRender does nothing
    // while this is null.
    public Runnable pendingRender;

    // Posted with a 64 ms delay. Callers remove it before posting again, so a burst of layout or
    // configuration changes collapses into one render request.
    public final Runnable resizeTask = () -> requestRender("viewport resize");

    public final View.OnLayoutChangeListener layoutListener = this::onContainerLayoutChange;

    // Only reschedules a render after the first settled render. Zero sizes, layouts whose size did
    // not change, and shapes in the wrong orientation are ignored.
    public final void onContainerLayoutChange(View v, int l, int t, int r, int b,
                                              int ol, int ot, int or, int ob) {
        if (!renderReady || !viewportSettled || container == null) return;
        int newW = r - l;
        int newH = b - t;
        if (newW <= 0 || newH <= 0) return;
        // The old bounds equal the new size when the view was only moved or relaid out without
        // resizing, so nothing is rescheduled.
        if (newW == or - ol && newH == ob - ot) return;
        if (!fitsOrientation(newW, newH)) return;
        float[] insets = computeSafeInsets();
        // A change of less than 2 px on both axes counts as the settled size. Example: settled at
        // 1080x2340 and now 1080x2341 with the same insets leads to no rerender.
        boolean closeToSettled = Math.abs(newW - lastWidth) < 2
                && Math.abs(newH - lastHeight) < 2;
        boolean sameInsets = sameInsets(insets, lastInsets);
        // Reschedules when either the size moved by 2 px or more, or any inset moved by more than
        // 0.5 dp.
        if (!closeToSettled || !sameInsets) {
            if (container != null && renderReady) {
                container.removeCallbacks(resizeTask);
                container.postDelayed(resizeTask, 64L);
            }
        }
    }

    // ── 生命周期 ──────────────────────────────────────────────────

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // 8.0: 在 super.onCreate 之前清除 mActivityInfo 中的 screenOrientation
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // Runs only on API 26. It resets the declared screen orientation in the activity info
            // to unspecified before super.onCreate reads it; any reflection failure is ignored and
            // creation continues.
            try {
                Field f = Activity.class.getDeclaredField("mActivityInfo");
                f.setAccessible(true);
                ActivityInfo info = (ActivityInfo) f.get(this);
                if (info != null && info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }
                f.setAccessible(false);
            } catch (Exception ignored) {
            }
        }
        // super.onCreate must follow the orientation reset above so the framework sees the cleared
        // value.
        super.onCreate(savedInstanceState);
        // Registered before the validity checks, so a callback exists even when onCreate finishes
        // early; onDestroy unregisters it in either case.
        registerBackCallbackIfNeeded();

        // 从 surface 注册表获取 surface 参数
        Intent intent = getIntent();
        // Both ids default to -1 when the extras are missing; the registry lookup below can then
        // find no entry.
        surfaceId = intent.getIntExtra("surface_id", -1);
        instanceId = intent.getIntExtra("instance_id", -1);

        ModuleEntry entry = DirichletRuntime.getInstance().surfaceRegistry.get(surfaceId);
        if (surfaceId >= 0 && entry != null) {
            instanceId = entry.instanceId;
            wasmModule = entry.module;
            adSession = entry.session;
            renderEntry = entry.entry;
            // A null style in the entry falls back to defaults, so settings is never null after
            // this point.
            settings = entry.style != null ? entry.style : new SurfaceStyle();
        }

        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (settings.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Applies the status and navigation bar mode before the content view exists; it is applied
        // again on resume, focus and configuration changes.
        applyWindowMode();

        // 异形屏：开启布局延伸到刘海区域
        {
            Window w = getWindow();
            if (w != null) {
                try {
                    int sdk = Build.VERSION.SDK_INT;
                    // On API 30 and above the window stops fitting system windows, so the
                    // container extends under the bars and the insets are reported separately.
                    if (sdk >= Build.VERSION_CODES.R) {
                        w.setDecorFitsSystemWindows(false);
                    }
                    // API 30 and above use the ALWAYS cutout mode, while API 28 and 29 use
                    // SHORT_EDGES; older versions keep the default.
                    if (sdk >= Build.VERSION_CODES.P) {
                        WindowManager.LayoutParams wlp = w.getAttributes();
                        wlp.layoutInDisplayCutoutMode =
                                sdk >= Build.VERSION_CODES.R
                                        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                                        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        w.setAttributes(wlp);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // When any id, the module or the runtime instance is missing, the surface is released and
        // the activity finishes without attaching, so onDestroy sends no destroy event.
        if (surfaceId < 0 || instanceId < 0
                || wasmModule == null || !runtime.hasInstance(instanceId)) {
            runtime.releaseSurface(surfaceId);
            finish();
            return;
        }

        // Registers this activity under its surface id; onDestroy unregisters it with the same
        // pair.
        runtime.surfaceRegistry.register(surfaceId, this);

        container = new FrameLayout(this);
        container.setBackgroundColor(getBackgroundColor());
        setContentView(container);
        // Added after setContentView; it is removed again in onDestroy before the container
        // reference is dropped.
        container.addOnLayoutChangeListener(layoutListener);

        if ("ad_render_interstitial".equals(renderEntry)) {
            // Only interstitials get a WindowFocusWatcher. It reports visibility, and its presence
            // stops separate window-focus notifications.
            windowFocusWatcher = new WindowFocusWatcher(container, visible -> runIfActive(() -> notifyVisibility(visible)));
        }

        // PluginHost owns the child views of the container and is attached to the runtime under
        // this surface id.
        pluginHost = new PluginHost(this, container, runtime, instanceId, surfaceId);
        runtime.attachSurface(surfaceId, pluginHost);
        attached = true;

        if (wasmModule != null) {
            // A null render entry is treated as ad_render.
            final String activeKind = renderEntry != null ? renderEntry : "ad_render";
            // Only these two entries wait for a settled viewport and rerender on resize; any other
            // entry is posted once, at whatever size the container has then.
            final boolean readyRender = "ad_render".equals(activeKind)
                    || "ad_render_interstitial".equals(activeKind);
            Runnable renderTask = () -> renderSurface(activeKind);
            if (readyRender) {
                // renderReady is set before the first request so that layout changes seen during
                // or after the first settle can schedule reruns.
                renderReady = true;
                pendingRender = renderTask;
                requestRender("initial");
            } else {
                // 其它 surface 走 post 路径，不等待 viewport 稳定
                container.post(renderTask);
            }
        } else {
            finish();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Window flags can be reset while the activity is in the background, so the mode is
        // reapplied on each resume.
        applyWindowMode();

        // In fallback mode only the exposure session is restarted; the core module and plugin host
        // are not touched.
        if (fallbackRuntime != null) {
            if (adSession instanceof AdSessionHandle && !sessionAttached) {
                IoniaManager.INSTANCE.scheduleShow(
                        ((AdSessionHandle) adSession).getTrackId(),
                        ((AdSessionHandle) adSession).getRequestUuid()
                );
                sessionAttached = true;
            }
            return;
        }

        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // The runtime instance can be released while the activity is paused; the activity then
        // closes instead of resuming a dead surface.
        if (instanceId >= 0 && !runtime.hasInstance(instanceId)) {
            finish();
            return;
        }
        if (pluginHost != null) {
            // Re-attaches the same plugin host on each resume and resumes every CreativeHostView
            // among its views.
            runtime.attachSurface(surfaceId, pluginHost);
            for (int i = 0; i < pluginHost.views.size(); i++) {
                View v = pluginHost.views.valueAt(i);
                if (v instanceof CreativeHostView) {
                    ((CreativeHostView) v).resume();
                }
            }
        }
        // Event 7 is sent only while the core is running and the module exports its dispatch
        // function.
        if (!coreTerminated && wasmModule != null && wasmModule.hasExport("wasm_dispatch_envelope")) {
            runtime.dispatchEvent(7, new int[]{instanceId, surfaceId}, null);
        }
        // Starts the exposure session once per resume; the flag blocks a second scheduleShow until
        // onPause stops it.
        if (adSession instanceof AdSessionHandle && !sessionAttached) {
            IoniaManager.INSTANCE.scheduleShow(
                    ((AdSessionHandle) adSession).getTrackId(),
                    ((AdSessionHandle) adSession).getRequestUuid()
            );
            sessionAttached = true;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Exposure is stopped before the fallback check, so it ends on pause in both core and
        // fallback mode.
        if (sessionAttached && adSession instanceof AdSessionHandle) {
            IoniaManager.INSTANCE.stopShow(
                    ((AdSessionHandle) adSession).getTrackId(),
                    ((AdSessionHandle) adSession).getRequestUuid()
            );
            sessionAttached = false;
        }
        if (fallbackRuntime != null) {
            return;
        }
        if (pluginHost != null) {
            for (int i = 0; i < pluginHost.views.size(); i++) {
                View v = pluginHost.views.valueAt(i);
                if (v instanceof CreativeHostView) {
                    ((CreativeHostView) v).pause();
                }
            }
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Event 6 reaches the core only when the instance still exists and the core has not been
        // terminated.
        if (runtime.hasInstance(instanceId) && !coreTerminated && wasmModule != null
                && wasmModule.hasExport("wasm_dispatch_envelope")) {
            runtime.dispatchEvent(6, new int[]{instanceId, surfaceId}, null);
        }
    }

    @Override
    public final void onDestroy() {
        // Releases the focus watcher and back callback first, before any core teardown.
        if (windowFocusWatcher != null) {
            windowFocusWatcher.release();
            windowFocusWatcher = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            BackInvokedCallbacks.unregisterBackCallback(this, backCallback);
            backCallback = null;
        }
        // Ends the check loop and any pending resize before the container reference is cleared
        // below.
        cancelViewportCheck();
        // Fallback resources are released before super.onDestroy.
        if (fallbackRuntime != null) {
            fallbackRuntime.release();
            fallbackRuntime = null;
        }
        super.onDestroy();
        // Stops an exposure session that is still open, for example when the activity is destroyed
        // without a prior onPause.
        if (sessionAttached && adSession instanceof AdSessionHandle) {
            IoniaManager.INSTANCE.stopShow(
                    ((AdSessionHandle) adSession).getTrackId(),
                    ((AdSessionHandle) adSession).getRequestUuid()
            );
            sessionAttached = false;
        }
        if (container != null) {
            container.removeOnLayoutChangeListener(layoutListener);
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Event 8 is sent only when onCreate got as far as attaching and the core is still alive
        // and able to dispatch.
        boolean surfaceAlive = runtime.hasInstance(instanceId);
        if (attached && !coreTerminated && surfaceAlive
                && wasmModule != null && wasmModule.hasExport("wasm_dispatch_envelope")) {
            runtime.dispatchEvent(8, new int[]{instanceId, surfaceId}, null);
        }
        if (pluginHost != null) {
            // The surface is detached from the runtime before the host is released, so the runtime
            // does not keep a reference to a released host.
            runtime.detachSurface(surfaceId, pluginHost);
            pluginHost.release();
            pluginHost = null;
        }
        // Passing this lets the registry drop the entry only if it still points at this activity.
        runtime.surfaceRegistry.unregister(surfaceId, this);
        runtime.releaseSurface(surfaceId);
        IoniaManager ionia = IoniaManager.INSTANCE;
        // Under the IoniaManager lock, a non-empty pending key makes it schedule enrichment with
        // no delay.
        synchronized (ionia.lock) {
            if (!TextUtils.isEmpty(ionia.pendingKey)) {
                ionia.scheduleEnrich(0L);
            }
        }
        // Clearing these makes tasks still queued on the main thread see a null container and
        // stop.
        container = null;
        wasmModule = null;
        adSession = null;
        pendingRender = null;
        fallbackBundle = null;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded only while the core can dispatch; after fallback they are dropped.
        runIfActive(() -> sendPermissionResult(requestCode, permissions, grantResults));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        runIfActive(() -> sendActivityResult(requestCode, resultCode, data));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        runIfActive(() -> sendIntentEvent(intent));
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Memory pressure goes to the runtime only while this surface's core is active.
        runIfActive(() -> DirichletRuntime.getInstance().onMemoryPressure(level));
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        // Low memory is reported as the most severe trim level.
        runIfActive(() -> DirichletRuntime.getInstance().onMemoryPressure(ComponentCallbacks2.TRIM_MEMORY_COMPLETE));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 沉浸式/隐藏虚拟键下，窗口重获焦点后重新应用 UI flag
        if (hasFocus) {
            // Hidden bars can reappear when focus is lost, so the mode is reapplied when focus
            // returns.
            applyWindowMode();
        }
        // Interstitials report visibility through the WindowFocusWatcher instead of focus.
        if (windowFocusWatcher == null) {
            runIfActive(() -> notifyWindowFocus(hasFocus));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyWindowMode();
        // A null configuration is reported as undefined orientation with zero width and height.
        int orientation = newConfig != null ? newConfig.orientation : Configuration.ORIENTATION_UNDEFINED;
        int screenWidthDp = newConfig != null ? newConfig.screenWidthDp : 0;
        int screenHeightDp = newConfig != null ? newConfig.screenHeightDp : 0;
        runIfActive(() -> sendDisplayEvent(orientation, screenWidthDp, screenHeightDp));
        // 触发 safe area 重新采集（旋转后刘海方向可能变化）
        if (container != null && renderReady) {
            container.removeCallbacks(resizeTask);
            container.postDelayed(resizeTask, 64L);
        }
    }

    @Override
    public final void onRuntimeEvent(String eventType, String payload) {
        // Runtime events can arrive off the main thread; postEvent moves handling to the UI
        // thread.
        postEvent(eventType, payload);
    }

    @Override
    public final void closeIfInactive() {
        // Runs on the UI thread and finishes only when the activity is not already finishing or
        // destroyed.
        runOnUiThread(() -> {
            if (!isClosing()) {
                finish();
            }
        });
    }

    /** The portrait activities say so; the others are landscape. */
    public boolean isPortrait() {
        // Returns false here; only subclasses that override it report portrait.
        return false;
    }

    public boolean isLandscapeTranslucent() {
        // Chooses the translucent immersive variant in applyWindowMode for that one subclass.
        return this instanceof LandscapeTranslucentActivity;
    }

    public int getBackgroundColor() {
        return settings.backgroundColor;
    }

    // ── 窗口样式 ──────────────────────────────────────────────────

    public final void applyWindowMode() {
        // Four cases by the two hide flags: both hidden gives immersive mode; only the status bar
        // hidden colors the navigation bar; only the navigation bar hidden colors the status bar;
        // neither hidden colors both bars.
        if (settings.hideStatusBar && settings.hideNavigationBar) {
            if (isLandscapeTranslucent()) {
                WindowUtils.enterImmersiveTranslucent(this, settings.enableNotchSupport);
            } else {
                WindowUtils.enterImmersive(this, settings.enableNotchSupport);
            }
            return;
        }
        if (settings.hideStatusBar) {
            WindowUtils.hideStatusBar(this, settings.enableNotchSupport);
            if (!settings.hideNavigationBar) {
                WindowUtils.setNavigationBarColor(this, settings.navigationBarColor);
            }
            return;
        }
        if (settings.hideNavigationBar) {
            WindowUtils.hideNavigationBar(this);
            WindowUtils.setStatusBarColor(this, settings.statusBarColor);
            return;
        }
        WindowUtils.setStatusBarColor(this, settings.statusBarColor);
        WindowUtils.setNavigationBarColor(this, settings.navigationBarColor);
    }

    // ── 触摸分发 ──────────────────────────────────────────────────

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch is reported to the exposure tracker while a session is active; normal
        // dispatch then runs and its result is returned unchanged.
        if (sessionAttached && adSession instanceof AdSessionHandle) {
            IoniaManager.INSTANCE.dispatchTouch(
                    ((AdSessionHandle) adSession).getTrackId(),
                    ((AdSessionHandle) adSession).getRequestUuid(),
                    ev
            );
        }
        return super.dispatchTouchEvent(ev);
    }

    // ── 渲染调度 ──────────────────────────────────────────────────

    public final void renderSurface(String kind) {
        // The instance may be gone by the time the posted render runs, so the activity closes
        // instead of invoking the module.
        if (isFinishing() || isDestroyed() || !DirichletRuntime.getInstance().hasInstance(instanceId)) {
            finish();
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int w = container != null ? container.getWidth() : 0;
        int h = container != null ? container.getHeight() : 0;
        // Before the container is laid out its size is zero; the window bounds on API 30 and
        // above, or the real display metrics on older versions, are used instead. On the older
        // path density also comes from those metrics.
        if (w <= 0 || h <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
                w = bounds.width();
                h = bounds.height();
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                density = dm.density;
                w = dm.widthPixels;
                h = dm.heightPixels;
            }
        }
        // Sizes go to the module in dp. Example: 1080x2400 px at density 2.75 gives about 392.7 x
        // 872.7 dp.
        float wDp = w / density;
        float hDp = h / density;
        float[] insets = computeSafeInsets();
        // The two known entries call their safe-area variants with insets in top, right, bottom,
        // left order; any other entry name is invoked directly with only the size.
        if ("ad_render".equals(kind)) {
            wasmModule.invoke("ad_render_surface_with_safe_area",
                    instanceId, surfaceId, wDp, hDp,
                    insets[0], insets[1],
                    insets[2], insets[3]);
        } else if ("ad_render_interstitial".equals(kind)) {
            wasmModule.invoke("ad_render_interstitial_with_safe_area",
                    instanceId, surfaceId, wDp, hDp,
                    insets[0], insets[1],
                    insets[2], insets[3]);
        } else {
            wasmModule.invoke(kind, instanceId, surfaceId, wDp, hDp);
        }
    }

    // ── Safe Area 采集 ────────────────────────────────────────────

    /**
     * 获取安全区域内缩值（dp）。
     *
     * @return float[]{top, right, bottom, left}
     */
    public final float[] computeSafeInsets() {
        // Takes the larger value per side from two sources: window metrics on API 30 and above,
        // and the decor view's root insets on API 23 and above.
        float density = getResources().getDisplayMetrics().density;
        float top = 0f, right = 0f, bottom = 0f, left = 0f;
        // API 30+: getCurrentWindowMetrics
        try {
            // If reading window metrics throws, the values collected so far are returned without
            // trying the decor view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets wi = getWindowManager()
                        .getCurrentWindowMetrics().getWindowInsets();
                float[] r = computeInsets(wi, density, settings.hideStatusBar, settings.hideNavigationBar);
                top = Math.max(top, r[0]);
                right = Math.max(right, r[1]);
                bottom = Math.max(bottom, r[2]);
                left = Math.max(left, r[3]);
            }
        } catch (Exception ignored) {
            // 采集失败时不再读取 decor view
            return new float[]{top, right, bottom, left};
        }
        // API 23+: 通过 decor view 获取
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Root insets are null until the decor view is attached; the decor source is then
                // skipped.
                WindowInsets wi = getWindow().getDecorView().getRootWindowInsets();
                if (wi != null) {
                    float[] r = computeInsets(wi, density, settings.hideStatusBar, settings.hideNavigationBar);
                    top = Math.max(top, r[0]);
                    right = Math.max(right, r[1]);
                    bottom = Math.max(bottom, r[2]);
                    left = Math.max(left, r[3]);
                }
            }
        } catch (Exception ignored) {
        }
        // Example: window metrics give a 24 dp top inset and the decor view gives 32 dp, so 32 dp
        // is returned for the top.
        return new float[]{top, right, bottom, left};
    }

    /**
     * WindowInsets → dp 内缩值。
     *
     * <p>DisplayCutout（刘海/打洞/挖孔）始终计入；
     * 状态栏与导航栏仅在未隐藏时计入。
     */
    public static float[] computeInsets(WindowInsets wi, float density,
                                        boolean hideStatus, boolean hideNav) {
        // A null WindowInsets gives all-zero insets.
        if (wi == null) return new float[]{0, 0, 0, 0};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, cutout and caption bar insets are always included, and status
            // or navigation bars only when they are not hidden; getInsets returns the combined
            // inset per side.
            int types = WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.captionBar();
            if (!hideStatus) {
                types |= WindowInsets.Type.statusBars();
            }
            if (!hideNav) {
                types |= WindowInsets.Type.navigationBars();
            }
            Insets ins = wi.getInsets(types);
            return new float[]{
                    ins.top / density, ins.right / density,
                    ins.bottom / density, ins.left / density
            };
        }
        // Older versions start from the cutout safe insets (API 28 and above) and then take the
        // per-side maximum with the system window insets.
        float top = 0, right = 0, bottom = 0, left = 0;
        // DisplayCutout — 始终采集，与隐藏状态栏/导航栏无关
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = wi.getDisplayCutout();
            if (cutout != null) {
                top = cutout.getSafeInsetTop() / density;
                right = cutout.getSafeInsetRight() / density;
                bottom = cutout.getSafeInsetBottom() / density;
                left = cutout.getSafeInsetLeft() / density;
            }
        }
        // Status bar — 仅当状态栏可见时采集
        if (!hideStatus) {
            // The status bar is only taken into account for the top edge.
            top = Math.max(top, wi.getSystemWindowInsetTop() / density);
        }
        // Navigation bar — 仅当导航栏可见时采集
        if (!hideNav) {
            // The navigation bar may sit on the right, bottom or left, so all three sides are
            // taken. Example: a 126 px bottom inset at density 3 gives 42 dp.
            right = Math.max(right, wi.getSystemWindowInsetRight() / density);
            bottom = Math.max(bottom, wi.getSystemWindowInsetBottom() / density);
            left = Math.max(left, wi.getSystemWindowInsetLeft() / density);
        }
        return new float[]{top, right, bottom, left};
    }

    // ── 横竖屏校验 ────────────────────────────────────────────────

    public final void requestRender(String reason) {
        // Needs a container and a pending render task, and does nothing while the activity is
        // closing.
        if (container == null || pendingRender == null || isClosing()) return;
        // After the first settle, a request is skipped when the live shape is wrong, or when size
        // is within 2 px and insets within 0.5 dp of the last settled render.
        if (viewportSettled) {
            int liveW = container.getWidth();
            int liveH = container.getHeight();
            if (!fitsOrientation(liveW, liveH)) return;
            float[] insets = computeSafeInsets();
            boolean closeToSettled = Math.abs(liveW - lastWidth) < 2
                    && Math.abs(liveH - lastHeight) < 2;
            if (closeToSettled && sameInsets(insets, lastInsets)) return;
        }
        // A request made while a check loop is running is dropped rather than queued.
        if (!viewportPending) {
            awaitViewport(pendingRender, reason);
        }
    }

    public final void cancelViewportCheck() {
        // A new generation ends a running check loop at its next check, and renderReady off stops
        // layout and configuration changes from scheduling another render.
        viewportGeneration++;
        viewportPending = false;
        renderReady = false;
        if (container != null) {
            // Drops a debounced resize still waiting, so it cannot start a new loop after
            // cancellation.
            container.removeCallbacks(resizeTask);
        }
    }

    public final void awaitViewport(Runnable afterLayout, String reason) {
        if (container == null || afterLayout == null) return;
        // Marked pending before the first post, so requestRender calls arriving before the first
        // check do not start a second loop.
        viewportPending = true;
        // The incremented generation belongs to this loop; any later increment ends it.
        final int generation = ++viewportGeneration;
        // One-element arrays hold state that the check runnable updates across its own reposts.
        final int[] attempts = {0};
        final int[] stable = {0};
        final int[] lastWLocal = {-1};
        final int[] lastHLocal = {-1};
        final float[][] lastInsetsLocal = {null};
        // Holding the runnable in an array lets checkViewportSettled repost the same instance.
        final Runnable[] check = new Runnable[1];
        check[0] = () -> checkViewportSettled(generation, lastWLocal, lastHLocal,
                lastInsetsLocal, stable, reason, afterLayout, attempts, check);
        // The first check is posted through the decor view and then the container. If the
        // container was cleared in between, the loop ends and pending is reset.
        getWindow().getDecorView().post(() -> {
            if (container == null) {
                viewportPending = false;
                return;
            }
            container.post(check[0]);
        });
    }

    public final void checkViewportSettled(int generation, int[] lastW, int[] lastH,
                                           float[][] lastInsets, int[] stable,
                                           String reason, Runnable afterLayout,
                                           int[] attempts, Runnable[] check) {
        // A loop from an older generation returns without touching any state, since a newer loop
        // or a cancellation owns the flags now.
        if (generation != viewportGeneration) return;
        if (isClosing() || !DirichletRuntime.getInstance().hasInstance(instanceId)) {
            viewportPending = false;
            return;
        }
        FrameLayout root = container;
        if (root == null) {
            viewportPending = false;
            return;
        }
        int width = root.getWidth();
        int height = root.getHeight();
        float[] insets = computeSafeInsets();
        boolean validShape = fitsOrientation(width, height);
        // Two consecutive readings with equal size and insets within 0.5 dp raise the count; a new
        // valid shape restarts it at 1, and an invalid shape resets it to 0.
        if (validShape && width == lastW[0] && height == lastH[0]
                && sameInsets(insets, lastInsets[0])) {
            stable[0]++;
        } else if (validShape) {
            stable[0] = 1;
            lastW[0] = width;
            lastH[0] = height;
            lastInsets[0] = insets;
        } else {
            stable[0] = 0;
            lastW[0] = width;
            lastH[0] = height;
            lastInsets[0] = insets;
        }
        // Renders only after two identical valid readings. Example: 1080x2200, then 1080x2340,
        // then 1080x2340 gives counts 1, 1, 2, so rendering happens on the third check.
        if (!validShape || stable[0] < 2) {
            // Retries up to 120 times at 16 ms intervals, about two seconds, before giving up.
            if (++attempts[0] <= 120) {
                root.postDelayed(check[0], 16L);
                return;
            }
            viewportPending = false;
            String detail = "surface viewport did not settle for " + reason
                    + ", surfaceId=" + surfaceId
                    + ", instanceId=" + instanceId
                    + ", viewport=" + width + "x" + height
                    + ", surfaceKind=" + (settings != null ? settings.surfaceKind : null);
            // Fallback starts only when no render ever settled; after an earlier settle, a failed
            // rerender leaves the surface as it is.
            if (!viewportSettled) {
                startFallback("viewport_unavailable", detail);
            }
            return;
        }
        viewportPending = false;
        // Recorded values become the baseline that requestRender and the layout listener compare
        // against.
        viewportSettled = true;
        lastWidth = width;
        lastHeight = height;
        this.lastInsets = insets;
        afterLayout.run();
    }

    public final boolean fitsOrientation(int width, int height) {
        // A zero or negative size never fits.
        if (width <= 0 || height <= 0) return false;
        String kind = settings != null ? settings.surfaceKind : null;
        // A surface kind containing LANDSCAPE, in any case, decides the orientation; when the kind
        // is empty, the activity subclass decides instead.
        boolean requiresLandscape = !TextUtils.isEmpty(kind)
                ? kind.toUpperCase(Locale.US).contains("LANDSCAPE")
                : (this instanceof LandscapeActivity
                || this instanceof LandscapeTranslucentActivity);
        if (requiresLandscape) {
            // Landscape needs strictly wider than tall, while portrait accepts a square. Example:
            // 1000x1000 fails landscape and passes portrait.
            return width > height;
        }
        boolean requiresPortrait = !TextUtils.isEmpty(kind)
                ? kind.toUpperCase(Locale.US).contains("PORTRAIT")
                : (this instanceof PortraitActivity
                || this instanceof PortraitTranslucentActivity);
        if (requiresPortrait) {
            return height >= width;
        }
        // When neither orientation is required, any positive size fits.
        return true;
    }

    public static boolean sameInsets(float[] left, float[] right) {
        // The same reference, including both null, counts as equal.
        if (left == right) return true;
        if (right == null
                || left.length < 4
                || right.length < 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            // Each side may differ by up to 0.5 dp and still count as the same.
            if (Math.abs(left[i] - right[i]) > 0.5f) return false;
        }
        return true;
    }

    // ── 事件分发 ──────────────────────────────────────────────────

    public final void runIfActive(Runnable action) {
        // Every forwarded callback passes through this gate: the core must not be terminated, the
        // module must export its dispatch function, and the instance must exist.
        if (coreTerminated || wasmModule == null || !wasmModule.hasExport("wasm_dispatch_envelope")
                || !DirichletRuntime.getInstance().hasInstance(instanceId)) {
            return;
        }
        action.run();
    }

    public final void postEvent(String eventType, String payload) {
        // Events for an instance that no longer exists are dropped before reaching the UI thread.
        if (!DirichletRuntime.getInstance().hasInstance(instanceId)) return;
        runOnUiThread(() -> handleEvent(eventType, payload));
    }

    @Override
    public final boolean isClosing() {
        // Closing covers both finishing and already destroyed.
        return isFinishing() || isDestroyed();
    }

    public final void handleEvent(String eventType, String payload) {
        // Event types not listed are ignored.
        switch (eventType) {
            case "onAdClose":
                finish();
                return;
            case "onCoreRuntimeFatal":
                // A fatal core error switches to fallback, with the payload kept as the terminal
                // detail.
                startFallback("wasm_trap", payload);
                return;
            case "onFallbackTerminal":
                finish();
                return;
            case "onCorePresentationCommitted":
                presentationCommitted = true;
                return;
            case "onAdShow":
                // An onAdShow also commits the presentation, so later core failures end the
                // surface instead of switching to fallback.
                presentationCommitted = true;
                break;
            case "onError":
                // An error closes the activity only while fallback is not running; in fallback
                // mode the fallback runtime decides when to end.
                if (!fallbackActive) {
                    finish();
                }
                break;
            case "open_internal_webview":
                // The ad type comes from settings, or 0 when settings is null.
                InternalWebViewLauncher.openInternalWebView(this, payload,
                        settings != null ? settings.adType : 0, instanceId, surfaceId);
                return;
        }
    }

    // ── FallBack ─────────────────────────────────────────────────

    public final void startFallback(String terminalKind, String terminalDetail) {
        // Always runs on the main thread; calls from other threads repost themselves there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> startFallback(terminalKind, terminalDetail));
            return;
        }
        // Starts at most once and never after terminate or while closing.
        if (fallbackActive || terminated || isClosing()) return;
        // Set before any branch, so the core stops receiving lifecycle events even when no
        // fallback follows.
        coreTerminated = true;
        if (presentationCommitted) {
            // After presentation was committed, the surface terminates with outcome 2 and reason 0
            // instead of replacing visible content.
            terminate(2, 0,
                    terminalKind, "Core failed after presentation commit");
            return;
        }
        ModuleEntry entry = DirichletRuntime.getInstance().surfaceRegistry.get(surfaceId);
        byte[] bytes = entry == null ? null : entry.getFallbackBundle();
        // With no bundle, an empty bundle or no container, the surface terminates with the
        // original fault kind and detail.
        if (bytes == null || bytes.length == 0 || container == null) {
            terminate(2, 0, terminalKind, terminalDetail);
            return;
        }
        fallbackActive = true;
        fallbackBundle = bytes;
        if (!terminated) {
            // Tells the registry that fallback has taken over the surface before the core's views
            // are torn down.
            DirichletRuntime.getInstance().surfaceRegistry.sendEvent(surfaceId,
                    "onFallbackTakeoverStarted", "{}");
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (pluginHost != null) {
            // The viewport loop is cancelled and the plugin host detached and released before the
            // container is emptied for the fallback views.
            cancelViewportCheck();
            runtime.detachSurface(surfaceId, pluginHost);
            pluginHost.release();
            pluginHost = null;
        }
        container.removeAllViews();
        try {
            // The fallback's completion callback routes its payload to finishFallback with the
            // original fault kind and detail.
            fallbackRuntime = new FallbackRuntime(
                    instanceId,
                    surfaceId,
                    new FallbackView(container),
                    payload -> finishFallback(terminalKind, terminalDetail, payload),
                    new FallbackHook(),
                    FallbackFactory.defaultConfig(),
                    FallbackFactory.defaultScheduler()
            );
            fallbackRuntime.start(bytes);
        } catch (Throwable t) {
            // A failure while building or starting the fallback terminates with the exception's
            // simple class name as the detail.
            terminate(2, 0, terminalKind, t.getClass().getSimpleName());
        }
    }

    public final void finishFallback(String terminalKind, String terminalDetail, FallbackPayload payload) {
        // The fallback payload code maps to a terminal reason, and the outcome is resolved from
        // that reason together with the stored bundle.
        int terminalReason = FallbackCodec.toTerminalReason(payload.code);
        int outcome = FallbackTerminalSettlement.resolveOutcome(terminalReason, fallbackBundle);
        terminate(outcome, terminalReason, terminalKind, terminalDetail);
    }

    public final void terminate(int outcome, int terminalReason, String terminalKind, String terminalDetail) {
        // Only the first call sends a terminal event; later calls return immediately.
        if (terminated) return;
        terminated = true;
        try {
            JSONObject p = new JSONObject();
            p.put("outcome", outcome);
            p.put("terminal_reason", terminalReason);
            // Null kind or detail is sent as an empty string, so the payload always has all four
            // fields.
            p.put("fault_kind", terminalKind == null ? "" : terminalKind);
            p.put("detail", terminalDetail == null ? "" : terminalDetail);
            // When the registry reports that the terminal event was not sent, the activity
            // finishes here directly.
            if (!DirichletRuntime.getInstance().surfaceRegistry.sendEvent(surfaceId,
                    "onFallbackTerminal",
                    p.toString())) {
                finish();
            }
        } catch (Throwable t) {
            // A failure while building or sending the payload also closes the activity.
            finish();
        }
    }

    public final void notifyVisibility(boolean visible) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Visibility shares event 12 with window focus; here the third value is 3 for visible and
        // 2 for hidden.
        runtime.dispatchEvent(12, new int[]{
                instanceId,
                surfaceId,
                visible ? 3 : 2
        }, null);
    }

    public final void notifyWindowFocus(boolean hasFocus) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Window focus uses event 12 with 1 for focused and 0 for unfocused.
        runtime.dispatchEvent(12, new int[]{
                instanceId,
                surfaceId,
                hasFocus ? 1 : 0
        }, null);
    }

    public final void registerBackCallbackIfNeeded() {
        // Back callbacks through BackInvokedCallbacks exist only on API 33 and above; a callback
        // already registered is kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (backCallback != null) return;
        backCallback = BackInvokedCallbacks.registerBackCallback(this, this::dispatchBack);
    }

    public final void dispatchBack() {
        // Back only acts while fallback is running; in core mode the callback does nothing.
        if (fallbackRuntime != null) fallbackRuntime.handleBack();
    }

    @Override
    public final void onBackPressed() {
        // super is not called, so back never finishes the activity by itself; only the fallback
        // runtime handles it.
        if (fallbackRuntime != null) {
            fallbackRuntime.handleBack();
        }
    }

    // ── Surface 生命周期 ──────────────────────────────────────────

    public static void releaseSurfaces(int instanceId) {
        // A negative id is a no-op. Every surface entry created for the instance is released.
        if (instanceId < 0) return;
        // Each child entry the registry lists for the instance is passed to
        // ModuleRegistry.release.
        ArrayList<ModuleEntry> children = DirichletRuntime.getInstance().surfaceRegistry.getChildren(instanceId);
        for (ModuleEntry child : children) {
            ModuleRegistry.release(child);
        }
    }

    // ── 请求 payload 解析 ─────────────────────────

    /**
     * 解析请求 payload JSON，提取并补全字段。
     *
     * @param json               原始 JSON
     * @param adType             adType
     * @param fallbackInstanceId fallback instanceId
     * @param fallbackSurfaceId  fallback surfaceId
     * @return LandingPageDialog，无效时返回 null
     */
    public static LandingPageDialog parseLandingPage(JSONObject json, int adType,
                                                     int fallbackInstanceId, int fallbackSurfaceId) {
        // Without a non-empty url, no dialog is created.
        String url = json.optString("url", "");
        if (TextUtils.isEmpty(url)) return null;
        String title = json.optString("title", "");
        // String fields prefer the snake_case key and fall back to the camelCase key, then to an
        // empty string.
        String requestId = json.optString("request_id", json.optString("requestId", ""));
        String trackId = json.optString("track_id", json.optString("trackId", ""));
        int sessionId = json.optInt("sessionId", -1);
        // The payload's own ids win; the caller's ids are used only when a key is absent.
        int instanceId = json.optInt("instanceId", fallbackInstanceId);
        int surfaceId = json.optInt("surfaceId", fallbackSurfaceId);
        boolean trackLanding = json.optBoolean("track_landing", false);
        JSONArray hRaw = json.optJSONArray("landing_headers");
        ArrayList<DynamicHeader> headers = null;
        // Header items that are not objects are skipped and non-string values dropped; an empty
        // header list becomes null.
        if (hRaw != null && hRaw.length() != 0) {
            headers = new ArrayList<>(hRaw.length());
            for (int i = 0; i < hRaw.length(); i++) {
                JSONObject item = hRaw.optJSONObject(i);
                if (item == null) continue;
                JSONArray values = item.optJSONArray("valueList");
                ArrayList<String> list = new ArrayList<>(
                        values == null ? 0 : values.length());
                if (values != null) {
                    for (int v = 0; v < values.length(); v++) {
                        Object val = values.opt(v);
                        if (val instanceof String) {
                            list.add((String) val);
                        }
                    }
                }
                headers.add(new DynamicHeader(
                        item.optString("name", ""), list, item.optInt("mode", 0)));
            }
            if (headers.isEmpty()) headers = null;
        }
        // 下载元数据：优先取 android_download 子对象，缺失时读取顶层字段
        JSONObject dlJson = json.optJSONObject("android_download");
        // Download fields are read from the android_download object when present, otherwise from
        // the top level.
        if (dlJson == null) dlJson = json;
        String packageName = dlJson.optString("package_name", dlJson.optString("packageName", ""));
        // has() picks the key: when apk_size is present it wins even if not numeric, which yields
        // -1, and apkSize is read only when apk_size is absent.
        long apkSize = dlJson.has("apk_size")
                ? dlJson.optLong("apk_size", -1)
                : dlJson.optLong("apkSize", -1);
        String apkMd5 = dlJson.optString("apk_md5", dlJson.optString("apkMd5", ""));
        int apkVerifyType = dlJson.has("apk_verify_type")
                ? dlJson.optInt("apk_verify_type", -1)
                : dlJson.optInt("apkVerifyType", -1);
        String appName = dlJson.optString("app_name", dlJson.optString("appName", ""));
        return LandingPageDialog.create(
                url,
                title,
                requestId,
                trackId,
                trackLanding,
                headers,
                sessionId,
                instanceId,
                surfaceId,
                adType,
                packageName,
                appName,
                apkMd5,
                apkSize,
                apkVerifyType
        );
    }

    // ── 事件序列化 ──────────────────────────────────────────────

    public static void sendActivityResult(int requestCode, int resultCode, Intent data) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Event 9 carries the request and result codes plus the intent as JSON text.
        runtime.dispatchEvent(9, new int[]{
                requestCode,
                resultCode
        }, intentToJson(data));
    }

    public static void sendPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        JSONObject json = new JSONObject();
        JSONArray items = new JSONArray();
        // A null permissions array gives an empty list.
        int count = permissions == null ? 0 : permissions.length;
        for (int i = 0; i < count; i++) {
            JSONObject item = new JSONObject();
            // A missing grant result counts as denied. The count follows the permissions array.
            int grantResult = grantResults != null && i < grantResults.length
                    ? grantResults[i]
                    : android.content.pm.PackageManager.PERMISSION_DENIED;
            // An item that fails to serialize is left out; the remaining items are still sent.
            try {
                item.put("permission", permissions[i]);
                item.put("grantResult", grantResult);
                item.put("granted", grantResult == android.content.pm.PackageManager.PERMISSION_GRANTED);
                items.put(item);
            } catch (Throwable ignored) {
            }
        }
        try {
            json.put("permissions", items);
        } catch (Throwable ignored) {
        }
        // Event 11 carries the request code with the permission list as JSON text.
        runtime.dispatchEvent(11, new int[]{
                requestCode
        }, json.toString());
    }

    public static void sendDisplayEvent(int orientation, int screenWidthDp, int screenHeightDp) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Event 13 carries orientation and screen size in dp, with no JSON payload.
        runtime.dispatchEvent(13, new int[]{
                orientation,
                screenWidthDp,
                screenHeightDp
        }, null);
    }

    public static void sendIntentEvent(Intent intent) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Event 10 has no int arguments; the intent goes only as JSON text.
        runtime.dispatchEvent(10, null, intentToJson(intent));
    }

    public static String intentToJson(Intent intent) {
        JSONObject json = new JSONObject();
        // A null intent becomes an empty JSON object.
        if (intent == null) {
            return json.toString();
        }
        try {
            String action = intent.getAction();
            // Only non-null fields are written, and extras are flagged as present without their
            // contents being copied.
            if (action != null) {
                json.put("action", action);
            }
            String type = intent.getType();
            if (type != null) {
                json.put("type", type);
            }
            String packageName = intent.getPackage();
            if (packageName != null) {
                json.put("package", packageName);
            }
            if (intent.getData() != null) {
                String data = intent.getData().toString();
                if (data != null) {
                    json.put("data", data);
                }
            }
            if (intent.getExtras() != null) {
                json.put("hasExtras", true);
            }
        } catch (Throwable ignored) {
        }
        return json.toString();
    }
}
