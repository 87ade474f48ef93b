/*
 * Hashes strings to SHA-256 hex, taking the input bytes from DeviceInfoMap.ByteUtil.toBytes rather
 * than String.getBytes.
 */
package com.appsflyer.internal;

import java.security.MessageDigest;

public final class HashUtil {

    // SHA-256 of the string's bytes as lower-case hex, two digits a byte
    static String hash(String str) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(DeviceInfoMap.ByteUtil.toBytes(str));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Bytes print unsigned and zero-padded, so -1 gives ff and 10 gives 0a.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
