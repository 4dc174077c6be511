/*
 * Encodes and decodes text as Base64 over UTF-8 without line breaks, so encode then decode gives
 * back the input.
 */
package com.free.base.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The storage encoding of the data the app writes and reads itself: Base64 of the UTF-8 text.
 * Throws only unchecked exceptions.
 */
public class CipherUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String encodeText) {
        // Input that isn't valid Base64 throws IllegalArgumentException; a reader of stored values
        // catches it to fall back, as the proxy-port test expects.
        return new String(Base64.decode(encodeText, Base64.NO_WRAP), UTF_8);
    }
}
