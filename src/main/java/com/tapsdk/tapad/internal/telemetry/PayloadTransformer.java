/*
 * Single-method hook that maps a possibly null payload map to another map.
 */
package com.tapsdk.tapad.internal.telemetry;

import androidx.annotation.Nullable;

import java.util.Map;

public interface PayloadTransformer {
    @Nullable
    Map transform(@Nullable Map payload);
}
