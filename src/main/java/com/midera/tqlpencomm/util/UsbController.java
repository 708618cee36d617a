/*
 * Connects an Android app to a USB pen device picked by vendor and product id, then moves bytes
 * both ways. A broadcast receiver registered at construction reacts to attach, detach and
 * permission results. connect claims interface 0, picks its endpoints and sets penType from how
 * many endpoints it has, and penType then decides whether sends go to the OUT endpoint or go as
 * class control requests. After a connect, one pool task reads packets into queueOnLine and
 * another drains that queue to the listener, while commands and an optional periodic heartbeat go
 * out on further pool tasks. close stops these loops and releases the device, and connect calls it
 * first so each new connection starts with stopped loops.
 */
package com.midera.tqlpencomm.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UsbController {
    private static final String TAG = "UsbController";
    // USB recipient "interface" (bmRequestType bits 0-4); android.hardware.usb.UsbConstants has no constant for it
    private static final int USB_RECIP_INTERFACE = 0x01;
    private Context mContext;
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    private UsbInterface mUsbInterface;
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbEndpoint mUsbEndpointIn;
    private UsbEndpoint mUsbEndpointOut;
    /**
     * Default ids that the receiver, disconnectionUsbDevice and the no-argument findUsbDevice
     * compare against; setId or connectUsbDevice(int, int) replaces them.
     */
    private int vendorId = 0x0c45;
    private int productId = 0x7099;
    /**
     * Action of the PendingIntent passed to requestPermission; the same string is in the
     * receiver's filter, so the user's answer comes back to mUsbReceiver.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private ThreadPoolExecutor mThreadPool;
    private OutputDataRunnable mOutputDataRunnable;
    private ReceiveDataRunnable mReceiveDataRunnable;
    private HeartbeatRunnable mHeartbeatRunnable;
    /**
     * Hands packets from the receive loop to the output loop; a ConcurrentLinkedQueue lets both
     * threads use it without locks, and stop() empties it.
     */
    private ConcurrentLinkedQueue queueOnLine;
    private UsbCallbackListener mUsbCallbackListener;
    /**
     * Set by getEndpoints on each connect; SendCommandRunnable and HeartbeatRunnable read it to
     * choose the transport, and until a connect it holds this default.
     */
    private String penType = "130-T41A";
    private static UsbController instance;
    private boolean isRegister = false;//广播接收器注册标识

    /**
     * Lazily creates one shared controller with double-checked locking; once it exists the context
     * argument of later calls is ignored.
     */
    public static UsbController getInstance(Context context) {
        if (instance == null) {
            synchronized (UsbController.class) {
                if (instance == null) {
                    instance = new UsbController(context);
                }
            }
        }
        return instance;
    }

    /**
     * Registers mUsbReceiver right away, so attach, detach and permission broadcasts can start a
     * connect without any further call; also gets the UsbManager, the packet queue and the thread
     * pool that every later step uses.
     */
    public UsbController(Context context) {
        mContext = context;
        //初始化广播
        if (!isRegister) {
            mContext.registerReceiver(mUsbReceiver, makeUsbFilter());
            isRegister = true;
        }
        //初始化Usb
        if (null == mUsbManager) {
            BLELogUtil.i("TAG", "mUsbManager == null");
            mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        }
        if (queueOnLine == null) {
            BLELogUtil.i("TAG", "queueOnLine == null");
            queueOnLine = new ConcurrentLinkedQueue();
        }
        //初始化线程池
        if (null == mThreadPool) {
            // Zero core threads, no upper bound and a SynchronousQueue: each execute hands the
            // task to an idle thread or starts a new one, so the long receive, output and
            // heartbeat loops each hold their own thread while short send tasks come and go; idle
            // threads end after 3 seconds.
            mThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 3L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
    }

    public interface UsbCallbackListener {
        void connectionSuccess();//连接成功

        void connectionFailed(String reason);//连接失败

        void disconnection();//连接断开

        void receiveData(byte[] bytes);//接收的数据
    }

    /**
     * Returns this so calls can chain; the new ids apply to the next broadcast or lookup, not to a
     * device already connected.
     */
    public UsbController setId(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
        return this;
    }

    public void setUsbCallbackListener(UsbCallbackListener listener) {
        this.mUsbCallbackListener = listener;
    }

    /**
     * Sends one command on a pool thread. With penType "130-T41A" the bytes go to the OUT
     * endpoint; with "TQL-Q01", whose interface has only an IN endpoint, they go as a control
     * transfer on endpoint zero instead, so that branch checks mUsbEndpointIn only to know a
     * connect succeeded. The result is only logged.
     */
    private class SendCommandRunnable implements Runnable {
        private byte[] bytes;

        public SendCommandRunnable(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public void run() {
            if (penType.equals("130-T41A")) {
                if (mUsbDeviceConnection != null && mUsbEndpointOut != null && bytes != null) {
                    BLELogUtil.i("TAG", mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, bytes, bytes.length, 0) > 0 ? "发送指令成功" : "发送指令失败");
                }
            } else if (penType.equals("TQL-Q01")) {
                if (mUsbDeviceConnection != null && mUsbEndpointIn != null && bytes != null) {
                    //bRequest=0x09 wValue=0x0200
                    BLELogUtil.i("TAG", mUsbDeviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE,
                            0x09, 0x0200, 0, bytes, bytes.length, 0) > 0 ? "发送指令成功" : "发送指令失败");
                }
            }
        }
    }

    /**
     * 发送指令
     */
    public synchronized void sendCommand(byte[] data) {
        // Because the method is synchronized, the 150 ms sleep spaces out calls from any threads:
        // three calls made at once are handed to the pool about 150, 300 and 450 ms later. An
        // interrupt only cuts the wait short and the command is still sent.
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mThreadPool.execute(new SendCommandRunnable(data));
    }

    /**
     * 广播接收
     */
    private IntentFilter makeUsbFilter() {
        // Accessory and device actions are both listed, and the receiver treats an accessory event
        // the same as a device event.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        return filter;
    }

    /**
     * Last device seen by mUsbReceiver or passed to connectUsbDevice(UsbDevice);
     * disconnectionUsbDevice and connectUsbDevice() work on it.
     */
    UsbDevice currentUsbDevice;
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Set for every broadcast, matching or not, so currentUsbDevice follows the most
            // recent event; on a detach this is the device being removed, which lets the id check
            // in disconnectionUsbDevice pass for it.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            currentUsbDevice = device;
            if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action) ||
                    UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Each branch acts only when vendor and product id both equal the configured pair;
                // other devices are ignored.
                if (device != null && device.getVendorId() == vendorId && device.getProductId() == productId) {
                    connectUsbDevice(device);
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action) ||
                    UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (device != null && device.getVendorId() == vendorId && device.getProductId() == productId) {
                    disconnectionUsbDevice();
                }
            } else if (action.equals(ACTION_USB_PERMISSION)) {
                // The user's answer to requestPermission; a grant goes to connectUsbDevice, which
                // now finds the permission and calls connect, while a refusal is reported without
                // touching the current connection.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);//USB访问权限
                if (granted) {  //允许权限申请
                    if (device != null && device.getVendorId() == vendorId && device.getProductId() == productId){
                        connectUsbDevice(device);
                    }
                } else { // 权限被拒绝
                    if (mUsbCallbackListener != null) {
                        mUsbCallbackListener.connectionFailed("usb device no permission");
                    }
                }
            }

        }
    };

    /**
     * Returns without a callback unless currentUsbDevice matches the configured ids; otherwise it
     * tells the listener before close() stops the loops and releases the interface.
     */
    public void disconnectionUsbDevice() {
        if (currentUsbDevice == null || !(currentUsbDevice.getVendorId() == vendorId && currentUsbDevice.getProductId() == productId)) {
            return;
        }
        if (mUsbCallbackListener != null) {
            mUsbCallbackListener.disconnection();
        }
        close();
    }
    /**
     * 根据vid和pid，查找设备
     */
    public UsbDevice findUsbDevice() {
        return findUsbDevice(vendorId, productId);
    }

    /**
     * Scans every attached device; if more than one matches, the one iterated last wins, as the
     * map's order is not defined. Returns null when nothing matches or there is no UsbManager.
     */
    public UsbDevice findUsbDevice(int vId, int pId) {
        if (null == mUsbManager) {
            return null;
        }
        UsbDevice currdevice = null;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (device != null) {
                if (device.getVendorId() == vId && device.getProductId() == pId) {
                    currdevice = device;
                }
            }
        }
        return currdevice;
    }

    /**
     * 连接设备,是否有权限
     */
    public void connectUsbDevice(UsbDevice device) {
        // Either connects now or asks the user for permission; in the second case the connect
        // happens later in mUsbReceiver on a grant broadcast, so the caller learns the result only
        // through the listener. A null device does nothing.
        currentUsbDevice = device;
        if (device != null) {
            if (mUsbManager.hasPermission(device)) {
                BLELogUtil.i("TAG", "有权限");
                connect(device);
            } else {
                BLELogUtil.i("TAG", "没权限");   //获取USB访问权限
                Intent intent = new Intent(ACTION_USB_PERMISSION);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                mUsbManager.requestPermission(device, pendingIntent);
            }
        }
    }

    /**
     * Retries with the device stored in currentUsbDevice, for example after a refused permission;
     * does nothing when none has been seen.
     */
    public void connectUsbDevice() {
        UsbDevice device = currentUsbDevice;
        if (device != null) {
            if (mUsbManager.hasPermission(device)) {
                BLELogUtil.i("TAG", "有权限");
                connect(device);
            } else {
                BLELogUtil.i("TAG", "没权限");   //获取USB访问权限
                Intent intent = new Intent(ACTION_USB_PERMISSION);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                mUsbManager.requestPermission(device, pendingIntent);
            }
        }
    }

    /**
     * Looks the device up by the given ids and keeps them as the configured pair; when none is
     * attached no callback fires. The found device goes to mUsbDevice, not currentUsbDevice.
     */
    public void connectUsbDevice(int vId, int pId) {
        setId(vId, pId);
        mUsbDevice = findUsbDevice(vId, pId);
        if (mUsbDevice != null) {
            if (mUsbManager.hasPermission(mUsbDevice)) {
                connect(mUsbDevice);
            } else { //获取USB访问权限
                Intent intent = new Intent(ACTION_USB_PERMISSION);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                mUsbManager.requestPermission(mUsbDevice, pendingIntent);
            }
        }
    }

    /**
     * 设备的连接
     */
    public boolean connect(UsbDevice device) {
        // Runs on the caller's thread and reports to the listener as well as returning the result:
        // true only after the interface is claimed, an IN endpoint is found and both loops are
        // started.
        BLELogUtil.i("TAG", "connectUsbDevices(UsbDevice device)");
        boolean isSuccess = true;
        if (mUsbManager == null || device == null) {
            BLELogUtil.i("TAG", "mUsbManager == null || device == null");
            isSuccess = false;
            if (mUsbCallbackListener != null)
                mUsbCallbackListener.connectionFailed("usbManager == null || usbDevice == null");
            return isSuccess;
        }
        // A connection made before (reattach, a second connect) is closed first, with its loops.
        close();
        // Only the first interface is used; getEndpoints takes the endpoints and penType from it.
        mUsbInterface = device.getInterface(0);
        if (mUsbInterface == null) {
            BLELogUtil.i("TAG", "mUsbInterface == null");
            isSuccess = false;
            if (mUsbCallbackListener != null)
                mUsbCallbackListener.connectionFailed("usbInterface == null");
        }
        try {
            // A failure that throws while opening or claiming, including a null connection from
            // openDevice, ends in the catch below, which closes and reports the exception message.
            mUsbDeviceConnection = mUsbManager.openDevice(device);
            // Passing true lets the claim detach a kernel driver bound to the interface.
            boolean isOpenDevice = mUsbDeviceConnection.claimInterface(mUsbInterface, true);
            BLELogUtil.i("TAG", "打开传输端点" + isOpenDevice);
            if (isOpenDevice) {
                getEndpoints(mUsbInterface);
                if (mUsbEndpointIn == null) {
                    BLELogUtil.i("TAG", "mUsbEndpointIn == null");
                    isSuccess = false;
                    close();
                    if (mUsbCallbackListener != null)
                        mUsbCallbackListener.connectionFailed("usbEndpointIn == null");
                }
                if (isSuccess) receiveData(mUsbDeviceConnection);
                // only once the endpoints are found: the listener sends its first commands at once
                if (isSuccess && mUsbCallbackListener != null) mUsbCallbackListener.connectionSuccess();
            } else {
                isSuccess = false;
                close();
                if (mUsbCallbackListener != null) {
                    mUsbCallbackListener.connectionFailed("claimInterface() is failed");
                }
            }
        } catch (Exception e) {
            close();
            if (mUsbCallbackListener != null) mUsbCallbackListener.connectionFailed(e.getMessage());
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * USB接口的接收数据，开线程
     */
    private void receiveData(UsbDeviceConnection connection) {
        // New loop instances each time, so a fresh connection starts with running true; both are
        // kept in fields so stop() can end them.
        mReceiveDataRunnable = new ReceiveDataRunnable(connection);
        mOutputDataRunnable = new OutputDataRunnable();
        mThreadPool.execute(mReceiveDataRunnable);
        mThreadPool.execute(mOutputDataRunnable);
    }

    /**
     * Reads one packet per pass from the IN endpoint, with a 2000 ms timeout, into a buffer of the
     * endpoint's max packet size, and queues it only when its first byte is 0xD0, 0xD1 or 0xD2. A
     * read that returns no data leaves the fresh buffer zeroed, so its first byte 0 fails that
     * test and nothing is queued. After stopMe the loop ends once the current read returns, up to
     * about 2 seconds later.
     */
    private class ReceiveDataRunnable implements Runnable {
        /**
         * volatile so that stopMe, called from another thread, is seen by the loop.
         */
        private volatile Boolean running = true;
        UsbDeviceConnection mUsbDeviceConnection;

        public ReceiveDataRunnable(UsbDeviceConnection connection) {
            mUsbDeviceConnection = connection;
        }

        public void stopMe() {
            running = false;
        }

        @Override
        public void run() {
            try {
                while (running) {
                    Thread.sleep(1);
                    int maxpack = mUsbEndpointIn.getMaxPacketSize();
                    // A new array per read means an array already in the queue is never
                    // overwritten by the next read.
                    final byte[] bytes = new byte[maxpack];
                    mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, bytes, maxpack, 2000);
                    int cmd = 0xFF & bytes[0];
                    if (cmd == 0xD0 || cmd == 0xD1 || cmd == 0xD2) {
                        queueOnLine.add(bytes);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every 5 ms drains queueOnLine and passes each packet to the listener on this pool thread, in
     * the order read; the listener field is read again for each packet, and packets taken while it
     * is null are dropped.
     */
    private class OutputDataRunnable implements Runnable {
        private volatile Boolean running = true;

        public void stopMe() {
            running = false;
        }

        @Override
        public void run() {
            try {
                while (running) {
                    Thread.sleep(5);
                    while (!queueOnLine.isEmpty()) {
                        Object object = queueOnLine.poll();
                        if (object != null) {
                            byte[] tmpBuf = (byte[]) object;
                            synchronized (tmpBuf) {
                                if (tmpBuf != null) {
                                    if (mUsbCallbackListener != null) {
                                        mUsbCallbackListener.receiveData(tmpBuf);
                                    }
                                }
                            }
                        }

                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 这里只拿到了out和in可读写端点
     */
    private void getEndpoints(UsbInterface usbInterface) {
        // More than one endpoint means penType "130-T41A", keeping the interrupt IN and OUT
        // endpoints and skipping any other type; a single endpoint means "TQL-Q01", kept as the IN
        // endpoint only if it is an interrupt IN endpoint.
        BLELogUtil.i("TAG", "getEndpoints: " + usbInterface.getEndpointCount());
        if (usbInterface != null) {
            int count = usbInterface.getEndpointCount();
            if (count > 1) {
                penType = "130-T41A";
                for (int i = 0; i < count; i++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(i);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            BLELogUtil.i("TAG", "ep.getDirection() == UsbConstants.USB_DIR_IN");
                            mUsbEndpointIn = ep;
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            BLELogUtil.i("TAG", "ep.getDirection() == UsbConstants.USB_DIR_OUT");
                            mUsbEndpointOut = ep;
                        }
                    }
                }
            } else {
                penType = "TQL-Q01";
                UsbEndpoint ep = usbInterface.getEndpoint(0);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    BLELogUtil.i("TAG", "ep.getDirection() == UsbConstants.USB_DIR_IN");
                    mUsbEndpointIn = ep;
                }
            }
        }
    }

    /**
     * connect does not start the heartbeat and close() stops it, so the caller starts it after
     * connecting and again after each reconnect.
     */
    public void startHeartbeat(byte[] data) {
        mHeartbeatRunnable = new HeartbeatRunnable(data);
        mThreadPool.execute(mHeartbeatRunnable);
    }

    /**
     * Sends the same bytes every 2 seconds, waiting first, so the first heartbeat goes out 2 s
     * after the start; it picks its transport the same way as SendCommandRunnable but with a 2000
     * ms transfer timeout, and only logs the result.
     */
    private class HeartbeatRunnable implements Runnable {
        private volatile Boolean running = true;
        private byte[] mBytes;

        public HeartbeatRunnable(byte[] bytes) {
            mBytes = bytes;
        }

        public void stopMe() {
            running = false;
        }

        @Override
        public void run() {
            try {
                while (running) {
                    Thread.sleep(2000);
                    if (penType.equals("TQL-Q01")) {
                        if (mUsbDeviceConnection != null && mUsbEndpointIn != null && mBytes != null) {
                            BLELogUtil.i("TAG", mUsbDeviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE,
                                    0x09, 0x0200, 0, mBytes, mBytes.length, 2000) > 0 ? "发送心跳成功" : "发送心跳失败");
                        }
                    } else if (penType.equals("130-T41A")) {
                        if (mUsbDeviceConnection != null && mUsbEndpointOut != null && mBytes != null) {
                            BLELogUtil.i("TAG", mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, mBytes, mBytes.length, 2000) > 0 ? "发送心跳成功" : "发送心跳失败");
                        }
                    }

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only asks the loops to end and empties the queue; transfers in progress finish first, and
     * the connection stays open until close().
     */
    public void stop() {
        Log.i(TAG, "close USB Connection");
        if (mReceiveDataRunnable != null) {
            mReceiveDataRunnable.stopMe();
        }
        if (mHeartbeatRunnable != null) {
            mHeartbeatRunnable.stopMe();
        }
        if (mOutputDataRunnable != null) {
            mOutputDataRunnable.stopMe();
        }
        if (queueOnLine != null && !queueOnLine.isEmpty()) {
            queueOnLine.clear();
        }
    }

    /**
     * Stops the loops first so they stop issuing transfers, then releases the interface before
     * closing the connection. The receiver stays registered (only the constructor registers it),
     * so attach, detach and permission broadcasts still arrive after a disconnect.
     */
    public void close() {
        stop();
        if (mUsbDeviceConnection != null && mUsbInterface != null) {
            mUsbDeviceConnection.releaseInterface(mUsbInterface);
            mUsbDeviceConnection.close();
            // Nulling the interface makes a second close() skip the release, since connect calls
            // close() even when nothing is open.
            mUsbInterface = null;
        }
    }

}
