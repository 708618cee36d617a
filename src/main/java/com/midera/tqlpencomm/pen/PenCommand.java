/*
 * Turns each pen request into a byte frame and sends it. Request methods build the frame with
 * frame() and flag() and hand it to send(), which posts the matching TimeOut runnable on the
 * handler, logs the bytes in hex and calls write(). write() reads the agent's connected device
 * type on every call, so one PenCommand follows the agent between USB and BLE. The firmware update
 * methods chain the key check, the bin split and startOTAUpdate through update(), stopping at the
 * first nonzero code.
 */
package com.midera.tqlpencomm.pen;

import android.os.Handler;

import com.midera.tqlpencomm.Constants;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.TimeOut;
import com.midera.tqlpencomm.firmware.UpdateCode;
import com.midera.tqlpencomm.firmware.UpdateFirmwareUtil;
import com.midera.tqlpencomm.listener.BLEPenCmdInterface;
import com.midera.tqlpencomm.listener.OnUpdateFirmwareListener;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.SaveDotLogUtils;
import com.midera.tqlpencomm.util.UsbController;

import java.nio.charset.StandardCharsets;

/**
 * 笔命令: every request is a frame [opcode, payload length, payload...] with the opcodes of
 * Constants, the shape PenCommandNotify reads the replies in. Frames with opcode 0 are the
 * extended ones [0x00, 0x08, command, sub-command, payload length, payload...]. Multi-byte values
 * are little-endian in opcode frames, as the replies carry them, and big-endian in extended ones.
 * A frame goes on the command write characteristic (BLE) or through UsbController.sendCommand
 * (USB); raw MCU firmware data goes on the offline write characteristic. Each request whose reply
 * PenCommandNotify awaits posts the matching TimeOut runnable, which the reply removes.
 */
public class PenCommand implements BLEPenCmdInterface {
    private static final String TAG = "PenCommand";
    /**
     * Milliseconds, and the same for every request: a reply has 5 s to remove its runnable before
     * the TimeOut runnable runs.
     */
    private static final long TIME_OUT = 5000;
    /**
     * Supplies the connection type, the current MAC, the BLE write path and the TimeOut runnables.
     */
    private final PenCommAgent agent;
    /**
     * Used when the connected device type is 1, and always for the heartbeat.
     */
    private final UsbController usb;
    /**
     * Timeouts are posted here, so its looper is the thread the TimeOut runnables run on.
     */
    private final Handler handler;

    public PenCommand(PenCommAgent agent, UsbController usb, Handler handler) {
        this.agent = agent;
        this.usb = usb;
        this.handler = handler;
    }

    /**
     * Example: frame(op, 0x01) gives [op, 0x01, 0x01], and frame(op) gives [op, 0x00]. The length
     * byte is payload.length cast to a byte, so a payload over 255 bytes wraps: 300 bytes are
     * announced as 44.
     */
    private static byte[] frame(byte opcode, byte... payload) {
        byte[] data = new byte[payload.length + 2];
        data[0] = opcode;
        data[1] = (byte) payload.length;
        System.arraycopy(payload, 0, data, 2, payload.length);
        return data;
    }

    /**
     * Boolean payloads always go out as one byte, 1 for true and 0 for false.
     */
    private static byte flag(boolean b) {
        return (byte) (b ? 1 : 0);
    }

    /**
     * Read from the agent on each request, so the runnable posted is the one the agent's TimeOut
     * holds at that moment.
     */
    private TimeOut timeOut() {
        return agent.getTimeOut();
    }

    /**
     * The timeout is posted before the write; a reply handled before the post would find nothing
     * to remove, and the timeout would fire later anyway. A null runnable means nothing is posted
     * for that request.
     */
    private void send(byte[] data, Runnable timeOutRunnable) {
        if (timeOutRunnable != null)
            handler.postDelayed(timeOutRunnable, TIME_OUT);
        BLELogUtil.i(TAG, "send " + BLEByteUtil.bytesToHexString(data));
        SaveDotLogUtils.getInstance().addLog("  app->pen  : " + BLEByteUtil.bytesToHexString(data));
        write(data, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID);
    }

