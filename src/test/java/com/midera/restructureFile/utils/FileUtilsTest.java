/*
 * Checks the size filter of the restructureFile FileUtils.getFileList on a temporary folder. It
 * expects the listing to drop hidden names and names starting with "com.", and to always keep the
 * sub-folder. With the flag true only files of at least the limit stay; with false only files up
 * to it.
 */
package com.midera.restructureFile.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void write(String name, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name))) {
            out.write(new byte[size]);
        }
    }

    /**
     * Sorted names, so the assertions do not depend on the order of the listing.
     */
    private List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void getFileListDropsHiddenAndComEntriesAndFiltersBySizeBothWays() throws IOException {
        write("small.txt", 10);
        write("limit.txt", 100);
        write("big.txt", 1000);
        write(".hidden.txt", 1000);
        write("com.example.txt", 1000);
        new File(folder.getRoot(), "logs").mkdir();
        String path = folder.getRoot().getPath();

        // With limit 100 the 100-byte file counts on both sides: big.txt and limit.txt pass with
        // true, and limit.txt and small.txt pass with false.
        assertEquals(List.of("big.txt", "limit.txt", "logs"), names(FileUtils.getFileList(path, null, true, 100)));
        assertEquals(List.of("limit.txt", "logs", "small.txt"), names(FileUtils.getFileList(path, null, false, 100)));
    }
}
