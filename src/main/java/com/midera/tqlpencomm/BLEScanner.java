package com.midera.tqlpencomm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLELogUtil;

/**
 * BLE scan for API 21 and above. Only pens pass (BLEByteUtil.isToneSmartPen on the scan record),
 * and when the timeout runs out the scan stops and onScanFailed reports it. The timeout is posted
 * on the main looper before the agent posts its own, so it fires first.
 */
public class BLEScanner {
    private static final String TAG = "BLEScanner";
    private int timeout;
    private OnBLEScanListener onBLEScanListener;
    private BluetoothLeScanner scanner;
    /**
     * The timeout runs on the main thread whichever thread started the scan.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface OnBLEScanListener {
        void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanFailed(BLEException bleException);
    }

    public BLEScanner(int timeout, OnBLEScanListener onBLEScanListener) {
        this.timeout = timeout;
        this.onBLEScanListener = onBLEScanListener;
    }

    public void setOnBLEScanListener(OnBLEScanListener onBLEScanListener) {
        this.onBLEScanListener = onBLEScanListener;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * A scan already running is stopped first, so a new call restarts it with a fresh timeout.
     */
    public void startScan() {
        stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            // This failure is reported synchronously and no timeout is posted.
            reportFailure(new BLEException("扫描失败: no BluetoothLeScanner"));
            return;
        }
        scanner.startScan(scanCallback);
        // The timeout is in milliseconds.
        handler.postDelayed(timeoutRunnable, timeout);
    }

    public void stopScan() {
        // The pending timeout is removed even when no scan is running, so a stale timeout never
        // reports after a stop.
        handler.removeCallbacks(timeoutRunnable);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private void reportFailure(BLEException e) {
        BLELogUtil.e(TAG, "onScanFailed " + e.getMessage());
        if (onBLEScanListener != null) {
            onBLEScanListener.onScanFailed(e);
        }
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The scan is stopped before the failure is reported, so the listener may call
            // startScan again from onScanFailed.
            stopScan();
            reportFailure(new BLEException("扫描超时"));
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result without a scan record is passed on as null.
            byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            if (onBLEScanListener != null && BLEByteUtil.isToneSmartPen(scanRecord)) {
                onBLEScanListener.onScanResult(result.getDevice(), result.getRssi(), scanRecord);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The timeout is removed so that a failed scan is not reported a second time as a
            // timeout.
            handler.removeCallbacks(timeoutRunnable);
            reportFailure(new BLEException("扫描失败 errorCode=" + errorCode));
        }
    };
}
