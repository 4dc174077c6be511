/*
 * Checks ServerManager against the built-in config asset and real SharedPreferences in
 * Robolectric. Each test starts as a new install because tearDown resets the singleton and the
 * preference cache through TestState, and connection state is set the way the app sets it, through
 * AllStateService. IP info requests go through a MockWebServer acting as HTTP proxy for ipinfo.io,
 * and their callbacks are run by waiting on the main looper. Stored values are read back by key,
 * many of them as CipherUtils-encoded JSON.
 */
package com.free.allconnect;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.free.ads.AdsManager;
import com.free.ads.bean.ContentAdsConfig;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.IpInfoUpdateEvent;
import com.free.allconnect.service.AllStateService;
import com.free.base.util.CipherUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {

    /**
     * A new server for each test; the rule starts it before the test and shuts it down after.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * EventBus subscriber that records every IpInfoUpdateEvent it receives; it must be registered
     * and unregistered around the call.
     */
    public static class Events {
        final List<Object> received = new ArrayList<>();

        @Subscribe
        public void onIpInfo(IpInfoUpdateEvent event) {
            received.add(event);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Clears the proxy, so HTTP calls in later tests are not sent to a server that is already
        // shut down.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Forgets cached preferences, the ServerManager instance, the VPN log and the ads config,
        // so no test sees another's state.
        TestState.reset();
    }

    private static ServerManager sm() {
        return ServerManager.getInstance();
    }

    private static SPUtils sp() {
        return SPUtils.getInstance();
    }

    /**
     * The country name equals the code; only host and code matter to the tests.
     */
    private static ServerBean server(String host, String countryCode) {
        ServerBean bean = new ServerBean();
        bean.setHost(host);
        bean.setCountryCode(countryCode);
        bean.setCountryName(countryCode);
        return bean;
    }

    private static String storedVipHost() {
        // The current VIP server is stored as Base64 of JSON, so it is decoded and then parsed to
        // read its host.
        String json = CipherUtils.decode(sp().getString("pref_encode_vip_current_server_key_3"));
        return JSON.parseObject(json, ServerBean.class).getHost();
    }

    private static void setStateThroughService(AllStateService.ConnectState state) {
        // A real service instance, so setState also reaches ServerManager as it does in the app.
        Robolectric.buildService(AllStateService.class).create().get().setState(state);
    }

    /** ipinfo.io is reached through the local server as HTTP proxy. */
    private void proxyThroughServer() {
        // Java's default proxy selector reads these properties, so a plain HTTP request goes to
        // the mock server with the absolute URL in its request line.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /** Loads the IP info against the given answer and runs the callback on the main thread. */
    private void loadIpInfo(MockResponse answer) throws Exception {
        proxyThroughServer();
        // Enqueued before the call, so the answer is ready when the request arrives.
        server.enqueue(answer);
        sm().loadIpInfo();
        // Waits up to 5 s for the request; the absolute URL in the request line shows it went
        // through the proxy.
        assertEquals("GET http://ipinfo.io/json HTTP/1.1", server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The callback is posted from another thread, so this waits in 10 ms steps, at most 500 of
        // them (5 s), until the main looper has something queued, then runs it.
        for (int i = 0; i < 500 && main.isIdle(); i++) {
            Thread.sleep(10);
        }
        main.idle();
    }

    @Test
    public void builtInConfigIsStoredOnFirstLaunchOnly() {
        // Application start already stored the built-in asset: 4 servers and the method
        // aes-256-cfb.
        assertEquals(4, sm().getCachedInitResponse().getServers().size());
        assertEquals("aes-256-cfb", sm().getBuiltinInitResponse().getMethod());
        // A second call with another config leaves the stored one in place, so the method is still
        // aes-256-cfb.
        sm().initLocalConfig(true, CipherUtils.encode("{\"method\":\"other\"}"));
        assertEquals("aes-256-cfb", sm().getCachedInitResponse().getMethod());
    }

    // Restored after a restart
    @Test
    public void serverListsComeFromTheConfigAndArePersistedEncoded() throws Exception {
        // The counts come from the built-in config: 4 free servers and 2 VIP servers.
        assertEquals(4, sm().getServerList().size());
        assertEquals(2, sm().getVipServerList2().size());
        sm().setServerList(Collections.singletonList(server("127.0.0.99", "FR")));
        sm().setVipServerList(Collections.singletonList(server("127.0.1.99", "FR")));
        // The list is written as Base64-encoded JSON under pref_server_list_key_3.
        assertTrue(CipherUtils.decode(sp().getString("pref_server_list_key_3")).contains("127.0.0.99"));

        // A new instance must read both lists back from preferences.
        TestState.restartServerManager();
        assertEquals(1, sm().getServerList().size());
        assertEquals("127.0.0.99", sm().getServerList().get(0).getHost());
        assertEquals("127.0.1.99", sm().getVipServerList2().get(0).getHost());
    }

    // Restored after a restart
    @Test
    public void defaultServerFollowsTheUserCountryAndIsRestored() throws Exception {
        sp().put("key_user_country", "DE");
        assertTrue(sm().connectDefaultServer());
        assertEquals("127.0.0.21", sm().getCurrentServer().getHost());
        assertEquals(1, sm().getSameCountryServers(sm().getCurrentServer()).size());
        assertTrue(sm().connectDefaultAndBackup());
        assertEquals("127.0.1.21", storedVipHost());

        // The current server survives a restart.
        TestState.restartServerManager();
        assertEquals("127.0.0.21", sm().getCurrentServer().getHost());
    }

    @Test
    public void unknownCountryFallsBackToTheAAndAllEntries() {
        // FR has no entry of its own, so the default region comes from entry A (a US server) and
        // FR's protocol order from ALL; DE's own entry gives IKEv2 then TCP.
        sp().put("key_user_country", "FR");
        assertTrue(sm().connectDefaultServer());
        assertEquals("US", sm().getCurrentServer().getCountryCode());
        assertEquals(asList("IKEv2", "UDP", "TCP", "PROXY"), sm().getCurrentCountryProtocols());
        assertEquals(asList("IKEv2", "TCP"), sm().getAutoModeProtocols("DE"));
    }

    @Test
    public void debugBuildsDropProxy() {
        // Debug builds get the ALL list without PROXY: IKEv2, UDP, TCP.
        TestState.makeDebuggable();
        assertEquals(asList("IKEv2", "UDP", "TCP"), sm().getAutoModeProtocols("FR"));
    }

    @Test
    public void fixedIpOverridesTheCurrentServerHost() {
        sm().saveCurrentServer(server("127.0.0.21", "DE"));
        // The key_fix_ip value alone changes nothing; only with key_enable_fix_ip set does it
        // replace the host.
        sp().put("key_fix_ip", "127.0.0.5");
        assertEquals("127.0.0.21", sm().getCurrentServer().getHost());
        sp().put("key_enable_fix_ip", true);
        assertEquals("127.0.0.5", sm().getCurrentServer().getHost());
    }

    @Test
    public void vipServerIsKeptWhileConnected() {
        // While CONNECTED, a new VIP server is not saved, so the stored host stays 127.0.1.11.
        sm().saveCurrentVipServer(server("127.0.1.11", "US"));
        setStateThroughService(AllStateService.ConnectState.CONNECTED);
        sm().saveCurrentVipServer(server("127.0.1.21", "DE"));
        assertEquals("127.0.1.11", storedVipHost());
    }

    @Test
    public void userCountryIsTheChoiceThenTheIpInfoThenTheLocale() {
        // With no choice and no IP info, the locale's country is used, US under Robolectric's
        // default locale.
        assertEquals("US", sm().getUserCountry());
        // Stored IP info, here as plain JSON, wins over the locale.
        sp().put("pref_last_ip_info_key_3", "{\"ip\":\"10.0.0.8\",\"country\":\"DE\"}");
        assertEquals("DE", sm().getUserCountry());
        // An explicit choice wins over both.
        sp().put("key_user_country", "JP");
        assertEquals("JP", sm().getUserCountry());
    }

    @Test
    public void ipInfoIsStoredAndAnnounced() throws Exception {
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            // Unregistered in finally, so a failed load does not leave the subscriber registered
            // for later tests.
            loadIpInfo(new MockResponse().setBody("{\"ip\":\"10.0.0.8\",\"country\":\"DE\"}"));
        } finally {
            EventBus.getDefault().unregister(events);
        }
        // Exactly one event, and the new IP is readable through all three getters.
        assertEquals(1, events.received.size());
        assertEquals("DE", sm().getLastIpInfo().getCountry());
        assertEquals("10.0.0.8", sm().getCurrentIp());
        assertEquals("10.0.0.8", sm().getCachedIpAddress());
    }

    @Test
    public void ipInfoIsKeptWhileConnectedAndOnError() throws Exception {
        // Seeds DE info; a load made while CONNECTED must not replace it.
        sp().put("pref_last_ip_info_key_3", "{\"ip\":\"10.0.0.8\",\"country\":\"DE\"}");
        setStateThroughService(AllStateService.ConnectState.CONNECTED);
        loadIpInfo(new MockResponse().setBody("{\"ip\":\"10.0.0.9\",\"country\":\"US\"}"));
        assertEquals("10.0.0.8", sm().getCurrentIp());

        // After disconnecting, an HTTP 500 answer is not stored either, even though it has a body.
        setStateThroughService(AllStateService.ConnectState.DISABLED);
        loadIpInfo(new MockResponse().setResponseCode(500).setBody("{\"ip\":\"10.0.0.9\"}"));
        assertEquals("10.0.0.8", sm().getCurrentIp());
    }

    @Test
    public void blockedOnlyWhenEveryConditionHolds() {
        // The device id is device-1, which the tester list below leaves out.
        Settings.Secure.putString(Utils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Starting point with every blocking condition met: first argument false, a non-empty
        // tester list without this device, last country CN and no key_unblock_ban. Each step below
        // undoes one condition and expects the device not to be blocked.
        sm().initLocalConfig(false, null);
        sm().saveTesterList(asList("device-2"));
        sp().put("pref_last_ip_info_key_3", "{\"country\":\"CN\"}");
        assertTrue(sm().isBlocked());

        // The unblock flag alone lifts the block; it is removed again for the next case.
        sp().put("key_unblock_ban", true);
        assertFalse(sm().isBlocked());
        sp().remove("key_unblock_ban");
        sm().saveTesterList(asList("device-2", "device-1"));
        assertFalse(sm().isBlocked());
        // An empty tester list lifts it too.
        sm().saveTesterList(new ArrayList<String>());
        assertFalse(sm().isBlocked());
        sm().saveTesterList(asList("device-2"));
        // A country other than CN lifts it.
        sp().put("pref_last_ip_info_key_3", "{\"country\":\"US\"}");
        assertFalse(sm().isBlocked());
        sp().put("pref_last_ip_info_key_3", "{\"country\":\"CN\"}");
        // Loading the config with true instead of false lifts it.
        sm().initLocalConfig(true, null);
        assertFalse(sm().isBlocked());
    }

    @Test
    public void connectionSettingsHaveTheirDefaults() {
        // Defaults apply when nothing is stored; reading the TCP ports also writes the default as
        // JSON.
        assertEquals(asList(443, 8080), sm().getTcpPorts());
        assertEquals(asList(800, 119), sm().getUdpPorts());
        assertEquals("[443,8080]", sp().getString("pref_tcp_list_key_3"));
        // Saving an empty list makes the getter fall back to the defaults 800 and 119.
        sm().saveUdpPorts(new ArrayList<Integer>());
        assertEquals(asList(800, 119), sm().getUdpPorts());
        sm().saveTcpPorts(asList(1194));
        assertEquals(asList(1194), sm().getTcpPorts());

        // Both come from the built-in config: the password for port 8388 and the method.
        assertEquals("local-proxy-pass", sm().getProxyPorts().get("8388"));
        assertEquals("aes-256-cfb", sm().getProxyMethod());
        // The connect mode defaults to AUTO and is stored as given.
        assertEquals("AUTO", sm().getConnectMode());
        sm().setConnectMode("UDP");
        assertEquals("UDP", sm().getConnectMode());
        sm().setFinalConnectProtocol("TCP");
        sm().setFinalConnectPort(1194);
        assertEquals("TCP", sm().getFinalConnectProtocol());
        assertEquals(1194, sm().getFinalConnectPort());
        // Saved as plain text under its key; the proxy allow list is saved as a JSON array.
        sm().saveConnectSuccessMode("TCP");
        assertEquals("TCP", sp().getString("pref_last_connect_success_mode_key_3"));
        sm().saveProxyAllow(asList("com.example"));
        assertEquals("[\"com.example\"]", sp().getString("pref_proxy_allow_key_3"));
        sm().setUdpEnabled(true);
        assertTrue(sm().isTcpOrUdpEnabled());
    }

    @Test
    public void undecodableProxyPortsFallBackToTheAsset() {
        // A value that isn't valid Base64 makes the getter fall back to the built-in map and
        // rewrite the key encoded.
        sp().put("pref_ss_encode_proxy_port_key_3", "%%% not stored by the app");
        assertEquals("local-proxy-pass", sm().getProxyPorts().get("8388"));
        assertEquals("{\"8388\":\"local-proxy-pass\"}",
                CipherUtils.decode(sp().getString("pref_ss_encode_proxy_port_key_3")));
    }

    @Test
    public void connectDurationIsInWholeSeconds() {
        // The state is set to CONNECTED through the service before the times are set.
        setStateThroughService(AllStateService.ConnectState.CONNECTED);
        assertTrue(sm().isConnected());
        sm().setConnectStartTime(10000);
        sm().setConnectEndTime(75500);
        // (75500 - 10000) / 1000 = 65.5, cut down to 65 whole seconds.
        assertEquals(65, sm().getConnectDuration());
        sm().setConnectEndTime(5000);
        // An end before the start gives 0, not a negative length.
        assertEquals(0, sm().getConnectDuration());
    }

    @Test
    public void initUrlsComeFromTheResources() {
        // Both URLs come from string resources, and getApi2InitUrl gives null.
        assertEquals("http://localhost/init.json", sm().getGithubInitUrl());
        assertEquals("http://localhost/api/init", sm().getApiInitUrl());
        assertNull(sm().getApi2InitUrl());
    }

    // A fresh install's version is reported in enabledAppLoadsIpInfoAndReportsItsVersion
    @Test
    public void insVersionIsOneLessAfterAnUpdateAndThenKept() {
        // The mutable package info, so time changes take effect at once.
        PackageInfo info = TestState.packageInfo();
        // An update since install gives version 9, one less than the 10 a fresh install reports.
        info.lastUpdateTime = info.firstInstallTime + 1;
        assertEquals(9, sm().getInsVersion());
        // Back to fresh-install times, the result is still 9, so the first value is kept.
        info.lastUpdateTime = info.firstInstallTime;
        assertEquals(9, sm().getInsVersion());
    }

    @Test
    public void enabledAppLoadsIpInfoAndReportsItsVersion() throws Exception {
        proxyThroughServer();
        server.enqueue(new MockResponse().setBody("{\"ip\":\"10.0.0.8\",\"country\":\"DE\"}"));
        // App status 1 runs the start work: the IP request and the version report.
        ContentAdsConfig config = new ContentAdsConfig();
        config.setAppStatus(1);
        AdsManager.getInstance().setContentAdsConfig(config);
        sm().initIfAppEnabled(Utils.getApp());
        assertEquals("GET http://ipinfo.io/json HTTP/1.1", server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
        // A fresh install stores version 10 under pref_ins_ver_key.
        assertEquals(10, sp().getInt("pref_ins_ver_key"));
    }

    @Test
    public void otherAppStatusRunsNothing() {
        ContentAdsConfig config = new ContentAdsConfig();
        // App status 2 runs no start work.
        config.setAppStatus(2);
        AdsManager.getInstance().setContentAdsConfig(config);
        sm().initIfAppEnabled(Utils.getApp());
        // -1 is what SPUtils returns for a missing int, so no version was stored, and no request
        // reached the server.
        assertEquals(-1, sp().getInt("pref_ins_ver_key"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void adsFlagReachesAdsManagerAndVipIsStored() {
        // The ads flag is forwarded to AdsManager; VIP comes from the is_vip preference and is
        // false when that is missing.
        sm().setAdsEnabled(true);
        assertTrue(AdsManager.getInstance().isAdsEnabled());
        assertFalse(sm().isVip());
        sp().put("is_vip", true);
        assertTrue(sm().isVip());
    }
}
