/*
 * Exposes serial-port control and device discovery to the uni-app JavaScript side, running each
 * call off the UI thread. Port operations go to one lazily created SerialPortManager that the
 * module methods share. Results go back through the callback as "SUCCESS", "ERROR: <message>" or,
 * for device queries, a list. The expected order is to set parameters, open (which also starts
 * receiving), send or register callbacks, and then close. Device queries use a new
 * SerialPortFinder each time and do not touch the manager.
 */
package com.example.sysplugin;

import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 串口调试模块
 * 提供串口设备检测、数据收发等功能
 */
public class SerialPortModule extends UniModule {
    private static final String TAG = "SerialPortModule";
    
    /**
     * Null until the first call that needs it, and reset to null when the activity is destroyed.
     */
    private SerialPortManager serialPortManager;
    
    /**
     * Every module method reaches the manager through here, so they all share one instance; after
     * onActivityDestroy clears the field, the next call builds a fresh manager.
     */
    private SerialPortManager getSerialPortManager() {
        if (serialPortManager == null) {
            serialPortManager = new SerialPortManager();
        }
        return serialPortManager;
    }

    /**
     * 设置串口参数
     * @param portPath 串口路径，如 /dev/ttyS3
     * @param baudRate 波特率，如 9600, 115200
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setSerialPortParams(String portPath, int baudRate, UniJSCallback callback) {
        try {
            // If the manager throws here, the exception becomes an "ERROR: " string on the
            // callback rather than reaching the JavaScript caller.
            getSerialPortManager().setSerialPortParams(portPath, baudRate);
            if (callback != null) {
                callback.invoke("SUCCESS");
            }
        } catch (Exception e) {
            Log.e(TAG, "设置串口参数异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 打开串口
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void openSerialPort(UniJSCallback callback) {
        try {
            boolean result = getSerialPortManager().openSerialPort();
            // The receive thread starts only after a successful open; when open returns false, no
            // thread is started and the caller gets "ERROR: 打开串口失败".
            if (result) {
                // 打开成功后启动数据接收线程
                getSerialPortManager().startReceiveThread();
            }
            if (callback != null) {
                callback.invoke(result ? "SUCCESS" : "ERROR: 打开串口失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "打开串口异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 关闭串口
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void closeSerialPort(UniJSCallback callback) {
        try {
            // A close that throws is reported as an ERROR string, while a normal return gives
            // SUCCESS without any open-state check here.
            getSerialPortManager().closeSerialPort();
            if (callback != null) {
                callback.invoke("SUCCESS");
            }
        } catch (Exception e) {
            Log.e(TAG, "关闭串口异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 发送十六进制字符串数据
     * @param hexData 十六进制字符串，如 "0A1B2C3D"
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void sendHexData(String hexData, UniJSCallback callback) {
        try {
            // The hex text is converted before the manager is touched, so a conversion exception
            // skips sending and comes back as "ERROR: " plus its message.
            byte[] data = SerialPortManager.hexStrToByteArray(hexData);
            // A false result from the manager becomes "ERROR: 发送失败", which is distinct from the
            // exception path's message.
            boolean result = getSerialPortManager().sendData(data);
            if (callback != null) {
                callback.invoke(result ? "SUCCESS" : "ERROR: 发送失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "发送数据异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 发送字节数据（按十六进制字符串处理）
     * @param data 十六进制字符串
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void sendBytes(String data, UniJSCallback callback) {
        // An alias kept for callers that use this name; input format, results and errors are the
        // same as sendHexData.
        sendHexData(data, callback);
    }

    /**
     * 发送字符串数据
     * @param data 字符串数据
     * @param charset 编码格式，如 "UTF-8", "GBK"
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void writeString(String data, String charset, UniJSCallback callback) {
        try {
            // A null or empty charset falls back to UTF-8, so writeString("abc", "", cb) sends the
            // UTF-8 bytes of "abc".
            if (charset == null || charset.isEmpty()) {
                charset = "UTF-8";
            }
            boolean result = getSerialPortManager().writeString(data, charset);
            if (callback != null) {
                callback.invoke(result ? "SUCCESS" : "ERROR: 写入失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "写入字符串异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 停止刷卡读取
     */
    @UniJSMethod(uiThread = false)
    public void stopCardReading() {
        try {
            // Passing null to the manager is how card reading is stopped; the method has no
            // callback, so failures appear only in the log.
            getSerialPortManager().setCardReadCallback(null);
            Log.d(TAG, "停止刷卡读取成功");
        } catch (Exception e) {
            Log.e(TAG, "停止刷卡读取异常: " + e.getMessage());
        }
    }

