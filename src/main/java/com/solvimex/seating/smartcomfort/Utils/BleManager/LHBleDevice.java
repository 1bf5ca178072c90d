/*
 * Wraps a scanned BluetoothDevice with its latest RSSI, scan record, display name and connection
 * state, and LHBleConnecter moves that state between the three constants while connecting. The
 * device address serves as its key.
 */
package com.solvimex.seating.smartcomfort.Utils.BleManager;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import java.util.Arrays;

public class LHBleDevice {

    public static final int LHBLEDEVICE_STATE_DISCONNECTED = 1;
    public static final int LHBLEDEVICE_STATE_CONNECTING = 2;
    public static final int LHBLEDEVICE_STATE_CONNECTED = 3;

    private BluetoothDevice mDevice;
    private int mRssi;
    private byte[] mScanRecord;

    private String mName;

    /**
     * A new device starts disconnected.
     */
    private int mConnectState = LHBLEDEVICE_STATE_DISCONNECTED;

    LHBleDevice(@NonNull BluetoothDevice device, int rssi, byte[] scanRecord) {
       mDevice = device;

       // A null or empty advertised name becomes "UnNamed". The name is fixed here, so setDevice
       // later does not change it.
       if ( mDevice.getName() == null || mDevice.getName().isEmpty() ) {
           mName = "UnNamed";
       } else {
           mName = mDevice.getName();
       }

       mRssi = rssi;
       mScanRecord = scanRecord;
    }

    public void setDevice(BluetoothDevice device) {
        // A null device is ignored and keeps the current one.
        if (device != null) {
            mDevice = device;
        }
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setRssi(int rssi) {
        if (rssi != mRssi) {
            mRssi = rssi;
        }
    }

    public int getRssi() {
        return mRssi;
    }

    public void setScanRecord(byte[] scanRecord) {
        // Arrays.equals compares contents, and two nulls count as equal.
        if (!Arrays.equals(scanRecord, mScanRecord)) {
            mScanRecord = scanRecord;
        }
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public void setConnectStat(int connectState) {
        if (connectState != mConnectState){
            mConnectState = connectState;
        }
    }

    public int getConnectState() {
        return mConnectState;
    }

    public String getName() {
        return mName;
    }

    public String getKey() {
        // The MAC address string identifies the device; the empty string is returned only when no
        // device is set.
        if (mDevice != null) {
            return mDevice.getAddress();
        }

        return "";
    }
}
