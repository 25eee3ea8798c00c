/*
 * create sets the page's fields directly. The fragment then builds a full-screen dialog whose bar
 * shows the title and a close control, and whose WebView loads the URL with the ad's headers.
 * Dismissal destroys the WebView and, for a tracked page, reports the visit and its duration to
 * ForegroundMonitor. The fields are not kept in the fragment's arguments, so a page the system
 * recreates has a null url and dismisses itself.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.platform.ForegroundMonitor;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.HashMap;
import java.util.List;

/**
 * An ad's landing page inside the app: a full-screen dialog with a WebView that loads the URL
 * with the ad's headers, and a bar with the page title and a close control. A page opened with
 * track_landing reports its visit when it closes.
 */
public final class LandingPageDialog extends DialogFragment {
    /** The fact code of a landing page visit; 1 to 3 are the activity and foreground facts. */
    public static final int LANDING_EVENT = 4;

    public String url;
    public String title;
    public String requestId;
    public String trackId;
    public boolean trackLanding;
    public List<DynamicHeader> headers;
    public WebView webView;
    /**
     * Taken from elapsedRealtime when the load is requested, so the reported duration ignores
     * changes of the wall clock.
     */
    public long openedAt;

    /**
     * The ids (layer session, instance, surface, ad type) are the launcher's, which reports how
     * the page opened; the download fields (package, app name, md5, size, verify type) describe
     * an app the page may offer, and this page only shows it.
     */
    public static LandingPageDialog create(String url, String title, String requestId, String trackId,
                                    boolean trackLanding, List<DynamicHeader> headers, int sessionId,
                                    int instanceId, int surfaceId, int adType, String packageName,
                                    String appName, String apkMd5, long apkSize, int apkVerifyType) {
        LandingPageDialog page = new LandingPageDialog();
        page.url = url;
        page.title = title;
        page.requestId = requestId;
        page.trackId = trackId;
        page.trackLanding = trackLanding;
        page.headers = headers;
        return page;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Recreated by the system without its ad, the page has nothing to show.
        if (url == null) {
            // The empty page is neither shown nor kept. No WebView is made, so onDismiss reports
            // nothing for it.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return dialog;
        }
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(getActivity());
        bar.setBackgroundColor(Color.DKGRAY);
        TextView titleView = new TextView(getActivity());
        titleView.setTextColor(Color.WHITE);
        titleView.setText(title);
        // With zero width and weight 1, the title takes the room the close control leaves in the
        // bar.
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = new TextView(getActivity());
        close.setTextColor(Color.WHITE);
        close.setText(R.string.tapad_close);
        // Closing dismisses the dialog, which runs onDismiss and its report.
        close.setOnClickListener(v -> dismissAllowingStateLoss());
        bar.addView(close);
        root.addView(bar);
        webView = new WebView(getActivity());
        // Links the page follows stay in this page.
        webView.setWebViewClient(new WebViewClient());
        // Zero height with weight 1 gives the WebView all the height below the bar.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(root);
        HashMap<String, String> requestHeaders = new HashMap<>();
        if (headers != null) {
            for (DynamicHeader header : headers) {
                // Headers with an empty name are skipped, and a repeated name keeps its last
                // value.
                if (!TextUtils.isEmpty(header.name)) requestHeaders.put(header.name, header.value());
            }
        }
        webView.loadUrl(url, requestHeaders);
        openedAt = SystemClock.elapsedRealtime();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Nulling webView makes the cleanup and the report run once, even if dismissal is
        // delivered again.
        if (webView != null) {
            webView.destroy();
            webView = null;
            if (trackLanding) {
                // The duration is the milliseconds since the load was requested.
                ForegroundMonitor.INSTANCE.reportLandingEvent(LANDING_EVENT, requestId, trackId, url, true,
                        SystemClock.elapsedRealtime() - openedAt);
            }
        }
    }
}
