/*
 * Base for scan filters; the default scanFilter accepts every device.
 */
package com.solvimex.seating.smartcomfort.Utils.BleManager;

public abstract class BluetoothFilter {
    public boolean scanFilter(LHBleDevice device) {
        return true;
    }
}
