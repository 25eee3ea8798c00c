/*
 * Wraps an engine module id and passes calls to two native methods; invokeForInt and
 * invokeWithResult build on invoke for exports that answer a number.
 */
package com.tapsdk.tapad.internal.runtime;

/**
 * A module loaded into the engine. Exports are called by name with ints and strings.
 */
public final class WasmModule {
    public final long moduleId;

    public WasmModule(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean hasExport(String name) {
        // A null name answers false without reaching native code.
        return name != null && nativeHasExport(moduleId, name);
    }

    /**
     * Calls the export with the given arguments and returns what it returned (null for none).
     * The engine throws when it refuses the call.
     */
    public Object invoke(String name, Object... args) {
        // Null varargs are passed as an empty array.
        return nativeInvoke(moduleId, name, args == null ? new Object[0] : args);
    }

    /** For exports that answer a number; a non-numeric answer throws. */
    public int invokeForInt(String name, Object... args) {
        // A null answer throws NullPointerException, and any answer that is not a Number throws
        // ClassCastException.
        return ((Number) invoke(name, args)).intValue();
    }

    /** Hands the export's numeric answer to the callback. */
    public void invokeWithResult(String name, CodeCallback callback, Object[] args) {
        // Exceptions from invokeForInt propagate, and the callback is then not called.
        callback.onCode(invokeForInt(name, args));
    }

    private static native boolean nativeHasExport(long moduleId, String name);

    private static native Object nativeInvoke(long moduleId, String name, Object[] args);
}
