/*
 * Plain JUnit tests of SADeviceProfileClassifier.classify on hand-built Profile objects, without
 * an Android runtime. phone() is a baseline that raises no signal, and each test changes a few
 * fields to check which signals appear, their order, the soft score, the block decision and the
 * "reason;score=N;signals=..." text from describe. Hard signals block outright, while soft signals
 * add to a score that blocks from a threshold.
 */
package com.obnevio.stoneage.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevio.stoneage.security.SADeviceProfileClassifier.Profile;
import com.obnevio.stoneage.security.SADeviceProfileClassifier.Result;

import java.util.Arrays;

import org.junit.Test;

public class DeviceProfileClassifierTest {
    /**
     * The baseline classifies as ALLOW_PHYSICAL_DEVICE with an empty describe, so any signal in a
     * test comes from the fields it changes.
     */
    private static Profile phone() {
        Profile profile = new Profile();
        profile.manufacturer = "samsung";
        profile.brand = "samsung";
        profile.model = "SM-S918N";
        profile.product = "dm3qksx";
        profile.device = "dm3q";
        profile.hardware = "qcom";
        profile.fingerprint = "samsung/dm3qksx/dm3q:14/UP1A/S918NKSU:user/release-keys";
        profile.tags = "release-keys";
        profile.cpuAbi = "arm64-v8a";
        profile.hasTelephony = true;
        profile.hasTouchscreen = true;
        profile.hasCamera = true;
        profile.hasAccelerometer = true;
        profile.hasGyroscope = true;
        return profile;
    }

    @Test
    public void hardSignalsBlockOutrightInTheOrderTheyRan() {
        Profile profile = phone();
        profile.model = "Nox Emulator";
        profile.hardware = "ranchu";
        // Surrounding spaces and upper case still count for bootQemu, while the blank emulator
        // file entry adds no signal.
        profile.bootQemu = " TRUE ";
        profile.nativeBridge = "libnb.so";
        profile.knownEmulatorFiles.add("  ");
        profile.knownEmulatorPackages.add("com.bignox.launcher");
        profile.hasGyroscope = false;
        // Signals come in the classifier's own check order, not the order the fields were set, and
        // reasonCode is the first hard signal; the missing gyroscope alone makes score=1.
        Result result = SADeviceProfileClassifier.classify(profile);

        assertTrue(result.blocked && result.hardBlocked);
        assertEquals("HARD_RO_BOOT_QEMU;score=1;signals=HARD_RO_BOOT_QEMU,HARD_MODEL_EMULATOR,"
            + "HARD_HARDWARE_RANCHU,HARD_EMULATOR_PACKAGE,HARD_LD_NATIVE_BRIDGE,SOFT_NO_GYROSCOPE",
            result.describe());
    }

    @Test
    public void softSignalsBlockFromTheThreshold() {
        Result physical = SADeviceProfileClassifier.classify(phone());
        assertFalse(physical.blocked);
        assertEquals("ALLOW_PHYSICAL_DEVICE", physical.reasonCode);
        assertEquals("", physical.describe());

        // No touchscreen, an x86 ABI in the list, test keys, no telephony and no camera give six
        // fewer than... rather five soft signals scoring 8, which does not block.
        Profile profile = phone();
        profile.hasTouchscreen = false;
        profile.cpuAbiList = "x86_64,arm64-v8a";
        // Tags holding both dev-keys and test-keys produce SOFT_TEST_KEYS only, not SOFT_DEV_KEYS.
        profile.tags = "dev-keys,test-keys";
        profile.hasTelephony = false;
        profile.hasCamera = false;
        Result eight = SADeviceProfileClassifier.classify(profile);
        assertEquals(8, eight.softScore);
        assertFalse(eight.blocked);

        // Adding the missing gyroscope (weight 1) raises the score from 8 to 9, which blocks with
        // SOFT_SCORE_THRESHOLD.
        profile.hasGyroscope = false;
        assertEquals("SOFT_SCORE_THRESHOLD;score=9;signals=SOFT_X86_ABI,SOFT_TEST_KEYS,SOFT_NO_TELEPHONY,"
            + "SOFT_NO_TOUCHSCREEN,SOFT_NO_CAMERA,SOFT_NO_GYROSCOPE",
            SADeviceProfileClassifier.classify(profile).describe());
    }

    @Test
    public void softSignalsWeighMissingAndGenericValues() {
        Profile profile = phone();
        // A generic fingerprint, an empty ABI and the values " Unknown " and "NULL" count as
        // generic or missing, giving five signals with a total score of 6.
        profile.fingerprint = "generic/sdk/generic:user/dev-keys";
        profile.cpuAbi = "";
        profile.model = " Unknown ";
        profile.manufacturer = "NULL";
        Result result = SADeviceProfileClassifier.classify(profile);
        assertEquals(Arrays.asList("SOFT_GENERIC_BUILD_PROFILE", "SOFT_MISSING_ABI", "SOFT_DEV_KEYS",
            "SOFT_MISSING_MODEL", "SOFT_MISSING_MANUFACTURER"), result.signals);
        assertEquals(6, result.softScore);

        // A null profile is treated as missing everything: soft-blocked with score 11 and no hard
        // signal.
        Result empty = SADeviceProfileClassifier.classify(null);
        assertTrue(empty.blocked && !empty.hardBlocked);
        assertEquals(11, empty.softScore);
    }
}
