package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for usb-serial-for-android's prober (served outside Maven Central): gives a driver
 * for each attached device that has an interface with a bulk IN and a bulk OUT endpoint.
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbSerialPort port = UsbSerialPort.forInterface(device, device.getInterface(i));
                // The library's default prober matches known vendor and product IDs, not
                // endpoints.
                if (port != null) {
                    drivers.add(new UsbSerialDriver(device, port));
                    break;
                }
            }
        }
        return drivers;
    }
}
