/*
 * Drives firmware upgrades of a connected pen over a PenCommAgent link. A combined image file is
 * split into an MCU part and a Bluetooth part, checked against MD5 key strings, and then sent by
 * one of several paths. The path is chosen from the pen's mold number and boot version. Most steps
 * continue from handlers installed with setMCUUpgrade or setStartMcuUpgrade before the matching
 * command goes out, and each new setMCUUpgrade call replaces the handler before it. Callers run
 * splitBinFile or SplitMACBinData, plus SplitBinKey or SplitBinKeyFile, then startOTAUpdate; the
 * split images, md5 strings, packet counters and two timers are shared by all of these steps.
 */
package com.midera.tqlpencomm.firmware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.firmware.controller.Device;
import com.midera.tqlpencomm.listener.OnUpdateFirmwareListener;
import com.midera.tqlpencomm.listener.TQLDeviceListener;
import com.midera.tqlpencomm.pen.PenUtils;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLEFileUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.CRC16;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 点阵笔升级入口
 */

public class UpdateFirmwareUtil implements TQLDeviceListener {
    /**
     * Transport for every pen command; its device listener is taken over by this instance in the
     * constructor.
     */
    private PenCommAgent penCommAgent;
    private File file;            //固件文件
    private String fileName;
    // mcu bin
    private String mKeyBTMd5;
    /**
     * Key-side digest strings; start methods require them to equal mBTMd5 and mMcuMd5 exactly by
     * String.equals.
     */
    private String mKeyMcuMd5;
    private String mMcuMd5;
    /**
     * Old-protocol cursor: 0 means the checksum/length header is next, n > 0 means mcuMultiData
     * entry n-1 is next, and values past the list size mark the end command as sent.
     */
    private int mcuIndex = 0;
    /**
     * Sequence byte for old-protocol data packets, reset to 0 once it passes 255 so it fits one
     * unsigned byte.
     */
    private int packetSeq = 0;        //数据包序号
    /**
     * Static, so the flag is shared by every instance; onDisconnected and the MCU end handler read
     * it to decide between reconnecting for Bluetooth OTA and finishing.
     */
    public static boolean isBtRunning = false;  //是否进入蓝牙ota，不是的话进行mcu ota
    public static boolean isOTARunning;
    private OnUpdateFirmwareListener onUpdateFirmwareListener;
    private boolean startMcuUpgrade;
    private boolean startBtUpgrade;
    public static final int MODEL_DEFAULT = 0;
    public static final int MODEL_MCU = 1;
    public static final int MODEL_BT = 2;
    private static final String TAG = "UpdateFirmware";
    /**
     * Period in milliseconds between packets sent by timer2 in the new MCU protocol.
     */
    private int rate = 40;//传输速率
    /**
     * Address used for reconnects; choseOtaMethod may replace it with the pen address plus one in
     * the last byte.
     */
    private String mAddress = "";
    private final PenStatus penStatus;
    /**
     * Last packet position reported by the pen, -1 until the first report; used to tell a falling
     * position from a rising one.
     */
    int lastProgress = -1;
    private boolean checkFileName = true;

    /**
     * Stores the current MAC both as pAddress, the pen's own address, and as mAddress, the address
     * that may later be adjusted for OTA. Registers this object as the device listener so
     * onConnected and onDisconnected can drive reconnect-based retries.
     */
    public UpdateFirmwareUtil(OnUpdateFirmwareListener onUpdateFirmwareListener, PenCommAgent penCommAgent) {
        this.onUpdateFirmwareListener = onUpdateFirmwareListener;
        this.penCommAgent = penCommAgent;
        mAddress = penCommAgent.getCurMac();
        pAddress = penCommAgent.getCurMac();
        penCommAgent.setDeviceListener(this);
        penStatus = penCommAgent.getPenStatus();
    }

    public void setRate(int rate) {
        this.rate = rate;
    }


