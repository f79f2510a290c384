package com.example.sysplugin.shadows;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the connection to the USB card reader of {@link UsbReader} (a device): bulk IN
 * transfers return what the reader sends, bulk OUT transfers are kept and printed.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbReaderConnection {
    private volatile boolean closed;

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        // Accepts every control request and returns the requested length without sending anything,
        // whereas Android returns a negative value when the transfer fails.
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (UsbReader.received) {
                UsbReader.received.write(buffer, offset, length);
            }
            StringBuilder hex = new StringBuilder();
            for (int i = offset; i < offset + length; i++) {
                hex.append(String.format("%02X", buffer[i]));
            }
            System.out.println("usb reader received " + hex);
            byte[] answer = UsbReader.answer;
            if (answer != null) {
                UsbReader.answer = null;
                UsbReader.toSend.add(answer);
            }
            // Reports every bulk OUT transfer as fully written, whereas Android returns a negative
            // value on failure or timeout.
            return length;
        }
        try {
            // Waits in short slices so that a closed connection stops taking what the reader sends.
            byte[] chunk = null;
            for (long end = System.currentTimeMillis() + timeout; chunk == null && !closed
                    && System.currentTimeMillis() < end; ) {
                chunk = UsbReader.toSend.poll(20, TimeUnit.MILLISECONDS);
            }
            if (chunk == null) {
                return -1;
            }
            int count = Math.min(length, chunk.length);
            System.arraycopy(chunk, 0, buffer, offset, count);
            if (count < chunk.length) {
                byte[] rest = new byte[chunk.length - count];
                System.arraycopy(chunk, count, rest, 0, rest.length);
                UsbReader.toSend.addFirst(rest);
            }
            return count;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
