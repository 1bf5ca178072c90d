/*
 * Hooks for write success or failure per device and UUID; both do nothing by default.
 */
package com.solvimex.seating.smartcomfort.Utils.BleManager;

public abstract class WriteCallback {
	public void onWriteSuccessed(LHBleDevice device, final String uuid) {
	}

	public void onWriteFailed(LHBleDevice device,final String uuid) {
	}
}
