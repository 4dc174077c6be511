/*
 * Starts and stops three VPN back ends from intent actions: IKEv2 through CharonVpnService,
 * OpenVPN in three modes, and Shadowsocks through SSVpnService. In AUTO mode it walks through the
 * current country's protocol list until one connects. It binds to AllStateService at creation and
 * listens for state changes, and stateChanged drives the single IKEv2 retry and the fallback to
 * the next protocol. ServerManager's vip-mode, ads-enabled and reconnecting flags mark an attempt
 * in progress; they are cleared on success, on final failure and in resetAndStop. The extras of
 * the latest connect intent are reused by every retry and fallback.
 */
package com.free.allconnect.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.blankj.utilcode.util.Utils;
import com.free.allconnect.ServerManager;
import com.free.allconnect.manager.AllConnectManager;
import com.free.allconnect.store.ServerStore;
import com.free.allconnect.event.ConnectionFailedEvent;
import com.github.shadowsocks.bg.SSVpnService;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.strongswan.android.logic.CharonVpnService;

public class AllConnectService extends Service implements AllStateService.StateListener {

    /**
     * Protocol names copied when AUTO starts. autoConnectIndex points at the one currently being
     * tried.
     */
    private List<String> connectModes = new ArrayList<>();
    private int autoConnectIndex;
    private Handler handler = new Handler();

    /**
     * Until onServiceConnected runs, stateService is null and every setState call in this class is
     * skipped. Because binding is asynchronous, this can affect the first attempt started from
     * onStartCommand.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            stateService = ((AllStateService.LocalBinder) binder).getService();
            stateService.addStateListener(AllConnectService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            stateService = null;
        }
    };
    /**
     * Counts IKEv2 restarts after AUTH_ERROR. It is reset to 0 before each fresh IKEv2 start, and
     * stateChanged allows one restart.
     */
    private int retryCount;
    /**
     * Extras of the most recent connect intent. Stop actions leave them unchanged. They may be
     * null if the intent carried none.
     */
    private Bundle extras;
    private AllStateService stateService;

    /**
     * Setting vip mode makes later DISABLED states advance to the next protocol instead of
     * failing. The protocol list must be non-empty, since the first mode is read unconditionally.
     */
    private void startAutoService() {
        Logger.d("startAutoService");
        ServerManager.getInstance().setVipMode(true);
        List<String> modes = ServerManager.getInstance().getCurrentCountryProtocols();
        connectModes.clear();
        connectModes.addAll(modes);
        autoConnectIndex = 0;
        //开始连接
        String connectMode = connectModes.get(autoConnectIndex);
        connectByMode(connectMode);
    }

    /**
     * Goes through onStartCommand's stop branch, which stops all three back ends at once.
     */
    public static void requestStop(Context context) {
        Intent intent = new Intent(context, AllConnectService.class);
        intent.setAction("com.free.allconnect.ACTION_STOP");
        context.startService(intent);
    }

    /**
     * On Lollipop or later this starts Shadowsocks. An empty host sets DISABLED instead, which
     * lets stateChanged move AUTO mode to the next protocol. If the port map is empty, no service
     * is started and no state is set. Below Lollipop it falls back to IKEv2.
     */
    private void connectProxy(Bundle bundle) {
        if (ServerManager.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.d("start shadowsocks...");
            ServerManager.getInstance().setAdsEnabled(true);
            // Start the service
            Intent intent = new Intent(this, SSVpnService.class);
            String host = bundle.getString("bundle_host");
            if (!TextUtils.isEmpty(host)) {
                intent.putExtra("KEY_SERVER", host);
                intent.putExtra("KEY_METHOD", ServerManager.getInstance().getProxyMethod());
                String regionName = bundle.getString("bundle_country_name");
                intent.putExtra("KEY_NAME", "VPN - " + regionName);
                Map<String, String> ports = ServerManager.getInstance().getProxyPorts();
                // only the first port entry is used
                for (Map.Entry<String, String> entry : ports.entrySet()) {
                    intent.putExtra("KEY_SERVER_PORT", Integer.parseInt(entry.getKey()));
                    intent.putExtra("KEY_PASSWORD", entry.getValue());
                    startService(intent);
                    ServerManager.getInstance().setFinalConnectProtocol("SS");
                    ServerManager.getInstance().setFinalConnectPort(Integer.parseInt(entry.getKey()));
                    ServerStore.save(entry.hashCode() + "@" + entry.getKey() + entry.getValue(), false);
                    break;
                }
            } else {
                if (stateService != null) {
                    stateService.setState(AllStateService.ConnectState.DISABLED);
                }
            }
        } else {
            retryCount = 0;
            startIkev2(bundle);
        }
    }

