/*
 * Turns a plugin's JSON parameter string into a registered ad surface, then later shows that
 * surface either in a full-screen activity or in an inline host. createSurface reads options
 * through findFirstValue, optBooleanValue and optColorValue, which accept several key spellings
 * and loose value types, and fills a SurfaceStyle from them. It stores a ModuleEntry under a fresh
 * id in the runtime's shared surface registry and also records that id under its plugin.
 * openSurface must be called afterwards with that id. A positive hostId hands the surface to an
 * inline host; otherwise the stored kind name picks one of four activity classes, and the ids
 * travel in the intent.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.AdTypes;
import com.tapsdk.tapad.internal.OrientationMapper;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ModuleEntry;
import com.tapsdk.tapad.internal.runtime.ModuleRegistry;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class AdSurfaceFactory {

    /**
     * Returns the new surface id, and throws for a null context or a negative plugin id. Empty or
     * malformed params become an empty object, so every option then takes its default instead of
     * failing.
     */
    public static int createSurface(Context context, int pluginId, WasmModule module, Object adSession, AdEventListener listener, String params) {
        if (context == null || pluginId < 0) {
            throw new IllegalArgumentException("invalid wasm ad surface request");
        }
        JSONObject json;
        if (TextUtils.isEmpty(params)) {
            json = new JSONObject();
        } else {
            try {
                json = new JSONObject(params);
            } catch (Exception e) {
                json = new JSONObject();
            }
        }
        // Kind codes are 1 portrait, 2 landscape, 3 portrait translucent and 4 landscape
        // translucent. A number outside 2..4 becomes 1, and so does any unrecognised string. For
        // example, " Landscape_Translucent " is trimmed and lowercased to landscape_translucent,
        // which gives kind 4.
        Object surfaceObj = findFirstValue(json, "surface", "surface_kind", "surfaceKind");
        int surfaceKind;
        if (surfaceObj instanceof Number) {
            int val = ((Number) surfaceObj).intValue();
            if (val == 2) {
                surfaceKind = 2;
            } else if (val == 3) {
                surfaceKind = 3;
            } else if (val == 4) {
                surfaceKind = 4;
            } else {
                surfaceKind = 1;
            }
        } else if (surfaceObj == null) {
            surfaceKind = 1;
        } else {
            String val = String.valueOf(surfaceObj).trim().toLowerCase();
            if ("portrait".equals(val) || "portrait_opaque".equals(val)) {
                surfaceKind = 1;
            } else if ("landscape".equals(val) || "landscape_opaque".equals(val)) {
                surfaceKind = 2;
            } else if ("portrait_translucent".equals(val) || "portraittranslucent".equals(val)) {
                surfaceKind = 3;
            } else if ("landscape_translucent".equals(val) || "landscapetranslucent".equals(val)) {
                surfaceKind = 4;
            } else {
                surfaceKind = 1;
            }
        }
        // The kind is rebuilt from the translucent flag and the orientation only when no surface
        // key exists at all, so an explicit surface value is never overridden, even one that
        // mapped to 1. Example: {"orientation":"1","translucent":true} gives "1", which counts as
        // landscape, so the kind is 4.
        if (surfaceKind == 1 && surfaceObj == null) {
            boolean translucent = optBooleanValue(json, false, "translucent", "is_translucent", "isTranslucent");
            Object orientation = findFirstValue(json, "screen_orientation", "screenOrientation", "orientation");
            String orientStr = orientation == null ? "" : String.valueOf(orientation);
            if ("landscape".equalsIgnoreCase(orientStr) || "1".equals(orientStr)) {
                surfaceKind = translucent ? 4 : 2;
            } else {
                surfaceKind = translucent ? 3 : 1;
            }
        }
        Object entryObj = findFirstValue(json, "entry", "wasm_entry", "wasmEntry", "function");
        String entry = entryObj == null ? "" : String.valueOf(entryObj);
        if (TextUtils.isEmpty(entry)) {
            entry = "ad_render";
        }
        SurfaceStyle style = new SurfaceStyle();
        // Only status bar hiding passes a literal default. The other options fall back to the
        // SurfaceStyle field initialisers, so editing those initialisers changes these defaults
        // too.
        style.hideStatusBar = optBooleanValue(json, true, "hide_status_bar", "hideStatusBar");
        style.hideNavigationBar = optBooleanValue(json, style.hideNavigationBar, "hide_navigation_bar", "hideNavigationBar");
        style.enableNotchSupport = optBooleanValue(json, style.enableNotchSupport, "enable_notch_support", "enableNotchSupport");
        style.keepScreenOn = optBooleanValue(json, style.keepScreenOn, "keep_screen_on", "keepScreenOn");
        style.statusBarColor = optColorValue(json, style.statusBarColor, "status_bar_color", "statusBarColor");
        style.navigationBarColor = optColorValue(json, style.navigationBarColor, "navigation_bar_color", "navigationBarColor");
        style.backgroundColor = optColorValue(json, style.backgroundColor, "container_background_color", "containerBackgroundColor");
        Object adTypeObj = findFirstValue(json, "ad_type", "adType", "type");
        style.adType = AdTypes.parseAdType(adTypeObj == null ? "" : String.valueOf(adTypeObj));
        // The kind is stored as a name, and openSurface turns it back into a code through
        // SurfaceKindParser.
        style.surfaceKind = switch (surfaceKind) {
            case 1 -> "PORTRAIT";
            case 2 -> "LANDSCAPE";
            case 3 -> "PORTRAIT_TRANSLUCENT";
            case 4 -> "LANDSCAPE_TRANSLUCENT";
            default -> throw null;
        };
        ModuleRegistry registry = DirichletRuntime.getInstance().surfaceRegistry;
        int surfaceId;
        if (pluginId >= 0) {
            // Id allocation and both map updates happen under one lock, so concurrent calls never
            // get the same id and the per-plugin lists stay in step with entries. When nextId
            // reaches Integer.MAX_VALUE it is reset to 1 before use, so MAX_VALUE itself is never
            // handed out.
            synchronized (registry.lock) {
                if (registry.nextId == Integer.MAX_VALUE) {
                    registry.nextId = 1;
                }
                surfaceId = registry.nextId;
                registry.nextId = surfaceId + 1;
                ModuleEntry session = new ModuleEntry(surfaceId, pluginId, module, adSession, entry, style, listener);
                registry.entries.put(surfaceId, session);
                // Each plugin's list is created on first use and keeps its surface ids in
                // allocation order.
                List<Integer> surfaces = (List<Integer>) registry.pluginSurfaces.get(pluginId);
                if (surfaces == null) {
                    surfaces = new ArrayList<>();
                    registry.pluginSurfaces.put(pluginId, surfaces);
                }
                surfaces.add(surfaceId);
            }
        } else {
            surfaceId = -1;
        }
        return surfaceId;
    }

    /**
     * Returns the value of the first listed key that is present, so earlier spellings win, and
     * null when none is present. A key stored with a JSON null yields JSONObject.NULL, not null.
     */
    public static Object findFirstValue(JSONObject json, String... names) {
        for (String key : names) {
            if (json.has(key)) {
                return json.opt(key);
            }
        }
        return null;
    }

    /**
     * Accepts a Boolean; a number, where any nonzero int value is true (2 gives true, while 0.5
     * truncates to 0 and gives false); or the strings 1, 0, true and false, ignoring case and
     * surrounding spaces. Any other value, or a missing key, returns fallback.
     */
    public static boolean optBooleanValue(JSONObject json, boolean fallback, String... names) {
        Object obj = findFirstValue(json, names);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0;
        }
        if (obj != null) {
            String val = String.valueOf(obj).trim();
            if ("1".equals(val) || "true".equalsIgnoreCase(val)) {
                return true;
            }
            if ("0".equals(val) || "false".equalsIgnoreCase(val)) {
                return false;
            }
        }
        return fallback;
    }

    /**
     * A number is taken as a packed ARGB int unchanged. A string starting with 0x is parsed as hex
     * and truncated to 32 bits, so "0xFF000000" gives -16777216, which is opaque black. Other
     * strings go to Color.parseColor, for example "#80FF0000". Blank or unparsable strings return
     * fallback.
     */
    public static int optColorValue(JSONObject json, int fallback, String... names) {
        Object obj = findFirstValue(json, names);
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        if (obj != null) {
            String val = String.valueOf(obj).trim();
            if (!TextUtils.isEmpty(val)) {
                try {
                    if (val.startsWith("0x") || val.startsWith("0X")) {
                        return (int) Long.parseLong(val.substring(2), 16);
                    }
                    return Color.parseColor(val);
                } catch (Exception ignored) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    /**
     * Returns false for a null context, a negative surface id, an unknown host, a finishing or
     * destroyed activity, or an unregistered surface. A true result means only that the bind
     * succeeded or startActivity was called.
     */
    public static boolean openSurface(Context context, int surfaceId, int hostId) {
        if (context == null || surfaceId < 0) {
            return false;
        }
        // A positive hostId sends the surface to an existing inline host instead of an activity,
        // and that host does its own registry checks.
        if (hostId > 0) {
            InlineSurfaceHost host = SurfaceHostRegistry.findHost(hostId);
            return host != null && host.bindSurface(surfaceId);
        }
        if (context instanceof Activity && !isActivityAlive((Activity) context)) {
            return false;
        }
        ModuleEntry session = DirichletRuntime.getInstance().surfaceRegistry.get(surfaceId);
        if (session == null) {
            return false;
        }
        // Falls back to portrait (1) when the stored name is empty or is not one of the four known
        // names.
        int surfaceKind = 1;
        String kindStr = session.style.surfaceKind;
        if (!TextUtils.isEmpty(kindStr)) {
            try {
                surfaceKind = SurfaceKindParser.parseSurfaceKind(kindStr);
            } catch (IllegalArgumentException ignored) {
            }
        }
        int orientation = OrientationMapper.toIndex(surfaceKind);
        Class<?> activityClass;
        switch (orientation) {
            case 1:
                activityClass = LandscapeActivity.class;
                break;
            case 2:
                activityClass = PortraitTranslucentActivity.class;
                break;
            case 3:
                activityClass = LandscapeTranslucentActivity.class;
                break;
            default:
                activityClass = PortraitActivity.class;
                break;
        }
        Intent intent = new Intent(context, activityClass);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Only ids are passed to the activity; the session object itself stays in the surface
        // registry.
        intent.putExtra("instance_id", session.instanceId);
        intent.putExtra("surface_id", surfaceId);
        context.startActivity(intent);
        return true;
    }

    /**
     * A null, finishing or destroyed activity counts as not alive.
     */
    public static boolean isActivityAlive(Activity activity) {
        if (activity == null) {
            return false;
        }
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
