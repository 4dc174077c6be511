/*
 * Keeps one shared in-memory store for connection state, server lists, the chosen server and
 * protocol settings, and backs most values with encoded or plain JSON in SPUtils preferences. Most
 * getters resolve a value in layers: the in-memory field, then a preference, then the cached init
 * response, then the encoded "server" asset bundled with the app, writing any fallback back to
 * preferences. Server choice runs from the user's country through the default-server map to a
 * region list, and ServerUtils picks a bean from the servers of that region. Connection state,
 * start and end times and the TCP/UDP flags live only in memory and are set by callers. Connect
 * state gates IP-info caching and VIP server changes.
 */
package com.free.allconnect;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.orhanobut.logger.Logger;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.Utils;
import com.free.ads.AdsManager;
import com.free.ads.bean.ContentAdsConfig;
import com.free.allconnect.bean.IPBean;
import com.free.allconnect.bean.InitResponse;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.IpInfoUpdateEvent;
import com.free.allconnect.service.AllStateService;
import com.free.allconnect.util.AppEnabledHandler;
import com.free.allconnect.util.DeviceUtils;
import com.free.allconnect.util.ServerUtils;
import com.free.base.guide.GuideActivity;
import com.free.base.util.AssetUtils;
import com.free.base.util.CipherUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * One process-wide object from getInstance; fields set through plain setters last only for the
 * process, while values saved through SPUtils survive restarts.
 */
public class ServerManager {

    /**
     * Created lazily by getInstance and never reset, so every caller shares the same lists, maps
     * and state.
     */
    private static ServerManager sInstance = null;
    /**
     * Starts as DISABLED until setConnectState is called; isConnected, loadIpInfo and
     * saveCurrentVipServer all read it.
     */
    private AllStateService.ConnectState mConnectState = AllStateService.ConnectState.DISABLED;
    /**
     * Synchronized wrapper so single calls from several threads are serialized; getServerList
     * returns this same list object, not a copy.
     */
    private List<ServerBean> mServerList = Collections.synchronizedList(new ArrayList<ServerBean>());
    private List<ServerBean> mVipServerList = Collections.synchronizedList(new ArrayList<ServerBean>());
    /**
     * Held only in memory, so it returns to this default after each process start.
     */
    private String mServerSelectMode = "auto_select_server";
    /**
     * Maps a country key to an ordered list of region names; it starts empty so the first lookup
     * reads preferences.
     */
    private Map<String, List<String>> mDefaultServerMap = new HashMap<>();
    /**
     * Maps a country key to the protocol names tried in auto mode; it starts empty so the first
     * lookup reads preferences.
     */
    private Map<String, List<String>> mAutoModeMap = new HashMap<>();
    private boolean mAdsEnabled = false;
    private ServerBean mCurrentServer;
    private ServerBean mCurrentVipServer;
    /**
     * Set by callers as timestamps; getConnectDuration reads their difference.
     */
    private long mConnectStartTime;
    private long mConnectEndTime;
    private boolean mVipMode;
    /**
     * Set by initLocalConfig; when true, isBlocked always returns false.
     */
    private boolean mLocalConfig;
    private boolean mUdpEnabled;
    private boolean mTcpEnabled;
    private boolean mReconnecting;

    private ServerManager() {
      //empty
    }

