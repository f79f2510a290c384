/*
 * Drives one serial device for a uni-app plugin. Parameters are set first, then openSerialPort
 * creates the port and caches its two streams. After that, sendData and writeString queue writes
 * on worker threads, and startReceiveThread loops reading chunks. Each received chunk becomes an
 * uppercase hex string, which is posted to the JS data callback on the main thread and fed to
 * parseCardNumber. That method tries several heuristics in turn to pull out a 4–20 digit card
 * number. The isOpen flag, the cached streams and the thread fields are shared between the caller
 * and the worker threads, and closeSerialPort clears them in order.
 */
package com.example.sysplugin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 串口管理类 - 基于SerialPort库实现串口通信
 */
public class SerialPortManager {
    private static final String TAG = "SerialPortManager";
    /**
     * Separate tag for open and receive diagnostics, so the read path can be filtered apart from
     * general messages.
     */
    private static final String TAG_READ = "SerialPortRead"; // 专门用于读取数据的日志TAG

    /**
     * Assigned by openSerialPort and cleared by closeSerialPort; the two streams below are taken
     * from it and nulled together with it.
     */
    private SerialPort mSerialPort;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    /**
     * Volatile because the receive thread tests it in its loop condition while the caller clears
     * it in closeSerialPort; the write must become visible so the loop stops on its next check.
     */
    private volatile boolean isOpen = false;
    
    /**
     * Path and baud rate only take effect at the next openSerialPort; changing them while the port
     * is open does not reopen it.
     */
    private String portPath;
    private int baudRate;
    
    private UniJSCallback dataCallback;
    /**
     * Created lazily by either callback setter and bound to the main looper, so both JS callbacks
     * run on the UI thread; until a setter is called, received data is only logged.
     */
    private Handler mainHandler;
    
    // 卡号读取回调
    private UniJSCallback cardReadCallback;
    
    // 发送和接收线程
    private Thread sendThread;
    private Thread receiveThread;


    /**
     * 设置串口参数
     * @param port 串口路径，如/dev/ttyS0
     * @param baudRate 波特率
     */
    public void setSerialPortParams(String port, int baudRate) {
        // No validation here; openSerialPort rejects a null or empty path.
        this.portPath = port;
        this.baudRate = baudRate;
        Log.d(TAG, "设置串口参数: " + port + ", 波特率: " + baudRate);
    }
    
    /**
     * 设置数据回调
     * @param callback JS回调
     */
    public void setDataCallback(UniJSCallback callback) {
        // A null callback is accepted; the receive loop then just logs a warning for each chunk.
        this.dataCallback = callback;
        // 初始化Handler
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        Log.d(TAG, "设置数据回调成功");
    }
    
    /**
     * 设置卡号读取回调
     * @param callback JS回调，参数为卡号字符串
     */
    public void setCardReadCallback(UniJSCallback callback) {
        this.cardReadCallback = callback;
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        Log.d(TAG, "设置卡号读取回调: " + (callback != null ? "已设置" : "已清除"));
    }

