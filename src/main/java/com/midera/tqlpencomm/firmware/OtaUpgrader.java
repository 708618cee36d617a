package com.midera.tqlpencomm.firmware;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.midera.tqlpencomm.firmware.controller.Device;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 蓝牙固件升级: reads the image in filePath and hands the transfer on to a controller.Device (its
 * header gives the GATT layout). onProgress(100, percent) follows each chunk the pen acknowledges;
 * onFinish(0) on success, onFinish(1) when the file can not be read, the address is not valid or
 * the transfer fails.
 */
public class OtaUpgrader {

    public interface Callback {
        void onFinish(int result);

        void onProgress(int total, int current);
    }

    private final Context context;
    private final String address;
    private final String filePath;
    private final Callback callback;

    public OtaUpgrader(Context context, String address, String filePath, Callback callback) {
        this.context = context;
        this.address = address;
        this.filePath = filePath;
        this.callback = callback;
    }

    public void start() {
        final byte[] image;
        File file = new File(filePath);
        // The whole image is read into memory, sized from file.length(); a missing or short file
        // ends here with onFinish(1).
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            image = new byte[(int) file.length()];
            in.readFully(image);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFinish(1);
            return;
        }
        // The file is read before the address is checked, so a bad file is reported first; both
        // cases give the same code 1.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            callback.onFinish(1);
            return;
        }
        // scanRecord and rssi are not used for the transfer, so null and 0 are passed.
        Device device = new Device(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), null, 0);
        device.setCallback(new Device.Callback() {
            @Override
            public void onConnected(Device device) {
            }

            @Override
            public void onDisconnected(Device device) {
            }

            @Override
            public void onServicesDiscovered(Device device) {
                // The transfer starts only after discovery, since each write looks up the service
                // and characteristic on the GATT.
                device.startOta(image);
            }

            @Override
            public void onOtaStateChanged(Device device, int state) {
                // Device states map as follows: 2 gives progress, 1 (success) gives onFinish(0),
                // and 0 (failure) gives onFinish(1).
                if (state == 2)
                    callback.onProgress(100, device.getOtaProgress());
                else
                    callback.onFinish(state == 1 ? 0 : 1);
            }
        });
        // All Device callbacks, and so this Callback, run on the main looper.
        device.connect(context);
    }
}
