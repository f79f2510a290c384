/*
 * Runs SerialPortModule against a real pseudo-terminal pair made by socat, so it needs socat and
 * stty on the machine. The module opens the PORT end while the test reads and writes the device
 * end, which acts as the far side of the cable. Callbacks append to results for plain answers, to
 * data for raw received hex and to cards for parsed card numbers.
 */
package com.example.sysplugin;

import com.example.sysplugin.shadows.JsCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Runs the module on a socat pty pair: the port is linked as /dev/ttyACM9, the device end beside it. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortModuleTest {
    private static final String PORT = "/dev/ttyACM9";

    private final List<Object> results = new ArrayList<>();
    private final List<Object> cards = new ArrayList<>();
    private final List<Object> data = new ArrayList<>();
    private Process socat;
    private File device;
    private SerialPortModule module;

    @Before
    public void setUp() throws Exception {
        // A fresh temporary directory keeps each test's device link separate.
        device = new File(Files.createTempDirectory("serial").toFile(), "device");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + device)
                .inheritIO().start();
        // socat creates the links asynchronously, so the test waits until both exist.
        Modules.waitUntil(() -> new File(PORT).exists() && device.exists());
        module = Modules.load(SerialPortModule.class, Modules.activity());
    }

    @After
    public void tearDown() throws Exception {
        // The module is destroyed before socat stops, so it closes its port while the pty still
        // exists.
        module.onActivityDestroy();
        socat.destroy();
        socat.waitFor(5, TimeUnit.SECONDS);
        // Removes the fixed link so the next setUp can create it again.
        new File(PORT).delete();
    }

    private void open() {
        module.setSerialPortParams(PORT, 9600, results::add);
        module.openSerialPort(results::add);
        assertEquals(List.of("SUCCESS", "SUCCESS"), results);
    }

    private void deviceWrites(String hex) throws IOException {
        // Opens the device end for each write; whatever is written arrives at PORT as received
        // data.
        try (FileOutputStream out = new FileOutputStream(device)) {
            out.write(SerialPortManager.hexStrToByteArray(hex));
        }
    }

    /**
     * The read runs on another thread with a 5-second limit, so a missing reply fails the test
     * instead of blocking it. The loop adds up partial reads until count bytes have arrived.
     */
    private byte[] deviceReads(int count) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = new FileInputStream(device)) {
                byte[] bytes = new byte[count];
                for (int read = 0; read < count; ) {
                    read += in.read(bytes, read, count - read);
                }
                return bytes;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void portOpensAtTheBaudRateAndCloses() throws Exception {
        open();
        // stty prints the port's current speed, which shows that opening the port set 9600.
        Process stty = new ProcessBuilder("stty", "-F", PORT, "speed").start();
        assertEquals("9600", new String(stty.getInputStream().readAllBytes()).trim());
        assertTrue(module.isSerialPortOpen());
        module.closeSerialPort(results::add);
        assertFalse(module.isSerialPortOpen());
    }

    @Test
    public void sendsHexAndCharsetBytes() throws Exception {
        open();
        module.sendHexData("0A0B0C", results::add);
        assertArrayEquals(new byte[] {0x0A, 0x0B, 0x0C}, deviceReads(3));
        module.writeString("测试", "GBK", results::add);
        // Two Chinese characters encode as 4 bytes in GBK, which is why four bytes are read.
        assertArrayEquals("测试".getBytes("GBK"), deviceReads(4));
        assertEquals(List.of("SUCCESS", "SUCCESS", "SUCCESS", "SUCCESS"), results);
    }

    @Test
    public void receivesDataAndCardsUntilCardReadingStops() throws Exception {
        module.setDataCallback(new JsCallback(data::add));
        module.setCardReadCallback(new JsCallback(cards::add));
        open();
        module.openSerialPort(results::add); // opening again keeps the port and its receiver
        // These bytes are ASCII "1234567890" followed by CR LF. The data callback gets the raw
        // chunk as hex, and the card callback gets the digits.
        deviceWrites("313233343536373839300D0A");
        Modules.waitUntil(() -> cards.size() == 1);
        assertEquals(List.of("313233343536373839300D0A"), data);
        assertEquals(List.of("1234567890"), cards);
        module.stopCardReading();
        deviceWrites("31323334");
        Modules.waitUntil(() -> data.size() == 2);
        // After stopCardReading, data still arrives, and this pause gives any late card time to
        // show up before cards is checked.
        Modules.settle(100);
        assertEquals(List.of("1234567890"), cards);
    }

    @Test
    public void findsTheLinkedPort() throws Exception {
        module.getAllDevicesPath(results::add);
        module.getAllDevices(results::add);
        module.getUSBDevices(results::add);
        module.getUSBDeviceInfo(results::add);
        for (Object paths : results.subList(0, 3)) {
            assertTrue(((List<?>) paths).contains(PORT));
        }
        Map<?, ?> info = (Map<?, ?>) ((List<?>) results.get(3)).stream()
                .filter(entry -> PORT.equals(((Map<?, ?>) entry).get("devicePath"))).findFirst().get();
        assertEquals(List.of(true, true, true), List.of(info.get("readable"), info.get("writable"), info.get("available")));
    }

    @Test
    public void cardParserWays() throws Exception {
        module.setCardReadCallback(cards::add);
        open();
        // The BCD way is never reached: with at most ten bytes the hex-digit way sees every digit that
        // BCD would, and already takes four or more.
        String[] chunks = {
                "61623132333478",                                     // ASCII digits
                "1234",                                               // hex digits
                "0A0BABCD",                                           // bytes as decimals
                "0231323334350331323334353637383930313233343536373839303132", // between markers
        };
        // Waiting for each card before writing the next chunk keeps the module from joining two
        // chunks in one read.
        for (String chunk : chunks) {
            deviceWrites(chunk);
            int expected = cards.size() + 1;
            Modules.waitUntil(() -> cards.size() == expected);
        }
        // Results match the chunks in order. For the marker chunk, the digits between 0x02 and
        // 0x03 give "12345", not the longer digit run after the 0x03.
        assertEquals(List.of("1234", "1234", "1011", "12345"), cards);
    }

    @Test
    public void errorsForNoPathMissingDeviceBadHexClosedPortAndEmptyString() throws Exception {
        // setSerialPortParams succeeds even for a missing path; the failure appears only when
        // openSerialPort is called. Sending on the closed port fails, and for "ZZ" only the ERROR
        // prefix is checked. Writing an empty string to an open port fails with 写入失败.
        module.openSerialPort(results::add);
        module.setSerialPortParams("/dev/ttyNOSUCH", 9600, results::add);
        module.openSerialPort(results::add);
        module.sendHexData("0A", results::add);
        module.sendHexData("ZZ", results::add);
        module.setSerialPortParams(PORT, 9600, results::add);
        module.openSerialPort(results::add);
        module.writeString("", "UTF-8", results::add);
        assertEquals(List.of("ERROR: 打开串口失败", "SUCCESS", "ERROR: 打开串口失败", "ERROR: 发送失败"),
                results.subList(0, 4));
        assertTrue(((String) results.get(4)).startsWith("ERROR: "));
        assertEquals(List.of("SUCCESS", "SUCCESS", "ERROR: 写入失败"), results.subList(5, 8));
    }
}
