/*
 * Turns notification packets from a pen into stored status values and listener callbacks.
 * penNotifyCommand reads the opcode in byte 0 and picks a branch. A typical branch decodes the
 * payload, writes a field on the PenStatus object, calls the TQLPenSignal listener, and removes
 * the matching timeout runnable that penCommAgent.getTimeOut() supplies. Some state carries from
 * one packet to the next: the MAC address, the pen type, the pause flag for offline transfer, the
 * last position code, and static flags in PenUtils and Constants. So some replies must arrive
 * before others for the result to match the pen. Opcode 0 holds several sub-commands, told apart
 * by bytes 1 to 5.
 */
package com.midera.tqlpencomm.pen;

import android.os.Handler;
import android.text.TextUtils;

import com.midera.tqlpencomm.Constants;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.ElementCode;
import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.SaveDotLogUtils;

import java.util.Arrays;

public class PenCommandNotify {
	private static final String TAG = "PenCommandNotify";
	/**
	 * Agent used to look up timeout runnables and to send follow-up requests such as the MCU
	 * version, test version and offline list.
	 */
	private PenCommAgent penCommAgent;
	/**
	 * Status object taken from PenStatus.GetInstance() in the constructor; each decoded reply
	 * writes its value here before the listener is called.
	 */
	private PenStatus status;
	/**
	 * Set only by a NOTIFY_MAC reply and read only by the shutdown branch, which needs it to
	 * disconnect.
	 */
	private String mac;
	private long tmpElementCode = 0; // 定位码缓存
	private int times = 0; // 相同定位码的重复计数
	/**
	 * While this is null, penNotifyCommand only logs packets and decodes nothing.
	 */
	private TQLPenSignal penSignal;
	/**
	 * Used to cancel pending timeout runnables and to post the delayed finish of an offline
	 * download.
	 */
	private  Handler handler;
	/**
	 * Optional upgrade listener; each use is guarded by a null check, so a missing listener skips
	 * the upgrade step.
	 */
	private PenCommAgent.MCUPenCmdInterface mcuUpgrade;
	/**
	 * -1 matches none of the type values checked in the LED and enable-LED branches, so those
	 * branches fire no all-status callback before a type reply is stored.
	 */
	private int penType = -1;

	/**
	 * The listener is not set here; setPenSignal must be called before packets arrive, or they are
	 * only logged.
	 */
	public PenCommandNotify(PenCommAgent penCommAgent, Handler handler) {
		this.penCommAgent = penCommAgent;
		this.handler = handler;
		status = PenStatus.GetInstance();
	}

	/**
	 * Returns the same object that every decoded reply updates, so its fields show the latest
	 * replies received.
	 */
	public PenStatus getStatus() {
		return status;
	}

	/**
	 * May be called again to swap listeners; passing null turns dispatch back into logging only.
	 */
	public void setPenSignal(TQLPenSignal penSignal) {
		this.penSignal = penSignal;
	}