    /**
     * Double-checked creation: the unsynchronized check skips the lock once the instance exists,
     * and the inner check stops a second thread from creating another.
     */
    public static ServerManager getInstance() {
        if (sInstance == null) {
            synchronized (ServerManager.class) {
                if (sInstance == null) {
                    sInstance = new ServerManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * First reads the plain JSON map saved by setDefaultServerMap; a parse failure is only logged,
     * leaving the field as it was.
     */
    private Map<String, List<String>> loadDefaultServerMap() {
        if (mDefaultServerMap == null || mDefaultServerMap.isEmpty()) {
            try {
                String json = SPUtils.getInstance().getString("pref_default_server_key_3");
                mDefaultServerMap = (Map<String, List<String>>) JSON.parse(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This fallback runs only when the field is null, not when it is empty; it decodes the
        // cached init response, and setDefaultServerMap both stores and persists its
        // default-server map.
        if (mDefaultServerMap == null) {
            try {
                String encodeResponse = SPUtils.getInstance().getString("pref_encode_server_response_key_3");
                InitResponse initResponse = JSON.parseObject(CipherUtils.decode(encodeResponse), InitResponse.class);
                setDefaultServerMap(initResponse.getDefaultServers());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mDefaultServerMap;
    }

    /**
     * Reads the plain JSON saved by setAutoModeMap first; if that fails, the field keeps its
     * previous value.
     */
    private Map<String, List<String>> loadAutoModeMap() {
        if (mAutoModeMap == null || mAutoModeMap.isEmpty()) {
            try {
                String json = SPUtils.getInstance().getString("pref_auto_mode_list_key");
                Logger.d("getAutoModeMap = " + json);
                mAutoModeMap = (Map<String, List<String>>) JSON.parse(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null or empty result falls back to the cached init response, which is itself the
        // bundled asset when no response is cached. A null map there falls back to the asset's
        // map, and setAutoModeMap persists whichever is used.
        if (mAutoModeMap == null || mAutoModeMap.isEmpty()) {
            try {
                InitResponse response = getCachedInitResponse();
                Map<String, List<String>> map = response.getAutoModeMap();
                if (map == null) {
                    map = getBuiltinInitResponse().getAutoModeMap();
                }
                setAutoModeMap(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mAutoModeMap;
    }

    /**
     * Searches the VIP list when the given bean is VIP and the regular list otherwise;
     * TextUtils.equals treats two null country names as equal, so beans with no country match each
     * other.
     */
    public List<ServerBean> getSameCountryServers(ServerBean serverBean) {
        List<ServerBean> sameCountryServerList = new ArrayList<>();
        String countryName = serverBean.getCountryName();
        if (serverBean.isVip()) {
            List<ServerBean> vipServerList = getVipServerList2();
            for (ServerBean tempBean :
                    vipServerList) {
                if (TextUtils.equals(tempBean.getCountryName(), countryName)) {
                    sameCountryServerList.add(tempBean);
                }
            }
        } else {
            List<ServerBean> allServerList = getServerList();
            for (ServerBean tempBean :
                    allServerList) {
                if (TextUtils.equals(tempBean.getCountryName(), countryName)) {
                    sameCountryServerList.add(tempBean);
                }
            }
        }
        return sameCountryServerList;
    }

    /**
     * Uses the list for the given country, or the "A" entry when that list is null or empty; it
     * returns null when neither exists.
     */
    private List<String> getDefaultServers(String userCountry) {
        List<String> list = loadDefaultServerMap().get(userCountry);
        if (null == list || list.isEmpty()) {
            list = loadDefaultServerMap().get("A");
        }
        return list;
    }

    /**
     * Writes the whole in-memory list as encoded JSON; a failure is only logged and leaves the
     * stored copy unchanged.
     */
    public void saveServerList() {
        try {
            String rawJson = JSON.toJSONString(mServerList);
            String encodeJson = CipherUtils.encode(rawJson);
            SPUtils.getInstance().put("pref_server_list_key_3", encodeJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveVipServerList() {
        try {
            String rawJson = JSON.toJSONString(mVipServerList);
            String encodeJson = CipherUtils.encode(rawJson);
            SPUtils.getInstance().put("pref_vip_server_list_key_3", encodeJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When no server is in memory, it decodes the saved one; if restoring throws,
     * connectDefaultServer picks one by country and saveCurrentServer sets the field.
     */
    public ServerBean getCurrentServer() {
        if (null == mCurrentServer) {
            try {
                Logger.d("当前服务器需要还原...");
                String encodeCurrentServerJson = SPUtils.getInstance().getString("pref_encode_current_server_key_3");
                String rawJson = CipherUtils.decode(encodeCurrentServerJson);
                mCurrentServer = JSON.parseObject(rawJson, ServerBean.class);
            } catch (Exception e) {
                e.printStackTrace();
                connectDefaultServer();
            }
        }
        // The fixed-IP override is applied on every call and changes the host on the cached bean
        // in memory, not the saved copy.
        boolean enableFixIp = SPUtils.getInstance().getBoolean("key_enable_fix_ip");
        String fixIp = SPUtils.getInstance().getString("key_fix_ip");
        if (enableFixIp && !TextUtils.isEmpty(fixIp)) {
            mCurrentServer.setHost(fixIp);
        }

        return mCurrentServer;
    }

    /**
     * Runs asynchronously through OkGo; the result arrives later on the callback, so callers learn
     * of new data only through the posted event.
     */
    public void loadIpInfo() {
        Logger.d("开始加载IpInfo...");
        StringCallback stringCallback = new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // A reply that arrives while connected is dropped, so the cached IP info keeps
                // what was fetched while disconnected.
                if (!ServerManager.this.isConnected()) {
                    SPUtils.getInstance().put("pref_last_ip_info_key_3", response.body());
                    Logger.d("IpInfo加载成功 response.body = " + response.body());
                    // Posted only after the body is saved, so subscribers reading getLastIpInfo
                    // see the new data.
                    EventBus.getDefault().post(new IpInfoUpdateEvent());
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                Logger.d("IpInfo加载失败 response = " + response.getException().toString());
            }
        };
        OkGo.<String> get("http://ipinfo.io/json").execute(stringCallback);
    }

    /**
     * Stored as plain JSON, unlike the encoded server lists; getTesterList reads it back for
     * isBlocked.
     */
    public void saveTesterList(List<String> testerList) {
        String testerJson = JSON.toJSONString(testerList);
        SPUtils.getInstance().put("pref_tester_key_key_3", testerJson);

    }

    public void saveProxyPorts(Map<String, String> portMap) {
        try {
            String encodeProxyPort = CipherUtils.encode(JSON.toJSONString(portMap));
            SPUtils.getInstance().put("pref_ss_encode_proxy_port_key_3", encodeProxyPort);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs every condition at once: no unblock flag, no local config, a non-empty tester list
     * without this device ID, and country "CN" from isChinaRegion.
     */
    public boolean isBlocked() {
        String androidId = DeviceUtils.getDeviceId();
        List<String> testerList = getTesterList();
        Logger.d("test = " + testerList);
        boolean unblockBan = SPUtils.getInstance().getBoolean("key_unblock_ban");
        boolean isChinaRegion = isChinaRegion();
        // Example: with an empty tester list the result is false whatever the country; with a list
        // of two IDs not holding this one, on a CN IP, and both flags false, it is true.
        return !unblockBan && !mLocalConfig && null != testerList && !testerList.isEmpty() && testerList.indexOf(androidId) == -1 && isChinaRegion;
    }

    public void setReconnecting(boolean reconnecting) {
        mReconnecting = reconnecting;
    }

    /**
     * Returns whatever setFinalConnectProtocol last saved; no default is supplied here.
     */
    public String getFinalConnectProtocol() {
        return SPUtils.getInstance().getString("pref_final_connect_protocol_key_3");
    }

    public void setFinalConnectProtocol(String protocol) {
        SPUtils.getInstance().put("pref_final_connect_protocol_key_3", protocol);
    }

    /**
     * Null or empty lists are ignored, so the stored list cannot be cleared through this method.
     */
    public void saveTcpPorts(List<Integer> tcpPorts) {
        if (null == tcpPorts || tcpPorts.isEmpty()) {
            return;
        }
        String json = JSON.toJSONString(tcpPorts);
        SPUtils.getInstance().put("pref_tcp_list_key_3", json);
    }

    public void saveUdpPorts(List<Integer> udpPorts) {
        if (null == udpPorts || udpPorts.isEmpty()) {
            return;
        }
        String json = JSON.toJSONString(udpPorts);
        SPUtils.getInstance().put("pref_udp_list_key_3", json);
    }

    public void setTcpEnabled(boolean tcpEnabled) {
        mTcpEnabled = tcpEnabled;
    }

    public void setUdpEnabled(boolean udpEnabled) {
        mUdpEnabled = udpEnabled;
    }

    public void setProxyMethod(String method) {
        SPUtils.getInstance().put("pref_ss_method_key_3", method);
    }

    public int getFinalConnectPort() {
        return SPUtils.getInstance().getInt("pref_final_connect_port_key_3");
    }

    /**
     * A null parse result becomes an empty list, and an empty list is filled with two fixed ports
     * and saved, so later calls read them from preferences.
     */
    public List<Integer> getTcpPorts() {
        String json = SPUtils.getInstance().getString("pref_tcp_list_key_3");
        List<Integer> ports = JSON.parseArray(json, Integer.class);
        if (ports == null) {
            ports = new ArrayList<>();
        }
        if (ports.isEmpty()) {
            ports.add(443);
            ports.add(8080);
            saveTcpPorts(ports);
        }
        return ports;
    }

    /**
     * Same seeding as getTcpPorts with two other fixed ports, saved through saveUdpPorts.
     */
    public List<Integer> getUdpPorts() {
        String json = SPUtils.getInstance().getString("pref_udp_list_key_3");
        List<Integer> ports = JSON.parseArray(json, Integer.class);
        if (ports == null) {
            ports = new ArrayList<>();
        }
        if (ports.isEmpty()) {
            ports.add(800);
            ports.add(119);
            saveUdpPorts(ports);
        }
        return ports;
    }

    public boolean isTcpEnabled() {
        return mTcpEnabled;
    }

    /**
     * Reads only the in-memory flags set by setTcpEnabled and setUdpEnabled, so both are false
     * after a restart until set again.
     */
    public boolean isTcpOrUdpEnabled() {
        return isTcpEnabled() || isUdpEnabled();
    }

    public boolean isUdpEnabled() {
        return mUdpEnabled;
    }

    public void saveProxyAllow(List<String> all) {
        SPUtils.getInstance().put("pref_proxy_allow_key_3", JSON.toJSONString(all));
    }

    /**
     * Decodes the saved port map; a missing entry or a decode or parse failure leaves it null.
     */
    public Map<String, String> getProxyPorts() {
        String encodePortText = SPUtils.getInstance().getString("pref_ss_encode_proxy_port_key_3");
        Map<String, String> portMap = null;
        try {
            if (!TextUtils.isEmpty(encodePortText)) {
                String json = CipherUtils.decode(encodePortText);
                portMap = JSON.parseObject(json, Map.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null map is replaced by the bundled asset's map, which is also saved, so the asset is
        // read only until a map is stored.
        if (portMap == null) {
            InitResponse response = getBuiltinInitResponse();
            saveProxyPorts(response.getProxyPort());
            portMap = response.getProxyPort();
        }
        return portMap;
    }

    /**
     * An empty stored method is replaced by the bundled asset's method and saved for later calls.
     */
    public String getProxyMethod() {
        String method = SPUtils.getInstance().getString("pref_ss_method_key_3");
        if (TextUtils.isEmpty(method)) {
            InitResponse response = getBuiltinInitResponse();
            setProxyMethod(response.getMethod());
            method = response.getMethod();
        }
        return method;
    }

    public String getGithubInitUrl() {
        return Utils.getApp().getString(R.string.github_init_url);
    }

    public String getApiInitUrl() {
        return Utils.getApp().getString(R.string.api_init_url);
    }

    /**
     * Returns null when the configured resource equals the shared placeholder resource, so callers
     * can tell that no second endpoint is set.
     */
    public String getApi2InitUrl() {
        String api2Url = Utils.getApp().getString(R.string.api2_init_url);
        if (TextUtils.equals(api2Url, Utils.getApp().getString(R.string.placeholder))) {
            return null;
        }
        return api2Url;
    }

    public void setConnectState(AllStateService.ConnectState connectState) {
        mConnectState = connectState;
    }

    public AllStateService.ConnectState getConnectState() {
        return mConnectState;
    }

    public boolean isConnected() {
        return mConnectState == AllStateService.ConnectState.CONNECTED;
    }

    /**
     * Restores the in-memory list only when it is empty, reading the encoded list saved by
     * saveServerList.
     */
    public List<ServerBean> getServerList() {
        try {
            if (null == mServerList) {
                mServerList = new ArrayList<>();
            }
            if (mServerList.isEmpty()) {
                Logger.d("服务器列表为空，需要从本地持久化中还原...");
                String encodeServerJson = SPUtils.getInstance().getString("pref_server_list_key_3");
                if (!TextUtils.isEmpty(encodeServerJson)) {
                    String rawJson = CipherUtils.decode(encodeServerJson);
                    List<ServerBean> serverBeanList = JSON.parseArray(rawJson, ServerBean.class);
                    if (null != serverBeanList && !serverBeanList.isEmpty()) {
                        mServerList.clear();
                        mServerList.addAll(serverBeanList);
                    }
                } else {
                    // Without a saved list, it takes the servers from the cached init response,
                    // and setServerList also saves them under the list key for the next restore.
                    setServerList(
                            JSON.parseObject(CipherUtils.decode(SPUtils.getInstance().getString("pref_encode_server_response_key_3")), InitResponse.class).getServers()
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mServerList;
    }

    /**
     * Replaces contents in place instead of swapping the list, so references already returned by
     * getServerList see the new servers; a null argument is ignored.
     */
    public void setServerList(List<ServerBean> serverList) {
        if (null == mServerList || null == serverList) {
            return;
        }
        mServerList.clear();
        mServerList.addAll(serverList);
        saveServerList();
    }

    public void setConnectStartTime(long connectStartTime) {
        mConnectStartTime = connectStartTime;
    }

    public long getConnectStartTime() {
        return mConnectStartTime;
    }

    /**
     * Example: start 5000 ms and end 125000 ms give 120 seconds; an end time not after the start,
     * such as one left from an earlier session, gives 0.
     */
    public long getConnectDuration() {
        if (mConnectEndTime <= mConnectStartTime) {
            return 0;
        }
        return TimeUtils.getTimeSpan(mConnectEndTime, mConnectStartTime, TimeConstants.SEC);
    }

    /**
     * Tries each default region for the user's country in order and saves the first one where
     * ServerUtils picks a server; any exception, such as a null region list, ends with false.
     */
    public boolean connectDefaultServer() {
        try {
            Logger.d("根据默认国家设置服务器");
            List<String> defaultServer = getDefaultServers(getUserCountry());
            for (String region :
                    defaultServer) {
                List<ServerBean> regionList = ServerUtils.filterByCountry(region, getServerList());
                ServerBean bean = ServerUtils.pickServer(regionList);
                if (null != bean) {
                    saveCurrentServer(bean);
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses only the first default region and looks for it in the VIP list; an empty region list
     * throws on get(0) and yields false.
     */
    public boolean connectDefaultAndBackup() {
        try {
            Logger.d("根据默认国家设置服务器和备用服务器");
            List<String> defaultServer = getDefaultServers(getUserCountry());
            List<ServerBean> vipServer = getVipServerList2();
            String defaultCountry = defaultServer.get(0);
            ServerBean bean = ServerUtils.pickServer(ServerUtils.filterByCountry(defaultCountry, vipServer));
            if (null != bean) {
                saveCurrentVipServer(bean);
            }
            // Reached even when no VIP server was found, so true does not mean a server was saved.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Read from preferences on every call and not cached in memory.
     */
    public boolean isVip() {
        boolean vip = SPUtils.getInstance().getBoolean("is_vip");
        Logger.d("isVip = " + vip);
        return vip;
    }

    /**
     * Returns null when nothing is cached or the saved text fails to parse.
     */
    public IPBean getLastIpInfo() {
        try {
            String json = SPUtils.getInstance().getString("pref_last_ip_info_key_3");
            if (!TextUtils.isEmpty(json)) {
                return JSON.parseObject(json, IPBean.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When IP info is cached this returns its address. Otherwise it returns the device's IPv4
     * address.
     */
    public String getCachedIpAddress() {
        try {
            String json = SPUtils.getInstance().getString("pref_last_ip_info_key_3");
            if (!TextUtils.isEmpty(json)) {
                return JSON.parseObject(json, IPBean.class).getIp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NetworkUtils.getIPAddress(true);
    }

    /**
     * Same result as getCachedIpAddress, but parse failures are absorbed inside getLastIpInfo.
     */
    public String getCurrentIp() {
        IPBean ipBean = getLastIpInfo();
        if (null != ipBean) {
            return ipBean.getIp();
        }
        return NetworkUtils.getIPAddress(true);
    }

    /**
     * Prefers the encoded response cached in preferences and uses the bundled asset when none is
     * cached.
     */
    public InitResponse getCachedInitResponse() {
        String encodeText = SPUtils.getInstance().getString("pref_encode_server_response_key_3");
        if (!TextUtils.isEmpty(encodeText)) {
            return JSON.parseObject(CipherUtils.decode(encodeText), InitResponse.class);
        } else {
            return getBuiltinInitResponse();
        }
    }

    /**
     * Decodes the bundled "server" asset on every call; nothing is cached in memory.
     */
    public InitResponse getBuiltinInitResponse() {
        String encodeText = AssetUtils.readString("server");
        return JSON.parseObject(CipherUtils.decode(encodeText), InitResponse.class);
    }

    public List<String> getCurrentCountryProtocols() {
        return getAutoModeProtocols(getUserCountry());
    }

    /**
     * Returns an empty list when nothing is saved or parsing fails, which isBlocked treats as no
     * restriction.
     */
    private List<String> getTesterList() {
        try {
            String text = SPUtils.getInstance().getString("pref_tester_key_key_3");
            if (!TextUtils.isEmpty(text)) {
                return JSON.parseArray(text, String.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Precedence is the stored user country, then the country from cached IP info, then the device
     * locale.
     */
    public String getUserCountry() {
        String userCountry = SPUtils.getInstance().getString("key_user_country");
        if (!TextUtils.isEmpty(userCountry)) {
            return userCountry;
        }
        IPBean ipBean = getLastIpInfo();
        if (null != ipBean) {
            return ipBean.getCountry();
        }
        return Locale.getDefault().getCountry();
    }

    public String getServerSelectMode() {
        return mServerSelectMode;
    }

    public void setServerSelectMode(String mode) {
        mServerSelectMode = mode;
    }

    /**
     * A null map is ignored; otherwise the field holds this map object and a plain JSON copy is
     * saved for loadDefaultServerMap.
     */
    public void setDefaultServerMap(Map<String, List<String>> defaultServerMap) {
        if (null != defaultServerMap) {
            try {
                mDefaultServerMap = defaultServerMap;
                String mapJson = JSON.toJSONString(mDefaultServerMap);
                SPUtils.getInstance().put("pref_default_server_key_3", mapJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null map is ignored; otherwise the field holds this map object and plain JSON is saved for
     * loadAutoModeMap.
     */
    public void setAutoModeMap(Map<String, List<String>> autoModeMap) {
        if (null != autoModeMap) {
            try {
                mAutoModeMap = autoModeMap;
                String mapJson = JSON.toJSONString(mAutoModeMap);
                Logger.d("setAutoModeMap = " + mapJson);
                SPUtils.getInstance().put("pref_auto_mode_list_key", mapJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isAdsEnabled() {
        return mAdsEnabled;
    }

    /**
     * Keeps this flag and the one in AdsManager in step; setting the field alone would not reach
     * the ads code.
     */
    public void setAdsEnabled(boolean adsEnabled) {
        mAdsEnabled = adsEnabled;
        AdsManager.getInstance().setAdsEnabled(adsEnabled);
    }

    /**
     * Only the first call since install saves the given encoded response and records its source
     * and time; later calls only update mLocalConfig.
     */
    public void initLocalConfig(boolean localConfig, String encodeServerResponse) {
        mLocalConfig = localConfig;
        if (SPUtils.getInstance().getBoolean("pref_config_first_init_key_3", true)) {
            Logger.i("从内置服务器文件加载...");
            SPUtils.getInstance().put("pref_encode_server_response_key_3", encodeServerResponse);
            SPUtils.getInstance().put("pref_config_first_init_key_3", false);
            SPUtils.getInstance().put("load_source", "data_load_from_local");
            SPUtils.getInstance().put("load_time", System.currentTimeMillis());
        }
    }
    
    /**
     * Falls back to the "ALL" entry when the country has no protocols; the result can be null when
     * neither exists.
     */
    public List<String> getAutoModeProtocols(String country) {
        List<String> value = loadAutoModeMap().get(country);
        if (null == value || value.isEmpty()) {
            value = loadAutoModeMap().get("ALL");
        }
        // Entries are removed from the list held in the loaded map itself, so later lookups in
        // this process also lack "PROXY".
        if (value != null && getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            //移除PROXY协议
            for (Iterator<String> iterator = value.iterator(); iterator.hasNext();) {
                String protocol = iterator.next();
                if (TextUtils.equals(protocol, "PROXY")) {
                    iterator.remove();
                }
            }
        }
        return value;
    }

    /**
     * Ignores the stored user country that getUserCountry prefers, using only cached IP info or
     * the device locale.
     */
    private boolean isChinaRegion() {
        IPBean ipBean = getLastIpInfo();
        String country = ipBean == null ? Locale.getDefault().getCountry() : ipBean.getCountry();
        return TextUtils.equals(country, "CN");
    }

    /**
     * Debug builds report KitKat, below Lollipop, so getAutoModeProtocols drops "PROXY" there even
     * on newer devices.
     */
    public int getSdkVersion() {
        if (AppUtils.isAppDebug()) {
            return Build.VERSION_CODES.KITKAT; //调试包按KitKat处理
        } else {
            return Build.VERSION.SDK_INT;
        }
    }

    /**
     * Runs AppEnabledHandler only when an ads config exists and its app status is 1; a null config
     * means nothing runs.
     */
    public void initIfAppEnabled(Context context) {
        ContentAdsConfig adsConfig = AdsManager.getInstance().getContentAdsConfig();
        boolean isEnabled = adsConfig != null && adsConfig.getAppStatus() == 1;
        if (isEnabled) {
            AppEnabledHandler.handle(context);
        }
    }

    /**
     * Zero means unset: the value is derived once and saved. Example: with version code 30 it
     * becomes 30 when the guide can be shown and 29 otherwise.
     */
    public int getInsVersion() {
        final String KEY_INS_VERSION = "pref_ins_ver_key";
        int insVersion = SPUtils.getInstance().getInt(KEY_INS_VERSION, 0);
        if (insVersion == 0) {
            boolean canShowGuide = GuideActivity.canShowGuide();
            int versionCode = AppUtils.getAppVersionCode();
            insVersion = canShowGuide ? versionCode : versionCode - 1;
            setInsVersion(insVersion);
        }
        return insVersion;
    }

    public void setInsVersion(int insVersion) {
        final String KEY_INS_VERSION = "pref_ins_ver_key";
        SPUtils.getInstance().put(KEY_INS_VERSION, insVersion);
    }

    public void setConnectMode(String connectMode) {
        SPUtils.getInstance().put("pref_current_connect_mode_key_3", connectMode);
    }

    /**
     * An empty stored mode reads as "AUTO", but that default is not saved.
     */
    public String getConnectMode() {
        String mode = SPUtils.getInstance().getString("pref_current_connect_mode_key_3");
        return TextUtils.isEmpty(mode) ? "AUTO" : mode;
    }

    public void setConnectEndTime(long endTime) {
        mConnectEndTime = endTime;
    }

    public void setFinalConnectPort(int connectPort) {
        SPUtils.getInstance().put("pref_final_connect_port_key_3", connectPort);
    }

    /**
     * Only written here; reading it back is left to other code.
     */
    public void saveConnectSuccessMode(String connectSuccessMode) {
        Logger.d("保存成功连接模式 mode = %s", connectSuccessMode);
        SPUtils.getInstance().put("pref_last_connect_success_mode_key_3", connectSuccessMode);
    }

    /**
     * A null bean is ignored; the in-memory field is set before encoding, so it changes even if
     * saving fails. The selection time is saved with it.
     */
    public void saveCurrentServer(ServerBean serverBean) {
        if (null == serverBean) {
            return;
        }
        mCurrentServer = serverBean;
        try {
            String rawJson = JSON.toJSONString(mCurrentServer);
            String encodeJson = CipherUtils.encode(rawJson);
            SPUtils.getInstance().put("pref_encode_current_server_key_3", encodeJson);
            SPUtils.getInstance().put("pref_current_server_select_time_key_3", System.currentTimeMillis());
            Logger.d("保存当前服务器成功 = " + mCurrentServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored while connecting or connected, so the VIP server cannot change under an active
     * session; a null bean is also ignored.
     */
    public void saveCurrentVipServer(ServerBean serverBean) {
        if (mConnectState == AllStateService.ConnectState.CONNECTING || mConnectState == AllStateService.ConnectState.CONNECTED) {
            Logger.d("VPN处于连接中或者已连接装填，不更新当前服务器");
            return;
        }
        if (null == serverBean) {
            return;
        }
        mCurrentVipServer = serverBean;
        try {
            String rawJson = JSON.toJSONString(mCurrentVipServer);
            String encodeJson = CipherUtils.encode(rawJson);
            SPUtils.getInstance().put("pref_encode_vip_current_server_key_3", encodeJson);
            SPUtils.getInstance().put("pref_current_vip_server_select_time_key_3", System.currentTimeMillis());
            Logger.d("保存VIP当前服务器成功 = " + mCurrentVipServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isVipMode() {
        return mVipMode;
    }

    public void setVipMode(boolean vipMode) {
        mVipMode = vipMode;
    }

    /**
     * Same restore order as getServerList but with the VIP keys: saved encoded VIP list first,
     * then the cached init response through setVipServerList.
     */
    public List<ServerBean> getVipServerList2() {
        try {
            if (null == mVipServerList) {
                mVipServerList = new ArrayList<>();
            }
            if (mVipServerList.isEmpty()) {
                Logger.d("服务器列表为空，需要从本地持久化中还原...");
                String encodeServerJson = SPUtils.getInstance().getString("pref_vip_server_list_key_3");
                if (!TextUtils.isEmpty(encodeServerJson)) {
                    String rawJson = CipherUtils.decode(encodeServerJson);
                    List<ServerBean> serverBeanList = JSON.parseArray(rawJson, ServerBean.class);
                    if (null != serverBeanList && !serverBeanList.isEmpty()) {
                        mVipServerList.clear();
                        mVipServerList.addAll(serverBeanList);
                    }
                } else {
                    setVipServerList(
                            JSON.parseObject(CipherUtils.decode(SPUtils.getInstance().getString("pref_encode_server_response_key_3")), InitResponse.class).getVipServerList()
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mVipServerList;
    }

    /**
     * Replaces contents in place and saves them; a null argument is ignored.
     */
    public void setVipServerList(List<ServerBean> vipServerList) {
        if (null == mVipServerList || null == vipServerList) {
            return;
        }
        mVipServerList.clear();
        mVipServerList.addAll(vipServerList);
        saveVipServerList();
    }

    /**
     * Calling getInsVersion here also derives and saves the value on first use; any failure is
     * only logged.
     */
    public void reportInsVersion() {
        try {
            int userInsVer = getInsVersion();
            Logger.d("userInsVer = " + userInsVer);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Utils.getApp());
            firebaseAnalytics.setUserProperty("ins_ver", String.valueOf(userInsVer));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
