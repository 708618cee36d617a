/*
 * Keeps one process-wide record of the pen's identity and settings as public mutable fields,
 * reached through GetInstance; callers read and write the fields directly with no locking beyond
 * creation. After setInitializing most strings read empty and most numbers -1, while before that
 * call only four numbers start at -1 and the rest hold Java defaults. toString prints a subset for
 * logging.
 */
package com.midera.tqlpencomm.bean;

import java.io.Serializable;

/**
 * 存放笔的所有基本属性
 */
public class PenStatus implements Serializable {
    private static final String TAG = "PenStatus";
    /**
     * The single shared instance, created on the first GetInstance call.
     */
    static PenStatus status;

    private PenStatus() {

    }

    /**
     * Checks status twice: the outer check skips locking once the instance exists, the inner one
     * keeps two threads that both saw null from each creating one. The lock is the TAG string
     * constant.
     */
    public static PenStatus GetInstance() {

        if (status == null) {
            synchronized (TAG) {
                if (status == null) {
                    status = new PenStatus();
                }
            }
        }
        return status;
    }

    public String mPenName;
    public String mPenMac;
    public String mBtFirmware;
    public long mPenTime;
    /**
     * Like mPenAutoOffTime, mPenSensitivity and mUsbStatus, starts at -1 rather than the 0 Java
     * gives the other numeric fields before setInitializing runs.
     */
    public int mPenBattery = -1;
    public int mPenMemory;
    public boolean mPenPowerOnMode = false;
    public boolean mPenBeep = false;
    public int mPenAutoOffTime = -1;
    public String mPenMcuVersion;
    public String mCurrentPenMcuVersion;
    public String mPenCustomer;
    public int mPenSensitivity = -1;
    public int mPenTwentyPressure;
    public int mPenThirdPressure;
    public String mPenType;
    public int mPenMold;
    public int mPenDotType;
    public int mPenDataType;

    public boolean mPenEnableLed = false;
    public int mUsbStatus = -1;
    public int mPenLedConfig;
    public boolean isOpenDeviation ;
    public int mPenFlash;
    public String mPenBoot = "";
    public String mTail;

    /**
     * Leaves out mCurrentPenMcuVersion, mPenMold, mPenFlash, mPenBoot and mTail.
     */
    @Override
    public String toString() {
        return "PenStatus{" +
                "mPenName='" + mPenName + '\'' +
                ", mPenMac='" + mPenMac + '\'' +
                ", mBtFirmware='" + mBtFirmware + '\'' +
                ", mPenTime=" + mPenTime +
                ", mPenBattery=" + mPenBattery +
                ", mPenMemory=" + mPenMemory +
                ", mPenPowerOnMode=" + mPenPowerOnMode +
                ", mPenBeep=" + mPenBeep +
                ", mPenAutoOffTime=" + mPenAutoOffTime +
                ", mPenMcuVersion='" + mPenMcuVersion + '\'' +
                ", mPenCustomer='" + mPenCustomer + '\'' +
                ", mPenSensitivity=" + mPenSensitivity +
                ", mPenTwentyPressure=" + mPenTwentyPressure +
                ", mPenThirdPressure=" + mPenThirdPressure +
                ", mPenType='" + mPenType + '\'' +
                ", mPenDotType=" + mPenDotType +
                ", isOpenDeviation=" + isOpenDeviation +
                ", mPenDataType=" + mPenDataType +
                ", mPenEnableLed=" + mPenEnableLed +
                ", mPenLedConfig=" + mPenLedConfig +
                ", mUsbStatus=" + mUsbStatus +
                '}';
    }

    /**
     * Sets strings to empty, numbers to -1 and flags to false; mUsbStatus, mPenLedConfig and mTail
     * are not touched and keep whatever value they held before the call.
     */
    public void  setInitializing(){
        mPenName = "";
        mPenMac = "";
        mBtFirmware = "";
        mPenTime = -1;
        mPenBattery = -1;
        mPenMemory = -1;
        mPenPowerOnMode = false;
        mPenBeep = false;
        mPenAutoOffTime = -1;
        mPenMcuVersion = "";
        mCurrentPenMcuVersion = "";
        mPenCustomer = "";
        mPenSensitivity = -1;
        mPenTwentyPressure = -1;
        mPenThirdPressure = -1;
        mPenType = "";
        mPenMold = -1;
        mPenDotType = -1;
        mPenDataType = -1;
        mPenEnableLed = false;
        isOpenDeviation = false;
        mPenFlash = -1;
        mPenBoot = "";
    }
}
