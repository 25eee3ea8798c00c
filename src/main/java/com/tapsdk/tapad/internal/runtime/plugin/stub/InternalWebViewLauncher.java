/*
 * Opens an ad's landing-page URL, preferring an in-app LandingPageDialog on the nearest Activity
 * and falling back to an external browser intent. The detail JSON carries url, sessionId,
 * instanceId and surfaceId. Positive ids from the calling host override the JSON ones and are
 * written back into the JSON before the dialog is built. When sessionId is positive, the outcome
 * is reported as event 16 with a failed flag, the session id, the open type, and also the instance
 * and surface ids when both are positive.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.plugin.LandingPageDialog;

import org.json.JSONObject;

public abstract class InternalWebViewLauncher {

    /**
     * Returns true when either the dialog or the browser was started. Example: detail with
     * sessionId 5 and instanceId 9, called with contextInstanceId 3, uses instance 3; with
     * contextInstanceId 0 it uses 9.
     */
    public static boolean openInternalWebView(Context context, String detail, int adType, int contextInstanceId, int contextSurfaceId) {
        int instanceId = contextInstanceId;
        int surfaceId = contextSurfaceId;
        int layerSessionId = -1;
        JSONObject root;
        String url;
        try {
            root = new JSONObject(detail == null ? "{}" : detail);
            url = root.optString("url", "");
            layerSessionId = root.optInt("sessionId", -1);
            instanceId = root.optInt("instanceId", -1);
            if (contextInstanceId > 0) {
                instanceId = contextInstanceId;
            }
            surfaceId = root.optInt("surfaceId", -1);
            if (contextSurfaceId > 0) {
                surfaceId = contextSurfaceId;
            }
            if (instanceId > 0) {
                root.put("instanceId", instanceId);
            }
            if (surfaceId > 0) {
                root.put("surfaceId", surfaceId);
            }
        } catch (Throwable th) {
            // Parsing failed, so only a session id already read can be reported, with failed 1 and
            // open type -1. The ids are appended only if both are positive.
            if (layerSessionId > 0) {
                DirichletRuntime runtime = DirichletRuntime.getInstance();
                if (instanceId <= 0 || surfaceId <= 0) {
                    runtime.dispatchEvent(16, new int[]{
                            1,
                            layerSessionId,
                            -1
                    }, null);
                } else {
                    runtime.dispatchEvent(16, new int[]{
                            1,
                            layerSessionId,
                            -1,
                            instanceId,
                            surfaceId
                    }, null);
                }
            }
            return false;
        }
        boolean opened = false;
        // -1: failed, 1: external browser, 2: internal web view
        int openType = -1;
        try {
            Context base = context;
            // Unwraps ContextWrapper layers until an Activity is found. The self-reference check
            // stops a wrapper whose base is itself from looping forever.
            while (base instanceof ContextWrapper) {
                if (base instanceof Activity) {
                    break;
                }
                Context wrapped = ((ContextWrapper) base).getBaseContext();
                if (wrapped == base) {
                    break;
                }
                base = wrapped;
            }
            Activity activity = base instanceof Activity ? (Activity) base : null;
            // The dialog is tried only with a non-empty URL and a live activity; otherwise control
            // drops to the browser fallback.
            if (!TextUtils.isEmpty(url) && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                DialogFragment dialog = BaseAdActivity.parseLandingPage(root, adType, instanceId, surfaceId);
                if (dialog != null) {
                    String tag = "dirichlet_internal_webview_" + surfaceId + "_" + layerSessionId;
                    // The tag combines the surface and session ids, so a repeated request does not
                    // stack a second dialog but still counts as opened.
                    if (!(activity.getFragmentManager().findFragmentByTag(tag) instanceof LandingPageDialog)) {
                        dialog.show(activity.getFragmentManager(), tag);
                    }
                    opened = true;
                    openType = 2;
                }
            }
        } catch (Throwable ignored) {
            opened = false;
            openType = -1;
        }
        // The browser fallback is also taken when the dialog step threw or parseLandingPage
        // returned null. Clearing the component and selector leaves the intent to resolve by
        // action, category and data alone.
        if (!opened && context != null && !TextUtils.isEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                opened = true;
                openType = 1;
            } catch (Throwable ignored) {
            }
        }
        if (layerSessionId > 0) {
            boolean failed = !opened;
            if (!opened) {
                openType = -1;
            }
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            if (instanceId <= 0 || surfaceId <= 0) {
                runtime.dispatchEvent(16, new int[]{
                        failed ? 1 : 0,
                        layerSessionId,
                        openType
                }, null);
            } else {
                runtime.dispatchEvent(16, new int[]{
                        failed ? 1 : 0,
                        layerSessionId,
                        openType,
                        instanceId,
                        surfaceId
                }, null);
            }
        }
        return opened;
    }
}