    /**
     * Type 1 sends over USB and ignores service and characteristic; any other type writes over BLE
     * to the agent's current MAC.
     */
    private void write(byte[] data, String service, String characteristic) {
        if (agent.getConnectedDeviceType() == 1)
            usb.sendCommand(data);
        else
            agent.writeData(agent.getCurMac(), service, characteristic, data);
    }

    @Override
    public void ReqPenType() {
        // Sends [READ_PEN_TYPE, 0x00]. Every request with no payload has this two-byte shape.
        send(frame(Constants.READ_PEN_TYPE), timeOut().mReqPenTypeTimeOutRunnable);
    }

    @Override
    public void ReqPenDotType() {
        send(frame(Constants.READ_PEN_DOTTYPE), timeOut().mReqPenDotTypeTimeOutRunnable);
    }

    @Override
    public void ReqPenDataType() {
        send(frame(Constants.READ_PEN_DATATYPE), timeOut().mReqPenDataTypeTimeOutRunnable);
    }

    @Override
    public void ReqPenName() {
        send(frame(Constants.CMD_READ_NAME), timeOut().mReqPenNameTimeOutRunnable);
    }

    @Override
    public void ReqPenMac() {
        send(frame(Constants.CMD_READ_MAC), timeOut().mReqPenMacTimeOutRunnable);
    }

    @Override
    public void ReqPenPressure() {
        send(frame(Constants.CMD_READ_PRESSURE), timeOut().mReqPenPressureTimeOutRunnable);
    }

    @Override
    public void ReqPenFirmware() {
        send(frame(Constants.CMD_READ_FIRMWARE), timeOut().mReqPenFirmwareTimeOutRunnable);
    }

    @Override
    public void ReqMCUPenFirmware() {
        send(frame(Constants.CMD_MCUFIRMWARE), timeOut().mReqMCUPenFirmwareTimeOutRunnable);
    }

    @Override
    public void ReqPenTime() {
        send(frame(Constants.CMD_READ_TIME), timeOut().mReqPenTimeTimeOutRunnable);
    }

    @Override
    public void ReqPenSensitivity() {
        send(frame(Constants.CMD_READ_SENSITIVITY), timeOut().mReqPenSensitivityTimeOutRunnable);
    }

    @Override
    public void ReqPenAutoOffTime() {
        send(frame(Constants.CMD_READ_AUTOOFFTIME), timeOut().mReqPenAutoOffTimeTimeOutRunnable);
    }

    @Override
    public void ReqPenAutoOnMode() {
        send(frame(Constants.CMD_READ_AUTOONMODE), timeOut().mReqPenAutoOnModeTimeOutRunnable);
    }

    @Override
    public void ReqPenLED() {
        send(frame(Constants.CMD_READ_LED), timeOut().mReqPenLEDTimeOutRunnable);
    }

    @Override
    public void ReqPenBeep() {
        send(frame(Constants.CMD_READ_BEEP), timeOut().mReqPenBeepTimeOutRunnable);
    }

    @Override
    public void ReqPenUsedMem() {
        send(frame(Constants.CMD_READ_USEDMEM), timeOut().mReqPenUsedMemTimeOutRunnable);
    }

    @Override
    public void ReqPenBattery() {
        send(frame(Constants.CMD_READ_BATTERY), timeOut().mReqPenBatteryTimeOutRunnable);
    }

    /**
     * Asks the pen to enter MCU (YMODEM) upgrade; it answers on the offline channel.
     */
    @Override
    public void ReqPenMcuUpgrade() {
        // No TimeOut runnable is posted, so nothing fires if the pen stays silent.
        send(frame(Constants.SET_PEN_MCU_SETTING, (byte) 0x01), null);
    }

    /**
     * Offline data count since the last break point: the reply is the same as for the full list.
     */
    @Override
    public void ReqPenBreakPointOfflineDataList() {
        // Shares its runnable with ReqPenOffLineDataList; Handler.removeCallbacks drops every
        // pending post of a runnable, so one reply cancels the timeouts of both requests.
        send(frame(Constants.CMD_OFFLINE_INFO, (byte) 0x01), timeOut().mReqPenOffLineDataListTimeOutRunnable);
    }

