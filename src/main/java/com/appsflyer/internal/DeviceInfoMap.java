/*
 * Builds a map holding one entry whose key and value are both derived from the supplied parameter
 * map, the build's SDK level and a few readings taken through the Context. The constructor calls
 * buildKey and buildValue, and each reads named entries from params whose names are produced at
 * run time by decodeXor or decodeChars. Both decoders depend on xorKey and charTable, which the
 * static initializer sets through initKeys before any instance exists. Each builder catches its
 * own exceptions, logs them twice and substitutes decoded fallback text, so construction itself
 * does not fail on a missing parameter.
 */
package com.appsflyer.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;

import com.appsflyer.AFLogger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A HashMap that the constructor fills with exactly one entry; later callers may still add or
 * remove entries because the usual map methods are inherited unchanged.
 */
public final class DeviceInfoMap extends HashMap<String, Object> {

    // Counters that only drive the control-flow noise of the decoders
    private static int decodeState;
    private static int decodeCounter = 1;
    /**
     * Masked source characters for decodeChars; each one is XORed with a fixed long and narrowed
     * to 16 bits before use.
     */
    private static char[] charTable;
    private static int branchCounter = 1;
    /**
     * Shared XOR term for decodeXor, combined there with a second constant on every character.
     */
    private static long xorKey;
    private static int branchState;

    /**
     * Read by both builders; buildValue also appends its size to the summary string.
     */
    private final Map<String, Object> params;

    /**
     * Supplies the receiver registration, native library directory and system service that
     * buildValue reads.
     */
    private final Context context;

    static {
        // Must run before any decoder, since decodeXor reads xorKey and decodeChars reads
        // charTable.
        initKeys();
        SystemClock.elapsedRealtime();
        View.MeasureSpec.getMode(0);
        TextUtils.indexOf("", "");
        View.resolveSizeAndState(0, 0, 0);
        ViewConfiguration.getJumpTapTimeout();
        int counter = branchCounter + 119;
        branchState = counter % 128;
        int parity = counter % 2;
    }

    /**
     * Both fields are assigned before put runs, because buildKey and buildValue read them from
     * inside this constructor.
     */
    public DeviceInfoMap(Map<String, Object> params, Context context) {
        this.params = params;
        this.context = context;
        put(buildKey(), buildValue());
    }

