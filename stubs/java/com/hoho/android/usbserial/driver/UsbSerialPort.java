// Stand-in for the usb-serial library's UsbSerialPort, which no registry here serves: a CDC serial
// port whose line coding goes to the device as a control transfer and whose bytes move as bulk
// transfers through the UsbDeviceConnection.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    public static final int DATABITS_7 = 7;
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;

    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbSerialDriver driver;
    private UsbDeviceConnection connection;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    UsbSerialPort(UsbSerialDriver driver) {
        this.driver = driver;
    }

    static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    public UsbDevice getDevice() {
        return driver.device;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(driver.usbInterface, true)) {
            throw new IOException("Could not claim interface " + driver.usbInterface.getId());
        }
        readEndpoint = bulkEndpoint(driver.usbInterface, UsbConstants.USB_DIR_IN);
        writeEndpoint = bulkEndpoint(driver.usbInterface, UsbConstants.USB_DIR_OUT);
        this.connection = connection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // CDC line coding: the rate in 4 bytes, little-endian; char format (0: 1 stop bit, 2: 2 stop
        // bits); parity (0 none, 1 odd, 2 even); data bits.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOPBITS_2 ? 2 : 0), (byte) parity, (byte) dataBits};
        int requestType = UsbConstants.USB_TYPE_CLASS | 0x01; // host to device, class, interface
        if (connection.controlTransfer(requestType, SET_LINE_CODING, 0, driver.usbInterface.getId(),
                lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS) < 0) {
            throw new IOException("Setting line coding failed");
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) < 0) {
            throw new IOException("Writing " + src.length + " bytes failed");
        }
    }

    public int read(byte[] dest, int timeout) throws IOException {
        return Math.max(connection.bulkTransfer(readEndpoint, dest, dest.length, timeout), 0);
    }

    public boolean isOpen() {
        return connection != null;
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        connection.releaseInterface(driver.usbInterface);
        connection.close();
        connection = null;
    }
}
