/*
 * Manages a set of Bluetooth LE sofa groups as a singleton: it scans for sofas, connects to them,
 * and keeps three collections: groups seen in scans keyed by device key, connected groups in
 * connection order, and groups grouped by coordinate slot. The UI picks a group and a seat inside
 * it. Each command method then builds a small payload that sendCmd wraps in an A5 5A header and a
 * checksum, and writes it to that group's write characteristic. Replies arrive through
 * notifications into handleData, which updates the seat models and reports changes through
 * callbacks posted on the main looper. init must run before any other call, and commands need a
 * selected group.
 */
package com.solvimex.seating.smartcomfort.Manager;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.solvimex.seating.smartcomfort.Model.SofaGroupModel;
import com.solvimex.seating.smartcomfort.Model.SofaModel;
import com.solvimex.seating.smartcomfort.Utils.BleManager.BluetoothFilter;
import com.solvimex.seating.smartcomfort.Utils.BleManager.ConnectCallback;
import com.solvimex.seating.smartcomfort.Utils.BleManager.LHBleDevice;
import com.solvimex.seating.smartcomfort.Utils.BleManager.LHBleManager;
import com.solvimex.seating.smartcomfort.Utils.BleManager.NotifyCallback;
import com.solvimex.seating.smartcomfort.Utils.BleManager.ScanCallback;
import com.solvimex.seating.smartcomfort.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*必须在application中init初始化，在activity中手动选择是否开始搜索sofa并连接*/
/**
 * @description: 该类是沙发的数据控制核心类，其中数据包传递为字节格式
 */
public class SofaBleManager {
    /**
     * Eagerly created single instance, so every caller shares the same scan, connection and
     * selection state.
     */
    private static final SofaBleManager ourInstance = new SofaBleManager();

    /**
     * Motor command codes placed in the last byte of a category-0x02 payload by mMotorRunnable;
     * the home command also goes through the repeating runnable.
     */
    private static final byte MOTOR_CMD_HEADUP = 0x01;
    private static final byte MOTOR_CMD_HEADDOWN = 0x02;
    private static final byte MOTOR_CMD_RECLININGUP = 0x03;
    private static final byte MOTOR_CMD_RECLININGDOWN = 0x04;
    private static final byte MOTOR_CMD_LUMBARUP = 0x05;
    private static final byte MOTOR_CMD_LUMBARDOWN = 0x06;
    private static final byte MOTOR_CMD_HOME = 0x10;

    private static final int  CONNECT_LIMIT        = 5;
    /**
     * Delay in milliseconds after which a pending operation message fires onOperateFailed, unless
     * handleData removes it first when the matching reply arrives.
     */
    private static final int  OPERATE_TIMEOUT      = 4000;   //四秒
    /**
     * Service and characteristic UUIDs in the standard Bluetooth base-UUID form; commands are
     * written to the fff2 characteristic and replies are received as notifications on fff1.
     */
    private static final String Read_Write_SERIVCE_UUID  = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String Write_CHARACTERISTIC_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    private static final String Read_CHARACTERISTIC_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";


    //回调函数接口
    public interface SofaScanCallback{
        /**
         * Called for every scan hit that passes the filter, including repeated hits of a device
         * already seen, which hand back the same model object.
         */
        void onDiscoverySofa(SofaGroupModel sofa);
        void onScanFinished();
    }
    /**
     * These methods run on the main looper. onConnectFailed and onDisconnect can receive null when
     * the device key is not in the discovery map, for example after searchSofa cleared it.
     */
    public interface SofaConnectCallback{
        void onConnectSuccessed(SofaGroupModel sofa);
        void onConnectFailed(SofaGroupModel sofa);
        void onDisconnect(SofaGroupModel sofa);
    }
    /**
     * position is the zero-based seat index inside the group, the same index used by getSofa.
     */
    public interface SofaStatusCallback{
        void onCupStatusChanged(SofaGroupModel sofa,int position);
        void onLightStatusChanged(SofaGroupModel sofa,int position);
        void onLockStatusChanged(SofaGroupModel sofa,int position);
    }
    //带超时的操作结果回调，超时未收到响应时回调onOperateFailed
    public interface SofaOperateCallback {
        /**
         * operate is one of the SofaBleConst operation codes. On failure the sofa is looked up by
         * list index when the timeout fires, so it can be null.
         */
        void onOperateSuccess(SofaGroupModel sofa,int position,int operate);
        void onOperateFailed(SofaGroupModel sofa,int position,int operate);
    }

    private Application mContext;

    //回调对象
    private SofaScanCallback    mSofaScanCallback;
    private SofaConnectCallback mSofaConnectCallback;
    private SofaStatusCallback  mSofaStatusCallback;
    private SofaOperateCallback mSofaOperateCallback;


    //数据变量
    //扫描发现的SofaGroups，每次重新搜索时清空
    private HashMap<String,SofaGroupModel> mDiscoverySofaMap = new HashMap<>();
    //已连接设备
    private HashMap<String,SofaGroupModel> mConnectedSofaMap = new HashMap<>();
    /**
     * Connected groups in connection order; the position of a group here is what timeout messages
     * carry in arg1 and what setSelectSofaGroup(int) takes.
     */
    private List<SofaGroupModel> mConnectedSofaLists = new ArrayList<>();

    //以坐标分组的Sofa列表
    private LinkedHashMap<Integer,List<SofaGroupModel>> sofaGroupByCoordinatesMap = new LinkedHashMap<>();


    //默认配置
    private int             mScanTimeout           = 5;       //扫描时间
    private int             mConnectTimeout        = 2;       //连接延时
    private int             mOperationTimeout      = 1;       //操作延时


