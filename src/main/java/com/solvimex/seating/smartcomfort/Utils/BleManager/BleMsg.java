/*
 * Message codes for the scan and connect timeouts, numbered 1 and 2.
 */
package com.solvimex.seating.smartcomfort.Utils.BleManager;

public class BleMsg {

    public static final int MSG_SCAN_TIMEOUT = 1;
    public static final int MSG_CONNECT_TIMEOUT = 2;
}
