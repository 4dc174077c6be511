/*
 * Holds the IP address and country of the IP info answer, filled and read through its getters and
 * setters.
 */
package com.free.allconnect.bean;

/**
 * The IP info answer of ipinfo.io; only the fields the app reads.
 */
public class IPBean {

    private String ip;
    private String country;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
