/*
 * Writes one string under a fixed preference key; isCommit picks a synchronous commit over an
 * asynchronous apply.
 */
package com.free.allconnect.store;

import com.blankj.utilcode.util.SPUtils;

/**
 * Keeps the last proxy server entry handed to the Shadowsocks backend.
 */
public class ServerStore {

    private static final String KEY_SERVER_STORE = "pref_server_store_key_3";

    public static void save(String value, boolean isCommit) {
        SPUtils.getInstance().put(KEY_SERVER_STORE, value, isCommit);
    }
}
