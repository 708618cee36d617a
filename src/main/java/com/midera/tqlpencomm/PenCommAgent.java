/*
 * Connects an Android app to a smart pen over BLE or USB, sends the pen commands and turns the
 * incoming packets into dots, settings and upgrade events for app listeners. BLE notifications are
 * stored in a queue by onReceiveData and drained by a background thread, which routes them by
 * characteristic UUID. USB packets are routed by their command byte in the USB callback. Dot
 * packets are cut into 10-byte records, optionally logged, and handed to PenData. Outgoing writes
 * go through writeData and the write callbacks, which send one at a time from queueCommand. A BLE
 * session needs this order: connect, service discovery, the command, stroke and offline CCCD
 * writes, then onConnected, ReqPenMac and the clock sync.
 */
package com.midera.tqlpencomm;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.firmware.UpdateFirmwareUtil;
import com.midera.tqlpencomm.listener.ExportLogListener;
import com.midera.tqlpencomm.listener.OnBLEConnectListener;
import com.midera.tqlpencomm.listener.OnBLEDataListener;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.listener.OnTestDataListener;
import com.midera.tqlpencomm.listener.OnUpdateFirmwareListener;
import com.midera.tqlpencomm.listener.TQLDeviceListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.ndk.NdkUtil;
import com.midera.tqlpencomm.pen.PenCommand;
import com.midera.tqlpencomm.pen.PenCommandNotify;
import com.midera.tqlpencomm.pen.PenData;
import com.midera.tqlpencomm.pen.PenUtils;
import com.midera.tqlpencomm.pen.WriteLogThread;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLEFileUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.SaveDotLogUtils;
import com.midera.tqlpencomm.util.SplitUtil;
import com.midera.tqlpencomm.util.UsbController;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements the receive, write and descriptor-write callbacks so that every GATT callback object
 * this class creates reports back to the same agent.
 */
