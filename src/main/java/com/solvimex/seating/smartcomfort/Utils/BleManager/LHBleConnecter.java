/*
 * Manages one GATT connection to a single LHBleDevice. connect opens the link and marks the device
 * connecting; the GATT callback then discovers services, and on success marks the device
 * connected, registers this connecter with LHBleManager and reports success. On disconnect the
 * callback closes the GATT, marks the device disconnected and unregisters the connecter. setNotify
 * and write operate on the GATT opened by connect, and write results arrive through WriteCallback.
 * Each listener field keeps the last non-null listener passed in, and every listener call is
 * posted to the main looper.
 */
package com.solvimex.seating.smartcomfort.Utils.BleManager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.util.Log;

import com.solvimex.seating.smartcomfort.Utils.Utils;

import java.util.UUID;

public class LHBleConnecter {

    private String TAG = "LHBleConnecter";

    private LHBleDevice mDevice;

    /**
     * GATT callbacks arrive on a binder thread; posting through this handler makes every listener
     * call run on the main thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;

    private NotifyCallback mNotifyCallback;
    private ConnectCallback mConnectCallback;
    private WriteCallback mWriteCallback;

    /**
     * Set by disconnect() and cleared when the disconnect arrives, so a requested disconnect does
     * not reach onDisconnect while a dropped link does.
     */
    private boolean disconnectBySelf = false;
    /**
     * The standard Client Characteristic Configuration descriptor; writing it tells the peripheral
     * to start or stop sending notifications.
     */
    private static final String UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    LHBleConnecter(@NonNull LHBleDevice device) {
        mDevice = device;
    }

    public void connect(@NonNull Context context, @NonNull ConnectCallback callback) {
        Log.e(TAG, "开始连接");


        Log.d("stl", "ViewRootImpl " + Process.myPid() + " Thread: " + Process.myTid() + " name "
                + Thread.currentThread().getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // On API 23 and up the LE transport is requested explicitly; autoConnect false makes
            // this a direct, one-time connection attempt.
            mGatt = mDevice.getDevice().connectGatt(context, false, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = mDevice.getDevice().connectGatt(context, false, mBluetoothGattCallback);
        }

        mConnectCallback = callback;
        // The CONNECTING state is what lets onConnectionStateChange treat a later
        // STATE_DISCONNECTED as a failed attempt rather than a lost link.
        mDevice.setConnectStat(LHBleDevice.LHBLEDEVICE_STATE_CONNECTING);


    }

    public void disconnect() {
        // Nothing happens if connect was never called.
        if (mGatt == null) {
            return;
        }

        disconnectBySelf = true;

        mGatt.disconnect();
    }

    /**
     * Returns false at the first failing step: no GATT, service or characteristic not found, local
     * notification switch refused, descriptor missing, or descriptor write not started. A null
     * callback keeps the earlier listener, and a non-null one is stored even when the call then
     * fails.
     */
    public boolean setNotify(String service, String characteristic, boolean enable, NotifyCallback callback) {
        if (mGatt == null) {
            return false;
        }

        if (callback != null) {
            mNotifyCallback = callback;
        }

        BluetoothGattService gattSerivce = mGatt.getService(UUID.fromString(service));
        if (gattSerivce == null) {
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattSerivce.getCharacteristic(UUID.fromString(characteristic));
        if (gattCharacteristic == null) {
            return false;
        }

        // This only routes notifications locally; the descriptor write below is what switches them
        // at the peripheral.
        if (!mGatt.setCharacteristicNotification(gattCharacteristic, enable)) {
            return false;
        }

        BluetoothGattDescriptor clientConfig = gattCharacteristic.getDescriptor(UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR));
        if (clientConfig == null) {
            return false;
        }

        clientConfig.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // A true result only means the descriptor write was started; its completion arrives later
        // and is not handled in this class.
        if (!mGatt.writeDescriptor(clientConfig)) {
            return false;
        }

        return true;
    }

    /**
     * Every failure before the GATT write, such as null or empty data, a missing GATT, a missing
     * service, or a characteristic that cannot be written, reports onWriteFailed through the main
     * handler with the UUID string as passed. A started write reports its outcome later from
     * onCharacteristicWrite.
     */
    public void write(final String service, final String characterUuid, byte[] data, WriteCallback callback) {
        if (callback != null) {
            mWriteCallback = callback;
        }
        if (data == null) {
            if (mWriteCallback != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWriteCallback.onWriteFailed(mDevice, characterUuid);
                    }
                });
            }