    //handler和runnable
    private SofaBleHandler      mMainHandler = new SofaBleHandler(Looper.getMainLooper());
    /**
     * Repeats the current motor command every 250 ms for as long as a motor button is active. It
     * reads mSelectedPosition and mMotorCmd on each run, so a change of seat or direction takes
     * effect on the next send.
     */
    private Runnable            mMotorRunnable = new Runnable() {
        @Override
        public void run() {
            //发送电机指令，250ms后重复发送，直到stopMotor
            sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x02, mMotorCmd});
            mMainHandler.postDelayed(this, 250);
        }
    };
    /**
     * Motor command the repeating runnable sends; set by each motor method just before it
     * reschedules the runnable.
     */
    private byte                mMotorCmd;
    //选中的坐标索引
    private int                 selectLayoutIndex;

    /**
     * Zero-based seat index inside mSelectedSofa; payloads send it as position + 1, so seat 0 goes
     * out as 0x01.
     */
    private byte                mSelectedPosition;    //选中沙发组内的沙发序号
    private SofaGroupModel      mSelectedSofa;        //选中的沙发群组

    //fields
    private LHBleManager mLHBleManager = LHBleManager.getInstance();

    /**
     * Scan filter that accepts only advertisements with the expected marker bytes and a type byte
     * whose high nibble is below 0xA.
     */
    private BluetoothFilter mBluetoothFilter = new BluetoothFilter() {
        @Override
        public boolean scanFilter(LHBleDevice bleDevice) {
            // The length check of more than 13 guarantees that indexes 9 to 12 exist before they
            // are read.
            byte[] ScanRecord = bleDevice.getScanRecord();

            //广播数据第10~12字节为0x4F 0x52 0x45，且第13字节小于0xA0时才认为是沙发
            if (ScanRecord.length > 13 && ScanRecord[9] == 0x4F &&
                    ScanRecord[10] == 0x52 &&
                    ScanRecord[11] == 0x45 &&
                    (ScanRecord[12] & 0xff) < 0xA0 ) {
                Log.e("233", "" + Utils.byte2hex(ScanRecord));
                return true;
            }
            return false;
        }
    };

    //回调接口实现
    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onDiscovery(LHBleDevice bleDevice) {

            byte[] ScanRecord = bleDevice.getScanRecord();

            //广播数据第13字节：低4位为沙发类型，高4位为电机数量类型
            SofaGroupModel sofaGroup = new SofaGroupModel();
            sofaGroup.setBleDevice(bleDevice);

            // Example: a type byte of 0x12 passes the filter, gives sofa type 0x02 (loveseat) from
            // the low nibble, and gives 1 from the high nibble, which maps to two motors.
            byte sofaType        = (byte) (ScanRecord[12] & 0x0F);
            int  numberOfMotor   = (ScanRecord[12] & 0xF0) >> 4 & 0x0F;

            // Low-nibble values other than 1, 2 and 3 leave the model with whatever default sofa
            // type SofaGroupModel has.
            switch (sofaType) {
                // 单向沙发
                case 0x01:
                    sofaGroup.setSofaType(SofaGroupModel.SOFA_TYPE_SINGLE);
                    break;
                //车型沙发
                case 0x02:
                    sofaGroup.setSofaType(SofaGroupModel.SOFA_TYPE_LOVESEAT);
                    break;
                // Z型沙发
                case 0x03:
                    sofaGroup.setSofaType(SofaGroupModel.SOFA_TYPE_THREESEAT_NOMID);
                    break;
            }
            // Only a nibble value of 1 gives two motors; 0 and every other value give three.
            switch (numberOfMotor) {
                case 0x00:
                    sofaGroup.setMotorNumber(3);
                    break;
                case 0x01:
                    sofaGroup.setMotorNumber(2);
                    break;
                default:
                    sofaGroup.setMotorNumber(3);
                    break;
            }

            //已发现过的设备沿用之前的数据
            Log.e(toString() ,"" + bleDevice.toString());
            // For a key already in the map, the earlier model is kept and the freshly parsed one
            // is discarded, so its connection flag and seat state survive repeated scan hits.
            if(mDiscoverySofaMap.get(bleDevice.getKey()) != null)
                sofaGroup = mDiscoverySofaMap.get(bleDevice.getKey());
            else
                mDiscoverySofaMap.put(bleDevice.getKey(), sofaGroup);

            Log.e(toString() ,"" + sofaGroup.toString() + mConnectedSofaLists.toString());

            // A group that is already connected gets onConnectSuccessed again after the discovery
            // callback, so the UI can mark it connected while it shows scan results.
            if (mSofaScanCallback != null) {
                mSofaScanCallback.onDiscoverySofa(sofaGroup);
            }
            //处理已连接的设备，连接上才调用回调
            if(sofaGroup.isConnected() && mSofaConnectCallback != null)
                mSofaConnectCallback.onConnectSuccessed(sofaGroup);
        }

        @Override
        public void onScanFinished() {
            if (mSofaScanCallback != null) {
                mSofaScanCallback.onScanFinished();
            }
        }
    };

    private ConnectCallback mConnectCallback = new ConnectCallback() {
        @Override
        public void onConnectSuccessed(LHBleDevice bleDevice) {
            // The model comes from the discovery map by device key, so a connection only registers
            // a group if the device was seen in a scan since the map was last cleared.
            final SofaGroupModel sofaGroup = mDiscoverySofaMap.get(bleDevice.getKey());
            // Replies arrive only through notifications, so a link without the notify subscription
            // is dropped rather than kept as connected.
            if (!mLHBleManager.setNotify(bleDevice, Read_Write_SERIVCE_UUID, Read_CHARACTERISTIC_UUID, true)) {
                //注册通知失败则断开连接
                mLHBleManager.disConnect(bleDevice);
                return;
            }
            Log.e("666", "");

            //判断是首次连接、断开后重连还是列表内已有相同key的沙发
            if (sofaGroup != null && !mConnectedSofaLists.contains(sofaGroup) && !checkConnect(sofaGroup)) {
                //完全没连接过
                mConnectedSofaLists.add(sofaGroup);
                // First branch: a new group that no entry in the list shares a key with is
                // appended, becomes the selection at seat 0, and is reported 200 ms later on the
                // main looper.
                mSelectedSofa      = sofaGroup;
                mSelectedPosition  = 0b00000000;
                sofaGroup.setConnected(true);
                //延时调用连接成功回调
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mSofaConnectCallback != null)
                            mSofaConnectCallback.onConnectSuccessed(sofaGroup);
                    }
                }, 200);
            } else if(sofaGroup != null && !sofaGroup.isConnected() && mConnectedSofaLists.contains(sofaGroup)) {
                //连接过但已断开，重新连接
                sofaGroup.setConnected(true);
                // Second branch: the same object is already in the list but was marked
                // disconnected, so it is only marked connected again and the selection stays as it
                // was.
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mSofaConnectCallback != null)
                            mSofaConnectCallback.onConnectSuccessed(sofaGroup);
                    }
                }, 200);
            } else if(sofaGroup != null && checkConnect(sofaGroup)) {
                //mConnectedSofaLists内存在相同key的沙发，替换为本次的sofaGroup
                mSelectedSofa      = sofaGroup;
                mSelectedPosition  = 0b00000000;
                sofaGroup.setConnected(true);
                replaceSofa(sofaGroup);
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mSofaConnectCallback != null)
                            mSofaConnectCallback.onConnectSuccessed(sofaGroup);
                    }
                }, 200);
            }

        }

        @Override
        public void onConnectFailed(LHBleDevice bleDevice) {
            // Marks the group as not connected but keeps it in mConnectedSofaLists, which lets the
            // second branch of onConnectSuccessed recognise a later reconnect.
            final SofaGroupModel sofaGroup = mDiscoverySofaMap.get(bleDevice.getKey());
            if (sofaGroup != null)
                sofaGroup.setConnected(false);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mSofaConnectCallback != null)
                        mSofaConnectCallback.onConnectFailed(sofaGroup);
                }
            });
        }

        @Override
        public void onDisconnect(LHBleDevice bleDevice) {
            // A disconnect keeps the group in mConnectedSofaLists, so its index and coordinate
            // entries remain valid for a reconnect.
            final SofaGroupModel sofaGroup = mDiscoverySofaMap.get(bleDevice.getKey());
            if (sofaGroup != null)
                sofaGroup.setConnected(false);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mSofaConnectCallback != null)
                        mSofaConnectCallback.onDisconnect(sofaGroup);
                }
            });
        }
    };

    private NotifyCallback mNotifyCallback = new NotifyCallback() {
        @Override
        public void onCharacterChanged(LHBleDevice bleDevice, String uuid, byte[] value) {
            // Every notification, whatever its UUID, goes to handleData, which decides from the
            // frame content whether to use it.
            handleData(bleDevice, uuid, value);
        }
    };

    private SofaBleManager() {
    }

    public static SofaBleManager getInstance() {
        return ourInstance;
    }

    /**
     * Must run before any scan or command, since it initialises the underlying BLE manager with
     * the application.
     */
    public void init(Application app) {
        mContext = app;
        mLHBleManager.init(app);
    }

    /**
     * Tears down the BLE manager and clears the discovery map, the connected list and the
     * coordinate groups.
     */
    public void destroy() {
        Log.e("SofaBleManager","destory");
        if (mLHBleManager != null) {
            mLHBleManager.destroy();
            mDiscoverySofaMap.clear();
            mConnectedSofaLists.clear();
            sofaGroupByCoordinatesMap.clear();
        }
    }

    //是否支持蓝牙和是否以打开蓝牙
    public boolean isBleEnable() {
        return mLHBleManager.isBleEnable();
    }

    public boolean isBleSupport() {
        return mLHBleManager.isSupportBle();
    }

    /*检查已连接列表内是否有相同key的sofagroup，有则返回true*/
    protected boolean checkConnect(SofaGroupModel sofaGroup) {
        // Compares by device key rather than object identity, so it finds an entry even when a new
        // model object was created for the same device.
        Iterator<SofaGroupModel> iterator = mConnectedSofaLists.iterator();
        while (iterator.hasNext()) {
            if (sofaGroup.getKey().equals(iterator.next().getKey()))
                return true;
        }
        return false;
    }
    /*用sofaGroup替换已连接列表内相同key的sofagroup*/
    /*列表内没有相同key时不做替换*/
    protected void replaceSofa(SofaGroupModel sofaGroup) {
        // Finds the first index whose key matches and overwrites only that slot, so list order and
        // the indexes used by timeout messages do not change.
        int position = -1;
        int size = mConnectedSofaLists.size();
        for (int i = 0; i < size; i++) {
            SofaGroupModel sofa = mConnectedSofaLists.get(i);
            if (sofaGroup.getKey().equals(sofa.getKey())) {
                position = i;
                break;
            }
        }
        if(position >= 0)
            mConnectedSofaLists.set(position, sofaGroup);
    }

    //搜索沙发并且连接
    public void searchAndConnectSofa() {
        // Returns without doing anything when BLE is unsupported or off. It starts a scan with 3
        // as the scan time and then registers the scan, connect and notify callbacks. Unlike
        // searchSofa, it keeps the existing discovery map.
        if(!mLHBleManager.isSupportBle() || !mLHBleManager.isBleEnable() )
            return;
        mLHBleManager.startScan(3, mBluetoothFilter);
        mLHBleManager.setScanCallback(mScanCallback);
        mLHBleManager.setConnectCallback(mConnectCallback);
        mLHBleManager.setNotifyCallback(mNotifyCallback);
    }
    //搜索沙发
    public void searchSofa(int time) {
        if(!mLHBleManager.isSupportBle() || !mLHBleManager.isBleEnable() )
            return;
        // A scan already running is left alone, and the discovery map is not cleared in that case.
        if(mLHBleManager.isScanning())
            return;
        //清空之前搜索的阵列
        mDiscoverySofaMap.clear();
        //开始扫描并设置扫描回调
        mLHBleManager.startScan(time, mBluetoothFilter);
        mLHBleManager.setScanCallback(mScanCallback);
    }
    //停止搜索沙发
    public void stopSearch() {
        // Stops a scan only when BLE is usable and a scan is running; otherwise it returns without
        // doing anything.
        if(!mLHBleManager.isSupportBle() || !mLHBleManager.isBleEnable())
            return;
        if(!mLHBleManager.isScanning())
            return;
        mLHBleManager.stopScan();
    }
    //连接沙发
    public void connectSofa(SofaGroupModel sofaGroupModel) {
        // The connect and notify callbacks are registered before connecting, so a connection
        // started here is handled even if no scan set them.
        mLHBleManager.setConnectCallback(mConnectCallback);
        mLHBleManager.setNotifyCallback(mNotifyCallback);
        mLHBleManager.connect(sofaGroupModel.getBleDevice());
    }
    //断开所有沙发
    public void disconnectAllSofa() {
        // Clears the selection together with all lists, so later sendCmd calls return without
        // writing until a group is connected and selected again.
        mLHBleManager.disConnectAllDevices();
        mConnectedSofaLists.clear();
        mSelectedSofa = null;
        mDiscoverySofaMap.clear();
        sofaGroupByCoordinatesMap.clear();
    }

    /***
     * 以下是连接上沙发后的数据操作接口，沙发的响应在handleData中处理，
     * 并通过回调返回当前状态
     *
     * 2.   查询系统状态
     * 3.   自检
     * 4.   查询和设置坐标
     * 5.   对当前选中的沙发进行加锁和解锁
     * 6.   停止电机
     * 7.   电机上升
     * 8.   电机下降
     * 9.   回到初始位置
     * 10.  回到存储A
     * 11.  回到存储B
     * 12.  存储位置A
     * 13.  存储位置B
     * 14~18.  灯的查询、开关、亮度和延时关灯
     * 19~23.  杯托的查询、开关、亮度和延时关灯
     */

    //2.1.  查询当前系统基本信息
    public void querySystemState() {
        // Empty payload: the checksum of no bytes is ~0x00 = 0xFF, so the frame written is A5 5A
        // FF.
        sendCmd(new byte[]{});
    }

    //3.1.  沙发组的自检（部位、本地控制、电机）
    public void selfInspection() {
        // Payload layout used by every command: seat byte, count of bytes after the fourth,
        // category, command code, then that many data bytes; here the count is 4 with four data
        // bytes.
        byte[] cmd = new byte[8];
        cmd[0] = (byte) (mSelectedPosition + 1);
        cmd[1] = 0x04;
        cmd[2] = 0x01;
        cmd[3] = 0x04;
        cmd[4] = 0x02;
        cmd[5] = 0x02;
        cmd[6] = 0x02;
        cmd[7] = 0x02;
        sendCmd(cmd);

        // Arms a timeout: if no self-check reply removes this message within OPERATE_TIMEOUT, the
        // handler reports onOperateFailed for this group and seat.
        Message msg = Message.obtain();
        msg.what = SofaBleConst.OPERATE_CODE_CHECK;
        // The callback is captured at send time, so a callback set later does not receive this
        // timeout.
        msg.obj = mSofaOperateCallback;
        // arg1 stores the group's index in the connected list, and 0 when the selection is not in
        // the list; the handler looks the group up again by this index when the timeout fires.
        msg.arg1 = mConnectedSofaLists.contains(mSelectedSofa) ? mConnectedSofaLists.indexOf(mSelectedSofa) : 0;
        msg.arg2 = mSelectedPosition;
        mMainHandler.sendMessageDelayed(msg, OPERATE_TIMEOUT);
    }

    //4.1.  获取配件xy坐标
    public void queryCoordinate() {
        // Expects a selected group, since its key is read here. The payload's seat byte is fixed
        // at 0x01 and does not depend on the selected seat.
        Log.e("" , mSelectedSofa.getBleDevice().getKey());
        sendCmd(new byte[]{0x01, 0x00, 0x01, 0x02});

        Message msg = Message.obtain();
        msg.what = SofaBleConst.OPERATE_CODE_QUEREYCOORDINATE;
        msg.obj = mSofaOperateCallback;
        msg.arg1 = mConnectedSofaLists.contains(mSelectedSofa) ? mConnectedSofaLists.indexOf(mSelectedSofa) : 0;
        msg.arg2 = mSelectedPosition;
        mMainHandler.sendMessageDelayed(msg, OPERATE_TIMEOUT);
    }

    //4.2.  设置配件xy坐标
    public void setCoordinate(int sofaIndex, byte coordinateValue) {
        // Two data bytes follow the header, the slot index and its value, which matches the count
        // of 0x02.
        sendCmd(new byte[]{0x01, 0x02, 0x01, 0x03, (byte) sofaIndex, coordinateValue});

        Message msg = Message.obtain();
        msg.what = SofaBleConst.OPERATE_CODE_SETCOORDINATE;
        // The group itself goes in obj, so the 0x0103 reply can remove exactly this message with
        // removeMessages(what, group); the handler then uses the current operate callback.
        msg.obj = mSelectedSofa;
        msg.arg1 = mConnectedSofaLists.contains(mSelectedSofa) ? mConnectedSofaLists.indexOf(mSelectedSofa) : 0;
        msg.arg2 = mSelectedPosition;
        mMainHandler.sendMessageDelayed(msg, OPERATE_TIMEOUT);
    }

    //5.1.  对当前选中沙发进行加锁
    public void lockCurrentSofa(String password) {
        // Lock and unlock differ only in the command code passed to passwordCmd; no timeout is
        // armed for either of them.
        sendCmd(passwordCmd((byte) 0x05, password));
    }

    //5.2.  对当前选中沙发进行解锁
    public void unLockCurrentSofa(String password) {
        sendCmd(passwordCmd((byte) 0x06, password));
    }

    //加锁/解锁报文：座位号，密码长度，0x01，指令码，密码的ASCII字节
    private byte[] passwordCmd(byte code, String password) {
        // Uses the platform default charset. Example: a four-character ASCII password gives an
        // 8-byte payload {seat+1, 4, 0x01, code, four bytes}.
        byte[] pw = password.getBytes();
        byte[] cmd = new byte[4 + pw.length];
        cmd[0] = (byte) (mSelectedPosition + 1);
        cmd[1] = (byte) pw.length;
        cmd[2] = 0x01;
        cmd[3] = code;
        System.arraycopy(pw, 0, cmd, 4, pw.length);
        return cmd;
    }

    //6.1.  停止当前沙发上的所有电机
    public void stopMotor() {
        // Cancels the repeating motor command first, then sends the stop command (code 0x00) 200
        // ms later.
        mMainHandler.removeCallbacks(mMotorRunnable);
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x02, 0x00});
            }
        }, 200);
    }

    //7.1.  对当前选中的沙发的头部上升
    public void currentSofaHeadUp() {
        // Each motor method cancels any pending runnable before scheduling it again, so only one
        // repeating loop runs at a time and the first send happens after 200 ms.
        mMainHandler.removeCallbacks(mMotorRunnable);
        mMotorCmd = MOTOR_CMD_HEADUP;
        mMainHandler.postDelayed(mMotorRunnable, 200);
    }

    //8.1.  对当前选中的沙发的头部下降
    public void currentSofaHeadDown() {
        mMainHandler.removeCallbacks(mMotorRunnable);
        mMotorCmd = MOTOR_CMD_HEADDOWN;
        mMainHandler.postDelayed(mMotorRunnable, 200);
    }

    //7.2.  对当前选中的沙发的靠背上升
    public void currentSofaRecliningUp() {
        mMainHandler.removeCallbacks(mMotorRunnable);
        mMotorCmd = MOTOR_CMD_RECLININGUP;
        mMainHandler.postDelayed(mMotorRunnable, 200);
    }

    //8.2.  对当前选中的沙发进行靠背倒下
    public void currentSofaRecliningDown() {
        mMainHandler.removeCallbacks(mMotorRunnable);
        mMotorCmd = MOTOR_CMD_RECLININGDOWN;
        mMainHandler.postDelayed(mMotorRunnable, 200);
    }

    //7.3.  对当前选中的沙发的腰托上升
    public void currentSofaLumbarUp() {
        mMainHandler.removeCallbacks(mMotorRunnable);
        mMotorCmd = MOTOR_CMD_LUMBARUP;
        mMainHandler.postDelayed(mMotorRunnable, 200);
    }

    //8.3.  对当前选中的沙发进行腰托倒下
    public void currentSofaLumbarDown() {
        mMainHandler.removeCallbacks(mMotorRunnable);
        mMotorCmd = MOTOR_CMD_LUMBARDOWN;
        mMainHandler.postDelayed(mMotorRunnable, 200);
    }

    //9.1.回到配件初始位置
    public void currentSofaCallHomePosition() {
        mMainHandler.removeCallbacks(mMotorRunnable);
        mMotorCmd = MOTOR_CMD_HOME;
        mMainHandler.postDelayed(mMotorRunnable, 200);
    }

    //10.1.趋于A位置
    public void willCallMemory() {
        // Memory commands are sent once, without repetition, and with no timeout.
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x02, 0x20});
    }
    //10.2.回到存储A的位置
    public void currentSofaCallMemoryAPosition() {
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x02, 0x21});
    }

    //11.1.回到存储B的位置
    public void currentSofaCallMemoryBPosition() {
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x02, 0x22});
    }

    //12.1.存储A位置
    public void currentSofaSaveMemoryAPosition() {
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x02, 0x31});
    }

    //13.1.存储B位置
    public void currentSofaSaveMemoryBPosition() {
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x02, 0x32});
    }

    //14.1.灯-关系信息查询
    public void queryLightState() {
        // Light commands use category 0x03; the reply in handleData updates every seat in the
        // group, not only the selected one.
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x03, 0x01});

    }
    //15.1.灯-开
    public void currentTurnonLight() {
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x03, 0x02});
    }
    //16.灯-关
    public void currentTurnoffLight() {
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x03, 0x03});
    }
    //17.灯-调节亮度
    public void setLightBrightness(byte data) {
        // The count byte is 1 because exactly one data byte, the brightness value, follows the
        // command code.
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x01, 0x03, 0x05, data});
    }
    //18.灯-延时关灯
    public void setLightTurnoffLater(byte data) {
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x01, 0x03, 0x06, data});
    }
    //19.2.杯-关系信息查询
    public void queryCupState() {
        // Cup commands use category 0x05; their replies update only the seat named in the reply's
        // tag byte.
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x05, 0x01});
    }
    //20.2.杯-开
    public void currentTurnonCup() {
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x05, 0x02});
    }
    //21.2.杯-关
    public void currentTurnoffCup() {
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x00, 0x05, 0x03});
    }
    //22.2.杯-调节亮度
    public void setCupBrightness(byte data) {
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x01, 0x05, 0x05, data});
    }
    //23.2.杯-延时关灯
    public void setCupTurnoffLater(byte data) {
        sendCmd(new byte[]{(byte) (mSelectedPosition + 1), 0x01, 0x05, 0x06, data});
    }
    /**
     * Reply frame layout read here: bytes 0 and 1 are the A5 5A header, byte 3 is the 1-based
     * seat, byte 4 is a count, bytes 5 and 6 are the category and command, byte 7 holds status
     * flags, and data starts at byte 8.
     */
    private void handleData(LHBleDevice bleDevice, String uuid, byte[] data) {
        Log.e(toString() , Utils.byte2hex(data));
        //先找到发送的沙发是哪一个沙发
        SofaGroupModel sofaGroupModel = null;
        // Matches the sending device by key against connected groups only; replies from a device
        // not in the list are dropped.
        Iterator<SofaGroupModel> iterator = mConnectedSofaLists.iterator();
        while (iterator.hasNext()) {
            sofaGroupModel = iterator.next();
            if(sofaGroupModel.getBleDevice().getKey().equals(bleDevice.getKey()))
                break;
            sofaGroupModel = null;
        }
        if(sofaGroupModel == null) return;//响应数据无效！
        //再分类处理数据

        if(data == null || data.length < 8) return;
        //检查帧头
        if(data[0] != (byte)0xA5 || data[1] != 0x5A) {
            Log.e("666", "");
            return;
        }
        //检查指令有效位 bit0：0 无效，1 有效
        if((data[7] & 0x01) != 0x01) {
            Log.e("666", "");
            return;
        }
        // The tag is 1-based on the wire, so tag 0x01 selects seat index 0.
        byte tag = data[3];
        int tagIndex = tag - 1;
        SofaModel currentSofa = sofaGroupModel.getSofa(tagIndex);//选中的当前的沙发的位置

        // Flag bit1 means the frame carries the lock state of every seat; otherwise bit7 carries
        // the lock state of the tagged seat only.
        if((data[7] & 0x02) == 0x02) {
            //分析所有单元的锁状态，第i个单元的锁状态在bit(7 - i)
            int dataUnitLength = 0;
            // The number of lock bits read depends on the group type: 1, 2 or 3 seats. An unknown
            // type reads none.
            switch (sofaGroupModel.getSofaType()) {
                case SofaGroupModel.SOFA_TYPE_SINGLE:
                    dataUnitLength = 1;
                    break;
                case SofaGroupModel.SOFA_TYPE_LOVESEAT:
                    dataUnitLength = 2;
                    break;
                case SofaGroupModel.SOFA_TYPE_THREESEAT_NOMID:
                    dataUnitLength = 3;
                    break;
            }

            // Seat i is read from bit (7 - i). Example: for a loveseat with flags 0xC3, bits 7 and
            // 6 are set, so seats 0 and 1 are locked. A callback is posted only for seats whose
            // state changed.
            for (int i = 0; i < dataUnitLength; i++) {
                if(((data[7] >> (7 - i)) & 0x01) == 0x01) {
                    //数据包报告的锁
                    if(!sofaGroupModel.getSofa(i).isLocked()) {
                        //并且原来不带锁
                        final SofaGroupModel finalSofaGroup = sofaGroupModel;
                        final int finalI = i;
                        sofaGroupModel.getSofa(i).setLocked(true);
                        Log.e("666", ""+ i);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(mSofaStatusCallback != null)
                                    mSofaStatusCallback.onLockStatusChanged(
                                            finalSofaGroup,
                                            finalI);
                            }
                        });
                    }
                } else {
                    if(sofaGroupModel.getSofa(i).isLocked()) {
                        final SofaGroupModel finalSofaGroup = sofaGroupModel;
                        final int finalI = i;
                        sofaGroupModel.getSofa(i).setLocked(false);
                        Log.e("666", "" + i);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(mSofaStatusCallback != null)
                                    mSofaStatusCallback.onLockStatusChanged(
                                            finalSofaGroup,
                                            finalI);
                            }
                        });
                    }
                }
            }
        } else if((data[7] & 0x80) == 0x80) {
            // A set bit7 locks the tagged seat, and the callback fires only if it was unlocked
            // before.
            Log.e("666", "");
            if(!currentSofa.isLocked()) {
                currentSofa.setLocked(true);
                final SofaGroupModel finalSofaGroup = sofaGroupModel;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mSofaStatusCallback != null)
                            mSofaStatusCallback.onLockStatusChanged(
                                    finalSofaGroup,
                                    tagIndex);
                    }
                });
            }
        } else {
            // Neither lock flag set means the tagged seat is unlocked; again the callback fires
            // only on a change.
            if(currentSofa.isLocked()) {
                currentSofa.setLocked(false);
                final SofaGroupModel finalSofaGroup = sofaGroupModel;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mSofaStatusCallback != null)
                            mSofaStatusCallback.onLockStatusChanged(
                                    finalSofaGroup,
                                    tagIndex);
                    }
                });
            }
        }

        // The command key combines bytes 5 and 6. Example: data[5] = 0x03 and data[6] = 0x01 give
        // 0x0301, the light state query.
        switch ((data[5] << 8) + data[6]) {
            case 0x0102: {
                //查询坐标
                for (int i = 0; i < data[4] && 8 + i < data.length; i++) {
                    // Slot values begin at byte 8, and data[4] gives how many there are; the loop
                    // also stops at the end of the frame.
                    int coordinateValue = data[8 + i] & 0xff;
                    sofaGroupModel.setCoordinate(i, coordinateValue & 0xff);
                    // 0xFF marks an empty slot. Example: with count 2, values 0x03 and 0xFF store
                    // both values, but the group is listed only under key 0; the key is the slot
                    // index, not the value.
                    if (coordinateValue != 0xff) {
                        List<SofaGroupModel> sofaGroupModels = sofaGroupByCoordinatesMap.get(i);
                        //检查是否已经存在了
                        if (sofaGroupModels == null) {
                            sofaGroupModels = new ArrayList<>();
                            sofaGroupModels.add(sofaGroupModel);
                            sofaGroupByCoordinatesMap.put(i, sofaGroupModels);
                        } else {
                            if (!sofaGroupModels.contains(sofaGroupModel)) {
                                sofaGroupModels.add(sofaGroupModel);
                            }
                        }
                    }
                }
                // Removes every pending coordinate-query timeout, whatever group it belongs to,
                // before success is reported.
                mMainHandler.removeMessages(SofaBleConst.OPERATE_CODE_QUEREYCOORDINATE);
                final SofaGroupModel finalSofaGroup = sofaGroupModel;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSofaOperateCallback != null)
                            mSofaOperateCallback.onOperateSuccess(
                                    finalSofaGroup,
                                    tagIndex,
                                    SofaBleConst.OPERATE_CODE_QUEREYCOORDINATE);
                    }
                });
                break;
            }
            // Removes only the set-coordinate timeout whose obj is this group, which is why
            // setCoordinate stores the group in obj.
            case 0x0103: {
                //设置坐标
                mMainHandler.removeMessages(SofaBleConst.OPERATE_CODE_SETCOORDINATE, sofaGroupModel);
                final SofaGroupModel finalSofaGroup = sofaGroupModel;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mSofaOperateCallback != null)
                            mSofaOperateCallback.onOperateSuccess(
                                    finalSofaGroup,
                                    tagIndex,
                                    SofaBleConst.OPERATE_CODE_SETCOORDINATE);
                    }
                });
                break;
            }
            case 0x0104: {
                //自检结果，data[8]：bit7 供电，bit6 头部电机，bit5 靠背电机，bit4 腰托电机
                if(!currentSofa.isLocked() && data.length > 8) {
                    // The self-check bits are applied only when the seat is unlocked and the frame
                    // has a byte 8; success is reported either way.
                    currentSofa.setPowerOn((data[8] & 0x80) > 0);
                    currentSofa.setHeadMotorConnected((data[8] & 0x40) > 0);
                    currentSofa.setRecliningMotorConnected((data[8] & 0x20) > 0);
                    currentSofa.setLumbarMotorConnected((data[8] & 0x10) > 0);
                }
                mMainHandler.removeMessages(SofaBleConst.OPERATE_CODE_CHECK);
                final SofaGroupModel finalSofaGroup = sofaGroupModel;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSofaOperateCallback != null)
                            mSofaOperateCallback.onOperateSuccess(
                                    finalSofaGroup,
                                    tagIndex,
                                    SofaBleConst.OPERATE_CODE_CHECK);
                    }
                });
                Log.e("666","");
                break;
            }
            // Acknowledgement for willCallMemory; it only logs and changes no state.
            case 0x0220: {
                Log.e("666","");
                break;
            }
            // Save-memory replies report success directly; no timeout was armed for these
            // commands.
            case 0x0231: {
                final SofaGroupModel finalSofaGroup = sofaGroupModel;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSofaOperateCallback != null)
                            mSofaOperateCallback.onOperateSuccess(
                                    finalSofaGroup,
                                    tagIndex,
                                    SofaBleConst.OPERATE_CODE_SAVEMEMORYA);
                    }
                });
                break;
            }
            case 0x0232: {
                final SofaGroupModel finalSofaGroup = sofaGroupModel;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSofaOperateCallback != null)
                            mSofaOperateCallback.onOperateSuccess(
                                    finalSofaGroup,
                                    tagIndex,
                                    SofaBleConst.OPERATE_CODE_SAVEMEMORYB);
                    }
                });
                break;
            }
            // Needs 14 bytes, because byte 13 holds the delay; byte 8 is the on flag and byte 9
            // the brightness, and all three are applied to every seat in the group.
            case 0x0301: {
                //灯-状态查询
                if (data.length < 14) break;
                for (int i = 0; i < sofaGroupModel.getSofaCount(); i++) {
                    final SofaGroupModel finalSofaGroup = sofaGroupModel;
                    final int finalI = i;
                    sofaGroupModel.getSofa(finalI).setLightOn(data[8] > 0);
                    sofaGroupModel.getSofa(finalI).setLightBrightness(data[9] & 0xff);
                    sofaGroupModel.getSofa(finalI).setLightDelayTime(data[13] & 0xff);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mSofaStatusCallback != null)
                                mSofaStatusCallback.onLightStatusChanged(
                                        finalSofaGroup,
                                        finalI);
                        }
                    });
                }
                Log.e("666", "");
                break;
            }
            // Bytes are signed, so data[8] > 0 is true only for values 0x01 to 0x7F; the same test
            // is used for the off reply.
            case 0x0302:
                //灯-开
                if (data.length < 9) break;
                for (int i = 0; i < sofaGroupModel.getSofaCount(); i++) {
                    sofaGroupModel.getSofa(i).setLightOn(data[8] > 0);
                    final SofaGroupModel finalSofaGroup = sofaGroupModel;
                    final int finalI = i;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mSofaStatusCallback != null)
                                mSofaStatusCallback.onLightStatusChanged(
                                        finalSofaGroup,
                                        finalI);
                        }
                    });
                }
                break;
            case 0x0303:
                //灯-关
                if (data.length < 9) break;
                for (int i = 0; i < sofaGroupModel.getSofaCount(); i++) {
                    sofaGroupModel.getSofa(i).setLightOn(data[8] > 0);
                    final SofaGroupModel finalSofaGroup = sofaGroupModel;
                    final int finalI = i;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mSofaStatusCallback != null)
                                mSofaStatusCallback.onLightStatusChanged(
                                        finalSofaGroup,
                                        finalI);
                        }
                    });
                }
                break;
            case 0x0305:
                //灯-调节亮度
                if (data.length < 9) break;
                for (int i = 0; i < sofaGroupModel.getSofaCount(); i++) {
                    sofaGroupModel.getSofa(i).setLightBrightness(data[8] & 0xff);
                    final SofaGroupModel finalSofaGroup = sofaGroupModel;
                    final int finalI = i;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mSofaStatusCallback != null)
                                mSofaStatusCallback.onLightStatusChanged(
                                        finalSofaGroup,
                                        finalI);
                        }
                    });
                }
                break;
            case 0x0306:
                //灯-延时关灯
                if (data.length < 9) break;
                for (int i = 0; i < sofaGroupModel.getSofaCount(); i++) {
                    sofaGroupModel.getSofa(i).setLightDelayTime(data[8] & 0xff);
                    final SofaGroupModel finalSofaGroup = sofaGroupModel;
                    final int finalI = i;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mSofaStatusCallback != null)
                                mSofaStatusCallback.onLightStatusChanged(
                                        finalSofaGroup,
                                        finalI);
                        }
                    });
                }
                break;
            // Same byte layout as the light query, but it updates only the tagged seat and reports
            // only that seat.
            case 0x0501: {
                //杯-状态查询
                if (data.length < 14) break;
                currentSofa.setCupOn(data[8] > 0);
                currentSofa.setCupBrightness(data[9] & 0xff);
                currentSofa.setCupDelayTime(data[13] & 0xff);
                final SofaGroupModel finalSofaGroup = sofaGroupModel;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mSofaStatusCallback != null)
                            mSofaStatusCallback.onCupStatusChanged(
                                    finalSofaGroup,
                                    tagIndex);
                    }
                });
                Log.e("666", "");
                break;
            }
            case 0x0502: {
                //杯-开
                if (data.length < 9) break;
                currentSofa.setCupOn(data[8] > 0);
                final SofaGroupModel finalSofaGroup = sofaGroupModel;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mSofaStatusCallback != null)
                            mSofaStatusCallback.onCupStatusChanged(
                                    finalSofaGroup,
                                    tagIndex);
                    }
                });
                break;
            }
            case 0x0503: {
                //杯-关
                if (data.length < 9) break;
                currentSofa.setCupOn(data[8] > 0);
                final SofaGroupModel finalSofaGroup = sofaGroupModel;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mSofaStatusCallback != null)
                            mSofaStatusCallback.onCupStatusChanged(
                                    finalSofaGroup,
                                    tagIndex);
                    }
                });
                break;
            }
            case 0x0505: {
                //杯-调节亮度
                if (data.length < 9) break;
                currentSofa.setCupBrightness(data[8] & 0xff);
                final SofaGroupModel finalSofaGroup = sofaGroupModel;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mSofaStatusCallback != null)
                            mSofaStatusCallback.onCupStatusChanged(
                                    finalSofaGroup,
                                    tagIndex);
                    }
                });
                break;
            }
            case 0x0506: {
                //杯-延时关灯
                if (data.length < 9) break;
                currentSofa.setCupDelayTime(data[8] & 0xff);
                final SofaGroupModel finalSofaGroup = sofaGroupModel;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mSofaStatusCallback != null)
                            mSofaStatusCallback.onCupStatusChanged(
                                    finalSofaGroup,
                                    tagIndex);
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs only on the main looper. The messages it handles are the delayed timeout messages, so
     * reaching handleMessage means no reply cancelled the operation in time.
     */
    private final class SofaBleHandler extends Handler {
        SofaBleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int operation = msg.what;
            // A group in obj marks a set-coordinate message and uses the current operate callback;
            // otherwise obj is the callback captured at send time, which can be null.
            SofaOperateCallback callback = msg.obj instanceof SofaGroupModel ? mSofaOperateCallback : (SofaOperateCallback) msg.obj;
            // The connected list may have been emptied since the operation started.
            SofaGroupModel sofa = msg.arg1 < mConnectedSofaLists.size() ? mConnectedSofaLists.get(msg.arg1) : null;
            // arg2 is the seat index saved at send time, not the current selection.
            if (callback != null) {
                callback.onOperateFailed(sofa, msg.arg2, operation);
            }
        }
    }

    /*发送数据包：帧头A5 5A + 校验和 + 报文内容*/
    public void sendCmd(byte[] data) {
        // Writes go only to the selected group's device; without a selection the command is
        // dropped silently.
        if(mSelectedSofa == null) return ;
        if(mSelectedPosition < 0) return ;
        // Example: payload {0x01, 0x00, 0x02, 0x01} sums to 0x04, its complement is 0xFB, and the
        // frame written is A5 5A FB 01 00 02 01.
        byte[] sendData = new byte[data.length + 3];
        for (int i = 0; i < data.length; i++) {
            sendData[3 + i] = data[i];
        }
        sendData[0] = (byte) 0xA5;
        sendData[1] = 0x5A;
        sendData[2] = getSum(data, data.length);
        mLHBleManager.write(mSelectedSofa.getBleDevice(), Read_Write_SERIVCE_UUID, Write_CHARACTERISTIC_UUID, sendData);
    }

    //校验和：报文各字节相加后取反
    private byte getSum(byte[] data, int length) {
        // Byte addition wraps modulo 256 before the bitwise complement, so any payload length
        // gives a single checksum byte.
        byte sum = 0x00;
        for (int i = 0; i < length; i++) {
            sum += data[i];
        }
        return (byte) (~sum);
    }

    /**
     * Only groups already in the connected list can be selected, and the seat resets to 0 both
     * here and in the group model.
     */
    public void setSelectSofaGroup(SofaGroupModel sofaGroup) {
        if(!mConnectedSofaLists.contains(sofaGroup)) return;
        mSelectedSofa = sofaGroup;
        mSelectedPosition = 0x00;
        mSelectedSofa.setSelectedSofa(0);
    }

    /**
     * Out-of-range indexes leave the current selection unchanged.
     */
    public void setSelectSofaGroup(int position) {
        if(position < 0 || position >= mConnectedSofaLists.size())
            return;
        mSelectedSofa = mConnectedSofaLists.get(position);
        mSelectedPosition = 0x00;
        mSelectedSofa.setSelectedSofa(0);
    }

    /**
     * Checks only that the slot key exists; sofaIndex must be a valid index into that slot's list.
     */
    public void setSelectSofaGroupInCoordinateGroup(int coordinatePositionXIndex, int sofaIndex) {
        if(!sofaGroupByCoordinatesMap.containsKey(coordinatePositionXIndex))
            return;
        mSelectedSofa = sofaGroupByCoordinatesMap.get(coordinatePositionXIndex).get(sofaIndex);
        mSelectedPosition = 0x00;
        mSelectedSofa.setSelectedSofa(0);
    }

    /**
     * Returns null when the slot key is absent; sofaIndex must still be in range for the list.
     */
    public SofaGroupModel getSofaGroupInCoordinateGroup(int coordinatePositionXIndex, int sofaIndex) {
        if(!sofaGroupByCoordinatesMap.containsKey(coordinatePositionXIndex))
            return null;
        return sofaGroupByCoordinatesMap.get(coordinatePositionXIndex).get(sofaIndex);
    }

    /**
     * Uses the layout index stored by setSelectLayoutIndex as the coordinate slot.
     */
    public void setSelectSofaGroupInSelectCoordinateGroup(int sofaIndex) {
        setSelectSofaGroupInCoordinateGroup(selectLayoutIndex, sofaIndex);
    }

    /**
     * Expects a group to be selected already. Seats at or beyond the group's seat count are
     * ignored, so the seat byte sent later stays within the group.
     */
    public void setSelectSofa(byte position) {
        Log.d("999", "XUANZHONG" + mSelectedSofa.getSofaType());
        if (position >= mSelectedSofa.getSofaCount())
            return;
        mSelectedPosition = position;
        mSelectedSofa.setSelectedSofa(position);
    }

    public SofaGroupModel getSelectSofa() {
        return mSelectedSofa;
    }

    /**
     * Returns the last index in the slot's list that equals the current selection, and -1 when the
     * slot is absent or does not contain it.
     */
    public int getSelectSofaIndexInCoordinateGroup(int coordinatePositionXIndex) {
        List<SofaGroupModel> sofaGroupModels = sofaGroupByCoordinatesMap.get(coordinatePositionXIndex);
        if(sofaGroupModels == null) return -1;
        int selected = -1;
        int size = sofaGroupModels.size();
        for (int i = 0; i < size; i++) {
            SofaGroupModel sofaGroupModel = sofaGroupModels.get(i);
            if(sofaGroupModel.equals(mSelectedSofa))
                selected = i;
        }
        Log.e("566",""+selected);
        return selected;
    }

    /**
     * Returns the selection's index in the connected list, matching by equals, or -1 when nothing
     * matches.
     */
    public int getSelectSofaIndexInConnectSofas() {
        int selected = -1;
        int size = mConnectedSofaLists.size();
        for (int i = 0; i < size; i++) {
            SofaGroupModel sofaGroupModel = mConnectedSofaLists.get(i);
            if(sofaGroupModel.equals(mSelectedSofa))
                selected = i;
        }
        Log.e("566",""+selected);
        return selected;
    }

    public byte getSelectPosition() {
        return mSelectedPosition;
    }

    /**
     * Keys come back in insertion order, because the map is a LinkedHashMap.
     */
    public List<Integer> getSofaCoordinatesCountKey() {
        List<Integer> keys = new ArrayList<>();
        for(Integer index : sofaGroupByCoordinatesMap.keySet())
            if(!keys.contains(index))
                keys.add(index);
        return keys;
    }

    /**
     * A group whose value in that slot is 0xFF is not added. A group already in the list is moved
     * to the end, so list order follows the latest update.
     */
    public void updateSofaCoordinateGroup(int coordinatePositionXIndex, SofaGroupModel sofaGroup) {
        int coordinate = sofaGroup.getCoordinate(coordinatePositionXIndex);
        if(coordinate == 0xff)
            return;
        List<SofaGroupModel> sofaGroupModels = sofaGroupByCoordinatesMap.get(coordinatePositionXIndex);
        if(sofaGroupModels == null) {
            sofaGroupModels = new ArrayList<>();
            sofaGroupModels.add(sofaGroup);
            sofaGroupByCoordinatesMap.put(coordinatePositionXIndex, sofaGroupModels);
        } else {
            if(!sofaGroupModels.contains(sofaGroup))
                sofaGroupModels.add(sofaGroup);
            else {
                sofaGroupModels.remove(sofaGroup);
                sofaGroupModels.add(sofaGroup);
            }
        }
    }

    /**
     * Removes the whole slot, including the lists of every group under that key; the groups' own
     * coordinate values stay as they were.
     */
    public void deleteCoordinateGroup(int coordinatePositionXIndex) {
        sofaGroupByCoordinatesMap.remove(coordinatePositionXIndex);
    }

    public List<SofaGroupModel> getSofaCoordinateGroup(int coordinatePositionXIndex) {
        return sofaGroupByCoordinatesMap.get(coordinatePositionXIndex);
    }

    /**
     * Only stores the index; it affects setSelectSofaGroupInSelectCoordinateGroup and
     * getSelectLayoutIndex.
     */
    public void setSelectLayoutIndex(int selectLayoutIndex) {
        if(selectLayoutIndex != this.selectLayoutIndex)
            this.selectLayoutIndex = selectLayoutIndex;
    }

    /**
     * Returns the live internal list, so changes made by callers also change the indexes used by
     * selection and timeout messages.
     */
    public List<SofaGroupModel> getConnectedSofaLists() {
        return mConnectedSofaLists;
    }

    /**
     * Builds a new list on each call; its order follows HashMap iteration and is not the discovery
     * order.
     */
    public List<SofaGroupModel> getDiscoverySofaLists() {
        List<SofaGroupModel> list = new ArrayList<>();
        for (Map.Entry<String, SofaGroupModel> entry : mDiscoverySofaMap.entrySet()) {
            list.add(entry.getValue());
        }
        return list;
    }

    public int getSelectLayoutIndex() {
        return selectLayoutIndex;
    }

    /**
     * The callback must not be null, because equals is called on it; an equal callback is kept
     * rather than replaced.
     */
    public void setSofaScancallback(@NonNull SofaScanCallback callback) {
        if(!callback.equals(mSofaScanCallback))
            mSofaScanCallback = callback;
    }

    public void setSofaConnectCallback(@NonNull SofaConnectCallback callback) {
        if(!callback.equals(mSofaConnectCallback))
            mSofaConnectCallback = callback;
    }

    public void setSofaStatusCallback(@NonNull SofaStatusCallback callback) {
        if(!callback.equals(mSofaStatusCallback))
            mSofaStatusCallback = callback;
    }

    /**
     * Unlike the other setters it accepts null, which clears the operate callback; timeouts
     * already armed keep the callback they captured.
     */
    public void setSofaOperateCallback(@Nullable SofaOperateCallback callback) {
        if(callback == null || !callback.equals(mSofaOperateCallback))
            mSofaOperateCallback = callback;
    }
}
