/*
 * Exposes a USB card reader to uni-app JavaScript by forwarding each call to one
 * USBCardReaderManager bound to the uni-app instance's context. Results go back through the
 * callback as the device list, the string "SUCCESS", or a string beginning with "ERROR: ". The
 * manager is built on first use only by methods that go through getCardReaderManager.
 * disconnectDevice, stopReading, isConnected and isReading read the field directly, so before any
 * other call they report "not initialized" or false. The expected order is: list devices, connect
 * with an id, register callbacks, start reading, then send data. onActivityDestroy releases the
 * manager.
 */
package com.example.sysplugin;

import android.content.Context;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;
import java.util.Map;

/**
 * USB刷卡器UniApp插件
 * 提供USB刷卡器的连接、管理和数据传输功能
 * 支持连接、权限管理、数据读取和发送
 */
public class USBCardReaderModule extends UniModule {

    private static final String TAG = "USBCardReaderModule";
    
    /**
     * Shared by every method. It is null until getCardReaderManager succeeds, and null again after
     * onActivityDestroy.
     */
    private USBCardReaderManager cardReaderManager;
    
    /**
     * 获取USB刷卡器管理器实例（延迟初始化）
     */
    private USBCardReaderManager getCardReaderManager() {
        // Built at most once per lifetime of the field. A missing context returns null without
        // caching anything, so a later call can try again once a context exists.
        if (cardReaderManager == null) {
            Context context = null;
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                context = mUniSDKInstance.getContext();
            }
            
            if (context == null) {
                Log.e(TAG, "无法获取Context，无法初始化USB刷卡器管理器");
                return null;
            }
            
            cardReaderManager = new USBCardReaderManager(context);
        }
        return cardReaderManager;
    }

    /**
     * 获取USB设备列表
     * @param callback 回调函数，返回USB设备列表
     */
    @UniJSMethod(uiThread = false)
    public void getUSBDevices(UniJSCallback callback) {
        try {
            USBCardReaderManager manager = getCardReaderManager();
            // A null manager means no context was available. The caller gets an error string
            // instead of a list.
            if (manager == null) {
                if (callback != null) {
                    callback.invoke("ERROR: USB刷卡器管理器初始化失败");
                }
                return;
            }
            
            // The list from the manager is handed to the callback unchanged. requestPermission
            // takes its deviceId from this list.
            List<Map<String, Object>> devices = manager.getUSBDevices();
            if (callback != null) {
                callback.invoke(devices);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取USB设备列表异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 请求USB权限（连接设备）
     * @param deviceId 设备ID（来自getUSBDevices返回的列表）
     * @param callback 回调函数，返回结果
     */
    @UniJSMethod(uiThread = false)
    public void requestPermission(int deviceId, UniJSCallback callback) {
        try {
            USBCardReaderManager manager = getCardReaderManager();
            if (manager == null) {
                if (callback != null) {
                    callback.invoke("ERROR: USB刷卡器管理器初始化失败");
                }
                return;
            }
            
            // The callback is passed into the manager, which reports the connection or permission
            // outcome itself. This method invokes it only on init failure or an exception.
            manager.connectDeviceById(deviceId, callback);
        } catch (Exception e) {
            Log.e(TAG, "请求USB权限异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 连接USB设备（与requestPermission功能相同，提供别名）
     * @param deviceId 设备ID（来自getUSBDevices返回的列表）
     * @param callback 回调函数，返回结果
     */
    @UniJSMethod(uiThread = false)
    public void connectDevice(int deviceId, UniJSCallback callback) {
        // Pure alias, so both names share the same checks and error strings.
        requestPermission(deviceId, callback);
    }

    /**
     * 断开USB设备
     * @param callback 回调函数，返回结果
     */
    @UniJSMethod(uiThread = false)
    public void disconnectDevice(UniJSCallback callback) {
        try {
            // Reads the field instead of calling getCardReaderManager, so calling this before any
            // other method yields the "not initialized" error rather than creating a manager.
            if (cardReaderManager != null) {
                cardReaderManager.disconnectDevice();
                if (callback != null) {
                    callback.invoke("SUCCESS");
                }
            } else {
                if (callback != null) {
                    callback.invoke("ERROR: USB刷卡器管理器未初始化");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "断开USB设备异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 开始读取数据
     * @param callback 回调函数，返回结果
     */
    @UniJSMethod(uiThread = false)
    public void startReading(UniJSCallback callback) {
        try {
            USBCardReaderManager manager = getCardReaderManager();
            if (manager == null) {
                if (callback != null) {
                    callback.invoke("ERROR: USB刷卡器管理器初始化失败");
                }
                return;
            }
            
            // Refuses to start when nothing is connected, so the caller gets a clear error instead
            // of a read attempt on no device.
            if (!manager.isConnected()) {
                if (callback != null) {
                    callback.invoke("ERROR: USB设备未连接");
                }
                return;
            }
            
            // "SUCCESS" only means startReading returned without throwing. Card data arrives later
            // through the callbacks set by setCardReadCallback and setDataCallback.
            manager.startReading();
            if (callback != null) {
                callback.invoke("SUCCESS");
            }
        } catch (Exception e) {
            Log.e(TAG, "开始读取异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 停止读取数据
     * @param callback 回调函数，返回结果
     */
    @UniJSMethod(uiThread = false)
    public void stopReading(UniJSCallback callback) {
        try {
            if (cardReaderManager != null) {
                cardReaderManager.stopReading();
                if (callback != null) {
                    callback.invoke("SUCCESS");
                }
            } else {
                if (callback != null) {
                    callback.invoke("ERROR: USB刷卡器管理器未初始化");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "停止读取异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 设置卡号读取回调
     * @param callback 回调函数，接收卡号数据
     */
    @UniJSMethod(uiThread = false)
    public void setCardReadCallback(UniJSCallback callback) {
        try {
            USBCardReaderManager manager = getCardReaderManager();
            // The callback is stored for later data and is never invoked here. A missing manager
            // or an exception is only logged, so JavaScript gets no failure signal.
            if (manager != null) {
                manager.setCardReadCallback(callback);
                Log.d(TAG, "设置卡号读取回调成功");
            } else {
                Log.e(TAG, "USB刷卡器管理器未初始化，无法设置回调");
            }
        } catch (Exception e) {
            Log.e(TAG, "设置卡号读取回调异常: " + e.getMessage());
        }
    }

    /**
     * 设置数据接收回调（原始数据）
     * @param callback 回调函数，接收原始数据
     */
    @UniJSMethod(uiThread = false)
    public void setDataCallback(UniJSCallback callback) {
        try {
            USBCardReaderManager manager = getCardReaderManager();
            if (manager != null) {
                // Same contract as setCardReadCallback, but for the raw data path.
                manager.setDataCallback(callback);
                Log.d(TAG, "设置数据回调成功");
            } else {
                Log.e(TAG, "USB刷卡器管理器未初始化，无法设置回调");
            }
        } catch (Exception e) {
            Log.e(TAG, "设置数据回调异常: " + e.getMessage());
        }
    }

    /**
     * 发送数据到USB设备
     * @param hexData 16进制字符串数据
     * @param callback 回调函数，返回发送结果
     */
    @UniJSMethod(uiThread = false)
    public void sendHexData(String hexData, UniJSCallback callback) {
        try {
            USBCardReaderManager manager = getCardReaderManager();
            if (manager == null) {
                if (callback != null) {
                    callback.invoke("ERROR: USB刷卡器管理器初始化失败");
                }
                return;
            }
            
            if (!manager.isConnected()) {
                if (callback != null) {
                    callback.invoke("ERROR: USB设备未连接");
                }
                return;
            }
            
            // If hexData cannot be converted and the helper throws, the catch below reports
            // "ERROR: " plus the exception message.
            byte[] data = USBCardReaderManager.hexStrToByteArray(hexData);
            boolean result = manager.sendData(data);
            if (callback != null) {
                // A false result from sendData becomes a fixed error string, because the manager
                // gives no further detail.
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
     * 检查设备是否已连接
     * @return 是否已连接
     */
    @UniJSMethod(uiThread = false)
    public boolean isConnected() {
        // Returns synchronously to JavaScript. False covers a manager that is absent, one that is
        // disconnected, and one that threw, so a caller cannot tell these apart.
        try {
            if (cardReaderManager == null) {
                return false;
            }
            return cardReaderManager.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "检查连接状态异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查是否正在读取
     * @return 是否正在读取
     */
    @UniJSMethod(uiThread = false)
    public boolean isReading() {
        // Same rules as isConnected: false when no manager exists or the check throws.
        try {
            if (cardReaderManager == null) {
                return false;
            }
            return cardReaderManager.isReading();
        } catch (Exception e) {
            Log.e(TAG, "检查读取状态异常: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // After release the field is cleared, so a later call from a new page builds a fresh
        // manager with the then-current context.
        if (cardReaderManager != null) {
            cardReaderManager.release();
            cardReaderManager = null;
        }
    }
}
