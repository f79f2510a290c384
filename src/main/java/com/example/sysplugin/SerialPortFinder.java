/*
 * Finds serial device nodes that the running process can both read and write, first probing a
 * fixed list of common paths and then scanning /dev for names with known tty prefixes. Each
 * candidate is wrapped in SerialPortInfo, whose permission flags are captured once at
 * construction, and checkPort is the shared gate that rejects missing, directory or inaccessible
 * paths. findAllPorts merges both sources without repeating a path, and every public list query
 * reruns that full scan, so results reflect the filesystem at call time with nothing cached.
 */
package com.example.sysplugin;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 串口设备查找器，用于查找串口设备路径
 */
public class SerialPortFinder {
    
    private static final String TAG = "SerialPortFinder";
    
    // 常见的串口设备路径
    private static final String[] DEVICE_PATHS = {
        // 系统串口
        "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4",
        
        // USB串口
        "/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyUSB2", "/dev/ttyUSB3", 
        "/dev/ttyUSB4", "/dev/ttyUSB5", "/dev/ttyUSB6", "/dev/ttyUSB7",
        
        // CDC ACM设备
        "/dev/ttyACM0", "/dev/ttyACM1", "/dev/ttyACM2", "/dev/ttyACM3",
        
        // 调试串口
        "/dev/ttyFIQ0", "/dev/ttyFIQ1", "/dev/ttyFIQ2", "/dev/ttyFIQ3",
        
        // ARM串口
        "/dev/ttyAMA0", "/dev/ttyAMA1", "/dev/ttyAMA2", "/dev/ttyAMA3",
        
        // MTK芯片
        "/dev/ttyMT0", "/dev/ttyMT1", "/dev/ttyMT2", "/dev/ttyMT3",
    };
    
    /**
     * 串口设备信息
     */
    public static class SerialPortInfo {
        private String devicePath;
        private String deviceName;
        /**
         * Both flags are snapshots taken in the constructor; later permission changes on the node
         * are not seen by an existing instance.
         */
        private boolean isReadable;
        private boolean isWritable;
        
        public SerialPortInfo(String devicePath) {
            this.devicePath = devicePath;
            // Keeps only the last path segment, so "/dev/ttyUSB0" gives "ttyUSB0".
            this.deviceName = new File(devicePath).getName();
            checkPermissions();
        }
        
        private void checkPermissions() {
            File device = new File(devicePath);
            // These report the current process's access rights on the node; they do not open the
            // device.
            isReadable = device.canRead();
            isWritable = device.canWrite();
        }
        
        public String getDevicePath() {
            return devicePath;
        }
        
        public String getDeviceName() {
            return deviceName;
        }
        
        public boolean isReadable() {
            return isReadable;
        }
        
        public boolean isWritable() {
            return isWritable;
        }
        
        /**
         * Requires both rights; checkPort returns an instance only when this is true.
         */
        public boolean isAvailable() {
            return isReadable && isWritable;
        }
        
        @Override
        public String toString() {
            return "SerialPortInfo{" +
                    "devicePath='" + devicePath + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", readable=" + isReadable +
                    ", writable=" + isWritable +
                    '}';
        }
    }
    
