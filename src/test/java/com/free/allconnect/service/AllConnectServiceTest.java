/*
 * Exercises AllConnectService under Robolectric. It checks which backend service intent each
 * action starts, and replays backend reports through AllStateService.setState to drive the retry
 * and failure logic. setUp binds the state service, creates the connect service and drains
 * whatever creation started, so each later started() call sees only what the test itself caused.
 * launch() copies the app's path: launchAction queues an intent, and the test hands that intent
 * straight to onStartCommand on the one service instance. Failures counts ConnectionFailedEvent
 * posts on the default EventBus. It is unregistered before TestState.reset(), so no subscriber
 * leaks into the next test.
 */
package com.free.allconnect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.free.allconnect.ServerManager;
import com.free.allconnect.TestState;
import com.free.allconnect.event.ConnectionFailedEvent;
import com.github.shadowsocks.bg.SSVpnService;

import de.blinkt.openvpn.core.OpenVPNService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.strongswan.android.logic.CharonVpnService;

@RunWith(RobolectricTestRunner.class)
public class AllConnectServiceTest {

    /**
     * Shadow of the application. Every startService, bind and broadcast is recorded here instead
     * of run, and started() and the bind checks read that record.
     */
    private ShadowApplication app;
    private AllStateService stateService;
    private ServiceController<AllConnectService> controller;
    /**
     * JUnit builds a new test instance for each test, so every test starts counting from zero.
     */
    private final Failures failures = new Failures();

    public static class Failures {
        int count;

        @Subscribe
        public void onFailed(ConnectionFailedEvent event) {
            count++;
        }
    }

    @Before
    public void setUp() {
        app = shadowOf(Utils.getApp());
        // stateService is the instance the tests use to fake backend reports through setState.
        stateService = TestState.bindStateService();
        controller = Robolectric.buildService(AllConnectService.class).create();
        // Lets the bind and any work posted during onCreate complete before the tests begin.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains what creation started, so each test's first started() call begins empty.
        started();
        // Registered only after creation, so nothing posted while the service was being created is
        // counted.
        EventBus.getDefault().register(failures);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(failures);
        TestState.reset();
    }

    private static Bundle bundle(String host) {
        Bundle bundle = new Bundle();
        bundle.putString("bundle_host", host);
        bundle.putString("bundle_pwd", "secret");
        // Every launch uses the same country, so the expected backend name is always VPN -
        // Germany.
        bundle.putString("bundle_country_name", "Germany");
        return bundle;
    }

    /** Starts the service with the intent that launchAction builds. */
    private void launch(Bundle bundle, String action) {
        AllConnectService.launchAction(bundle, action);
        // Calls onStartCommand on the service that already exists. State from earlier launches in
        // the same test therefore carries over, which the AUTO and AUTH_ERROR tests rely on.
        controller.get().onStartCommand(app.getNextStartedService(), 0, 1);
    }

