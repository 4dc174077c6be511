/*
 * Helpers over server lists: exact country-code filtering that keeps list order, and a uniform
 * random choice.
 */
package com.free.allconnect.util;

import android.text.TextUtils;

import com.free.allconnect.bean.ServerBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerUtils {

    private static final Random RANDOM = new Random();

    /**
     * The servers of the given country code, in list order.
     */
    public static List<ServerBean> filterByCountry(String countryCode, List<ServerBean> serverList) {
        List<ServerBean> result = new ArrayList<>();
        // serverList must not be null; by TextUtils.equals a null countryCode matches only entries
        // whose code is null too.
        for (ServerBean bean : serverList) {
            if (TextUtils.equals(bean.getCountryCode(), countryCode)) {
                result.add(bean);
            }
        }
        return result;
    }

    /**
     * A random server of the list, or null when it is empty.
     */
    public static ServerBean pickServer(List<ServerBean> serverList) {
        if (serverList == null || serverList.isEmpty()) {
            return null;
        }
        // nextInt(size) gives 0 to size-1, each equally likely; with 3 servers the index is 0, 1
        // or 2.
        return serverList.get(RANDOM.nextInt(serverList.size()));
    }
}
