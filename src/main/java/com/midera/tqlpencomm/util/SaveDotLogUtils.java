/*
 * Collects text log lines in memory in one process-wide instance and writes them on demand to a
 * text file under the external storage directory. Callers append lines with addLog and later call
 * exportLog, which reports through an ExportLogListener. It reports an error at once when nothing
 * is buffered; otherwise it reports start, then end or error, from a one-thread background
 * executor. The write runs only when BLEFileUtil holds a context and the write-external-storage
 * permission is granted.
 */
package com.midera.tqlpencomm.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.midera.tqlpencomm.listener.ExportLogListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SaveDotLogUtils {
    private StringBuffer mStringBuffer = new StringBuffer();
    private static SaveDotLogUtils saveBTLogUtils = null;
    private static String TAG = "SaveBTLogUtils";
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //设置日期格式
    /**
     * Builds the timestamp part of the default file name, with no separators inside the date or
     * inside the time.
     */
    private static SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");   //设置日期格式
    /**
     * Resolved once when the class loads; every export writes below this folder.
     */
    private static final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TQL/BtLog/";
    private String fileName;

    /**
     * Affects the next export; once exportLog generates a default name it stays in place for later
     * exports until replaced here.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Lazily creates the shared instance with double-checked locking on the TAG string, so callers
     * anywhere share one buffer and one file name.
     */
    public static SaveDotLogUtils getInstance() {
        if (saveBTLogUtils == null) {
            synchronized (TAG) {
                if (saveBTLogUtils == null) {
                    saveBTLogUtils = new SaveDotLogUtils();
                }
            }
        }
        return saveBTLogUtils;
    }

    /**
     * Each entry ends with CRLF, so the exported file holds one line per call.
     */
    public void addLog(String str) {
        mStringBuffer.append(str + "\r\n");
    }

    private ExportLogListener mExportLogListener;

    /**
     * The given listener replaces any earlier one, so callbacks from a pending export go to the
     * newest listener.
     */
    public void exportLog(ExportLogListener exportLogListener) {
        mExportLogListener = exportLogListener;
        if (mStringBuffer == null || mStringBuffer.length() <= 0) {
            if (mExportLogListener != null) {
                mExportLogListener.exportLogError("没有日志");
            }
            return;
        }

        if (fileName == null) {
            fileName = "BtLog" + nameFormat.format(new Date(System.currentTimeMillis())) + ".txt";
        }
        if (mStringBuffer.length() != 0) {
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    if (mExportLogListener != null) {
                        mExportLogListener.exportLogStart();
                    }
                    // Only the lines written are cleared; lines added meanwhile stay for the next
                    // export. A failed write ends in exportLogError.
                    String log = mStringBuffer.toString();
                    if (writeLogDataToFile(log)) {
                        mStringBuffer.delete(0, log.length());
                        if (mExportLogListener != null) {
                            mExportLogListener.exportLogEnd();
                        }
                    } else if (mExportLogListener != null) {
                        mExportLogListener.exportLogError("日志写入失败");
                    }
                }
            });
        } else {
            if (mExportLogListener != null) {
                mExportLogListener.exportLogError("没有日志");
            }
        }
    }

    /**
     * Returns false when BLEFileUtil has no context, when the permission is missing or when
     * writeFile throws IOException; otherwise returns writeFile's own result.
     */
    private boolean writeLogDataToFile(String logStr) {
        //首先判断permission
        if (BLEFileUtil.mContext == null)
            return false;
        boolean granted = PackageManager.PERMISSION_GRANTED == BLEFileUtil.mContext.getPackageManager()
                .checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, BLEFileUtil.mContext.getPackageName());
        boolean result = false;
        if (granted) {
            try {
                result = BLEFileUtil.writeFile(path + fileName, logStr, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * A single worker thread, so exports queued by repeated calls run one after another in call
     * order.
     */
    public ExecutorService executors = Executors.newFixedThreadPool(1);


}
