// Stand-in for the ads module (not rebuilt): holds the enabled flag and no config until a test sets one.
package com.free.ads;

import com.free.ads.bean.ContentAdsConfig;

public class AdsManager {

    private static final AdsManager INSTANCE = new AdsManager();
    private boolean adsEnabled;
    private ContentAdsConfig contentAdsConfig;

    public static AdsManager getInstance() {
        return INSTANCE;
    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public ContentAdsConfig getContentAdsConfig() {
        return contentAdsConfig;
    }

    public void setContentAdsConfig(ContentAdsConfig contentAdsConfig) {
        this.contentAdsConfig = contentAdsConfig;
    }
}