    @Override
    public void ReqPenOffLineDataList() {
        // Only the missing payload byte tells this request apart from the break-point one, which
        // sends 0x01.
        send(frame(Constants.CMD_OFFLINE_INFO), timeOut().mReqPenOffLineDataListTimeOutRunnable);
    }

    @Override
    public void ReqPenEnableLED() {
        send(frame(Constants.READ_PENENABLE_LED), timeOut().mReqPenEnableLEDTimeOutRunnable);
    }

    @Override
    public void ReqCustomerID() {
        send(frame(Constants.CMD_CUSTOMER_ID), timeOut().mReqCustomerIDTimeOutRunnable);
    }

    @Override
    public void ReqPenYModem(boolean isLiadFw) {
        // Payload 1 when isLiadFw is true, else 0; no timeout is posted.
        send(frame(Constants.READ_PEN_YMODEM, flag(isLiadFw)), null);
    }

    @Override
    public void reqInvalidCode(boolean isEnable) {
        // Extended frame: command 0x06, sub-command 0x05, one payload byte. setLensOffsetSwitch
        // uses the same command with sub-command 0x00.
        send(new byte[]{0x00, 0x08, 0x06, 0x05, 0x01, flag(isEnable)}, null);
    }

    /**
     * Answers the pen's MCU upgrade status 0xF8 0x00 code with that code.
     */
    @Override
    public void reqPenMcuReply(String code) {
        // Integer.parseInt throws NumberFormatException for non-numeric text, and the cast keeps
        // only the low 8 bits: "300" is sent as 44.
        send(frame(Constants.READ_PEN_OID, (byte) Integer.parseInt(code)), null);
    }

    @Override
    public void WriteDeleteOfflineData() {
        send(frame(Constants.CMD_OFFLINE_DELET), timeOut().mDeleteOfflineDataTimeOutRunnable);
    }

    /**
     * true continues, false pauses.
     */
    @Override
    public void WriteOfflineDataPauseOrContinue(boolean isContinue) {
        // Each direction posts its own runnable, so a pause reply and a continue reply are timed
        // apart.
        send(frame(Constants.CMD_WRITE_OFFLINE_PAUSE_OR_CONTINUE, flag(isContinue)),
                isContinue ? timeOut().mContinueOfflineDataTransferTimeOutRunnable : timeOut().mPauseOfflineDataTransferTimeOutRunnable);
    }

    @Override
    public void WritePenOTA() {
        send(frame(Constants.WRITE_OTA_PARA), timeOut().mSetPenOtaTimeOutRunnable);
    }

    @Override
    public void WritePenFactoryRst() {
        send(frame(Constants.CMD_WRITE_FACTORYRESET), timeOut().mSetPenFactoryRstTimeOutRunnable);
    }

    /**
     * Both values as 2 bytes, high byte first, like the other extended frames.
     */
    @Override
    public void WritePenBuzzerBuzzes(String count, String interval) {
        int c = Integer.parseInt(count);
        int i = Integer.parseInt(interval);
        // Example: count "3" and interval "500" give a payload of 0x00, 0x03, 0x01, 0xF4 after the
        // length byte 0x04.
        send(new byte[]{0x00, 0x08, 0x04, 0x00, 0x04, (byte) (c >> 8), (byte) c, (byte) (i >> 8), (byte) i}, null);
    }

    @Override
    public void WritePenMac(byte[] mac) {
        // The mac bytes go out as given, with mac.length as the length byte; no timeout is posted.
        send(frame(Constants.CMD_WRITE_MAC, mac), null);
    }

    @Override
    public void WritePenName(String name) {
        // The length byte counts UTF-8 bytes, not characters: a name of four Chinese characters is
        // 12 bytes.
        send(frame(Constants.CMD_WRITE_NAME, name.getBytes(StandardCharsets.UTF_8)), timeOut().mSetPenNameTimeOutRunnable);
    }

