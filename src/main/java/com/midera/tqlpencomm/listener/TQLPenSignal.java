/*
 * Callback interface through which the pen layer reports connection changes, live and offline
 * dots, and pressure values. It also carries the values returned by status reads, a success flag
 * for each setting change, firmware, customer and flash information, offline download progress,
 * and errors. By name, the onReceivePen callbacks mirror the Req methods of BLEPenCmdInterface,
 * and the Response callbacks mirror its Write methods. Implementers must provide every method,
 * because the interface has no defaults.
 */
package com.midera.tqlpencomm.listener;

import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.bean.ElementCode;
import com.midera.tqlpencomm.bean.PenStatus;

/**
 * 笔状态
 */

public interface TQLPenSignal {

    void onConnected();

    void onConnectFailed();

    void onDisconnected();

    /**
     * 实时点
     */
    void onReceiveDot(Dot dot);

    /**
     * 离线点
     */
    void onReceiveOfflineStrokes(Dot dot);

    /**
     * 压感值
     */
    void onReceivePresssureValue(int total, int oneTime);

    /**
     * 应答指令
     */
    void onReceivePenAllStatus(PenStatus penStatus);

    /**
     * The element code arrives together with a separate long value, secondFwType.
     */
    void onReceiveElementCode(ElementCode elementCode, long secondFwType);

    void onReceivePenMemory(int used);

    /**
     * The charging flag lets a caller tell a draining battery from one that is charging.
     */
    void onReceivePenBattery(int percent, boolean isCharging);

    void onReceivePenType(String penType);

    void onReceivePenTypeInt(int slicingType);

    void onReceivePenSensitivity(int sensitivity);

    void onReceivePenName(String name);

    void onReceivePenMac(String mac);

    void onReceivePenTime(long time);

    void onReceivePenAutoOffTime(int autoShutDownTime);

    void onReceivePenAutoPowerOnModel(boolean autoPowerOnFeatureOnOrOff);

    void onReceivePenBeepModel(boolean beepSoundEnableOrDisable);

    void onReceivePenEnableLed(boolean ledON);

    void onReceivePenLedConfig(int config);

    void onReceivePenDotType(int type);

    void onReceivePenDataType(byte type);

    void onReceivePenMcuVersion(String version);

    void onReceivePenBtFirmware(String version);

    void onReceivePenCustomer(String customer);

    /**
     * onStartOfflineDownload, onStopOfflineDownload and onFinishedOfflineDownload each report
     * their own success flag.
     */
    void onReceiveOfflineProgress(int progress);

    void onReceivePenBothCommandData(byte[] packet);

    void onReceivePenHandwritingColor(int handwritingColor);

    void onReceivePenBuzzerBuzzes(boolean isSuccess);

    void onLensOffsetSwitchCallback(boolean isSuccess);

    void onPenPauseOfflineDataTransferResponse(boolean isSuccess);

    void onPenContinueOfflineDataTransferResponse(boolean isSuccess);

    void onPenDeleteOfflineDataResponse(boolean isSuccess);

    void onPenDotTypeResponse(boolean isSuccess);

    /**
     * The invalid-code feature gets separate results for its request direction and its set
     * direction.
     */
    void onReceiveInvalidReqCode(boolean isSuccess);

    void onReceiveInvalidSetCode(boolean isSuccess);

    /**
     * The range is passed on as raw bytes.
     */
    void onReceiveInvalidCodeReportingRange(byte[] data);

    void onPenChangeLedColorResponse(boolean isSuccess);

    void onPenWriteCustomerIDResponse(boolean isSuccess);

    void onPenBeepSetUpResponse(boolean isSuccess);

    void onPenFactoryResetSetUpResponse(boolean isSuccess);

    void onPenSensitivitySetUpResponse(boolean isSuccess);

    void onPenAutoShutdownSetUpResponse(boolean isSuccess);

    void onPenAutoPowerOnSetUpResponse(boolean isSuccess);

    void onPenLedConfigResponse(boolean isSuccess);

    void onPenNameSetupResponse(boolean isSuccess);

    void onPenTimetickSetupResponse(boolean isSuccess);

    /**
     * Two codes are delivered with a single success flag.
     */
    void onReceivePenMcuTestCode(String mcuCode, boolean isSuccess, String lbCode);

    /**
     * Errors are delivered through this callback as a BLEException object rather than thrown to
     * the caller.
     */
    void onException(BLEException exception);

    void onWriteCmdResult(int reason);

    void onFinishedOfflineDownload(boolean isSuccess);

    void onStopOfflineDownload(boolean isSuccess);

    void onStartOfflineDownload(boolean isSuccess);

    void onReceivePenFlashType(int Flash, int Flash_FW);

    void onOfflineDataList(int sessionCount);
}