    /**
     * 设置数据接收回调
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setDataCallback(UniJSCallback callback) {
        try {
            // The callback is handed to the manager, which holds it for later data delivery; no
            // immediate reply is sent, and errors are only logged.
            getSerialPortManager().setDataCallback(callback);
        } catch (Exception e) {
            Log.e(TAG, "设置数据回调异常: " + e.getMessage());
        }
    }

    /**
     * 设置刷卡回调
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setCardReadCallback(UniJSCallback callback) {
        try {
            getSerialPortManager().setCardReadCallback(callback);
        } catch (Exception e) {
            Log.e(TAG, "设置卡号读取回调异常: " + e.getMessage());
        }
    }

    /**
     * 检查串口是否已打开
     * @return 是否已打开
     */
    @UniJSMethod(uiThread = false)
    public boolean isSerialPortOpen() {
        try {
            // Returns synchronously to JavaScript; any exception is logged and reported as false,
            // so false can mean either closed or failed to check.
            return getSerialPortManager().isOpen();
        } catch (Exception e) {
            Log.e(TAG, "检查串口状态异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 获取所有设备路径
     * @param callback 回调函数，返回设备路径列表
     */
    @UniJSMethod(uiThread = false)
    public void getAllDevicesPath(UniJSCallback callback) {
        try {
            SerialPortFinder finder = new SerialPortFinder();
            List<String> devices = finder.getAllDevicesPath();
            if (callback != null) {
                // On success the callback gets the list itself, and on failure it gets a string,
                // so JavaScript must check the type of the value.
                callback.invoke(devices);
            }
        } catch (Exception e) {
            Log.e(TAG, "查找串口设备异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 获取所有设备列表
     * @param callback 回调函数，返回设备列表
     */
    @UniJSMethod(uiThread = false)
    public void getAllDevices(UniJSCallback callback) {
        try {
            SerialPortFinder finder = new SerialPortFinder();
            List<String> devices = finder.getAllDevices();
            if (callback != null) {
                callback.invoke(devices);
            }
        } catch (Exception e) {
            Log.e(TAG, "查找串口设备异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 获取USB设备路径列表
     * @param callback 回调函数，返回USB设备路径列表
     */
    @UniJSMethod(uiThread = false)
    public void getUSBDevices(UniJSCallback callback) {
        try {
            SerialPortFinder finder = new SerialPortFinder();
            List<String> usbDevices = finder.getUSBDevices();
            if (callback != null) {
                callback.invoke(usbDevices);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取USB设备异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 获取USB设备详细信息
     * @param callback 回调函数，返回USB设备信息列表
     */
    @UniJSMethod(uiThread = false)
    public void getUSBDeviceInfo(UniJSCallback callback) {
        try {
            SerialPortFinder finder = new SerialPortFinder();
            List<SerialPortFinder.SerialPortInfo> usbDevices = finder.getUSBDeviceInfo();
            
            // Each SerialPortInfo is flattened into a map with five keys so the bridge passes
            // plain objects; an empty device list gives an empty array.
            List<Object> deviceList = new ArrayList<>();
            for (SerialPortFinder.SerialPortInfo info : usbDevices) {
                Map<String, Object> deviceMap = new HashMap<>();
                deviceMap.put("devicePath", info.getDevicePath());
                deviceMap.put("deviceName", info.getDeviceName());
                deviceMap.put("readable", info.isReadable());
                deviceMap.put("writable", info.isWritable());
                deviceMap.put("available", info.isAvailable());
                deviceList.add(deviceMap);
            }
            
            if (callback != null) {
                callback.invoke(deviceList);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取USB设备信息异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * Activity销毁时清理资源
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The null check avoids creating a manager only to close it; nulling the field afterwards
        // makes later calls start from a fresh manager.
        if (serialPortManager != null) {
            serialPortManager.closeSerialPort();
            serialPortManager = null;
        }
    }
}