    /**
     * Seconds since 2010-01-01 00:00:00, 4 bytes.
     */
    @Override
    public void WritePenTime(long time) {
        // Low byte first, and only the low 32 bits of time: 0x12345678 goes out as 0x78, 0x56,
        // 0x34, 0x12.
        send(frame(Constants.CMD_WRITE_TIME, (byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24)),
                timeOut().mSetPenTimeTimeOutRunnable);
    }

    @Override
    public void WritePenSensitivity(short sensitivity) {
        // Only the low byte of sensitivity is sent.
        send(frame(Constants.CMD_WRITE_SENSITIVITY, (byte) sensitivity), timeOut().mSetPenSensitivityTimeOutRunnable);
    }

    /**
     * Minutes, 2 bytes.
     */
    @Override
    public void WritePenAutoOffTime(short delay) {
        // Example: 20 minutes is sent as 0x14, 0x00.
        send(frame(Constants.CMD_WRITE_AUTOOFFTIME, (byte) delay, (byte) (delay >> 8)), timeOut().mSetPenAutoOffTimeTimeOutRunnable);
    }

    @Override
    public void WritePenAutoOnMode(boolean isAutoOnMode) {
        send(frame(Constants.CMD_WRITE_AUTOONMODE, flag(isAutoOnMode)), timeOut().mSetPenAutoOnModeTimeOutRunnable);
    }

    @Override
    public void WritePenLED(int color) {
        // color is cut to its low 8 bits.
        send(frame(Constants.CMD_WRITE_LED, (byte) color), timeOut().mSetPenLEDTimeOutRunnable);
    }

    @Override
    public void WritePenBeep(boolean isOpenBeep) {
        send(frame(Constants.CMD_WRITE_BEEP, flag(isOpenBeep)), timeOut().mSetPenBeepTimeOutRunnable);
    }

    @Override
    public void WritePenDotType(byte dotType) {
        send(frame(Constants.WRITE_PEN_DATATYPE, dotType), timeOut().mSetPenDotTypeTimeOutRunnable);
    }

    @Override
    public void WritePenEnableLED(boolean isEnable) {
        send(frame(Constants.WRITE_PENENABLE_LED, flag(isEnable)), timeOut().mSetPenEnableLEDTimeOutRunnable);
    }

    @Override
    public void WritePenPointPara() {
        send(frame(Constants.WRITE_PENPOINT_PARA), timeOut().mSetPenPointParaTimeOutRunnable);
    }

    /**
     * true starts the offline upload, false stops it (the callers' meaning).
     */
    @Override
    public void WritePenOffLineTransfer(boolean isStart) {
        // Start and stop post different runnables, so each reply clears only the timeout of its
        // own request.
        send(frame(Constants.CMD_WRITE_OFFLINE_UPLOAD, flag(isStart)),
                isStart ? timeOut().mStartPenOffLineTransferTimeOutRunnable : timeOut().mStopPenOffLineTransferTimeOutRunnable);
    }

    @Override
    public void WritePenOffLineConfirm(boolean isRestart) {
        send(frame(Constants.CMD_OFFLINE_COMFIRM, flag(isRestart)), timeOut().mSetPenOffLineConfirmTimeOutRunnable);
    }

    @Override
    public void WritePenSaveOfflineData(boolean isSave) {
        send(frame(Constants.CMD_WRITE_PEN_SAVE_OFFLINE_DATA, flag(isSave)), timeOut().mWritePenSaveOfflineDataTimeOutRunnable);
    }

    /**
     * Two 2-byte values, as the customer id reply carries them.
     */
    @Override
    public void WriteCustomerID(int customerID, int customerContent) {
        // Example: customerID 0x0102 and customerContent 5 give 0x02, 0x01, 0x05, 0x00.
        send(frame(Constants.CMD_WRITE_CUSTOMERID, (byte) customerID, (byte) (customerID >> 8),
                (byte) customerContent, (byte) (customerContent >> 8)), timeOut().mSetPenCustomerIDTimeOutRunnable);
    }

