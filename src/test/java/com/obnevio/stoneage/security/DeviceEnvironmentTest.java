/*
 * Robolectric tests for SADeviceEnvironment, which collects a device profile from the package
 * manager's features and installed packages and from system properties, and hands it to
 * SADeviceProfileClassifier. The test sets the properties with System.setProperty and the
 * classification picks them up; @After clears both so later tests start without them.
 * getBlockReason returns the empty string for an allowed device and otherwise the
 * "code;score=N;signals=..." text.
 */
package com.obnevio.stoneage.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceEnvironmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearProperties() {
        System.clearProperty("ro.kernel.qemu");
        System.clearProperty("init.svc.nox");
    }

    @Test
    public void environmentSignalsBecomeTheProfile() {
        // The default Robolectric device lacks telephony, camera, accelerometer and gyroscope,
        // which give four soft signals that still do not block.
        assertEquals("", SADeviceEnvironment.getBlockReason(app));
        assertEquals(Arrays.asList("SOFT_NO_TELEPHONY", "SOFT_NO_CAMERA", "SOFT_NO_ACCELEROMETER",
            "SOFT_NO_GYROSCOPE"), SADeviceEnvironment.classify(app).signals);

        PackageManager packageManager = app.getPackageManager();
        for (String feature : new String[] {PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_CAMERA,
            PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_GYROSCOPE}) {
            shadowOf(packageManager).setSystemFeature(feature, true);
        }
        // Once all four features are reported, no soft signal remains and the score is 0.
        assertEquals(0, SADeviceEnvironment.classify(app).softScore);

        PackageInfo emulatorApp = new PackageInfo();
        emulatorApp.packageName = "com.bluestacks.home";
        shadowOf(packageManager).installPackage(emulatorApp);
        // An installed package named "com.bluestacks.home" is enough for a hard block, and the
        // soft score stays 0.
        assertEquals("HARD_EMULATOR_PACKAGE;score=0;signals=HARD_EMULATOR_PACKAGE",
            SADeviceEnvironment.getBlockReason(app));

        System.setProperty("init.svc.nox", "Restarting");
        System.setProperty("ro.kernel.qemu", "1");
        SADeviceProfileClassifier.Result result = SADeviceEnvironment.classify(app);
        assertTrue(result.hardBlocked);
        // reasonCode is the first hard signal in the list, and signals lists the property checks
        // before the package check.
        assertEquals("HARD_RO_KERNEL_QEMU", result.reasonCode);
        assertEquals(Arrays.asList("HARD_RO_KERNEL_QEMU", "HARD_EMULATOR_SERVICE", "HARD_EMULATOR_PACKAGE"),
            result.signals);

        // "Restarting" counted as a running emulator service but "stopped" does not.
        System.setProperty("init.svc.nox", "stopped");
        assertFalse(SADeviceEnvironment.classify(app).signals.contains("HARD_EMULATOR_SERVICE"));
    }
}
