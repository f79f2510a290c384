package com.peripheral.library;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the device vendor's peripheral library (a device, served by no registry): the
 * lamps, the relay lock, the system bars and reboot. Each call logs under "PhController" the
 * hardware action it stands for.
 */
public final class PhController {
    private static final String TAG = "PhController";

    private PhController() {
    }

    public static void whiteLight_Control_Open(Context context) {
        Log.i(TAG, "white light on");
    }

    public static void whiteLight_Control_Close(Context context) {
        Log.i(TAG, "white light off");
    }

    public static void orange_Led_Open() {
        Log.i(TAG, "orange led on");
    }

    public static void green_Led_Open() {
        Log.i(TAG, "green led on");
    }

    public static void red_Led_Open() {
        Log.i(TAG, "red led on");
    }

    public static void close_Led() {
        Log.i(TAG, "leds off");
    }

    public static void relay_Control_Open() {
        Log.i(TAG, "relay lock open");
    }

    public static void relay_Control_Close() {
        Log.i(TAG, "relay lock closed");
    }

    public static void hideNavigationBar(Context context) {
        Log.i(TAG, "navigation bar hidden");
    }

    public static void showNavigationBar(Context context) {
        Log.i(TAG, "navigation bar shown");
    }

    public static void hideStatusBar(Context context) {
        Log.i(TAG, "status bar hidden");
    }

    public static void showStatusBar(Context context) {
        Log.i(TAG, "status bar shown");
    }

    public static void nocanStatusBarDrop(Context context) {
        Log.i(TAG, "status bar pull-down blocked");
    }

    public static void canStatusBarDrop(Context context) {
        Log.i(TAG, "status bar pull-down allowed");
    }

    public static void reboot(Context context) {
        Log.i(TAG, "device reboots");
    }
}
