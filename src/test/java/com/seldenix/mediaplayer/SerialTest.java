package com.seldenix.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = SerialTest.SerialDevice.class)
public class SerialTest extends PlayerTestBase
{
    /** Plays the serial device: keeps the line coding and the bytes written to it, and answers each read with "ACK". */
    @Implements(UsbDeviceConnection.class)
    public static class SerialDevice
    {
        static volatile byte[] lineCoding;
        static final List<byte[]> written = new CopyOnWriteArrayList<>();

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force)
        {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface)
        {
            return true;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
        {
            lineCoding = Arrays.copyOf(buffer, length);
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
        {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
            {
                written.add(Arrays.copyOf(buffer, length));
                return length;
            }
            System.arraycopy("ACK".getBytes(), 0, buffer, 0, 3);
            return 3;
        }
    }

    static UsbDevice attach(String name, boolean permission)
    {
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "maker", "adapter", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub()
                {
                    @Override
                    public String getSerial(String packageName)
                    {
                        return "1";
                    }
                });
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    static boolean wrote(int... bytes)
    {
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) expected[i] = (byte) bytes[i];
        return SerialDevice.written.stream().anyMatch(b -> Arrays.equals(b, expected));
    }

    @Test
    public void pageConnectsThePortAndItsCommandsReachTheDevice() throws Exception
    {
        SerialDevice.lineCoding = null;
        UsbDevice device = attach("/dev/bus/usb/001/002", false);
        start();
        send("{'function':'serialConnection','connection':{'path':'/dev/bus/usb/001/002','log_responses':true,"
                + "'options':{'bitrate':19200,'dataBits':'seven','stopBits':'two','parityBit':'even'}}}");
        assertTrue(posted().contains("requesting for permission"));
        assertNull(SerialDevice.lineCoding);
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

        Calendar at = Calendar.getInstance();
        at.add(Calendar.SECOND, 18);
        String time = String.format("'hour':'%1$tH','minute':'%1$tM','second':'%1$tS'", at);
        send("{'function':'serialCommands','commands':[{'type':'startup','command':'A1 B2'},"
                + "{'command':'ABC','specificDay':['sun','mon','tue','wed','thu','fri','sat'],'specificTime':{" + time + "}}]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(5, () -> wrote(0xA1, 0xB2));
        // the port reconnects with the requested line coding: 19200 bit/s, 2 stop bits, even parity, 7 data bits
        assertArrayEquals(new byte[] {0x00, 0x4B, 0, 0, 2, 2, 7}, SerialDevice.lineCoding);
        await(2, () -> posted().contains("{\"severity\":\"warning\",\"message\":\"Serial Port received data = ACK\"}"));
        assertFalse(wrote(0x0A, 0xBC));
        await(25, () -> wrote(0x0A, 0xBC));
    }

    static SerialCommand command(String type, String... days)
    {
        SerialCommand command = new SerialCommand();
        command.type = type;
        command.command = "01";
        command.specificDay = days;
        return command;
    }

    /** Whether the command is due at the given time (2026-12-14 is a Monday). */
    static boolean due(SerialCommand command, String dateTime) throws Exception
    {
        SerialPort port = new SerialPort(app());
        port.pathParam = "/dev/bus/usb/001/002";
        List<String> logs = new CopyOnWriteArrayList<>();
        port.logSender = (severity, message) -> logs.add(message);
        Method check = SerialPort.class.getDeclaredMethod("checkCommandTime", SerialCommand.class, java.util.Date.class);
        check.setAccessible(true);
        check.invoke(port, command, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime));
        return !logs.isEmpty() && logs.get(0).startsWith("Sending serial");
    }

    @Test
    public void noWeekdaysMeansMondayToFriday() throws Exception
    {
        assertTrue(due(command("daily"), "2026-12-14 00:00:00"));
        assertFalse(due(command("daily"), "2026-12-14 00:00:01"));
        assertFalse(due(command("daily"), "2026-12-19 00:00:00"));
        assertTrue(due(command("daily", "sat"), "2026-12-19 00:00:00"));
        assertFalse(due(command("daily", "sat"), "2026-12-14 00:00:00"));
        assertFalse(due(command("startup"), "2026-12-14 00:00:00"));
    }

    @Test
    public void hourlyAndMinutelyTimeFramesInNormalAndReversedCycles() throws Exception
    {
        SerialCommand hourly = command("hourly");
        hourly.specificTimeframe = true;
        hourly.startHour = "9";
        hourly.endHour = "17";
        assertTrue(due(hourly, "2026-12-14 09:00:00"));
        assertFalse(due(hourly, "2026-12-14 09:00:01"));
        assertFalse(due(hourly, "2026-12-14 17:00:00"));
        assertFalse(due(hourly, "2026-12-14 08:00:00"));
        hourly.startHour = "22";
        hourly.endHour = "6";
        assertTrue(due(hourly, "2026-12-14 23:00:00"));
        assertTrue(due(hourly, "2026-12-14 03:00:00"));
        assertFalse(due(hourly, "2026-12-14 12:00:00"));

        SerialCommand minutely = command("minutely");
        minutely.specificTimeframe = true;
        minutely.startMinute = "09:30:00";
        minutely.endMinute = "10:00:00";
        assertTrue(due(minutely, "2026-12-14 09:45:00"));
        assertFalse(due(minutely, "2026-12-14 09:45:30"));
        assertFalse(due(minutely, "2026-12-14 10:00:00"));
        minutely.startMinute = "22:00:00";
        minutely.endMinute = "06:00:00";
        assertTrue(due(minutely, "2026-12-14 23:15:00"));
        assertTrue(due(minutely, "2026-12-14 05:59:00"));
        assertFalse(due(minutely, "2026-12-14 12:00:00"));
    }

    @Test
    public void aSetTimeDefaultsToItsFullMinute() throws Exception
    {
        SerialCommand command = command("");
        command.specificTime = true;
        command.specificTimeHour = "14";
        command.specificTimeMinute = "05";
        assertTrue(due(command, "2026-12-14 14:05:00"));
        assertFalse(due(command, "2026-12-14 14:05:01"));
        assertFalse(due(command, "2026-12-14 14:06:00"));
    }

    static String connectedTo(String path)
    {
        SerialPort port = new SerialPort(app());
        port.connect(path, false, null, false, 9600, "", "", "");
        return port.connectedPort.getDevice().getDeviceName();
    }

    @Test
    public void portIsTheExactPathElseOneInItsFolderElseTheFirst()
    {
        attach("/dev/bus/usb/001/002", true);
        attach("/dev/bus/usb/001/003", true);
        attach("/dev/bus/usb/002/004", true);
        assertEquals("/dev/bus/usb/001/003", connectedTo("/dev/bus/usb/001/003"));
        assertEquals("/dev/bus/usb/002/004", connectedTo("/dev/bus/usb/002/009"));
        assertEquals(SerialPort.getPorts(app()).get(0).getDevice().getDeviceName(), connectedTo("/dev/ttyUSB0"));
    }
}
