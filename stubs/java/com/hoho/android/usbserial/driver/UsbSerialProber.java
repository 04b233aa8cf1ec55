// Stand-in for the usb-serial library's UsbSerialProber, which no registry here serves: it takes
// each attached device that has an interface with a bulk IN and a bulk OUT endpoint as a serial port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (UsbSerialPort.bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                        && UsbSerialPort.bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                    drivers.add(new UsbSerialDriver(device, usbInterface));
                    break;
                }
            }
        }
        return drivers;
    }
}
