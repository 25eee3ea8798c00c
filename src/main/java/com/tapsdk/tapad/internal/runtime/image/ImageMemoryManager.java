/*
 * Memory-pressure entry point for the image layer; it accepts the level and frees nothing.
 */
package com.tapsdk.tapad.internal.runtime.image;

/**
 * Memory-pressure hook of the image layer. Decoded ad images live in the engine's asset runtime,
 * which DirichletRuntime tells separately, so the Java side holds no image memory to give back.
 */
public final class ImageMemoryManager {
    private ImageMemoryManager() {
    }

    public static void onMemoryPressure(int level) {
    }
}
