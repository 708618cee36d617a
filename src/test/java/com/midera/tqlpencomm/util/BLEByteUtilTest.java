package com.midera.tqlpencomm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BLEByteUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps only the low 8 bits, so 0xFF becomes -1 and 0x80 becomes -128.
            out[i] = (byte) values[i];
        }
        return out;
    }

    // A record written as WriteLogThread writes it (hex line + CRLF, into a folder that does not
    // exist yet) comes back from readFileToList as one line that readTestData's parse turns into
    // the same bytes.
    @Test
    public void dotLogLineRoundTripsThroughWriteFileAndReadFileToList() throws IOException {
        byte[] record = bytes(0xFE, 0x01, 0x0A, 0x00, 0xFF, 0x80, 0x7F, 0x12, 0xAB, 0x05);
        // The TQL folder does not exist yet, so writeFile has to create it.
        String path = new File(folder.getRoot(), "TQL/log.txt").getPath();
        BLEFileUtil.writeFile(path, BLEByteUtil.bytesToHexString(record) + "\r\n", true);
        // This second write with append set to true must add a line rather than replace the file;
        // lines.size() checks that.
        BLEFileUtil.writeFile(path, BLEByteUtil.bytesToHexString(record) + "\r\n", true);

        List<String> lines = BLEFileUtil.readFileToList(path);
        assertEquals(2, lines.size());
        // The hex text is upper case and space-separated, with no trailing space. The CRLF that
        // was written is not part of the line.
        assertEquals("FE 01 0A 00 FF 80 7F 12 AB 05", lines.get(0));
        String[] tokens = lines.get(1).split(" ");
        byte[] parsed = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            parsed[i] = (byte) Integer.parseInt(tokens[i], 16);
        }
        assertArrayEquals(record, parsed);
    }

    // The pen is told apart by 0xF100 (bytes 00 F1) in a 16-bit service UUID list (AD type 02/03),
    // not by the same bytes elsewhere; a malformed record is refused without an exception.
    @Test
    public void isToneSmartPenLooksForF100InTheServiceUuidList() {
        // A flags AD is followed by a complete 16-bit list (type 03) that holds 180F and F100,
        // then zero padding. The match has to be found past the first AD.
        assertTrue(BLEByteUtil.isToneSmartPen(bytes(0x02, 0x01, 0x06, 0x05, 0x03, 0x0F, 0x18, 0x00, 0xF1, 0, 0)));
        // An incomplete 16-bit list (type 02) counts as well.
        assertTrue(BLEByteUtil.isToneSmartPen(bytes(0x03, 0x02, 0x00, 0xF1)));
        // A 16-bit list that holds only FFF0 is not a match.
        assertFalse(BLEByteUtil.isToneSmartPen(bytes(0x02, 0x01, 0x06, 0x03, 0x03, 0xF0, 0xFF)));
        // The F100 bytes appear here, but only inside manufacturer data (type FF).
        assertFalse(BLEByteUtil.isToneSmartPen(bytes(0x05, 0xFF, 0x00, 0xF1, 0x00, 0xF1)));
        // The length byte 9 runs past the 3 bytes of the record.
        assertFalse(BLEByteUtil.isToneSmartPen(bytes(0x09, 0x03, 0x00)));
        assertFalse(BLEByteUtil.isToneSmartPen(null));
    }

    // A tap (dot-records.py: header_oid3(300, 250), down(500, 10, 1000), then move(1, 0, 0, 11),
    // the pen up with no move before it) reports its pen-up point, not an earlier one.
    @Test
    public void splitUtilKeepsThePenUpPointOfATap() {
        BLELogUtil.isShowLog(false); // android.util.Log needs Robolectric, which this class runs without
        SplitUtil split = new SplitUtil();
        split.getText(bytes(0xFE, 0x01, 0x60, 0x00, 0x01, 0x2C, 0x00, 0x00, 0x03, 0xE8));
        split.getText(bytes(0xFE, 0x02, 0x00, 0x01, 0xF4, 0x0A, 0xE8, 0x03, 0x00, 0x00));

        // The only move record is the pen-up with force 0. X is the header's 300 plus that
        // record's one unit, so this is the up point and not the down point.
        assertEquals(" Counter=11, X=301.0, Y=250.0, Force=0, Angle=0",
                split.getText(bytes(0xFC, 0x08, 0x64, 0x04, 0x04, 0x00, 0x00, 0x00, 0x00, 0x0B)));
    }
}
