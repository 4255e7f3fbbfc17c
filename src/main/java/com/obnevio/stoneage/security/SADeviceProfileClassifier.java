/*
 * Decides whether an Android device profile looks like an emulator and whether to block it.
 * classify reads one Profile and gathers two kinds of named signals. Hard signals come from system
 * flags, emulator marker substrings in build fields, non-blank entries in the file, service and
 * package lists, and the native bridge value. Soft signals are weighted and summed into a score,
 * covering a generic build, the ABI, the signing keys, missing identifiers and absent hardware
 * features. The immutable Result lists the hard signals before the soft ones, and describe renders
 * a blocked result as one line of text.
 */
package com.obnevio.stoneage.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class SADeviceProfileClassifier {
    /**
     * With no hard signal, a soft score at or above this blocks. For example, no touchscreen (2),
     * x86 ABI (2), test-keys (2), no telephony (1), no camera (1) and no gyroscope (1) give 9,
     * which is blocked.
     */
    public static final int SOFT_BLOCK_THRESHOLD = 9;

    /**
     * Lowercase substrings checked against trimmed, lowercased build values. Order matters,
     * because addHardMatch stops at the first marker contained in a value.
     */
    private static final String[] emulatorMarkers = new String[]{"android sdk built for", "sdk_gphone", "google_sdk", "emulator", "genymotion", "bluestacks", "blue stacks", "bst-", "nox", "ldplayer", "ld player", "leidian", "xuanzhi", "lcplayer", "lc player", "memu", "microvirt", "vbox", "virtualbox", "droid4x", "andywin", "windroy", "koplayer", "ttvm", "goldfish", "ranchu"};

    /**
     * Adds at most one signal per field, named from the tag and the first matching marker. For
     * example, a model of "sdk_gphone64_x86" gives HARD_MODEL_SDK_GPHONE. A null or blank value
     * matches nothing.
     */
    private static void addHardMatch(Set<String> hardSignals, String tag, String value) {
        String normalizedValue = normalize(value);
        for(String marker : emulatorMarkers) {
            if (normalizedValue.contains(marker)) {
                hardSignals.add("HARD_" + tag + "_" + toSignalToken(marker));
                break;
            }
        }
    }

    /**
     * Package-level entry used by Result.describe to render its signal list.
     */
    static String joinSignals(List<String> signals) {
        return joinWithComma(signals);
    }

    /**
     * Null, blank, "unknown" and "null" count as missing in any letter case and with surrounding
     * spaces.
     */
    private static boolean isMissingValue(String value) {
        String normalizedValue = normalize(value);
        return normalizedValue.isEmpty() || normalizedValue.equals("unknown") || normalizedValue.equals("null");
    }

    // Any hard signal blocks outright; otherwise soft signals add up to a score checked against the threshold.
    public static Result classify(Profile profile) {
        // A null profile is scored as a default Profile. Every string is empty and every has* flag
        // is false, so it collects missing ABI (1), missing fingerprint (1), missing model,
        // hardware and manufacturer (3) and the five absent features (6), for a score of 11 and a
        // soft block.
        if (profile == null) {
            profile = new Profile();
        }

        // Insertion-ordered sets drop a repeated signal name and keep the order in which checks
        // ran, and that order decides the reason code later.
        Set<String> hardSignals = new LinkedHashSet<>();
        Set<String> softSignals = new LinkedHashSet<>();
        if (isTruthyFlag(profile.kernelQemu)) {
            hardSignals.add("HARD_RO_KERNEL_QEMU");
        }

        if (isTruthyFlag(profile.bootQemu)) {
            hardSignals.add("HARD_RO_BOOT_QEMU");
        }

        if (isRunningState(profile.qemudState)) {
            hardSignals.add("HARD_QEMUD_RUNNING");
        }

        addHardMatch(hardSignals, "MANUFACTURER", profile.manufacturer);
        addHardMatch(hardSignals, "BRAND", profile.brand);
        addHardMatch(hardSignals, "MODEL", profile.model);
        addHardMatch(hardSignals, "PRODUCT", profile.product);
        addHardMatch(hardSignals, "DEVICE", profile.device);
        addHardMatch(hardSignals, "HARDWARE", profile.hardware);
        addHardMatch(hardSignals, "BOARD", profile.board);
        addHardMatch(hardSignals, "FINGERPRINT", profile.fingerprint);
        addHardMatch(hardSignals, "HOST", profile.host);
        String fingerprint = normalize(profile.fingerprint);
        String tags = normalize(profile.tags);
        String brand = normalize(profile.brand);
        String product = normalize(profile.product);
        String device = normalize(profile.device);
        int softScore = 0;
        // Any one of these generic build traits adds a single signal. The score is still zero
        // here, so assigning 2 is the same as adding it.
        if (fingerprint.startsWith("generic/") || fingerprint.startsWith("unknown/") || brand.equals("generic") || product.equals("sdk") || product.startsWith("sdk_") || device.equals("generic")) {
            softSignals.add("SOFT_GENERIC_BUILD_PROFILE");
            softScore = 2;
        }

        // The two ABI fields are joined with a comma. When both are empty the result is just ",",
        // which the next test treats as missing.
        String abis = normalize(profile.cpuAbi + "," + profile.cpuAbiList);
        boolean x86Abi = abis.contains("x86") || abis.contains("i686");
        // The missing-ABI case wins over the x86 case because of the else-if, so at most one ABI
        // signal is added.
        if (abis.replace(",", "").isEmpty()) {
            ++softScore;
            softSignals.add("SOFT_MISSING_ABI");
        } else if (x86Abi) {
            softScore += 2;
            softSignals.add("SOFT_X86_ABI");
        }

        // Any entry that is not blank after trimming raises one hard signal for the list, however
        // many entries it holds.
        for(String file : profile.knownEmulatorFiles) {
            if (!normalize(file).isEmpty()) {
                hardSignals.add("HARD_EMULATOR_FILE");
                break;
            }
        }

        for(String service : profile.knownEmulatorServices) {
            if (!normalize(service).isEmpty()) {
                hardSignals.add("HARD_EMULATOR_SERVICE");
                break;
            }
        }

        for(String packageName : profile.knownEmulatorPackages) {
            if (!normalize(packageName).isEmpty()) {
                hardSignals.add("HARD_EMULATOR_PACKAGE");
                break;
            }
        }

        // A native bridge value containing libnb.so is treated as a hard emulator trait.
        if (normalize(profile.nativeBridge).contains("libnb.so")) {
            hardSignals.add("HARD_LD_NATIVE_BRIDGE");
        }

        // Test-keys outranks dev-keys, so only one of these two signals applies, worth 2 or 1
        // points.
        if (fingerprint.contains("test-keys") || tags.contains("test-keys")) {
            softScore += 2;
            softSignals.add("SOFT_TEST_KEYS");
        } else if (fingerprint.contains("dev-keys") || tags.contains("dev-keys")) {
            ++softScore;
            softSignals.add("SOFT_DEV_KEYS");
        }

        // This check can stack with the generic-profile signal, since an empty fingerprint adds a
        // point here.
        if (fingerprint.isEmpty() || fingerprint.equals("unknown")) {
            ++softScore;
            softSignals.add("SOFT_MISSING_FINGERPRINT");
        }

        if (isMissingValue(profile.model)) {
            ++softScore;
            softSignals.add("SOFT_MISSING_MODEL");
        }

        if (isMissingValue(profile.hardware)) {
            ++softScore;
            softSignals.add("SOFT_MISSING_HARDWARE");
        }

        if (isMissingValue(profile.manufacturer)) {
            ++softScore;
            softSignals.add("SOFT_MISSING_MANUFACTURER");
        }

        // The has* flags default to false, so each feature the caller never sets to true adds to
        // the score.
        if (!profile.hasTelephony) {
            ++softScore;
            softSignals.add("SOFT_NO_TELEPHONY");
        }

        // A missing touchscreen is weighted double, like an x86 ABI or test-keys.
        if (!profile.hasTouchscreen) {
            softScore += 2;
            softSignals.add("SOFT_NO_TOUCHSCREEN");
        }

        if (!profile.hasCamera) {
            ++softScore;
            softSignals.add("SOFT_NO_CAMERA");
        }

        if (!profile.hasAccelerometer) {
            ++softScore;
            softSignals.add("SOFT_NO_ACCELEROMETER");
        }

        if (!profile.hasGyroscope) {
            ++softScore;
            softSignals.add("SOFT_NO_GYROSCOPE");
        }

        // Hard signals are placed first, then soft ones, each group in the order its checks ran.
        List<String> signals = new ArrayList<>(hardSignals);
        signals.addAll(softSignals);
        if (!hardSignals.isEmpty()) {
            // The reason is the first hard signal raised, for example HARD_RO_KERNEL_QEMU when
            // that flag was set. The soft score is still reported alongside it.
            return new Result(true, true, softScore, hardSignals.iterator().next(), signals);
        } else if (softScore >= SOFT_BLOCK_THRESHOLD) {
            return new Result(true, false, softScore, "SOFT_SCORE_THRESHOLD", signals);
        } else {
            return new Result(false, false, softScore, "ALLOW_PHYSICAL_DEVICE", signals);
        }
    }

    /**
     * Matches "running" or "restarting" in any case. Any other value, including null, does not
     * match.
     */
    private static boolean isRunningState(String value) {
        String normalized = normalize(value);
        return normalized.equals("running") || normalized.equals("restarting");
    }

    /**
     * Only "1", "true" or "yes" count as set, ignoring case and surrounding spaces.
     */
    private static boolean isTruthyFlag(String value) {
        String normalized = normalize(value);
        return normalized.equals("1") || normalized.equals("true") || normalized.equals("yes");
    }

    /**
     * Separators are added only between items, so the text has no trailing comma and an empty list
     * gives "".
     */
    private static String joinWithComma(List<String> values) {
        StringBuilder result = new StringBuilder();

        for(String value : values) {
            if (result.length() > 0) {
                result.append(',');
            }

            result.append(value);
        }

        return result.toString();
    }

    /**
     * Maps null to "" so every check above can compare strings without null tests. Locale.ROOT
     * keeps the lowercasing independent of the device locale.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    // Uppercases letters, keeps digits and collapses any other characters into a single underscore.
    private static String toSignalToken(String marker) {
        StringBuilder token = new StringBuilder();

        for(int i = 0; i < marker.length(); ++i) {
            char ch = marker.charAt(i);
            if (ch >= 'a' && ch <= 'z') {
                token.append((char)(ch - 32));
            } else if (ch >= '0' && ch <= '9') {
                token.append(ch);
            } else if (token.length() > 0 && token.charAt(token.length() - 1) != '_') {
                token.append('_');
            }
        }

        return token.toString();
    }

    /**
     * Input for classify. Strings start empty, the lists start empty and cannot be replaced but
     * can be filled, and every feature flag starts false.
     */
    public static final class Profile {
        public String manufacturer = "";
        public String brand = "";
        public String model = "";
        public String product = "";
        public String device = "";
        public String hardware = "";
        public String board = "";
        public String fingerprint = "";
        public String host = "";
        public String tags = "";
        public String cpuAbi = "";
        public String cpuAbiList = "";
        public String kernelQemu = "";
        public String bootQemu = "";
        public String qemudState = "";
        public String nativeBridge = "";
        public final List<String> knownEmulatorFiles = new ArrayList<String>();
        public final List<String> knownEmulatorServices = new ArrayList<String>();
        public final List<String> knownEmulatorPackages = new ArrayList<String>();
        public boolean hasTelephony;
        public boolean hasTouchscreen;
        public boolean hasCamera;
        public boolean hasAccelerometer;
        public boolean hasGyroscope;
    }

    /**
     * Outcome of classify. blocked is true for both hard and soft blocks, while hardBlocked is
     * true only when a hard signal fired.
     */
    public static final class Result {
        public final boolean blocked;
        public final boolean hardBlocked;
        public final int softScore;
        public final String reasonCode;
        public final List<String> signals;

        private Result(boolean blocked, boolean hardBlocked, int softScore, String reasonCode, List<String> signals) {
            this.blocked = blocked;
            this.hardBlocked = hardBlocked;
            this.softScore = softScore;
            this.reasonCode = reasonCode;
            // The signals are copied into an unmodifiable list, so later changes to the list
            // passed in do not reach the result.
            this.signals = Collections.unmodifiableList(new ArrayList<>(signals));
        }

        /**
         * Returns "" for allowed devices. Otherwise it gives, for example,
         * "SOFT_SCORE_THRESHOLD;score=11;signals=SOFT_MISSING_ABI,SOFT_MISSING_FINGERPRINT,...".
         */
        public String describe() {
            return !this.blocked ? "" : this.reasonCode + ";score=" + this.softScore + ";signals=" + SADeviceProfileClassifier.joinSignals(this.signals);
        }
    }
}
