/*
 * One server entry of the config: its host, country code and name, and whether it is VIP-only.
 * Lists are filtered by exact match on countryCode, so its form must match the country codes used
 * elsewhere in the config.
 */
package com.free.allconnect.bean;

public class ServerBean {

    private String host;
    private String countryCode;
    private String countryName;
    private boolean vip;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }
}
