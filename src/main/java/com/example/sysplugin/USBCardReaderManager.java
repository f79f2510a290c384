/*
 * Drives a USB card reader from a uni-app plugin: it lists attached USB devices, asks the user for
 * access, opens and claims one interface, then polls its input endpoint on a background thread and
 * turns each packet into a card number. A caller normally calls connectDeviceById or
 * requestPermission, waits until isConnected() is true (at once when access already exists,
 * otherwise after the permission broadcast arrives), sets the callbacks, then calls startReading.
 * The connection, the endpoints and the two volatile flags are shared between the caller's thread,
 * the broadcast receiver and the read thread, and disconnectDevice resets them together. Each
 * received packet goes, as an uppercase hex string, to the data callback if one is set and then to
 * parseCardNumber, and both callbacks run on the main thread through one Handler. release must be
 * called at the end to unregister the receiver that the constructor registers.
 */
package com.example.sysplugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * USB读卡器管理器
 * 负责USB设备的连接、权限请求、数据读取和卡号解析
 */
public class USBCardReaderManager {
    private static final String TAG = "USBCardReaderManager";
    // UsbManager 是一个Android系统服务，用于访问Android设备上的 USB 接口。你可以使用它来与连接到 Android 设备的 USB 设备进行通信，例如连接 USB 键盘、鼠标、存储设备等。
    private UsbManager usbManager;
    // UsbDevice 是一个用于表示连接到 Android 设备的 USB 设备的类。它允许你访问 USB 设备的信息，例如供应商 ID、产品 ID、设备类和设备子类等。可以使用UsbDevice.getDeviceName()获取设备的名称。
    private UsbDevice usbDevice;
    // UsbDeviceConnection 是一个用于表示与USB设备建立的连接的类。它允许你通过 Android 设备的 USB 接口向设备发送数据，以及从设备读取数据。你可以使用它来与连接到 Android 设备的 USB 设备进行通信，例如连接 USB 键盘、鼠标、存储设备等。
    private UsbDeviceConnection usbConnection;
    /**
     * The interface chosen by connectDevice; disconnectDevice releases it before closing the
     * connection and then clears it along with both endpoints.
     */
    private UsbInterface usbInterface;
    /**
     * Read endpoint polled by the read thread; startReading refuses to start while it is null, and
     * its max packet size sets the read buffer size.
     */
    private UsbEndpoint inputEndpoint;
    /**
     * Used only by sendData; it may stay null after a successful connect, and sendData then
     * returns false.
     */
    private UsbEndpoint outputEndpoint;
    
    private Context context;
    /**
     * Current reader thread, or null; stopReading interrupts it, waits for it, then drops the
     * reference.
     */
    private Thread readThread;
    /**
     * Set by startReading and cleared by stopReading; the read loop exits once it is false.
     */
    private volatile boolean isReading = false;
    /**
     * Set only after an interface was claimed and cleared by disconnectDevice; it does not mean
     * that either endpoint was found.
     */
    private volatile boolean isConnected = false;
    
    /**
     * Receives each parsed card number; while it is null, parseCardNumber skips parsing entirely.
     */
    private UniJSCallback cardReadCallback;
    /**
     * Receives every raw packet as a hex string, whether or not a card number is found in it.
     */
    private UniJSCallback dataCallback;
    
    /**
     * Action carried by permissionIntent; the receiver matches it to learn the user's answer to
     * the permission dialog.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.sysplugin.USB_PERMISSION";
    private BroadcastReceiver usbPermissionReceiver;
    /**
     * Sent by the system after the permission dialog; the inner Intent names this package, so the
     * broadcast goes only to this app.
     */
    private PendingIntent permissionIntent;
    
    /**
     * Bound to the main looper, so runnables posted from the read thread run on the UI thread.
     */
    private Handler mainHandler;

    /**
     * The receiver is registered immediately, so each instance must be paired with a call to
     * release.
     */
    public USBCardReaderManager(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        
        initPermissionReceiver();
    }

