// Stand-in for the ads module's config (not rebuilt): app status 1 means the app is enabled.
package com.free.ads.bean;

public class ContentAdsConfig {

    private int appStatus;

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }
}