    /**
     * OTA地址+1
     */
    private void setOtaMacAddress(String address) {
        // Adds one to the last two hex digits only, with no carry into earlier bytes. For example,
        // "...:0F" gives 16, written as "10"; "...:09" gives "A", which addZero pads to "0A";
        // "...:FF" wraps to "00". Addresses of 12 characters or fewer, or with a non-hex tail,
        // leave mAddress at its earlier value.
        String sixX;
        String sixXString;
        if (!TextUtils.isEmpty(address) && address.length() > 12) {
            try {
                //字符串转16进制表示法
                int i = Integer.parseInt(address.substring(address.length() - 2, address.length()), 16);
                if (i == 255) {
                    sixX = "00";
                } else {
                    sixX = Integer.toHexString(++i).toUpperCase();
                }
                sixXString = addZero(sixX);
                //取出地址前面一部分+拼接最后一段+1后的部分
                mAddress = address.substring(0, address.length() - 2) + sixXString;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses Java serialization to turn the object into bytes; returns null if an IOException
     * occurs.
     */
    public static byte[] toByteArray(Object obj) {
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.flush();
            bytes = bos.toByteArray();
            oos.close();
            bos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return bytes;
    }

    /**********判断笔类型，设定使用方法1,OTA或者是方法2,OTA*************************************/

    /**
     * 选择使用ota方式
     */
    private void choseOtaMethod(String address, int model) {
        // Molds 2 and 16 reconnect on the pen address plus one; every other mold uses the pen
        // address as it is.
        switch (model) {
            case 0:
            case 1:
            case 3:
                mAddress = address;
                break;
            case 2:
            case 16:
                //这类笔的OTA地址是 笔的蓝牙地址+1
                setOtaMacAddress(address);
                break;
            default:
                mAddress = address;
                break;
        }
    }

    /**
     * 原有的ota方法
     */
    private int otaUpdateMethod2() {
        return UpdateCode.FileError;
    }


    private String pAddress;

    /**
     * 开始升级
     *
     * @return 返回 0 可能正常
     */
    public int startOTAUpdate() {
        // The OTA address is set before branching, so every path and every later reconnect in
        // onDisconnected use the adjusted mAddress. Molds 2 and 16 end with PenTypeError. Molds 0,
        // 1, 3, 18, 23 and 24 use the file-based OtaUpgrader. For any other mold, boot version
        // "40.8" picks the packet-by-packet old protocol and other boot versions pick the new
        // protocol.
        choseOtaMethod(pAddress, penStatus.mPenMold);

        switch (penStatus.mPenMold) {
            case 2:
            case 16:
                otaUpdateMethod2();
                return UpdateCode.PenTypeError;
            case 0:
            case 1:
            case 3:
            case 18:
            case 23:
            case 24:
                return startBTUpdate2();
            default:
                break;
        }


        if (TextUtils.isEmpty(penStatus.mPenBoot)) {
            return UpdateCode.PenBootError;
        }

        if (penStatus.mPenBoot.equals("40.8")) {
            return startOTAUpdateOld();
        } else {
            return startOTAUpdateNew();
        }
    }

    /**
     * Retry counter shared by the 30-second MCU watchdog and the 35-second Bluetooth watchdog; it
     * is reset to 0 after an old-protocol MCU success.
     */
    private int upgradeNumber;

    /**
     * 开始升级
     */
    private int startOTAUpdateOld() {
        // Returns the literal 4, which getErrorString reports as a missing key file, when the
        // image or either part length is absent.
        if (file == null || byteBtLengthInt == 0 || byteMcuLengthInt == 0) {
            return 4;
        }

        if (TextUtils.isEmpty(mKeyBTMd5) || TextUtils.isEmpty(mBTMd5) || TextUtils.isEmpty(mKeyMcuMd5) || TextUtils.isEmpty(mMcuMd5))
            return 4;
        if (!mKeyBTMd5.equals(mBTMd5) || !mKeyMcuMd5.equals(mMcuMd5)) {
            return UpdateCode.FileKeyError;
        }

        PenUtils.isNewMcuUpgrade = false;
        // MODEL_BT sends only the Bluetooth image. Any other type starts the MCU phase: the pen is
        // asked to enter MCU upgrade, and its answer splits the image into 16-byte packets and
        // sends the header. The size check means a repeated answer does not restart a transfer
        // that is already in progress.
        if (updateType == MODEL_BT) {
            onUpdateFirmwareListener.updateBTProgress(0);
            //进入蓝牙升级模式
            isBtRunning = true;
            otaUpdateMethod3(byteBtLengthByte);
        } else {
            isOTARunning = true;//进入mcu升级模式
            PenUtils.isMcuUpgrade = true;
            onUpdateFirmwareListener.updateMcuStart();
            penCommAgent.reqPenMcuUpgrade();
            mcuMultiData.clear();
            penCommAgent.setStartMcuUpgrade(new PenCommAgent.StartMcuUpgrade() {
                @Override
                public void onStartMcuUpgrade(int code) {
                    if (mcuMultiData.size() == 0)
                        synchronized (this) {
                            analysisMcuData();
                        }
                }
            });
            // If no data packet has been sent within 30 seconds (sendMcuData sets
            // startMcuUpgrade), the link is dropped on odd counts only. onDisconnected then
            // reconnects, and onConnected calls startOTAUpdate again, which schedules a new
            // watchdog. As a result, only every second firing forces a disconnect.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!startMcuUpgrade) {
                        upgradeNumber++;
                        if (upgradeNumber % 2 != 0) {
                            penCommAgent.disconnect();
                        }
                    }
                }
            }, 30000);//超过30秒仍未开始mcu升级，则断开连接重试
        }

