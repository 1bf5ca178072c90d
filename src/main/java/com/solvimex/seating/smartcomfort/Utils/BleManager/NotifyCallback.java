/*
 * Receives characteristic change data; by default it only logs, so subclasses override it.
 */
package com.solvimex.seating.smartcomfort.Utils.BleManager;

import android.util.Log;

public abstract class NotifyCallback {
	public void onCharacterChanged(final LHBleDevice device,String uuid, byte[] data) {
		Log.e("32", "onCharacterChanged");

	}
}
