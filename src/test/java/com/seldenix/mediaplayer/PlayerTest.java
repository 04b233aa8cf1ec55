package com.seldenix.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.bugsnag.android.Bugsnag;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends PlayerTestBase
{
    static final String URL = "https://player.signage.example/embed/android?version=3.22.0-p&android=15";

    static String lastRootCommand() throws Exception
    {
        List<String> lines = Files.readAllLines(Paths.get(System.getenv("SU_LOG")));
        return lines.get(lines.size() - 1);
    }

    static ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void startLoadsThePlayerFullScreenWithItsAlarmAndCleansTempFiles() throws Exception
    {
        Preferences.setString(app(), "Token", "tok");
        Preferences.setInt(app(), "Orientation", 8);
        File tmp = new File(app().getApplicationInfo().dataDir, "app_tmpdir");
        tmp.mkdirs();
        File old = new File(tmp, "old"), recent = new File(tmp, "recent");
        old.createNewFile();
        recent.createNewFile();
        old.setLastModified(new Date().getTime() - 8L * 24 * 3600 * 1000);

        start();

        assertEquals(URL + "&device_token=tok&rotate=180&touch=true", session().uri);
        assertEquals("wm density reset", lastRootCommand());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ShadowAlarmManager.ScheduledAlarm watchdog = alarms().peekNextScheduledAlarm();
        assertEquals(60_000L, watchdog.getIntervalMs());
        assertEquals(PersistService.class.getName(), shadowOf(watchdog.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(PersistService.dontRestartUntil > System.currentTimeMillis());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    @Config(qualifiers = "television")
    public void highDensityGoesToTheRootShellAndATvGetsNoTouch() throws Exception
    {
        Preferences.setBoolean(app(), "HighDensity", true);
        start();
        assertEquals("wm density 160", lastRootCommand());
        assertEquals(URL, session().uri);
    }

    @Test
    public void authTokenIsStoredClearedAndLoadedWithThePage() throws Exception
    {
        start();
        send("{'function':'setAuthToken','token':'tok','deviceID':'dev1','deviceName':'Lobby','accountEmail':'a@b.example'}");
        assertEquals("dev1", Preferences.getString(activity, "DeviceID", ""));
        assertEquals("Lobby", Preferences.getString(activity, "DeviceName", ""));
        assertEquals("a@b.example", Bugsnag.getUser().getEmail());
        start();
        assertEquals(URL + "&device_token=tok&touch=true", session().uri);
        send("{'function':'clearAuthToken'}");
        assertEquals("", Preferences.getString(activity, "Token", null));
        assertEquals("", Preferences.getString(activity, "DeviceID", null));
    }

    @Test
    public void restartMessageRebootsTheDeviceOrRestartsTheApp() throws Exception
    {
        start();
        send("{'function':'restart','caller':'reboot'}");
        assertEquals("reboot", lastRootCommand());
        assertEquals(0, exit(() -> send("{'function':'restart','caller':'update'}")));
        assertEquals(MainActivity.class.getName(), shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutPingTheAppRestartsAfterAMinute() throws Exception
    {
        start();
        Thread.sleep(30_000);
        send("{'function':'ping'}");
        long ping = System.currentTimeMillis();
        await(80, () -> exitStatus != null);
        assertTrue(System.currentTimeMillis() - ping > 60_000);
        assertEquals(0, (int) exitStatus);
    }

    @Test
    public void deviceStatsGoToThePage15sAfterStart() throws Exception
    {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1234;
        memory.totalMem = 5678;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        start();
        await(17, () -> posted().contains("deviceStats"));
        JSONObject stats = port.messages.get(port.messages.size() - 1).getJSONObject("stats");
        assertEquals(1234, stats.getLong("availableMemory"));
        assertEquals(5678, stats.getLong("totalMemory"));
        assertEquals("15", stats.getString("android"));
        assertTrue(stats.getLong("totalStorage") > 0);
    }

    @Test
    public void screenshotIsUploadedScaledAtMostOnceIn30s() throws Exception
    {
        List<String> requests = new CopyOnWriteArrayList<>();
        List<byte[]> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
            bodies.add(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try
        {
            Preferences.setString(app(), "Token", "tok");
            start();
            String message = "{'function':'screenshot','cdnURL':'http://127.0.0.1:" + server.getAddress().getPort() + "'}";
            send(message);
            await(10, () -> !requests.isEmpty());
            assertEquals("POST /device_screenshots?token=tok image/jpeg", requests.get(0));
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bodies.get(0)));
            assertEquals(384, Math.max(image.getWidth(), image.getHeight()));
            send(message);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1000);
            assertEquals(1, requests.size());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception
    {
        start();
        File cached = new File(activity.getCacheDir(), "page.bin");
        cached.createNewFile();
        send("{'function':'clearCache'}");
        assertFalse(cached.exists());
    }

    @Test
    public void locationGoesToThePageWhileGeoLocationIsOn() throws Exception
    {
        Preferences.setBoolean(app(), "GeoLocation", true);
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        await(2, () -> !shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests("gps").isEmpty());
        Location location = new Location("gps");
        location.setLongitude(24.94);
        location.setLatitude(60.17);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        await(12, () -> posted().contains("geoLocation"));
        assertTrue(posted(), posted().contains("\"longitude\":24.94,\"latitude\":60.17"));
    }

    @Test
    public void keysToggleTheConsoleTurnPagesAndQuit()
    {
        start();
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_K, KeyEvent.META_ALT_ON)));
        assertTrue(posted().contains("\"command\":\"toggle-console\""));
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_MEDIA_NEXT, 0));
        assertTrue(posted().contains("\"command\":\"nextpage\""));
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_SPACE, 0));
        assertTrue(posted().contains("\"command\":\"pause\\/resume\""));
        assertEquals(0, exit(() -> activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_Q, KeyEvent.META_ALT_ON))));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipeLeftFromTheRightEdgeOpensTheSettings()
    {
        start();
        shadowOf(activity).getNextStartedActivity();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width * 0.8f, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, width * 0.6f, 100, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width * 0.95f, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, width * 0.8f, 100, 0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetClearsTokensTellsThePageAndRestarts9sLater() throws Exception
    {
        Preferences.setString(app(), "Token", "tok");
        Preferences.setString(app(), "Provisioning", "prov");
        start();
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_P, KeyEvent.META_ALT_ON));
        assertEquals("", activity.getAuthToken());
        assertEquals("", activity.getProvisioningToken());
        assertTrue(posted().contains("\"command\":\"reset\""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8900));
        assertNull(exitStatus);
        assertEquals(0, exit(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))));
    }

    @Test
    public void bootStartsTheAppAfter20sWhenItIsNotInFront()
    {
        boot();
        assertNull(shadowOf(app()).getNextStartedActivity());
        toBackground();
        long before = SystemClock.uptimeMillis();
        boot();
        assertTrue(SystemClock.uptimeMillis() - before >= 20_000);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void watchdogRelaunchesTheAppOnlyWhenItIsNotInFront()
    {
        PersistService.dontRestartUntil = 0;
        PersistService service = Robolectric.buildService(PersistService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertNull(alarms().peekNextScheduledAlarm());
        toBackground();
        long before = System.currentTimeMillis();
        assertEquals(0, exit(() -> service.onStartCommand(null, 0, 2)));
        ShadowAlarmManager.ScheduledAlarm relaunch = alarms().peekNextScheduledAlarm();
        assertTrue(relaunch.getTriggerAtMs() - before >= 1000 && relaunch.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
        assertNotNull(shadowOf(relaunch.operation).getSavedIntent().getComponent());
    }

    @Test
    public void uncaughtExceptionsRestartTheApp()
    {
        start();
        assertEquals(2, exit(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new OutOfMemoryError())));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, exit(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"))));
        assertEquals("App will be restarted soon: boom", ShadowToast.getTextOfLatestToast());
    }
}
