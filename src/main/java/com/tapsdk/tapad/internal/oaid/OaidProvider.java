package com.tapsdk.tapad.internal.oaid;

import android.content.Context;
import android.os.Build;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.utils.TaskExecutor;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Looks up the device's OAID once per process. Callers check OAID consent before starting it;
 * init only records the context.
 */
public final class OaidProvider {
    /** The device maker, which decides where the OAID is looked up. */
    public static final class Manufacturer {
        public final String name;

        public Manufacturer(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public final Manufacturer manufacturerInfo = new Manufacturer(
            Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
    public final AtomicBoolean started = new AtomicBoolean();
    /** Done once the lookup has run; readers wait on it. */
    public final FutureTask<OaidResult> resultFuture = new FutureTask<>(this::lookup);

    public volatile Context context;
    public volatile boolean canUsePhoneState;
    public volatile String oaid;

    /** Recorded for the lookup; no vendor lookup written so far needs the phone state. */
    public void setCanUsePhoneState(boolean canUsePhoneState) {
        this.canUsePhoneState = canUsePhoneState;
    }

    public void init(TapAdCustomController controller, Context context) {
        if (context != null && this.context == null) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }
    }

    /** Starts the lookup the first time; if the executor refuses it, runs it here so no reader waits forever. */
    public void ensureStarted() {
        if (started.compareAndSet(false, true) && !TaskExecutor.execute(resultFuture)) {
            resultFuture.run();
        }
    }

    /** "" until a lookup has found one. */
    public String getOaid() {
        String value = oaid;
        return value == null ? "" : value;
    }

    public OaidResult lookup() {
        String found = "";
        Context ctx = context;
        if (ctx != null && "xiaomi".equalsIgnoreCase(manufacturerInfo.getName())) {
            // MIUI exposes the OAID through a system class found by reflection.
            try {
                Class<?> idProvider = Class.forName("com.android.id.impl.IdProviderImpl");
                Method getOaid = idProvider.getMethod("getOAID", Context.class);
                Object value = getOaid.invoke(idProvider.newInstance(), ctx);
                if (value instanceof String) {
                    found = (String) value;
                }
            } catch (Throwable ignored) {
                // Not MIUI after all, or a build without the class: no OAID.
            }
        }
        oaid = found;
        return new OaidResult(found);
    }
}
