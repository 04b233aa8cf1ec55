/*
 * Finds USB serial adapters through the usb-serial-for-android prober, opens one chosen by device
 * path with given line settings, and sends hex-encoded bytes to it, reading one reply after each
 * write. connect stores its arguments before trying, so write can call it again whenever the port
 * is missing or closed. checkTimeForCommands tests every SerialCommand in serialCommands against
 * weekday and clock rules and passes matches to sendCommands, which writes each line on a new
 * thread one second apart. The rules match only when the clock reads exactly the target second, so
 * a caller must run them at least once in every second. Startup entries are sent only by
 * sendStartupCommands.
 */
package com.seldenix.mediaplayer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerialPort {

	/**
	 * Timeouts in milliseconds for the reply read and the write that follow each command.
	 */
	private static final int READ_WAIT_MILLIS = 1000;
	private static final int WRITE_WAIT_MILLIS = 1000;
	/**
	 * Request code for the permission PendingIntent; with FLAG_UPDATE_CURRENT each request reuses
	 * the same pending intent and updates it.
	 */
	private static final int PENDING_ACTIVITY_ID = 961;

	/**
	 * Index matches Calendar.DAY_OF_WEEK minus one, so Sunday is 0 and Saturday is 6.
	 */
	private static final String[] WEEKDAY_MAP = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

	/**
	 * Null whenever no port is usable; write treats null as a cue to run connect again.
	 */
	UsbSerialPort connectedPort = null;
	/**
	 * Kept so reconnect can reopen the same port on this connection without a new openDevice call;
	 * disconnect leaves it as it is.
	 */
	UsbDeviceConnection usbConnection = null;
	/**
	 * Raw arguments of the last connect call, stored even when that call fails, so write can
	 * repeat it unchanged.
	 */
	String pathParam;
	int bitrateParam;
	String dataBitsParam;
	String stopBitsParam;
	String parityBitParam;
	/**
	 * Effective settings after defaults, set only on a successful connect and reused by reconnect.
	 */
	int bitrate;
	int databits;
	int stopbits;
	int paritybits;
	boolean logResponses = false;
	LogSender logSender = null;
	/**
	 * Schedule read by sendStartupCommands and checkTimeForCommands; null or empty means nothing
	 * is sent.
	 */
	SerialCommand[] serialCommands;

	Context context;

	public SerialPort (Context ctx) {
		context = ctx;
	}
	
	/**
	 * Returns an empty list when no driver matches; otherwise exactly one port per driver.
	 */
	public static List<UsbSerialPort> getPorts(Context ctx) {
		List<UsbSerialPort> result = new ArrayList<UsbSerialPort>();

		UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		UsbSerialProber prober = UsbSerialProber.getDefaultProber();

		List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);

		if (drivers.isEmpty()) {
			return result;
		}

		for (int i=0; i<drivers.size(); i++) {
			// Only the first port of each driver is taken, so an adapter with several ports shows
			// up once.
			result.add(drivers.get(i).getPorts().get(0));
		}

		return result;
	}

	/**
	 * Builds one object per port; if a put throws, that port is logged and left out while the rest
	 * are still added.
	 */
	public static JSONArray toJSON(List<UsbSerialPort> ports) {
		JSONArray result = new JSONArray();

		for (int i=0; i<ports.size(); i++) {
			UsbSerialPort port = ports.get(i);
			UsbDevice device = port.getDevice();

			JSONObject obj = new JSONObject();
			try {
				obj.put("path", getPath(port));
				obj.put("vendorId", device.getVendorId());
				obj.put("productId", device.getProductId());
				obj.put("displayName", device.getDeviceName());

				obj.put("deviceClass", device.getDeviceClass());
				obj.put("deviceSubclass", device.getDeviceSubclass());
				obj.put("deviceProtocol", device.getDeviceProtocol());

				result.put(obj);
			} catch (JSONException e) {
				Log.e("SerialPort.toJSON", e.toString());
			}
		}

		return result;
	}

	/**
	 * The USB device name serves as the path, so the strings in toJSON and the matching in connect
	 * agree.
	 */
	private static String getPath(UsbSerialPort port) {
		return port.getDevice().getDeviceName();
	}

	/**
	 * The field is cleared in finally, so a close that throws still leaves the object
	 * disconnected.
	 */
	private void disconnect () {
		if (connectedPort != null) {
			try {
				connectedPort.close();
			} catch (Exception e) {
				Log.w("SerialPort", "SerialPort: close() error: " + e.toString());
			} finally {
				connectedPort = null;
			}
		}
	}
	
	/**
	 * Picks a port in three steps: exact path match, then one in the same parent directory, then
	 * the first port found. Failures are logged and leave connectedPort null instead of throwing.
	 * An empty or null path only disconnects.
	 */
	public void connect(String path, boolean log, LogSender lSender, boolean retry, int bitrate, String dataBits, String stopBits, String parityBit) {
		if (path == null || path.equals("")) {
			disconnect();
			return;
		}

		// Stored before any early return so a later write retries with these exact values.
		pathParam = path;
		bitrateParam = bitrate;
		dataBitsParam = dataBits;
		stopBitsParam = stopBits;
		parityBitParam = parityBit;
		logResponses = log;
		logSender = lSender;

		// close current connection
		disconnect();

		// connect
		List<UsbSerialPort> ports = getPorts(context);
		UsbSerialPort selectedPort = null;

		// The loop does not stop at a match, so if two ports share a path the last one wins.
		for (int i=0; i<ports.size(); i++) {
			UsbSerialPort port = ports.get(i);

			if (path.equals(getPath(port))) {
				selectedPort = port;
			}
		}

		// Fallback for a device that came back under a new name, e.g. "/dev/bus/usb/001/005" now
		// found as "/dev/bus/usb/001/007": both parents are "/dev/bus/usb/001", so that port is
		// chosen.
		if (selectedPort == null) {
			for (int i=0; i<ports.size(); i++) {
				UsbSerialPort port = ports.get(i);
				File file = new File(path);
				File port_file = new File(getPath(port));

				String parent = file.getParent();
				String port_parent = port_file.getParent();

				if (parent != null && parent.equals(port_parent)) {
					selectedPort = port;
				}
			}
		}

		// could not find selected port, select first port
		if (selectedPort == null && ports.size() > 0) {
			selectedPort = ports.get(0);
		}

		// no ports detected, abort
		if (selectedPort == null) {
			Log.e("SerialPort", "SerialPort: \"" + path + "\" not found");

			if (logSender != null) {
				logSender.sendLog("error", "SerialPort: \"" + path + "\" not found");
			}
			disconnect();
			return;
		}

		// it's found, connect
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		Log.d("SerialPort", "SerialPort: serial port class: " + selectedPort.getClass().getName());

		if (logSender != null) {
			logSender.sendLog("debug", "SerialPort: serial port class: " + selectedPort.getClass().getName());
		}
		Log.d("SerialPort", "SerialPort: serial port driver class: " + selectedPort.getDriver().getClass().getName());

		if (logSender != null) {
			logSender.sendLog("debug", "SerialPort: serial port driver class: " + selectedPort.getDriver().getClass().getName());
		}

		Log.d("SerialPort", "SerialPort: serial port device name: " + selectedPort.getDevice().getDeviceName());

		if (logSender != null) {
			logSender.sendLog("debug", "SerialPort: serial port device name: " + selectedPort.getDevice().getDeviceName());
		}

		// Without permission the method asks for it and returns disconnected; the dialog's answer
		// opens MainActivity, and the next write runs connect again.
		if (!usbManager.hasPermission(selectedPort.getDevice())) {
			Log.i("SerialPort", "SerialPort: requesting for permission");
			if (logSender != null) {
				logSender.sendLog("info", "SerialPort: requesting for permission");
			}

			disconnect();

			Intent intent = new Intent(context, MainActivity.class);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, PENDING_ACTIVITY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT );
			usbManager.requestPermission(selectedPort.getDevice(), pendingIntent);
			return;
		}

		// openDevice gives null when the device cannot be opened, so this is checked before open.
		UsbDeviceConnection connection = usbManager.openDevice(selectedPort.getDevice());
		if (connection == null) {
			Log.w("SerialPort", "SerialPort: serial port device connection is null");
			if (logSender != null) {
				logSender.sendLog("warning", "SerialPort: serial port device connection is null");
			}

			disconnect();
			return;
		}

		try {
			selectedPort.open(connection);
		} catch (Exception e) {
			Log.e("SerialPort", "SerialPort: connect() > open() error: " + e.toString());
			if (logSender != null) {
				logSender.sendLog("error", "SerialPort: connect() > open() error: " + e.toString());
			}
			disconnect();
			return;
		}

		// Rates below 110 fall back to 9600, e.g. an unset 0 becomes 9600.
		if (bitrate < 110) {
			bitrate = 9600;
		}

		// Only the exact strings "seven", "two", "odd" and "even" pick a non-default; anything
		// else, null included, gives 8 data bits, 1 stop bit and no parity.
		int i_data_bits;
		if ("seven".equals(dataBits)) {
			i_data_bits = UsbSerialPort.DATABITS_7;
		} else {
			i_data_bits = UsbSerialPort.DATABITS_8;
		}

		int i_stop_bits;
		if ("two".equals(stopBits)) {
			i_stop_bits = UsbSerialPort.STOPBITS_2;
		} else {
			i_stop_bits = UsbSerialPort.STOPBITS_1;
		}

		int i_parity_bits;
		if ("odd".equals(parityBit)) {
			i_parity_bits = UsbSerialPort.PARITY_ODD;
		} else if ("even".equals(parityBit)) {
			i_parity_bits = UsbSerialPort.PARITY_EVEN;
		} else {
			i_parity_bits = UsbSerialPort.PARITY_NONE;
		}

		try {
			selectedPort.setParameters(bitrate, i_data_bits, i_stop_bits, i_parity_bits);
		} catch (Exception e) {
			Log.e("SerialPort", "SerialPort: connect() > setParameters() error: " + e.toString());
			if (logSender != null) {
				logSender.sendLog("error", "SerialPort: connect() > setParameters() error: " + e.toString());
			}
			// Set so that disconnect closes the port already opened above.
			connectedPort = selectedPort;
			disconnect();
			return;
		}
		// Assigned only after open and setParameters both succeed, so connectedPort non-null means
		// a fully configured port.
		usbConnection = connection;
		connectedPort = selectedPort;
		this.bitrate = bitrate;
		databits = i_data_bits;
		stopbits = i_stop_bits;
		paritybits = i_parity_bits;

		Log.d("SerialPort", "SerialPort: serial port connection open: " + connectedPort.isOpen());
		if (logSender != null) {
			logSender.sendLog("debug", "SerialPort: serial port connection open: " + connectedPort.isOpen());
		}
	}

	// reopen the connected port on the existing connection with the stored parameters
	private boolean reconnect() {
		// Needs connectedPort and usbConnection from an earlier successful connect. Errors are
		// logged, not thrown, and the result is the port's open state after both steps.
		try {
			connectedPort.open(usbConnection);
		} catch (Exception e) {
			Log.e("SerialPort", "SerialPort: reconnect() > open() error: " + e.toString());
			if (logSender != null) {
				logSender.sendLog("error", "SerialPort: reconnect() > open() error: " + e.toString());
			}
		}

		try {
			connectedPort.setParameters(bitrate, databits, stopbits, paritybits);
		} catch (Exception e) {
			Log.e("SerialPort", "SerialPort: reconnect() > setParameters() error: " + e.toString());
			if (logSender != null) {
				logSender.sendLog("error", "SerialPort: reconnect() > setParameters() error: " + e.toString());
			}
		}

		Log.d("SerialPort", "SerialPort: serial port reconnect open: " + connectedPort.isOpen());
		if (logSender != null) {
			logSender.sendLog("debug", "SerialPort: serial port reconnect open: " + connectedPort.isOpen());
		}
		return connectedPort.isOpen();
	}

	// accept string of hexas as argument
	private synchronized void write(String hexaString, boolean retry) {
		// if disconnect happens, try to connect again
		if (connectedPort == null) {
			// With no stored path there is nothing to reconnect to, so the command is dropped.
			if (pathParam == null || pathParam.equals("")) {
				return;
			}

			// Full reconnect with the stored arguments; success shows as connectedPort becoming
			// non-null.
			connect(pathParam, logResponses, logSender, false, bitrateParam, dataBitsParam, stopBitsParam, parityBitParam);

			if (connectedPort == null) {
				Log.d("SerialPort", "SerialPort: Can't write, connectedPort is null");
				if (logSender != null) {
					logSender.sendLog("debug", "SerialPort: Can't write, connectedPort is null");
				}
				return;
			}

			if (!connectedPort.isOpen()) {
				Log.d("SerialPort", "SerialPort: Can't write, connectedPort is null");
				if (logSender != null) {
					logSender.sendLog("debug", "SerialPort: Can't write, connectedPort is null");
				}
				return;
			}
		}

		// if the port is closed, try to reopen it
		if (!connectedPort.isOpen()) {
			// A cheap reopen on the kept connection comes first; connect, which re-probes the
			// devices, is used only if that fails.
			boolean reconnected = reconnect();

			if (!reconnected) {
				connect(pathParam, logResponses, logSender, false, bitrateParam, dataBitsParam, stopBitsParam, parityBitParam);

				if (connectedPort == null) {
					Log.d("SerialPort", "SerialPort: Can't write, reconnect() failed");
					if (logSender != null) {
						logSender.sendLog("debug", "SerialPort: Can't write, reconnect() failed");
					}
					return;
				}

				if (!connectedPort.isOpen()) {
					Log.d("SerialPort", "SerialPort: Can't write, reconnect() failed");
					if (logSender != null) {
						logSender.sendLog("debug", "SerialPort: Can't write, reconnect() failed");
					}
					return;
				}
			}
		}

		// Whitespace is removed first, so "A1 B2" and "A1B2" are the same bytes. Each pair of digits
		// is one byte, in order; with an odd count the first digit alone is the first byte.
		String newStr = hexaString.replaceAll("\\s+", "");
		if (newStr.length() % 2 == 1) {
			newStr = "0" + newStr;
		}
		byte[] bytesOut = new byte[newStr.length() / 2];
		for (int i=0; i<bytesOut.length; i++) {
			// Each pair is parsed in base 16, e.g. "FF" gives 255, stored as byte -1; a non-hex
			// character makes parseInt throw NumberFormatException out of write.
			bytesOut[i] = (byte) Integer.parseInt(newStr.substring(2 * i, 2 * i + 2), 16);
		}

		String msg = "SerialPort: write() trying to send: " + Arrays.toString(bytesOut) + " to: " + getPath(connectedPort);
		Log.d("SerialPort", msg);

		if (logSender != null) {
			logSender.sendLog("debug", msg);
		}

		try {
			// A failed write is only logged; the read below still runs.
			connectedPort.write(bytesOut, WRITE_WAIT_MILLIS);
			Log.d("SerialPort", "SerialPort: write() sent OK");

			if (logSender != null) {
				logSender.sendLog("debug", "SerialPort: write() sent OK");
			}
		} catch (IOException e) {
			Log.e("SerialPort", "SerialPort: write() error: " + e.toString());
			if (logSender != null) {
				logSender.sendLog("error", "SerialPort: write() error: " + e.toString());
			}
		}

		try {
			byte[] bytesIn = new byte[1024];
			// Waits up to READ_WAIT_MILLIS for at most 1024 bytes; only the first len bytes are
			// decoded, using the platform default charset.
			int len = connectedPort.read(bytesIn, READ_WAIT_MILLIS);

			if (len > 0) {
				String strIn = new String(bytesIn, 0, len);
				Log.d("SerialPort", "SerialPort: read() received: " + len + " string: " + strIn + " bytes: " + Arrays.toString(bytesIn));

				if (logSender != null) {
					String tag = "debug";
					// With logResponses set, replies are sent at warning level so they stand out
					// from debug traffic.
					if (logResponses) {
						tag = "warning";
					}
					logSender.sendLog(tag, "Serial Port received data = " + strIn);
				}
			}
		} catch (IOException e) {
			Log.e("SerialPort", "SerialPort: read() error: " + e.toString());
		}
	}

	/**
	 * Splits on newlines and writes each line on one new thread, so the caller never blocks.
	 * Because write is synchronized, threads from several schedules never write at once, though
	 * their lines may alternate.
	 */
	private void sendCommands(String commandsString) {
		final String[] commands = commandsString.split("\n");

		Log.d("SerialPort", "SerialPort: Creating new thread for sending "+commands.length+" commands");

		if (logSender != null) {
			logSender.sendLog("debug", "SerialPort: Creating new thread for sending "+commands.length+" commands");
		}

		new Thread(() -> {
			Log.d("SerialPort", "SerialPort: A thread created for sending "+commands.length+" commands");

			if (logSender != null) {
				logSender.sendLog("debug", "SerialPort: A thread created for sending "+commands.length+" commands");
			}

			for (String cmd : commands) {
				// Blank lines, e.g. from a trailing newline, are skipped without the one-second
				// pause.
				if (!cmd.equals("")) {
					Log.d("SerialPort", "SerialPort: Sending a command: "+cmd);

					if (logSender != null) {
						logSender.sendLog("debug", "SerialPort: Sending a command: "+cmd);
					}

					write(cmd, true);

					try {
						// Interruption is ignored and the loop goes on with the next line.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
	}

	/**
	 * Tests one command against date d in order: empty command, no port and no path, startup type,
	 * weekday, then the type's clock rule. Each rule fires at a single exact second, so a second
	 * that is never checked is missed.
	 */
	private void checkCommandTime(SerialCommand sc, Date d) {
		if (sc == null || sc.command == null || sc.command.equals("")) {
			return;
		}

		// not connected and no path set, skip
		if (connectedPort == null) {
			if (pathParam == null || pathParam.equals("")) {
				return;
			}
		}

		// startup commands are sent separately, skip
		if ("startup".equals(sc.type)) {
			return;
		}

		// default to the current time
		if (d == null) {
			d = new Date();
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);

		// not the exact day we should be sending, skip
		int[] formatted_weekdays = getFormattedWeekdays(sc);
		// Calendar counts Sunday as 1, so subtracting one lines it up with WEEKDAY_MAP.
		int current_weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1; // we start from zero
		boolean found_in_weekdays = findInArray(formatted_weekdays, current_weekday);

		if (!found_in_weekdays) {
			return;
		}

		// daily
		if ("daily".equals(sc.type)) {
			// Daily commands fire only at exactly 00:00:00.
			if ("00:00:00".equals(formatHHmmss(d))) {
				Log.d("SerialPort", "SerialPort: Sending serial daily commands: " + sc.command);

				if (logSender != null) {
					logSender.sendLog("debug", "Sending serial daily commands: "+sc.command);
				}

				sendCommands(sc.command);
			}
		}
		// hourly
		else if ("hourly".equals(sc.type)) {
			// Hourly commands fire at minute 00, second 00 of each allowed hour.
			if ("00:00".equals(formatmmss(d))) {
				boolean hourOK = true;

				if (sc.specificTimeframe) {
					// if start hour < end hour then normal cycle, ex. 9-5 pm
					// if start hour > end hour then reverse cycle, ex. 5 pm -9
					int start_hour = parseInt(sc.startHour);
					// parseInt turns an empty or invalid bound into 0; equal start and end match
					// neither branch below, so every hour passes.
					int end_hour = parseInt(sc.endHour);
					int current_hour = calendar.get(Calendar.HOUR_OF_DAY);

					// normal cycle
					if (start_hour < end_hour) {
						// Example with start 9 and end 17: hour 8 and hour 17 are rejected, hours
						// 9 to 16 pass.
						if (current_hour < start_hour || current_hour >= end_hour) {
							hourOK = false;
						}
					}

					// reverse cycle
					else if (start_hour > end_hour) {
						// Example with start 17 and end 9: hour 12 is rejected (below 17 and at
						// least 9), while hours 20 and 3 pass.
						if (current_hour < start_hour && current_hour >= end_hour) {
							hourOK = false;
						}
					}
				}

				if (hourOK) {
					Log.d("SerialPort", "SerialPort: Sending serial hourly commands: " + sc.command);

					if (logSender != null) {
						logSender.sendLog("debug", "Sending serial hourly commands: "+sc.command);
					}

					sendCommands(sc.command);
				}
			}
		}
		// every minute
		else if ("minutely".equals(sc.type)) {
			// Minutely commands fire at second 00 of each allowed minute.
			if ("00".equals(formatss(d))) {
				boolean minuteOK = true;

				if (sc.specificTimeframe) {
					String start_minute = sc.startMinute;
					if (start_minute == null || start_minute.equals("")) {
						// An empty bound becomes midnight; with both empty they are equal, so no
						// minute is excluded.
						start_minute = "00:00:00";
					}

					String end_minute = sc.endMinute;
					if (end_minute == null || end_minute.equals("")) {
						end_minute = "00:00:00";
					}

					String currTime = formatHHmmss(d);

					// normal cycle
					if (start_minute.compareTo(end_minute) < 0) {
						// Plain string order works because HH:mm:ss is fixed-width and
						// zero-padded; bounds must use the same format, e.g. "08:30:00" to
						// "17:00:00".
						if (currTime.compareTo(start_minute) < 0 || currTime.compareTo(end_minute) >= 0) {
							minuteOK = false;
						}
					}

					// reverse cycle
					else if (start_minute.compareTo(end_minute) > 0) {
						if (currTime.compareTo(start_minute) < 0 && currTime.compareTo(end_minute) >= 0) {
							minuteOK = false;
						}
					}
				}

				if (minuteOK) {
					Log.d("SerialPort", "SerialPort: Sending serial every minute commands: " + sc.command);

					if (logSender != null) {
						logSender.sendLog("debug", "Sending serial every minute commands: "+sc.command);
					}

					sendCommands(sc.command);
				}
			}
		}
		// time specific
		else if (sc.specificTime) {
			// Reached only when the type is none of daily, hourly or minutely.
			if (sc.specificTimeHour == null || sc.specificTimeHour.equals("")) {
				return;
			}

			String currTime = formatHHmmss(d);
			String specificTime = "";
			specificTime += sc.specificTimeHour + ":";

			if (sc.specificTimeMinute == null || sc.specificTimeMinute.equals("")) {
				// The default is written back into the command object, so it stays filled in on
				// later checks.
				sc.specificTimeMinute = "00";
			}

			specificTime += sc.specificTimeMinute + ":";

			if (sc.specificTimeSecond == null || sc.specificTimeSecond.equals("")) {
				sc.specificTimeSecond = "00";
			}

			specificTime += sc.specificTimeSecond;

			// Exact text match: the hour must be two digits, since "7" builds "7:00:00", which
			// never equals the formatted "07:00:00".
			if (currTime.equals(specificTime)) {
				Log.d("SerialPort", "SerialPort: Sending serial time-specific commands: " + sc.command);

				if (logSender != null) {
					logSender.sendLog("debug", "Sending serial time-specific commands: "+sc.command);
				}

				sendCommands(sc.command);
			}
		}
	}

	/**
	 * An empty day list means Monday to Friday (1 to 5). Otherwise names are matched exactly
	 * against the lowercase three-letter names, e.g. {"sat", "sun"} gives {0, 6}.
	 */
	private int[] getFormattedWeekdays(SerialCommand sc) {
		if (sc.specificDay.length == 0) {
			return new int[]{1, 2, 3, 4, 5};
		}

		List<Integer> temp_day = new ArrayList<Integer>();

		for (int i=0; i<WEEKDAY_MAP.length; i++) {
			String day = WEEKDAY_MAP[i];

			if (findInArray(sc.specificDay, day)) {
				temp_day.add(i);
			}
		}

		int[] formatted_weekdays = new int[temp_day.size()];

		for (int i=0; i<formatted_weekdays.length; i++) {
			formatted_weekdays[i] = temp_day.get(i);
		}

		return formatted_weekdays;
	}

	/**
	 * Linear search, enough for the seven possible weekdays.
	 */
	private boolean findInArray(int[] haystack, int needle) {
		for (int item : haystack) {
			if (item == needle) {
				return true;
			}
		}

		return false;
	}

	private boolean findInArray(String[] haystack, String needle) {
		for (String item : haystack) {
			if (item.equals(needle)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A new formatter each call uses the default time zone and 24-hour HH, so 1 pm reads "13".
	 */
	private String formatHHmmss(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return sdf.format(d);
	}

	private String formatmmss(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
		return sdf.format(d);
	}

	private String formatss(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("ss");
		return sdf.format(d);
	}

	/**
	 * Bad or empty input gives 0 instead of an exception, which the hour rule reads as midnight.
	 */
	private int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The outer thread walks the startup entries; each sendCommands starts its own thread, so the
	 * one-second sleep only staggers their starts, and lines of different entries may alternate.
	 */
	public void sendStartupCommands() {
		if (serialCommands == null || serialCommands.length == 0) {
			return;
		}

		new Thread(() -> {
			for (SerialCommand item : serialCommands) {
				if (!"startup".equals(item.type)) {
					continue;
				}

				if (item.command == null || item.command.equals("")) {
					continue;
				}

				Log.d("SerialPort", "SerialPort: Sending serial startup commands: " + item.command);

				if (logSender != null) {
					logSender.sendLog("debug", "Sending serial startup commands: "+item.command);
				}

				sendCommands(item.command);

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}).start();
	}

	/**
	 * One Date is shared by all entries, so each is judged at the same instant even if the loop
	 * crosses a second boundary.
	 */
	public void checkTimeForCommands() {
		if (serialCommands == null || serialCommands.length == 0) {
			return;
		}

		Date d = new Date();

		for (SerialCommand item : serialCommands) {
			checkCommandTime(item, d);
		}
	}
}
