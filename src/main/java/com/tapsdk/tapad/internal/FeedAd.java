/*
 * Wraps one item of a feed batch for the app. attachContainer handles the container's first attach
 * and reattachContainer the later ones; both have the batch's active core instance render the
 * item's media into a surface host registered by id. Core events reach the app listener through
 * dispatchEvent, and app events reach the core through sendEvent. release drops the host and the
 * listener once. An app-side destroy also removes the item from the loader's feedItems and
 * destroys the loader when the last item goes.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.runtime.WasmInstance;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InlineSurfaceHost;
import com.tapsdk.tapad.internal.runtime.plugin.stub.SurfaceHostRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One item of a loaded feed batch: its data from the core, its container (whose first attach
 * presents the item's media inline through the batch's instance) and its listener. Used on the
 * main thread, as the loader hands it over there.
 */
public final class FeedAd implements TapFeedAd {
    public final NativeFeedAdLoader loader;
    public final int itemId;
    public final JSONObject data;
    public final FrameLayout container;
    /**
     * Created once per item, so getAdClickPassiveListener always hands out the same adapter.
     */
    public final PassiveClickAdapter passiveListener = new PassiveClickAdapter(this);
    /** The extreme fallback item: it shows its bundled image and never calls the engine. */
    public boolean fallback;
    /** Set by the first attach; a later attach of the container is a re-attach. */
    public boolean reattachPending;
    /** A passive click waiting to be sent; a creative click supersedes it. No path queues one yet. */
    public JSONObject pendingPassiveClick;
    /**
     * Id of the host that presentMedia registered most recently; it is -1 until then.
     */
    public int hostId = -1;
    /**
     * Set only by release; after that, events, sends and attaches for this item are ignored.
     */
    public boolean released;
    public FeedAdInteractionListener interactionListener;

    public FeedAd(NativeFeedAdLoader loader, int itemId, JSONObject data) {
        this.loader = loader;
        this.itemId = itemId;
        this.data = data;
        Context context = loader.contextRef.get();
        // Uses the context from contextRef when it still yields one, and otherwise the loader's
        // appContext.
        container = new FrameLayout(context != null ? context : loader.appContext);
        container.addOnAttachStateChangeListener(new AttachStateListener(this, container));
    }

    /** The core's event for this item, to the app's listener. */
    public static void dispatchEvent(FeedAd ad, String type, JSONObject data) {
        // A released item yields no listener, so late core events are dropped; types other than
        // show and click are ignored.
        FeedAdInteractionListener listener = ad.released ? null : ad.interactionListener;
        if (listener == null) return;
        if ("onAdShow".equals(type)) {
            listener.onAdShow();
        } else if ("onAdClick".equals(type)) {
            listener.onAdClick();
        }
    }

    /** An event of the app's for this item, to the core; nothing once released or without an instance. */
    public void sendEvent(JSONObject event) {
        // The instance is fetched at every send, so a send after it is gone does nothing, and
        // invoke failures are swallowed so an app event never throws.
        WasmInstance instance = released ? null : NativeFeedAdLoader.getActiveInstance(loader);
        if (instance == null) return;
        try {
            instance.module.invoke("ad_native_feed_event_instance", instance.instanceId, itemId, event.toString());
        } catch (Throwable ignored) {
        }
    }

    /** The first attach: the fallback shows its image, any other item has the core present its media. */
    public void attachContainer(FrameLayout container) {
        if (released) return;
        // Marks the first attach as done, for the fallback too.
        reattachPending = true;
        if (fallback) {
            ImageView image = new ImageView(container.getContext());
            // The fallback's image is the first entry of its data's images list.
            image.setImageURI(Uri.parse(getImageUrls().get(0)));
            container.addView(image, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return;
        }
        presentMedia(container);
    }

    /**
     * A later attach: a host still bound follows the container by itself, so the media is
     * presented again only once the host is gone (or when forced, dropping the old host).
     */
    public void reattachContainer(FrameLayout container, boolean force) {
        if (released || fallback) return;
        InlineSurfaceHost host = SurfaceHostRegistry.findHost(hostId);
        // A host with a surface id of 0 or more is still bound; without force the method stops
        // here and the live surface stays.
        if (host != null && host.surfaceId >= 0 && !force) return;
        // The old host is destroyed before presentMedia registers a new one.
        if (host != null) host.destroy(false, true);
        presentMedia(container);
    }

    /** A host in the container, and the core opens a surface rendering the item's media in it. */
    public void presentMedia(FrameLayout container) {
        WasmInstance instance = NativeFeedAdLoader.getActiveInstance(loader);
        if (instance == null) return;
        // 4, the feed's ad type, is what the host opens landing pages with, as the loader does.
        hostId = SurfaceHostRegistry.createHost(container, 4);
        try {
            // hostId is overwritten before the invoke, so even a failed present leaves the new
            // host recorded for release to destroy.
            instance.module.invoke("ad_present_native_feed_media_instance", instance.instanceId, itemId, hostId);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Drops the item's media host and listener once. fromApp: the app destroyed this item, so it
     * leaves the batch, and the last item to leave destroys the loader (its instance).
     */
    public void release(boolean fromApp) {
        if (released) return;
        released = true;
        interactionListener = null;
        // Runs even when no media was ever presented, with hostId still -1.
        SurfaceHostRegistry.destroyHost(hostId);
        // The fallback has no host to take its container off the screen.
        if (fallback && container.getParent() instanceof ViewGroup) ((ViewGroup) container.getParent()).removeView(container);
        if (fromApp) {
            // Only releases the app starts shrink the batch, and the loader is destroyed once
            // feedItems is empty.
            loader.feedItems.remove(itemId);
            if (loader.feedItems.isEmpty()) loader.destroy();
        }
    }

    @Override
    public String getTitle() {
        return data.optString("title");
    }

    @Override
    public String getDescription() {
        return data.optString("description");
    }

    @Override
    public List<String> getImageUrls() {
        List<String> urls = new ArrayList<>();
        JSONArray images = data.optJSONArray("images");
        // No images array, or an entry that is not an object, just yields fewer urls; an entry
        // without image_url adds an empty string.
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            if (image != null) urls.add(image.optString("image_url"));
        }
        return urls;
    }

    @Override
    public View getAdView() {
        return container;
    }

    @Override
    public void setInteractionListener(FeedAdInteractionListener listener) {
        interactionListener = listener;
    }

    @Override
    public AdClickPassiveListener getAdClickPassiveListener() {
        return passiveListener;
    }

    @Override
    public void destroy() {
        // Off the main thread it re-posts itself through the loader's main handler, so release
        // always runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            loader.mainHandler.post(this::destroy);
            return;
        }
        release(true);
    }
}
