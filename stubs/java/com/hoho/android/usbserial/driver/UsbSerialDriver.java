// Stand-in for the usb-serial library's UsbSerialDriver, which no registry here serves: one device's
// serial interface, with its one port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    final UsbDevice device;
    final UsbInterface usbInterface;
    private final List<UsbSerialPort> ports = Collections.singletonList(new UsbSerialPort(this));

    UsbSerialDriver(UsbDevice device, UsbInterface usbInterface) {
        this.device = device;
        this.usbInterface = usbInterface;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
