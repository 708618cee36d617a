/*
 * Sorts File objects so directories come before regular files, and orders everything else by name,
 * ignoring case.
 */
package com.midera.restructureFile.utils;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {
    public int compare(File file1, File file2) {

        if (file1 == file2) {
            return 0;
        }

        if (file1.isDirectory() && file2.isFile()) {
            return -1;
        }

        if (file1.isFile() && file2.isDirectory()) {
            return 1;

        }

        // Reached for two files, two directories, or any pair where one entry is neither a file
        // nor a directory.
        return file1.getName().compareToIgnoreCase(file2.getName());

    } // end of compare
}