    /**
     * 打开串口
     * @return 是否打开成功
     */
    public boolean openSerialPort() {
        Log.i(TAG_READ, "========== 开始打开串口 ==========");
        Log.i(TAG_READ, "串口路径: " + portPath);
        Log.i(TAG_READ, "波特率: " + baudRate);
        
        // The path is checked before the open state, so a missing path returns false even when a
        // port is already open.
        if (portPath == null || portPath.isEmpty()) {
            Log.e(TAG, "串口路径未设置");
            Log.e(TAG_READ, "错误: 串口路径未设置");
            return false;
        }
        
        // Returns true without reopening, even if the parameters changed since the port was
        // opened.
        if (isOpen) {
            Log.w(TAG, "串口已经打开");
            Log.w(TAG_READ, "警告: 串口已经打开");
            return true;
        }

        try {
            // 检查串口设备文件是否存在
            File deviceFile = new File(portPath);
            // These checks are only logged and do not stop the attempt; a missing or inaccessible
            // device shows up as an exception from the constructor below.
            Log.i(TAG_READ, "设备文件存在: " + deviceFile.exists());
            Log.i(TAG_READ, "设备文件可读: " + deviceFile.canRead());
            Log.i(TAG_READ, "设备文件可写: " + deviceFile.canWrite());
            
            // 使用SerialPort库打开串口
            mSerialPort = new SerialPort(deviceFile, baudRate, 0);
            
            // 获取输入输出流
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
            
            if (mSerialPort != null) {
                // The flag is set only after both streams are fetched, so sendData and
                // startReceiveThread, which check isOpen, find usable streams.
                isOpen = true;
                Log.d(TAG, "串口打开成功: " + portPath);
                Log.i(TAG_READ, "========== 串口打开成功 ==========");
                Log.i(TAG_READ, "输入流: " + (mInputStream != null));
                Log.i(TAG_READ, "输出流: " + (mOutputStream != null));
                return true;
            } else {
                Log.e(TAG, "打开串口失败");
                Log.e(TAG_READ, "错误: 打开串口失败，SerialPort对象为null");
                return false;
            }
            
        } catch (SecurityException e) {
            Log.e(TAG, "串口权限不足: " + e.getMessage());
            Log.e(TAG_READ, "错误: 串口权限不足 - " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e(TAG, "打开串口异常: " + e.getMessage());
            Log.e(TAG_READ, "错误: 打开串口IO异常 - " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Log.e(TAG, "打开串口未知异常: " + e.getMessage());
            Log.e(TAG_READ, "错误: 打开串口未知异常 - " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 关闭串口
     */
    public void closeSerialPort() {
        // Safe to call repeatedly. Clearing isOpen first makes sendData refuse new writes and
        // makes the receive loop condition fail.
        if (!isOpen) return;
        isOpen = false;
        
        // 停止接收线程
        if (receiveThread != null) {
            // Interrupt only sets the flag the receive loop checks; the reference is dropped
            // without waiting for the thread to end.
            receiveThread.interrupt();
            receiveThread = null;
        }
        // 停止发送线程（先等已接受的发送写完，最多1秒）
        if (sendThread != null) {
            try {
                // Because each send joins its predecessor, waiting up to 1000 ms on the newest one
                // covers all earlier queued writes. If it is still waiting on a predecessor when
                // interrupted, its join throws and its write is skipped.
                sendThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendThread.interrupt();
            sendThread = null;
        }
        
        // 关闭串口
        if (mSerialPort != null) {
            // The port is closed only after the threads are signalled; the streams are nulled so
            // later calls fail their open checks.
            mSerialPort.close();
            mSerialPort = null;
        }
        mInputStream = null;
        mOutputStream = null;
        
        Log.d(TAG, "串口已关闭");
    }
    
    /**
     * 发送数据到串口
     * @param data 要发送的字节数组
     * @return 是否已启动发送
     */
    public boolean sendData(byte[] data) {
        if (!isOpen || mOutputStream == null) {
            Log.e(TAG, "串口未打开，无法发送数据");
            return false;
        }
        
        // 在新线程中发送数据，避免阻塞调用线程；先等上一次发送写完，按调用顺序整帧发出。
        // 输出流在此取出，串口随后关闭时不会写向空的流
        final Thread previousSend = sendThread;
        final OutputStream out = mOutputStream;
        // The array is not copied, so changes the caller makes before the write happens are sent.
        // For example, calls A, B and C start TA, then TB (which joins TA), then TC (which joins
        // TB).
        sendThread = new Thread() {
            @Override
            public void run() {
                try {
                    if (previousSend != null) {
                        previousSend.join();
                    }
                    // The true returned below only means the thread started; a write failure here
                    // is only logged.
                    out.write(data);
                    out.flush();
                    Log.i("SerialPortManager读卡", "发送成功:" + Arrays.toString(data));
                } catch (Exception e) {
                    Log.e("SerialPortManager读卡", "发送失败");
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();
        return true;
    }

    /**
     * 向串口写入字符串数据（支持多种字符集）
     * @param data 要写入的字符串
     * @param charsetName 字符集名称，如"ASCII", "GBK", "UTF-8"等
     * @return 是否写入成功
     */
    public boolean writeString(String data, String charsetName) {
        if (!isOpen || mOutputStream == null) {
            Log.e(TAG, "串口未打开，无法写入数据");
            return false;
        }
        
        if (data == null || data.isEmpty()) {
            Log.e(TAG, "要写入的字符串为空");
            return false;
        }

        try {
            // An unknown charset name throws and returns false. For example, "AB" in ASCII becomes
            // 0x41 0x42, which is queued through sendData.
            byte[] bytes = data.getBytes(charsetName);
            return sendData(bytes);
        } catch (Exception e) {
            Log.e(TAG, "写入字符串异常: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    

    
    /**
     * 开启线程循环读取串口返回数据
     */
    public void startReceiveThread() {
        if (!isOpen || mInputStream == null) {
            Log.e(TAG, "串口未打开，无法启动接收线程");
            return;
        }

        // A running receiver is interrupted and given up to one second to finish before its
        // replacement is created.
        if (receiveThread != null && receiveThread.isAlive()) {
            Log.w(TAG, "接收线程已在运行，先停止旧线程");
            receiveThread.interrupt();
            try {
                receiveThread.join(1000); // 等待最多1秒
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "准备启动接收线程，串口状态: isOpen=" + isOpen + ", inputStream=" + (mInputStream != null));
        Log.i(TAG_READ, "========== 准备启动接收线程 ==========");
        Log.i(TAG_READ, "串口路径: " + portPath);
        Log.i(TAG_READ, "波特率: " + baudRate);
        Log.i(TAG_READ, "串口状态: isOpen=" + isOpen);
        Log.i(TAG_READ, "输入流: " + (mInputStream != null));

        receiveThread = new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "接收线程开始运行");
                Log.i(TAG_READ, "========== 接收线程已启动并开始运行 ==========");
                Log.i(TAG_READ, "线程ID: " + Thread.currentThread().getId());
                Log.i(TAG_READ, "线程名称: " + Thread.currentThread().getName());
                
                try {

                    while (!isInterrupted() && isOpen) {
                        try {
                            // A fresh 256-byte buffer is used per pass, so a longer frame arrives
                            // as several chunks. Each chunk gets its own data callback and card
                            // parse.
                            byte[] buffer = new byte[256];
                            int size = 0;

                            if (mInputStream == null) {
                                Log.e(TAG, "输入流为null，退出接收线程");
                                return;
                            }
                            
                            // 检查是否有可用数据
                            int available = mInputStream.available();
                            if (available > 0) {
                                Log.d(TAG, "检测到可用数据: " + available + " 字节");
                                Log.i(TAG_READ, "检测到可用数据: " + available + " 字节");
                            }

                            Log.d(TAG_READ, "等待读取串口数据...");
                            // The read blocks until data or end of stream. It returns -1 at end,
                            // and a result of 0 simply loops again.
                            size = mInputStream.read(buffer);
                            Log.d(TAG_READ, "读取完成，数据长度: " + size);

                            if (size > 0) {
                                byte[] received = new byte[size];
                                System.arraycopy(buffer, 0, received, 0, size);

                                // For example, bytes 0x12 and 0xAB give "12AB"; this string goes
                                // to both the data callback and parseCardNumber.
                                String hexData = bytesToHexString(received);

                                Log.i(TAG, "========== 接收到串口数据 ==========");
                                Log.i(TAG_READ, "========== 接收到串口数据 ==========");
                                Log.i(TAG_READ, "数据长度: " + size + " 字节");
                                Log.i(TAG_READ, "字节数组: " + Arrays.toString(received));
                                Log.i(TAG_READ, "十六进制: " + hexData);
                                Log.i(TAG, "数据长度: " + size + " 字节");
                                Log.i(TAG, "字节数组: " + Arrays.toString(received));
                                Log.i(TAG, "十六进制: " + hexData);
                                
                                // 尝试解析为ASCII字符串
                                try {
                                    // The ASCII form is used only for logging.
                                    String asciiStr = new String(received, "US-ASCII");
                                    Log.i(TAG, "ASCII字符串: " + asciiStr);
                                    Log.i(TAG_READ, "ASCII字符串: " + asciiStr);
                                } catch (Exception e) {
                                    // 忽略解析错误
                                }

                                // 通过回调通知前端
                                if (dataCallback != null && mainHandler != null) {
                                    // The callback runs on the main thread; invokeAndKeepAlive
                                    // lets the same JS callback fire again for later chunks.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Log.d(TAG, "调用数据回调: " + hexData);
                                                dataCallback.invokeAndKeepAlive(hexData);
                                            } catch (Exception e) {
                                                Log.e(TAG, "调用数据回调异常: " + e.getMessage());
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    Log.w(TAG, "数据回调未设置: dataCallback=" + (dataCallback != null) + 
                                          ", mainHandler=" + (mainHandler != null));
                                }

                                // 尝试解析卡号并回调
                                parseCardNumber(received, hexData);
                            } else if (size == -1) {
                                // 读取到文件末尾，退出循环
                                Log.w(TAG, "读取到文件末尾，可能串口已关闭");
                                break;
                            }
                        } catch (IOException e) {
                            // Any IOException ends the loop, whether or not the thread was
                            // interrupted; only the log differs. Other exceptions below are logged
                            // and the loop continues.
                            if (!isInterrupted()) {
                                Log.e(TAG, "读取数据IO异常: " + e.getMessage());
                                e.printStackTrace();
                                break;
                            } else {
                                Log.d(TAG, "接收线程被中断");
                                break;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "接收线程内部异常: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "接收线程异常: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    Log.d(TAG, "接收线程结束");
                }
            }
        };
        // A daemon thread does not keep the process alive on its own.
        receiveThread.setName("SerialPortReceiveThread");
        receiveThread.setDaemon(true);
        receiveThread.start();
        Log.d(TAG, "接收线程已启动，线程ID: " + receiveThread.getId());
        Log.i(TAG_READ, "========== 接收线程启动命令已执行 ==========");
        // Read just after start(), so it may report either state.
        Log.i(TAG_READ, "线程状态: " + (receiveThread.isAlive() ? "运行中" : "未运行"));
    }

    /**
     * 停止接收线程
     */
    public void stopReceiveThread() {
        // Only interrupts and drops the reference; isOpen stays true, so startReceiveThread can be
        // called again without reopening.
        if (receiveThread != null) {
            receiveThread.interrupt();
            receiveThread = null;
            Log.d(TAG, "接收线程已停止");
        }
    }
    
    /**
     * 解析卡号并回调通知
     * @param data 接收到的字节数组
     * @param hexData 十六进制字符串
     */
    private void parseCardNumber(byte[] data, String hexData) {
        // Without a card callback, no heuristic runs at all.
        if (cardReadCallback == null) {
            Log.d(TAG, "卡号读取回调未设置，跳过解析");
            return;
        }
        
        Log.d(TAG, "开始解析卡号，数据长度: " + data.length);
        
        try {
            // 方法1: 尝试ASCII解析，提取其中的数字
            try {
                String asciiStr = new String(data, "US-ASCII");
                // 清理非数字字符
                String cleaned = asciiStr.replaceAll("[^0-9]", "");
                Log.d(TAG, "ASCII解析结果: " + asciiStr + " -> 提取数字: " + cleaned);
                if (cleaned.length() >= 4 && cleaned.length() <= 20) {
                    Log.d(TAG, "通过ASCII解析到卡号: " + cleaned);
                    notifyCardRead(cleaned);
                    return;
                }
            } catch (Exception e) {
                Log.d(TAG, "ASCII解析失败: " + e.getMessage());
            }
            
            // 方法2: 从十六进制字符串中提取数字
            String hexCard = hexData.replaceAll("[^0-9]", "");
            Log.d(TAG, "十六进制提取数字: " + hexCard);
            if (hexCard.length() >= 4 && hexCard.length() <= 20) {
                Log.d(TAG, "通过十六进制解析到卡号: " + hexCard);
                notifyCardRead(hexCard);
                return;
            }
            
            // 方法3: 将每个不超过99的字节值转为两位十进制数字
            if (data.length >= 4 && data.length <= 10) {
                StringBuilder numStr = new StringBuilder();
                for (byte b : data) {
                    int value = b & 0xFF;
                    if (value >= 0 && value <= 99) {
                        numStr.append(String.format("%02d", value));
                    }
                }
                String cardNumber = numStr.toString();
                if (cardNumber.length() >= 4 && cardNumber.length() <= 20) {
                    Log.d(TAG, "通过字节转换解析到卡号: " + cardNumber);
                    notifyCardRead(cardNumber);
                    return;
                }
            }
            
            // 方法4: 按BCD码解析，只保留高低半字节均为0-9的字节
            if (data.length >= 2 && data.length <= 10) {
                StringBuilder bcdStr = new StringBuilder();
                for (byte b : data) {
                    // Masking after the shift removes sign extension, so negative bytes give a
                    // high nibble of 8–15. For example, 0x12 0x34 gives "1234", while 0x9A is
                    // skipped because its low nibble is 10.
                    int high = (b >> 4) & 0x0F;
                    int low = b & 0x0F;
                    if (high >= 0 && high <= 9 && low >= 0 && low <= 9) {
                        bcdStr.append(high).append(low);
                    }
                }
                String bcdCard = bcdStr.toString();
                if (bcdCard.length() >= 4 && bcdCard.length() <= 20) {
                    Log.d(TAG, "通过BCD码解析到卡号: " + bcdCard);
                    notifyCardRead(bcdCard);
                    return;
                }
            }
            
            // 方法5: 查找起始/结束标志位（0x02、0x03、0x0A、0x0D）之间的数据
            if (data.length > 2) {
                for (int i = 0; i < data.length - 1; i++) {
                    if (data[i] == 0x02 || data[i] == 0x03 || data[i] == 0x0A) {
                        // 找到可能的起始标志
                        int end = data.length;
                        for (int j = i + 1; j < data.length; j++) {
                            if (data[j] == 0x03 || data[j] == 0x0D || data[j] == 0x0A) {
                                end = j;
                                break;
                            }
                        }
                        // Skips an empty payload, such as a start byte directly followed by an end
                        // byte.
                        if (end > i + 1) {
                            byte[] payload = new byte[end - (i + 1)];
                            System.arraycopy(data, i + 1, payload, 0, end - (i + 1));
                            String payloadStr = new String(payload, "US-ASCII");
                            String payloadNum = payloadStr.replaceAll("[^0-9]", "");
                            if (payloadNum.length() >= 4 && payloadNum.length() <= 20) {
                                Log.d(TAG, "通过标志位解析到卡号: " + payloadNum);
                                notifyCardRead(payloadNum);
                                return;
                            }
                        }
                    }
                }
            }
            
            // When every heuristic fails, no callback is made and only the raw hex is logged.
            Log.d(TAG, "未能解析出有效卡号，原始数据: " + hexData);
            
        } catch (Exception e) {
            Log.e(TAG, "解析卡号异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 通知前端卡号读取结果
     * @param cardNumber 卡号
     */
    private void notifyCardRead(String cardNumber) {
        Log.i(TAG, "========== 读取到卡号 ==========");
        Log.i(TAG, "卡号: " + cardNumber);
        Log.i(TAG, "回调状态: cardReadCallback=" + (cardReadCallback != null) + 
              ", mainHandler=" + (mainHandler != null));
        
        // Both must be present; otherwise the card number is dropped after logging.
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
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The Formatter treats a negative byte as unsigned for %X, so 0xAB prints as "AB" and
            // not as a sign-extended value.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
    
    /**
     * 十六进制字符串转字节数组
     */
    public static byte[] hexStrToByteArray(String hexStr) {
        if (hexStr == null || hexStr.isEmpty()) {
            return new byte[0];
        }
        
        // Whitespace and hyphens are removed first, then an odd length gets a leading zero. For
        // example, "0A-1B 2" becomes "0A1B2", then "00A1B2", giving 0x00 0xA1 0xB2. Any other
        // non-hex character makes parseInt throw.
        hexStr = hexStr.replaceAll("\\s+", "").replaceAll("-", "");
        
        if (hexStr.length() % 2 != 0) {
            hexStr = "0" + hexStr;
        }
        
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair parses to 0–255, and the cast keeps the low 8 bits, so "FF" becomes -1.
            bytes[i] = (byte) Integer.parseInt(
                    hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        
        return bytes;
    }

    /**
     * 检查串口是否打开
     * @return 是否打开
     */
    public boolean isOpen() {
        // True from a successful openSerialPort until closeSerialPort; stopping only the receive
        // thread does not change it.
        return isOpen;
    }

}
