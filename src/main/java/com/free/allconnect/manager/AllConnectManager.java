/*
 * Single shared instance through which the end of the connect service is passed on to
 * ServerManager as three flag resets.
 */
package com.free.allconnect.manager;

import com.free.allconnect.ServerManager;

public class AllConnectManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final AllConnectManager INSTANCE = new AllConnectManager();

    public static AllConnectManager getInstance() {
        return INSTANCE;
    }

    /**
     * With the connect service gone no auto run can go on, so its in-progress flags are cleared.
     */
    public void onServiceDestroyed() {
        ServerManager.getInstance().setAdsEnabled(false);
        ServerManager.getInstance().setVipMode(false);
        ServerManager.getInstance().setReconnecting(false);
    }
}
