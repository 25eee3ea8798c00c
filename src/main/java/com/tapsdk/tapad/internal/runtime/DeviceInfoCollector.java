/*
 * Gathers device, app and identifier data into JSON or map snapshots, and most steps catch their
 * own failures so that a failing source gives an empty or default value. collectDeviceInfo builds
 * on collectDynamicInfo: it first reads the identifiers (starting OAID setup and reading the
 * Android ID through androidIdCache under consent checks), then writes them and the consent-based
 * fields over the dynamic snapshot. collectStaticInfo and buildSdkInfoMap gather longer-lived
 * device and app fields. Identifier values are kept in the static appSha1 field, in
 * AdIdentifierProvider fields guarded by its lock, and in the two ValueCache fields.
 */
package com.tapsdk.tapad.internal.runtime;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.oaid.OaidManager;
import com.tapsdk.tapad.internal.oaid.OaidProvider;
import com.tapsdk.tapad.internal.utils.AdIdentifierProvider;
import com.tapsdk.tapad.internal.utils.IdProvider;
import com.tapsdk.tapad.internal.utils.LocalAdnIdManager;
import com.tapsdk.tapad.internal.utils.NetworkUtils;
import com.tapsdk.tapad.internal.utils.TapAdWXUtils;
import com.tapsdk.tapad.internal.utils.UserAgentProvider;
import com.tapsdk.tapad.oaid.impl.CryptoUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 采集设备 / App 信息并转成 snapshot JSON。
 *
 * <p>全程 fail-soft：步骤异常时跳过该项或返回空 JSON。
 */
public abstract class DeviceInfoCollector {

    // SHA-1 fingerprint, computed once per process (signatures are constant).
    public static volatile String appSha1;
    /**
     * Both caches are read with a consent check and ConsentManager.getPolicyVersion() passed next
     * to the loader.
     */
    public static final ValueCache androidIdCache = new ValueCache();
    /**
     * Holds the Integer from getWxInstalledState; it is read only when installed-apps consent is
     * on, and a null result is written as 0.
     */
    public static final ValueCache wxInstalledCache = new ValueCache();