    /**
     * Reads every setting; the pen type, LED and enable-LED replies come last, since
     * PenCommandNotify reports the whole status at one of them, by pen type.
     */
    @Override
    public void getPenAllStatus() {
        // All fourteen requests go out at once without waiting for replies, and each posts its own
        // timeout, so all fourteen run from about the same moment.
        ReqPenName();
        ReqPenMac();
        ReqPenFirmware();
        ReqPenBattery();
        ReqPenTime();
        ReqPenAutoOffTime();
        ReqPenUsedMem();
        ReqPenAutoOnMode();
        ReqPenBeep();
        ReqPenSensitivity();
        ReqPenDotType();
        ReqPenType();
        ReqPenLED();
        ReqPenEnableLED();
    }

    /**
     * The bytes go out unframed and untouched, with no timeout, so the caller must pass a whole
     * frame.
     */
    public void readPenCommandData(byte[] data) {
        send(data, null);
    }

    public void readPenMcuUniqueCode() {
        send(frame(Constants.CMD_READ_MCU_UINQUE_CODE), timeOut().mReadPenMcuUniqueCodeTimeOutRunnable);
    }

    public void readPenTestMcuVersion() {
        send(frame(Constants.CMD_READ_MCU_TEST_VERSION), null);
    }

    public void sendMcuData(byte[] data) {
        // Skips send(): nothing is logged and no timeout is posted. Over USB the data still goes
        // to sendCommand.
        write(data, Constants.STR_OFFLINE_SERVICE_UUID, Constants.STR_OFFLINE_WRITE_CHAR_UUID);
    }

    public void setInvalidCode(String invalidCode) {
        // The UTF-8 bytes of invalidCode become the payload; the length byte wraps as described
        // for frame().
        send(frame(Constants.SET_PEN_INVALID_CODE, invalidCode.getBytes(StandardCharsets.UTF_8)), null);
    }

    public void setLensOffsetSwitch(boolean isOpen) {
        send(new byte[]{0x00, 0x08, 0x06, 0x00, 0x01, flag(isOpen)}, null);
    }

    /**
     * USB only: UsbController repeats the frame every 2 s.
     */
    public void startHeartBeat() {
        // Checks no connection type: the frame [CMD_WRITE_PEN_HEARTBEAT, 0x00] always goes to the
        // UsbController.
        usb.startHeartbeat(frame(Constants.CMD_WRITE_PEN_HEARTBEAT));
    }

    public UpdateFirmwareUtil updateMCUAndBTWith(OnUpdateFirmwareListener listener) {
        // Only builds the helper; nothing is split or sent, so the caller drives the steps.
        return new UpdateFirmwareUtil(listener, agent);
    }

    /**
     * firmwarePath: the firmware .bin file; keyPath: its .tqlotakey key file.
     */
    public int updateMCUAndBTWith(OnUpdateFirmwareListener listener, String firmwarePath, String keyPath) {
        UpdateFirmwareUtil util = new UpdateFirmwareUtil(listener, agent);
        // The key is checked before the bin file is read, so a bad key returns its code without
        // touching firmwarePath.
        return update(util, util.SplitBinKeyFile(keyPath), firmwarePath);
    }

    public int stringKeyUpdateUpdateMCUAndBTWith(OnUpdateFirmwareListener listener, String stringKey, String path) {
        UpdateFirmwareUtil util = new UpdateFirmwareUtil(listener, agent);
        return update(util, util.SplitBinKey(stringKey), path);
    }

    /**
     * useNands has no counterpart in UpdateFirmwareUtil; the steps are those of the variant above.
     */
    public int stringKeyUpdateUpdateMCUAndBTWith(OnUpdateFirmwareListener listener, String stringKey, String path, boolean useNands) {
        return stringKeyUpdateUpdateMCUAndBTWith(listener, stringKey, path);
    }

    /**
     * Trace: key code 2 returns 2 at once; key 0 then bin 1 returns 1; key 0 and bin 0 returns
     * what startOTAUpdate returns.
     */
    private int update(UpdateFirmwareUtil util, int keyCode, String path) {
        int code = keyCode == UpdateCode.SUCCESS ? util.splitBinFile(path) : keyCode;
        return code == UpdateCode.SUCCESS ? util.startOTAUpdate() : code;
    }
}