	/**
	 * 通知消息回调方法
	 */
	public void penNotifyCommand(byte[] cmdByte) {
		// Every packet is read as opcode in byte 0, and for most replies a status or value from
		// byte 2 onward. Opcodes are compared as signed bytes, the form of the byte constants in
		// Constants.
		byte cmd = cmdByte[0];

		// Every packet is logged; only the file log set up in the next step leaves out
		// position-code packets, which can arrive in large numbers.
		BLELogUtil.i(TAG,"penNotifyCommand ======= " + BLEByteUtil.bytesToHexString(cmdByte));

		// 定位码数据不写入日志
		if (cmd != Constants.NOTIFY_READ_OIDFORMAT)
			SaveDotLogUtils.getInstance().addLog("  pen->app  : " + BLEByteUtil.bytesToHexString(cmdByte));

		// Any exception in a branch is caught below and printed, so the caller never sees it.
		// Examples are an index past the end of a short packet, a bad hex parse, or a failed
		// string decode. The rest of that packet is then dropped.
		try {
			if (penSignal != null) {
				boolean isSuccess;
				// Each case compares against byte 0 as a signed byte. The literal case 0 gathers
				// several sub-commands that share that opcode.
				switch (cmd) {
					case Constants.NOTIFY_NAME: {// 笔名
						// Byte 1 holds the payload length, read unsigned (0 to 255), and the name
						// is copied from byte 2 onward. If the packet is shorter than that length,
						// arraycopy throws and the outer catch drops the packet.
						int length = (cmdByte[1] & 0x0ff);
						byte[] name = new byte[length];
						System.arraycopy(cmdByte, 2, name, 0, name.length);
						String penName = new String(name, "UTF-8");
						BLELogUtil.d(TAG,"NOTIFY_NAME:" + penName);
						status.mPenName = penName;
						penSignal.onReceivePenName(penName);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenNameTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_NAME_STATUS: {// 笔名设置
						// For this and the other set-result replies, byte 2 equal to 0 means
						// success and any other value means failure.
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_NAME_STATUS:" + isSuccess);
						penSignal.onPenNameSetupResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenNameTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_BATTERY: {// 电池
						// Byte 2 is stored as the level without change. Byte 3 equal to 1 gives
						// pen_charging false, and any other value gives true.
						byte battery = (byte) (cmdByte[2] & 0xFF);
						status.mPenBattery = battery;
						Boolean pen_charging = cmdByte[3] != 0x01;
						penSignal.onReceivePenBattery(battery, pen_charging);
						BLELogUtil.d(TAG,"NOTIFY_BATTERY:" + battery + ",PEN_CHARGING:" + pen_charging);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenBatteryTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_FIRMWARE: {// 蓝牙版本
						int length = (cmdByte[1] & 0x0ff);
						byte firmware[] = new byte[length];
						System.arraycopy(cmdByte, 2, firmware, 0, firmware.length);
						// Unlike the name, the version bytes are decoded with the platform default
						// charset.
						String btFirmware = new String(firmware);
						BLELogUtil.d(TAG,"NOTIFY_FIRMWARE:" + btFirmware);
						status.mBtFirmware = btFirmware;
						penSignal.onReceivePenBtFirmware(btFirmware);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenFirmwareTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_MCUFIRMWARE: {// MCU
						// Stays 8 unless byte 8 is 1 on the all-status path, where it becomes 128.
						int flash_type = 8;
						// The version string format depends on PenUtils.is130GetPenAllStatus,
						// which is set by the pen type reply (NOTIFY_PEN_TYPE). The type reply must arrive
						// before this one for the format to match the pen.
						String MCUFirmware = getMcuString(cmdByte, cmdByte[4] & 0xff, cmdByte[5] & 0xff);

						BLELogUtil.i("PenCommandNotify" + "NOTIFY_MCU: " + BLEByteUtil.bytesToHexString(cmdByte));
						BLELogUtil.d("PenCommandNotify" + "NOTIFY_MCUFIRMWARE:" + MCUFirmware);
						status.mPenMcuVersion = MCUFirmware;
						// On the all-status path the version is not reported yet. The test-version
						// request sent here has its reply handled by NOTIFY_READ_MCU_TEST_VERSION,
						// which adds the tail number and then calls onReceivePenMcuVersion.
						if (PenUtils.is130GetPenAllStatus) {
							int flash = cmdByte[8] & 0x00ff;
							status.mPenFlash = flash;
							if (flash == 1)
								flash_type = 128;
							penSignal.onReceivePenFlashType(flash, flash_type);
							penCommAgent.ReadPenTestMcuVersion();
						} else {
							// On this path no test-version request follows, so boot is cleared and
							// the version is reported at once.
							status.mPenBoot = "";
							if (MCUFirmware.startsWith("V") || MCUFirmware.startsWith("B")) {
								status.mCurrentPenMcuVersion = MCUFirmware.substring(1, MCUFirmware.length());
							}
							penSignal.onReceivePenMcuVersion(MCUFirmware);
						}
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqMCUPenFirmwareTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_READ_MCU_TEST_VERSION: {// MCU测试版本号
						// Byte 3 is the tail number. Boot is read from bytes 4 and 5 only when the
						// packet is longer than 5 bytes; bytes 4 and 2 give "4.2".
						int tail = cmdByte[3] & 0xFF;
						String boot;
						if (cmdByte.length > 5) {
							boot = (cmdByte[4] & 0xFF) + "." + (cmdByte[5] & 0xFF);
						} else {
							boot = "";
						}
						status.mTail = "" + tail;
						status.mPenBoot = boot;
						// Relies on mPenMcuVersion from an earlier MCU firmware reply. Stored
						// "V12.5" with tail 7 gives current version "12.5.7", and the callbacks
						// receive "V12.5.7".
						if (!TextUtils.isEmpty(status.mPenMcuVersion)
								&& (status.mPenMcuVersion.startsWith("V") || status.mPenMcuVersion.startsWith("B"))) {
							status.mCurrentPenMcuVersion = status.mPenMcuVersion.substring(1,
									status.mPenMcuVersion.length()) + "." + tail;
						}
						penSignal.onReceivePenMcuTestCode(status.mPenMcuVersion + "." + tail, cmdByte.length > 5, boot);
						penSignal.onReceivePenMcuVersion(status.mPenMcuVersion + "." + tail);
						break;
					}
					case Constants.NOTIFY_MAC: {// 地址
						// Byte 1 is the length of the MAC bytes that follow. The formatted result
						// is kept in mac so a later shutdown notice can disconnect this pen.
						int length = (cmdByte[1] & 0x0ff);
						byte[] macbyte = new byte[length];
						System.arraycopy(cmdByte, 2, macbyte, 0, macbyte.length);
						String penMac = BLEByteUtil.MacBytesToHexString(macbyte, macbyte.length);
						BLELogUtil.e(TAG,"NOTIFY_MAC:" + penMac);
						mac = penMac;
						status.mPenMac = penMac;
						penSignal.onReceivePenMac(penMac);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenMacTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_TIME: {// 笔上时间
						// Bytes 2 to 5 form a little-endian value. For example 0x10 0x27 0x00 0x00
						// gives 10000.
						int one = cmdByte[2] & 0x0ff;
						int two = (cmdByte[3] << 8) & 0xff00;
						int three = (cmdByte[4] << 16) & 0xFF0000;
						int four = (cmdByte[5] << 24) & 0xFF000000;
						long time = one | two | three | four;
						BLELogUtil.d(TAG,"NOTIFY_TIME:" + time);
						status.mPenTime = time;
						penSignal.onReceivePenTime(time);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenTimeTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_TIME_STATUS: {// 设置时间
						isSuccess = cmdByte[2] == 0;
						BLELogUtil.d(TAG,"NOTIFY_TIME_STATUS:" + isSuccess);
						penSignal.onPenTimetickSetupResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenTimeTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_SENSITIVITY: {// 笔灵敏度
						// Besides status, the value is copied to the static
						// PenUtils.mPenSensitivity, which other code can read without this object.
						byte sensitivity = (byte) (cmdByte[2] & 0xFF);
						BLELogUtil.d(TAG,"NOTIFY_SENSITIVITY:" + sensitivity);
						PenUtils.mPenSensitivity = sensitivity;
						status.mPenSensitivity = sensitivity;
						penSignal.onReceivePenSensitivity(sensitivity);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenSensitivityTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_SENSITIVITY_STATUS: {// 笔灵敏度设置
						isSuccess = cmdByte[2] == 0;
						BLELogUtil.d(TAG,"NOTIFY_SENSITIVITY_STATUS:" + isSuccess);
						penSignal.onPenSensitivitySetUpResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenSensitivityTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_FACTORYRESET_STATUS: {// 笔出厂设置
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_FACTORYRESET_STATUS:" + isSuccess);
						penSignal.onPenFactoryResetSetUpResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenFactoryRstTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_USEDMEM: {// 用户内存
						byte used_memory = (byte) (cmdByte[2] & 0xFF);
						BLELogUtil.d(TAG,"NOTIFY_USEDMEM:" + used_memory);
						status.mPenMemory = used_memory;
						penSignal.onReceivePenMemory(used_memory);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenUsedMemTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_AUTOOFFTIME: {// 笔自动关机时间
						// Bytes 2 and 3 form a little-endian 16-bit value, and the byte cast then
						// keeps only its low 8 bits. For example 0x3C 0x00 gives 60.
						byte[] time = new byte[2];
						System.arraycopy(cmdByte, 2, time, 0, 2);
						int power_off_time = (time[0] & 0xFF) | (time[1] << 8 & 0xFF00);
						byte powerOffTime = (byte) power_off_time;
						BLELogUtil.d(TAG,"NOTIFY_AUTOOFFTIME:" + powerOffTime);
						status.mPenAutoOffTime = powerOffTime;
						penSignal.onReceivePenAutoOffTime(powerOffTime);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenAutoOffTimeTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_AUTOOFFTIME_STATUS: {// 笔自动关机设置
						isSuccess = cmdByte[2] == 0;
						BLELogUtil.d(TAG,"NOTIFY_AUTOOFFTIME_STATUS:" + isSuccess);
						penSignal.onPenAutoShutdownSetUpResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenAutoOffTimeTimeOutRunnable);
						break;
					}

					case Constants.NOTIFY_AUTOONMODE: {// 笔自动开机
						// Byte 2 equal to 1 means on, and any other value means off; the beep
						// reply below uses the same rule.
						Boolean boo1 = cmdByte[2] == 0x01;
						BLELogUtil.d(TAG,"NOTIFY_AUTOONMODE:" + boo1);
						status.mPenPowerOnMode = boo1;
						penSignal.onReceivePenAutoPowerOnModel(boo1);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenAutoOnModeTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_AUTOONMODE_STATUS: {// 笔自动开机设置
						isSuccess = cmdByte[2] == 0;
						BLELogUtil.d(TAG,"NOTIFY_AUTOONMODE_STATUS:" + isSuccess);
						penSignal.onPenAutoPowerOnSetUpResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenAutoOnModeTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_BEEP: {// 笔哔声
						Boolean boo1 = cmdByte[2] == 0x01;
						BLELogUtil.d(TAG,"NOTIFY_BEEP:" + boo1);
						status.mPenBeep = boo1;
						penSignal.onReceivePenBeepModel(boo1);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenBeepTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_BEEP_STATUS: {// 笔哔声设置
						isSuccess = cmdByte[2] == 0;
						BLELogUtil.d(TAG,"NOTIFY_BEEP_STATUS:" + isSuccess);
						penSignal.onPenBeepSetUpResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenBeepTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_OFFLINE_INFO: {// 笔打点次数
						// Bytes 2 to 5 form a little-endian count. The agent stores count / 10,
						// and the listener gets that value times 10, so 1234 stores 123 and
						// reports 1230.
						byte[] length = new byte[4];
						System.arraycopy(cmdByte, 2, length, 0, 4);
						int dotTime = (length[0] & 0xFF) | (length[1] << 8 & 0xFF00) | (length[2] << 16 & 0xFF0000) | (length[3] << 24 & 0xFF000000);
						BLELogUtil.d(TAG,"NOTIFY_OFFLINE_INFO PEN_OFFLINE_LIST:" + dotTime / 10);
						penCommAgent.setOfflineNum(dotTime / 10);
						penSignal.onOfflineDataList(dotTime / 10 * 10);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenOffLineDataListTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_OFFLINE_UPLOAD_STATUS: {// Start获取离线数据
						// A successful start resets the agent's progress counter to 0 before the
						// listener hears of it.
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_OFFLINE_UPLOAD_STATUS:" + isSuccess);
						if (isSuccess) {
							BLELogUtil.d(TAG,"OFFLINE Start Success");
							penCommAgent.setProgressNum(0);
						} else {
							BLELogUtil.d(TAG,"OFFLINE Start Failure");
						}
						// isContinueOffline is set only by a successful pause (NOTIFY_OFFLINE_PAUSE_STATUS). After a
						// pause, a start reply is routed to the continue callback instead of the
						// start one. The flag is then cleared, and both timeouts are removed
						// because either request could be waiting.
						if (isContinueOffline) {
							penSignal.onPenContinueOfflineDataTransferResponse(isSuccess);
						} else {
							penSignal.onStartOfflineDownload(isSuccess);
						}
						isContinueOffline = false;
						handler.removeCallbacks(penCommAgent.getTimeOut().mStartPenOffLineTransferTimeOutRunnable);
						handler.removeCallbacks(penCommAgent.getTimeOut().mContinueOfflineDataTransferTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_OFFLINE_STOP_STATUS: {// Stop获取离线数据
						// Only the stop result is reported here; the offline counters in the agent
						// are left as they are.
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_OFFLINE_STOP_STATUS:" + isSuccess);
						penSignal.onStopOfflineDownload(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mStopPenOffLineTransferTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_OFFLINE_END_STATUS: {// End获取离线数据
						// Byte 1 is the payload length. One byte means a plain result in byte 2. A
						// longer payload is handed to offlineEndCheckSum, which reports the finish
						// later.
						int index = cmdByte[1] & 0x0ff;
						if (index == 1) {
							// FIXME 未开启校验和校验
							isSuccess = cmdByte[2] == 0;
							BLELogUtil.d(TAG,"NOTIFY_OFFLINE_END_STATUS:" + isSuccess);
							penSignal.onFinishedOfflineDownload(isSuccess);
						} else {
							offlineEndCheckSum(cmdByte);
						}
						break;
					}
					case Constants.NOTIFY_READ_MCU_UNIQUE_CODE: {// 读取mcu唯一码
						// The result is only logged; no listener method is called for this reply.
						BLELogUtil.d(TAG,"NOTIFY_READ_MCU_UNIQUE_CODE :" + (cmdByte[2] == 0x00));
						handler.removeCallbacks(penCommAgent.getTimeOut().mReadPenMcuUniqueCodeTimeOutRunnable);
						break;
					}

					case Constants.NOTIFY_READ_OIDFORMAT: {// 笔ElementCode
						BLELogUtil.i(TAG, "penNotifyCommand:NOTIFY_READ_OIDFORMAT " + BLEByteUtil.Bytes2HexString(cmdByte));
						// mid is the numeric position code; it stays 0 when no layout below
						// matches, and checkElementCode then returns null.
						long mid = 0;
						// Top bit of byte 2; it chooses between the two later layouts when byte 1
						// is not 8.
						int flag1 = (cmdByte[2] >> 7) & 0x01;

						// With byte 1 equal to 8, bytes 3 to the end are read as one big-endian
						// hex number and shifted right by 10 bits. A hex string too long for a
						// signed long makes parseLong throw, and the catch drops the packet.
						if (cmdByte[1] == 0x08) {
							mid = Long.parseLong(BLEByteUtil.bytesToHexString2(Arrays.copyOfRange(cmdByte, 3, cmdByte.length)), 16) >> 10;
						} else if (flag1 == 1) {
							int type = (cmdByte[2] & 0xF0) >> 4;
							BLELogUtil.i(TAG, "---noidf--- " + type);
							// For type 9, the low two bits of byte 2 (a digit from 0 to 3) are
							// placed in front of the hex of bytes 3 to 8. The result is shifted
							// right by 4. Other types read bytes 8 to the end as hex without a
							// shift.
							if (type == 9) {
								mid = Long.parseLong(((cmdByte[2] & 0x03) + BLEByteUtil.bytesToHexString2(Arrays.copyOfRange(cmdByte, 3, 9))), 16) >> 4;
							} else {
								mid = Long.parseLong(BLEByteUtil.bytesToHexString2(Arrays.copyOfRange(cmdByte, 8, cmdByte.length)), 16);
							}
						} else if (flag1 == 0) {
							BLELogUtil.e(TAG, "flag1 == 0");
							// The high nibble of byte 6 picks the layout. With 0x4, bytes 10 to 13
							// are read big-endian, keeping only the upper four bits of byte 10.
							// With 0x0, bytes 12 and 13 form a 16-bit value, and any other nibble
							// leaves mid at 0.
							if((cmdByte[6] & 0xf0) ==0x40) {
								BLELogUtil.i(TAG, "---OID3---");
								mid = (cmdByte[13] & 0x0ff) | ((cmdByte[12] << 8) & 0xff00) | ((cmdByte[11] << 16) & 0xff0000) | ((cmdByte[10] << 24) & 0xf0000000);
							}else if((cmdByte[6] & 0xf0) ==0x00) {
								BLELogUtil.i(TAG, "---OID2---");
								mid = ((cmdByte[12] << 8) & 0xff00)|(cmdByte[13] & 0x0ff);
							}
						} else {
							BLELogUtil.e(TAG, "mPen_penOIDSize===" + flag1);
						}

						BLELogUtil.i(TAG, "penNotifyCommand:index " + mid);
						// Also updates the repeat counter. A result of 0 or less gives null, so no
						// callback fires for that packet.
						ElementCode elementCode = checkElementCode(mid);
						if (elementCode != null) {
							penSignal.onReceiveElementCode(elementCode, mid);
							BLELogUtil.d(TAG,"penNotifyCommand NOTIFY_ElementCode:" + elementCode);
						}
						break;
					}

					case Constants.NOTIFY_CUSTOMER_ID: {// 笔CustomerID
						// Two little-endian 16-bit values are joined with a space. Bytes 01 00 02
						// 00 give "1 2".
						int dataModel = (cmdByte[2] & 0x0ff) | ((cmdByte[3] << 8) & 0xff00);
						int lotNO = (cmdByte[4] & 0x0ff) | ((cmdByte[5] << 8) & 0xff00);
						String customerId = dataModel + " " + lotNO;
						BLELogUtil.d(TAG,"NOTIFY_CUSTOMER_ID:" + customerId);
						status.mPenCustomer = customerId;
						penSignal.onReceivePenCustomer(customerId);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqCustomerIDTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_WRITE_CUSTOMERID: {// 写CustomerID
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_WRITE_CUSTOMERID:" + isSuccess);
						penSignal.onPenWriteCustomerIDResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenCustomerIDTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_PRESSURE_VALUE: {// 压感值
						// Two little-endian 16-bit values from bytes 2–3 and 4–5. Using + instead
						// of | gives the same sum because the masked bits do not overlap.
						int twentyPressure = (cmdByte[2] & 0x0ff) + ((cmdByte[3] << 8) & 0xff00);
						int threeHundredPressure = (cmdByte[4] & 0x0ff) + ((cmdByte[5] << 8) & 0xff00);
						BLELogUtil.d(TAG,"NOTIFY_PRESSURE_VALUE twenty:" + twentyPressure + ",threeHundred:" + threeHundredPressure);
						status.mPenTwentyPressure = twentyPressure;
						status.mPenThirdPressure = threeHundredPressure;

						penSignal.onReceivePresssureValue(twentyPressure, threeHundredPressure);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenPressureTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_PEN_TYPE: {// 笔类型
						BLELogUtil.i(TAG,"onReceivePenAllStatus:Constants.NOTIFY_PEN_TYPE");
						// penType stays -1 until this reply arrives. Cases NOTIFY_MCUFIRMWARE, NOTIFY_LED and NOTIFY_PENENABLE_LED read
						// it, so their behaviour depends on this reply coming first.
						penType = (byte) (cmdByte[2] & 0xFF);
						// Also sets state in PenUtils from the type before any follow-up request
						// is sent.
						PenUtils.setPenDisTanceAndAngle(penType);
						if (penType == 3) {
							BLELogUtil.d(TAG, "PEN_T101A getPenOfflineDataList :" + penType);
							penCommAgent.getPenOfflineDataList();
						}
						String penTypeStr = PenUtils.getPenTypeString(penType);
						status.mPenType = penTypeStr;
						status.mPenMold = penType;
						BLELogUtil.d(TAG,"NOTIFY_PEN_TYPE penType:" + penType + "," + penTypeStr);
						penSignal.onReceivePenTypeInt(penType);
						penSignal.onReceivePenType(penTypeStr);
						// Types above 7, except 23 and 17, use the all-status path. The flag is
						// set before the MCU version request goes out, so getMcuString reads the
						// right flag when the reply arrives. Type 23 also requests the MCU
						// version, but with the flag false, so its version uses the MCUF_ format.
						if (penType > 7 && penType != 23 && penType != 17) {
							PenUtils.is130GetPenAllStatus = true;
							penCommAgent.getPenMcuFirmVersion();
						} else {
							if (penType == 23)
								penCommAgent.getPenMcuFirmVersion();
							PenUtils.is130GetPenAllStatus = false;
						}
						// Only the all-status path reports all status here; types 3, 1, 2, 16 and
						// 5 report it from the LED or enable-LED replies instead.
						if (PenUtils.is130GetPenAllStatus) {
							penSignal.onReceivePenAllStatus(status);
						}
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenTypeTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_PEN_DOTTYPE: {// 笔点阵类型
						byte dotType = (byte) (cmdByte[2] & 0xFF);
						// Both PenUtils.penDotType and Constants.isLargeXdistPerunit are static,
						// so this reply changes state for all code that reads them. Deviation is
						// on for dot types 18, 19 and 51. The large unit is on only for 35 and 51.
						PenUtils.penDotType = dotType;
						status.mPenDotType = dotType;
						status.isOpenDeviation = dotType == 18 || dotType == 19 || dotType == 51;
						if (dotType != 35 && dotType != 51) {
							Constants.isLargeXdistPerunit = false;
						} else {
							Constants.isLargeXdistPerunit = true;
						}
						penSignal.onReceivePenDotType(dotType);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenDotTypeTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_LED: {// 笔LED展示
						BLELogUtil.i(TAG,"onReceivePenAllStatus:Constants.NOTIFY_LED");
						byte ledconf = (byte) (cmdByte[2] & 0xFF);
						BLELogUtil.d(TAG,"NOTIFY_LED:" + ledconf);
						status.mPenLedConfig = ledconf;
						penSignal.onReceivePenLedConfig(ledconf);
						// Depends on penType from an earlier type reply; for type 3 this reply
						// ends the all-status sequence.
						if (penType == 3)
							penSignal.onReceivePenAllStatus(status);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenLEDTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_LED_STATUS: {// 笔LED展示设置
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_LED_STATUS:" + isSuccess);
						penSignal.onPenLedConfigResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenLEDTimeOutRunnable);
						break;
					}

					case Constants.NOTIFY_PENENABLE_LED: {// 笔可用状态
						BLELogUtil.i(TAG,"onReceivePenAllStatus:Constants.NOTIFY_PENENABLE_LED");
						Boolean enableLEDConf = cmdByte[2] == 0x01;
						BLELogUtil.d(TAG,"NOTIFY_PENENABLE_LED :" + enableLEDConf);
						status.mPenEnableLed = enableLEDConf;
						penSignal.onReceivePenEnableLed(enableLEDConf);
						// For pen types 1, 2, 16 and 5, this reply ends the all-status sequence.
						if (penType == 1 || penType == 2 || penType == 16 || penType == 5)
							penSignal.onReceivePenAllStatus(status);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenEnableLEDTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_WRITE_PENENABLE_LED: {// 设置笔可用状态指示灯状态
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_WRITE_PENENABLE_LED :" + isSuccess);
						penSignal.onPenChangeLedColorResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenEnableLEDTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_WRITE_PENPOINT_PARA: {// 笔点类型参数
						// The result is only logged; no listener method is called for this reply.
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_WRITE_PENPOINT_PARA :" + isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenPointParaTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_WRITE_OTA_PARA: {// 笔OTA升级参数
						// isSuccess is only logged. The Bluetooth upgrade is started whenever an
						// upgrade listener is set.
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_WRITE_OTA_PARA :" + isSuccess);
						if (mcuUpgrade != null)
							mcuUpgrade.startBtUpgrade();
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenOtaTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS: {// 数据写入笔内存
						// Only the timeout is cancelled here, and the result is only logged.
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS :" + isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mWritePenSaveOfflineDataTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_OFFLINE_CONFIRM_STATUS: {// 确认离线数据
						BLELogUtil.d(TAG,"NOTIFY_OFFLINE_CONFIRM_STATUS:" + (cmdByte[2] == 0x00));
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenOffLineConfirmTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_OFFLINE_PAUSE_STATUS: {// 暂停离线传输结果
						// The flag set here makes the next start-offline reply go to the continue
						// callback.
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_OFFLINE_PAUSE_STATUS:" + isSuccess);
						if (isSuccess) {
							isContinueOffline = true;
						}
						penSignal.onPenPauseOfflineDataTransferResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mPauseOfflineDataTransferTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_OFFLINE_CONTINUE_STATUS: {// 继续离线传输结果
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_OFFLINE_CONTINUE_STATUS:" + isSuccess);
						// Clears the pause flag so that a later start reply is reported as a plain
						// start again.
						isContinueOffline = false;
						penSignal.onPenContinueOfflineDataTransferResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mContinueOfflineDataTransferTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_OFFLINE_DELET_STATUS: {// 删除离线数据
						// After a successful delete, the agent's offline count is set to 0,
						// matching the now empty pen memory.
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_OFFLINE_DELET_STATUS:" + isSuccess);
						if (isSuccess) {
							BLELogUtil.d(TAG,"OFFLINE DELET DATA Success");
							penCommAgent.setOfflineNum(0);
						} else {
							BLELogUtil.d(TAG,"OFFLINE DELET DATA Failure");
						}
						penSignal.onPenDeleteOfflineDataResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mDeleteOfflineDataTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_READ_PEN_DATATYPE: {// 读取笔上点阵部分数据类型
						byte penDataType = (byte) (cmdByte[2] & 0xFF);
						BLELogUtil.d(TAG,"NOTIFY_READ_PEN_DATATYPE :" + penDataType);
						status.mPenDataType = penDataType;
						penSignal.onReceivePenDataType(penDataType);
						handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenDataTypeTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_WRITE_PEN_DATATYPE: {// 设置笔上点阵数据的部分类型
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.d(TAG,"NOTIFY_WRITE_PEN_DATATYPE :" + isSuccess);
						penSignal.onPenDotTypeResponse(isSuccess);
						handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenDotTypeTimeOutRunnable);
						break;
					}
					case Constants.NOTIFY_WRITE_CHANGE_APPLED: {// 设置手写笔点颜色
						// No timeout runnable is cancelled for this reply.
						byte color_id = (byte) (cmdByte[2] & 0xFF);
						BLELogUtil.d(TAG,"NOTIFY_WRITE_CHANGE_APPLED :" + color_id);
						penSignal.onReceivePenHandwritingColor(color_id);
						break;
					}
					case Constants.NOTIFY_PEN_SHUT_DOWN_STATUS: {// 关机
						BLELogUtil.d(TAG,"NOTIFY_PEN_SHUT_DOWN_STATUS:");

						// The MAC comes only from an earlier NOTIFY_MAC reply. Without one, a shutdown
						// notice does not disconnect.
						if (mac != null && !TextUtils.isEmpty(mac)) {
							penCommAgent.disconnect(mac);
						}
						break;
					}
					// NOTIFY_PEN_INVALID_CODE_REPORTING_RANG reports its range and then falls through. It is also handled as a
					// set result read from byte 2.
					case Constants.NOTIFY_PEN_INVALID_CODE_REPORTING_RANG:
						penSignal.onReceiveInvalidCodeReportingRange(cmdByte);
						// fall through
					case Constants.SET_PEN_INVALID_CODE: {// 设置无效码结果
						isSuccess = cmdByte[2] == 0x00;
						BLELogUtil.i(TAG,"----set SET_PEN_INVALID_CODE----" + isSuccess);
						penSignal.onReceiveInvalidSetCode(isSuccess);
						break;
					}
					// For opcode 0, sub-commands are checked in order against bytes 1 to 4, and
					// the first match handles the packet and breaks. Most take their result from
					// byte 5, where 0 means success. A packet that matches none goes to the
					// raw-data callback at the end.
					case 0: {// 设置无效区域
						if ((cmdByte[1] == 0x08 && cmdByte[2] == 0x05 && cmdByte[3] == 0x00)) {
							// 设置无效点范围返回
							penSignal.onReceiveInvalidCodeReportingRange(cmdByte);
							break;
						}

						if ((cmdByte[1] == 0x08 && cmdByte[2] == 0x06 && cmdByte[3] == 0x05)) {
							// 读取无效点范围
							isSuccess = cmdByte[5] == 0x00;
							BLELogUtil.i(TAG,"----set REQ_PEN_INVALID_STATUS----" + isSuccess);
							penSignal.onReceiveInvalidReqCode(isSuccess);
							penSignal.onReceivePenBothCommandData(cmdByte);
							break;
						}
						if ((cmdByte[1] == 0x08 && cmdByte[2] == 0x06 && cmdByte[3] == 0x04)) {
							// 设置无效点范围
							isSuccess = cmdByte[5] == 0x00;
							BLELogUtil.i(TAG,"----set SET_PEN_INVALID_STATUS----" + isSuccess);
							penSignal.onReceiveInvalidReqCode(isSuccess);
							penSignal.onReceiveInvalidSetCode(isSuccess);
							break;
						}

						// Byte 5 is the result of setting the offset switch, where 0 means
						// success.
						if ((cmdByte[1] == 0x08 && cmdByte[2] == 0x06 && cmdByte[3] == 0x00 && cmdByte[4] == 0x01)) {
							// 设置坏点偏移开关状态
							isSuccess = cmdByte[5] == 0x00;
							penSignal.onLensOffsetSwitchCallback(isSuccess);
							break;
						}

						// Byte 5 is passed to the upgrade listener as it stands; the listener
						// decides what it means.
						if ((cmdByte[1] == 0x08 && cmdByte[2] == 0x03 && cmdByte[3] == 0x00 && cmdByte[4] == 0x01)) {
							// 写 MCU 固件前期准备指令
							if (mcuUpgrade != null)
								mcuUpgrade.startMCUUpgrade(cmdByte[5]);
							break;
						}
						if ((cmdByte[1] == 0x08 && cmdByte[2] == 0x03 && cmdByte[3] == 0x01 && cmdByte[4] == 0x01)) {
							// 写 MCU 固件完成指令
							if (mcuUpgrade != null)
								mcuUpgrade.endMCUUpgrade(cmdByte[5]);
							break;
						}
						// Unlike the two steps before it, this one passes no byte to the listener.
						if ((cmdByte[1] == 0x08 && cmdByte[2] == 0x03 && cmdByte[3] == 0x02 && cmdByte[4] == 0x01)) {
							// MCU升级校验码
							if (mcuUpgrade != null)
								mcuUpgrade.openMCUUpgrade();
							break;
						}
						if ((cmdByte[1] == 0x17 && cmdByte[2] == 0x63)) {
							// Byte 5, read unsigned, maps 8 to 2 and 128 to 1, and anything else to
							// 0. The byte itself is passed along as well.
							int flash_status = cmdByte[5] & 0xFF;
							switch (flash_status) {
								case 8:
									flash_status = 2;
									break;
								case 128:
									flash_status = 1;
									break;
								default:
									flash_status = 0;
									break;
							}
							penSignal.onReceivePenFlashType(flash_status, cmdByte[5] & 0xFF);
							penSignal.onReceivePenBothCommandData(cmdByte);
							break;
						}
						// For this packet the result is the last byte, so its position depends on
						// the packet length. The packet also goes on to the raw-data callback
						// below.
						if (4 == cmdByte[2]) {// 蜂鸣器鸣叫
							isSuccess = cmdByte[cmdByte.length - 1] == 0x00;
							BLELogUtil.i(TAG, "----set 蜂鸣器鸣叫是否成功----" + isSuccess);
							penSignal.onReceivePenBuzzerBuzzes(isSuccess);
						}
						// Reached by every opcode-0 packet that no branch above handled, including
						// the buzzer reply.
						penSignal.onReceivePenBothCommandData(cmdByte);

						break;
					}
					default:
						BLELogUtil.d(TAG,"unKnow Command");
						break;
				}
			} else {
				BLELogUtil.e(TAG,"penSignal Callback is null");
			}
		} catch (Exception e){
			// The stack trace is printed and the packet is dropped; no listener method reports the
			// failure.
			e.printStackTrace();
		}
	}

	/**
	 * Passing null is allowed and turns off the upgrade steps in the OTA and opcode-0 branches.
	 */
	public void setMcuUpgrade(PenCommAgent.MCUPenCmdInterface mcuUpgrade) {
		this.mcuUpgrade = mcuUpgrade;
	}

	/**
	 * True only between a successful pause reply and the next start or continue reply.
	 */
	private boolean isContinueOffline = false;

	/**
	 * The counter is updated before the sign check, so a 0 code still counts as a repeat. Positive
	 * codes are split into a low 16-bit index, then SD, SC, SB and SA from the next four bytes.
	 * For example 0x010203040005 gives index 5, SD 4, SC 3, SB 2 and SA 1.
	 */
	private ElementCode checkElementCode(long number) {
		ElementCode elementCode = null;
		if (tmpElementCode == number) {
			times = times + 1;
		} else {
			times = 0;
		}
		tmpElementCode = number;
		if (number > 0) {
			elementCode = new ElementCode();
			elementCode.index = (int) (number % 65536); // 0x10000
			long sdPart = number / 65536;
			long scPart = sdPart / 256; // 0x100
			long sbPart = scPart / 256;
			elementCode.SA = (int) (sbPart / 256) % 256;
			elementCode.SB = (int) sbPart % 256;
			elementCode.SC = (int) scPart % 256;
			elementCode.SD = (int) sdPart % 256;
		}
		return elementCode;
	}

	/**
	 * Bytes 2 and 3 form a little-endian checksum that is only logged. One second later, on the
	 * handler's thread, the listener is told the download finished with success.
	 */
	private void offlineEndCheckSum(byte[] data) {
		int checksum = (data[2] & 0xFF) + ((data[3] << 8) & 0xFF00);
		BLELogUtil.d(TAG,"NOTIFY_OFFLINE_END_STATUS:" + checksum);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				penSignal.onFinishedOfflineDownload(true);
			}
		}, 1000L);
	}

	/**
	 * one and two come from bytes 4 and 5 and form num = one * 10 + two, with key from byte 7. On
	 * the all-status path, byte 2 equal to 1 gives "V", otherwise "B", so 1, 2 and key 5 give
	 * "V12.5". Without that flag, MCUF_B07_5 or MCUF_R12 forms are built, adding a 0 when one is
	 * 0. The YX-201- prefix depends on the static PenUtils.mPenType, not on this object's penType.
	 */
	private String getMcuString(byte[] cmdByte, int one, int two) {
		String MCUFirmware;
		if (PenUtils.is130GetPenAllStatus) {
			int flag = cmdByte[2] & 0x0ff;
			int key = cmdByte[7] & 0x0ff;
			int num = one * 10 + two;
			if (flag != 1) {
				MCUFirmware = "B" + num + "." + key;
			} else {
				MCUFirmware = "V" + num + "." + key;
			}

		} else {
			if ((cmdByte[2] & 0x0ff) != 1) {
				int key = cmdByte[7] & 0x0ff;
				int num = one * 10 + two;
				if (one == 0) {
					MCUFirmware = "MCUF_B0" + num + "_" + key;
				} else {
					MCUFirmware = "MCUF_B" + num + "_" + key;
				}
			} else {
				int num = one * 10 + two;
				if (one == 0) {
					MCUFirmware = "MCUF_R0" + num;
				} else {
					MCUFirmware = "MCUF_R" + num;
				}
			}
			if (PenUtils.mPenType == 16) {
				MCUFirmware = "YX-201-" + MCUFirmware;
			}
		}
		return MCUFirmware;
	}
}