            return;
        }
        if (data.length <= 0) {
            if (mWriteCallback != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWriteCallback.onWriteFailed(mDevice, characterUuid);
                    }
                });
            }

            return;
        }

        if (mGatt == null) {
            if (mWriteCallback != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWriteCallback.onWriteFailed(mDevice, characterUuid);
                    }
                });

            }

            return;
        }

        BluetoothGattService bluetoothGattService = mGatt.getService(UUID.fromString(service));
        if (bluetoothGattService == null) {
            if (mWriteCallback != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWriteCallback.onWriteFailed(mDevice, characterUuid);
                    }
                });
            }

            return;
        }

        BluetoothGattCharacteristic gattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(characterUuid));
        // The characteristic must allow write with or without response; a read-only or notify-only
        // characteristic is treated as a failure.
        if (gattCharacteristic == null || (gattCharacteristic.getProperties() &
                (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            if (mWriteCallback != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWriteCallback.onWriteFailed(mDevice, characterUuid);
                    }
                });
            }

            return;
        }

        if (gattCharacteristic.setValue(data)) {
            // false means Android did not start the write, for example while another GATT
            // operation is still pending.
            if (!mGatt.writeCharacteristic(gattCharacteristic)) {
                if (mWriteCallback != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mWriteCallback.onWriteFailed(mDevice, characterUuid);
                        }
                    });
                }

                return;
            }
            Log.e("blemanager", "发送数据" + Utils.byte2hex(data));
        }
    }


    /**
     * The link state, service discovery, notifications and write results all enter through this
     * callback.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                Log.e(TAG, "startdiscoverServices");
                // Success is reported only after discovery, so getService in setNotify and write
                // can find the services once onConnectSuccessed fires.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing releases the GATT client. The device's state before this event decides
                // what is reported: CONNECTING means the attempt failed; CONNECTED means the link
                // ended, and it is reported as onDisconnect unless disconnect() asked for it.
                gatt.close();
                if (mDevice.getConnectState() == LHBleDevice.LHBLEDEVICE_STATE_CONNECTING) {
                    Log.e(TAG, "连接失败");
                    if (mConnectCallback != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mConnectCallback.onConnectFailed(mDevice);
                            }
                        });
                    }

                } else if (mDevice.getConnectState() == LHBleDevice.LHBLEDEVICE_STATE_CONNECTED) {
                    Log.e(TAG, "断开连接");
                    if (disconnectBySelf) {
                        disconnectBySelf = false;
                    } else if (mConnectCallback != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mConnectCallback.onDisconnect(mDevice);
                            }
                        });
                    }
                }

                // Both cases finish disconnected and removed from LHBleManager's list.
                mDevice.setConnectStat(LHBleDevice.LHBLEDEVICE_STATE_DISCONNECTED);
                LHBleManager.getInstance().removeConnector(LHBleConnecter.this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The device is marked connected and registered before the success callback is posted,
            // so a listener sees a connecter the manager already holds.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "连接成功");
                mDevice.setConnectStat(LHBleDevice.LHBLEDEVICE_STATE_CONNECTED);
                LHBleManager.getInstance().addConnector(LHBleConnecter.this);
                if (mConnectCallback != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mConnectCallback.onConnectSuccessed(mDevice);
                        }
                    });
                }
            } else {
                // A discovery failure is reported as a failed connection, and the device returns
                // to disconnected.
                gatt.close();
                Log.e(TAG, "搜索服务失败");
                if (mConnectCallback != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mConnectCallback.onConnectFailed(mDevice);
                        }
                    });
                }
                mDevice.setConnectStat(LHBleDevice.LHBLEDEVICE_STATE_DISCONNECTED);
                disconnect();
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Log.e(TAG, "获取到值" + characteristic.getValue().toString() + "device" + mDevice.getKey());
            if (mNotifyCallback != null) {
                // The value is taken now: a later notification overwrites the characteristic's.
                final byte[] value = characteristic.getValue();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The UUID does not change between notifications, so reading it inside the
                        // posted task gives the same value as reading it now.
                        mNotifyCallback.onCharacterChanged(mDevice, characteristic.getUuid().toString(), value);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            // The result is reported with the characteristic's UUID string, as success on
            // GATT_SUCCESS and as failure on any other status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mWriteCallback != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mWriteCallback.onWriteSuccessed(mDevice, characteristic.getUuid().toString());
                        }
                    });
                }
            } else {
                if (mWriteCallback != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mWriteCallback.onWriteFailed(mDevice, characteristic.getUuid().toString());
                        }
                    });
                }
            }
        }
    };

    public LHBleDevice getDevice() {
        return mDevice;
    }

    public String getDeviceKey() {
        // Returns null only without a device; otherwise it returns the device's address string.
        if (mDevice == null) {
            return null;
        }

        return mDevice.getKey();
    }
}
