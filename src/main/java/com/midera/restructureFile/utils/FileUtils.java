/*
 * Lists a directory's entries, drops hidden-prefixed names, filters regular files by size, and
 * formats byte counts for display. getFileList builds on getFileListByDirPath and uses
 * getFileLength to get each size; getFileLength relies on isFile and returns -1 for anything that
 * is not an existing regular file.
 */
package com.midera.restructureFile.utils;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileUtils {

    public static List<File> getFileListByDirPath(String path, FileFilter filter) {

        File directory = new File(path);
        File[] files = directory.listFiles(filter);
        List<File> result = new ArrayList<File>();

       // listFiles returns null when the path is not a readable directory, so that case gives an
       // empty list instead of null.
       if (files==null){
           return new ArrayList<>();
       }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.getName().startsWith(".") || file.getName().startsWith("com."))
                continue;
            result.add(files[i]);
        } // end of for

        return result;
    }

    public static String cutLastSegmentOfPath(String path) {

        // 因為為POSIX的path分割點為後方，故使用lastIndexOf來取得分割點

        int indexOfLastSlash = path.lastIndexOf("/");

        // The path must contain "/": "/a/b/c" gives "/a/b", but a path with no slash makes
        // substring(0, -1) throw.
        return path.substring(0, indexOfLastSlash);
    }


    /**
     * size in byte
     */
    public static String getReadableFileSize(long size) {

        if (size <= 0) return "0";

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};

        // This takes the floor of log base 1024 to pick the unit. For example, 5000 bytes gives
        // 1.23, so the index is 1; 5000 / 1024 = 4.88, which the "#" pattern rounds to "5 KB".
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024));

        DecimalFormat df = new DecimalFormat("#");

        return df.format(size / Math.pow(1024, unitIndex)) + " " + units[unitIndex];

    } // end of getReadableFileSize


    /**
     * size in byte
     */
    public static long getFileLength(File file) {


        if (!isFile(file)) return -1;

        return file.length();

    } // end of getFileLength


    public static boolean isFile(File file) {

        if (file == null) {

            return false;
        }

        if (!file.exists()) {

            return false;
        }


        if (!file.isFile()) {

            return false;
        }

        return true;
    } // end of isFile


    public static List<File> getFileList(String path, FileFilter filter, boolean isFilterSmallFileIncluding, long conditionInByte) {

        List<File> result = FileUtils.getFileListByDirPath(path, filter);

        Iterator<File> it = result.iterator(); // for 可以安全的進行 removeItem，非 for 使用 ArrayList 的 removeItem 會進行優化

        while (it.hasNext()) {

            File file = it.next();

            // Directories stay in the list unchecked. With the flag set, files smaller than
            // conditionInByte are removed; otherwise files larger than it are removed. A size
            // equal to the bound is kept in both modes.
            if (!file.isFile()) continue;

            long fileSize = FileUtils.getFileLength(file);

            if (isFilterSmallFileIncluding) {

                if (fileSize < conditionInByte) {

                    it.remove();
                }
            } else {

                if (fileSize > conditionInByte) {

                    it.remove();
                }
            }

            // files 的換算預設為 Byte

        }


        return result;
    }

}