    /**
     * 初始化USB权限接收器
     */
    private void initPermissionReceiver() {
        // Handles the permission result and the attach and detach broadcasts; it runs on the main
        // thread because no Handler is given at registration.
        usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A grant connects right away; a denial is only logged, and the caller who
                        // asked for permission has already received PENDING and hears nothing
                        // more.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                Log.d(TAG, "USB权限已授予: " + device.getDeviceName());
                                connectDevice(device);
                            }
                        } else {
                            Log.e(TAG, "USB权限被拒绝: " + (device != null ? device.getDeviceName() : "null"));
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    // Attach events are only logged; connecting still needs an explicit call.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.d(TAG, "USB设备已连接: " + (device != null ? device.getDeviceName() : "null"));
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.d(TAG, "USB设备已断开: " + (device != null ? device.getDeviceName() : "null"));
                    // Only the detach of the device currently held tears down the connection;
                    // devices are matched by ID, not by object reference.
                    if (device != null && usbDevice != null && device.getDeviceId() == usbDevice.getDeviceId()) {
                        disconnectDevice();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Android 13+ 须声明是否导出：只收本应用的权限广播和系统的插拔广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbPermissionReceiver, filter);
        }

        // Android 12+ 需要指定 FLAG_MUTABLE 或 FLAG_IMMUTABLE
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above a PendingIntent must declare mutability or creation throws;
            // FLAG_MUTABLE is set there, because the system fills the permission result extras
            // into this intent only when it is mutable. A mutable intent must name its package
            // from Android 14 on.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every request reuses this one
        // PendingIntent.
        permissionIntent = PendingIntent.getBroadcast(context, 0, 
            new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
    }

    /**
     * 获取USB设备列表
     * @return 设备信息列表
     */
    public List<Map<String, Object>> getUSBDevices() {
        // Returns an empty list rather than null when the USB service is unavailable or nothing is
        // attached.
        List<Map<String, Object>> deviceList = new ArrayList<>();
        
        if (usbManager == null) {
            return deviceList;
        }

        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        for (UsbDevice device : devices.values()) {
            Map<String, Object> deviceInfo = new HashMap<>();
            // deviceId is the value connectDeviceById expects, and hasPermission tells the caller
            // whether connecting will show the dialog.
            deviceInfo.put("deviceId", device.getDeviceId());
            deviceInfo.put("deviceName", device.getDeviceName());
            deviceInfo.put("vendorId", device.getVendorId());
            deviceInfo.put("productId", device.getProductId());
            deviceInfo.put("manufacturerName", device.getManufacturerName());
            deviceInfo.put("productName", device.getProductName());
            deviceInfo.put("serialNumber", device.getSerialNumber());
            deviceInfo.put("hasPermission", usbManager.hasPermission(device));
            
            deviceList.add(deviceInfo);
        }
        return deviceList;
    }

    /**
     * 连接USB设备（通过设备ID）
     * @param deviceId 设备ID
     * @param callback 回调函数
     */
    public void connectDeviceById(int deviceId, UniJSCallback callback) {
        if (usbManager == null) {
            if (callback != null) {
                callback.invoke("ERROR: USB管理器未初始化");
            }
            return;
        }

        // Searched linearly because getDeviceList is keyed by device name, not by ID.
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        UsbDevice targetDevice = null;
        
        for (UsbDevice device : devices.values()) {
            if (device.getDeviceId() == deviceId) {
                targetDevice = device;
                break;
            }
        }

        if (targetDevice == null) {
            if (callback != null) {
                callback.invoke("ERROR: 未找到设备ID为 " + deviceId + " 的USB设备");
            }
            return;
        }

        // Up to here errors go to the callback directly; from here requestPermission reports the
        // outcome.
        requestPermission(targetDevice, callback);
    }

    /**
     * 请求USB设备权限
     * @param device USB设备对象
     * @param callback 回调函数
     */
    public void requestPermission(UsbDevice device, UniJSCallback callback) {
        if (device == null) {
            if (callback != null) {
                callback.invoke("ERROR: 设备为空");
            }
            return;
        }

        // With access already granted the device is connected synchronously and SUCCESS follows;
        // connectDevice reports its own failures only to the log, so isConnected() shows whether
        // the open and claim worked.
        if (usbManager.hasPermission(device)) {
            connectDevice(device);
            if (callback != null) {
                callback.invoke("SUCCESS");
            }
        } else {
            // 授权结果由广播接收器处理，授予后自动连接
            usbManager.requestPermission(device, permissionIntent);
            if (callback != null) {
                // PENDING only means the dialog was shown; the later grant or denial reaches the
                // receiver, not this callback.
                callback.invoke("PENDING: 等待用户授权");
            }
        }
    }

    /**
     * 连接USB设备
     * @param device USB设备对象
     */
    private void connectDevice(UsbDevice device) {
        if (device == null) {
            Log.e(TAG, "设备为空，无法连接");
            return;
        }

        // Connecting the same device again does nothing, so a repeated grant does not reopen it.
        if (isConnected && usbDevice != null && usbDevice.getDeviceId() == device.getDeviceId()) {
            Log.w(TAG, "设备已连接");
            return;
        }

        try {
            // 先断开之前的连接
            disconnectDevice();

            usbDevice = device;
            usbConnection = usbManager.openDevice(device);

            if (usbConnection == null) {
                Log.e(TAG, "无法打开USB设备连接");
                return;
            }

            // 查找USB接口
            UsbInterface iface = null;
            // Takes the first interface with at least two endpoints, expecting an IN and OUT pair;
            // e.g. interface 0 with one endpoint and interface 1 with two gives interface 1.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface tempIface = device.getInterface(i);
                // 查找至少有两个端点的接口
                if (tempIface.getEndpointCount() >= 2) {
                    iface = tempIface;
                    break;
                }
            }

            // Falling back to interface 0 still allows a device whose only interface has a single
            // IN endpoint.
            if (iface == null && device.getInterfaceCount() > 0) {
                // 如果没找到，使用第一个接口
                iface = device.getInterface(0);
            }

            if (iface == null) {
                Log.e(TAG, "未找到可用的USB接口");
                usbConnection.close();
                usbConnection = null;
                return;
            }

            // Stored before the claim so disconnectDevice can release it later; the claim passes
            // force=true, which makes the system unbind any kernel driver holding the interface.
            usbInterface = iface;

            // 声明接口
            if (!usbConnection.claimInterface(iface, true)) {
                Log.e(TAG, "无法声明USB接口");
                usbConnection.close();
                usbConnection = null;
                return;
            }

            // 查找输入和输出端点
            for (int i = 0; i < iface.getEndpointCount(); i++) {
                // Endpoint type is not checked, so an interrupt endpoint is also taken and read
                // through bulkTransfer; with several endpoints in one direction, the last one
                // listed wins.
                UsbEndpoint endpoint = iface.getEndpoint(i);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inputEndpoint = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outputEndpoint = endpoint;
                }
            }

            // 检查端点是否找到
            if (inputEndpoint == null) {
                Log.w(TAG, "未找到输入端点，可能无法读取数据");
            }
            if (outputEndpoint == null) {
                Log.w(TAG, "未找到输出端点，可能无法发送数据");
            }

            // Missing endpoints only warn; the connection still counts as established, and
            // startReading and sendData each check their own endpoint.
            isConnected = true;
            Log.d(TAG, "USB设备连接成功: " + device.getDeviceName());
            Log.d(TAG, "接口: " + iface.getId() + ", 输入端点: " + 
                (inputEndpoint != null ? inputEndpoint.getEndpointNumber() : "null") + 
                ", 输出端点: " + (outputEndpoint != null ? outputEndpoint.getEndpointNumber() : "null"));

        } catch (Exception e) {
            Log.e(TAG, "连接USB设备异常: " + e.getMessage());
            e.printStackTrace();
            // Any exception during setup rolls everything back, including a claimed interface.
            disconnectDevice();
        }
    }

    /**
     * 断开USB设备连接
     */
    public void disconnectDevice() {
        // Reading is stopped first, waiting up to one second, so the read thread leaves its
        // transfer before the connection is closed below.
        stopReading();
        
        if (usbConnection != null && usbInterface != null) {
            try {
                // Released before close, the reverse of open then claim.
                usbConnection.releaseInterface(usbInterface);
            } catch (Exception e) {
                Log.e(TAG, "释放USB接口异常: " + e.getMessage());
            }
        }
        
        if (usbConnection != null) {
            try {
                usbConnection.close();
            } catch (Exception e) {
                Log.e(TAG, "关闭USB连接异常: " + e.getMessage());
            }
        }
        
        // Fields are cleared even if release or close threw, so the next connectDevice starts from
        // nothing; with nothing connected the method only clears and logs.
        usbDevice = null;
        usbConnection = null;
        usbInterface = null;
        inputEndpoint = null;
        outputEndpoint = null;
        isConnected = false;
        
        Log.d(TAG, "USB设备已断开");
    }

    /**
     * 设置卡号读取回调
     * @param callback 回调函数
     */
    public void setCardReadCallback(UniJSCallback callback) {
        // The read thread uses the new value from the next packet on; null turns card parsing off.
        this.cardReadCallback = callback;
        Log.d(TAG, "设置卡号读取回调: " + (callback != null ? "已设置" : "已清除"));
    }

    /**
     * 设置数据回调
     * @param callback 回调函数
     */
    public void setDataCallback(UniJSCallback callback) {
        // Read by the read thread for each packet, so a change applies from the next packet on.
        this.dataCallback = callback;
        Log.d(TAG, "设置数据回调: " + (callback != null ? "已设置" : "已清除"));
    }

    /**
     * 开始读取USB数据
     */
    public void startReading() {
        // Checks run in order: a connection, an input endpoint, no reader already running; each
        // failure is only logged.
        if (!isConnected) {
            Log.e(TAG, "USB设备未连接，无法开始读取");
            return;
        }

        if (inputEndpoint == null) {
            Log.e(TAG, "输入端点为空，无法读取数据");
            return;
        }

        if (isReading) {
            Log.w(TAG, "已在读取中");
            return;
        }

        // Set before the thread starts, so a second call made at once already returns early.
        isReading = true;
        readThread = new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "开始读取USB数据");
                // One packet per transfer: a max packet size of 64 gives a 64-byte buffer, and
                // each transfer returns at most that many bytes.
                byte[] buffer = new byte[inputEndpoint.getMaxPacketSize()];
                
                // isReading and isConnected are volatile, so the loop sees a change made by
                // another thread on its next check.
                while (isReading && isConnected) {
                    try {
                        // Checked on every pass because disconnectDevice on another thread sets
                        // these fields to null.
                        if (usbConnection == null || inputEndpoint == null) {
                            break;
                        }

                        // 读取数据
                        int bytesRead = usbConnection.bulkTransfer(
                            inputEndpoint, 
                            buffer, 
                            buffer.length, 
                            1000  // 超时时间：1秒
                        );

                        // Only the bytes received are copied out, so a short packet never carries
                        // leftovers from a longer earlier one; parsing runs on this thread, and
                        // only the notifications are posted to the main thread.
                        if (bytesRead > 0) {
                            byte[] data = new byte[bytesRead];
                            System.arraycopy(buffer, 0, data, 0, bytesRead);
                            
                            // 详细打印接收到的数据
                            String hexStr = bytesToHexString(data);
                            Log.i(TAG, "========== 接收到USB数据 ==========");
                            Log.i(TAG, "数据长度: " + bytesRead + " 字节");
                            Log.i(TAG, "字节数组: " + Arrays.toString(data));
                            Log.i(TAG, "十六进制: " + hexStr);
                            
                            // 通知数据回调
                            if (dataCallback != null && mainHandler != null) {
                                // The hex string is captured by the runnable; invokeAndKeepAlive
                                // keeps the callback usable for the following packets.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            dataCallback.invokeAndKeepAlive(hexStr);
                                        } catch (Exception e) {
                                            Log.e(TAG, "调用数据回调异常: " + e.getMessage());
                                        }
                                    }
                                });
                            }
                            
                            // 尝试解析卡号
                            parseCardNumber(data, hexStr);
                        } else if (bytesRead == -1) {
                            // 超时或错误，继续尝试
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt, normally from stopReading, ends the loop, also while it
                        // sleeps.
                        Log.d(TAG, "读取线程被中断");
                        break;
                    } catch (Exception e) {
                        // Once stopReading has cleared the flag, errors are no longer logged;
                        // otherwise the loop retries after 100 ms.
                        if (isReading) {
                            Log.e(TAG, "读取数据异常: " + e.getMessage());
                            e.printStackTrace();
                        }
                        try {
                            Thread.sleep(100);  // 短暂延迟后继续
                        } catch (InterruptedException ie) {
                            break;
                        }
                    }
                }
                Log.d(TAG, "读取线程结束");
            }
        };
        readThread.setName("USBCardReaderThread");
        // Daemon, so a reader left running does not keep the process from exiting.
        readThread.setDaemon(true);
        readThread.start();
        Log.d(TAG, "读取线程已启动");
    }

    /**
     * 停止读取USB数据
     */
    public void stopReading() {
        // Clearing the flag first lets the loop exit on its next check even if the interrupt
        // misses a sleep; the one-second wait matches the one-second transfer timeout.
        isReading = false;
        if (readThread != null) {
            readThread.interrupt();
            try {
                readThread.join(1000);  // 最多等待1秒
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The reference is dropped even if the thread has not finished within the wait.
            readThread = null;
        }
        Log.d(TAG, "已停止读取");
    }

    /**
     * 发送数据到USB设备
     * @param data 要发送的数据
     * @return 是否发送成功
     */
    public boolean sendData(byte[] data) {
        // Without an OUT endpoint nothing is sent; a null array fails inside the try below and
        // also returns false.
        if (!isConnected || outputEndpoint == null || usbConnection == null) {
            Log.e(TAG, "USB设备未连接或输出端点为空，无法发送数据");
            return false;
        }

        try {
            int bytesWritten = usbConnection.bulkTransfer(
                outputEndpoint, 
                data, 
                data.length, 
                1000  // 超时时间：1秒
            );
            
            // A partial write counts as failure, e.g. 6 of 8 bytes, and so does a negative count
            // from a timeout or error.
            if (bytesWritten == data.length) {
                Log.d(TAG, "数据发送成功: " + bytesToHexString(data));
                return true;
            } else {
                Log.e(TAG, "数据发送不完整: " + bytesWritten + "/" + data.length);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "发送数据异常: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 解析卡号（依次尝试多种格式）
     * @param data 原始数据
     * @param hexString 十六进制字符串
     */
    private void parseCardNumber(byte[] data, String hexString) {
        // The steps below run in order and the first that yields a number calls notifyCardRead and
        // returns, so each packet gives at most one card number.
        if (cardReadCallback == null) {
            return;
        }

        Log.d(TAG, "开始解析卡号，数据长度: " + data.length);

        try {
            // 方法1: 尝试从ASCII字符串解析
            try {
                // Step 1 joins every ASCII digit in the packet: bytes 31 32 33 34 35 36 followed
                // by a carriage return give 123456, and digits around separators are joined too,
                // so 12-34 gives 1234.
                String asciiStr = new String(data, "US-ASCII");
                // 移除所有非数字字符
                String numericStr = asciiStr.replaceAll("[^0-9]", "");
                
                Log.d(TAG, "ASCII解析结果: " + asciiStr + " -> 提取数字: " + numericStr);
                
                // 接受4-20位数字
                if (numericStr.length() >= 4 && numericStr.length() <= 20) {
                    Log.d(TAG, "通过ASCII解析到卡号: " + numericStr);
                    notifyCardRead(numericStr);
                    return;
                }
            } catch (Exception e) {
                Log.d(TAG, "ASCII解析失败: " + e.getMessage());
            }
            
            // 方法2: 十六进制字符串全为数字时作为卡号（含字母时交给后面的方法）
            String cardNumber = hexString.replaceAll("[^0-9]", "");
            Log.d(TAG, "十六进制提取数字: " + cardNumber);
            if (cardNumber.length() == hexString.length() && cardNumber.length() >= 4 && cardNumber.length() <= 20) {
                Log.d(TAG, "通过十六进制解析到卡号: " + cardNumber);
                notifyCardRead(cardNumber);
                return;
            }

            // 方法3: BCD码解析
            if (data.length >= 2 && data.length <= 10) {
                // Step 3 is reached for 2 to 10 bytes only when some nibble is A-F, since without
                // one step 2 would already have matched.
                StringBuilder bcdStr = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    // Shift and mask give unsigned nibbles even for negative bytes: 0x9A is -102,
                    // -102 >> 4 is -7, and -7 & 0x0F is 9. A byte with a nibble above 9 is skipped
                    // whole, so 12 AB 34 gives 1234.
                    int highNibble = (data[i] >> 4) & 0x0F;
                    int lowNibble = data[i] & 0x0F;
                    if (highNibble >= 0 && highNibble <= 9 && lowNibble >= 0 && lowNibble <= 9) {
                        bcdStr.append(highNibble).append(lowNibble);
                    }
                }
                String bcdCardNumber = bcdStr.toString();
                if (bcdCardNumber.length() >= 4 && bcdCardNumber.length() <= 20) {
                    Log.d(TAG, "通过BCD码解析到卡号: " + bcdCardNumber);
                    notifyCardRead(bcdCardNumber);
                    return;
                }
            }

            // 方法4: 查找常见的数据格式标志位
            // 格式: [起始标志][数据][结束标志]
            // 例如: 0x02 [数字] 0x03 或 0x0A [数字] 0x0D
            if (data.length > 2) {
                // Each of the bytes 02, 03 and 0A, except in the last position, is tried in turn
                // as a start; the slice runs to the next 03, 0D or 0A, or to the end of the
                // packet.
                for (int i = 0; i < data.length - 1; i++) {
                    if (data[i] == 0x02 || data[i] == 0x03 || data[i] == 0x0A) {
                        // 找到起始标志，查找结束标志
                        int start = i + 1;
                        int end = data.length;
                        
                        for (int j = start; j < data.length; j++) {
                            if (data[j] == 0x03 || data[j] == 0x0D || data[j] == 0x0A) {
                                end = j;
                                break;
                            }
                        }
                        
                        if (end > start) {
                            byte[] cardData = new byte[end - start];
                            System.arraycopy(data, start, cardData, 0, end - start);
                            String cardStr = new String(cardData, "US-ASCII");
                            // The slice's digits are a subset of the packet's, so this can only
                            // match where step 1 saw more than 20 digits, e.g. two frames of 12
                            // ASCII digits in one 28-byte packet: step 4 reports the first frame.
                            String numericCardStr = cardStr.replaceAll("[^0-9]", "");
                            
                            if (numericCardStr.length() >= 4 && numericCardStr.length() <= 20) {
                                Log.d(TAG, "通过标志位解析到卡号: " + numericCardStr);
                                notifyCardRead(numericCardStr);
                                return;
                            }
                        }
                    }
                }
            }

            // 方法5: 十六进制字符串长度为8-20位时直接作为卡号
            String cleanHex = hexString.replaceAll("[^0-9A-Fa-f]", "");
            // Step 5: cleanHex equals hexString here, which holds only 0-9 and A-F; 8 to 20
            // characters means 4 to 10 bytes, e.g. AB CD EF 01 gives ABCDEF01.
            if (cleanHex.length() >= 8 && cleanHex.length() <= 20) {
                Log.d(TAG, "使用十六进制字符串作为卡号: " + cleanHex);
                notifyCardRead(cleanHex);
                return;
            }

            // Packets that pass no step, such as FF FF FF, are only logged.
            Log.d(TAG, "未能解析出有效卡号，原始数据: " + hexString);
        } catch (Exception e) {
            // A parsing failure drops only this packet; the read loop keeps going.
            Log.e(TAG, "解析卡号异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 通知卡号读取回调
     */
    private void notifyCardRead(String cardNumber) {
        Log.i(TAG, "========== 读取到卡号 ==========");
        Log.i(TAG, "卡号: " + cardNumber);
        // invokeAndKeepAlive lets one registered callback receive every later card number.
        if (cardReadCallback != null && mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "在主线程调用卡号回调: " + cardNumber);
                        cardReadCallback.invokeAndKeepAlive(cardNumber);
                        Log.d(TAG, "卡号回调调用成功");
                    } catch (Exception e) {
                        Log.e(TAG, "调用卡号回调异常: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Log.w(TAG, "卡号回调未设置，无法通知前端");
        }
    }

    /**
     * 字节数组转十六进制字符串
     */
    private String bytesToHexString(byte[] bytes) {
        // Two uppercase hex digits per byte, no separators; the formatter treats a negative byte
        // as unsigned, so 0A and (byte) 0xFF give 0AFF, and an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // 使用 String.format 确保每个字节都是2位十六进制
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转字节数组
     */
    public static byte[] hexStrToByteArray(String hexStr) {
        // Null or empty input gives an empty array instead of an exception.
        if (hexStr == null || hexStr.isEmpty()) {
            return new byte[0];
        }

        // 移除空格和连字符
        hexStr = hexStr.replaceAll("\\s+", "").replaceAll("-", "");
        // Odd lengths are padded on the left, so ABC becomes 0ABC and decodes to 0x0A 0xBC.
        if (hexStr.length() % 2 != 0) {
            hexStr = "0" + hexStr;
        }

        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt accepts both letter cases; values 80 to FF wrap when cast, e.g. FF becomes
            // -1, and a pair that is not hex throws NumberFormatException to the caller.
            bytes[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 检查设备是否已连接
     */
    public boolean isConnected() {
        // Volatile, so any thread sees the latest state.
        return isConnected;
    }

    /**
     * 检查是否正在读取
     */
    public boolean isReading() {
        return isReading;
    }

    /**
     * 释放资源
     */
    public void release() {
        // Tears down the connection and reader thread before unregistering; a second unregister
        // throws IllegalArgumentException, which is caught, so a repeated call only logs.
        disconnectDevice();
        if (usbPermissionReceiver != null && context != null) {
            try {
                context.unregisterReceiver(usbPermissionReceiver);
            } catch (Exception e) {
                Log.e(TAG, "注销USB权限接收器异常: " + e.getMessage());
            }
        }
    }
}