    /**
     * Modes 0, 1 and 2 are OPEN, UDP and TCP, as mapped in connectByMode and onStartCommand. If no
     * profile is created, nothing is launched and no state is set.
     */
    private void startOpenVpn(Bundle bundle, int mode) {
        ServerManager.getInstance().setAdsEnabled(true);
        Logger.d("start open connectType = " + mode);
        VpnProfile vpnProfile = ProfileManager.getInstance().createVpnProfile(bundle, mode);
        if (vpnProfile != null) {
            VPNLaunchHelper.startOpenVpn(vpnProfile, Utils.getApp());
        }
    }

    /**
     * The action must be one of the names handled in onStartCommand. The bundle is read for the
     * keys bundle_host, bundle_pwd and bundle_country_name.
     */
    public static void launchAction(Bundle bundle, String action) {
        Intent intent = new Intent(Utils.getApp(), AllConnectService.class);
        intent.setAction(action);
        intent.putExtras(bundle);
        Utils.getApp().startService(intent);
    }

    /**
     * Any name not listed here, null included, goes to the proxy path.
     */
    private void connectByMode(String connectMode) {
        Logger.d("connectMode = " + connectMode);
        if (TextUtils.equals(connectMode, "IKEv2")) {
            retryCount = 0;
            startIkev2(extras);
        } else if (TextUtils.equals(connectMode, "OPEN")) {
            startOpenVpn(extras, 0);
        } else if (TextUtils.equals(connectMode, "UDP")) {
            startOpenVpn(extras, 1);
        } else if (TextUtils.equals(connectMode, "TCP")) {
            startOpenVpn(extras, 2);
        } else {
            connectProxy(extras);
        }
    }

    private void stopAllVpns() {
        stopCharonVpn();
        stopOpenVpn();
        sendShadowsocksCloseBroadcast();
    }

    /**
     * The flags are cleared before stopping. stateChanged's fallback branch requires the
     * ads-enabled flag, so a DISABLED state caused by this stop does not start another protocol or
     * post a failure event.
     */
    public static void resetAndStop(Context context) {
        ServerManager.getInstance().setAdsEnabled(false);
        ServerManager.getInstance().setVipMode(false);
        ServerManager.getInstance().setReconnecting(false);
        requestStop(context);
    }

    /**
     * Marks the attempt as LOADING and passes the host, password and display name to
     * CharonVpnService. The port recorded afterwards is fixed at 4500.
     */
    private void startIkev2(Bundle bundle) {
        Logger.d("start ike");
        ServerManager.getInstance().setAdsEnabled(true);
        if (stateService != null) {
            stateService.setState(AllStateService.ConnectState.LOADING);
        }
        // 服务器地址
        String server = bundle.getString("bundle_host");
        //ike的账号名，固定值
        String vpnUsername = "myvpn";
        // 账号密码
        String password = bundle.getString("bundle_pwd");
        // vpn名
        String regionName = bundle.getString("bundle_country_name");
        final String title = "VPN - " + regionName;

        Bundle bd = new Bundle();
        bd.putString("gateway", server);
        bd.putString("username", vpnUsername);
        bd.putString("password", password);
        bd.putString("name", title);


        Intent intent = new Intent(this, CharonVpnService.class).putExtras(bd);
        startService(intent);
        ServerManager.getInstance().setFinalConnectProtocol("IKEv2");
        ServerManager.getInstance().setFinalConnectPort(4500);
    }

