package com.example.sysplugin.shadows;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Stand-in for a USB card reader and Android's permission dialog (devices; Robolectric answers no
 * bulk IN read and its requestPermission does nothing). One interface holds a bulk IN and a bulk
 * OUT endpoint; bulk IN transfers return the bytes the reader was given to send, bulk OUT
 * transfers are kept and printed; grant() does what the user's grant does on Android.
 */
public final class UsbReader {
    public static final int VENDOR_ID = 0x1234;
    public static final int PRODUCT_ID = 0x5678;

    static final LinkedBlockingDeque<byte[]> toSend = new LinkedBlockingDeque<>();
    static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    static volatile byte[] answer;

    private UsbReader() {
    }

    /** Attaches the reader, without permission and with nothing sent or received, and returns it. */
    public static UsbDevice attach() {
        toSend.clear();
        answer = null;
        synchronized (received) {
            received.reset();
        }
        UsbEndpoint in = new UsbEndpoint(0x81, 0x02, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, 0x02, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "card reader", 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "card reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "Example", "USB card reader", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // This gives the serial to any caller even before permission is granted,
                        // whereas Android's reader throws SecurityException until the app holds
                        // permission for the device.
                        return "0001";
                    }
                });
        ShadowUsbPermissionManager.of(usbManager()).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** The user grants the pending permission request: Android grants, then sends its intent. */
    public static void grant() throws PendingIntent.CanceledException {
        ShadowUsbPermissionManager.of(usbManager()).grantPendingRequest(RuntimeEnvironment.getApplication());
    }

    /** The reader sends these bytes to the host. */
    public static void send(byte[] data) {
        toSend.add(data);
    }

    /** The reader answers the next bytes it receives with these. */
    public static void answerWith(byte[] data) {
        answer = data;
    }

    /** The bytes the reader has received from the host. */
    public static byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    static Intent grantIntent(UsbDevice device) {
        return new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
    }
}
