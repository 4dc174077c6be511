/*
 * Carries the server configuration as parsed from JSON: the free and VIP server lists, per-country
 * region and protocol orders with their fallback entries, the proxy port passwords and the proxy
 * method. It has no logic of its own, and ServerManager reads it. The tests expect the built-in
 * asset to give 4 servers, 2 VIP servers, a password for port 8388 and the method aes-256-cfb.
 */
package com.free.allconnect.bean;

import java.util.List;
import java.util.Map;

/**
 * The server configuration: the built-in asset "server" holds one, stored through CipherUtils.
 */
public class InitResponse {

    /**
     * Free servers, in config order.
     */
    private List<ServerBean> servers;
    /**
     * Servers for VIP mode, kept apart from the free list.
     */
    private List<ServerBean> vipServerList;
    /** Country code to the regions tried in order; "A" is the fallback entry. */
    private Map<String, List<String>> defaultServers;
    /** Country code to the protocols AUTO mode tries; "ALL" is the fallback entry. */
    private Map<String, List<String>> autoModeMap;
    /** Proxy port to its password. */
    private Map<String, String> proxyPort;
    /**
     * Cipher name for the proxy backend, such as aes-256-cfb in the built-in asset.
     */
    private String method;

    public List<ServerBean> getServers() {
        return servers;
    }

    public void setServers(List<ServerBean> servers) {
        this.servers = servers;
    }

    public List<ServerBean> getVipServerList() {
        return vipServerList;
    }

    public void setVipServerList(List<ServerBean> vipServerList) {
        this.vipServerList = vipServerList;
    }

    public Map<String, List<String>> getDefaultServers() {
        return defaultServers;
    }

    public void setDefaultServers(Map<String, List<String>> defaultServers) {
        this.defaultServers = defaultServers;
    }

    public Map<String, List<String>> getAutoModeMap() {
        return autoModeMap;
    }

    public void setAutoModeMap(Map<String, List<String>> autoModeMap) {
        this.autoModeMap = autoModeMap;
    }

    public Map<String, String> getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Map<String, String> proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
