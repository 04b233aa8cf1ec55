/*
 * Drives a full-screen GeckoView page that acts as the player and links it to the device. The
 * constructor builds one process-wide GeckoRuntime, installs a built-in web extension and opens a
 * fresh session. Messages from the page arrive on the extension port and are dispatched by their
 * function field to version, heartbeat, auth, restart, screenshot, cache and serial handlers.
 * loadWebUrl builds the player URL, loads it and starts timers for the heartbeat check, periodic
 * system stats and serial command scheduling. close releases the session and stops those timers.
 * Outgoing messages go back through the same port, but only once the page has connected.
 */
package com.seldenix.mediaplayer;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bugsnag.android.Bugsnag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.gecko.GeckoThread;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;

/**
 * Implements LogSender through sendLog, which forwards log entries to the page; the instance also
 * passes itself to SerialPort.connect.
 */
class RendererView implements LogSender
{
    private MainActivity activity;
    private GeckoView webView;
    /**
     * Static, so the runtime is created once per process and shared by every RendererView. Later
     * constructors reuse it and skip the config file and settings setup entirely.
     */
    private static GeckoRuntime runtime;
    /**
     * Construction time; sendSysInfo reports uptime as the current time minus this value.
     */
    private long startAt;
    private Timer heartbeatTimer;
    private Timer sysInfoTimer;
    private String version;
    /**
     * Time of the last ping from the page, reset by loadWebUrl. healthCheck restarts the app when
     * it is more than 60 seconds old.
     */
    private long lastHeartbeat;
    /**
     * Starts at 0, so the first screenshot call passes the 30-second throttle.
     */
    private long lastScreenshot;
    private static final int MIN_MS_BETWEEN_SCREENSHOTS = 30000;
    /**
     * Set when the extension connects and cleared when that port disconnects. While it is null,
     * sendMessage drops outgoing messages.
     */
    private WebExtension.Port mPort;
    private WebExtension extension;

    /**
     * Created lazily by the first serialConnection or serialCommands message. The delayed startup
     * callback and the serial timer do nothing while it is null.
     */
    private SerialPort serialPort = null;
    private Timer serialTimer = null;

