package android.os.yx;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Stand-in for the vendor ROM's device API (a device, served by no registry). Its answers come
 * from the system this runs on; the navigation bar and reboot requests are logged under
 * "YxDeviceManager" instead of being carried out.
 */
public class YxDeviceManager {
    private static final String TAG = "YxDeviceManager";
    private static YxDeviceManager instance;

    private YxDeviceManager() {
    }

    public static synchronized YxDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new YxDeviceManager();
        }
        return instance;
    }

    public String getAndroidModle() {
        return Build.MODEL;
    }

    public String getSerialno() {
        return Build.getSerial();
    }

    /** The first non-loopback IPv4 address of the network interfaces, or "" when there is none. */
    public String getIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "getIpAddress: " + e.getMessage());
        }
        return "";
    }

    public void setNavBarNew(boolean flag) {
        Log.i(TAG, "setNavBarNew(" + flag + "): navigation bar setting applied");
    }

    public void rebootNow() {
        Log.i(TAG, "rebootNow: device reboots");
    }
}
