/* Stand-in for the crash reporter's attachment encodings (outside code): Base64 and MD5. */
package com.dravovik.crashsight.crashreport.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class AttachmentUtil {
    public static String toBase64String(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String toMd5ByteToBase64String(String text) {
        return Base64.getEncoder().encodeToString(md5(text));
    }

    public static String toMd5String(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5(text)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
