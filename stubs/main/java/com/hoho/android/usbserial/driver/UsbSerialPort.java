/*
 * In the library, UsbSerialPort is an interface implemented by drivers for several chip families.
 * This stub is a single class that speaks only CDC line coding.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Replacement for usb-serial-for-android's port (served outside Maven Central): a CDC serial port
 * over one interface's bulk IN and bulk OUT endpoints.
 */
public class UsbSerialPort {
    public static final int PARITY_NONE = 0;

    private static final int SET_LINE_CODING_REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    private UsbSerialPort(UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.usbInterface = usbInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    /** The port on this interface, or null when it lacks a bulk IN or a bulk OUT endpoint. */
    static UsbSerialPort forInterface(UsbDevice device, UsbInterface usbInterface) {
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                in = endpoint;
            } else {
                out = endpoint;
            }
        }
        return in != null && out != null ? new UsbSerialPort(usbInterface, in, out) : null;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("Connection is null");
        }
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim interface " + usbInterface.getId());
        }
        this.connection = connection;
    }

    /** Sends CDC SET_LINE_CODING: baud rate, stop bits, parity and data bits. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        UsbDeviceConnection connection = openConnection();
        // Any stop-bit value other than 2 is sent as one stop bit. So the library's 1.5 setting,
        // which the library sends as 1, becomes one stop bit here.
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        int result = connection.controlTransfer(SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0,
                usbInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT_MS);
        if (result < 0) {
            throw new IOException("SET_LINE_CODING failed: " + result);
        }
    }

    /** Reads what arrives within the timeout; 0 when nothing does. */
    public int read(byte[] dest, int timeout) throws IOException {
        int length = openConnection().bulkTransfer(readEndpoint, dest, dest.length, timeout);
        return Math.max(length, 0);
    }

    public void write(byte[] src, int timeout) throws IOException {
        int length = openConnection().bulkTransfer(writeEndpoint, src, src.length, timeout);
        if (length < src.length) {
            throw new IOException("Wrote " + length + " of " + src.length + " bytes");
        }
    }

    public boolean isOpen() {
        return connection != null;
    }

    public void close() throws IOException {
        UsbDeviceConnection closing = openConnection();
        connection = null;
        closing.releaseInterface(usbInterface);
        closing.close();
    }

    private UsbDeviceConnection openConnection() throws IOException {
        UsbDeviceConnection current = connection;
        if (current == null) {
            throw new IOException("Port not open");
        }
        return current;
    }
}