    /**
     * DISCONNECTING is set at once, while the stop intents are sent 500 ms later on the
     * main-thread handler.
     */
    private void disconnectDelayed() {
        if (stateService != null) {
            stateService.setState(AllStateService.ConnectState.DISCONNECTING);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopCharonVpn();
                stopOpenVpn();
                sendShadowsocksCloseBroadcast();
            }
        }, 500);
    }

    public static void requestDelayedStop(Context context) {
        Intent intent = new Intent(context, AllConnectService.class);
        intent.setAction("com.free.allconnect.ACTION_STOP_DELAY");
        context.startService(intent);
    }

    private void sendShadowsocksCloseBroadcast() {
        sendBroadcast(new Intent("com.github.shadowsocks.CLOSE"));
    }

    private void stopOpenVpn() {
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("com.free.base.ACTION_STOP");
        startService(intent);
    }

    /**
     * Sends CharonVpnService an intent with no extras, unlike startIkev2, which attaches the
     * connection bundle.
     */
    private void stopCharonVpn() {
        Intent intent = new Intent(this, CharonVpnService.class);
        startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent internalIntent = new Intent(this, AllStateService.class);
        // BIND_AUTO_CREATE creates AllStateService if needed. The listener is added only when the
        // connection callback runs.
        bindService(internalIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Removes the listener if the bind completed, then unbinds in every case.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (stateService != null) {
            stateService.removeStateListener(this);
            stateService = null;
        }
        unbindService(serviceConnection);

        // The manager is notified after the listener is removed and the binding released.
        AllConnectManager.getInstance().onServiceDestroyed();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is answered with START_NOT_STICKY, so the system does not restart the
        // service again with nothing to do.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (TextUtils.equals("com.free.allconnect.ACTION_STOP", action)) {
            stopAllVpns();
            return START_NOT_STICKY;
        } else if (TextUtils.equals("com.free.allconnect.ACTION_STOP_DELAY", action)) {
            disconnectDelayed();
            return START_NOT_STICKY;
        }
        extras = intent.getExtras();
        // Each connect intent resets the auto index, even when its action is not AUTO.
        autoConnectIndex = 0;
        if (TextUtils.equals("AUTO", action)) {
            startAutoService();
        } else if (TextUtils.equals("IKEv2", action)) {
            retryCount = 0;
            startIkev2(extras);
        } else if (TextUtils.equals("TCP", action)) {
            startOpenVpn(extras, 2);
        } else if (TextUtils.equals("UDP", action)) {
            startOpenVpn(extras, 1);
        } else if (TextUtils.equals("OPEN", action)) {
            startOpenVpn(extras, 0);
        } else if (TextUtils.equals("PROXY", action)) {
            connectProxy(extras);
        } else {
            // Unknown actions keep the default restart behaviour. Connect actions return
            // START_STICKY.
            return super.onStartCommand(intent, flags, startId);
        }
        return START_STICKY;
    }

    @Override
    public void stateChanged() {
        if (stateService == null) {
            return;
        }
        AllStateService.ConnectState state = stateService.getState();
        Logger.d("AllConnectService-connectionStatus = " + state + " isConnectingVpn = " +
                ServerManager.getInstance().isAdsEnabled());

        if (state == AllStateService.ConnectState.CONNECTED) {
            ServerManager.getInstance().setReconnecting(false);
            ServerManager.getInstance().setVipMode(false);
            ServerManager.getInstance().setAdsEnabled(false);
        } else if (state == AllStateService.ConnectState.AUTH_ERROR) {
            // The retry always uses IKEv2 with the saved extras, whichever mode produced the
            // AUTH_ERROR.
            if (retryCount < 1) {
                startIkev2(extras);
                retryCount++;
            } else {
                if (stateService != null) {
                    stateService.setState(AllStateService.ConnectState.DISABLED);
                }
            }
        } else if (state == AllStateService.ConnectState.DISABLED &&
                ServerManager.getInstance().isAdsEnabled()) {
            autoConnectIndex++;
            // Outside vip mode, as with a single manual protocol, the first DISABLED state goes
            // straight to failure.
            if (ServerManager.getInstance().isVipMode() && autoConnectIndex < connectModes.size()) {
                String connectMode = connectModes.get(autoConnectIndex);
                connectByMode(connectMode);
            } else {
                ServerManager.getInstance().setReconnecting(false);
                ServerManager.getInstance().setVipMode(false);
                ServerManager.getInstance().setAdsEnabled(false);
                Logger.d("AllConnectService-ConnectionFailedEvent autoConnectIndex = " + autoConnectIndex);
                EventBus.getDefault().post(new ConnectionFailedEvent());
            }
        }
    }

}