    /**
     * 采集动态设备信息，并填入标识符与授权相关字段。
     */
    public static JSONObject collectDeviceInfo(TapAdCustomController customController, Context context) {
        // With a null context the identifiers object stays empty. If a context exists but has no
        // application context, the loop below writes "" for every identifier key.
        Context appContext = context == null ? null : context.getApplicationContext();
        JSONObject identifiers = new JSONObject();
        if (appContext != null) {
            boolean canUsePhoneState;
            try {
                // Any exception from the controller counts as denied, so phone-state access never
                // fails open.
                canUsePhoneState = customController != null && customController.isCanUsePhoneState();
            } catch (Throwable ignored) {
                canUsePhoneState = false;
            }
            try {
                Context applicationContext = appContext.getApplicationContext();
                String androidId;
                if (applicationContext == null) {
                    androidId = "";
                } else {
                    OaidProvider oaid = OaidManager.provider;
                    boolean oaidPhoneState;
                    try {
                        oaidPhoneState = customController != null && customController.isCanUsePhoneState();
                    } catch (Throwable ignored) {
                        oaidPhoneState = false;
                    }
                    // The shared provider gets the phone-state flag before init is called on it.
                    oaid.setCanUsePhoneState(oaidPhoneState);
                    try {
                        oaid.init(customController, applicationContext);
                    } catch (Throwable ignored) {
                        // OAID failure must not affect Android ID, serial, or installed-state attributes.
                    }
                    boolean canUseAndroidId;
                    try {
                        // The caller's own flag is passed into ConsentManager, so both the
                        // controller and the consent state must allow the Android ID.
                        canUseAndroidId = ConsentManager.isAndroidIdAllowed(
                            customController != null && customController.isCanUseAndroidId());
                    } catch (Throwable ignored) {
                        canUseAndroidId = false;
                    }
                    // Goes through androidIdCache with readAndroidId as the loader, instead of
                    // reading the stored copy the way collectDynamicInfo does.
                    androidId = getAndroidIdCached(applicationContext, canUseAndroidId);
                }
                identifiers.put("android_id", androidId);
                String serial;
                if (hasPhoneStatePermission(appContext, canUsePhoneState)) {
                    try {
                        // API 26 and above use Build.getSerial(); older versions read the
                        // Build.SERIAL field. Null or empty becomes "".
                        serial = nonEmptyOrDefault(Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL, "");
                        // The placeholder "unknown" is matched in any case, so "UNKNOWN" is also
                        // reported as "" and is not saved; only a real value is handed to
                        // saveSerial.
                        if (!serial.isEmpty() && !"unknown".equalsIgnoreCase(serial)) {
                            AdIdentifierProvider.getInstance(appContext).saveSerial(serial);
                        } else {
                            serial = "";
                        }
                    } catch (Throwable ignored) {
                        serial = "";
                    }
                } else {
                    serial = "";
                }
                // getOaid may wait on the OAID result before returning.
                identifiers.put("serial", serial)
                    .put("oaid", getOaid())
                    .put("oaid_manufacturer", getOaidManufacturer());
            } catch (Throwable ignored) {
                // Identifier failure must not affect initialization.
            }
        }

        // The dynamic snapshot is built only after identifier collection, so the fresh identifiers
        // can overwrite its stored-value fields below.
        JSONObject dynamic = collectDynamicInfo(customController, context);
        if (context != null) {
            try {
                // Each key is copied even if identifier collection stopped early. For example, if
                // an exception came after android_id was set, then serial, oaid and
                // oaid_manufacturer are written as "".
                String[] keys = {"android_id", "serial", "oaid", "oaid_manufacturer"};
                for (String key : keys) {
                    dynamic.put(key, identifiers.optString(key, ""));
                }
                // Installed-apps consent is read once and used both as the reported flag and as
                // the gate for the installed-state lookup.
                boolean installedPackagesEnabled = ConsentManager.canUseInstalledApps();
                dynamic.put("can_use_location", ConsentManager.canUseLocation())
                    .put("media_enable_installed_packages", installedPackagesEnabled);
                if (installedPackagesEnabled) {
                    // When consent is off this branch is skipped, and wx_installed_state keeps the
                    // 0 default written by collectDynamicInfo.
                    Integer wxState = (Integer) wxInstalledCache.get(
                        ConsentManager::canUseInstalledApps,
                        ConsentManager.getPolicyVersion(),
                        () -> getWxInstalledState(context));
                    dynamic.put("wx_installed_state", wxState != null ? wxState : 0);
                }
            } catch (Throwable ignored) {
            }
        }
        return dynamic;
    }

    /**
     * Collect runtime snapshot fields.
     */
    public static JSONObject collectDynamicInfo(
        TapAdCustomController customController,
        Context context
    ) {
        // Returns an empty object rather than a partial snapshot when there is no application
        // context.
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext == null) {
            return new JSONObject();
        }
        boolean canUseAndroidId = false;
        try {
            canUseAndroidId = ConsentManager.isAndroidIdAllowed(
                customController != null && customController.isCanUseAndroidId());
        } catch (Throwable ignored) {
        }
        boolean canUsePhoneState;
        try {
            canUsePhoneState = customController != null && customController.isCanUsePhoneState();
        } catch (Throwable ignored) {
            canUsePhoneState = false;
        }
        // The provider's flag is set before getOaid and getOaidManufacturer run in the chain
        // below.
        OaidManager.provider.setCanUsePhoneState(canUsePhoneState);
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        int screenWidth = Math.max(0, dm.widthPixels);
        int screenHeight = Math.max(0, dm.heightPixels);
        int normalizedWidth;
        int normalizedHeight;
        // Width is always the longer side, so the result does not depend on orientation: a
        // 1080x2400 portrait screen is reported as width 2400 and height 1080.
        if (screenWidth >= screenHeight) {
            normalizedWidth = screenWidth;
            normalizedHeight = screenHeight;
        } else {
            normalizedWidth = screenHeight;
            normalizedHeight = screenWidth;
        }
        // Both helpers catch their own failures and return zeros, so these calls sit outside the
        // try.
        long[] diskSizes = getDiskSizes();
        long[] memorySizes = getMemorySizes(appContext);
        Locale locale = Locale.getDefault();