    RendererView(GeckoView webView, MainActivity activity)
    {
        this.webView = webView;
        this.activity = activity;

        startAt = System.currentTimeMillis();

        // Sends exceptions left uncaught on the Gecko thread to the activity's handler instead of
        // the default handler.
        GeckoThread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                RendererView.this.activity.handleUncaughtException(t, e);
            }
        });

        if (runtime == null)
        {
            String configFilePath = null;
            // A non-empty override file already in the cache directory takes priority. Otherwise
            // the bundled asset config is copied into the cache, and that copy's path is used.
            File config = new File(activity.getCacheDir() + "/geckoview_config_override.yaml");

            if (!config.exists() || config.length() <= 0)
            {
                config = new File(activity.getCacheDir() + "/geckoview_config.yaml");
                configFilePath = config.getAbsolutePath();

                try
                {
                    InputStream configInputStream = activity.getAssets().open("geckoview/config.yaml");
                    byte[] configArray = new byte[configInputStream.available()];
                    configInputStream.read(configArray);
                    configInputStream.close();

                    FileOutputStream fos = new FileOutputStream(config);
                    fos.write(configArray);
                    fos.close();
                } catch (Exception e)
                {
                    Bugsnag.notify(e);
                    Log.d("GeckoView Config", "GeckoView Config error: " + e.toString());
                    Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                configFilePath = config.getAbsolutePath();
            }

            boolean stage = SettingsHandler.getSTAGE(activity);
            boolean qa = SettingsHandler.getQA(activity);
            GeckoRuntimeSettings.Builder builder = new GeckoRuntimeSettings.Builder();

            if (configFilePath == null || configFilePath.equals(""))
            {
                // Do nothing
            }
            else
            {
                try
                {
                    config = new File(configFilePath);

                    // An empty file, for example after a failed copy, is skipped, so the runtime
                    // starts without a config file.
                    if (config.length() <= 0)
                    {
                        // Do nothing
                    }
                    else
                    {
                        Log.d("GeckoView Config", "GeckoView Config path=" + configFilePath);
                        builder = builder.configFilePath(configFilePath);
                    }
                }
                catch (Exception e)
                {
                    Log.e("GeckoView Config", "GeckoView loading config error: " + e.toString());
                }
            }

            // Remote debugging and console output are always on; Gecko debug logging is on only
            // for the stage or QA environments.
            builder = builder
                    .javaScriptEnabled(true)
                    .remoteDebuggingEnabled(true)
                    .consoleOutput(true)
                    .debugLogging(stage || qa);

            // HighDensity forces 160 dpi at density 1.0, so pages lay out as on a baseline-density
            // screen.
            if (Preferences.getBoolean(activity, "HighDensity", false))
            {
                builder = builder
                .displayDpiOverride(160)
                .displayDensityOverride(1.0f);
            }

            runtime = GeckoRuntime.create(activity, builder.build());
        }

        // Dispatches each JSON message from the page by its function field, and unknown functions
        // are ignored. A missing required field throws JSONException, which abandons that message
        // and is logged.
        WebExtension.PortDelegate portDelegate = new WebExtension.PortDelegate() {
            @Override
            public void onPortMessage(Object message, WebExtension.Port port) {
                Log.v("PortDelegate", "Received message from WebExtension: " + message);
                // Every received message is also echoed back to the page as a debug log entry, so
                // it reaches the page only while the port is connected.
                sendLog("debug", "Received message from WebExtension: " + message.toString());
                if (message instanceof JSONObject) {
                    try {
                        String function = ((JSONObject) message).optString("function");
                        if ("setVersion".equals(function))
                        {
                            String version = ((JSONObject) message).getString("version");
                            setVersion(version);
                        }
                        else if ("ping".equals(function))
                        {
                            ping();
                        }
                        else if ("restart".equals(function))
                        {
                            String caller = ((JSONObject) message).getString("caller");
                            restart(caller);
                        }
                        else if ("setAuthToken".equals(function))
                        {
                            String token = ((JSONObject) message).getString("token");
                            String deviceID = ((JSONObject) message).getString("deviceID");
                            String deviceName = ((JSONObject) message).getString("deviceName");
                            String accountEmail = ((JSONObject) message).getString("accountEmail");
                            setAuthToken(token, deviceID, deviceName, accountEmail);
                        }
                        else if ("clearAuthToken".equals(function))
                        {
                            clearAuthToken();
                        }
                        else if ("screenshot".equals(function))
                        {
                            String url;

                            // A missing cdnURL falls back to an empty string instead of abandoning
                            // the screenshot request.
                            try
                            {
                                url = ((JSONObject) message).getString("cdnURL");
                            }
                            catch (JSONException e)
                            {
                                url = "";
                            }

                            activity.delayedScreenshot(0, url);
                        }
                        else if ("clearCache".equals(function))
                        {
                            clearCache();
                        }
                        else if ("serialConnection".equals(function))
                        {
                            // A missing connection object or command list becomes an empty one, so
                            // the handlers fall back to default values rather than failing.
                            JSONObject connection = ((JSONObject) message).optJSONObject("connection");

                            if (connection == null)
                            {
                                connection = new JSONObject();
                            }

                            connectSerial(connection);
                        }
                        else if ("serialCommands".equals(function))
                        {
                            JSONArray commands = ((JSONObject) message).optJSONArray("commands");

                            if (commands == null)
                            {
                                commands = new JSONArray();
                            }

                            setSerialCommands(commands);
                        }
                    } catch (JSONException e) {
                        Log.e("onPortMessage", "onPortMessage error: " + e.toString());
                    }
                }
            }

            @Override
            public void onDisconnect(WebExtension.Port port) {
                // Clears the field only when the current port disconnects, so a stale port closing
                // after a reconnect does not drop the newer one.
                if (port == mPort) {
                    mPort = null;
                }
            }
        };

        // Each new connection from the extension replaces mPort and gets the port delegate above.
        WebExtension.MessageDelegate messageDelegate = new WebExtension.MessageDelegate() {
            @Override
            public void onConnect(WebExtension.Port port) {
                mPort = port;
                mPort.setDelegate(portDelegate);
            }
        };

        // Installs the bundled extension from the app assets. On success, the message delegate is
        // registered on the UI thread under the native app name the extension uses to connect; a
        // failure is only logged.
        runtime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/messaging/", "geckoaddon@seldenix.com")
                .accept(
                        extension -> {
                            Log.i("RendererView", "Extension installed: " + extension);
                            this.extension = extension;
                            activity.runOnUiThread(() -> {
                                this.extension.setMessageDelegate(messageDelegate, "seldenix");
                            });
                        }, exception -> {
                            Log.e("RendererView", "Error registering WebExtension", exception);
                        }
                );

        // Releases and closes any session left on the view before attaching a new one, so repeated
        // construction does not leave old sessions open.
        GeckoSession oldSession = this.webView.releaseSession();
        if (oldSession != null && oldSession.isOpen())
        {
            oldSession.close();
        }

        GeckoSession session = new GeckoSession();

        GeckoSessionSettings settings = session.getSettings();
        settings.setAllowJavascript(true);
        settings.setUseTrackingProtection(false);
        settings.setUserAgentMode(GeckoSessionSettings.USER_AGENT_MODE_DESKTOP);
        settings.setViewportMode(GeckoSessionSettings.VIEWPORT_MODE_DESKTOP);
        settings.setDisplayMode(GeckoSessionSettings.DISPLAY_MODE_FULLSCREEN);

        // Remembers the URL of the page being loaded, so onPageStop can tell whether it was the
        // blank page.
        session.setProgressDelegate(new GeckoSession.ProgressDelegate()
        {
           private String url = null;

            @Override
            public void onPageStart(GeckoSession session, String url)
            {
                this.url = url;
            }

            @Override
            public void onPageStop(GeckoSession session, boolean success)
            {
                // The view becomes fully opaque once any page other than about:blank stops
                // loading, whether or not the load succeeded.
                if (!"about:blank".equals(url))
                {
                    webView.setAlpha(1.0f);
                }
            }
        });

        session.setPermissionDelegate(new GeckoSession.PermissionDelegate()
        {
            @Override
            public void onContentPermissionRequest(GeckoSession session, String uri, int type, @NonNull Callback callback)
            {
                callback.grant();
            }
        });

        session.open(runtime);

        this.webView.setSession(session);
    }

    /**
     * Releases and closes the view's session and stops the heartbeat, system stats and serial
     * timers. Each stop is a no-op when its timer is already null, so repeated calls are
     * tolerated.
     */
    void close()
    {
        GeckoSession session = this.webView.releaseSession();

        if (session != null && session.isOpen())
        {
            session.close();
        }

        stopHeartbeatTimer();
        stopSysInfoTimer();
        stopSerialTimer();
    }

    private void clearCache()
    {
        SettingsHandler.deleteDir(activity.getCacheDir());
    }

    /**
     * A cancelled Timer cannot be scheduled again, so each stop method cancels it, purges queued
     * tasks and nulls the field. The next loadWebUrl then creates a fresh Timer.
     */
    private void stopSerialTimer()
    {
        if (serialTimer != null)
        {
            serialTimer.cancel();
            serialTimer.purge();
            serialTimer = null;
        }
    }

    private void stopHeartbeatTimer()
    {
        if (heartbeatTimer != null)
        {
            heartbeatTimer.cancel();
            heartbeatTimer.purge();
            heartbeatTimer = null;
        }
    }

    private void stopSysInfoTimer()
    {
        if (sysInfoTimer != null)
        {
            sysInfoTimer.cancel();
            sysInfoTimer.purge();
            sysInfoTimer = null;
        }
    }

    /**
     * Expects the constructor to have attached a session to the view. It also creates a Handler on
     * the calling thread, which therefore needs a Looper.
     */
    void loadWebUrl()
    {
        // Reset first so the immediate first healthCheck sees a fresh timestamp rather than an old
        // or zero one.
        lastHeartbeat = System.currentTimeMillis();

        stopHeartbeatTimer();
        heartbeatTimer = new Timer();

        // The heartbeat check runs at once and then every 10 seconds, on the timer's own thread.
        heartbeatTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                healthCheck();
            }
        }, 0, 10000);

        stopSysInfoTimer();
        sysInfoTimer = new Timer();

        // System stats are first sent after 15 seconds and then every 10 minutes.
        sysInfoTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                sendSysInfo();
            }
        }, 15000, 600000);

        // The query carries the player version and Android release, then optional device token,
        // provisioning token with device name, rotation and touch flags.
        String url = activity.getPlayerBase() + "/embed/android?version=3.22.0-p&android=" + android.os.Build.VERSION.RELEASE;

        String token = activity.getAuthToken();
        if (!"".equals(token))
        {
            url = url + "&device_token=" + token;
        }

        String provisioningToken = activity.getProvisioningToken();
        if (!"".equals(provisioningToken))
        {
            // The name is manufacturer and model joined by a space, skipping empty parts. For
            // example, "Maker" and "Model X" give "Maker Model X", which is encoded as
            // Maker+Model+X.
            String deviceName = "";
            if (!"".equals(android.os.Build.MANUFACTURER))
            {
                deviceName = android.os.Build.MANUFACTURER;
            }

            if (!"".equals(android.os.Build.MODEL))
            {
                if (!"".equals(deviceName))
                {
                    deviceName += " ";
                }

                deviceName += android.os.Build.MODEL;
            }

            // UTF-8 is a charset every Java platform must support, so the ignored exception does
            // not arise in practice.
            try
            {
                deviceName = URLEncoder.encode(deviceName, StandardCharsets.UTF_8.toString());
            }
            catch (UnsupportedEncodingException ignored) {}

            url = url + "&provisioning_token=" + provisioningToken + "&name=" + deviceName;
        }

        // Any other stored value, including the default 0, adds no rotate parameter.
        int orientation = Preferences.getInt(activity, "Orientation", 0);

        if (orientation == 1)
        {
            // 1 == Portrait
            url = url + "&rotate=90";
        }
        else if (orientation == 8)
        {
            // 8 == Landscape Inverted
            url = url + "&rotate=180";
        }
        else if (orientation == 9)
        {
            // 9 == Portrait Inverted
            url = url + "&rotate=270";
        }

        // Devices that are not TVs are told the screen accepts touch.
        if (!Utils.isTV(activity))
        {
            url += "&touch=true";
        }

        webView.getSession().loadUri(url);

        // Fifteen seconds after loading, sends the serial port's startup commands, but only if a
        // serial message has created the port by then.
        new Handler().postDelayed(() -> {
            if (serialPort != null)
            {
                serialPort.sendStartupCommands();
            }
        }, 15000);

        stopSerialTimer();
        serialTimer = new Timer();
        // After the same 15-second delay, calls checkTimeForCommands once a second while a serial
        // port exists.
        serialTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                if (serialPort != null)
                {
                    serialPort.checkTimeForCommands();
                }
            }
        }, 15000, 1000);
    }

    /**
     * Parses the string as JSON before posting, so malformed text is logged and dropped. With no
     * connected port, the null mPort raises a RuntimeException that is also logged and dropped.
     */
    void sendMessage(String message)
    {
        Log.v("sendMessage", message);

        try
        {
            JSONObject object = new JSONObject(message);
            mPort.postMessage(object);
        }
        catch (JSONException e)
        {
            Log.d("sendMessage", "Error parsing JSON: " + e.toString());
        }
        catch (RuntimeException e)
        {
            Log.d("sendMessage", "Runtime Error: " + e.toString());
        }
    }

    @Override
    public void sendLog(String severity, String message)
    {
        // Wraps the entry as {"type":"log","log":{"severity":...,"message":...}} and sends it
        // through sendMessage.
        try
        {
            JSONObject log = new JSONObject();
            log.put("severity", severity);
            log.put("message", message);

            JSONObject object = new JSONObject();
            object.put("type", "log");
            object.put("log", log);

            sendMessage(object.toString());
        }
        catch (JSONException e)
        {
            Log.d("sendMessage", "Error constructing JSON log: " + e.toString());
        }
    }

    private void sendSysInfo()
    {
        // Written with single quotes, which the org.json parser in sendMessage accepts. The uptime
        // passed in is milliseconds since construction.
        sendMessage("{'type':'deviceStats','stats':" + SystemInfo.getSystemInfo(activity, System.currentTimeMillis() - startAt).toString() + "}");
    }

    private void setVersion(String version)
    {
        Log.d("setVersion", version);
        this.version = version;
    }

    private void ping()
    {
        // A ping from the page is the heartbeat that keeps healthCheck from restarting the app.
        this.lastHeartbeat = System.currentTimeMillis();
    }

    private void restart(String caller)
    {
        String message = "Got restart command from webview from " + caller + "()";

        Log.d("restart", message);
        Bugsnag.leaveBreadcrumb(message);

        // Only the caller name "reboot" reboots the device; any other caller, including an empty
        // one, restarts just the app.
        if ("reboot".equals(caller))
        {
            SettingsHandler.rebootDevice(activity, 0, false);
        }
        else
        {
            SettingsHandler.rebootApp(activity, 0, false);
        }
    }

    private void setAuthToken(String token, String deviceID, String deviceName, String accountEmail)
    {
        Log.d("setAuthToken", "Got setAuthToken command from webview");
        Preferences.setAuthToken(activity, token, deviceID, deviceName, accountEmail);
    }

    private void clearAuthToken()
    {
        Log.d("clearAuthToken", "Got clearAuthToken command from webview");
        // Empty strings mark the device as unregistered, and Rename.postName then refuses to send.
        Preferences.setAuthToken(activity, "", "", "", "");
    }

    /**
     * Replaces the port's whole command list with one SerialCommand per array entry, creating the
     * port if needed. A non-object entry becomes an empty object, so its strings come out as ""
     * and its flags as false.
     */
    private void setSerialCommands(JSONArray array)
    {
        Log.d("connectSerial", "Got serialCommands from webview");

        if (serialPort == null)
        {
            serialPort = new SerialPort(activity);
        }

        List<SerialCommand> commands = new ArrayList<SerialCommand>();

        for (int i = 0; i < array.length(); i++)
        {
            JSONObject command = array.optJSONObject(i);

            if (command == null)
            {
                command = new JSONObject();
            }

            SerialCommand serialCommand = new SerialCommand();
            serialCommand.command = command.optString("command");
            serialCommand.type = command.optString("type");

            JSONArray specificDay = command.optJSONArray("specificDay");

            if (specificDay == null)
            {
                specificDay = new JSONArray();
            }

            serialCommand.specificDay = new String[specificDay.length()];

            for (int j = 0; j < specificDay.length(); j++)
            {
                serialCommand.specificDay[j] = specificDay.optString(j);
            }

            serialCommand.specificTimeframe = command.optBoolean("specificTimeframe");
            serialCommand.startHour = command.optString("startHour");
            serialCommand.endHour = command.optString("endHour");
            serialCommand.startMinute = command.optString("startMinute");
            serialCommand.endMinute = command.optString("endMinute");
            serialCommand.specificTime = false;

            // specificTime is true only when this object has a non-empty hour; the minute and
            // second are copied either way.
            JSONObject specificTime = command.optJSONObject("specificTime");

            if (specificTime != null)
            {
                serialCommand.specificTimeHour = specificTime.optString("hour");
                serialCommand.specificTime = !"".equals(serialCommand.specificTimeHour);
                serialCommand.specificTimeMinute = specificTime.optString("minute");
                serialCommand.specificTimeSecond = specificTime.optString("second");
            }

            commands.add(serialCommand);
        }

        // Copied into an array because SerialPort holds its commands as a SerialCommand array.
        int size = commands.size();
        SerialCommand[] serialCommands = new SerialCommand[size];

        for (int i = 0; i < size; i++)
        {
            serialCommands[i] = commands.get(i);
        }

        serialPort.serialCommands = serialCommands;
    }

    /**
     * Missing fields fall back to org.json defaults: an empty path and empty strings, bitrate 0
     * and log_responses false. The parityBit option is passed as parity to connect on the same
     * lazily created SerialPort.
     */
    private void connectSerial(JSONObject connection)
    {
        Log.d("connectSerial", "Got serialConnection from webview");

        if (serialPort == null)
        {
            serialPort = new SerialPort(activity);
        }


        String path = connection.optString("path");
        boolean logResponses = connection.optBoolean("log_responses");

        JSONObject options = connection.optJSONObject("options");

        if (options == null)
        {
            options = new JSONObject();
        }

        int bitrate = options.optInt("bitrate");
        String dataBits = options.optString("dataBits");
        String stopBits = options.optString("stopBits");
        String parity = options.optString("parityBit");

        serialPort.connect(path, logResponses, this, false, bitrate, dataBits, stopBits, parity);
    }

    /**
     * Runs on the heartbeat timer thread. For example, with the last ping at t and a check at t+61
     * s, diff is 61000, which exceeds 60000. The timer is stopped before the app restart, so later
     * ticks cannot trigger it again.
     */
    private void healthCheck()
    {
        long diff = System.currentTimeMillis() - lastHeartbeat;

        if (diff > 60000)
        {
            Log.w("healthCheck", "Webview heartbeat timeout lastHeartbeat=" + lastHeartbeat + " diff=" + diff);
            stopHeartbeatTimer();
            Bugsnag.leaveBreadcrumb("Heartbeat not detected");
            SettingsHandler.rebootApp(activity, 0, false);
        }
    }

    /**
     * Builds a single-quoted JSON message with the command text inserted as is; sendMessage parses
     * it before posting.
     */
    void sendSystemCommand(String command)
    {
        sendMessage("{'type':'systemCommand','command':'" + command + "'}");
    }

    /**
     * Throttled to one capture per 30 seconds, and calls inside that window return without
     * capturing. The timestamp is set before capturing, so a failed capture still starts the wait.
     */
    void screenshot(String url)
    {
        if (System.currentTimeMillis() - lastScreenshot < MIN_MS_BETWEEN_SCREENSHOTS)
        {
            return;
        }
        
        lastScreenshot = System.currentTimeMillis();

        Log.d("screenshot", "screenshot: Capturing screen");

        GeckoResult<Bitmap> bitmapResult = webView.capturePixels();
        bitmapResult
            .then(new GeckoResult.OnValueListener<Bitmap, Void>()
            {
                @Override
                public GeckoResult<Void> onValue(Bitmap bitmap)
                {
                    Log.d("screenshot", "screenshot: Bitmap received w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());

                    // Scales so the longer side fits 384 pixels while keeping the aspect ratio. A
                    // 1920x1080 capture gives ratios 0.2 and about 0.356, so 0.2 is used and the
                    // result is 384x216.
                    double maxSize = 384.0;
                    double wRatio = maxSize / bitmap.getWidth();
                    double hRatio = maxSize / bitmap.getHeight();
                    double ratio = Math.min(wRatio, hRatio);
                    int w = (int) (bitmap.getWidth() * ratio);
                    int h = (int) (bitmap.getHeight() * ratio);

                    Log.d("screenshot", "screenshot: Creating scaled bitmap");
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    Log.d("screenshot", "screenshot: Scaled bitmap created w=" + scaled.getWidth() + " h=" + scaled.getHeight());

                    // createScaledBitmap can return the source itself when the size is unchanged,
                    // so the capture is recycled only when the result differs from it.
                    if (!scaled.sameAs(bitmap))
                    {
                        bitmap.recycle();
                    }

                    UploadScreenshotTask task = new UploadScreenshotTask();
                    task.bitmap = scaled;
                    task.url = url;

                    Log.d("screenshot", "screenshot: Creating upload task");

                    // The upload runs in a background task with the scaled bitmap and the URL
                    // given to this method.
                    new UploadScreenshot().execute(task);

                    return null;
                }
            })
            .exceptionally(new GeckoResult.OnExceptionListener<Void>() {
                @Nullable
                @Override
                public GeckoResult<Void> onException(@NonNull Throwable throwable) throws Throwable {
                    Log.e("screenshot", "screenshot: capturePixels error: " + throwable.toString());
                    return null;
                }
            });
    }
}
