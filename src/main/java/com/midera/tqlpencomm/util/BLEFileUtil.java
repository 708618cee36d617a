package com.midera.tqlpencomm.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Text file helpers for the dot and command logs. mContext is the application context, set by
 * PenCommAgent.GetInstance.
 */
public class BLEFileUtil {
    private static final String TAG = "BLEFileUtil";
    public static Context mContext;

    /**
     * Every line of the file without its line end (CRLF, LF or CR). Never null; a missing file
     * throws.
     */
    public static List<String> readFileToList(String path) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Writes or appends content, creating missing parent folders first.
     */
    public static boolean writeFile(String path, String content, boolean append) throws IOException {
        // The parent folders must exist before the stream opens, because FileOutputStream cannot
        // create missing folders.
        createParent(new File(path));
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // This always returns true. A failure comes only as an IOException.
        return true;
    }

    /**
     * Creates the file (and its folders) if it does not exist yet.
     */
    public static File createFile(String path) throws IOException {
        File file = new File(path);
        createParent(file);
        if (!file.exists()) {
            // A false return means the file appeared in the meantime, and the existing file is
            // still returned.
            file.createNewFile();
        }
        return file;
    }

    /**
     * Appends content as one line to dir/fileName; failures are only logged.
     */
    public static void writeTxtToFile(String content, String dir, String fileName) {
        try {
            // The CRLF ends each call's text as its own line, so readFileToList gives it back as
            // one entry as long as content holds no line break.
            writeFile(new File(dir, fileName).getPath(), content + "\r\n", true);
        } catch (IOException e) {
            BLELogUtil.e(TAG, "writeTxtToFile error: " + e.toString());
        }
    }

    private static void createParent(File file) throws IOException {
        File parent = file.getParentFile();
        // A bare file name has no parent and needs no folder. A parent that already exists is left
        // alone.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
    }
}
