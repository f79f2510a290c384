/*
 * Reports network and device information and controls Wi-Fi and the status bar for uni-app
 * JavaScript. initWithContext stores the Activity context in the static appContext.
 * getWifiEnabled, setWifiEnabled, getWifiIpAddress and getEthernetIpAddress dereference that
 * field, so they need a successful initWithContext first. The Build getters read android.os.Build
 * and need no context. The status-bar methods use the current instance's Activity through
 * StatusBarHelper.
 */
package com.example.sysplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.Inet4Address;
import java.net.InetAddress;

public class system extends UniModule {

  /**
   * Static, so it is shared by all instances of this module and the static getters can use it. It
   * holds the context from the last successful initWithContext.
   */
  private static Context appContext;

  //保存最上层的Context
  @UniJSMethod(uiThread = true)
  public void initWithContext(UniJSCallback callback) {
    // Stores the context only when it is an Activity. Otherwise the field keeps its earlier value
    // and the callback gets "ERROR".
    if (mUniSDKInstance != null && (mUniSDKInstance.getContext() instanceof Activity)) {
      appContext = mUniSDKInstance.getContext();
      callback.invoke("SUCCESS");
    } else {
      callback.invoke("ERROR");
    }
  }

  /**
   * 获取wifi开关状态
   */
  @UniJSMethod(uiThread = false)
  public boolean getWifiEnabled() {
    WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    return wifiManager.isWifiEnabled();
  }

  /**
   * 设置Wifi开关
   */
  @UniJSMethod(uiThread = true)
  public void setWifiEnabled() {
    WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // Toggles the radio, so one call turns Wi-Fi off if it was on and on if it was off.
    wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
  }

  /**
   * 获取Wifi地址
   */
  @UniJSMethod(uiThread = false)
  public static String getWifiIpAddress() {
    WifiManager wifiManager = (WifiManager) appContext.getApplicationContext()
      .getSystemService(Context.WIFI_SERVICE);
    if (wifiManager.isWifiEnabled()) {
      int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
      return String.format("%d.%d.%d.%d", (ipAddress & 0xff),
        (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
        (ipAddress >> 24 & 0xff));
    } else {
      return "";
    }
  }

  /**
   * 获取以太网IP
   */
  @UniJSMethod(uiThread = false)
  public static String getEthernetIpAddress() {
    // Returns "" when no Ethernet network exists. Otherwise it returns the first IPv4 link
    // address, skipping IPv6 ones.
    Network network = getFirstEthernet(appContext);
    if (network == null) {
      return "";
    }
    ConnectivityManager connectivityManager = (ConnectivityManager)
      appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
    if (linkProperties != null) {
      for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
        InetAddress inetAddress = linkAddress.getAddress();
        if (inetAddress instanceof Inet4Address) {
          return inetAddress.getHostAddress();
        }
      }
    }
    return "";
  }

  /**
   * Takes networks in the order getAllNetworks returns them and stops at the first whose type is
   * Ethernet. A null result means none was found.
   */
  private static Network getFirstEthernet(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    Network[] networks = cm.getAllNetworks();
    for (Network network : networks) {
      NetworkInfo networkInfo = cm.getNetworkInfo(network);
      if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
        return network;
      }
    }
    return null;
  }

  @UniJSMethod(uiThread = false)
  public static String getSerial() {
    try {
      String sn = "";
      // Build.getSerial exists only from API 26, so older systems return "". Exceptions such as a
      // missing permission are logged and also give "".
      if(Build.VERSION. SDK_INT >= Build.VERSION_CODES.O){
        sn = Build.getSerial();
      }
      return sn;
    } catch (Exception e) {
      Log.e("YxDeviceManager", "Error setStaBar :" + e);
    }
    return "";
  }
  /**
   * 获取手机型号
   *
   * @return 手机型号
   */
  @UniJSMethod(uiThread = false)
  public static String getModel() {
    return Build.MODEL;
  }

  /**
   * 获取手机厂商
   *
   * @return 手机厂商
   */
  @UniJSMethod(uiThread = false)
  public static String getManufacturer() {
    return Build.MANUFACTURER;
  }

  /**
   * 获取android系统版本号
   *
   * @return android系统版本号
   */
  @UniJSMethod(uiThread = false)
  public static String getVersion() {
    return Build.VERSION.RELEASE;
  }

  /**
   * 获取android系统API等级
   *
   * @return android系统API等级
   */
  @UniJSMethod(uiThread = false)
  public static int getSdk() {
    return Build.VERSION.SDK_INT;
  }

  @UniJSMethod(uiThread = true)
  public void setStaBar(boolean flag) {
    if (mUniSDKInstance != null && (mUniSDKInstance.getContext() instanceof Activity)) {
      StatusBarHelper.applyStatusBar((Activity) mUniSDKInstance.getContext(), flag);
    }
  }

  @UniJSMethod(uiThread = false)
  public boolean getStaBarVisible() {
    if (mUniSDKInstance != null && (mUniSDKInstance.getContext() instanceof Activity)) {
      return StatusBarHelper.isStatusBarVisible((Activity) mUniSDKInstance.getContext());
    }
    // Defaults to true when no Activity is available, so callers cannot tell that case from a
    // visible bar.
    return true;
  }

}
