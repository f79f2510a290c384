/*
 * Tests USBCardReaderModule against the simulated USB reader, which setUp attaches before each
 * test and tearDown releases through onActivityDestroy. A connection needs requestPermission, then
 * UsbReader.grant, then an idle of the looper to deliver the result, after which the module
 * reports connected. Reading, sending and parsing are then checked through the bytes that
 * UsbReader feeds in and records.
 */
package com.example.sysplugin;

import android.hardware.usb.UsbDevice;

import com.example.sysplugin.shadows.JsCallback;
import com.example.sysplugin.shadows.UsbReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class USBCardReaderModuleTest {
    private final List<Object> results = new ArrayList<>();
    private final List<Object> cards = new ArrayList<>();
    private final List<Object> data = new ArrayList<>();
    private USBCardReaderModule module;
    private UsbDevice reader;

    @Before
    public void setUp() throws Exception {
        Modules.targetAndroid14();
        module = Modules.load(USBCardReaderModule.class, Modules.activity());
        reader = UsbReader.attach();
    }

    @After
    public void tearDown() {
        module.onActivityDestroy();
    }

    private void connectAfterGrant() throws Exception {
        // requestPermission answers PENDING at once; the connection is made only after the grant
        // is delivered by the idle that follows.
        module.requestPermission(reader.getDeviceId(), results::add);
        UsbReader.grant();
        Modules.idle();
        assertEquals(List.of("PENDING: 等待用户授权"), results);
        assertTrue(module.isConnected());
    }

    @Test
    public void grantConnectsAndDisconnectReleases() throws Exception {
        module.getUSBDevices(results::add);
        // Before the grant the listed reader shows hasPermission false.
        Map<?, ?> device = (Map<?, ?>) ((List<?>) results.remove(0)).get(0);
        assertEquals(reader.getDeviceId(), device.get("deviceId"));
        assertEquals(UsbReader.VENDOR_ID, device.get("vendorId"));
        assertEquals(UsbReader.PRODUCT_ID, device.get("productId"));
        assertEquals(false, device.get("hasPermission"));
        connectAfterGrant();
        module.disconnectDevice(results::add);
        assertFalse(module.isConnected());
        // After disconnect, connectDevice succeeds directly because the permission granted earlier
        // is kept.
        module.connectDevice(reader.getDeviceId(), results::add);
        assertEquals(List.of("PENDING: 等待用户授权", "SUCCESS", "SUCCESS"), results);
        assertTrue(module.isConnected());
    }

    @Test
    public void readsCardsAndDataSendsAndReleasesOnDestroy() throws Exception {
        connectAfterGrant();
        module.setCardReadCallback(cards::add);
        module.setDataCallback(data::add);
        module.startReading(results::add);
        assertTrue(module.isReading());
        // These are ASCII bytes. Data gets their hex text 3132333435363738, and the card is the
        // digits themselves.
        UsbReader.send("12345678".getBytes());
        Modules.waitUntil(() -> cards.size() == 1);
        assertEquals(List.of("12345678"), cards);
        assertEquals(List.of("3132333435363738"), data);
        module.stopReading(results::add);
        assertFalse(module.isReading());
        // Sending still works after stopReading, because only reading stops and the connection
        // stays open.
        module.sendHexData("0A0B", results::add);
        assertArrayEquals(new byte[] {0x0A, 0x0B}, UsbReader.received());
        assertEquals(List.of("PENDING: 等待用户授权", "SUCCESS", "SUCCESS", "SUCCESS"), results);
        module.onActivityDestroy();
        assertFalse(module.isConnected());
    }

    @Test
    public void cardParserWays() throws Exception {
        connectAfterGrant();
        module.setCardReadCallback(new JsCallback(cards::add));
        module.startReading(results::add);
        // All chunks are sent back to back, and each must still produce its own card. Unlike the
        // serial module, the BCD chunk gives "1234" here, and chunks with letters come back as
        // their hex text.
        String[] chunks = {
                "61623132333478",                                     // ASCII digits
                "1234",                                               // hex digits
                "12AB34",                                             // BCD bytes
                "0231323334350331323334353637383930313233343536373839303132", // between markers
                "ABCDEFAB",                                           // hex string
                "1A2B3C4D",                                           // hex string with digits
        };
        for (String chunk : chunks) {
            UsbReader.send(SerialPortManager.hexStrToByteArray(chunk));
        }
        Modules.waitUntil(() -> cards.size() == chunks.length);
        assertEquals(List.of("1234", "1234", "1234", "12345", "ABCDEFAB", "1A2B3C4D"), cards);
    }

    @Test
    public void errorsForUnknownDeviceNoConnectionAndNoManager() throws Exception {
        // Before any requestPermission or connect, stop and disconnect report that the manager is
        // not initialized. After requestPermission, even for the unknown id 99, the later calls
        // report that no device is connected instead.
        module.stopReading(results::add);
        module.disconnectDevice(results::add);
        module.requestPermission(99, results::add);
        module.startReading(results::add);
        module.sendHexData("0A0B", results::add);
        assertEquals(List.of("ERROR: USB刷卡器管理器未初始化", "ERROR: USB刷卡器管理器未初始化",
                "ERROR: 未找到设备ID为 99 的USB设备", "ERROR: USB设备未连接", "ERROR: USB设备未连接"), results);
    }
}
