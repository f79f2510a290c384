/*
 * Tests CardReaderModule against a simulated USB reader: UsbReader attaches the device, grants
 * permission, feeds bytes and records what the module writes. Each callback's result map is
 * appended to results, and the helpers read one key across a range of those results.
 * targetAndroid14 runs before load so that receiver registration must state an export flag.
 */
package com.example.sysplugin;

import com.example.sysplugin.shadows.JsCallback;
import com.example.sysplugin.shadows.UsbReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CardReaderModuleTest {
    /**
     * The joining test splits this frame at byte 3 of its eight bytes.
     */
    private static final byte[] CARD_FRAME = SerialPortManager.hexStrToByteArray("0201040012D68746");

    private final List<Object> results = new ArrayList<>();
    private CardReaderModule module;

    @Before
    public void setUp() throws Exception {
        Modules.targetAndroid14();
        module = Modules.load(CardReaderModule.class, Modules.activity());
    }

    @After
    public void tearDown() {
        // Closes after every test, including the error test that never opened a reader.
        module.closeCardReader(result -> { });
    }

    /**
     * The order matters: the reader is attached before init, and grant comes only after open has
     * asked for permission. Open answers twice through the same callback, first "请授权USB权限" and
     * then the opened message, which is why three results are awaited.
     */
    private void openAfterGrant() throws Exception {
        UsbReader.attach();
        module.initCardReader(results::add);
        module.openCardReader(new JsCallback(results::add));
        UsbReader.grant();
        Modules.waitUntil(() -> results.size() == 3);
        assertEquals(List.of("初始化成功", "请授权USB权限", "读卡器已打开，等待刷卡（自动读取）"), messages(0, 3));
        assertEquals(List.of(0, 0, 0), field("code", 0, 3));
    }

    @Test
    public void grantedReaderReportsACardAndCloses() throws Exception {
        openAfterGrant();
        UsbReader.send(CARD_FRAME);
        Modules.waitUntil(() -> results.size() == 4);
        Map<?, ?> card = (Map<?, ?>) results.get(3);
        assertEquals(0, card.get("code"));
        assertEquals("1234567", card.get("cardNumber"));
        assertEquals("0012D687", card.get("hexCardNumber"));
        module.closeCardReader(results::add);
        assertEquals(List.of("读卡器已关闭"), messages(4, 5));
    }

    /**
     * Four sends but only two cards. The two halves of one frame are joined into one card. The
     * frame with a changed last byte is rejected. The FFFF noise before a frame is skipped.
     */
    @Test
    public void framesAreJoinedCheckedAndFoundAfterNoise() throws Exception {
        openAfterGrant();
        UsbReader.send(Arrays.copyOfRange(CARD_FRAME, 0, 3));
        UsbReader.send(Arrays.copyOfRange(CARD_FRAME, 3, 8));
        UsbReader.send(SerialPortManager.hexStrToByteArray("0201040012D68747"));
        UsbReader.send(SerialPortManager.hexStrToByteArray("FFFF020104000000FFFA"));
        Modules.waitUntil(() -> results.size() == 5);
        // Gives the rejected frame time to show up as an extra card if it were wrongly accepted.
        Modules.settle(300);
        assertEquals(List.of("1234567", "255"), field("cardNumber", 3, results.size()));
    }

    @Test
    public void setOutputFormatWritesTheCommandWithItsBccAndTakesTheReplyFromTheReader() throws Exception {
        openAfterGrant();
        // The reply is queued before the call because the module reads it while handling
        // setOutputFormat.
        UsbReader.answerWith(SerialPortManager.hexStrToByteArray("02020002"));
        module.setOutputFormat(1, 2, 3, 4, results::add);
        assertArrayEquals(SerialPortManager.hexStrToByteArray("0202040102030402"), UsbReader.received());
        assertEquals(List.of("输出格式设置成功"), messages(3, 4));
    }

    /**
     * No reader is attached here, so init succeeds but the open that follows finds nothing.
     * setOutputFormat needs an opened reader. Only init gives code 0.
     */
    @Test
    public void errorsBeforeInitWithoutReaderAndWhenClosed() throws Exception {
        module.openCardReader(results::add);
        module.initCardReader(results::add);
        module.openCardReader(results::add);
        module.setOutputFormat(1, 2, 3, 4, results::add);
        assertEquals(List.of("请先初始化读卡器", "初始化成功", "未找到读卡器设备", "请先打开读卡器"), messages(0, 4));
        assertEquals(List.of(-1, 0, -1, -1), field("code", 0, 4));
    }

    private List<Object> messages(int from, int to) {
        return field("msg", from, to);
    }

    /**
     * Each result must be a Map; any other value throws ClassCastException.
     */
    private List<Object> field(String key, int from, int to) {
        List<Object> values = new ArrayList<>();
        for (Object result : results.subList(from, to)) {
            values.add(((Map<?, ?>) result).get(key));
        }
        return values;
    }
}
