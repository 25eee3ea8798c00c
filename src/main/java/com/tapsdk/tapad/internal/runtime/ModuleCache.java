/*
 * Maps names to loaded modules; put holds the cache's monitor, so code reading modules directly
 * must lock the cache too.
 */
package com.tapsdk.tapad.internal.runtime;

import java.util.HashMap;

/**
 * Loaded modules by name. Readers lock on the cache itself, as DirichletRuntime does.
 */
public final class ModuleCache {
    public final HashMap<String, WasmModule> modules = new HashMap<>();

    public synchronized void put(String name, WasmModule module) {
        modules.put(name, module);
    }
}
