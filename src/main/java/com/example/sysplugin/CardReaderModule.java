/*
 * Lets uni-app JavaScript open a USB serial card reader, receive card numbers as cards are
 * presented, send an output-format command and close the reader again. initCardReader must run
 * first to get the UsbManager and register the permission receiver. openCardReader then either
 * opens the first found device's first port or asks for USB permission, in which case the
 * broadcast receiver opens the port once permission is granted. Both paths start a background
 * thread that reads the port, cuts frames that begin with STX, checks their XOR byte and posts
 * results to the main thread through the kept-alive readCallback. setOutputFormat shares the port
 * with that thread through portLock, and closeCardReader nulls the port, which ends the read loop.
 */
package com.example.sysplugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class CardReaderModule extends UniModule {
    private static final String TAG = "CardReaderModule";
    /**
     * The PendingIntent built in initPermissionIntent and the receiver's filter both use this
     * action, so they must stay equal or the grant broadcast is never seen.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.cardreader.USB_PERMISSION";

    // 硬件参数
    private static final int BAUD_RATE = 9600;
    private static final int DATA_BITS = 8;
    private static final int STOP_BITS = 1;
    private static final int PARITY = UsbSerialPort.PARITY_NONE;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    /**
     * The read loop waits for six bytes from STX before reading the length byte, and verifyBCC
     * rejects anything shorter, so frames whose length byte is 0 or 1 are dropped.
     */
    private static final int MIN_FRAME_LENGTH = 6; // 最短有效帧长度

    // 核心对象
    private UsbManager usbManager;
    /**
     * Shared by the JS methods and the read thread; the read loop ends once this becomes null or
     * closed.
     */
    private UsbSerialPort serialPort;
    private PendingIntent permissionIntent;
    private BroadcastReceiver usbPermissionReceiver;
    /**
     * Set by openCardReader and kept alive so it can fire once per event: the permission outcome,
     * the open, each card and read errors. Cleared on close and on a failed open.
     */
    private UniJSCallback readCallback;
    private Handler mainHandler; // 主线程Handler
    // 读卡线程与设置指令轮流读串口；公平锁让等待的指令在读卡线程这次读完后先用
    private final ReentrantLock portLock = new ReentrantLock(true);
    
    // 最近一次读取到的卡数据字节数组
    private byte[] cardDataBytes;

    // 初始化SDK+注册权限接收器（非阻塞UI）
    @UniJSMethod(uiThread = false)
    public void initCardReader(UniJSCallback callback) {
        if (mUniSDKInstance == null) {
            callback.invoke(getErrorResult("上下文为空"));
            return;
        }

        Context context = mUniSDKInstance.getContext();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        // Registers the receiver only on the first call, or again after closeCardReader has
        // cleared permissionIntent.
        initPermissionIntent(context);

        callback.invoke(getSuccessResult("初始化成功"));
    }

    // 初始化权限相关对象（已初始化时直接返回）
    private void initPermissionIntent(Context context) {
        // This null check makes repeated initCardReader calls reuse one receiver instead of
        // registering another.
        if (permissionIntent != null) {
            return; // 已经初始化过了
        }

        // 初始化USB权限接收器
        usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // The grant extra defaults to false, so a broadcast without it counts as a
                        // denial.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                Log.d(TAG, "USB权限已授予: " + device.getDeviceName());
                                openSerialPortAfterPermission(device);
                            }
                        } else {
                            Log.e(TAG, "USB权限被拒绝: " + (device != null ? device.getDeviceName() : "null"));
                            if (readCallback != null) {
                                callbackToUniAppError("USB权限被拒绝");
                            }
                        }
                    }
                }
            }
        };

        // 注册广播接收器（Android 13+ 须声明是否导出，只收本应用的权限广播）
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbPermissionReceiver, filter);
        }

        // 创建PendingIntent，Android 12+ 附加FLAG_MUTABLE
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // FLAG_MUTABLE was added on Android 12, and those versions require a PendingIntent to
            // declare whether it is mutable. The system fills the device and the grant into the
            // intent only when it is. A mutable intent must name its package from Android 14 on.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        
        permissionIntent = PendingIntent.getBroadcast(context, 0, 
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
    }

    // 权限获取后重试打开串口
    private void openSerialPortAfterPermission(UsbDevice device) {
        if (usbManager == null || device == null) {
            callbackToUniAppError("参数错误：usbManager或device为空");
            return;
        }

        try {
            // 查找串口驱动
            List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
            UsbSerialDriver driver = null;
            for (UsbSerialDriver d : drivers) {
                if (d.getDevice().getDeviceId() == device.getDeviceId()) {
                    driver = d;
                    break;
                }
            }
            if (driver == null) {
                callbackToUniAppError("未找到对应的串口驱动");
                return;
            }

            // 打开串口
            serialPort = driver.getPorts().get(0);
            UsbDeviceConnection connection = usbManager.openDevice(device);
            serialPort.open(connection);
            serialPort.setParameters(BAUD_RATE, DATA_BITS, STOP_BITS, PARITY);

            // 启动读卡线程
            new Thread(this::readCardData).start();
            // Results go through readCallback because the JS call that made the request has
            // already returned.
            if (readCallback != null) {
                callbackToUniApp("读卡器已打开，等待刷卡（自动读取）", true);
            }
        } catch (IOException e) {
            callbackToUniAppError("打开串口失败：" + e.getMessage());
        }
    }

    // 打开读卡器
    @UniJSMethod(uiThread = false)
    public void openCardReader(UniJSCallback callback) {
        if (usbManager == null) {
            callback.invoke(getErrorResult("请先初始化读卡器"));
            return;
        }

        // 查找设备
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (drivers.isEmpty()) {
            callback.invoke(getErrorResult("未找到读卡器设备"));
            return;
        }
        UsbSerialDriver driver = drivers.get(0);
        UsbDevice device = driver.getDevice();

        // 保存回调
        this.readCallback = callback;

        // 权限处理
        if (!usbManager.hasPermission(device)) {
            if (permissionIntent == null) {
                // After closeCardReader both the intent and the receiver are gone; this registers
                // them again.
                initPermissionIntent(mUniSDKInstance.getContext());
            }
            if (permissionIntent != null) {
                usbManager.requestPermission(device, permissionIntent);
                // A success result here only means the request was made. The real outcome comes
                // later through readCallback, so the callback is kept alive.
                callback.invokeAndKeepAlive(getSuccessResult("请授权USB权限"));
            } else {
                callback.invoke(getErrorResult("初始化权限请求失败"));
                this.readCallback = null;
            }
            return;
        }

        // 打开串口
        try {
            serialPort = driver.getPorts().get(0);
            UsbDeviceConnection connection = usbManager.openDevice(device);
            serialPort.open(connection);
            serialPort.setParameters(BAUD_RATE, DATA_BITS, STOP_BITS, PARITY);

            // 启动读卡线程
            new Thread(this::readCardData).start();
            callback.invokeAndKeepAlive(getSuccessResult("读卡器已打开，等待刷卡（自动读取）"));
        } catch (IOException e) {
            callback.invoke(getErrorResult("打开串口失败：" + e.getMessage()));
            this.readCallback = null;
        }
    }

    // 持续读取卡数据，按帧解析
    private void readCardData() {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();

        try {
            // The loop runs until another thread closes the port or sets it to null. Each read
            // waits up to one second, so the thread notices the close soon after. The port is
            // taken once per pass, so a close in between ends the read with an IOException.
            UsbSerialPort port;
            while ((port = serialPort) != null && port.isOpen()) {
                int len;
                portLock.lock();
                try {
                    len = port.read(buffer, 1000);
                } finally {
                    portLock.unlock();
                }
                // A zero return is the one-second timeout with no data, so the loop simply reads
                // again.
                if (len <= 0) {
                    continue;
                }

                // 1. 追加接收数据到帧缓冲区
                frameBuffer.write(buffer, 0, len);
                // temp holds every byte not yet consumed, so a frame split over several reads is
                // joined here.
                byte[] temp = frameBuffer.toByteArray();

                // 2. 匹配STX，无STX时丢弃已缓存数据
                int stxIndex = findStxIndex(temp);
                if (stxIndex == -1) {
                    frameBuffer.reset();
                    continue;
                }

                // 3. 截取STX开始的有效数据（去掉STX之前的无效字节）
                byte[] validTemp = Arrays.copyOfRange(temp, stxIndex, temp.length);
                // Bytes before STX stay in frameBuffer while waiting; they are dropped once a full
                // frame is cut in step 8.
                if (validTemp.length < MIN_FRAME_LENGTH) {
                    continue; // 暂时不足长度，等待后续数据
                }

                // 4. 计算帧长度：3字节帧头 + Len字节数据 + 1字节BCC
                int frameDataLen = validTemp[2] & 0xFF;
                int totalFrameLen = 3 + frameDataLen + 1;
                if (validTemp.length < totalFrameLen) {
                    continue; // 数据不足一帧，等待后续分包
                }

                // 5. 提取完整帧并验证BCC
                byte[] frame = Arrays.copyOfRange(validTemp, 0, totalFrameLen);
                // A frame whose BCC fails is not reported but is still removed in step 8, so
                // parsing moves on to the next STX.
                if (verifyBCC(frame)) {
                    // 6. 提取卡数据字节并保存为成员变量
                    cardDataBytes = Arrays.copyOfRange(frame, 3, 3 + frameDataLen);
                    
                    // 7. 解析卡数据并回调给uni-app（返回十进制卡号）
                    String cardNo = parseHexToDecimal(cardDataBytes);
                    // parseHexToDecimal returns "" for fewer than four data bytes or a value too
                    // large for a long, so such cards produce no callback.
                    if (cardNo != null && !cardNo.isEmpty()) {
                        callbackToUniApp(cardNo);
                    }
                }

                // 8. 移除已处理的帧，保留剩余数据
                frameBuffer.reset();
                if (validTemp.length > totalFrameLen) {
                    frameBuffer.write(Arrays.copyOfRange(validTemp, totalFrameLen, validTemp.length));
                }
            }
        } catch (IOException e) {
            // An IOException ends this thread; reading only resumes after a new openCardReader.
            callbackToUniAppError("读取失败：" + e.getMessage());
        }
    }

    // 设置输出格式（可选）
    @UniJSMethod(uiThread = false)
    public void setOutputFormat(int data1, int data2, int data3, int data4, UniJSCallback callback) {
        if (serialPort == null || !serialPort.isOpen()) {
            callback.invoke(getErrorResult("请先打开读卡器"));
            return;
        }

        // 构建指令
        byte[] cmd = new byte[7];
        cmd[0] = STX;
        cmd[1] = 0x02;
        cmd[2] = 0x04;
        cmd[3] = (byte) data1;
        cmd[4] = (byte) data2;
        cmd[5] = (byte) data3;
        cmd[6] = (byte) data4;

        // 计算BCC
        byte bcc = 0;
        // Starting at index 1 skips STX, as verifyBCC does. Example: with all four data values 0,
        // bcc = 0x02 ^ 0x04 = 0x06.
        for (int i = 1; i < cmd.length; i++) {
            bcc ^= cmd[i];
        }
        byte[] fullCmd = new byte[cmd.length + 1];
        System.arraycopy(cmd, 0, fullCmd, 0, cmd.length);
        fullCmd[cmd.length] = bcc;

        // 发送并处理响应（持锁，应答不会被读卡线程读走）
        portLock.lock();
        try {
            serialPort.write(fullCmd, 1000);
            byte[] response = new byte[1024];
            // There is one read of up to one second: the reply must arrive within it, and its
            // first three bytes decide success. Any other reply is returned as raw hex.
            int len = serialPort.read(response, 1000);
            if (len > 0) {
                if (response[0] == STX && response[1] == 0x02 && response[2] == 0x00) {
                    callback.invoke(getSuccessResult("输出格式设置成功"));
                } else {
                    callback.invoke(getErrorResult("设置失败：响应码=" + bytesToHexString(Arrays.copyOfRange(response, 0, len))));
                }
            } else {
                callback.invoke(getErrorResult("设置失败：无响应"));
            }
        } catch (IOException e) {
            callback.invoke(getErrorResult("设置失败：" + e.getMessage()));
        } finally {
            portLock.unlock();
        }
    }

    // 关闭读卡器
    @UniJSMethod(uiThread = false)
    public void closeCardReader(UniJSCallback callback) {
        // 关闭串口
        if (serialPort != null) {
            try {
                serialPort.close();
                // Nulling the port is what stops the read loop: the next pass sees null, or a read
                // already in progress fails.
                serialPort = null;
                readCallback = null;
                cardDataBytes = null; // 清理卡数据
                callback.invoke(getSuccessResult("读卡器已关闭"));
            } catch (IOException e) {
                callback.invoke(getErrorResult("关闭失败：" + e.getMessage()));
            }
        } else {
            callback.invoke(getSuccessResult("读卡器未打开"));
        }

        // 清理广播接收器（避免内存泄漏）
        if (usbPermissionReceiver != null && mUniSDKInstance != null) {
            try {
                Context context = mUniSDKInstance.getContext();
                if (context != null) {
                    context.unregisterReceiver(usbPermissionReceiver);
                }
            } catch (Exception e) {
                Log.e(TAG, "注销USB权限接收器失败：" + e.getMessage());
            }
            usbPermissionReceiver = null;
        }
        // Clearing the intent lets initPermissionIntent run again on the next open.
        permissionIntent = null;
    }

    // 辅助方法：查找STX索引
    private int findStxIndex(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == STX) {
                return i;
            }
        }
        return -1;
    }

    // 辅助方法：验证BCC校验码
    private boolean verifyBCC(byte[] frame) {
        if (frame.length < MIN_FRAME_LENGTH) {
            return false;
        }
        byte bcc = 0;
        // XOR计算：从第1位到倒数第2位，跳过STX和BCC自身
        for (int i = 1; i < frame.length - 1; i++) {
            bcc ^= frame[i];
        }
        // Example: for frame 02 01 04 00 12 D6 87 b, b must equal 01^04^00^12^D6^87 = 0x46.
        return (bcc == frame[frame.length - 1]);
    }

    // 辅助方法：将卡数据字节的十六进制表示转换为十进制字符串
    private String parseHexToDecimal(byte[] data) {
        // Fewer than four bytes gives "", and readCardData then sends nothing.
        if (data.length < 4) {
            return "";
        }

        String hexStr = bytesToHexString(data);

        // 转换为十进制
        try {
            // Example: bytes 00 12 D6 87 give "0012D687", which parses to 1234567. Eight bytes
            // whose first is 0x80 or above, or more than eight bytes, exceed a long and end in the
            // catch.
            long decimal = Long.parseLong(hexStr, 16);
            return String.valueOf(decimal);
        } catch (NumberFormatException e) {
            Log.e(TAG, "十六进制转十进制失败：" + hexStr);
            return "";
        }
    }

    // 辅助方法：主线程回调给uni-app（返回数字类型code）
    private void callbackToUniApp(String cardNo) {
        // Created on demand so a post never meets a null handler.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // The result is built on the main thread from the card data of this frame, taken here
        // before a newer frame replaces cardDataBytes.
        byte[] cardData = cardDataBytes;
        mainHandler.post(() -> {
            Map<String, Object> result = new HashMap<>();
            result.put("code", 0); // 成功（数字类型）
            result.put("msg", "读取成功");
            result.put("cardNumber", cardNo);
            // 同时返回十六进制字符串
            if (cardData != null) {
                result.put("hexCardNumber", bytesToHexString(cardData));
            }
            // readCallback is read when the post runs, so a result still queued after
            // closeCardReader has cleared it is dropped.
            if (readCallback != null) {
                readCallback.invokeAndKeepAlive(result);
            }
        });
    }

    // 辅助方法：主线程回调给uni-app（支持自定义成功/错误消息）
    private void callbackToUniApp(String message, boolean isSuccess) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(() -> {
            // As with card results, readCallback is checked when the post runs, not when the
            // message is queued.
            if (readCallback != null) {
                if (isSuccess) {
                    readCallback.invokeAndKeepAlive(getSuccessResult(message));
                } else {
                    readCallback.invokeAndKeepAlive(getErrorResult(message));
                }
            }
        });
    }

    // 辅助方法：主线程回调错误信息
    private void callbackToUniAppError(String error) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(() -> {
            if (readCallback != null) {
                readCallback.invokeAndKeepAlive(getErrorResult(error));
            }
        });
    }

    // 辅助方法：字节数组转十六进制字符串
    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X gives two upper-case digits per byte, negatives included (-1 gives "FF"), so a
            // 4-byte array always yields 8 characters.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    // 辅助方法：返回成功结果（code为数字0）
    private Map<String, Object> getSuccessResult(String msg) {
        // Every JS-facing result starts as this two-key map; card results add cardNumber and
        // hexCardNumber.
        Map<String, Object> res = new HashMap<>();
        res.put("code", 0);
        res.put("msg", msg);
        return res;
    }

    // 辅助方法：返回错误结果（code为数字-1）
    private Map<String, Object> getErrorResult(String msg) {
        Map<String, Object> res = new HashMap<>();
        res.put("code", -1);
        res.put("msg", msg);
        return res;
    }
}
