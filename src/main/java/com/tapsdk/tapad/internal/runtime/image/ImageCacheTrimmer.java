/*
 * Recycles a bitmap at once, ignoring null and already recycled bitmaps; a recycled bitmap must
 * not be drawn again.
 */
package com.tapsdk.tapad.internal.runtime.image;

import android.graphics.Bitmap;

/**
 * Frees the bitmaps the Java side decodes itself (a splash fallback's image) once their view goes,
 * rather than waiting for the collector.
 */
public final class ImageCacheTrimmer {
    private ImageCacheTrimmer() {
    }

    public static void release(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
