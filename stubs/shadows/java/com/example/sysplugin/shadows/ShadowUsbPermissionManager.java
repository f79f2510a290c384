package com.example.sysplugin.shadows;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for Android's USB permission dialog (a device): requestPermission keeps the request,
 * and grantPendingRequest answers it as a user's grant does.
 */
@Implements(UsbManager.class)
public class ShadowUsbPermissionManager extends ShadowUsbManager {
    private UsbDevice pendingDevice;
    private PendingIntent pendingIntent;

    static ShadowUsbPermissionManager of(UsbManager usbManager) {
        return Shadow.extract(usbManager);
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // The request is kept even for a device that already has permission, whereas Android sends
        // the intent at once with the grant extra set.
        pendingDevice = device;
        pendingIntent = pi;
    }

    void grantPendingRequest(Context context) throws PendingIntent.CanceledException {
        if (pendingIntent == null) {
            throw new IllegalStateException("no USB permission request is pending");
        }
        PendingIntent intent = pendingIntent;
        pendingIntent = null;
        grantPermission(pendingDevice);
        intent.send(context, 0, UsbReader.grantIntent(pendingDevice));
    }
}
