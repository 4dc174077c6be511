/*
 * Reads a whole asset into a string, returning null instead of throwing when the asset can't be
 * opened or read.
 */
package com.free.base.util;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.Utils;

import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {

    /**
     * Returns the asset as UTF-8 text, or null when it can't be read.
     */
    public static String readString(String name) {
        try {
            InputStream in = Utils.getApp().getAssets().open(name);
            try {
                return ConvertUtils.inputStream2String(in, "UTF-8");
            } finally {
                // Closed in finally, so the stream is released even when the conversion throws.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Callers must handle null, for example for a missing asset name.
            return null;
        }
    }
}
