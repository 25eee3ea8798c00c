/*
 * Keeps publisher settings in DirichletRuntime and copies them into the loaded "core" module.
 * updateSetting writes one key and, only when the store reports a change, sends the whole settings
 * JSON to core at once or after the runtime finishes initializing. getSettingsJson supplies that
 * JSON.
 */
package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

public abstract class RuntimeSettings {

    // 当前媒体设置的 JSON snapshot；读取失败时返回空对象。
    public static JSONObject getSettingsJson() {
        try {
            String settings = DirichletRuntime.getPublisherSettingsSnapshot();
            if (settings == null) {
                // A missing snapshot is treated as an empty object rather than as an error.
                settings = "{}";
            }
            return new JSONObject(settings);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * 更新单个字符串字段值；设置有变化时推送给 core 模块，
     * Runtime 尚未初始化时等初始化完成后再推送。
     */
    public static synchronized void updateSetting(String key, String value) {
        boolean changed;
        try {
            // Null key or value is stored as "". A failing store returns without pushing.
            changed =
                    DirichletRuntime.putPublisherSetting(
                            key == null ? "" : key,
                            value == null ? "" : value);
        } catch (Throwable ignored) {
            return;
        }
        if (!changed) {
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Before initialization there is no core to push to, so the push is queued to run once the
        // runtime is initialized.
        if (runtime.initialized) {
            pushSettingsToCore();
        } else {
            runtime.runWhenInitialized(RuntimeSettings::pushSettingsToCore);
        }
    }

    public static void pushSettingsToCore() {
        try {
            WasmModule core = DirichletRuntime.getInstance().getLoadedModule("core");
            // Pushes only when core is loaded and has this export, and sends the full snapshot
            // instead of just the changed key.
            if (core != null && core.hasExport("adn_publisher_settings_replace_v1")) {
                String json = getSettingsJson().toString();
                core.invoke("adn_publisher_settings_replace_v1", json);
            }
        } catch (Throwable ignored) {
            // 推送失败不影响调用方。
        }
    }
}
