/*
 * Builds a device profile from Build constants, system properties, known file paths, running
 * service properties and installed packages, then hands it to SADeviceProfileClassifier for the
 * allow or deny result. classify fills the Build fields and the four qemu and bridge properties
 * first, then runs the four collectors, each of which writes its own fields or lists. Probe
 * failures are caught one by one, so a hidden API or a denied lookup leaves a field empty or a
 * list shorter instead of aborting. getBlockReason reduces the result to a string that is empty
 * when the device is allowed.
 */
package com.obnevio.stoneage.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Collects signals and delegates the allow/deny decision to SADeviceProfileClassifier.
 */
public final class SADeviceEnvironment {
    /**
     * Paths whose existence alone is recorded in knownEmulatorFiles.
     */
    private static final String[] emulatorFilePaths = new String[] {
        "/dev/qemu_pipe",
        "/dev/socket/qemud",
        "/dev/socket/genyd",
        "/dev/socket/baseband_genyd",
        "/system/bin/qemu-props",
        "/system/bin/androVM-prop",
        "/system/bin/vbox86-prop",
        "/system/bin/ldinit",
        "/system/bin/ldmountsf",
        "/system/bin/ldmountsd",
        "/system/bin/nox-prop",
        "/system/bin/ttVM-prop",
        "/system/bin/microvirt-prop",
        "/system/lib/libc_malloc_debug_qemu.so",
        "/system/lib/libdroid4x.so",
        "/sys/qemu_trace",
        "/data/.bluestacks.prop",
        "/data/bluestacks.prop"
    };

    /**
     * Service properties recorded only while their value is "running" or "restarting", compared
     * ignoring case.
     */
    private static final String[] emulatorServiceProps = new String[] {
        "init.svc.ldinit",
        "init.svc.nox",
        "init.svc.nox-prop",
        "init.svc.vbox86-setup",
        "init.svc.vbox86setup",
        "init.svc.microvirtd",
        "init.svc.genyd",
        "init.svc.ttVM"
    };

    /**
     * Package names recorded when a lookup for them succeeds.
     */
    private static final String[] emulatorPackages = new String[] {
        "com.ldmnq.launcher3",
        "com.android.ld.appstore",
        "com.bluestacks.home",
        "com.bluestacks.settings",
        "com.bluestacks.appmart",
        "com.bignox.launcher",
        "com.bignox.app.store",
        "com.bignox.appcenter",
        "com.microvirt.launcher2",
        "com.microvirt.guide",
        "com.microvirt.market",
        "com.genymotion.superuser",
        "com.netease.mumu.launcher"
    };

