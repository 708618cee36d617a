/*
 * Drives the SDK's firmware update end to end against the simulated pen. setUp links a
 * PenCommAgent to a BlePen of type 8. Each test builds a firmware file from random images with a
 * matching or mismatched MD5 key, starts an update through the agent, and waits on the listener
 * calls that recorder turns into strings. The assertions then read what reached the pen's
 * PenFirmware, the frames BlePen saw and the order of the recorded calls. The random source is
 * seeded, so every run builds the same images.
 */
package com.midera.tqlpencomm.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midera.stubs.pen.BlePen;
import com.midera.stubs.pen.Pen;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.PenLink;
import com.midera.tqlpencomm.listener.OnUpdateFirmwareListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Recorded TQLPenSignal calls as "name arg..." strings; copy-on-write so await can poll and
     * stream them while callbacks append.
     */
    private final List<String> signals = new CopyOnWriteArrayList<>();
    /**
     * Recorded OnUpdateFirmwareListener calls in arrival order; the order checks rely on both the
     * MCU and Bluetooth stages writing to this one list.
     */
    private final List<String> updates = new CopyOnWriteArrayList<>();
    private final Random random = new Random(7);
    private PenCommAgent agent;
    private Pen pen;
    private BlePen ble;

    /**
     * Builds a listener whose every method appends its name and arguments, space-separated, to
     * calls, so updateMcuProgress(100) is stored as "updateMcuProgress 100", the form the contains
     * and startsWith checks match.
     */
    private <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) call.append(' ').append(arg);
                    calls.add(call.toString());
                    return null;
                }));
    }

    /** Main-looper callbacks (the OTA link's) run while waiting. */
    private static void await(BooleanSupplier condition) {
        PenLink.await(20000, condition);
    }

    @Before
    public void setUp() {
        agent = PenCommAgent.GetInstance(RuntimeEnvironment.getApplication());
        agent.setTQLPenSignalListener(recorder(TQLPenSignal.class, signals));
        pen = new Pen();
        // Type 8 is not in BlePen's Bluetooth-only set, so updates here run the MCU stage first;
        // it is set before BlePen and the connection exist.
        pen.penType = 8;
        ble = new BlePen(pen);
        PenLink.connect(agent);
        await(() -> signals.contains("onConnected"));
        // The agent has queried the type-8 pen before any test starts; the Bluetooth-only test
        // queries again after changing the type.
        agent.getPenType();
        await(() -> signals.stream().anyMatch(s -> s.startsWith("onReceivePenMcuTestCode")));
    }

    @After
    public void tearDown() {
        PenLink.disconnect(agent, ble);
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] md5(byte[] mcu, byte[] bt) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(mcu);
        md.update(bt);
        return md.digest();
    }

    /** "TQL", type 0, 11 bytes, BT length, 10 bytes, MCU length (high byte first), MD5, images. */
    private File firmware(byte[] mcu, byte[] bt) throws Exception {
        // Header is 49 bytes: 3 mark + 12 zero + 4 BT length + 10 zero + 4 MCU length + 16 MD5, so
        // 850 and 100 byte images give 999 bytes; ByteBuffer's default order writes each int high
        // byte first.
        ByteBuffer b = ByteBuffer.allocate(49 + mcu.length + bt.length);
        b.put("TQL".getBytes(StandardCharsets.US_ASCII)).put(new byte[12]).putInt(bt.length)
                .put(new byte[10]).putInt(mcu.length).put(md5(mcu, bt)).put(mcu).put(bt);
        File file = folder.newFile("pen.bin");
        Files.write(file.toPath(), b.array());
        return file;
    }

    /**
     * Upper-case two digits per byte, so a 16-byte digest becomes the 32-character key
     * stringKeyUpdateMCUAndBTWith takes.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    private List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        for (String s : updates) if (s.startsWith(prefix)) found.add(s);
        return found;
    }

    @Test
    public void aMatchingFileAndKeyUpdateTheMcuThenTheBluetoothImage() throws Exception {
        byte[] mcu = bytes(850);
        byte[] bt = bytes(100);
        File file = firmware(mcu, bt);
        OnUpdateFirmwareListener listener = recorder(OnUpdateFirmwareListener.class, updates);

        assertEquals(UpdateCode.SUCCESS, agent.stringKeyUpdateMCUAndBTWith(hex(md5(mcu, bt)), file.getPath(), listener));
        // Either outcome ends the wait; the assertions then tell which one came.
        await(() -> updates.contains("updateBTSuccess") || updates.contains("updateBTFail"));

        assertArrayEquals(mcu, pen.firmware.mcuImage);
        assertArrayEquals(bt, pen.firmware.btImage);
        List<String> mcuProgress = calls("updateMcuProgress");
        assertEquals("updateMcuProgress 100", mcuProgress.get(mcuProgress.size() - 1));
        List<String> btProgress = calls("updateBTProgress");
        assertEquals("updateBTProgress 100", btProgress.get(btProgress.size() - 1));
        // MCU success must precede the first Bluetooth progress call, so the stages ran in that
        // order rather than overlapping.
        int mcuDone = updates.indexOf("updateMcuSuccess");
        assertTrue(mcuDone >= 0 && mcuDone < updates.indexOf(btProgress.get(0)));
        assertEquals(List.of("updateBTSuccess"), updates.subList(updates.size() - 1, updates.size()));
    }

    /** Types 0, 1, 3, 18, 23 and 24: the Bluetooth image goes straight over an OTA link, no MCU stage. */
    @Test
    public void aBluetoothOnlyPenTakesTheBluetoothImageAlone() throws Exception {
        pen.penType = 1;
        // The type is asked again so the agent sees type 1 before the update starts.
        agent.getPenType();
        await(() -> signals.contains("onReceivePenTypeInt 1"));
        byte[] mcu = bytes(100);
        byte[] bt = bytes(777);

        assertEquals(UpdateCode.SUCCESS, agent.stringKeyUpdateMCUAndBTWith(hex(md5(mcu, bt)),
                firmware(mcu, bt).getPath(), recorder(OnUpdateFirmwareListener.class, updates)));
        await(() -> updates.contains("updateBTSuccess") || updates.contains("updateBTFail"));

        assertEquals("updateBTSuccess", updates.get(updates.size() - 1));
        assertArrayEquals(bt, pen.firmware.btImage);
        // Nothing went down the MCU path, so its image is still empty.
        assertEquals(0, pen.firmware.mcuImage.length);
    }

    /** A second start on the same tool, as after a failed transfer, sends the whole MCU image again. */
    @Test
    public void aSecondMcuUpdateOnTheSameToolSendsTheImageAgain() throws Exception {
        byte[] mcu = bytes(300);
        File file = firmware(mcu, bytes(100));
        UpdateFirmwareUtil util = agent.updateMCUAndBTWith(recorder(OnUpdateFirmwareListener.class, updates));
        for (int run = 1; run <= 2; run++) {
            // Cleared before each run so the check after it proves this run wrote the whole image,
            // not a copy left by the first run.
            pen.firmware.mcuImage = new byte[0];
            assertEquals(UpdateCode.SUCCESS, util.startNoCheckOTAUpdate(file.getPath()));
            // done copies run for the lambda; the wait counts updateMcuSuccess calls, 1 after the
            // first run and 2 after the second.
            int done = run;
            await(() -> Collections.frequency(updates, "updateMcuSuccess") == done);
            assertArrayEquals(mcu, pen.firmware.mcuImage);
        }
    }

    @Test
    public void aKeyThatDoesNotMatchTheFileIsRefusedAndNothingIsSent() throws Exception {
        byte[] mcu = bytes(300);
        byte[] bt = bytes(100);
        File file = firmware(mcu, bt);
        File key = folder.newFile("pen.tqlotakey");
        // Digest of the images in reverse order, written as 16 raw bytes: a well-formed key that
        // does not match the file.
        byte[] other = md5(bt, mcu);
        Files.write(key.toPath(), other);
        // Command frames seen so far; the count must not grow once the refused update returns.
        int written = ble.written.size();

        assertEquals(UpdateCode.FileKeyError, agent.updateMCUAndBTWith(recorder(OnUpdateFirmwareListener.class, updates),
                file.getPath(), key.getPath()));
        // Leaves time for any frame the refused update might still send to reach BlePen before the
        // count is compared.
        Thread.sleep(300);
        assertEquals(written, ble.written.size());
        assertEquals(0, pen.firmware.mcuImage.length);
    }

    /** Cut short inside its header; a file without the "TQL" mark is a FileVersionError. */
    @Test
    public void aFileThatIsNotAWholeFirmwareFileIsAFileError() throws Exception {
        byte[] mcu = bytes(300);
        byte[] bt = bytes(100);
        File file = firmware(mcu, bt);
        // 40 bytes keep the mark and both lengths but stop 7 bytes into the MD5, which starts at
        // offset 33, and drop both images.
        Files.write(file.toPath(), Arrays.copyOf(Files.readAllBytes(file.toPath()), 40));

        assertEquals(UpdateCode.FileError, agent.stringKeyUpdateMCUAndBTWith(hex(md5(mcu, bt)), file.getPath(),
                recorder(OnUpdateFirmwareListener.class, updates)));
    }
}
