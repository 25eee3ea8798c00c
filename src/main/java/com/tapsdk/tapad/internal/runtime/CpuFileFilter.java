package com.tapsdk.tapad.internal.runtime;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the per-core entries of /sys/devices/system/cpu ("cpu0", "cpu1", ...), not "cpufreq"
 * or "cpuidle".
 */
public final class CpuFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        String name = file.getName();
        if (name.length() <= 3 || !name.startsWith("cpu")) {
            return false;
        }
        for (int i = 3; i < name.length(); i++) {
            if (!Character.isDigit(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
