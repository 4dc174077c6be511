/*
 * Bound service that owns the current ConnectState. A backend calls setState, which records the
 * value, mirrors it into ServerManager and then notifies every registered listener without an
 * argument, so listeners read getState themselves. Clients reach the instance through LocalBinder
 * once bound.
 */
package com.free.allconnect.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.free.allconnect.ServerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the VPN connection state. It is the one place where a backend's state enters the app:
 * every change is handed to ServerManager and to each listener.
 */
public class AllStateService extends Service {

    public enum ConnectState {
        DISABLED, LOADING, CONNECTING, CONNECTED, DISCONNECTING, AUTH_ERROR
    }

    public interface StateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public AllStateService getService() {
            return AllStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Copy-on-write, so a listener may add or remove listeners during a notification without a
     * ConcurrentModificationException.
     */
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private ConnectState state = ConnectState.DISABLED;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public ConnectState getState() {
        return state;
    }

    public void setState(ConnectState state) {
        this.state = state;
        // ServerManager is updated before the listeners run, so a listener that asks ServerManager
        // already sees the new state.
        ServerManager.getInstance().setConnectState(state);
        for (StateListener listener : listeners) {
            listener.stateChanged();
        }
    }
}