    /**
     * 查找所有可用的串口设备
     * @return 串口设备列表
     */
    public List<SerialPortInfo> findAllPorts() {
        List<SerialPortInfo> ports = new ArrayList<>();
        
        Log.d(TAG, "开始扫描串口设备...");
        
        // Fixed paths are probed first, so they appear in the result in list order ahead of
        // anything the /dev scan adds.
        for (String path : DEVICE_PATHS) {
            SerialPortInfo port = checkPort(path);
            if (port != null) {
                ports.add(port);
                Log.d(TAG, "找到串口设备: " + port);
            }
        }
        
        // 额外扫描 /dev 目录下的其他可能设备，跳过已找到的设备
        List<SerialPortInfo> additionalPorts = scanDevDirectory();
        // The scan overlaps the fixed list (for example /dev/ttyS0 matches prefix ttyS), so paths
        // are compared by exact string to keep each device once.
        for (SerialPortInfo additional : additionalPorts) {
            boolean found = false;
            for (SerialPortInfo port : ports) {
                if (port.getDevicePath().equals(additional.getDevicePath())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ports.add(additional);
            }
        }
        
        Log.d(TAG, "扫描完成，共找到 " + ports.size() + " 个串口设备");
        return ports;
    }
    
    /**
     * 检查指定路径的串口设备
     * @param devicePath 设备路径
     * @return 串口设备信息，如果不存在或无读写权限返回null
     */
    public SerialPortInfo checkPort(String devicePath) {
        if (devicePath == null || devicePath.isEmpty()) {
            return null;
        }
        
        File device = new File(devicePath);
        // 串口是字符设备，不是普通文件
        if (device.exists() && !device.isDirectory()) {
            SerialPortInfo info = new SerialPortInfo(devicePath);
            if (info.isAvailable()) {
                return info;
            } else {
                // A present but inaccessible device falls through to null, the same result as a
                // missing one; deviceExists tells the two apart.
                Log.d(TAG, "设备存在但无权限: " + devicePath);
            }
        }
        
        return null;
    }
    
    /**
     * 扫描 /dev 目录下的串口设备
     * @return 串口设备列表
     */
    private List<SerialPortInfo> scanDevDirectory() {
        List<SerialPortInfo> ports = new ArrayList<>();
        
        try {
            File devDir = new File("/dev");
            if (!devDir.exists() || !devDir.isDirectory()) {
                return ports;
            }
            
            // listFiles yields null when the directory cannot be listed, which is handled as an
            // empty scan.
            File[] files = devDir.listFiles();
            if (files == null) {
                return ports;
            }
            
            // 串口设备名前缀
            String[] prefixes = {
                "ttyUSB", "ttyACM", "ttyS", "ttyFIQ", "ttyAMA", 
                "ttyMT", "ttyO", "ttyHS", "ttyXR"
            };
            
            for (File file : files) {
                String fileName = file.getName();
                
                // 检查是否是串口设备
                for (String prefix : prefixes) {
                    // Prefix matching is loose: "ttyS" also accepts a name like "ttySAC0", and
                    // "ttyO" accepts any name starting with it.
                    if (fileName.startsWith(prefix) && !file.isDirectory()) {
                        // The path is rebuilt as "/dev/" plus the name so it has the same form as
                        // the fixed-list entries compared in findAllPorts.
                        String devicePath = "/dev/" + fileName;
                        
                        // 避免重复添加已经在列表中的设备
                        boolean exists = false;
                        for (SerialPortInfo port : ports) {
                            if (port.getDevicePath().equals(devicePath)) {
                                exists = true;
                                break;
                            }
                        }
                        
                        if (!exists) {
                            SerialPortInfo port = checkPort(devicePath);
                            if (port != null) {
                                ports.add(port);
                            }
                        }
                        // Stops at the first matching prefix, so each directory entry is checked
                        // at most once.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the scan early but keeps the ports already collected, which are
            // still returned below.
            Log.e(TAG, "扫描 /dev 目录异常: " + e.getMessage());
            e.printStackTrace();
        }
        
        return ports;
    }
    
    /**
     * 获取所有可用的设备路径列表
     * @return 设备路径列表
     */
    public List<String> getAllDevices() {
        List<String> devices = new ArrayList<>();
        // Runs a full scan of fixed paths and /dev on each call.
        List<SerialPortInfo> ports = findAllPorts();
        
        for (SerialPortInfo port : ports) {
            if (port.isAvailable()) {
                devices.add(port.getDevicePath());
            }
        }
        
        return devices;
    }
    
    /**
     * 获取所有可用的设备路径列表（同 getAllDevices）
     * @return 设备路径列表
     */
    public List<String> getAllDevicesPath() {
        return getAllDevices();
    }
    
    /**
     * 获取USB串口设备
     * @return USB串口设备路径列表
     */
    public List<String> getUSBDevices() {
        List<String> usbDevices = new ArrayList<>();
        List<SerialPortInfo> ports = findAllPorts();
        
        for (SerialPortInfo port : ports) {
            String path = port.getDevicePath();
            // Matches by substring on the whole path, so "/dev/ttyUSB3" and "/dev/ttyACM0" qualify
            // while "/dev/ttyS1" does not.
            if ((path.contains("ttyUSB") || path.contains("ttyACM")) && port.isAvailable()) {
                usbDevices.add(path);
                Log.d(TAG, "找到USB设备: " + path);
            }
        }
        
        return usbDevices;
    }
    
    /**
     * 获取USB串口设备信息
     * @return USB串口设备信息列表
     */
    public List<SerialPortInfo> getUSBDeviceInfo() {
        List<SerialPortInfo> usbDevices = new ArrayList<>();
        List<SerialPortInfo> ports = findAllPorts();
        
        for (SerialPortInfo port : ports) {
            String path = port.getDevicePath();
            // Same filter as getUSBDevices, but returns the info objects instead of their paths.
            if ((path.contains("ttyUSB") || path.contains("ttyACM")) && port.isAvailable()) {
                usbDevices.add(port);
                Log.d(TAG, "找到USB设备: " + port);
            }
        }
        
        return usbDevices;
    }
    
    /**
     * 获取指定设备的信息
     * @param devicePath 设备路径
     * @return 设备信息，如果不存在或无读写权限返回null
     */
    public SerialPortInfo getPortInfo(String devicePath) {
        // Uses the same gate, so a device that exists without both read and write rights gives
        // null.
        return checkPort(devicePath);
    }
    
    /**
     * 检查设备是否存在
     * @param devicePath 设备路径
     * @return true如果设备存在
     */
    public boolean deviceExists(String devicePath) {
        // Unlike checkPort, permissions are ignored here, so this is true for a device the process
        // cannot open.
        if (devicePath == null || devicePath.isEmpty()) {
            return false;
        }
        File device = new File(devicePath);
        return device.exists() && !device.isDirectory();
    }
    
    /**
     * 检查设备是否可读写
     * @param devicePath 设备路径
     * @return true如果设备可读写
     */
    public boolean deviceCanReadWrite(String devicePath) {
        // A non-null result from checkPort already means both read and write rights were present
        // when it was built.
        SerialPortInfo port = checkPort(devicePath);
        return port != null && port.isAvailable();
    }
}