    /**
     * Returns early when the context or package manager is null, leaving the feature flags at the
     * Profile's defaults.
     */
    private static void applyFeatures(Context context, SADeviceProfileClassifier.Profile profile) {
        if (context == null) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return;
        }
        profile.hasTelephony = hasFeature(packageManager, PackageManager.FEATURE_TELEPHONY);
        profile.hasTouchscreen = hasFeature(packageManager, PackageManager.FEATURE_TOUCHSCREEN);
        // A camera counts if either the any-camera feature or the plain camera feature is
        // reported.
        profile.hasCamera = hasFeature(packageManager, PackageManager.FEATURE_CAMERA_ANY)
            || hasFeature(packageManager, PackageManager.FEATURE_CAMERA);
        profile.hasAccelerometer = hasFeature(packageManager, PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        profile.hasGyroscope = hasFeature(packageManager, PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    private static void collectEmulatorFiles(SADeviceProfileClassifier.Profile profile) {
        for (String path : emulatorFilePaths) {
            // A SecurityException skips just that path, so the remaining paths are still checked.
            try {
                if (new File(path).exists()) {
                    profile.knownEmulatorFiles.add(path);
                }
            } catch (SecurityException ignored) {
            }
        }
    }

    private static void collectEmulatorPackages(Context context, SADeviceProfileClassifier.Profile profile) {
        if (context == null || context.getPackageManager() == null) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : emulatorPackages) {
            try {
                // The package is recorded only if this call returns; NameNotFoundException or any
                // other runtime error leaves it out.
                packageManager.getApplicationInfo(packageName, 0);
                profile.knownEmulatorPackages.add(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Gathers Build fields, filesystem paths, system properties, and installed emulator apps,
     * then classifies.
     */
    public static SADeviceProfileClassifier.Result classify(Context context) {
        SADeviceProfileClassifier.Profile profile = new SADeviceProfileClassifier.Profile();
        // Null Build fields become empty strings, so every string field set here is non-null.
        profile.manufacturer = defaultEmpty(Build.MANUFACTURER);
        profile.brand = defaultEmpty(Build.BRAND);
        profile.model = defaultEmpty(Build.MODEL);
        profile.product = defaultEmpty(Build.PRODUCT);
        profile.device = defaultEmpty(Build.DEVICE);
        profile.hardware = defaultEmpty(Build.HARDWARE);
        profile.board = defaultEmpty(Build.BOARD);
        profile.fingerprint = defaultEmpty(Build.FINGERPRINT);
        profile.host = defaultEmpty(Build.HOST);
        profile.tags = defaultEmpty(Build.TAGS);
        profile.cpuAbi = defaultEmpty(Build.CPU_ABI);
        // For example {"arm64-v8a", null, "armeabi-v7a"} becomes "arm64-v8a,armeabi-v7a".
        profile.cpuAbiList = joinAbis(Build.SUPPORTED_ABIS);

        profile.kernelQemu = readSystemProperty("ro.kernel.qemu");
        profile.bootQemu = readSystemProperty("ro.boot.qemu");
        profile.qemudState = readSystemProperty("init.svc.qemud");
        profile.nativeBridge = readSystemProperty("ro.dalvik.vm.native.bridge");

        collectEmulatorFiles(profile);
        collectEmulatorServices(profile);
        collectEmulatorPackages(context, profile);
        applyFeatures(context, profile);

        return SADeviceProfileClassifier.classify(profile);
    }

    private static void collectEmulatorServices(SADeviceProfileClassifier.Profile profile) {
        for (String serviceProp : emulatorServiceProps) {
            String value = readSystemProperty(serviceProp);
            // readSystemProperty never returns null, so these comparisons need no null check.
            if ("running".equalsIgnoreCase(value) || "restarting".equalsIgnoreCase(value)) {
                profile.knownEmulatorServices.add(serviceProp);
            }
        }
    }

    private static boolean hasFeature(PackageManager packageManager, String feature) {
        try {
            return packageManager.hasSystemFeature(feature);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static String joinAbis(String[] abis) {
        if (abis == null || abis.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String abi : abis) {
            // Null and empty entries are skipped, so no empty item or doubled comma is produced.
            if (abi == null || abi.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(abi);
        }
        return builder.toString();
    }

    /**
     * Reads a property through System.getProperty first, then falls back to
     * hidden SystemProperties.get(String, String).
     */
    private static String readSystemProperty(String name) {
        // A non-empty answer from System.getProperty is used as is; an empty one counts as unset
        // and triggers the reflective lookup.
        String value = "";
        try {
            value = System.getProperty(name, "");
        } catch (Throwable ignored) {
        }
        if (!value.isEmpty()) {
            return value;
        }

        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // get is a static method, so it is invoked with a null receiver; a missing class,
            // denied access or any other Throwable ends in "".
            Object propertyValue = get.invoke(null, name, "");
            return propertyValue == null ? "" : propertyValue.toString();
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Returns "" when the device is allowed and the classifier's description when it is blocked;
     * SADeviceGateActivity relies on exactly this difference.
     */
    public static String getBlockReason(Context context) {
        SADeviceProfileClassifier.Result result = classify(context);
        return result.blocked ? result.describe() : "";
    }

    private static String defaultEmpty(String value) {
        return value == null ? "" : value;
    }
}
