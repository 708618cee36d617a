/*
 * Connects the pen SDK to the screens through EventBus. onCreate stores the single Application
 * instance and attaches penSignal. penSignal tracks connection state, the reported model and the
 * battery percentage, and posts connect, disconnect and offline-download events.
 * setTestDataListener is called separately; it adds the dot feed, which copies each dot before
 * posting it. Screens read state back through getInstance and the getters, three of which ask the
 * SDK's PenStatus directly instead of the fields kept here.
 */
package com.midera.app;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.bean.ElementCode;
import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.listener.OnTestDataListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.util.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * Joins the pen SDK to the screens: turns the SDK's callbacks into the Events they subscribe to,
 * and answers what they ask about the connected pen.
 */
public class App extends Application {
    /**
     * Set in onCreate and null before it, so getInstance is only usable once the Application
     * exists.
     */
    private static App instance;
    /**
     * Set while the dot-test screen is shown: a new connection then stays on it.
     */
    public static boolean isNoGoToMain;
    /**
     * Last percentage from onReceivePenBattery: 0 until the first report, and not cleared on
     * disconnect. getDeviceBattery does not read it; it asks PenStatus.
     */
    public static int mBattery;
    private PenCommAgent penCommAgent;
    /**
     * Volatile so a read on any thread sees the latest write from the signal callbacks or
     * deviceDisConnect.
     */
    private volatile boolean isDeviceConnected;
    /**
     * Only onReceivePenTypeInt changes it, so a disconnect leaves the last model in place.
     */
    private volatile int deviceType = -1;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The signal listener is set only here, so every connection event of the process passes
        // through penSignal.
        penCommAgent = PenCommAgent.GetInstance(this);
        penCommAgent.setTQLPenSignalListener(penSignal);
    }

    /**
     * The dot-test panels' feed: live and offline strokes of each kind go to the same event.
     */
    public void setTestDataListener() {
        // Each stroke kind has its own event class, so a subscriber chooses NDK, link or test dots
        // by the class it subscribes to.
        penCommAgent.setOnTestDataListener(new OnTestDataListener() {
            @Override
            public void onReceiveDotNDK(Dot dot) {
                EventBus.getDefault().post(new Events.ReceiveDotNDK(copy(dot)));
            }

            @Override
            public void onReceiveDotLinK(Dot dot) {
                EventBus.getDefault().post(new Events.ReceiveDotLink(copy(dot)));
            }

            @Override
            public void onReceiveDotTest(Dot dot) {
                EventBus.getDefault().post(new Events.ReceiveDotTest(copy(dot)));
            }

            @Override
            public void onReceiveOfflineStrokesNDK(Dot dot) {
                // Delegating puts offline dots through the same copy step before they are posted.
                onReceiveDotNDK(dot);
            }

            @Override
            public void onReceiveOfflineStrokesLinK(Dot dot) {
                onReceiveDotLinK(dot);
            }

            @Override
            public void onReceiveOfflineStrokesTest(Dot dot) {
                onReceiveDotTest(dot);
            }

            @Override
            public void onReceiveNumber() {
                // The callback carries no data; the posted event always holds 1.
                EventBus.getDefault().post(new Events.onReceiveMcuReply(1));
            }
        });
    }

    /**
     * The SDK goes on using its dot after the callback while the screens read it later on the
     * main thread, so they get a copy.
     */
    private static Dot copy(Dot dot) {
        // ab_x and ab_y are set by hand after copyDot so the copy holds the source's values for
        // them, whatever copyDot fills in.
        Dot copy = dot.copyDot(dot);
        copy.ab_x = dot.ab_x;
        copy.ab_y = dot.ab_y;
        return copy;
    }

    public boolean isDeviceConnected() {
        return isDeviceConnected;
    }

    /**
     * Until the pen has told its name, the name it advertises.
     */
    public String getDeviceName() {
        String name = penCommAgent.getPenStatus().mPenName;
        String mac = penCommAgent.getCurMac();
        // Example: with a non-null name, that name is returned as is. With a null name and no
        // current MAC, the result is null. With a null name and a MAC, it returns the name Android
        // gives for that Bluetooth device.
        return name != null || mac == null ? name : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).getName();
    }

    public String getDeviceAddress() {
        return penCommAgent.getPenStatus().mPenMac;
    }

    public int getDeviceBattery() {
        return penCommAgent.getPenStatus().mPenBattery;
    }

    /**
     * The pen's model as it reports it (onReceivePenTypeInt), -1 until then; the dot-test screen
     * offers no pause for model 0.
     */
    public int getDeviceType() {
        return deviceType;
    }

    public void deviceDisConnect() {
        // Cleared before the SDK call so isDeviceConnected reads false at once. onDisconnected,
        // when it arrives, clears it again and posts the event.
        isDeviceConnected = false;
        penCommAgent.disconnect();
    }

    private final TQLPenSignal penSignal = new TQLPenSignal() {
        @Override
        public void onConnected() {
            // Set before the requests and the event, so a screen handling DeviceConnected already
            // sees true.
            isDeviceConnected = true;
            // what the status dialog and the offline warning show
            penCommAgent.getPenName();
            penCommAgent.getPenPowerStatus();
            // Posted without waiting for the name and power answers, so those may still be unset
            // when screens handle it.
            EventBus.getDefault().post(new Events.DeviceConnected());
        }

        /**
         * The state is cleared before the event: the screens check it when they get the event.
         */
        @Override
        public void onConnectFailed() {
            isDeviceConnected = false;
            // This is the same event as a dropped link, so subscribers cannot tell a failed
            // attempt from a disconnect by the event alone.
            EventBus.getDefault().post(new Events.DeviceDisconnected());
        }

        @Override
        public void onDisconnected() {
            isDeviceConnected = false;
            EventBus.getDefault().post(new Events.DeviceDisconnected());
        }

        @Override
        public void onReceivePenBattery(int percent, boolean isCharging) {
            // isCharging is not kept.
            mBattery = percent;
        }

        @Override
        public void onOfflineDataList(int sessionCount) {
            // Forwards the session count unchanged, zero included.
            EventBus.getDefault().post(new Events.ReceiveOffline(sessionCount));
        }

        @Override
        public void onReceiveOfflineProgress(int progress) {
            // false marks a value that is still in progress.
            EventBus.getDefault().post(new Events.ReceiveOfflineProgress(progress, false));
        }

        @Override
        public void onFinishedOfflineDownload(boolean isSuccess) {
            // The finished event carries 100 and true for both outcomes; isSuccess is not passed
            // on.
            EventBus.getDefault().post(new Events.ReceiveOfflineProgress(100, true));
        }

        // Dots arriving on this signal are dropped; the screens get dots only through
        // setTestDataListener.
        @Override
        public void onReceiveDot(Dot dot) {
        }

        @Override
        public void onReceiveOfflineStrokes(Dot dot) {
        }

        @Override
        public void onReceivePresssureValue(int total, int oneTime) {
        }

        // The full status is not kept here; the getters ask getPenStatus when called.
        @Override
        public void onReceivePenAllStatus(PenStatus penStatus) {
        }

        @Override
        public void onReceiveElementCode(ElementCode elementCode, long secondFwType) {
        }

        @Override
        public void onReceivePenMemory(int used) {
        }

        @Override
        public void onReceivePenType(String penType) {
        }

        @Override
        public void onReceivePenTypeInt(int slicingType) {
            // Stored as reported and handed out unchanged by getDeviceType.
            deviceType = slicingType;
        }

        @Override
        public void onReceivePenSensitivity(int sensitivity) {
        }

        @Override
        public void onReceivePenName(String name) {
        }

        @Override
        public void onReceivePenMac(String mac) {
        }

        @Override
        public void onReceivePenTime(long time) {
        }

        @Override
        public void onReceivePenAutoOffTime(int autoShutDownTime) {
        }

        @Override
        public void onReceivePenAutoPowerOnModel(boolean autoPowerOnFeatureOnOrOff) {
        }

        @Override
        public void onReceivePenBeepModel(boolean beepSoundEnableOrDisable) {
        }

        @Override
        public void onReceivePenEnableLed(boolean ledON) {
        }

        @Override
        public void onReceivePenLedConfig(int config) {
        }

        @Override
        public void onReceivePenDotType(int type) {
        }

        @Override
        public void onReceivePenDataType(byte type) {
        }

        @Override
        public void onReceivePenMcuVersion(String version) {
        }

        @Override
        public void onReceivePenBtFirmware(String version) {
        }

        @Override
        public void onReceivePenCustomer(String customer) {
        }

        @Override
        public void onReceivePenBothCommandData(byte[] packet) {
        }

        @Override
        public void onReceivePenHandwritingColor(int handwritingColor) {
        }

        @Override
        public void onReceivePenBuzzerBuzzes(boolean isSuccess) {
        }

        @Override
        public void onLensOffsetSwitchCallback(boolean isSuccess) {
        }

        @Override
        public void onPenPauseOfflineDataTransferResponse(boolean isSuccess) {
        }

        @Override
        public void onPenContinueOfflineDataTransferResponse(boolean isSuccess) {
        }

        @Override
        public void onPenDeleteOfflineDataResponse(boolean isSuccess) {
        }

        @Override
        public void onPenDotTypeResponse(boolean isSuccess) {
        }

        @Override
        public void onReceiveInvalidReqCode(boolean isSuccess) {
        }

        @Override
        public void onReceiveInvalidSetCode(boolean isSuccess) {
        }

        @Override
        public void onReceiveInvalidCodeReportingRange(byte[] data) {
        }

        @Override
        public void onPenChangeLedColorResponse(boolean isSuccess) {
        }

        @Override
        public void onPenWriteCustomerIDResponse(boolean isSuccess) {
        }

        @Override
        public void onPenBeepSetUpResponse(boolean isSuccess) {
        }

        @Override
        public void onPenFactoryResetSetUpResponse(boolean isSuccess) {
        }

        @Override
        public void onPenSensitivitySetUpResponse(boolean isSuccess) {
        }

        @Override
        public void onPenAutoShutdownSetUpResponse(boolean isSuccess) {
        }

        @Override
        public void onPenAutoPowerOnSetUpResponse(boolean isSuccess) {
        }

        @Override
        public void onPenLedConfigResponse(boolean isSuccess) {
        }

        @Override
        public void onPenNameSetupResponse(boolean isSuccess) {
        }

        @Override
        public void onPenTimetickSetupResponse(boolean isSuccess) {
        }

        @Override
        public void onReceivePenMcuTestCode(String mcuCode, boolean isSuccess, String lbCode) {
        }

        // SDK exceptions end here: no event is posted and connection state is left as it was.
        @Override
        public void onException(BLEException exception) {
        }

        @Override
        public void onWriteCmdResult(int reason) {
        }

        @Override
        public void onStopOfflineDownload(boolean isSuccess) {
        }

        @Override
        public void onStartOfflineDownload(boolean isSuccess) {
        }

        @Override
        public void onReceivePenFlashType(int Flash, int Flash_FW) {
        }
    };
}