    /**
     * Produces a decoded prefix followed by exactly four characters taken from mixStrings over
     * three inputs: the SDK level as text, the reversed first parameter and the second parameter
     * or a decoded default.
     */
    @NonNull
    private String buildKey() {
        int counter = branchCounter + 93;
        branchState = counter % 128;
        int parity = counter % 2;
        try {
            String sdkVersion = Integer.toString(Build.VERSION.SDK_INT);

            int firstKey = 38710 - android.os.Process.getGidForName("");
            Object[] firstName = new Object[1];
            decodeXor("", firstKey, firstName);
            // A missing first parameter makes toString throw a NullPointerException, which the
            // catch below turns into the fallback key.
            String firstValue = params.get(((String) firstName[0]).intern()).toString();

            int secondKey = View.MeasureSpec.getMode(0) + 47251;
            Object[] secondName = new Object[1];
            decodeXor("", secondKey, secondName);
            // Unlike the first lookup, a missing second parameter yields null here instead of
            // throwing, so the default below can take its place.
            String secondValue = Objects.toString(params.get(((String) secondName[0]).intern()), null);

            if (secondValue == null) {
                int nullCounter = branchCounter + 89;
                branchState = nullCounter % 128;
                int nullParity = nullCounter % 2;
                int defaultKey = 31090 - TextUtils.lastIndexOf("", '0');
                Object[] defaultValue = new Object[1];
                decodeXor("", defaultKey, defaultValue);
                secondValue = ((String) defaultValue[0]).intern();
            }

            StringBuilder sb = new StringBuilder(firstValue);
            sb.reverse();
            // Example: SDK "34", second value "ab" and reversed first value "xy" give
            // 0x33^0x61^0x78 = 0x2a and 0x34^0x62^0x79 = 0x2f, so the builder holds "2a2f".
            StringBuilder mixedBuilder = mixStrings(sdkVersion, secondValue, sb.toString());

            // Pad with '1' or cut down to exactly four characters
            int length = mixedBuilder.length();
            // Hex digits per character are not zero-padded, so the length varies; "5" becomes
            // "5111", and if any input is empty mixStrings returns nothing and this yields "1111".
            if (length <= 4) {
                while (length < 4) {
                    length++;
                    mixedBuilder.append('1');
                }
            } else {
                // Example: "2a2f1c" is cut to "2a2f".
                mixedBuilder.delete(4, length);
                int deleteCounter = branchState + 1;
                branchCounter = deleteCounter % 128;
                int deleteParity = deleteCounter % 2;
            }

            int prefixKey = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 5471;
            Object[] prefix = new Object[1];
            decodeXor("", prefixKey, prefix);
            // The prefix goes in front after the length is fixed, so it does not count toward the
            // four characters.
            mixedBuilder.insert(0, ((String) prefix[0]).intern());
            return mixedBuilder.toString();
        } catch (Exception e) {
            int errorKey = 2039 - (ViewConfiguration.getTapTimeout() >> 16);
            Object[] decodedError = new Object[1];
            decodeXor("", errorKey, decodedError);
            AFLogger.afErrorLogForExcManagerOnly(((String) decodedError[0]).intern(), e);
            StringBuilder rdErrorSb = new StringBuilder();
            float maxVolume = AudioTrack.getMaxVolume();
            int logKey = 63698 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1);
            Object[] decodedError2 = new Object[1];
            decodeXor("", logKey, decodedError2);
            AFLogger.afRDLog(rdErrorSb.append(((String) decodedError2[0]).intern()).append(e).toString());
            Object[] fallback = new Object[1];
            decodeChars(new int[]{}, "", true, fallback);
            return ((String) fallback[0]).intern();
        }
    }

    // XORs the characters of the three strings position by position and hex-encodes the result
    private static StringBuilder mixStrings(@NonNull String... array) throws Exception {
        // Only the first three elements are read; fewer than three arguments would throw
        // ArrayIndexOutOfBoundsException.
        List<Integer> lengths = new ArrayList<>();
        int length = array.length;
        int index = 0;
        while (index < 3) {
            lengths.add(Integer.valueOf(array[index].length()));
            index++;
            int counter = branchCounter + 9;
            branchState = counter % 128;
            int parity = counter % 2;
        }

        // sort strings lengths to find minimal value
        Collections.sort(lengths);
        // The shortest length bounds the loop below so that charAt never runs past any of the
        // three strings.
        int minLength = lengths.get(0).intValue();
        StringBuilder mixedBuilder = new StringBuilder();

        for (int position = 0; position < minLength; position++) {
            Number mixed = null;
            for (int arrayIndex = 0; arrayIndex < 3; arrayIndex++) {
                int counter = branchCounter + 55;
                branchState = counter % 128;
                int value = array[arrayIndex].charAt(position);
                if (counter % 2 != 0) {
                    int unreachable = 21 / 0;
                }
                // The first string's character starts the running value, and each later character
                // is XORed into it, giving a^b^c for each position.
                if (mixed != null) {
                    value ^= mixed.intValue();
                } else {
                    int nullCounter = branchCounter + 75;
                    branchState = nullCounter % 128;
                    int nullParity = nullCounter % 2;
                }
                mixed = value;
            }
            // toHexString has no zero padding, so a result below 0x10 adds one digit and a result
            // of 0x10 or more adds two or more.
            mixedBuilder.append(Integer.toHexString(mixed.intValue()));
        }
        return mixedBuilder;
    }

    // Decodes a string with a position-dependent XOR key
    private static void decodeXor(String encoded, int key, Object[] out) {
        // A null input leaves chars null, and chars.length below then throws NullPointerException.
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        XorDecodeState state = new XorDecodeState();
        state.key = key;
        int length = chars.length;
        long[] mixed = new long[length];
        state.index = 0;
        while (state.index < chars.length) {
            int index = state.index;
            // The mask depends on the position through index times key, so equal input characters
            // at different positions decode differently; the long result is later cut to its low
            // 16 bits.
            mixed[index] = chars[index] ^ (long) index * state.key ^ (xorKey ^ 0xc9a557fa581a4a3eL);
            index++;
            state.index = index;
        }

        char[] result = new char[length];
        state.index = 0;
        int counter = decodeState + 45;
        decodeCounter = counter % 128;
        int parity = counter % 2;
        while (state.index < chars.length) {
            int index = state.index;
            // Narrowing keeps only the low 16 bits of each mixed value.
            result[index] = (char) (int) mixed[index];
            index++;
            state.index = index;
        }
        String decoded = new String(result);
        int endCounter = decodeState + 37;
        decodeCounter = endCounter % 128;
        int endParity = endCounter % 2;
        out[0] = decoded;
    }

    // Rebuilds a string from the character table: unmask, expand by flags, rotate, reverse and shift
    private static void decodeChars(int[] layout, String flags, boolean reverse, Object[] out) {
        try {
            // The layout array must hold at least four entries: start offset in charTable, length,
            // per-character subtraction and rotation amount.
            byte[] flagBytes = flags != null ? flags.getBytes("") : null;
            CharDecodeState state = new CharDecodeState();
            int offset = layout[0];
            int length = layout[1];
            int shift = layout[2];
            int rotation = layout[3];
            char[] table = charTable;
            // Unmasking copies the whole table on each call and leaves charTable itself unchanged.
            if (table != null) {
                int counter = decodeState + 37;
                decodeCounter = counter % 128;
                int tableLength = table.length;
                char[] unmasked = new char[tableLength];
                for (int i = 0; i < tableLength; i++) {
                    unmasked[i] = (char) (int) (table[i] ^ 0x29dae175cc2f8f9dL);
                }
                table = unmasked;
            }

            char[] chars = new char[length];
            // The slice charTable[offset, offset + length) must lie inside the table or arraycopy
            // throws, which the catch below rethrows unchanged.
            System.arraycopy(table, offset, chars, 0, length);

            // Each output is twice the input character, plus one when its flag byte is 1, minus
            // the previous output; example: inputs 3 and 5 with flags 1 and 0 give 7, then 5*2-7 =
            // 3.
            if (flagBytes != null) {
                int counter = decodeState + 113;
                decodeCounter = counter % 128;
                char[] expanded = new char[length];
                if (counter % 2 == 0) {
                    state.index = 1;
                } else {
                    state.index = 0;
                }
                char previous = '\0';
                while (state.index < length) {
                    int index = state.index;
                    if (flagBytes[index] == 1) {
                        expanded[index] = (char) (chars[index] * 2 + 1 - previous);
                    } else {
                        expanded[index] = (char) (chars[index] * 2 - previous);
                    }
                    previous = expanded[index];
                    index++;
                    state.index = index;
                }
                chars = expanded;
            }

            // Rotates left by rotation places; example: length 5, rotation 2 turns "abcde" into
            // "cdeab".
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                int split = length - rotation;
                System.arraycopy(copy, 0, chars, split, rotation);
                System.arraycopy(copy, rotation, chars, 0, split);
            }

            // Reversal happens after rotation, so swapping these two steps would change the
            // result.
            if (reverse) {
                char[] reversed = new char[length];
                state.index = 0;
                while (state.index < length) {
                    int index = state.index;
                    reversed[index] = chars[length - index - 1];
                    index++;
                    state.index = index;
                }
                chars = reversed;
            }

            // Subtracts layout[2] from every character as the last step, after rotation and
            // reversal.
            if (shift > 0) {
                int counter = decodeCounter + 105;
                decodeState = counter % 128;
                int parity = counter % 2;
                state.index = 0;
                while (state.index < length) {
                    int index = state.index;
                    chars[index] -= layout[2];
                    index++;
                    state.index = index;
                }
            }

            out[0] = new String(chars);
        } catch (Throwable thrown) {
            // rethrow's generic cast is erased at run time, so the original Throwable, checked or
            // not, reaches the caller unchanged instead of being wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the first 16 characters of a hash followed by hex digits of a masked summary; each
     * of the two stages has its own fallback so that one failure does not discard the other's
     * result.
     */
    private String buildValue() {
        String hashPrefix;
        try {
            int firstKey = 38710 - TextUtils.indexOf("", '0');
            Object[] firstName = new Object[1];
            decodeXor("", firstKey, firstName);
            // As in buildKey, a missing parameter throws here and sends control to the fallback
            // prefix.
            String firstValue = params.get(((String) firstName[0]).intern()).toString();

            Object[] secondName = new Object[1];
            decodeChars(new int[]{}, "", true, secondName);
            String secondValue = params.get(((String) secondName[0]).intern()).toString();

            Object[] thirdName = new Object[1];
            decodeChars(new int[]{}, "", true, thirdName);
            String thirdValue = ((String) thirdName[0]).intern();

            int patternKey = (byte) KeyEvent.getModifierMetaStateMask() + 4958;
            Object[] pattern = new Object[1];
            decodeXor("", patternKey, pattern);
            // replaceAll treats the decoded pattern as a regular expression, so every match, not
            // just literal text, is removed before hashing.
            String cleanedValue = thirdValue.replaceAll(((String) pattern[0]).intern(), "");

            String hash = HashUtil.hash(new StringBuilder().append(firstValue).append(secondValue)
                    .append(cleanedValue).toString());
            // substring throws StringIndexOutOfBoundsException when the hash has fewer than 16
            // characters, which also leads to the fallback.
            hashPrefix = new StringBuilder().append("").append(hash.substring(0, 16)).toString();
        } catch (Exception e) {
            // On any failure the prefix becomes a string decoded from charTable, and the second
            // stage still runs.
            Object[] decodedError = new Object[1];
            decodeChars(new int[]{}, "", false, decodedError);
            AFLogger.afErrorLogForExcManagerOnly(((String) decodedError[0]).intern(), e);
            StringBuilder rdErrorSb = new StringBuilder();
            int logKey = 10007 - (ViewConfiguration.getEdgeSlop() >> 16);
            Object[] decodedError2 = new Object[1];
            decodeXor("", logKey, decodedError2);
            AFLogger.afRDLog(rdErrorSb.append(((String) decodedError2[0]).intern()).append(e).toString());
            StringBuilder fallbackBuilder = new StringBuilder().append("");
            Object[] fallback = new Object[1];
            decodeChars(new int[]{}, "", false, fallback);
            hashPrefix = fallbackBuilder.append(((String) fallback[0]).intern()).toString();
        }

        try {
            Object[] action = new Object[1];
            decodeChars(new int[]{}, "", true, action);
            String actionName = ((String) action[0]).intern();
            // Registering a null receiver only returns the current sticky Intent for this action,
            // or null when none exists.
            Intent intent = context.registerReceiver(null, new IntentFilter(actionName));
            int extraValue = -2700;
            if (intent != null) {
                Object[] extraName = new Object[1];
                decodeChars(new int[]{}, "", true, extraName);
                // -2700 marks both a missing Intent and a missing extra, so the summary cannot
                // tell the two apart.
                extraValue = intent.getIntExtra(((String) extraName[0]).intern(), -2700);
            }

            String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
            int libraryFlag;
            // The flag is 1 only when the directory exists and contains the decoded marker;
            // otherwise it is 0.
            if (nativeLibraryDir != null) {
                int markerKey = ExpandableListView.getPackedPositionType(0L) + 49523;
                Object[] marker = new Object[1];
                decodeXor("", markerKey, marker);
                if (nativeLibraryDir.contains(((String) marker[0]).intern())) {
                    libraryFlag = 1;
                } else {
                    libraryFlag = 0;
                }
            } else {
                libraryFlag = 0;
            }

            Object[] serviceName = new Object[1];
            decodeChars(new int[]{}, "", false, serviceName);
            // The argument -1 asks the SensorManager for sensors of every type, so the count is
            // the device's full sensor list size.
            int sensorCount = ((SensorManager) context.getSystemService(((String) serviceName[0]).intern()))
                    .getSensorList(-1).size();

            StringBuilder summaryBuilder = new StringBuilder();
            int firstLabelKey = 25087 - (KeyEvent.getMaxKeyCode() >> 16);
            Object[] firstLabel = new Object[1];
            decodeXor("", firstLabelKey, firstLabel);
            summaryBuilder.append(((String) firstLabel[0]).intern()).append(extraValue);
            Object[] secondLabel = new Object[1];
            decodeChars(new int[]{}, "", true, secondLabel);
            summaryBuilder.append(((String) secondLabel[0]).intern()).append(libraryFlag);
            Object[] thirdLabel = new Object[1];
            decodeChars(new int[]{}, "", true, thirdLabel);
            summaryBuilder.append(((String) thirdLabel[0]).intern()).append(sensorCount);
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            int fourthLabelKey = 54084 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
            Object[] fourthLabel = new Object[1];
            decodeXor("", fourthLabelKey, fourthLabel);
            // The summary interleaves decoded labels with the extra value, library flag, sensor
            // count and parameter count, in that order.
            String summary = summaryBuilder.append(((String) fourthLabel[0]).intern()).append(params.size())
                    .toString();

            StringBuilder stringBuilder1 = new StringBuilder().append(hashPrefix);
            // Bytes come from the default charset, so non-ASCII labels may encode differently
            // across devices.
            byte[] summaryBytes = ByteUtil.xorBytes(ByteUtil.toBytes(summary));
            StringBuilder byteUtilStringBuilder = new StringBuilder();

            for (int i = 0; i < summaryBytes.length; i++) {
                int counter = branchCounter + 115;
                branchState = counter % 128;
                int parity = counter % 2;
                // convert integer value to string of this hex value
                String hexString = Integer.toHexString(summaryBytes[i]);
                // A byte below 0x10 gives one hex digit; negative bytes give eight digits from
                // sign extension, since toHexString receives an int.
                if (hexString.length() == 1) {
                    int padCounter = branchCounter + 15;
                    branchState = padCounter % 128;
                    int padParity = padCounter % 2;
                    if (padParity == 0) {
                        hexString = "".concat(hexString);
                    } else {
                        "".concat(hexString);
                        throw null;
                    }
                }
                byteUtilStringBuilder.append(hexString);
            }
            // Example: summary bytes 'a' and '1' mask to 0x4b and 0x1a, giving the hash prefix
            // followed by "4b1a".
            return stringBuilder1.append(byteUtilStringBuilder.toString()).toString();
        } catch (Exception e) {
            Object[] decodedError = new Object[1];
            decodeChars(new int[]{}, "", true, decodedError);
            AFLogger.afErrorLogForExcManagerOnly(((String) decodedError[0]).intern(), e);
            StringBuilder rdErrorSb = new StringBuilder();
            int logKey = Color.red(0) + 10007;
            Object[] decodedError2 = new Object[1];
            decodeXor("", logKey, decodedError2);
            AFLogger.afRDLog(rdErrorSb.append(((String) decodedError2[0]).intern()).append(e).toString());
            // The result still starts with the prefix from the first stage, followed by a decoded
            // suffix in place of the hex summary.
            StringBuilder fallbackBuilder = new StringBuilder().append(hashPrefix);
            int suffixKey = (android.os.Process.getThreadPriority(0) + 20 >> 6) + 52361;
            Object[] suffix = new Object[1];
            decodeXor("", suffixKey, suffix);
            return fallbackBuilder.append(((String) suffix[0]).intern()).toString();
        }
    }

    /**
     * Also callable outside the static block; calling it again restores the same key and table.
     */
    static void initKeys() {
        xorKey = -5886535291824973113L;
        charTable = new char[]{};
    }

    /**
     * The unchecked cast lets a checked exception pass through a method that declares none.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class ByteUtil {

        @NonNull
        static byte[] toBytes(@NonNull String str) throws Exception {
            // The result depends on the device's default charset, not a fixed encoding.
            return str.getBytes(Charset.defaultCharset());
        }

        /**
         * Masks the array in place and returns that same array: even positions are XORed with 42
         * and odd ones with 43, so 0x61 at index 0 becomes 0x4b.
         */
        static byte[] xorBytes(@NonNull byte[] bytes) throws Exception {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (bytes[i] ^ (42 + (i % 2)));
            }
            return bytes;
        }
    }

    /**
     * Carries decodeXor's key and loop index between its two passes.
     */
    static final class XorDecodeState {
        int key;
        int index;
    }

    /**
     * Carries decodeChars's loop index across the flag, reverse and shift passes, each of which
     * resets it before looping.
     */
    static final class CharDecodeState {
        int index;
    }
}
