/*
 * Listener for connection events; each default body only logs the event name under tag "32", so a
 * subclass overrides just what it needs.
 */
package com.solvimex.seating.smartcomfort.Utils.BleManager;

import android.util.Log;

public abstract class ConnectCallback {

    public void onConnectSuccessed(LHBleDevice device) {
        Log.e("32", "onConnectSuccessed");
    }

    public void onConnectFailed(LHBleDevice device) {
        Log.e("32", "onConnectFailed");
    }

    public void onDisconnect(LHBleDevice device) {
        Log.e("32", "onDisconnect");

    }

}