    /** The backend intents started since the last call. */
    private List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // Polling until null empties the shadow's queue, so each call returns only the intents
        // started since the previous call, oldest first.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            intents.add(intent);
        }
        return intents;
    }

    private static void assertBackend(Class<?> backend, Intent intent) {
        // Compares class names only, so the intent's extras and action play no part in this check.
        assertEquals(backend.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void eachActionStartsItsBackend() {
        launch(bundle("127.0.0.21"), "IKEv2");
        Intent ike = started().get(0);
        assertBackend(CharonVpnService.class, ike);
        assertEquals("127.0.0.21", ike.getStringExtra("gateway"));
        assertEquals("secret", ike.getStringExtra("password"));
        assertEquals("VPN - Germany", ike.getStringExtra("name"));
        // Besides starting the intent, the launch records the chosen protocol and port on the
        // ServerManager singleton; for IKEv2 the expected port is 4500.
        assertEquals("IKEv2", ServerManager.getInstance().getFinalConnectProtocol());
        assertEquals(4500, ServerManager.getInstance().getFinalConnectPort());

        String[] modes = {"OPEN", "UDP", "TCP"};
        // The mode extra follows array position: OPEN is 0, UDP is 1 and TCP is 2, and all three
        // go to OpenVPNService. The default of -1 makes a missing extra fail.
        for (int mode = 0; mode < modes.length; mode++) {
            launch(bundle("127.0.0.21"), modes[mode]);
            Intent open = started().get(0);
            assertBackend(OpenVPNService.class, open);
            assertEquals("127.0.0.21", open.getStringExtra("host"));
            assertEquals("VPN - Germany", open.getStringExtra("name"));
            assertEquals(mode, open.getIntExtra("mode", -1));
        }
    }

    @Test
    public void proxyUsesTheConfiguredPortAndAnEmptyHostIsDisabled() {
        launch(bundle("127.0.0.21"), "PROXY");
        Intent ss = started().get(0);
        assertBackend(SSVpnService.class, ss);
        assertEquals("127.0.0.21", ss.getStringExtra("KEY_SERVER"));
        // The port is expected both as an intent extra and on ServerManager, where the protocol is
        // recorded as SS rather than PROXY.
        assertEquals(8388, ss.getIntExtra("KEY_SERVER_PORT", 0));
        assertEquals("local-proxy-pass", ss.getStringExtra("KEY_PASSWORD"));
        assertEquals("aes-256-cfb", ss.getStringExtra("KEY_METHOD"));
        assertEquals("SS", ServerManager.getInstance().getFinalConnectProtocol());
        assertEquals(8388, ServerManager.getInstance().getFinalConnectPort());

        // An empty host starts no backend. Instead it forces DISABLED and posts exactly one
        // failure event.
        launch(bundle(""), "PROXY");
        assertTrue(started().isEmpty());
        assertEquals(AllStateService.ConnectState.DISABLED, stateService.getState());
        assertEquals(1, failures.count);
    }

    @Test
    public void proxyFallsBackToIkev2BelowLollipop() {
        // After TestState.makeDebuggable(), PROXY is expected to start the IKEv2 backend instead
        // of SSVpnService.
        TestState.makeDebuggable();
        launch(bundle("127.0.0.21"), "PROXY");
        assertBackend(CharonVpnService.class, started().get(0));
    }

    @Test
    public void openWithoutHostStartsNothing() {
        // A null host starts no backend for OPEN.
        launch(bundle(null), "OPEN");
        assertTrue(started().isEmpty());
    }

    @Test
    public void autoTriesEachProtocolUntilAllFail() {
        launch(bundle("127.0.0.21"), "AUTO");
        assertBackend(CharonVpnService.class, started().get(0));
        // Each DISABLED report makes AUTO start the next protocol: IKEv2, then OpenVPN mode 1
        // (UDP), then mode 2 (TCP), then PROXY. No failure is posted while a protocol remains.
        stateService.setState(AllStateService.ConnectState.DISABLED);
        assertEquals(1, started().get(0).getIntExtra("mode", -1));
        stateService.setState(AllStateService.ConnectState.DISABLED);
        assertEquals(2, started().get(0).getIntExtra("mode", -1));
        stateService.setState(AllStateService.ConnectState.DISABLED);
        assertBackend(SSVpnService.class, started().get(0));
        assertEquals(0, failures.count);

        // A fifth DISABLED, after PROXY, starts nothing, posts one failure and leaves VIP mode and
        // ads off.
        stateService.setState(AllStateService.ConnectState.DISABLED);
        assertTrue(started().isEmpty());
        assertEquals(1, failures.count);
        assertFalse(ServerManager.getInstance().isVipMode());
        assertFalse(ServerManager.getInstance().isAdsEnabled());
    }

    @Test
    public void connectedClearsTheFlagsSoALaterDisableStartsNothing() {
        launch(bundle("127.0.0.21"), "AUTO");
        started();
        // CONNECTED ends the AUTO run and clears the VIP and ads flags. The DISABLED that follows
        // then starts nothing and posts no failure.
        stateService.setState(AllStateService.ConnectState.CONNECTED);
        assertFalse(ServerManager.getInstance().isVipMode());
        assertFalse(ServerManager.getInstance().isAdsEnabled());
        stateService.setState(AllStateService.ConnectState.DISABLED);
        assertTrue(started().isEmpty());
        assertEquals(0, failures.count);
    }

    @Test
    public void authErrorRestartsIkev2Once() {
        launch(bundle("127.0.0.21"), "IKEv2");
        started();
        // The first AUTH_ERROR restarts IKEv2. The second gives up: it starts nothing, forces
        // DISABLED and posts one failure, so the restart happens at most once per launch.
        stateService.setState(AllStateService.ConnectState.AUTH_ERROR);
        assertBackend(CharonVpnService.class, started().get(0));
        stateService.setState(AllStateService.ConnectState.AUTH_ERROR);
        assertTrue(started().isEmpty());
        assertEquals(AllStateService.ConnectState.DISABLED, stateService.getState());
        assertEquals(1, failures.count);
    }

    @Test
    public void stopStopsEveryBackend() {
        // requestStop only queues a stop intent for the connect service; it is handed to
        // onStartCommand by hand, as in launch().
        AllConnectService.requestStop(Utils.getApp());
        controller.get().onStartCommand(app.getNextStartedService(), 0, 1);
        List<Intent> stops = started();
        // Stops arrive in a fixed order: CharonVpnService first, then OpenVPNService with the stop
        // action. Shadowsocks is closed by a broadcast rather than a started service.
        assertBackend(CharonVpnService.class, stops.get(0));
        assertBackend(OpenVPNService.class, stops.get(1));
        assertEquals("com.free.base.ACTION_STOP", stops.get(1).getAction());
        assertEquals("com.github.shadowsocks.CLOSE", app.getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void delayedStopReportsDisconnectingThenStops() {
        AllConnectService.requestDelayedStop(Utils.getApp());
        controller.get().onStartCommand(app.getNextStartedService(), 0, 1);
        // The delayed stop reports DISCONNECTING at once and starts nothing until 500 ms of looper
        // time pass; then the same two stop intents as in stopStopsEveryBackend appear.
        assertEquals(AllStateService.ConnectState.DISCONNECTING, stateService.getState());
        assertTrue(started().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, started().size());
    }

    @Test
    public void resetAndStopClearsTheFlagsFirst() {
        ServerManager.getInstance().setAdsEnabled(true);
        ServerManager.getInstance().setVipMode(true);
        // Both flags are already cleared when resetAndStop returns, before the queued stop intent
        // is ever handled; onStartCommand is never called here.
        AllConnectService.resetAndStop(Utils.getApp());
        assertFalse(ServerManager.getInstance().isAdsEnabled());
        assertFalse(ServerManager.getInstance().isVipMode());
        assertEquals("com.free.allconnect.ACTION_STOP", app.getNextStartedService().getAction());
    }

    @Test
    public void destroyUnbindsAndClearsTheFlags() {
        // The one binding made by onCreate in setUp.
        assertEquals(1, app.getBoundServiceConnections().size());
        ServerManager.getInstance().setVipMode(true);
        controller.destroy();
        assertEquals(1, app.getUnboundServiceConnections().size());
        assertFalse(ServerManager.getInstance().isVipMode());
        // After destroy the service no longer reacts to state reports, so DISABLED starts nothing.
        stateService.setState(AllStateService.ConnectState.DISABLED);
        assertNull(app.getNextStartedService());

        // destroyed before its bind completes
        AllConnectService early = Robolectric.buildService(AllConnectService.class).get();
        early.onCreate();
        early.onDestroy();
        assertEquals(2, app.getUnboundServiceConnections().size());
    }
}