        try {
            // The helpers order their pairs differently: diskSizes[0] is available disk space,
            // while memorySizes[1] is available memory. imei is always written as "".
            JSONObject dynamicInfo = new JSONObject()
                .put("schema_version", 1)
                .put("screen_width", normalizedWidth)
                .put("screen_height", normalizedHeight)
                .put("device_type", isTabletDevice(appContext) ? 2 : 1)
                .put("system_available_size", diskSizes[0])
                .put("system_memory_available_size", memorySizes[1])
                .put("android_id", getStoredAndroidId(appContext, canUseAndroidId))
                .put("serial", getSerial(appContext, canUsePhoneState))
                .put("imei", "")
                .put("oaid", getOaid())
                .put("oaid_manufacturer", getOaidManufacturer())
                .put("connect_type", NetworkUtils.getNetworkType(appContext, canUsePhoneState))
                .put("runtime_environment", System.getProperties().get("flag_running_in_sandbox") != null ? 1 : 0)
                .put("country", nonEmptyOrDefault(locale.getCountry(), ""))
                .put("language", nonEmptyOrDefault(locale.getLanguage(), ""))
                .put("time_zone", nonEmptyOrDefault(TimeZone.getDefault().getID(), ""))
                .put("browser_user_agent", nonEmptyOrDefault(UserAgentProvider.userAgent, ""));

            // Each optional ID has its own try, so one failing provider blanks only its own field
            // and does not drop the snapshot.
            String adnDid = "";
            try {
                adnDid = nonEmptyOrDefault(AdIdentifierProvider.getInstance(appContext).getAdnDid(), "");
            } catch (Throwable ignored) {
            }
            dynamicInfo.put("adn_did", adnDid);

            String appInstallId = "";
            try {
                appInstallId = nonEmptyOrDefault(IdProvider.getInstance(appContext).getAppInstallId(), "");
            } catch (Throwable ignored) {
            }
            dynamicInfo.put("app_install_id", appInstallId)
                .put("tap_open_id", getTapOpenId(appContext));

            String localAdnId = "";
            try {
                LocalAdnIdManager localAdnIdManager = LocalAdnIdManager.INSTANCE;
                // The manager is initialized with the application context before its ID is read.
                localAdnIdManager.init(appContext);
                localAdnId = nonEmptyOrDefault(localAdnIdManager.getLocalAdnId(), "");
            } catch (Throwable ignored) {
            }
            return dynamicInfo
                .put("local_adn_id", localAdnId)
                // Defaults; collectDeviceInfo fills in the consent-based values.
                .put("wx_installed_state", 0)
                .put("can_use_location", false)
                .put("media_enable_installed_packages", false);
        } catch (Throwable ignored) {
            // Any failure in the main chain discards every field collected so far, unlike the
            // per-field catches above.
            return new JSONObject();
        }
    }

    /**
     * Collect long-lived device/app fields.
     */
    public static JSONObject collectStaticInfo(Context context) {
        // Same null handling as collectDynamicInfo: no application context gives an empty object.
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext == null) {
            return new JSONObject();
        }
        long[] diskSizes = getDiskSizes();
        long[] memorySizes = getMemorySizes(appContext);

        try {
            String model = nonEmptyOrDefault(Build.MODEL, "");
            // Model and brand are cut to 40 characters, so a 45-character model keeps its first
            // 40. The manufacturer field below reads the same source as brand but is written in
            // full.
            if (model.length() > 40) {
                model = model.substring(0, 40);
            }
            String brand = nonEmptyOrDefault(Build.MANUFACTURER, "");
            if (brand.length() > 40) {
                brand = brand.substring(0, 40);
            }

            JSONObject staticInfo = new JSONObject()
                .put("model", model)
                .put("brand", brand)
                .put("os_type", 1)
                .put("os_version", nonEmptyOrDefault(Build.VERSION.RELEASE, "unknown"))
                .put("fingerprint", nonEmptyOrDefault(Build.FINGERPRINT, ""))
                .put("product", nonEmptyOrDefault(Build.PRODUCT, ""))
                .put("manufacturer", nonEmptyOrDefault(Build.MANUFACTURER, ""))
                .put("device_name", nonEmptyOrDefault(Build.DEVICE, ""))
                .put("hardware", nonEmptyOrDefault(Build.HARDWARE, ""))
                .put("board", nonEmptyOrDefault(Build.BOARD, ""))
                .put("supported_abis", Arrays.toString(Build.SUPPORTED_ABIS))
                .put("build_time", Build.TIME);

            long currentTimeMillis = System.currentTimeMillis();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // boot_mark is wall-clock time minus time since boot, which gives the boot instant in
            // epoch ms. For example, now=10,000,000 and elapsed=4,000 gives "9996000". If the
            // clock is not ahead of elapsed time, it is "".
            boolean bootMarkValid = elapsedRealtime >= 0 && currentTimeMillis > elapsedRealtime;
            staticInfo.put("boot_mark", bootMarkValid
                ? String.valueOf(currentTimeMillis - elapsedRealtime)
                : "");

            // update_mark uses the modification time of build.prop if it is positive, otherwise
            // Build.TIME if that is positive, otherwise "".
            String updateMark = "";
            try {
                File buildProp = new File("/system/build.prop");
                long lastModified = buildProp.lastModified();
                if (lastModified > 0) {
                    updateMark = String.valueOf(lastModified);
                }
            } catch (SecurityException e) {
                updateMark = "";
            }
            if (updateMark.isEmpty() && Build.TIME > 0) {
                updateMark = String.valueOf(Build.TIME);
            }
            staticInfo.put("update_mark", updateMark)
                .put("android_api_version", Build.VERSION.SDK_INT);

            int cpuCount;
            try {
                File cpuDir = new File("/sys/devices/system/cpu/");
                // Counts the entries in the cpu directory that CpuFileFilter accepts. A null or
                // empty listing, or any exception, falls back to availableProcessors().
                File[] cpuInfo = cpuDir.listFiles(new CpuFileFilter());
                cpuCount = cpuInfo != null && cpuInfo.length != 0
                    ? cpuInfo.length
                    : Runtime.getRuntime().availableProcessors();
            } catch (Throwable ignored) {
                cpuCount = Runtime.getRuntime().availableProcessors();
            }
            staticInfo.put("cpu_count", cpuCount)
                .put("system_disk_size", diskSizes[1])
                .put("system_memory_size", memorySizes[0]);

            String packageName = "";
            try {
                packageName = nonEmptyOrDefault(appContext.getPackageName(), "");
            } catch (Throwable ignored) {
                packageName = "";
            }
            // runtime_environment uses the same sandbox-property rule as the dynamic snapshot. The
            // SDK version values match those in buildSdkInfoMap.
            staticInfo.put("package_name", packageName)
                .put("app_version", getAppVersion(appContext))
                .put("app_sha1", getAppSha1(appContext))
                .put("process_name", getProcessName(appContext))
                .put("runtime_environment",
                    System.getProperties().get("flag_running_in_sandbox") != null ? 1 : 0)
                .put("sdk_version_code", 50301008)
                .put("sdk_version_name", "5.3.1.8");
            return staticInfo;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    public static HashMap<String, Object> buildSdkInfoMap(Context context) {
        HashMap<String, Object> sdkInfo = new HashMap<>();

        // The context is dereferenced with no null check, so this method needs a non-null context,
        // unlike the collectors above.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }

        // The process name is read once and written under both process_name and
        // current_process_name.
        String processName = getProcessName(context);

        sdkInfo.put("sdk_version", "5.3.1.8");
        sdkInfo.put("sdk_version_code", 50301008);
        sdkInfo.put("os_type", 1);
        String packageName = "";
        try {
            packageName = nonEmptyOrDefault(context.getPackageName(), "");
        } catch (Throwable ignored) {
            packageName = "";
        }
        sdkInfo.put("app_package", packageName);
        sdkInfo.put("app_version", getAppVersion(context));

        // First install time: cached on the provider, otherwise read from its preferences.
        IdProvider idProvider = IdProvider.getInstance(context);
        // This is a double-checked read. The unlocked read returns a value already on the
        // provider. Otherwise the check is repeated under the provider's lock before falling back
        // to the "fInstall" preference.
        long firstInstallTime;
        if (idProvider.firstInstallTime != null) {
            firstInstallTime = idProvider.firstInstallTime;
        } else {
            synchronized (idProvider.lock) {
                if (idProvider.firstInstallTime != null) {
                    firstInstallTime = idProvider.firstInstallTime;
                } else if (idProvider.context != null) {
                    try {
                        SharedPreferences preferences =
                            idProvider.context.getSharedPreferences("tapad_device_info", 0);
                        firstInstallTime = preferences.getLong("fInstall", 0L);
                        // A stored 0 means the key is absent. getAppInstallId is called, and the
                        // key is read again with the current time as its default. The result is
                        // then kept on the provider.
                        if (firstInstallTime == 0L) {
                            idProvider.getAppInstallId();
                            firstInstallTime = preferences.getLong("fInstall", System.currentTimeMillis());
                        }
                        idProvider.firstInstallTime = firstInstallTime;
                    } catch (Throwable ignored) {
                        // The value is not stored on failure, or when the provider has no context,
                        // so a later call tries again.
                        firstInstallTime = 0L;
                    }
                } else {
                    firstInstallTime = 0L;
                }
            }
        }
        sdkInfo.put("sdk_first_install_time", firstInstallTime);
        // These Build values are put as they are, without nonEmptyOrDefault, so a null entry stays
        // null in the map.
        sdkInfo.put("device_brand", Build.BRAND);
        sdkInfo.put("device_manufacturer", Build.MANUFACTURER);
        sdkInfo.put("device_model", Build.MODEL);
        sdkInfo.put("os_version", Build.VERSION.RELEASE);
        sdkInfo.put("android_api_version", Build.VERSION.SDK_INT);
        sdkInfo.put("process_name", processName);
        sdkInfo.put("current_process_name", processName);
        sdkInfo.put("process_id", Process.myPid());

        return sdkInfo;
    }

    /**
     * App 当前版本号（versionName）；查不到返回空串。
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return info == null ? "" : nonEmptyOrDefault(info.versionName, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * App 签名 SHA-1：大写十六进制、冒号分隔。进程内读一次后缓存。读取失败返回空串。
     */
    public static String getAppSha1(Context context) {
        // The volatile field allows a lock-free fast path. The class lock plus a re-check ensures
        // the digest is computed at most once per process.
        String cached = appSha1;
        if (cached != null) {
            return cached;
        }
        synchronized (DeviceInfoCollector.class) {
            if (appSha1 != null) {
                return appSha1;
            }
            try {
                PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo == null ? null : packageInfo.signatures;
                if (signatures != null && signatures.length != 0) {
                    // Only the first signature is hashed.
                    byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
                    // Exact capacity: a 20-byte SHA-1 digest needs 2 hex chars per byte plus 19
                    // colons, which is 59 = 20*3-1.
                    StringBuilder sb = new StringBuilder(digest.length * 3 - 1);
                    final String hex = "0123456789ABCDEF";
                    for (int i = 0; i < digest.length; i++) {
                        if (i > 0) {
                            sb.append(':');
                        }
                        int b = digest[i] & 0xFF;
                        // High nibble then low nibble. For example, byte 0xA7 gives b=167,
                        // 167>>>4=10 gives "A", and 167&0x0F=7 gives "7".
                        sb.append(hex.charAt(b >>> 4)).append(hex.charAt(b & 0x0F));
                    }
                    appSha1 = sb.toString();
                    return appSha1;
                }
            } catch (Throwable ignored) {
                // fall through to empty fingerprint
            }
            // Failure or missing signatures are also cached as "", so later calls return ""
            // without retrying.
            appSha1 = "";
            return "";
        }
    }

    /**
     * Reads only the stored copy and never queries the system setting. It is cached on
     * provider.androidId under the provider's lock with a double check. A null stored value leaves
     * the field null, so the next call reads storage again.
     */
    public static String getStoredAndroidId(Context context, boolean canUseAndroidId) {
        if (!ConsentManager.isAndroidIdAllowed(canUseAndroidId)) {
            return "";
        }
        try {
            AdIdentifierProvider provider = AdIdentifierProvider.getInstance(context);
            String androidId;
            if (provider.androidId != null) {
                androidId = provider.androidId;
            } else {
                synchronized (provider.lock) {
                    if (provider.androidId != null) {
                        androidId = provider.androidId;
                    } else {
                        androidId = provider.androidId = provider.getStoredValue("deviceInfo_android_id");
                    }
                }
            }
            return nonEmptyOrDefault(androidId, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Needs both caller consent and canUseAndroidId(). A null result becomes "".
     */
    public static String getAndroidIdCached(Context context, boolean canUseAndroidId) {
        // Both consent checks are passed to the cache as one predicate, and readAndroidId is the
        // loader.
        return nonEmptyOrDefault((String) androidIdCache.get(
            () -> ConsentManager.isAndroidIdAllowed(canUseAndroidId) && ConsentManager.canUseAndroidId(),
            ConsentManager.getPolicyVersion(),
            () -> readAndroidId(context)), "");
    }

    /**
     * Reads ANDROID_ID from Settings.Secure and returns it whatever the consent state. Consent
     * only decides whether it is stored through the provider.
     */
    public static String readAndroidId(Context context) {
        AdIdentifierProvider provider = AdIdentifierProvider.getInstance(context);
        String androidId = nonEmptyOrDefault(Settings.Secure.getString(
            context.getContentResolver(), Settings.Secure.ANDROID_ID), "");
        if (!androidId.isEmpty() && ConsentManager.canUseAndroidId()) {
            if (!TextUtils.isEmpty(androidId)) {
                synchronized (provider.lock) {
                    // The in-memory field is updated only when the store succeeds. After a failed
                    // store, getStoredAndroidId keeps reading from storage.
                    if (provider.storeValue("deviceInfo_android_id", androidId)) {
                        provider.androidId = androidId;
                    }
                    return androidId;
                }
            }
        }
        return androidId;
    }

    /**
     * Behind the permission gate, the stored encrypted serial is decrypted once under the
     * provider's lock and kept in provider.serial. When nothing is stored or decryption returns
     * null, "" is cached, so storage is not read again in this process.
     */
    public static String getSerial(Context context, boolean canUsePhoneState) {
        if (!hasPhoneStatePermission(context, canUsePhoneState)) {
            return "";
        }
        AdIdentifierProvider provider = AdIdentifierProvider.getInstance(context);
        synchronized (provider.lock) {
            if (provider.serial == null) {
                // The stored serial is encrypted with a key derived from the package name.
                String encrypted = provider.getStoredValue("deviceInfo_serial_encrypted");
                String serial;
                if (TextUtils.isEmpty(encrypted)) {
                    serial = "";
                } else {
                    Context providerContext = provider.context;
                    // A null provider context passes a null key to decrypt.
                    serial = CryptoUtils.decrypt(encrypted,
                        providerContext == null ? null : CryptoUtils.deriveKey(providerContext.getPackageName()));
                }
                provider.serial = serial == null ? "" : serial;
            }
            return provider.serial;
        }
    }

    public static boolean hasPhoneStatePermission(Context context, boolean canUsePhoneState) {
        if (!canUsePhoneState) {
            return false;
        }
        // API 29 and above check READ_PRIVILEGED_PHONE_STATE; older versions check
        // READ_PHONE_STATE. The caller's flag must be true first.
        String permission = Build.VERSION.SDK_INT >= 29
            ? "android.permission.READ_PRIVILEGED_PHONE_STATE"
            : Manifest.permission.READ_PHONE_STATE;
        try {
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries three sources in order: Application.getProcessName() on API 28+, then the
     * running-process entry whose pid matches, then ApplicationInfo.processName. On API 28+ an
     * empty name returns "" at once and skips the later sources.
     */
    public static String getProcessName(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return nonEmptyOrDefault(Application.getProcessName(), "");
            }

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos =
                activityManager == null ? null : activityManager.getRunningAppProcesses();
            if (processInfos != null) {
                int myPid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                    if (processInfo != null && processInfo.pid == myPid) {
                        return nonEmptyOrDefault(processInfo.processName, "");
                    }
                }
            }
        } catch (Throwable ignored) {
            // fall back to ApplicationInfo.processName below
        }

        try {
            return nonEmptyOrDefault(context.getApplicationInfo().processName, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * With OAID consent, the provider is started and resultFuture.get() is called before the value
     * is read. Without consent, provider.getOaid() is still returned as is. Any exception gives
     * "".
     */
    public static String getOaid() {
        try {
            OaidProvider provider = OaidManager.provider;
            if (ConsentManager.canUseOaid()) {
                provider.ensureStarted();
                // Reads the pending OAID result before taking the value.
                provider.resultFuture.get();
            }
            return nonEmptyOrDefault(provider.getOaid(), "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The manufacturer name is reported only with OAID consent; otherwise it is "".
     */
    public static String getOaidManufacturer() {
        try {
            OaidProvider provider = OaidManager.provider;
            return nonEmptyOrDefault(!ConsentManager.canUseOaid() ? "" : provider.manufacturerInfo.getName(), "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reflectively calls the static getCurrentProfile() and then toJsonString() on the result, and
     * reads "openid". If the class is missing, the profile is null or openid is empty, it reads
     * the "taptap_account" JSON from preferences instead. An empty stored string fails to parse,
     * which gives "".
     */
    public static String getTapOpenId(Context context) {
        try {
            Class<?> profileClass = Class.forName("com.taptap.sdk.Profile");
            Method getCurrentProfile = profileClass.getDeclaredMethod("getCurrentProfile");
            getCurrentProfile.setAccessible(true);
            Object profile = getCurrentProfile.invoke(null);
            if (profile != null) {
                Method toJsonString = profileClass.getDeclaredMethod("toJsonString");
                toJsonString.setAccessible(true);
                Object profileJson = toJsonString.invoke(profile);
                if (profileJson instanceof String) {
                    String openId = nonEmptyOrDefault(
                        new JSONObject((String) profileJson).optString("openid", ""), "");
                    if (!openId.isEmpty()) {
                        return openId;
                    }
                }
            }
        } catch (Throwable ignored) {
            // 第三方 TapTap SDK 为可选依赖，缺失或版本不一致时使用 SharedPreferences 兜底。
        }

        try {
            SharedPreferences preferences = context.getSharedPreferences("taptap_sharepreference", Context.MODE_PRIVATE);
            String taptapAccount = preferences.getString("taptap_account", "");
            String openId = new JSONObject(taptapAccount).optString("openid", "");
            return nonEmptyOrDefault(openId, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns {available, total} in bytes for the data partition, computed as block count times
     * block size. Negatives are clamped to 0, and zeros are returned on failure.
     */
    public static long[] getDiskSizes() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            long block = statFs.getBlockSizeLong();
            long available = statFs.getAvailableBlocksLong() * block;
            long total = statFs.getBlockCountLong() * block;
            return new long[]{Math.max(0L, available), Math.max(0L, total)};
        } catch (Throwable ignored) {
            return new long[]{0L, 0L};
        }
    }

    /**
     * Returns {total, available}, the opposite order to getDiskSizes.
     */
    public static long[] getMemorySizes(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return new long[]{0L, 0L};
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            return new long[]{Math.max(0L, memoryInfo.totalMem), Math.max(0L, memoryInfo.availMem)};
        } catch (Throwable ignored) {
            return new long[]{0L, 0L};
        }
    }

    /**
     * A device is a tablet if its screen layout is LARGE or above, or its diagonal is at least 7
     * inches. For example, 1200x1920 px at 213 dpi gives 5.63 x 9.01 inches, a diagonal of about
     * 10.6 inches, so it is a tablet.
     */
    private static boolean isTabletDevice(Context context) {
        try {
            if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                return true;
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Zero or negative dpi would make the inch sizes meaningless, so such a device counts
            // as not a tablet.
            if (metrics.xdpi <= 0 || metrics.ydpi <= 0) {
                return false;
            }
            double widthInches = metrics.widthPixels / metrics.xdpi;
            double heightInches = metrics.heightPixels / metrics.ydpi;
            return Math.sqrt(widthInches * widthInches + heightInches * heightInches) >= 7.0D;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String nonEmptyOrDefault(String value, String defaultValue) {
        // Both null and "" give the default. Whitespace-only strings are kept.
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    public static Integer getWxInstalledState(Context context) {
        int state = 0;
        try {
            // An exception while checking counts as not installed, which is 0.
            state = TapAdWXUtils.isWxInstalled(context) ? 1 : 0;
        } catch (Throwable ignored) {
        }
        return state;
    }
}
