/*
 * Logs raw pen packets to text files on a background thread. Callers hand packets to addData,
 * which queues them unless they start with 0xE1; run drains the queue through writeFile, which
 * appends each packet as a hex line to a buffer and, once the queue empties or the buffer passes
 * 10000 characters, writes it through writeLogDataToFile to a file named from the pen MAC and the
 * current day. The loop stops when the thread is interrupted or setThreadLive(false) is called.
 */
package com.midera.tqlpencomm.pen;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLEFileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 后台写log的线程
 */
public class WriteLogThread extends Thread {
    /**
     * Only the first ten characters, the yyyy-MM-dd part, reach the file name, so all packets of
     * one day share a file.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Static, so setFilePath on any instance changes the directory for every WriteLogThread; file
     * names are appended directly, so the path must end with a separator.
     */
    private static String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TQL/";

    /**
     * Other threads add through addData while run polls; the concurrent queue needs no extra
     * locking for that.
     */
    private ConcurrentLinkedQueue tempQueue = new ConcurrentLinkedQueue();

    /**
     * Volatile so a call to setThreadLive(false) from another thread is seen by the loop condition
     * in run.
     */
    private volatile boolean isThreadLive = true;

    StringBuffer sb = new StringBuffer();

    private int spinCount;
    private String fileName;
    private String fileNameCache;

    public boolean isThreadLive() {
        return isThreadLive;
    }

    public void setThreadLive(boolean isThreadLive) {
        this.isThreadLive = isThreadLive;
    }

    /**
     * Only a non-empty packet starting with 0xE1 is dropped; null and empty arrays pass the check
     * and are queued as they are.
     */
    public void addData(byte[] data, boolean isOnline) {
        // 以0xE1开头的数据不写log
        if (data!=null && data.length>0 && data[0]==(byte)0xE1) {
            return;
        }
        DataLog dataLog = new DataLog(data, isOnline);
        tempQueue.add(dataLog);

    }

    public void setFilePath(String filePath) {
        path = filePath;
    }

    /**
     * Drains the queue into the log buffer: immediately while more than 5 entries
     * are queued, otherwise once the counter passes 30.
     */
    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted() && isThreadLive) {
                // The inner loop never sleeps while entries remain, so the spin count climbs on
                // back-to-back passes rather than over time.
                while (!tempQueue.isEmpty()) {
                    if (tempQueue.size() > 5) {
                        writeFile();
                        continue;
                    }

                    // With 5 or fewer entries queued, the counter must pass 30 before the next
                    // write. Because writeFile resets it to -10, that takes 41 spins after a write.
                    spinCount++;
                    if (spinCount > 30) {
                        writeFile();
                    }
                }
                // Once the queue is empty the thread waits a second before looking again.
                Thread.sleep(1000);
            }
            // After the loop ends the thread waits 10 seconds before run returns; an interrupt
            // during either sleep goes to the catch and ends run.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void writeFile() {
        spinCount = -10;
        // poll cannot return null here: writeFile runs only while the queue is non-empty, and no
        // other code in the class removes entries.
        DataLog dataLog = (DataLog) tempQueue.poll();
        sb.append(BLEByteUtil.bytesToHexString(dataLog.data) + "\r\n");
        // The whole buffer goes to one file chosen by the last polled entry's isOnline flag, so
        // online and offline lines buffered together land in the same file.
        if (tempQueue.isEmpty() || sb.length() > 10000) {
            // The buffer is cleared only after a successful write; on failure it is kept, and the
            // next writeFile appends to it and tries again.
            if (writeLogDataToFile(sb.toString(), dataLog.isOnline)) {
                sb = new StringBuffer();
                if (BLEFileUtil.mContext != null) {
                    // fileName was just set by writeLogDataToFile; the broadcast asks the media
                    // scanner to index that file.
                    BLEFileUtil.mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path + fileName))));
                }
            }
        }
    }

    private boolean writeLogDataToFile(String data, boolean isOnline) {
        if (BLEFileUtil.mContext != null && fileNameCache == null) {
            fileNameCache = BLEFileUtil.mContext.getExternalFilesDir("journal").getAbsolutePath() + "/TQL/";
        }
        // Without a context nothing is written and false is returned, so the buffer keeps its
        // lines.
        if (BLEFileUtil.mContext == null) {
            return false;
        }
        // Without WRITE_EXTERNAL_STORAGE granted, the method returns false and nothing is written.
        int permission = BLEFileUtil.mContext.getPackageManager()
                .checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
                        BLEFileUtil.mContext.getPackageName());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            String macId;
            // The MAC has its colons removed and keeps its last four characters in upper case; a
            // non-empty MAC needs at least four characters left or substring throws. Without a MAC
            // the prefix is "null".
            if (!TextUtils.isEmpty(PenStatus.GetInstance().mPenMac)) {
                macId = PenStatus.GetInstance().mPenMac.replace(":", "");
                macId = macId.substring(macId.length() - 4, macId.length());
                macId = macId.toUpperCase();
            } else {
                macId = "null";
            }

            // Name = four MAC characters + yyyy-MM-dd + suffix, giving one online and one offline
            // file per pen per day.
            fileName = macId + format.format(new Date(System.currentTimeMillis())).substring(0, 10);
            if (isOnline) {
                fileName += "dataOnline.txt";
            } else {
                fileName += "dataOffline.txt";
            }

            boolean isSuccess = false;
            // Checked before writing so the catch can tell a file this call created from one that
            // was already there.
            boolean existed = new File(path + fileName).exists();
            try {
                isSuccess = BLEFileUtil.writeFile(path + fileName, data, true);
            } catch (Exception e) {
                // If writing throws, a file that this write created is deleted and false is
                // returned, so the buffer is kept for the next attempt; an earlier file stays.
                File file = new File(path + fileName);
                if (!existed && file.exists() && file.isFile()) {
                    file.delete();
                }
            }
            return isSuccess;
        }
        return false;
    }

    static class DataLog {
        public byte[] data;
        public boolean isOnline;

        public DataLog(byte[] data, boolean isOnline) {
            this.data = data;
            this.isOnline = isOnline;
        }
    }

}
