/*
 * Keeps one shared manager that scans for Bluetooth LE devices, connects to them, and routes
 * notify and write requests. init must run first with an Application: it sets up the adapter, the
 * main-thread handler, the background handler thread, the scan callbacks and a WriteThread.
 * startScan refills mDiscoveryDeviceLists with filtered results that are not already listed, and
 * connect accepts only devices from that list. Open connections are tracked in mConnecterMaps and
 * connectCount through addConnector and removeConnector. Writes are turned into strings, queued in
 * tempQueue, drained by WriteThread, and then sent on the main thread.
 */
package com.solvimex.seating.smartcomfort.Utils.BleManager;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.solvimex.seating.smartcomfort.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LHBleManager {
    /**
     * Also used as the name of the background HandlerThread.
     */
    private static final String TAG = "com.solvimex.blemanager";
    private static final String UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Only scanning is tracked here; each device keeps its own connection state.
     */
    public final static int LHBLE_STATE_IDLE= 1;
    public final static int LHBLE_STATE_SCANNING = 2;
    private int mLHBleState = LHBLE_STATE_IDLE;

    /**
     * Connection cap enforced both in connect and in addConnector.
     */
    private int mMaxConnect = 6;
    /**
     * Kept in step with mConnecterMaps and clamped to the range 0 to mMaxConnect.
     */
    private int connectCount = 0;

    /**
     * Cleared at every startScan and by disConnectAllDevices; connect refuses any device not found
     * here by equals.
     */
    private List<LHBleDevice> mDiscoveryDeviceLists= new ArrayList<>();
    /**
     * Keyed by LHBleDevice.getKey(); holding a key here is what counts as connected.
     */
    private HashMap<String, LHBleConnecter> mConnecterMaps = new HashMap<>();

    private Application mContext;
    private android.bluetooth.le.ScanCallback mAndroidScanCallback;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner scanner;
    private BluetoothManager mBluetoothManager;
    private Handler mMainHandler;
    private Handler mBleHandler;
    private HandlerThread mHandlerThread;

    private ScanCallback mScanCallback;
    private ConnectCallback mConnectCallback;
    private NotifyCallback mNotifyCallback;
    private WriteCallback mWriteCallback;
    private BluetoothFilter mBluetoothFilter;

    private static final LHBleManager ourInstance = new LHBleManager();
    /**
     * Concurrent because public write adds to it on caller threads while WriteThread polls it.
     */
    public static ConcurrentLinkedQueue<String> tempQueue = new ConcurrentLinkedQueue<>();

    private LHBleManager() {

    }

    public static LHBleManager getInstance() {
        return ourInstance;
    }

    public void init(Application context){
        // Only the first non-null Application is kept; later calls change nothing, so WriteThread
        // and the handler thread start once.
        if(mContext != null || context==null){
            return;
        }
        mContext = context;

        new WriteThread().start();

        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // If the service is missing the adapter stays null, so isBleEnable is false and every
        // guarded public call returns early.
        if(mBluetoothManager!=null)
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        mMainHandler = new Handler(Looper.getMainLooper());

        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mBleHandler =new BluetoothHandler(mHandlerThread.getLooper());

        mLeScanCallback =  new BluetoothAdapter.LeScanCallback(){
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                LHBleDevice lhDevice=new LHBleDevice(device, rssi, scanRecord);
                Log.d(TAG, "onDiscovery" + lhDevice.toString());
                if(mBluetoothFilter!=null && mBluetoothFilter.scanFilter(lhDevice) && checkDevice(device)){
                    mDiscoveryDeviceLists.add(lhDevice);
                    if(mScanCallback!=null){
                        mScanCallback.onDiscovery(lhDevice);
                        Log.d(TAG, "onDiscovery" + lhDevice.toString());
                    }
                }
            }
        };

        mAndroidScanCallback = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A missing scan record becomes a zero-filled 10-byte array, so LHBleDevice always
                // receives a non-null record.
                byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[10];
                LHBleDevice lhDevice=new LHBleDevice(result.getDevice(), result.getRssi(), scanRecord);
                // The filter runs first, then duplicates are removed by MAC address, so only the
                // first sighting is kept. A second result from the same address, even with a new
                // RSSI, fails checkDevice.
                if(mBluetoothFilter!=null && mBluetoothFilter.scanFilter(lhDevice) && checkDevice(result.getDevice())){
                    mDiscoveryDeviceLists.add(lhDevice);
                    if(mScanCallback!=null){
                        mScanCallback.onDiscovery(lhDevice);
                        Log.d(TAG, "onDiscovery" + lhDevice.toString());
                    }
                }
            }
        };
    }
    /**
     * Disconnects everything, which also empties the discovery list when BLE is available. It then
     * resets the state and drops the connect, scan and write callbacks but keeps the notify
     * callback.
     */
    public void destroy(){
        disConnectAllDevices();
        mLHBleState = LHBLE_STATE_IDLE;
        mConnectCallback = null;
        mScanCallback = null;
        mWriteCallback = null;
    }

    /**
     * Linear search by address; true means the device has not been listed yet in this scan.
     */
    private boolean checkDevice(BluetoothDevice device){
        for (LHBleDevice lhBleDevice : mDiscoveryDeviceLists) {
             if(lhBleDevice.getDevice().getAddress().equals(device.getAddress())){
                 return false;
            }
        }
        return true;
    }

    private boolean checkConnectedDevice(LHBleDevice bleDevice){
        if(mConnecterMaps.containsKey(bleDevice.getKey())){
            return true;
        }
        return false;
    }

    public boolean isSupportBle(){
        // Needs API 18 and the LE system feature. It reads mContext, so calling it before init
        // throws.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mContext.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBleEnable(){
        return mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled();
    }

    public boolean isScanning(){
        return mLHBleState == LHBLE_STATE_SCANNING;
    }

    /**
     * A single shared instance, so that removeCallbacks in stopScan can cancel the pending
     * timeout.
     */
    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public void startScan(int timeoutSec, @NonNull BluetoothFilter bluetoothFilter){
        if(!isSupportBle() || !isBleEnable()){
            return;
        }

        // The filter is replaced before the scanning check, so calling again during a scan swaps
        // the filter on the live scan without restarting it.
        mBluetoothFilter = bluetoothFilter;
        Log.e(TAG, "startScan");
        if(mLHBleState == LHBLE_STATE_SCANNING){
            return;
        }
        mLHBleState = LHBLE_STATE_SCANNING;

        // Cleared before scanning starts, so duplicate checks and connect work only against this
        // scan's results.
        mDiscoveryDeviceLists.clear();
        scanner = mBluetoothAdapter.getBluetoothLeScanner();
        scanner.startScan(mAndroidScanCallback);

        if(timeoutSec>0) {
            // Seconds become milliseconds: 10 gives 10000 ms. Zero or a negative value leaves the
            // scan running until stopScan.
            mMainHandler.postDelayed(mStopScanRunnable,timeoutSec*1000);
        }
    }

    /**
     * Does nothing unless a scan is running. A stop also drops the pending timeout, so a manual stop
     * leaves no timeout to end a later scan early. onScanFinished runs on the caller's thread.
     */
    public void stopScan(){
        if(!isSupportBle() || !isBleEnable()){
            return;
        }

        if(mLHBleState != LHBLE_STATE_SCANNING){
            return;
        }
        Log.e(TAG, "stopScan");
        mMainHandler.removeCallbacks(mStopScanRunnable);
        mLHBleState = LHBLE_STATE_IDLE;
        // Uses the scanner captured in startScan.
        scanner.stopScan(mAndroidScanCallback);
        if(mScanCallback!=null) {
            mScanCallback.onScanFinished();
        }
    }

    public synchronized  void connect(final LHBleDevice device){
        Log.e(TAG, "connect"+device.toString());
        if(!isSupportBle() || !isBleEnable()){
            return;
        }

        // Only devices from the current discovery list can be connected, so a scan must come
        // first.
        if(device== null || !mDiscoveryDeviceLists.contains(device)){
            Log.e(TAG, "设备不存在"+device.toString());
            return;
        }

        // An existing connection is reported as success on the main thread, just as a new
        // connection would be.
        if(checkConnectedDevice(device)){
            Log.e(TAG, "已经连接"+device.getName());
            if(mConnectCallback!=null){
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mConnectCallback.onConnectSuccessed(device);
                    }
                });
            }
            return;
        }

        if(device.getDevice() == null){
            Log.e(TAG, "设备不存在"+device.toString());
            return;
        }
        // With 6 connections open, a seventh request returns without calling any callback.
        if(connectCount >= mMaxConnect){
            connectCount=mMaxConnect;
            Log.e(TAG, "超出上限"+device.getName());
            return;
        }
        if(device.getConnectState() == LHBleDevice.LHBLEDEVICE_STATE_CONNECTING){
            Log.e(TAG, "正在连接中"+device.getName());
            return;
        }

        LHBleConnecter connecter = new LHBleConnecter(device);
        // The connecter is not stored here; it reaches mConnecterMaps only through addConnector.
        // It gets whichever connect callback is set at this moment.
        connecter.connect(mContext, mConnectCallback);
    }

    public synchronized  void disConnect(LHBleDevice device) {
        Log.e(TAG, "disConnect"+device.toString());

        if(!isSupportBle() || !isBleEnable()){
            return;
        }

        if(device==null || !checkConnectedDevice(device)){
            return;
        }
        // The map entry stays until removeConnector is called for this connecter.
        mConnecterMaps.get(device.getKey()).disconnect();
    }

    public synchronized  void disConnectAllDevices()  {
        if(!isSupportBle() || !isBleEnable()){
            return;
        }

        // iterate over a copy, since disconnecting removes entries from the map
        Set<Map.Entry<String, LHBleConnecter>> entries = new HashMap<>(mConnecterMaps).entrySet();
        Iterator<Map.Entry<String, LHBleConnecter>> iterator = entries.iterator();
        while (iterator.hasNext()){
            Map.Entry<String, LHBleConnecter> entry = iterator.next();
            LHBleConnecter connecter = entry.getValue();
            connecter.disconnect();
        }
        // Afterwards connect refuses every device until a new scan has run.
        mDiscoveryDeviceLists.clear();
    }

    public synchronized  void closeGatt(LHBleDevice device){

    }

    /**
     * Returns false when BLE is unavailable, the device is not connected, or the connecter's own
     * setNotify fails.
     */
    public boolean setNotify(LHBleDevice device, String serviceUUID, String characterUUID, boolean enable){
        if(!isSupportBle() || !isBleEnable()){
            return false;
        }

        if(device==null || !checkConnectedDevice(device)){
            return false;
        }

        try {
            // Blocks the calling thread for 300 ms before the descriptor write; an interruption is
            // ignored.
            Thread.sleep(300);
        }catch (Exception e){

        }

        // Looked up again after the pause, because removeConnector may have dropped the entry in
        // the meantime.
        LHBleConnecter connecter = mConnecterMaps.get(device.getKey());
        if(connecter==null){
            return false;
        }

        return connecter.setNotify(serviceUUID, characterUUID, enable, mNotifyCallback);
    }

    public void write(LHBleDevice device, String serviceUUID, String characterUUID, byte[] data){
        if(!isSupportBle() || !isBleEnable()){
            return;
        }

        if(device==null || !checkConnectedDevice(device)){
            return;
        }

        // queued as "key,service,characteristic,hex" and sent by WriteThread
        final String value= device.getKey()+","+serviceUUID+","+characterUUID+","+ Utils.byte2hex(data);
        tempQueue.add(value);
    }


    private void write(String  value){
        // The limit -1 keeps trailing empty fields, so empty data "k,s,c," still splits into 4
        // parts, with "" in datas[3].
        final String[] datas= value.split(",", -1);
        final LHBleConnecter connecter = mConnecterMaps.get(datas[0]);
        // The device may have disconnected while the write waited in the queue; such writes are
        // dropped.
        if(connecter==null){
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                connecter.write(datas[1], datas[2], Utils.hexStrToByteArray(datas[3]), mWriteCallback);
            }
        });
    }

    public void setScanCallback(ScanCallback callback){
        mScanCallback = callback;
    }

    public void setConnectCallback(ConnectCallback callback){
        mConnectCallback = callback;
    }

    public void setNotifyCallback(NotifyCallback callback){
        mNotifyCallback = callback;
    }

    public void setWriteCallback(WriteCallback callback){
        mWriteCallback = callback;
    }

    /**
     * Only new keys are counted. If a new key pushes the count past mMaxConnect, the count is
     * clamped and the connecter is told to disconnect, and it is not kept.
     */
    public void addConnector(LHBleConnecter connecter){
        if(connecter==null){
            return;
        }
        // A repeated key is ignored, so the same connecter never adds to the count twice.
        if(!mConnecterMaps.containsKey(connecter.getDeviceKey())){
            connectCount++;
            // With 6 already counted, a new key makes 7; the count is set back to 6 and that
            // connecter is disconnected.
            if(connectCount> mMaxConnect){
                connectCount= mMaxConnect;
                connecter.disconnect();
                return;
            }
            mConnecterMaps.put(connecter.getDeviceKey(), connecter);
        }

    }

    public void removeConnector(LHBleConnecter connecter){
        if(connecter==null){
            return;
        }
        // Only known keys lower the count, and the floor of 0 keeps it from going negative.
        if(mConnecterMaps.containsKey(connecter.getDeviceKey())){
            connectCount--;
            if(connectCount<=0){
                connectCount=0;
            }
            mConnecterMaps.remove(connecter.getDeviceKey());
        }
    }


    /**
     * A MSG_SCAN_TIMEOUT message stops the scan on the BLE handler thread.
     */
    private static final class BluetoothHandler extends Handler {
        BluetoothHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case BleMsg.MSG_SCAN_TIMEOUT:
                    getInstance().stopScan();
                    break;
            }
        }
    }

    /**
     * Sends queued writes one at a time, sleeping 150 ms before each, so writes are at least 150
     * ms apart. When the queue is empty it loops without waiting.
     */
    class WriteThread extends Thread{
        public boolean exit = false;
        public WriteThread(){
            exit = false;
        }
        public void run(){
            while(!exit){
                if(!tempQueue.isEmpty()){
                    try {
                        this.sleep(150);
                        write(tempQueue.poll());
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        }
    }
}
