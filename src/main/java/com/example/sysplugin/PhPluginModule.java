/*
 * Exposes device peripherals and system-UI controls to uni-app JavaScript as thin wrappers over
 * PhController: the coloured LED strip, the relay lock, the white light, the navigation and status
 * bars, status-bar pull-down and reboot. The control methods act only when the SDK instance exists
 * and its context is an Activity; otherwise they return silently, with nothing sent back to the
 * caller. text() chains these wrappers into a timed test sequence on a worker thread.
 */
package com.example.sysplugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.peripheral.library.PhController;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

public class PhPluginModule extends UniModule {

    @UniJSMethod (uiThread = true)
    public void startActivity() throws InvocationTargetException {
    }

    // 依次测试各颜色灯、小锁和广角灯

    @UniJSMethod(uiThread = false)
    public void text() throws InterruptedException {
        // Each lamp stays lit for two seconds. The method runs off the UI thread, so the
        // interface is not blocked for the whole sequence.
        String color =  "white";
        // time is the hold per step in milliseconds; the sequence has four two-second waits, about
        // eight seconds in all.
        boolean op = true;
        int time = 2000;
        Log.d("m5612", String.valueOf(op));
        // These direct calls skip the bridge, so they run on this worker thread despite uiThread =
        // true on the methods called. led_setting has no branch for "white", so this call switches
        // nothing on.
        led_setting(color,op);
        Thread.sleep(time);
        color =  "orange";
        led_setting(color,op);
        Thread.sleep(time);
        color =  "green";
        led_setting(color,op);
        Thread.sleep(time);
        color =  "red";
        led_setting(color,op);


        // 小锁开
        relay_Control(true);
        // 广角灯开
        whiteLight_Control(true);
        // The red LED, the lock and the white light stay on together for this last wait.
        Thread.sleep(time);


        // 小锁关
        relay_Control(false);
        // 广角灯关
        whiteLight_Control(false);

        // 颜色灯关
        led_setting("",false);

    }


    // 广角灯 相机旁
    // 白灯

    @UniJSMethod (uiThread = true)
    public void whiteLight_Control(boolean op) {
        // Together, the null and Activity checks make the call a no-op outside an Activity.
        if (mUniSDKInstance != null) {
            Context context = mUniSDKInstance.getContext();
            if (context instanceof Activity) {
                if(op){
                    // The white light and bar controls pass the Context, while the LED and relay
                    // calls take none.
                    PhController.whiteLight_Control_Open(mUniSDKInstance.getContext());
                }else {
                    PhController.whiteLight_Control_Close(mUniSDKInstance.getContext());
                }
            }
        }
    }

    // led 灯带 文字灯

    @UniJSMethod(uiThread = true)
    public void led_setting(String color, boolean op) {
        if (mUniSDKInstance != null) {
            Context context = mUniSDKInstance.getContext();
            if (context instanceof Activity) {
                if(op){
                    // Objects.equals keeps a null colour from throwing; an unmatched colour with
                    // op true changes nothing.
                    if (Objects.equals(color, "orange")) {
                        PhController.orange_Led_Open();
                    } else if (Objects.equals(color, "green")) {
                        PhController.green_Led_Open();
                    } else if (Objects.equals(color, "red")) {
                        PhController.red_Led_Open();
                    }
                }else {
                    PhController.close_Led();
                }
            }
        }
    }

    // 小锁 开关

    @UniJSMethod (uiThread = true)
    public void relay_Control(boolean op) {
        if (mUniSDKInstance != null) {
            Context context = mUniSDKInstance.getContext();
            if (context instanceof Activity) {
                if(op){
                    PhController.relay_Control_Open();
                }else {
                    PhController.relay_Control_Close();
                }
            }
        }
    }


    // 隐藏/显示导航栏
    @UniJSMethod(uiThread = true)
    public void navigationBar (boolean op){
        if (mUniSDKInstance != null) {
            Context context = mUniSDKInstance.getContext();
            if (context instanceof Activity) {
                // true hides the bar and false shows it.
                if(op){
                    PhController.hideNavigationBar(mUniSDKInstance.getContext());
                }else {
                    PhController.showNavigationBar(mUniSDKInstance.getContext());
                }
            }
        }
    }


    // 隐藏/显示状态栏

    @UniJSMethod(uiThread = true)
    public void statusBar (boolean op){
        if (mUniSDKInstance != null) {
            Context context = mUniSDKInstance.getContext();
            if (context instanceof Activity) {
                if(op){
                    PhController.hideStatusBar(mUniSDKInstance.getContext());
                }else {
                    PhController.showStatusBar(mUniSDKInstance.getContext());
                }
            }
        }
    }

    // 下拉状态栏

    @UniJSMethod(uiThread = true)
    public void statusBarDrop (boolean op){
        if (mUniSDKInstance != null) {
            Context context = mUniSDKInstance.getContext();
            if (context instanceof Activity) {
                // true maps to nocanStatusBarDrop and false to canStatusBarDrop.
                if(op){
                    PhController.nocanStatusBarDrop(mUniSDKInstance.getContext());
                }else {
                    PhController.canStatusBarDrop(mUniSDKInstance.getContext());
                }
            }
        }
    }

    // 重启

    @UniJSMethod(uiThread = true)
    public void reboot (){
        if (mUniSDKInstance != null) {
            Context context = mUniSDKInstance.getContext();
            if (context instanceof Activity) {

                    PhController.reboot(mUniSDKInstance.getContext());

            }
        }
    }


}
