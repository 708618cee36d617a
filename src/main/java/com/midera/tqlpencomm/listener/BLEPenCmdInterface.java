/*
 * Declares the commands that can be sent to a connected pen. The Req methods ask the pen to report
 * a setting or a state, such as its name, MAC address, battery, memory use, firmware versions or
 * offline data list. The Write methods send new settings or control actions, such as time,
 * sensitivity, LED colour, beep, dot type, customer ID, offline transfer start, confirm, pause or
 * delete, OTA and factory reset.
 */
package com.midera.tqlpencomm.listener;

/**
 * 笔命令接口
 */
public interface BLEPenCmdInterface {

    void ReqPenType();

    void ReqPenDotType();

    void ReqPenDataType();

    void ReqPenName();

    void ReqPenMac();

    void ReqPenPressure();

    void ReqPenFirmware();

    void ReqMCUPenFirmware();

    void ReqPenTime();

    void ReqPenSensitivity();

    void ReqPenAutoOffTime();

    void ReqPenAutoOnMode();

    void ReqPenLED();

    void ReqPenBeep();

    void ReqPenUsedMem();

    void ReqPenBattery();

    void ReqPenMcuUpgrade();

    void ReqPenBreakPointOfflineDataList();

    void ReqPenOffLineDataList();

    void ReqPenEnableLED();

    void ReqCustomerID();

    void ReqPenYModem(boolean isLiadFw);//请求蓝牙升级命令接口

    void reqInvalidCode(boolean isEnable);

    void reqPenMcuReply(String code);

    void WriteDeleteOfflineData();

    /**
     * isContinue selects between continuing and pausing the transfer.
     */
    void WriteOfflineDataPauseOrContinue(boolean isContinue);

    void WritePenOTA();

    void WritePenFactoryRst();

    /**
     * The count and the interval are passed as strings, not numbers.
     */
    void WritePenBuzzerBuzzes(String count, String interval);

    /**
     * The MAC address is passed as raw bytes rather than as text.
     */
    void WritePenMac(byte[] mac);

    void WritePenName(String name);

    void WritePenTime(long time);

    void WritePenSensitivity(short sensitivity);

    void WritePenAutoOffTime(short delay);

    void WritePenAutoOnMode(boolean isAutoOnMode);

    void WritePenLED(int color);

    void WritePenBeep(boolean isOpenBeep);

    void WritePenDotType(byte dotType);

    void WritePenEnableLED(boolean isEnable);

    void WritePenPointPara();

    void WritePenOffLineTransfer(boolean isStart);

    void WritePenOffLineConfirm(boolean isRestart);

    void WritePenSaveOfflineData(boolean isSave);

    void WriteCustomerID(int customerID, int customerContent);

    void getPenAllStatus();

}