        return UpdateCode.SUCCESS;
    }

    /**
     * 开始升级
     */
    private int startOTAUpdateNew() {
        // The checks here return FileError for a missing MCU image and FileKeyError for missing or
        // mismatched digests, unlike the old path, which returns 4.
        if (byteMcuLengthByte == null || byteMcuLengthByte.length == 0 || byteMcuLengthInt == 0)
            return UpdateCode.FileError;

        if (file == null || TextUtils.isEmpty(mKeyBTMd5) || TextUtils.isEmpty(mBTMd5) || TextUtils.isEmpty(mKeyMcuMd5) || TextUtils.isEmpty(mMcuMd5))
            return UpdateCode.FileKeyError;
        if (!mKeyBTMd5.equals(mBTMd5) || !mKeyMcuMd5.equals(mMcuMd5)) {
            return UpdateCode.FileKeyError;
        }

        PenUtils.isNewMcuUpgrade = true;
        // The CRC16 covers the whole MCU image, and its two bytes are placed in reverse order at
        // the end of the command.
        CRC16 crc = new CRC16();
        byte[] crcTemp = crc.calcCRC(byteMcuLengthByte);
        // After startNoCheckOTAUpdate, the Bluetooth length is zeroed so the flag byte below is 0
        // and endMCUUpgrade reports success without a Bluetooth phase. The flag is cleared so the
        // next call behaves normally.
        if (isAloneMCU) {
            byteBtLengthInt = 0;
            isAloneMCU = false;
        }
        // A 12-byte start command: five fixed bytes, the MCU length big-endian (70000 = 0x00011170
        // gives 00 01 11 70), a flag set to 1 when a Bluetooth image follows, and the swapped CRC.
        byte[] data = new byte[]{0x00, 0x08, 0x03, 0x00, 0x07, (byte) ((byteMcuLengthInt >> 24) & 0xFF), (byte) ((byteMcuLengthInt >> 16) & 0xFF), (byte) ((byteMcuLengthInt >> 8) & 0xFF), (byte) (byteMcuLengthInt & 0xFF), (byte) (byteBtLengthInt > 0 ? 1 : 0), crcTemp[1], crcTemp[0]};
        penCommAgent.setMCUUpgrade(new PenCommAgent.MCUPenCmdInterface() {
            @Override
            public void startBtUpgrade() {
            }

            @Override
            public void startMCUUpgrade(byte status) {
                // Status 0 means the pen accepted; any other value is passed to updateMcuFail.
                if (status == 0x00) {
                    PenUtils.isMcuUpgrade = true;
                    // each start sends the image from its first packet, on a timer of its own
                    timer2.cancel();
                    timer2 = new Timer();
                    index = 0;
                    isPause = false;
                    // Every rate milliseconds, sends the next 20-byte slice made by SplitMcuData.
                    // After each 40 packets it idles until the pen's openMCUUpgrade clears
                    // isPause, and it cancels itself once the list is used up. Progress is
                    // index*100/size; for example, 50 of 200 packets gives 25.
                    timer2.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (!isPause) {
                                if (mcuMultiData.size() > 0 && index < mcuMultiData.size()) {
                                    byte[] data = mcuMultiData.get(index);
                                    index++;
                                    // the pause goes on before the block's last packet, which the pen may answer at once
                                    if (index % 40 == 0) {
                                        isPause = true;
                                    }
                                    penCommAgent.ReqOfflineDataMcu(data);

                                } else {
                                    timer2.cancel();
                                }
                                if (index <= mcuMultiData.size()) {
                                    int position = index * 100 / mcuMultiData.size();
                                    onUpdateFirmwareListener.updateMcuProgress(position);
                                }
                            }
                        }
                    }, 0, rate);

                } else {
                    onUpdateFirmwareListener.updateMcuFail(status);
                }
            }

            @Override
            public void progressMCUUpgrade(int position) {
                // Positions at or past the list size are ignored. A position lower than the
                // previous one is shown as (size - position)*100/size; for example, size 200 and
                // position 50 give 75. A first or rising position reports 0.
                if (position < mcuMultiData.size()) {
                    if (lastProgress == -1 || lastProgress <= position) {
                        onUpdateFirmwareListener.updateMcuProgress(0);
                    } else {
                        int percent = (mcuMultiData.size() - position) * 100 / mcuMultiData.size();
                        onUpdateFirmwareListener.updateMcuProgress(percent);
                    }
                    lastProgress = position;
                }

            }

            @Override
            public void endMCUUpgrade(int position) {
                // Position 0 means the MCU image was accepted. With a Bluetooth image present, the
                // flow moves straight to Bluetooth OTA. A non-zero value stops the send timer and
                // is reported as the failure code. In both cases, the fixed follow-up command is
                // sent afterwards.
                if (position == 0) {
                    if (byteBtLengthInt == 0) {
                        onUpdateFirmwareListener.updateMcuSuccess();
                    } else {
                        onUpdateFirmwareListener.updateMcuSuccess();
                        //进入蓝牙升级模式
                        PenUtils.isMcuUpgrade = false;
                        isBtRunning = true;
                        otaUpdateMethod3(byteBtLengthByte);

                    }
                } else {
                    timer2.cancel();
                    onUpdateFirmwareListener.updateMcuFail(position);
                }
                penCommAgent.ReadPenCommandData(new byte[]{0x00, 0x08, 0x03, 0x03, 0x01, 0x00});
            }

            @Override
            public void openMCUUpgrade() {
                // Resumes the timer2 loop that paused after a block of 40 packets.
                isPause = false;
            }
        });
        // sent once its answer has a listener
        penCommAgent.ReadPenCommandData(data);
        return UpdateCode.SUCCESS;
    }

    /**
     * Set by the timer2 loop after every 40th packet and cleared by the pen's openMCUUpgrade
     * callback or a new start.
     */
    private boolean isPause;

    /**
     * 是否没有mcu升级数据
     */
    public boolean isNoByteMcuLengthByte() {
        // True when no MCU image has been split out yet.
        return byteMcuLengthByte == null || byteMcuLengthByte.length == 0;
    }

    /**
     * Set by startNoCheckOTAUpdate and cleared only in startOTAUpdateNew, where it removes the
     * Bluetooth phase.
     */
    private boolean isAloneMCU;


    /**
     * Starts an MCU-only upgrade without a key check. For boot "40.8" it runs the old packet
     * protocol at once, returning 0x06 (reported as "file not found") when there is no MCU image.
     * Otherwise it splits the file if needed, copies the file digests into the key fields so the
     * equality check passes, and goes through startOTAUpdate, so mold-based routing still applies.
     */
    public int startNoCheckOTAUpdate(String filename) {

        isAloneMCU = true;
        if (TextUtils.isEmpty(penStatus.mPenBoot)) {
            return UpdateCode.PenBootError;
        }

        if (penStatus.mPenBoot.equals("40.8")) {
            PenUtils.isMcuUpgrade = true;
            PenUtils.isNewMcuUpgrade = false;
            if (byteMcuLengthByte == null || byteMcuLengthByte.length == 0)
                return 0x06;

            isOTARunning = true;//进入mcu升级模式
            onUpdateFirmwareListener.updateMcuStart();
            penCommAgent.reqPenMcuUpgrade();
            mcuMultiData.clear();
            penCommAgent.setStartMcuUpgrade(new PenCommAgent.StartMcuUpgrade() {
                @Override
                public void onStartMcuUpgrade(int code) {
                    if (mcuMultiData.size() == 0)
                        synchronized (this) {
                            analysisMcuData();
                        }
                }
            });
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!startMcuUpgrade) {
                        upgradeNumber++;
                        if (upgradeNumber % 2 != 0) {
                            penCommAgent.disconnect();
                        }
                    }
                }
            }, 30000);//超过30秒仍未开始mcu升级，则断开连接重试

            return UpdateCode.SUCCESS;
        } else {
            PenUtils.isMcuUpgrade = true;
            PenUtils.isNewMcuUpgrade = true;
            if (byteMcuLengthByte == null || byteMcuLengthByte.length == 0 || byteMcuLengthInt == 0) {
                int temp = SplitMACBinData(filename);
                if (temp != UpdateCode.SUCCESS)
                    return temp;
            }
            mKeyBTMd5 = mBTMd5;
            mKeyMcuMd5 = mMcuMd5;
            return startOTAUpdate();
        }
    }

    /**
     * 开始蓝牙升级
     *
     * @param filename
     */
    public void startBTUpdate(String filename) {
        // Reads the raw file with no header parsing or key check and treats the whole content as
        // the Bluetooth image. otaUpdateMethod3 only installs a handler, so the transfer waits for
        // the pen's startBtUpgrade signal.
        isBtRunning = true;
        byteBtLengthByte = readFirmware(filename);
        if (byteBtLengthByte == null) {
            isBtRunning = false;
            onUpdateFirmwareListener.updateBTFail();
            return;
        }
        otaUpdateMethod3(byteBtLengthByte);
    }


    /**
     * File-based Bluetooth OTA for molds 0, 1, 3, 18, 23 and 24. The image is written to
     * otadata.bin and handed to OtaUpgrader together with the OTA address.
     */
    private int startBTUpdate2() {
        if (file == null || TextUtils.isEmpty(mKeyBTMd5) || TextUtils.isEmpty(mBTMd5) || TextUtils.isEmpty(mKeyMcuMd5) || TextUtils.isEmpty(mMcuMd5))
            return UpdateCode.FileKeyError;
        if (!mKeyBTMd5.equals(mBTMd5) || !mKeyMcuMd5.equals(mMcuMd5)) {
            return UpdateCode.FileKeyError;
        }
        try {
            if (byteBtLengthInt == 0)
                return UpdateCode.PenBTDataError;

            onUpdateFirmwareListener.updateBTStart();

            outputFile(byteBtLengthByte);

            // Only the first call creates and starts an upgrader. While mOtaUpgrader is set, later
            // calls rewrite the file and return SUCCESS without starting another one.
            if (mOtaUpgrader == null) {
                //mAddress为蓝牙mac地址，fileName为ota升级文件
                mOtaUpgrader = new OtaUpgrader(BLEFileUtil.mContext, mAddress, fileName,
                        new OtaUpgrader.Callback() {
                            @Override
                            public void onFinish(int result) {
                                Log.i(TAG, "onFinish: status=" + result);
                                if (result == 0)
                                    onUpdateFirmwareListener.updateBTSuccess();
                                else
                                    onUpdateFirmwareListener.updateBTFail();
                            }

                            @Override
                            public void onProgress(int total, int current) {
                                // Passes the upgrader's current value through unchanged and
                                // ignores the total.
                                onUpdateFirmwareListener.updateBTProgress(current);
                            }
                        });
                mOtaUpgrader.start();
            }
            return UpdateCode.SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            return UpdateCode.PenBTDataError;
        }
    }

    private OtaUpgrader mOtaUpgrader;
    /**
     * One of the MODEL_ constants; it is set by splitBinFile from the file header or by
     * setUpdateModel.
     */
    private int updateType;

    public void setUpdateModel(int updateType) {
        this.updateType = updateType;
    }

    public int getUpdateType() {
        return updateType;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call. Returns null on an
     * IOException, which startBTUpdate reports as a Bluetooth failure.
     */
    private byte[] readFirmware(String filename) {
        // 读入本地文件
        try {
            FileInputStream finputstream = new FileInputStream(filename);
            byte[] buffer = new byte[finputstream.available()];
            (finputstream).read(buffer);
            finputstream.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 进入蓝牙升级
     */
    private void startBTUpdate(byte[] byteBtLengthByte) {
        isBtRunning = true;
        this.byteBtLengthByte = byteBtLengthByte;
        otaUpdateMethod3(byteBtLengthByte);

    }


    /**
     * 大小H笔ota方法
     */
    private void otaUpdateMethod3(byte[] byteBtLengthByte) {
        otaUpdateTLWMethod(byteBtLengthByte);
    }

    BluetoothDevice mDevice;

    /**
     * Switches the agent to OTA mode, then resolves the pen's own address (pAddress, not the
     * adjusted mAddress) into a BluetoothDevice. With no image, it returns before installing the
     * handler. When the pen later signals startBtUpgrade, the Device connection is opened one
     * second later on the shared timer.
     */
    private void otaUpdateTLWMethod(byte[] byteBtLengthByte) {
        penCommAgent.setOTAModel();
        if (!TextUtils.isEmpty(pAddress))
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pAddress);
        if (byteBtLengthByte == null)
            return;
        penCommAgent.setMCUUpgrade(new PenCommAgent.MCUPenCmdInterface() {
            @Override
            public void startBtUpgrade() {
                if (timer == null)
                    timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        startConnect(mDevice);
                    }
                }, 1000);

            }

            @Override
            public void progressMCUUpgrade(int progress) {

            }

            @Override
            public void endMCUUpgrade(int status) {
            }

            @Override
            public void startMCUUpgrade(byte status) {
            }

            @Override
            public void openMCUUpgrade() {

            }
        });

    }

    /**
     * 开启蓝牙升级
     *
     * @param device
     */
    private void startConnect(BluetoothDevice device) {
        // Clearing isGotoBt here keeps onConnected from scheduling another Bluetooth retry while
        // this direct connection is running.
        final Device otaDevice = new Device(device, null, 0);
        otaDevice.setCallback(mDeviceCallback);
        isGotoBt = false;
        otaDevice.connect(BLEFileUtil.mContext.getApplicationContext());
    }


    /**
     * sdk内部计算ota是否成功
     */
    private Device.Callback mDeviceCallback = new Device.Callback() {
        @Override
        public void onConnected(Device device) {
        }

        @Override
        public void onDisconnected(Device device) {
        }

        @Override
        public void onServicesDiscovered(Device device) {
            // start ota
            if (byteBtLengthByte == null)
                return;
            device.startOta(byteBtLengthByte);  //ota firmware

        }

        @Override
        public void onOtaStateChanged(Device device, int state) {
            switch (state) {
                case 2:   //ota升级中
                    startBtUpgrade = true;
                    isGotoBt = false;
                    if (device.getOtaProgress() == 1)
                        onUpdateFirmwareListener.updateBTStart();
                    onUpdateFirmwareListener.updateBTProgress(device.getOtaProgress());
                    break;

                case 0:  //ota升级失败，回到空闲状态
                    isGotoBt = false;
                    byteBtLengthByte = null;
                    onUpdateFirmwareListener.updateBTFail();
                    break;

                case 1:   //ota升级成功
                    isBtRunning = false;
                    byteBtLengthByte = null;
                    onUpdateFirmwareListener.updateBTSuccess();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 拷贝文件到内部，以便ota使用
     *
     * @param byteBtLengthByte
     * @throws IOException
     */
    private void outputFile(byte[] byteBtLengthByte) throws IOException {
        // Writes the Bluetooth image to otadata.bin inside the app's external "journal" files
        // directory and keeps that path in fileName for OtaUpgrader.
        fileName = BLEFileUtil.mContext.getExternalFilesDir("journal").getAbsolutePath() + "/otadata.bin";
        BLEFileUtil.createFile(fileName);
        try (OutputStream out = new FileOutputStream(fileName)) {
            out.write(byteBtLengthByte, 0, byteBtLengthByte.length);
        }
    }

    /**
     * Molds 2 and 16 only set MODEL_BT and return without reading the file. Listed molds, or any
     * mold when is130GetPenAllStatus is set, must have a boot version (except the molds checked in
     * isHasPenBoot) and a file that starts with "TQL". Any exception, such as a file too short for
     * the header, becomes FileError, and other molds get PenTypeError.
     */
    public int splitBinFile(String filename) {
        try {
            if (penStatus.mPenMold == 2 ||
                    penStatus.mPenMold == 16) {
                byteBtLengthInt = 0;
                updateType = MODEL_BT;
                return UpdateCode.SUCCESS;
            }

            if (penStatus.mPenMold == 8
                    || penStatus.mPenMold == 9
                    || penStatus.mPenMold == 10
                    || penStatus.mPenMold == 11
                    || penStatus.mPenMold == 22
                    || penStatus.mPenMold == 0
                    || penStatus.mPenMold == 1
                    || penStatus.mPenMold == 3
                    || penStatus.mPenMold == 18
                    || penStatus.mPenMold == 23
                    || penStatus.mPenMold == 24
                    || PenUtils.is130GetPenAllStatus
            ) {

                if (isHasPenBoot())
                    return UpdateCode.PenBootError;

                byteBtLengthInt = 0;

                file = new File(filename);
                byte mByteTemp[] = readFile(file);

                if (mByteTemp.length == 0) return UpdateCode.FileError;

                if (mByteTemp[0] == 'T' && mByteTemp[1] == 'Q' && mByteTemp[2] == 'L') {
                    byte[] cmd = new byte[1];
                    cmd[0] = mByteTemp[4];

                    // These five molds are forced to MODEL_BT whatever byte 3 says. For others,
                    // byte 3 value 0, 1 or 2 maps to DEFAULT, MCU or BT, and any other value
                    // leaves updateType unchanged.
                    if (penStatus.mPenMold == 0 || penStatus.mPenMold == 1 || penStatus.mPenMold == 3 || penStatus.mPenMold == 18 || penStatus.mPenMold == 23) {
                        updateType = MODEL_BT;
                    } else if (mByteTemp[3] == 0x00) {

                        updateType = MODEL_DEFAULT;

                    } else if (mByteTemp[3] == 0x01) {

                        updateType = MODEL_MCU;
                    } else if (mByteTemp[3] == 0x02) {

                        updateType = MODEL_BT;
                    }

                    return SplitBinData(mByteTemp);

                }

                return UpdateCode.FileVersionError;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return UpdateCode.FileError;
        }


        return UpdateCode.PenTypeError;
    }


    /**
     * Returns true when the boot version is empty and the mold is not one of 0, 1, 3, 18, 23 or
     * 24; splitBinFile treats true as PenBootError.
     */
    private boolean isHasPenBoot() {
        return TextUtils.isEmpty(penStatus.mPenBoot) &&
                penStatus.mPenMold != 0 &&
                penStatus.mPenMold != 1 &&
                penStatus.mPenMold != 3 &&
                penStatus.mPenMold != 18 &&
                penStatus.mPenMold != 23 &&
                penStatus.mPenMold != 24;
    }

    private void SplitMcuData() throws Exception {

        mcuMultiData.clear();

        int line = byteMcuLengthByte.length / 20;
        if (line * 20 < byteMcuLengthByte.length) {
            line++;
        }

        //生成数据
        for (int i = 0; i < line; i++) {
            byte[] dataTemp = new byte[20];

            if (i == line - 1) {
                dataTemp = new byte[byteMcuLengthByte.length - (i * 20)];
                System.arraycopy(byteMcuLengthByte, i * 20, dataTemp, 0, byteMcuLengthByte.length - (i * 20));
                mcuMultiData.add(dataTemp);

            } else {
                System.arraycopy(byteMcuLengthByte, i * 20, dataTemp, 0, 20);
                mcuMultiData.add(dataTemp);

            }

        }

    }

    public boolean isCheckFileName() {
        return checkFileName;
    }

    /**
     * true 检查文件名 默认检查，false 不检查
     *
     * @param checkFileName
     */
    public void setCheckFileName(boolean checkFileName) {
        this.checkFileName = checkFileName;
    }


    /**
     * 读取 tqlotakey 文件中的签名，与bin文件的md5对比，不一致则无法进行升级。
     *
     * @param filename tqlotakey key的原始数据
     * @return int
     */
    public int SplitBinKeyFile(String filename) {
        // The name must end in ".tqlotakey" unless setCheckFileName(false) was called.
        if (!filename.endsWith(".tqlotakey") && checkFileName)
            return UpdateCode.FileError;

        File file = new File(filename);
        try {
            byte mByteTemp[] = readFile(file);

            // Both key digests are hex-encoded from the same first 16 bytes of the key file.
            byte[] byteBTTemp = new byte[16];
            System.arraycopy(mByteTemp, 0, byteBTTemp, 0, 16);
            mKeyBTMd5 = BLEByteUtil.bytesToHexString(byteBTTemp);

            byte[] byteMcuTemp = new byte[16];
            System.arraycopy(mByteTemp, 0, byteMcuTemp, 0, 16);
            mKeyMcuMd5 = BLEByteUtil.bytesToHexString(byteMcuTemp);
            if (onUpdateFirmwareListener != null)
                onUpdateFirmwareListener.splitKeyFileResult(mKeyBTMd5, mKeyMcuMd5);

            // When no bin file has been split yet, the comparison is left to SplitBinData and the
            // start methods.
            if (TextUtils.isEmpty(mBTMd5) || TextUtils.isEmpty(mMcuMd5))
                return UpdateCode.SUCCESS;
            //key的MD5的数据如果与bin文件的md5不一致，则将其中止
            if (!mBTMd5.equals(BLEByteUtil.bytesToHexString(byteBTTemp))
                    || !mMcuMd5.equals(BLEByteUtil.bytesToHexString(byteBTTemp))
                    )
                return UpdateCode.FileKeyError;
        } catch (IOException e) {
            e.printStackTrace();
            return UpdateCode.FileError;
        }
        return UpdateCode.SUCCESS;
    }

    /**
     * A 32-character key serves as both digests, a 64-character key gives the Bluetooth digest
     * then the MCU digest, and any other length after trimming gives FileError. Each half is
     * stored in the space-separated form made by toByteString before being compared with the file
     * digests.
     */
    public int SplitBinKey(String key) {
        String fileStr = key.trim();

        if (fileStr.length() == 32) {
            mKeyBTMd5 = fileStr.substring(0, 32);
            mKeyBTMd5 = toByteString(mKeyBTMd5);

            mKeyMcuMd5 = fileStr.substring(0, 32);
            mKeyMcuMd5 = toByteString(mKeyMcuMd5);

        } else if (fileStr.length() == 64) {
            mKeyBTMd5 = fileStr.substring(0, 32);
            mKeyBTMd5 = toByteString(mKeyBTMd5);

            mKeyMcuMd5 = fileStr.substring(32, 64);
            mKeyMcuMd5 = toByteString(mKeyMcuMd5);
        } else {
            return UpdateCode.FileError;
        }

        if (onUpdateFirmwareListener != null)
            onUpdateFirmwareListener.splitKeyFileResult(mKeyBTMd5.trim(), mKeyMcuMd5.trim());

        if (TextUtils.isEmpty(mBTMd5) || TextUtils.isEmpty(mMcuMd5))
            return UpdateCode.SUCCESS;
        //key的MD5的数据如果与bin文件的md5不一致，则将其中止
        if (!mBTMd5.equals(mKeyBTMd5) ||
                !mMcuMd5.equals(mKeyMcuMd5)
        )
            return UpdateCode.FileKeyError;
        return UpdateCode.SUCCESS;
    }

    /**
     * "A1B2C3" becomes "A1 B2 C3 " and then, after trim, "A1 B2 C3"; with an odd length, the last
     * character stays alone at the end.
     */
    private String toByteString(String str) {
        // 每两个字符之间插入空格
        return str.replaceAll("(.{2})", "$1 ").trim();
    }


    /**
     * The buffer length comes from file.length() cast to int, and the content is filled by one
     * read call.
     */
    private byte[] readFile(File file) throws IOException {
        byte[] b = new byte[(int) file.length()];
        FileInputStream fis = new FileInputStream(file);
        fis.read(b);
        fis.close();
        return b;
    }

    /**
     * Static flag that tells onConnected to resume Bluetooth OTA after a reconnect; onDisconnected
     * sets it and startConnect clears it.
     */
    public static boolean isGotoBt;

    /*
    MAC文件操作协议
     */
    private byte[] byteMcuLengthByte;
    private byte[] byteBtLengthByte;
    private int byteBtLengthInt;
    private int byteMcuLengthInt;
    private int chkSum;
    private String mBTMd5;

    /**
     * Packet list: 20-byte slices for the new protocol, or 16-byte slices (with a final 12-byte
     * slice split into 8 and 4) for the old one.
     */
    private ArrayList<byte[]> mcuMultiData = new ArrayList<>();
    /**
     * Shared single-shot scheduler for watchdogs and delayed starts; onConnected cancels and
     * replaces it after five Bluetooth retries, which drops every task still pending on it.
     */
    private Timer timer = new Timer();
    private int index = 0;
    /**
     * Periodic sender for the new protocol; it is cancelled and replaced on each accepted start.
     */
    Timer timer2 = new Timer();

    /**
     * 拆分出 三个原始的数据
     *
     * @throws Exception
     */

    private int SplitBinData(byte[] data) throws Exception {

        // Header layout: 10 bytes at offset 5, the Bluetooth length at 15, 10 bytes at 19, the MCU
        // length at 29, a 16-byte digest at 33, then the MCU image from 49 followed by the
        // Bluetooth image. For example, MCU 1000 and BT 3000 occupy 49..1048 and 1049..4048, so a
        // shorter file throws. Both digest strings come from the same 16 bytes.
        byte[] byteAAATemp = new byte[10];
        System.arraycopy(data, 5, byteAAATemp, 0, 10);

        byte[] byteBTLength = new byte[4];
        System.arraycopy(data, 15, byteBTLength, 0, 4);
        this.byteBtLengthInt = BLEByteUtil.bytesToInt(byteBTLength);

        byte[] byteBBBTemp = new byte[10];
        System.arraycopy(data, 19, byteBBBTemp, 0, 10);

        byte[] byteMcuLength = new byte[4];
        System.arraycopy(data, 29, byteMcuLength, 0, 4);
        byteMcuLengthInt = BLEByteUtil.bytesToInt(byteMcuLength);

        byte[] BTMD5 = new byte[16];
        System.arraycopy(data, 33, BTMD5, 0, 16);
        String mcuMd5 = BLEByteUtil.bytesToHexString(BTMD5);
        String btMd5 = BLEByteUtil.bytesToHexString(BTMD5);
        byteMcuLengthByte = new byte[byteMcuLengthInt];
        System.arraycopy(data, 49, byteMcuLengthByte, 0, byteMcuLengthInt);

        byteBtLengthByte = new byte[byteBtLengthInt];
        System.arraycopy(data, 49 + byteMcuLengthInt, byteBtLengthByte, 0, byteBtLengthInt);

        // The checksum over the MCU image goes into the old protocol's header packet; SplitMcuData
        // also prepares the new protocol's 20-byte slices here.
        this.chkSum = BLEByteUtil.calCheckSum2(this.byteMcuLengthByte);
        if (onUpdateFirmwareListener != null)
            onUpdateFirmwareListener.splitFileResult(byteBtLengthInt, btMd5, byteMcuLengthInt, mcuMd5);
        SplitMcuData();

        mBTMd5 = btMd5;
        mMcuMd5 = mcuMd5;

        // Keys not loaded yet leave the comparison to SplitBinKey, SplitBinKeyFile or the start
        // methods.
        if (TextUtils.isEmpty(mKeyBTMd5) || TextUtils.isEmpty(mKeyMcuMd5))
            return UpdateCode.SUCCESS;

        //key的MD5的数据如果与bin文件的md5不一致，则将其中止，
        if (!mKeyBTMd5.equals(mBTMd5) ||
                !mKeyMcuMd5.equals(mMcuMd5))
            return UpdateCode.FileKeyError;
        return UpdateCode.SUCCESS;

    }


    /**
     * MAC编址后bin 拆分结果
     *
     * @param filename
     * @return
     */
    public int SplitMACBinData(String filename) {
        return splitBinFile(filename);
    }

    /**
     * Builds 16-byte packets for the old protocol and starts sending. For example, 300 bytes give
     * 18 full packets plus 12 bytes, and those 12 become 8 and 4, for 20 entries. mcuIndex must be
     * 0 for the header packet to be sent first.
     */
    private void analysisMcuData() {
        mcuMultiData.clear();
        int line = byteMcuLengthByte.length / 16;
        if (line * 16 < byteMcuLengthByte.length) {
            line++;
        }

        //生成数据
        for (int i = 0; i < line; i++) {
            byte[] dataTemp = new byte[16];
            if (i == line - 1) {
                dataTemp = new byte[byteMcuLengthByte.length - (i * 16)];
                System.arraycopy(byteMcuLengthByte, i * 16, dataTemp, 0, byteMcuLengthByte.length - (i * 16));
                mcuMultiData.add(dataTemp);
            } else {
                System.arraycopy(byteMcuLengthByte, i * 16, dataTemp, 0, 16);
                mcuMultiData.add(dataTemp);
            }
        }

        //多包数据里面 最后一个包12个字节时，拆成8字节和4字节两个包
        byte[] byte12 = mcuMultiData.get(mcuMultiData.size() - 1);
        if (byte12.length == 12) {
            //移除最后一个元素
            mcuMultiData.remove(mcuMultiData.size() - 1);

            byte[] byteTempData = new byte[8];
            System.arraycopy(byte12, 0, byteTempData, 0, 8);
            mcuMultiData.add(byteTempData);

            byteTempData = new byte[4];
            System.arraycopy(byte12, 8, byteTempData, 0, 4);
            mcuMultiData.add(byteTempData);
        }
        sendMcuData();
    }

    /**
     * 发送mcu数据包，第一个为校验和与长度包
     */
    private void sendMcuData() {

        // Each call sends one packet and installs the handler for its acknowledgement, so packets
        // go out strictly one at a time.
        CRC16 crcClass = new CRC16();
        byte[] CRCtemp;
        if (mcuIndex == 0) {

            // Header packet: A1 00, the checksum, the big-endian MCU length and a CRC16 over bytes
            // 2..9. The 12-byte buffer leaves four bytes for the checksum.
            ByteBuffer sendBuf = ByteBuffer.allocate(12);
            ByteBuffer sendBuf1 = ByteBuffer.allocate(8);
            sendBuf.put((byte) 0xA1);
            sendBuf.put((byte) 0x00);

            byte[] bytesCheckSum = BLEByteUtil.intToBytes2(chkSum);
            for (byte b : bytesCheckSum) {
                sendBuf.put(b);
            }

            sendBuf.put((byte) ((byteMcuLengthInt >> 24) & 0xFF));
            sendBuf.put((byte) ((byteMcuLengthInt >> 16) & 0xFF));
            sendBuf.put((byte) ((byteMcuLengthInt >> 8) & 0xFF));
            sendBuf.put((byte) (byteMcuLengthInt & 0xFF));


            byte[] array = sendBuf.array();
            for (int i = 0; i < array.length; i++) {
                if (i >= 2 && i < 10) {
                    sendBuf1.put(array[i]);
                }
            }

            CRCtemp = crcClass.calcCRC(sendBuf1.array());
            for (byte b : CRCtemp) {
                sendBuf.put(b);
            }

            byte[] data = sendBuf.array();
            penCommAgent.setMCUUpgrade(new PenCommAgent.MCUPenCmdInterface() {
                @Override
                public void startBtUpgrade() {
                }

                @Override
                public void startMCUUpgrade(byte status) {
                    BLELogUtil.i(TAG, "CRC校验 第一包回调:" + BLEByteUtil.bytesToHexString(data) + ",,cmd:" + (int) status);
                    // Acknowledgement 0x06 moves to the first data packet; any other status ends
                    // with updateMcuFail.
                    if (status == 0x06) {
                        mcuIndex++;
                        packetSeq++;
                        onUpdateFirmwareListener.updateMcuProgress(0);
                        sendMcuData();
                    } else {
                        onUpdateFirmwareListener.updateMcuFail(status);
                    }
                }

                @Override
                public void progressMCUUpgrade(int position) {
                }


                @Override
                public void endMCUUpgrade(int status) {
                }

                @Override
                public void openMCUUpgrade() {
                }
            });
            penCommAgent.ReqOfflineDataMcu(data);
        } else {
            startMcuUpgrade = true;
            // Data packet: start byte, sequence byte, payload and a CRC16 over the payload only.
            // For example, a 16-byte slice becomes a 20-byte packet.
            byte[] byteTemp = mcuMultiData.get(mcuIndex - 1);

            ByteBuffer sendBuf = ByteBuffer.allocate(byteTemp.length + 4);
            ByteBuffer sendBuf1 = ByteBuffer.allocate(byteTemp.length);

            int start;
            // A2 marks a full 16-byte slice, A0 a 4-byte tail, and A1 the 8-byte part or any other
            // short final slice.
            if (byteTemp.length > 8) {
                start = 0xA2;
            } else if (byteTemp.length == 4) {
                start = 0xA0;
            } else {
                start = 0xA1;
            }
            if (packetSeq > 255) {
                packetSeq = 0;
            }
            sendBuf.put((byte) start);
            // Padding and then parsing the decimal string gives back packetSeq itself; values
            // 128..255 keep the same bit pattern in the byte.
            sendBuf.put((byte) Integer.parseInt(addZero(packetSeq + "")));
            sendBuf.put(byteTemp);

            byte[] array = sendBuf.array();
            for (int i = 0; i < array.length; i++) {
                if (i >= 2 && i < array.length - 2) {
                    sendBuf1.put(array[i]);
                }
            }
            CRCtemp = crcClass.calcCRC(sendBuf1.array());
            for (byte b : CRCtemp) {
                sendBuf.put(b);
            }
            penCommAgent.setMCUUpgrade(new PenCommAgent.MCUPenCmdInterface() {
                @Override
                public void startBtUpgrade() {
                }

                @Override
                public void startMCUUpgrade(byte status) {
                    // On 0x06 the index and sequence advance. For example, with 20 packets, the
                    // acknowledgement of packet 20 takes mcuIndex to 21, and 21-1 == 20 triggers
                    // the single-byte end command 0x04. Adding 100 afterwards keeps later
                    // acknowledgements from matching again or sending more data.
                    if (status == 0x06) {
                        onUpdateFirmwareListener.updateMcuProgress((mcuIndex * 100) / mcuMultiData.size());
                        packetSeq++;

                        if (mcuIndex <= mcuMultiData.size())
                            mcuIndex++;

                        if ((mcuIndex - 1) == mcuMultiData.size()) {
                            // 发送关闭ota指令
                            ByteBuffer sendBuf = ByteBuffer.allocate(1);
                            sendBuf.put((byte) 0x04);

                            penCommAgent.setReqEndOrderCmd(new PenCommAgent.ReqEndOrderCmdInterface() {
                                @Override
                                public void ReqEndOrderCmd(int result) {

                                    // Result 0 outside Bluetooth mode resets the counters, marks
                                    // the Bluetooth phase as next for MODEL_DEFAULT and requests
                                    // YModem. Result 0x0a is ignored, and any other result is a
                                    // failure.
                                    if (result == 0 && !isBtRunning) {
                                        packetSeq = 0;
                                        mcuIndex = 0;
                                        mcuMultiData.clear();
                                        PenUtils.isMcuUpgrade = false;
                                        if (updateType == MODEL_DEFAULT) {
                                            isBtRunning = true;
                                        }
                                        isOTARunning = false;
                                        upgradeNumber = 0;

                                        penCommAgent.reqPenYModem();

                                        onUpdateFirmwareListener.updateMcuSuccess();

                                    } else if (result != 0x0a) {
                                        onUpdateFirmwareListener.updateMcuFail(result);
                                    }

                                }
                            });
                            penCommAgent.ReqOfflineDataMcu(sendBuf.array());
                            mcuIndex = mcuIndex + 100;
                        } else if (mcuIndex <= mcuMultiData.size()) {
                            sendMcuData();
                        }
                    } else {
                        // A status other than 0x06 resends the same packet, because neither
                        // mcuIndex nor packetSeq has changed.
                        sendMcuData();
                    }
                }

                @Override
                public void progressMCUUpgrade(int position) {

                }


                @Override
                public void endMCUUpgrade(int status) {
                }

                @Override
                public void openMCUUpgrade() {
                }
            });

            penCommAgent.ReqOfflineDataMcu(sendBuf.array());
        }

    }

    /**
     * Pads a one-character string with a leading "0"; longer strings are returned unchanged.
     */
    private String addZero(String num) {
        return num.length() == 1 ? "0" + (num) : num;
    }

    @Override
    public void onConnected() {
        // Acts only for boot "40.8". A running MCU OTA is restarted from the request step. A
        // pending Bluetooth OTA is started one second later, and a 35-second watchdog disconnects,
        // so onDisconnected reconnects, while startBtUpgrade is false. From the fifth retry on, it
        // stops and reports a Bluetooth failure.
        BLELogUtil.e(TAG, " 重连成功回调  : 断开连接,isOTARunning:" + isOTARunning + ",isBtRunning:" + isBtRunning);
        if (isOTARunning && penStatus.mPenBoot.equals("40.8")) {
            startOTAUpdate();
        } else if (isGotoBt && penStatus.mPenBoot.equals("40.8")) {

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    otaUpdateMethod3(byteBtLengthByte);
                }
            }, 1000);

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (upgradeNumber < 5) {
                        if (!startBtUpgrade) {
                            upgradeNumber++;
                            isGotoBt = true;
                            penCommAgent.disconnect();
                        }
                    } else {
                        timer.cancel();
                        timer = new Timer();
                        onUpdateFirmwareListener.updateBTFail();
                    }

                }
            }, 35000);//超过35秒仍未开始蓝牙升级则断开重试，超过5次则放弃升级

        }

    }

    @Override
    public void onDisconnected() {
        // For boot "40.8", reconnects to the OTA address. In the Bluetooth case it sets isGotoBt
        // first so onConnected knows to resume Bluetooth OTA.
        if (isOTARunning && penStatus.mPenBoot.equals("40.8")) {
            penCommAgent.connect(mAddress);
        } else if (isBtRunning && penStatus.mPenBoot.equals("40.8")) {
            isGotoBt = true;
            penCommAgent.connect(mAddress);
        }

    }

    /**
     * 获取升级ERROR返回码错误描述
     *
     * @param code
     * @return
     */
    public String getErrorString(int code) {
        // The literal cases 4 and 6 match the codes returned by startOTAUpdateOld and
        // startNoCheckOTAUpdate; unknown codes get the generic message.
        switch (code) {
            case UpdateCode.SUCCESS:
                return "成功";
            case UpdateCode.FileError:
                return "错误选择文件 或者 文件解析错误";
            case UpdateCode.FileKeyError:
                return "校验key失败";
            case 4:
                return "缺失key文件";
            case UpdateCode.PenBootError:
                return "获取笔信息错误,到笔参数中查看boot版本号后,再尝试";
            case 6:
                return "解析不到文件,请重新选择文件";
            case UpdateCode.FileVersionError:
                return "选择错误的bin文件";
            default:
                break;
        }
        return "未知异常";
    }
}
