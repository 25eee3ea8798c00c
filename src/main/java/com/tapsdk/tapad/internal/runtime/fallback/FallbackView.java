/*
 * Builds a centered black column with the title, the text and a close control, laid over the
 * container at full size, and takes it down again on clear.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.R;

import org.json.JSONObject;

/**
 * Draws a takeover inside the ad activity's container: the ad's title and text, and a close
 * control.
 */
public final class FallbackView {
    public final FrameLayout container;
    /**
     * Set by render and nulled by clear, so it is non-null only while a takeover is drawn.
     */
    public TextView closeView;

    public FallbackView(FrameLayout container) {
        this.container = container;
    }

    public void render(JSONObject content, Runnable onClose) {
        Context context = container.getContext();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setBackgroundColor(Color.BLACK);
        column.addView(text(context, content.optString("title"), 22));
        column.addView(text(context, content.optString("text"), 16));
        // Only the close control reacts to clicks, and it runs the runtime's close action.
        closeView = text(context, context.getString(R.string.tapad_close), 18);
        closeView.setBackgroundColor(Color.DKGRAY);
        closeView.setOnClickListener(v -> onClose.run());
        column.addView(closeView);
        // Added on top of whatever the container already holds, at full size so it covers it.
        container.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void clear() {
        // Removes every child of the container, not only the column that render added.
        container.removeAllViews();
        closeView = null;
    }

    private static TextView text(Context context, String value, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(value);
        // An int size goes through setTextSize(float), which reads it as sp; the padding is in
        // pixels.
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        return view;
    }
}