public class PenCommAgent implements OnBLEReceiveDataListener, OnBLEWriteDataListener,
        OnBLEWriteDescriptorListener {

    private static final String TAG = "PenCommAgent";
    public static final int NORMAL_WRITE_STATE = 0;
    public static final int SLOW_WRITE_STATE = 1;
    public static final int QUICKLY_WRITE_STATE = 2;

    /**
     * Absolute path of a TQL folder under external storage, built once when the class loads.
     */
    private static final String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/TQL/";
    public static boolean mDotTest = false;

    //手动保存log
    private boolean IsSaveLog = false;
    /**
     * Remembers that readTestData switched IsSaveLog off, so it can switch it back on afterwards.
     */
    private boolean IsSaveLogPaused;
    //使用NDK切割
    private boolean IsNdkSplitFiltration = false;
    //使用过滤切割
    private boolean IsSplitFiltration = true;

    /**
     * Passed to PenData on every sendData call, so a change takes effect on the next record.
     */
    private boolean IsOpenOriginal = false;

    private BluetoothAdapter mBluetoothAdapter;

    private Application mApplication;
    private BLEBluetoothGattPool bleBluetoothGattPool;
    private BLEScanner bleScanner;
    private BluetoothGatt bluetoothGatt;
    private BLEWriteData bleWriteData;
    /**
     * Listener used by the pre-Lollipop scan path and by the scan timeout; it is only assigned in
     * that path.
     */
    private BLEScanner.OnBLEScanListener appScanCallBack = null;

    /**
     * True on API 21 and above, where scanning goes through BLEScanner instead of
     * BluetoothAdapter.startLeScan.
     */
    private boolean isSupBle;

    private TQLPenSignal pensignal;
    private TQLDeviceListener deviceListener;
    private OnBLEDataListener onBLEDataListener;
    private OnTestDataListener onTestDataListener;
    /**
     * Upper-cased address of the current BLE pen. It is set in onConnectSuccess and cleared by
     * close, clearBleDevices and every failure path, so it is null whenever no session is active.
     */
    private String curMac;
    /**
     * Retry counter for failed descriptor writes in writeDescriptor. A rescan is made while it is
     * 0 to 3, which gives four attempts before giving up.
     */
    private int serviceCount = 0;
    /**
     * Runs dataRunnable for the whole life of the singleton.
     */
    private Thread myThread = null;
    private WriteLogThread writeLogThread = null;
    private ElementCodeInterface codeInterface;
    private HandCodeInterface handCode;
    private MCUPenCmdInterface mcuUpgrade;
    private ReqEndOrderCmdInterface reqEndOrderCmd;
    private long tmpElementCode = 0;
    /**
     * Owns mConnectTimeOutRunnable, which connect posts 15 s ahead. Each BLEConnectListener
     * callback removes it.
     */
    private TimeOut timeOut;

    private static boolean isTimer;
    private boolean lastOnLine;
    private long currentTime;
    private int dotNumber;
    private PenCommand command;
    private PenCommandNotify notify;
    private PenData penData;

    /**
     * Filled by onReceiveData on the Bluetooth callback thread and drained by dataRunnable on
     * myThread, so it must be a concurrent queue.
     */
    private ConcurrentLinkedQueue<QueueData> queue = new ConcurrentLinkedQueue<QueueData>();
    /**
     * Pending GATT writes. The head is the write in flight, or a marker with null data for one
     * sent directly. A non-empty queue means the link is busy.
     */
    private ConcurrentLinkedQueue<QueueCmd> queueCommand = new ConcurrentLinkedQueue<QueueCmd>();
    /**
     * index counts battery-ready replies during an MCU upgrade. startRequestCount counts YMODEM
     * start requests.
     */
    private int index,startRequestCount;
    /**
     * Second-resolution format used by ReqAdjustRTC to drop milliseconds before computing the pen
     * time.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set only by getPenAllStatus. Every single-item request clears it again.
     */
    private boolean bIsReqAllStatus = false;
    private int gXYDataFormat = 1;

    private boolean bAutoRTC;
    
    /**
     * Expected total of offline dots, set through setOfflineNum. While it is 0, splitOfflineData
     * reports no progress.
     */
    private int gOfflineNum = 0;
    /**
     * Offline dots received so far. It is reset to 0 on every disconnect or failed connection.
     */
    private int gProgressNum = 0;
    /**
     * Counts reconnect attempts in onReConnect and connect. It is reset after a successful
     * connection or after giving up.
     */
    private int connectCount = 0;
    private int times = 0;
    private int progress;

    private int CONNECTED_PENTYPE = -1;

    //USB
    private UsbController mUsbController;

    /**
     * -1 means nothing is connected, CONNECTED_BLUETOOTH (0) means BLE, and CONNECTED_USB (1)
     * means USB. disconnect reads it to decide whether to fire the USB disconnection callback.
     */
    private int CONNECTED_DEVICE_TYPE = -1;
    private int CONNECTED_BLUETOOTH = 0;
    private int CONNECTED_USB = 1;


    private static PenCommAgent pencommagent;

    /**
     * Set by reqPenYModem and cleared by reqPenMcuUpgrade and by the final upgrade replies. While
     * it is set, a battery-not-ready reply triggers another ReqPenYModem(false).
     */
    private boolean endConfig;

    /**
     * When false, onReConnect tears the session down instead of rescanning.
     */
    private boolean isReconnect = true;

    private SplitUtil splitObject = new SplitUtil();


    /**
     * Receives the element code decoded by analysisRead from E1 08 configuration records.
     */
    public interface ElementCodeInterface {
        public void startElementCode(String str, long elementCode);
    }

    /**
     * Called after each offline dot batch whose length is a multiple of 10 has been split.
     */
    public interface HandCodeInterface {
        public void startHandCode();
    }

    /**
     * Of these methods, this class calls only startMCUUpgrade itself, on a single 0x06 reply; the
     * listener is also handed to PenCommandNotify.
     */
    public interface MCUPenCmdInterface {
        public void startBtUpgrade();
        public void openMCUUpgrade();
        public void startMCUUpgrade(byte mCount);
        public void progressMCUUpgrade(int mCount);
        public void endMCUUpgrade(int mCount);
    }

    /**
     * Receives the end-of-upgrade codes 0, 10, 8 or 0x37 from splitOfflineData.
     */
    public interface ReqEndOrderCmdInterface {
        public void ReqEndOrderCmd(int cmd);
    }


    /**
     * The first call builds the agent, gives BLEFileUtil the application context and initialises
     * native analysis. Later calls return the same instance and ignore their argument.
     */
    public static PenCommAgent GetInstance(Application context) {
        if (pencommagent == null) {
            // Locks on the TAG string constant so only one thread can create the singleton.
            synchronized (TAG) {
                if (pencommagent == null) {
                    pencommagent = new PenCommAgent(context);

                    BLEFileUtil.mContext = context.getApplicationContext();

                    NdkUtil.INSTANCE.InitAnalysis();
                }
            }
        }
        return pencommagent;
    }

    /**
     * Kept for callers; it has no effect.
     */
    @Deprecated
    public void setNdkSplitFiltration(boolean isNdkSplitFiltration) {
    }
    /**
     * Forwarded to the native analysis code.
     */
    public void setInvalidDotDis(float v){
        NdkUtil.INSTANCE.SetInvalidDotDis(v);
    }
    public void setOpenConcentrated(boolean isOpen, float scale){
        NdkUtil.INSTANCE.SetOpenConcentrated(isOpen, scale);
    }
    public void setOpenJitteleveling(boolean isOpen, int v, int ratio){
        NdkUtil.INSTANCE.SetOpenJitteleveling(isOpen, v, ratio);
    }

    /**
     * Reads the status kept by PenCommandNotify from earlier command replies.
     */
    public PenStatus getPenStatus(){
        return notify.getStatus();
    }

    /**
     * usbsdk
     */
    private void initUsbSDK(Context context, int vid, int pid) {
        // Only gets the controller and registers the callback. The device is looked up by vendor
        // and product id later, in connectUsbDevice.
        mUsbController = UsbController.getInstance(context);
        mUsbController.setUsbCallbackListener(mUsbCallbackListener);
    }

    public void setReConnectStatus(boolean isReconnect){
        this.isReconnect = isReconnect;
    }

    public boolean getReConnectStatus(){
        return isReconnect;
    }

    /**
     * Does nothing without a controller. If no attached device matches vid and pid, it only logs.
     */
    public void connectUsbDevice(int vid, int pid) {
        if (mUsbController != null) {
            UsbDevice usbDevice = mUsbController.findUsbDevice(vid, pid);
            if (usbDevice != null) {
                BLELogUtil.i("initUsbSDK: usbDevice != null");
                mUsbController.connectUsbDevice(usbDevice);
            } else {
                BLELogUtil.i("initUsbSDK: usbDevice == null");
            }
        }
    }

    /**
     * Relies on mUsbController, which the constructor creates through initUsbSDK.
     */
    public void connectUsbDevice(UsbDevice usbDevice) {
        mUsbController.connectUsbDevice(usbDevice);
    }

    public void disconnectionUsbDevice() {
        mUsbController.disconnectionUsbDevice();
    }

    /**
     * Uses the vendor and product ids from Constants.
     */
    public void connectUsbDevice(){
        connectUsbDevice(Constants.VENDOR_ID, Constants.PRODUCT_ID);
    }

    /**
     * USBSDK 回调
     */
    private UsbController.UsbCallbackListener mUsbCallbackListener = new UsbController.UsbCallbackListener() {

        // Packet layout: byte 0 is the command, byte 1 is the payload length, and the payload
        // follows. For example, d1 0a plus 10 bytes gives command 0xd1 and a 10-byte payload,
        // which goes to splitOnlineData as one dot record.
        @Override
        public void receiveData(byte[] mdata) {
            /**
             * mdata为回调数据
             */
            BLELogUtil.e(TAG, "TTT  ====all====== " + BLEByteUtil.bytesToHexString(mdata));
            /**
             * 使用说明
             * mdata[0] 为 command 与蓝牙profile 一致
             * mdata[1] 为 command实际数据长度
             * mdata[2] 为 command数据内容
             */
            if (mdata == null || mdata.length < 2) {
                // Packets without both header bytes are dropped.
                BLELogUtil.e(TAG, "receiveData: packet too short");
                return;
            }
            // Masking makes the values unsigned (0..255), so 0xd1 compares as 209 rather than as a
            // negative byte.
            int command  = 0xFF & mdata[0];
            int leng = 0xFF & mdata[1];
            // Keeps arraycopy inside the packet. A 12-byte packet accepts a length of at most 10.
            if (leng > mdata.length - 2) {
                BLELogUtil.e(TAG, "receiveData: length " + leng + " exceeds packet size " + mdata.length);
                return;
            }
            byte[] data = new byte[leng];
            System.arraycopy(mdata,2,data,0,leng);
            // 0xd1 carries online dots, 0xd0 command replies and 0xd2 offline data, matching the
            // BLE characteristics. Any other command byte is ignored.
            if (command == 0xd1) {
                splitOnlineData(data);
            } else if (command == 0xd0) {
                notify.penNotifyCommand(data);
            } else if (command == 0xd2) {
                splitOfflineData(data);
            }



        }
        /**
         * sdk 连接笔成功
         */
        @Override
        public void connectionSuccess() {
            // The USB session uses 4 here; the constructor sets 8 for BLE.
            PenUtils.setPenDisTanceAndAngle(4);

            // Recorded first so that a later disconnect() also fires this listener's disconnection
            // callback.
            CONNECTED_DEVICE_TYPE = CONNECTED_USB;
            // Schedules the heartbeat, sensitivity and MCU-code requests 100 ms apart.
            sendFirstCommand();
            if (pensignal != null) {
                pensignal.onConnected();
                // The USB path always reports this fixed pen type.
                pensignal.onReceivePenType("TQL-Q01");
            }
            if (deviceListener != null) {
                SaveDotLogUtils.getInstance().addLog("  app->pen : 配对成功  ");
                deviceListener.onConnected();
            }
        }

        /**
         * usb 读取扫描笔失败
         * @param msg
         */
        @Override
        public void connectionFailed(String msg) {
            // Only clears the connection type; no app listener is told.
            CONNECTED_DEVICE_TYPE = -1;

        }

        /**
         * 断开连接
         */
        @Override
        public void disconnection() {
            // Notifies both listeners before clearing the connection type.
            if (pensignal != null) pensignal.onDisconnected();
            if (deviceListener != null) {
                deviceListener.onDisconnected();
            }
            CONNECTED_DEVICE_TYPE = -1;
        }
    };

    /**
     * The USB controller is created first because PenCommand takes it. The data thread and the log
     * thread start here and run for the life of the singleton.
     */
    private PenCommAgent(Application context) {
        this.mApplication = context;
        initUsbSDK(context.getApplicationContext(),Constants.VENDOR_ID,Constants.PRODUCT_ID);
        isSupBle = checkSDK();
        initPool();
        PenUtils.setPenDisTanceAndAngle(8);

        // Always null in a new instance, so the thread is created exactly once.
        if(myThread == null) {
            myThread = new Thread(dataRunnable);
        }
        myThread.start();

        // Started eagerly; saveLog restarts it if it has died.
        writeLogThread = new WriteLogThread();
        writeLogThread.start();

        // Commands and notifications share mDelayHandler, so their delayed work runs on the same
        // looper as this class's.
        command = new PenCommand(this, mUsbController, mDelayHandler);
        notify = new PenCommandNotify(this, mDelayHandler);
        penData = PenData.getInstance(this);
        timeOut = new TimeOut(this);

        index = 0;
        startRequestCount = 0;
    }

    /**
     * Created without an explicit Looper, so it runs on the looper of the thread that built the
     * singleton. what=0 starts the heartbeat, 1 reads sensitivity and 2 reads the MCU unique code.
     * The scan and connect timeouts are posted here too.
     */
    private Handler mDelayHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    startHeartBeat();
                    break;
                case 1:
                    getPenSensitivityConfig();
                    break;
                case 2:
                    getPenMcuUniqueCode();
                    break;
                default:
                    break;
            }
        }
    };

    public void getPenMcuUniqueCode(){
        bIsReqAllStatus = false;
        command.readPenMcuUniqueCode();
    }

    private void startHeartBeat(){
        command.startHeartBeat();
    }

    /**
     * A background thread spaces the three messages 100 ms apart, so the handler sends heartbeat,
     * sensitivity and MCU-code requests in that order rather than at once. If the thread is
     * interrupted, the remaining messages are not sent.
     */
    private void sendFirstCommand() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mDelayHandler.sendEmptyMessage(0);
                    Thread.sleep(100);
                    mDelayHandler.sendEmptyMessage(1);
                    Thread.sleep(100);
                    mDelayHandler.sendEmptyMessage(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    private void initPool() {
        bleBluetoothGattPool = new BLEBluetoothGattPool();
    }

    /**
     * LOLLIPOP is API 21, the first level with BLEScanner-style scanning.
     */
    private static boolean checkSDK() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public boolean isSupportBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isSupportBLE() {
        return mApplication.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnable() {
        if (isSupportBluetooth()) {
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        }
        return false;
    }

    /**
     * NEW_TASK is needed because init passes the application context, which is not an Activity.
     */
    public void enableBluetooth(Context context) {
        Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enable.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(enable);
    }

    /**
     * Checks curMac, which is null when no BLE session is active.
     */
    public boolean isConnect() {
        return bleBluetoothGattPool.isConnect(curMac);
    }

    public boolean isConnect(String mac) {
        return bleBluetoothGattPool.isConnect(mac);
    }

    /**
     * Also hands the listener to PenCommandNotify, PenData and TimeOut. Many connection paths call
     * pensignal without a null check, so set it before connecting.
     */
    public void setTQLPenSignalListener(TQLPenSignal signal) {
        this.pensignal = signal;
        notify.setPenSignal(signal);
        penData.setPensignal(this.pensignal);
        timeOut.setPenSignal(this.pensignal);
    }

    /**
     * 返回错误代码
     */
    public int init() {
        // Returns 0 on success, 30002 without BLE and 30001 without Bluetooth. When Bluetooth is
        // off it asks the user to enable it and still returns 0.
        int error;
        if (isSupportBluetooth()) {
            if (isSupportBLE()) {
                if (!isBluetoothEnable()) {
                    enableBluetooth(mApplication.getApplicationContext());
                }
                error = 0;
            } else {
                error = 30002;
                BLELogUtil.d(TAG, "No Suppert BLE");
            }
        } else {
            error = 30001;
            BLELogUtil.d(TAG, "No Suppert Bluetooth");
        }
        return error;
    }

    /**
     * Scan timeout in milliseconds.
     */
    final static int BLE_FIND_TIMEOUT = 10000; //扫描默认超时时间为10s
    /**
     * Stops both kinds of scan. A failure is reported only through appScanCallBack, which only the
     * legacy scan path assigns.
     */
    private Runnable bleFindTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (bleScanner != null) {
                bleScanner.stopScan();
            }
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            if (appScanCallBack != null) {
                appScanCallBack.onScanFailed(new BLEException("扫描超时"));
            }
        }
    };

    public void FindAllDevices(BLEScanner.OnBLEScanListener bleScanListener) {
        this.FindAllDevices(BLE_FIND_TIMEOUT, bleScanListener);
    }

    /**
     * The previous timeout is removed first, so only one is ever pending. On API 21+ one
     * BLEScanner is reused with the new listener and timeout. If Bluetooth is off, the adapter is
     * enabled but no scan starts, though the timeout is still posted.
     */
    public void FindAllDevices(int timeout, BLEScanner.OnBLEScanListener bleScanListener) {
        mDelayHandler.removeCallbacks(bleFindTimeOutRunnable);
        if (isSupBle) {
            // Created once. Later calls only swap its listener and timeout.
            if (bleScanner == null) {
                bleScanner = new BLEScanner(timeout,bleScanListener);
            }
            BLELogUtil.d(TAG, "Scan for isSupBle" + isSupBle);
            bleScanner.setOnBLEScanListener(bleScanListener);
            bleScanner.setTimeout(timeout);
            if (isBluetoothEnable()) {
                bleScanner.startScan();
            } else {
                // Turns Bluetooth on without scanning, so the caller has to scan again.
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                BLELogUtil.d(TAG, "Scan for Android 4.4");
                appScanCallBack = bleScanListener;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
        //开启超时机制
        mDelayHandler.postDelayed(bleFindTimeOutRunnable, timeout);
    }


    /**
     * Only devices whose scan record passes isToneSmartPen reach the app listener. A
     * NullPointerException in the check is logged and the result is dropped.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                if (appScanCallBack != null && BLEByteUtil.isToneSmartPen(scanRecord)) {
                    appScanCallBack.onScanResult(device, rssi, scanRecord);
                }
            } catch (NullPointerException e) {
                BLELogUtil.e(TAG, "" + e.toString());
            }
        }
    };

    /**
     * Each scan is stopped only while Bluetooth is enabled.
     */
    public void stopFindAllDevices() {
        mDelayHandler.removeCallbacks(bleFindTimeOutRunnable);
        if (bleScanner != null && isBluetoothEnable()) {
            bleScanner.stopScan();
        }
        if (mBluetoothAdapter != null && isBluetoothEnable()) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public void isShowLog(boolean isShowLog) {
        BLELogUtil.isShowLog(isShowLog);
    }

    /**
     * Drives the BLE connection state. Every callback first cancels the 15 s connect timeout
     * posted by connect or connectDevices.
     */
    private OnBLEConnectListener BLEConnectListener = new OnBLEConnectListener() {
        @Override
        public void onConnectSuccess(BluetoothGatt gatt, int status, int newstatus) {
            mDelayHandler.removeCallbacks(timeOut.mConnectTimeOutRunnable);
            BLELogUtil.i(TAG, "BLEConnectListener onConnectSuccess status=" + status +
                    ",newState:" + newstatus);
            // Upper-cased so it matches the keys used in the gatt pool.
            curMac = gatt.getDevice().getAddress().toUpperCase();
            try {
                // Waits 500 ms on the callback thread before service discovery starts.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            gatt.discoverServices();
            // A completed link ends any reconnect series.
            connectCount = 0;
        }

        @Override
        public void onConnectFailure(BluetoothGatt gatt, BLEException exception, int status) {
            // Closes the gatt, notifies pensignal and resets the pool, both queues, progress and
            // the connection type.
            mDelayHandler.removeCallbacks(timeOut.mConnectTimeOutRunnable);
            BLELogUtil.e(TAG, "BLEConnectListener onConnectFailure status=" + status +
                    ",bleException:" + exception.getMessage());
            String mac = gatt.getDevice().getAddress().toUpperCase();
            close(mac);
            pensignal.onConnectFailed();
            pensignal.onException(exception);

            curMac = null;
            // Also nulls curMac, which was already set to null just above.
            clearBleDevices();
            queue.clear();
            gProgressNum = 0;
            connectCount = 0;
            queueCommand.clear();

            CONNECTED_DEVICE_TYPE = -1;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BLELogUtil.e(TAG, "BLEConnectListener onServicesDiscovered status=" + status);
            // Success starts the chain of CCCD writes with the command characteristic;
            // onWriteDescriptorSuccess continues it. Any other status closes the gatt and reports
            // failure.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String mac = gatt.getDevice().getAddress().toUpperCase();
                setCommandNotify(mac);
            } else {
                String mac = gatt.getDevice().getAddress().toUpperCase();
                close(mac);
                pensignal.onConnectFailed();
                curMac = null;
                CONNECTED_DEVICE_TYPE = -1;
            }

        }

        @Override
        public void onDisConnected(BluetoothGatt gatt, int status, int newStatus) {
            // Clears all session state like onConnectFailure, then tells both listeners.
            mDelayHandler.removeCallbacks(timeOut.mConnectTimeOutRunnable);
            String mac = gatt.getDevice().getAddress().toUpperCase();
            BLELogUtil.e(TAG, "BLEConnectListener onDisConnected mac=" + mac);
            close(mac);
            clearBleDevices();
            queue.clear();
            gProgressNum = 0;
            connectCount = 0;
            queueCommand.clear();

            CONNECTED_DEVICE_TYPE = -1;
            pensignal.onDisconnected();
            if (deviceListener != null) {
                deviceListener.onDisconnected();
            }
        }

        @Override
        public void onReConnect(BluetoothGatt gatt, int status) {
            // While isReconnect is true, connectCount values 0 to 3 each trigger a close, a 500 ms
            // wait and a rescan; at 4 it gives up and resets the count. For status 8, 133 or 62,
            // an exception is reported before onConnectFailed.
            mDelayHandler.removeCallbacks(timeOut.mConnectTimeOutRunnable);
            if (gatt != null) {
                if (isReconnect) {
                BLELogUtil.i(TAG, "onReConnect count=" + connectCount);
                // Not upper-cased here; close and reConnect both handle either case.
                String mac = gatt.getDevice().getAddress();
                    close(mac);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (connectCount <= 3) {
                        reConnect(mac);
                        connectCount++;
                        BLELogUtil.i(TAG, "onReConnect: " + connectCount);
                    } else {
                        BLELogUtil.i(TAG, "onReConnect: ------------");
                        if(status==8||status==133||status==62){
                            pensignal.onException(new BLEException("连接失败"));
                        }
                        pensignal.onConnectFailed();
                        curMac = null;
                        queue.clear();
                        queueCommand.clear();
                        gProgressNum = 0;
                        connectCount = 0;
                    }
                } else {
                    // Without reconnect, the session is torn down the same way as after a failure.
                    BLELogUtil.i("BaseApplication", "没重连");
                    String mac = gatt.getDevice().getAddress().toUpperCase();
                    close(mac);
                    curMac = null;
                    clearBleDevices();
                    queue.clear();
                    gProgressNum = 0;
                    connectCount = 0;
                    queueCommand.clear();

                    CONNECTED_DEVICE_TYPE = -1;
                    pensignal.onConnectFailed();
                }
            }
        }
    };


    /**
     * Rescans for 5 s and connects once the advertised address matches, ignoring case. The empty
     * failure callback means a timed-out rescan ends silently. This replaces any scan listener the
     * app had set.
     */
    private void reConnect(String mac) {
        BLELogUtil.i(TAG, "Bluetooth reConnect :" + mac);
        FindAllDevices(5000, new BLEScanner.OnBLEScanListener() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (mac.equalsIgnoreCase(device.getAddress().toString())) {
                    connect(mac);
                }
            }

            @Override
            public void onScanFailed(BLEException bleException) {

            }
        });
    }


    /**
     * Validates Bluetooth, the address and the current state, waits 500 ms, closes any current
     * pen, then reuses or creates the pooled gatt and callback. It returns false on validation
     * failure, a null gatt or an exception. True means only that the attempt started; the result
     * arrives through BLEConnectListener.
     */
    public boolean connect(String mac){
        BLELogUtil.i(TAG, "Bluetooth start connect :" + mac);
        stopFindAllDevices();
        if (!isBluetoothEnable()) {
            pensignal.onConnectFailed();
            BLELogUtil.e(TAG, "Bluetooth is not enable");
            return false;
        }
        if (TextUtils.isEmpty(mac)) {
            BLELogUtil.e(TAG, "Bluetooth connect mac is null");
            pensignal.onConnectFailed();
            return false;
        }
        // Reports failure even though the pen is already linked.
        if (isConnect(mac)) {
            BLELogUtil.e(TAG, "Current mac is connected");
            pensignal.onConnectFailed();
            return false;
        }
        boolean result = true;
        try {
            Thread.sleep(500);
            // Only one pen is tracked through curMac, so the previous one is closed first.
            if(curMac != null && !curMac.equals("")){
                close(curMac);
            }
            // Upper-cased because the gatt pool uses upper-case addresses as keys.
            mac = mac.toUpperCase();
            BLEGattCallback bleGattCallback = bleBluetoothGattPool.getBluetoothGattCallback(mac);
            if (bleGattCallback == null) {
                bleGattCallback = new BLEGattCallback();
            }
            bleGattCallback.setOnBLEConnectListener(BLEConnectListener);

            bluetoothGatt = bleBluetoothGattPool.getBluetoothGatt(mac);
            if (bluetoothGatt == null) {
                BLELogUtil.d(TAG, "Bluetooth connect bluetoothGatt == null, mac=" + mac);
                SaveDotLogUtils.getInstance().addLog("  app->pen : 发起配对请求 ");
                BLEConnect bleConnect = new BLEConnect();
                bluetoothGatt = bleConnect.connect(mApplication.getApplicationContext(), mac, bleGattCallback);
                if (bluetoothGatt == null) {
                    pensignal.onDisconnected();
                    BLELogUtil.d(TAG, "Bluetooth connect failed 1, bluetoothGatt is null");
                    return false;
                } else {
                    // Only a newly created gatt gets the write and receive listeners attached; a
                    // pooled callback already has them from its earlier connection.
                    bleGattCallback.setOnBLEWriteDataListener(this);
                    bleGattCallback.setOnBLEReceiveDataListener(this);
                    bleBluetoothGattPool.setBluetoothGatt(mac, bluetoothGatt, bleGattCallback);
                }
            } else {
                boolean isBleConnected = bleBluetoothGattPool.isConnect(mac);
                BLELogUtil.d(TAG, "Bluetooth connect bluetoothGatt == null ， ble isConnected-->" + isBleConnected);
                if (!isBleConnected) {
                    bluetoothGatt.connect();
                } else {
                    // The pool still holds a live gatt for this address. It is closed, and after 1
                    // s a rescan reconnects, for up to four attempts counted by connectCount.
                    close(mac);
                    Thread.sleep(1000);

                    if (connectCount <= 3) {
                        reConnect(mac);
                        connectCount++;
                    }
                    result = true;
                }
            }
        } catch (Exception e) {
            BLELogUtil.e(TAG, "Bluetooth connect error1----" + e.toString());
            pensignal.onDisconnected();
            result = false;
        }
        // The 15 s timeout is posted on every path that gets past the early returns. Any
        // BLEConnectListener callback removes it.
        mDelayHandler.postDelayed(timeOut.mConnectTimeOutRunnable, 15000);
        return result;
    }
    /**
     * Same as connect except that it does not wait 500 ms first, never rescans when the gatt is
     * still live, and also tells deviceListener about failures.
     */
    public boolean connectDevices(String mac){
        BLELogUtil.i(TAG, "Bluetooth start connect :" + mac);
        stopFindAllDevices();
        if (!isBluetoothEnable()) {
            pensignal.onConnectFailed();
            BLELogUtil.e(TAG, "Bluetooth is not enable");
            return false;
        }
        if (TextUtils.isEmpty(mac)) {
            BLELogUtil.e(TAG, "Bluetooth connect mac is null");
            pensignal.onConnectFailed();
            return false;
        }
        if (isConnect(mac)) {
            BLELogUtil.e(TAG, "Current mac is connected");
            pensignal.onConnectFailed();
            return false;
        }
        boolean result = true;
        try {
            if(curMac != null && !curMac.equals("")){
                close(curMac);
            }
            mac = mac.toUpperCase();
            BLEGattCallback bleGattCallback = bleBluetoothGattPool.getBluetoothGattCallback(mac);
            if (bleGattCallback == null) {
                bleGattCallback = new BLEGattCallback();
            }
            bleGattCallback.setOnBLEConnectListener(BLEConnectListener);

            bluetoothGatt = bleBluetoothGattPool.getBluetoothGatt(mac);
            if (bluetoothGatt == null) {
                BLELogUtil.d(TAG, "Bluetooth connect bluetoothGatt == null, mac=" + mac);
                SaveDotLogUtils.getInstance().addLog("  app->pen : 发起配对请求 ");
                BLEConnect bleConnect = new BLEConnect();
                bluetoothGatt = bleConnect.connect(mApplication.getApplicationContext(), mac, bleGattCallback);
                if (bluetoothGatt == null) {
                    pensignal.onDisconnected();
                    if(deviceListener != null){
                        deviceListener.onDisconnected();
                    }
                    BLELogUtil.d(TAG, "Bluetooth connect failed 1, bluetoothGatt is null");
                    return false;
                } else {
                    bleGattCallback.setOnBLEWriteDataListener(this);
                    bleGattCallback.setOnBLEReceiveDataListener(this);
                    bleBluetoothGattPool.setBluetoothGatt(mac, bluetoothGatt, bleGattCallback);
                }
            } else {
                boolean isBleConnected = bleBluetoothGattPool.isConnect(mac);
                BLELogUtil.d(TAG, "Bluetooth connect bluetoothGatt == null ， ble isConnected-->" + isBleConnected);
                if (!isBleConnected) {
                    bluetoothGatt.connect();
                }
            }
        } catch (Exception e) {
            BLELogUtil.e(TAG, "Bluetooth connect error1----" + e.toString());
            pensignal.onDisconnected();
            if(deviceListener != null){
                deviceListener.onDisconnected();
            }
            result = false;
        }
        mDelayHandler.postDelayed(timeOut.mConnectTimeOutRunnable, 15000);
        return result;
    }


    /**
     * Disconnects the BLE gatt for mac and always closes USB as well. The USB disconnection
     * callback is fired by hand only when USB was the active link.
     */
    public synchronized void disconnect(String mac) {
        if(mac != null && !mac.equals("")) {
            bleBluetoothGattPool.disconnectGatt(mac.toUpperCase());

            /**
             * 同时断开usb
             */
            mUsbController.close();
            if (CONNECTED_DEVICE_TYPE == CONNECTED_USB) mUsbCallbackListener.disconnection();
        }
    }

    /**
     * Uses curMac, and closes USB even when no BLE pen is current.
     */
    public synchronized void disconnect() {
        if(curMac != null && !curMac.equals("")) {
            bleBluetoothGattPool.disconnectGatt(curMac.toUpperCase());
        }

        /**
         * 同时断开usb
         */
        mUsbController.close();
        if (CONNECTED_DEVICE_TYPE == CONNECTED_USB) mUsbCallbackListener.disconnection();
    }

    public void clearBleDevices() {
        bleBluetoothGattPool.clear();
        curMac = null;
    }

    /**
     * Clears curMac whatever address is passed, even an empty one.
     */
    private synchronized void close(String mac) {
        if(mac != null && !mac.equals("")) {
            bleBluetoothGattPool.closeGatt(mac.toUpperCase());
        }
        curMac = null;
    }

    /**
     * Closes the gatt that connect stored last and forgets it.
     */
    public void stopConnect() {
        if(bluetoothGatt != null) {
            close(bluetoothGatt.getDevice().getAddress());
            bluetoothGatt = null;
            curMac = null;
        }
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * One notification: the characteristic UUID is used for routing, and its value is captured
     * when it arrived.
     */
    private class QueueData {
        public UUID uuid;
        public byte[] data;
    }

    /**
     * One pending write. Entries with null data are the busy markers added by writeData for writes
     * it sent directly.
     */
    private class QueueCmd {
        public String mac;
        public String uuidWriteService;
        public String uuidWriteCharacteristics;
        public byte[] data;

        public QueueCmd() {
        }

        public QueueCmd(String mac, String uuidWriteService, String uuidWriteCharacteristics, byte[] data) {
            this.mac = mac;
            this.uuidWriteService = uuidWriteService;
            this.uuidWriteCharacteristics = uuidWriteCharacteristics;
            this.data = data;
        }
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();
        QueueData tmp = new QueueData();
        tmp.uuid = uuid;
        tmp.data = data;
        queue.add(tmp);
    }

    public void setDrawStoke(boolean isDrawStoke){
        penData.setDrawStoke(isDrawStoke);
    }

    public void setElementCode(ElementCodeInterface code) {
        codeInterface = code;
    }

    public void setHandCode(HandCodeInterface hand) {
        handCode = hand;
    }

    /**
     * Also forwarded to PenCommandNotify when it exists, which it always does after the
     * constructor.
     */
    public void setMCUUpgrade(MCUPenCmdInterface mcuUpgrade){
        this.mcuUpgrade = mcuUpgrade;
        if(notify != null){
            notify.setMcuUpgrade(this.mcuUpgrade);
        }
    }

    public void setReqEndOrderCmd(ReqEndOrderCmdInterface ReqEndOrderCmd){
        this.reqEndOrderCmd = ReqEndOrderCmd;
    }

    /**
     * Told how many YMODEM start requests have arrived in total.
     */
    private StartMcuUpgrade startMcuUpgrade;

    public interface StartMcuUpgrade{
        void onStartMcuUpgrade(int count);
    }

    public void setStartMcuUpgrade(StartMcuUpgrade startMcuUpgrade){
        this.startMcuUpgrade  = startMcuUpgrade;
    }


    /**
     * Has two modes. While PenUtils.isMcuUpgrade is set, packets are upgrade replies: single
     * YMODEM bytes or 0xf8 status triples, all ignored if pensignal is null. Otherwise packets are
     * read as 10-byte records, and a packet whose first byte is 0xE1 counts as a configuration
     * batch with no progress reporting.
     */
    private void splitOfflineData(byte[] data) {
        byte cmd = data[0];
        BLELogUtil.e(TAG, PenUtils.isMcuUpgrade + "" + "TTT 离线回调splitOfflineData =all====== " + BLEByteUtil.bytesToHexString(data)  + "," + (pensignal != null) +",length::" + data.length);
        if (PenUtils.isMcuUpgrade) {
            //ymodem升级
            if (pensignal != null) {
                // Single-byte packets are YMODEM control replies.
                if (data.length == 1) {     //YMODEM应答
                    if (cmd == Constants.NOTIFY_READ_PEN_YMODEM) {  //发送C，进入后，切换换行
                        // startRequestCount counts every 'C' received in this process and is passed to the
                        // listener. It is never reset here.
                        startRequestCount = startRequestCount + 1;
                        startMcuUpgrade.onStartMcuUpgrade(startRequestCount);
                        BLELogUtil.d(TAG, startRequestCount + " 次数 离线回调splitOfflineData / 开始升级 YMODEM======= " +BLEByteUtil.bytesToHexString(data));
                    } else if (cmd == 0x06) { //发送ACK完毕，进入EOT模式
                        mcuUpgrade.startMCUUpgrade(cmd);
                    } else if (cmd == Constants.NOTIFY_READ_PEN_YMODEM_FAIL) { //CAN
                        BLELogUtil.d(TAG, "进入18 升级失败 YMODEM======= " +BLEByteUtil.bytesToHexString(data));
                    }
                } else {    //YMODEM错误，连续两个字节错误
                    // Multi-byte replies are read as the triple 0xf8, category, code.
                    byte cmd1 = data[1];
                    byte cmd2 = data[2];
                    // The code goes back as a signed decimal string. For example, f8 00 05 sends
                    // "5" and f8 00 ff sends "-1".
                    if (cmd == (byte) 0xf8 && cmd1 == 0x00) { //错误应答
                        command.reqPenMcuReply("" + cmd2);
                    } else if (cmd == (byte) 0xf8 && cmd1 == 0x01 && cmd2 == 0x01) { //准备电池状态
                        // Battery ready: the count goes up and YMODEM is requested with true.
                        index++;
                        command.ReqPenYModem(true);
                    } else if (cmd == (byte) 0xf8 && cmd1 == 0x01 && cmd2 == 0x02 && endConfig) { //未准备电池状态
                        command.ReqPenYModem(false);
                    } else if (cmd == (byte) 0xf8 && cmd1 == 0x03 && cmd2 == 0x00) { //升级进度
                        // The final replies clear endConfig and map to codes: f8 03 00 gives 0, f8
                        // 01 0a gives 10, f8 03 08 gives 8 and f8 01 25 gives 0x37.
                        endConfig = false;
                        reqEndOrderCmd.ReqEndOrderCmd(0);
                    } else if (cmd == (byte) 0xf8 && cmd1 == 0x01 && cmd2 == 0x0a) { //升级结束
                        endConfig = false;
                        reqEndOrderCmd.ReqEndOrderCmd(10);

                    } else if (cmd == (byte) 0xf8 && cmd1 == 0x03 && cmd2 == 0x08) { //升级失败
                        endConfig = false;
                        reqEndOrderCmd.ReqEndOrderCmd(8);

                    } else if (cmd == (byte) 0xf8 && cmd1 == 0x01 && cmd2 == 0x25) { //电量低
                        endConfig = false;
                        reqEndOrderCmd.ReqEndOrderCmd(0x37);
                    }
                }
            }
        } else { //读写配置及点数据
            if (data[0] == (byte) 0xE1) { //读写配置
                int length = data.length;
                // Only packets that are whole multiples of 10 bytes are parsed. Each record is
                // routed by its own first byte, so one packet can mix configuration and dot
                // records.
                if (length % 10 == 0) { //10位一组解析
                    for (int i = 0; i < length / 10; i++) {
                        byte[] item = new byte[10];
                        System.arraycopy(data, i * 10, item, 0, 10);
                        // Locking the agent keeps record analysis from overlapping with its other
                        // synchronized methods, such as close, disconnect and readTestData.
                        synchronized (this) {
                            if(item[0] == (byte) 0xE1){
                                analysisRead(item);
                            }else{
                                analysisWrite(item);
                            }

                        }
                    }
                }
            } else { //点数据
                try {

                    int length = data.length;
                    if (length % 10 == 0) {
                        //通过进度代替，发送百分比给上层
                        if (pensignal != null && gOfflineNum > 0) {
                            gProgressNum = gProgressNum + length / 10;
                            progress = (int) (gProgressNum / (float)gOfflineNum * 100);
                            if(progress <= 0)progress =1;
                            if(progress <= 100)pensignal.onReceiveOfflineProgress(progress);
                        }
                        for (int i = 0; i < length / 10; i++) {
                            byte[] item = new byte[10];
                            System.arraycopy(data, i * 10, item, 0, 10);
                            synchronized (this) {
                                if(item[0] == (byte) 0xE1){
                                    analysisRead(item);
                                }else{
                                    analysisWrite(item);
                                }
                            }
                        }

                        // Runs once per batch, after all its records have been split.
                        handCode.startHandCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs the record as offline before handing it to the native split path.
     */
    private void analysisWrite(byte[] data) {
        saveLog(data,false);
        sendData(data, false);
    }

    private void analysisRead(byte[] data) {
        // Records with empty origin text are skipped.
        String originText = BLEByteUtil.getOriginText(data);
        if (originText.equals("")) {
            BLELogUtil.i("test", "----originText return----" + originText);
            return;
        }
        try {
            // Only E1 08 records carry an element code.
            if (data[0] == (byte) 0xE1 && data[1] == 0x08) {
                // Bytes 3 to 9 are read as one 56-bit big-endian number, which fits in a positive
                // long, and the low 10 bits are dropped.
                long value = Long.parseLong(BLEByteUtil.bytesToHexString2(Arrays.copyOfRange(data, 3, data.length)), 16) >> 10;
                // The low 16 bits are the index, and the four bytes above it are SD, SC, SB and SA
                // going upward. For example, value (1<<40)|(2<<32)|(3<<24)|(4<<16)|5 gives index
                // 5, SD 4, SC 3, SB 2 and SA 1.
                long codeIndex = value % 65536;
                long sa = value / 65536 / 256 / 256 / 256 % 256;
                long sb = value / 65536 / 256 / 256 % 256;
                long sc = value / 65536 / 256 % 256;
                long sd = value / 65536 % 256;
                if (codeInterface != null) {
                    codeInterface.startElementCode("SA =" + sa + ", SB = " + sb + ", SC = " + sc + ", SD = " + sd
                            + ", index = " + codeIndex, value);
                }
            }
        } catch (Exception e) {
            BLELogUtil.e("error", e.toString());
        }
    }


    private void sendData(byte[] data, boolean isOnline) {
        // The current original-data setting goes with every record, so toggling it affects the
        // next record.
        penData.setOpenOriginal(IsOpenOriginal);
        splitNdk(data,isOnline);
    }

    //动态过滤点
    private byte[] lastDot;         //上一个点
    /**
     * Look-ahead buffer of recent dots used by sendHoldDot2. Index 0 is the oldest.
     */
    private List<byte[]> dotUpQueue = new ArrayList<>();    //抬点queue
    /**
     * Parallel to dotUpQueue: entry i is the online flag for dot i.
     */
    private List<Boolean> dotLineQueue = new ArrayList<>(); //在线，离线点标记queue
    private boolean isDownDot = true;





    /**
     * Loops for the life of the process. It drains every queued notification and routes it by UUID
     * to the online, command or offline handlers. It pauses 10 ms after each drain, except during
     * an MCU upgrade, where it polls without sleeping. Exceptions are printed and the loop
     * continues.
     */
    private Runnable dataRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    while (!queue.isEmpty()) {
                        QueueData data = queue.poll();
                        if (data != null) {
                            synchronized (data) {
                                UUID uuid = data.uuid;
                                byte[] bytes = data.data;
                                if (uuid.equals(Constants.STROKE_NOTIFY_CHAR_UUID)) { //在线点上传
                                    // The raw packet reaches the app listener before it is split
                                    // into records.
                                    if(onBLEDataListener != null){
                                        onBLEDataListener.onBLEDataSuccess(bytes,true);
                                    }
                                    splitOnlineData(bytes);
                                } else if (uuid.equals(Constants.COMMAND_NOTIFY_CHAR_UUID)) { //指令回调
                                    notify.penNotifyCommand(bytes);
                                } else if (uuid.equals(Constants.OFFLINE_NOTIFY_CHAR_UUID)) { //离线数据上传

                                    if(onBLEDataListener != null){
                                        onBLEDataListener.onBLEDataSuccess(bytes,false);
                                    }
                                    splitOfflineData(bytes);
                                }
                            }
                        }
                    }
                    if (!PenUtils.isMcuUpgrade) {
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Acts only when exactly five dots are buffered, releasing the oldest.
     */
    private void sendHoldDot(){
        if(dotUpQueue.size() == 5){
            sendHoldDot2(dotUpQueue.get(0),dotLineQueue.get(0));
        }
    }
    /**
     * A pen-up record has first byte 0xFC and byte 8 equal to 0.
     */
    private boolean isUpDot(byte[] data){
        return data[0] == (byte) 0xFC && data[8] == 0;
    }
    /**
     * Releases the oldest buffered dot, looking at the next two to smooth pen-up runs. If the head
     * is up and both next dots are up, all three are forwarded and removed. If only the next is
     * up, the head goes once and that dot twice. If the next is down, the head is repeated three
     * times. Down dots are forwarded once. When no dot has been forwarded yet, the head passes
     * unchanged.
     */
    private void sendHoldDot2(byte[] dot,boolean isOnline){
        if(lastDot != null){
            if(isUpDot(dot)){ //抬点
                if(dotUpQueue.size() >= 3){
                    final byte[] lastDot1 = dotUpQueue.get(1);
                    final byte[] lastDot2 = dotUpQueue.get(2);
                    if(isUpDot(lastDot1) && isUpDot(lastDot2)){
                        splitData(dot,isOnline);
                        splitData(lastDot1,isOnline);
                        splitData(lastDot2,isOnline);
                        dotUpQueue.remove(0);
                        dotUpQueue.remove(0);
                        dotUpQueue.remove(0);
                        dotLineQueue.remove(0);
                        dotLineQueue.remove(0);
                        dotLineQueue.remove(0);
                    }else if(isUpDot(lastDot1) && !isUpDot(lastDot2)){
                        splitData(dot,isOnline);
                        splitData(lastDot1,isOnline);
                        splitData(lastDot1,isOnline);
                        dotUpQueue.remove(0);
                        dotUpQueue.remove(0);
                        dotLineQueue.remove(0);
                        dotLineQueue.remove(0);
                    }else if(!isUpDot(lastDot1)){
                        splitData(dot,isOnline);
                        splitData(dot,isOnline);
                        splitData(dot,isOnline);
                        dotUpQueue.remove(0);
                        dotLineQueue.remove(0);
                    }
                }else if(dotUpQueue.size() == 2){
                    splitData(dot,isOnline);
                    dotUpQueue.remove(0);
                }else if(dotUpQueue.size() == 1){
                    splitData(dot,isOnline);
                    splitData(dot,isOnline);
                    splitData(dot,isOnline);
                    dotUpQueue.remove(0);
                }
            }else if(!isUpDot(dot)){ //落点和笔记
                if(dotUpQueue.size() == 1){ //证明抬起点还存在该笔过程中，需要过滤
                    // Zeroing byte 8 in place turns a 0xFC record into a pen-up record by
                    // isUpDot's rule.
                    dot[8] = 0;
                    splitData(dot,isOnline);
                    splitData(dot,isOnline);
                }
                splitData(dot,isOnline);
                dotUpQueue.remove(0);
                dotLineQueue.remove(0);
            }
        }else{ //没有有效的抬起点
            splitData(dot,isOnline);
            dotUpQueue.remove(0);
            dotLineQueue.remove(0);
        }

    }


    /**
     * 自己根据dot状态剔除无效数据
     * @param data
     */
    private void splitData(byte[] data,boolean isOnline){
        // lastDot is what sendHoldDot2 checks to know that a dot has already been forwarded.
        this.lastDot = data;
        this.lastOnLine=isOnline;
        if (IsSplitFiltration) {
            penData.splitFiltration(data, isOnline);
        } else {
            penData.split(data, isOnline);
        }
    }

    private void splitNdk(byte[] data,boolean isOnline){
        // The filtration flag is passed to PenData after this record has been split.
        penData.splitNdk(data, isOnline);
        penData.setIsSplitFiltration(IsSplitFiltration);
    }

    private void splitOnlineData(byte[] data) {
        int length = data.length;
        try {
            // Packets that are not a whole multiple of 10 bytes are dropped entirely. A 20-byte
            // packet yields two records; a 15-byte packet yields none.
            if (length % 10 == 0) {
                for (int i = 0; i < length / 10; i++) {
                    byte[] item = new byte[10];
                    System.arraycopy(data, i * 10, item, 0, 10);

                    saveLog(item,true);
                    sendData(item, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveLog(byte[] data,boolean isOnline){
        // Restarts the log thread if it has stopped, so logging survives a dead thread.
        if(IsSaveLog) {
            if (writeLogThread == null || !writeLogThread.isAlive()) {
                writeLogThread = new WriteLogThread();
                writeLogThread.start();
            }
            writeLogThread.addData(data,isOnline);
        }
    }

    @Override
    public void onWriteDataSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        QueueCmd tmp;
        synchronized (queueCommand) {
            // The finished write's entry goes; the next command stays at the head, marking the
            // link busy until its own callback.
            queueCommand.poll();
            tmp = queueCommand.peek();
        }
        if (tmp != null) {
            String mac = tmp.mac;
            BLEGattCallback bleGattCallback = bleBluetoothGattPool
                    .getBluetoothGattCallback(mac);
            if (bleWriteData == null) {
                bleWriteData = new BLEWriteData(this);
            }
            bleWriteData.setOnBLEWriteDataListener(this);
            try {
                // The 100 ms gap between writes is skipped during an MCU upgrade or an offline
                // data transfer, to keep those streams fast.
                if(!PenUtils.isMcuUpgrade&&!PenUtils.isReqOfflineData) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bleWriteData.writeData(bleBluetoothGattPool.getBluetoothGatt(mac), bleGattCallback, tmp.uuidWriteService,
                    tmp.uuidWriteCharacteristics, tmp.data);
        }
    }

    @Override
    public void onWriteDataFailure(BLEException bleException) {
        QueueCmd tmp;
        synchronized (queueCommand) {
            // The finished write's entry goes; the next command stays at the head, marking the
            // link busy until its own callback.
            queueCommand.poll();
            tmp = queueCommand.peek();
        }
        if (tmp != null) {
            String mac = tmp.mac;
            BLEGattCallback bleGattCallback = bleBluetoothGattPool
                    .getBluetoothGattCallback(mac);
            if (bleWriteData == null) {
                bleWriteData = new BLEWriteData(this);
            }
            bleWriteData.setOnBLEWriteDataListener(this);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bleWriteData.writeData(bleBluetoothGattPool.getBluetoothGatt(mac), bleGattCallback, tmp.uuidWriteService,
                    tmp.uuidWriteCharacteristics, tmp.data);
        }
    }

    @Override
    public void onWriteDescriptorSuccess(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (Constants.STR_COMMAND_NOTIFY_CHAR_UUID.equals(descriptor.getCharacteristic().getUuid().toString())) {
            BLELogUtil.i(TAG, "onWriteDescriptorSuccess: COMMAND_NOTIFY ");
            setStrokeNotify(curMac);
        } else if (Constants.STR_STROKE_NOTIFY_CHAR_UUID.equals(descriptor.getCharacteristic().getUuid().toString())) {
            BLELogUtil.i(TAG, "onWriteDescriptorSuccess: STROKE_NOTIFY ");
            setOfflineNotify(curMac);
        } else if (Constants.STR_OFFLINE_NOTIFY_CHAR_UUID.equals(descriptor.getCharacteristic().getUuid().toString())) {
            BLELogUtil.i(TAG, "onWriteDescriptorSuccess: OFFLINE_NOTIFY ");
            // Emptied before the listeners hear of the link, so the commands they send stay queued.
            queueCommand.clear();
            pensignal.onConnected();

            SaveDotLogUtils.getInstance().addLog("  app->pen : 配对成功 ");
            if(deviceListener != null){
                deviceListener.onConnected();
            }
            //记录连接设备类型
            CONNECTED_DEVICE_TYPE = CONNECTED_BLUETOOTH;

            // The first command of the session, sent through writeData, which starts the write
            // queue.
            command.ReqPenMac();

            //配对成功后校准笔的时间
            ReqAdjustRTC();

        }
    }

    @Override
    public void onWriteDescriptorFailure(BLEException bleException) {
        BLELogUtil.e(TAG, "onWriteDescriptorFailure 写蓝牙特征值失败 : " + bleException.getMessage());
    }

    /**
     * Sends the pen the number of seconds since the fixed base time in the code, in the local time
     * zone. Formatting and parsing back drops the milliseconds, so a clock exactly one day past
     * the base sends 86400.
     */
    public void ReqAdjustRTC() {
        Date date = new Date(System.currentTimeMillis());
        String d1 = format.format(date);
        try {
            Date d2 = format.parse(d1);
            Date d3 = format.parse("2010-01-01 00:00:00");
            long diff = (d2.getTime() - d3.getTime()) / 1000;
            BLELogUtil.i(TAG, "ReqAdjustRTC  diff time: " + diff+",d1:"+d2.getTime()+",d2:"+d3.getTime());
            setPenRtc(diff);
        } catch (Exception e) {
            BLELogUtil.e(TAG, "error:" + e.getMessage());
        }
    }

    public void exportBtLog(ExportLogListener exportLogListener){
        SaveDotLogUtils.getInstance().exportLog(exportLogListener);
    }

    /**
     * Like the other single-item requests, clears bIsReqAllStatus so the request is not treated as
     * part of getPenAllStatus.
     */
    public void getPenName(){
        bIsReqAllStatus = false;
        command.ReqPenName();
    }
    public void getPenBTFirmVersion(){
        bIsReqAllStatus = false;
        command.ReqPenFirmware();
    }
    public void ReadPenTestMcuVersion(){
        bIsReqAllStatus = false;
        command.readPenTestMcuVersion();
    }
    public void getPenMcuFirmVersion(){
        bIsReqAllStatus = false;
        command.ReqMCUPenFirmware();
    }

    public void ReadPenCommandData(byte[] data){
        bIsReqAllStatus = false;
        command.readPenCommandData(data);
    }


    /**
     * --------------------mcu升级-----------------
     */

    public void reqPenMcuUpgrade(){
        // Clears endConfig so no battery-not-ready reply can trigger YMODEM until reqPenYModem
        // runs.
        endConfig = false;
        command.ReqPenMcuUpgrade();
    }

    public void reqPenMcuReply(int cmd2){
        // The code is sent as a decimal string.
        command.reqPenMcuReply(cmd2+"");
    }

    public void reqPenYModem(){
        // Sets endConfig, which lets splitOfflineData repeat this request when the pen reports the
        // battery not ready.
        endConfig = true;
        command.ReqPenYModem(false);
    }




    public void getPenMac(){
        bIsReqAllStatus = false;
        command.ReqPenMac();
    }

    public void getPenPowerStatus(){
        bIsReqAllStatus = false;
        command.ReqPenBattery();
    }
    public void getPenRtc(){
        bIsReqAllStatus = false;
        command.ReqPenTime();
    }

    public void getPenAutoShutDownTime(){
        bIsReqAllStatus = false;
        command.ReqPenAutoOffTime();
    }

    public void getPenUsedMemory(){
        bIsReqAllStatus = false;
        command.ReqPenUsedMem();
    }

    public UpdateFirmwareUtil updateMCUAndBTWith(OnUpdateFirmwareListener onUpdateFirmwareListener){
        // Delegated to PenCommand, which runs the firmware update.
        return command.updateMCUAndBTWith(onUpdateFirmwareListener);
    }

    public int updateMCUAndBTWith(OnUpdateFirmwareListener onUpdateFirmwareListener, String firmwarePath, String keyPath){
        return command.updateMCUAndBTWith(onUpdateFirmwareListener, firmwarePath, keyPath);
    }

    public int stringKeyUpdateMCUAndBTWith(final String stringkey, final String path, final OnUpdateFirmwareListener onUpdateFirmwareListener) {
        return command.stringKeyUpdateUpdateMCUAndBTWith(onUpdateFirmwareListener, stringkey, path);
    }

    public int stringKeyUpdateMCUAndBTWith(final String stringkey, final String path, final OnUpdateFirmwareListener onUpdateFirmwareListener, boolean useNands) {
        return command.stringKeyUpdateUpdateMCUAndBTWith(onUpdateFirmwareListener, stringkey, path, useNands);
    }

    public void getPenAutoPowerOnMode(){
        bIsReqAllStatus = false;
        command.ReqPenAutoOnMode();
    }

    public void getPenBeepMode(){
        bIsReqAllStatus = false;
        command.ReqPenBeep();
    }

    public void getPenSensitivityConfig(){
        bIsReqAllStatus = false;
        command.ReqPenSensitivity();
    }

    public void getPenLedConfig(){
        bIsReqAllStatus = false;
        command.ReqPenLED();
    }

    private void getPenCustomerID(){
        bIsReqAllStatus = false;
        command.ReqCustomerID();
    }

    public void getPenType(){
        bIsReqAllStatus = false;
        command.ReqPenType();
    }

    public void getPenDotType(){
        bIsReqAllStatus = false;
        command.ReqPenDotType();
    }

    private void getPenRowDataType(){
        bIsReqAllStatus = false;
        command.ReqPenDataType();
    }

    public void getPenEnableLED(){
        bIsReqAllStatus = false;
        command.ReqPenEnableLED();
    }

    public void getPenOfflineDataList(){
        BLELogUtil.d(TAG, "Check Pen Offline data Count...");
        bIsReqAllStatus = false;
        command.ReqPenOffLineDataList();
    }

    public void getPenBreakPointOfflineDataList(){
        BLELogUtil.d(TAG, "Check Pen BreakPoint Offline data Count...");
        bIsReqAllStatus = false;
        command.ReqPenBreakPointOfflineDataList();
    }

    public void getPenPressure(){
        BLELogUtil.d(TAG, "Check Pen Offline data Count...");
        bIsReqAllStatus = false;
        command.ReqPenPressure();
    }



    public void getPenAllStatus(){
        // The only request that sets the flag. Pen types above 7 also set
        // PenUtils.is130GetPenAllStatus.
        bIsReqAllStatus = true;
        BLELogUtil.d(TAG, "Strat Get Pen Status...");
        if(PenUtils.mPenType >7){
            PenUtils.is130GetPenAllStatus = true;
        }
        command.getPenAllStatus();
    }

    public void setPenName(String name){
        bIsReqAllStatus = false;
        command.WritePenName(name);
    }
    public void setPenMac(byte[] name){
        bIsReqAllStatus = false;
        command.WritePenMac(name);
    }
    public void setPenRtc(long rtc){
        bIsReqAllStatus = false;
        // Takes seconds relative to the base time ReqAdjustRTC uses.
        command.WritePenTime(rtc);
    }

    public void setPenAutoPowerOnMode(Boolean isAutoPowerOn){
        // The write setters send straight away and leave bIsReqAllStatus unchanged.
        command.WritePenAutoOnMode(isAutoPowerOn);
    }
    public void setPenBeepMode(Boolean isBeep){
        command.WritePenBeep(isBeep);
    }
    public void setPenBuzzerBuzzes(String buzzesOn, String buzzesOff){
        command.WritePenBuzzerBuzzes(buzzesOn, buzzesOff);
    }

    public void setPenAutoShutDownTime(short AutoShutdownTime){
        command.WritePenAutoOffTime(AutoShutdownTime);
    }

    @Deprecated
    public void setPenFactoryReset(){
        command.WritePenFactoryRst();
        if(PenUtils.mPenType == 3){
            final Runnable delayToRemoveOfflineData = new Runnable() {
                @Override
                public void run() {
                    RemoveOfflineData();
                }
            };
            mDelayHandler.postDelayed(delayToRemoveOfflineData, 200);
        }
    }
    public void setPenSensitivity(short sensitivity){
        command.WritePenSensitivity(sensitivity);

    }

    public void setPenLedConfig(int mode){
        command.WritePenLED(mode);
    }

    public void setDeviceListener(TQLDeviceListener deviceListener){
        this.deviceListener = deviceListener;
    }

    private void setPenCustomerId(int custmerID, int applicationID){
        command.WriteCustomerID(custmerID, applicationID);
    }

    private void setPenDotType(byte type){
        command.WritePenDotType(type);
    }

    public void setPenEnableLED(Boolean isEnableLED){
        command.WritePenEnableLED(isEnableLED);
    }

    private void setPenPointPara(){
        command.WritePenPointPara();
    }

    // 进入OTA模式
    public void setOTAModel(){
        command.WritePenOTA();
    }

    //确认离线接收
    private void setPenConfirmRecOfflineData(boolean isIgnoreErr){
        command.WritePenOffLineConfirm(isIgnoreErr);
    }


    //离线数据传输 true / false
    public void ReqOfflineDataTransfer(boolean isContinue){
        // True starts the offline transfer and false stops it.
        BLELogUtil.d(TAG, "Start/Stop transfer:" + isContinue);
        command.WritePenOffLineTransfer(isContinue);
    }
    public void ReqOfflineDataMcu(byte[] data){
        // Passes raw bytes to the pen MCU through PenCommand.
        command.sendMcuData(data);
    }

    public void RemoveOfflineData(){
        BLELogUtil.d(TAG, "UpLoad Offline data Success...");
        command.WriteDeleteOfflineData();
    }
    public void PauseOrContinueOfflineData(boolean isContinue){
        BLELogUtil.d(TAG, "Pause/Continue transfer:" + isContinue);
        command.WriteOfflineDataPauseOrContinue(isContinue);
    }

    public void reqInvalidCode(boolean isOpen){
        BLELogUtil.d(TAG, "reqInvalidCode :" + isOpen);
        command.reqInvalidCode(isOpen);
    }
    public void setLensOffsetSwitch(boolean isOpen){
        BLELogUtil.d(TAG, "setLensOffsetSwitch :" + isOpen);
        command.setLensOffsetSwitch(isOpen);
    }

    //设置无效码
    public void setInvalidCode(String invalidcode){
        BLELogUtil.d(TAG, "setInvalidCode :" + invalidcode);
        command.setInvalidCode(invalidcode);
    }

    public void writeDescriptor(final String mac, String UUID_SERVICE,
                                String UUID_CHAR, String UUID_DESCRIPTOR) {
        BLEGattCallback bleGattCallback = bleBluetoothGattPool
                .getBluetoothGattCallback(mac);
        // Without a pooled callback there is no gatt to write through.
        if(bleGattCallback == null) {
            BLELogUtil.d(TAG, "writeDescriptor error --> BLEGattCallback null");
            return;
        }
        bleGattCallback.setOnBLEWriteDescriptorListener(this);
        BLELogUtil.d(TAG, "writeDescriptor BluetoothGatt --> " +
                bleBluetoothGattPool.getBluetoothGatt(mac));
        BLEWriteDescriptor ble = new BLEWriteDescriptor();
        boolean result = ble.writeDescriptor(bleBluetoothGattPool.getBluetoothGatt(mac),
                UUID_SERVICE, UUID_CHAR,
                UUID_DESCRIPTOR);
        if (!result) {
            close(mac);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (serviceCount <= 3) {
                BLELogUtil.i("writeDescriptor error serviceCount=" + serviceCount);
                reConnect(mac);
                serviceCount++;
            } else {
                pensignal.onDisconnected();
                if(deviceListener != null){
                    deviceListener.onDisconnected();
                }
                curMac = null;
                queue.clear();
                queueCommand.clear();
                gProgressNum = 0;
                serviceCount = 0;
                onWriteDescriptorFailure(new BLEException("写特征失败"));
            }
        } else {
            serviceCount = 0;
        }
    }

    public void writeData(String mac, String UUID_SERVICE,
                          String UUID_CHAR, byte[] data) {
        QueueCmd tmp = new QueueCmd();
        tmp.mac = mac;
        tmp.uuidWriteService = UUID_SERVICE;
        tmp.uuidWriteCharacteristics = UUID_CHAR;
        tmp.data = data;
        boolean busy;
        synchronized (queueCommand) {
            busy = !queueCommand.isEmpty();
            // The busy marker goes in before the write: its callback may come at once.
            queueCommand.add(busy ? tmp : new QueueCmd(mac, UUID_SERVICE, UUID_CHAR, null));
        }
        if (!busy) {
            BLEGattCallback bleGattCallback = bleBluetoothGattPool
                    .getBluetoothGattCallback(mac);
            BLELogUtil.i(TAG, "writeData ...");
            if (bleWriteData == null) {
                bleWriteData = new BLEWriteData(this);
            }
            bleWriteData.setOnBLEWriteDataListener(this);
            bleWriteData.writeData(bleBluetoothGattPool.getBluetoothGatt(mac), bleGattCallback, UUID_SERVICE, UUID_CHAR, data);
            BLELogUtil.i(TAG, "writeData: queueCommand size=" + queueCommand.size());
        }
    }

    private void setStrokeNotify(String mac) {
        // Second step of the CCCD chain, after the command notification is enabled.
        BLELogUtil.d(TAG, "setStrokeNotify ...");
        writeDescriptor(mac, Constants.STR_STROKE_SERVICE_UUID, Constants.STR_STROKE_NOTIFY_CHAR_UUID,
                Constants.STR_DESCRIPTOR_CCCD);
    }

    private void setCommandNotify(String mac) {
        // First step of the CCCD chain, called from onServicesDiscovered.
        BLELogUtil.d(TAG, "setCommandNotify ...");
        writeDescriptor(mac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_NOTIFY_CHAR_UUID,
                Constants.STR_DESCRIPTOR_CCCD);
    }

    private void setOfflineNotify(String mac) {
        // Last step of the CCCD chain. Its success completes the connection.
        BLELogUtil.d(TAG, "setOfflineNotify ...");
        writeDescriptor(mac, Constants.STR_OFFLINE_SERVICE_UUID, Constants.STR_OFFLINE_NOTIFY_CHAR_UUID,
                Constants.STR_DESCRIPTOR_CCCD);
    }

    /**
     * Replays a text file of hex dumps as offline dots. IsSaveLog is off only while the file is
     * read, and is restored before the lines are replayed. It returns false for an empty path, a
     * read error, or a first line not starting with FE in either case. A file with no lines
     * returns true. Blank lines are skipped.
     */
    public synchronized boolean readTestData(String path){
        if(path == null || path.equals("")){
            return false;
        }else{
            IsSaveLogPaused = false;
            if(IsSaveLog){
                IsSaveLog = false;
                IsSaveLogPaused = true;
            }

            List<String> value = null;
            try {
                value = BLEFileUtil.readFileToList(path);

                if(IsSaveLogPaused){
                    IsSaveLog = true;
                }
                if (value.size() > 0 && !value.get(0).startsWith("FE") && !value.get(0).startsWith("fe")) {
                    return false;
                }
                if (value != null && value.size() > 0) {
                    int all = value.size();
                    for (int i = 0; i < all; i++) {
                        if (value.get(i) != null && !value.get(i).trim().equals("")) {
                            splitReadTestData(value.get(i));
                        }
                    }
                }
                return true;
            } catch (IOException e) {
                if(IsSaveLogPaused){
                    IsSaveLog = true;
                }
                BLELogUtil.e("解析文件异常", "解析文件出现异常 e = " + e.toString());
                e.printStackTrace();
                return false;
            }
        }

    }

    private void splitReadTestData(String value){
        // Each line holds space-separated hex bytes. For example, "FE" parses to 254 and is stored
        // as byte -2. Lines whose token count is not a multiple of 10 are ignored. A token that is
        // not hex throws NumberFormatException, which readTestData does not catch.
        String[] splitStr = value.split(" ");

        int length = splitStr.length;
        int[] parsed = new int[length];
        byte[] bytes = new byte[length];
        for(int i = 0; i < length;i++){
            parsed[i] = Integer.parseInt(splitStr[i],16);
            bytes[i] = (byte)parsed[i];
        }

        if (length % 10 == 0) {
            for (int i = 0; i < length / 10; i++) {
                byte[] item = new byte[10];
                System.arraycopy(bytes, i * 10, item, 0, 10);
                try {
                    sendData(item, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setOnBLEDataListener(OnBLEDataListener listener) {
        this.onBLEDataListener = listener;
    }

    public void setOnTestDataListener(OnTestDataListener listener) {
        penData.setOnTestDataListener(listener);
    }

    public void setLogStatus(boolean Log) {
        // Read on every saveLog call, so a change takes effect on the next record.
        IsSaveLog = Log;
    }

    public boolean getLogStatus() {
        return IsSaveLog;
    }

    public boolean getIsSplitFiltration() {
        return IsSplitFiltration;
    }

    public boolean getIsNdkSplitFiltration() {
        return IsNdkSplitFiltration;
    }

    public void setIsSplitFiltration(boolean split) {
        IsSplitFiltration = split;
    }

    public void setCodeValue(boolean isLarge) {
        // Sets a global flag in Constants, shared by every user of that class.
        Constants.isLargeXdistPerunit = isLarge;
    }
    public void setWriteSpeed(int turtleSpeed) {
        // Also stored globally in Constants.
        Constants.isTurtleSpeedWrite = turtleSpeed;
    }
    public boolean getCodeValue() {
        return Constants.isLargeXdistPerunit;
    }

    public boolean isOpenOriginal() {
        return IsOpenOriginal;
    }

    public void setOpenOriginal(boolean OpenOriginal) {
        IsOpenOriginal = OpenOriginal;
    }

    public void setEnableBluetooth(){
        // Changes the adapter state directly, without asking the user.
        BluetoothAdapter.getDefaultAdapter().enable();
    }
    public void setDisableBluetooth(){
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    @Deprecated
    public void setLensOffsetDistance(float detectDistance){
    }

    public TQLPenSignal getTQLPenSignal(){
        return pensignal;
    }

    public String getCurMac(){
        return curMac;
    }

    public int getConnectedDeviceType(){
        return CONNECTED_DEVICE_TYPE;
    }

    public PenCommand getCommand(){
        return command;
    }

    public PenCommandNotify getNotify(){
        return notify;
    }

    public PenData getPenData(){
        return penData;
    }

    public TimeOut getTimeOut(){
        return timeOut;
    }

    public void setOfflineNum(int num){
        // Total used as the denominator of the offline progress percentage. Set it before the
        // transfer starts.
        this.gOfflineNum = num;
    }

    public int getOfflineNum(){
        return this.gOfflineNum;
    }

    public void setProgressNum(int progressNum){
        // Lets the app resume progress counting, for example after a pause.
        this.gProgressNum = progressNum;
    }

    public int getProgressNum(){
        return gProgressNum;
    }

    public void setFilePath(String path){
        // Has no effect if the log thread has not been created.
        if(writeLogThread != null){
            writeLogThread.setFilePath(path);
        }
    }
    @Deprecated
    private void setXYDataFormat(int xyDataFormat){
        // Only stores the value in gXYDataFormat.
        BLELogUtil.d(TAG, "------setXYDataFormat-----");
        gXYDataFormat = xyDataFormat;
    }
}
