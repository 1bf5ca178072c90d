/*
 * Hooks for each discovered device and for the end of a scan; the defaults only log.
 */
package com.solvimex.seating.smartcomfort.Utils.BleManager;

import android.util.Log;

public abstract class ScanCallback {
	public void onDiscovery(LHBleDevice device) {
		Log.e("32", "onDiscovery");
	}
	public void onScanFinished() {
		Log.e("32", "onScanFinished");
	}
}
