package com.seldenix.mediaplayer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bugsnag.android.Bugsnag;

import java.io.File;
import java.util.Date;

import org.mozilla.geckoview.GeckoView;

public class MainActivity extends Activity implements Exitable
{
    static final int SETTINGS_ACTIVITY_REQUEST_CODE = 764;
    static final int PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION = 876;
    static final int ONE_HOUR = 3600000;
    protected RendererView renderer;
    protected AlarmManager alarmManager = null;
    protected PendingIntent alarmIntent = null;
    protected PowerManager.WakeLock wakeLock;

    protected MainLocationListener locationListener = null;

    static final String PLAYER_BASE = "https://player.signage.example";
    static final String PLAYER_BASE_QA = "https://qa-player.signage.example";
    static final String PLAYER_BASE_STAGE = "https://stage-player.signage.example";
    private String playerBase = PLAYER_BASE;

    private long startedAt = System.currentTimeMillis();

    private double x1 = 0, x2 = 0, distance = Double.MAX_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bugsnag.start(this);

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int lmc = am.getLargeMemoryClass();
        Log.i("GetLargeMemoryClass","GetLargeMemoryClass. lmc = "+lmc);

        startedAt = System.currentTimeMillis();

        setContentView(R.layout.activity_main);

        setFullscreen();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
            }
        });

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SeldeNix:WakeLock");
        wakeLock.acquire(10 * 1000L);

        boolean staging = SettingsHandler.getSTAGE(this);

        if (staging) {
            playerBase = PLAYER_BASE_STAGE;
        } else {
            boolean qa = SettingsHandler.getQA(this);
            if (qa) {
                playerBase = PLAYER_BASE_QA;
            }
        }

        if(getAutoRestartApp())
            setAlarmManager();

        if(getGeoLocationEnabled())
            setLocationListener();

        loadWebview();
        SettingsHandler.checkOverlay(this);

        SettingsPassword settingsPassword = new SettingsPassword(this);
        if (settingsPassword.hasPassword()) {
            settingsPassword.startLockTask();
        }

        cleanOldTempFiles();
    }

    private void cleanOldTempFiles()
    {
        // Remove temporary files older than a week
        try
        {
            String path = getApplicationInfo().dataDir + "/app_tmpdir";
            Log.d("MainActivity", "cleanOldTempFiles() dir: " + path);
            File dir = new File(path);

            long now = new Date().getTime();
            long week = 1000 * 60 * 60 * 24 * 7;
            for (File entry: dir.listFiles())
            {
                if (now - entry.lastModified() > week)
                {
                    entry.delete();
                }
            }
        }
        catch (Exception e)
        {
            Log.e("MainActivity", "cleanOldTempFiles() error: " + e.toString());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        int action = event.getAction();

        // A swipe to the left starting at the right screen edge opens the settings
        if (action == MotionEvent.ACTION_DOWN)
        {
            x1 = event.getX();

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            if (width > 0 && (event.getX() / width) > 0.90)
            {
                distance = width * 0.1;
            }
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            x1 = 0; x2 = 0;
            distance = Double.MAX_VALUE;
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            x2 = event.getX();

            if (x1 - x2 >= distance)
            {
                x1 = 0; x2 = 0;
                distance = Double.MAX_VALUE;

                goToSettings();
            }
        }

        return super.dispatchTouchEvent(event);
    }

    protected void setLocationListener()
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ShellCommand shellCommand = new ShellCommand("setLocationListener()");
            shellCommand.exec("pm grant " + getPackageName() + " " + Manifest.permission.ACCESS_FINE_LOCATION, true);
        }

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION);
        }

        locationListener = new MainLocationListener(this);
        locationListener.start();
    }

    @TargetApi(26)
    protected void setAlarmManager()
    {
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmService = new Intent(this, PersistService.class);
        alarmService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= 26)
            alarmIntent = PendingIntent.getForegroundService(this, 0,alarmService, 0);
        else
            alarmIntent = PendingIntent.getService(this,0,alarmService, 0);

        alarmManager.cancel(alarmIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 60_000L, 60_000L, alarmIntent);
    }

    protected void clearAlarmManager()
    {
        if(alarmManager != null && alarmIntent != null)
            alarmManager.cancel(alarmIntent);
        alarmManager = null;
        alarmIntent = null;
    }

    void sendLocation(double longitude, double latitude)
    {
        renderer.sendMessage("{'type':'geoLocation','longitude':" + longitude + ",'latitude':" + latitude + "}");
    }

    @Override
    protected void onDestroy()
    {
        if (locationListener != null)
        {
            locationListener.stop();
            locationListener = null;
        }

        renderer.close();
        renderer = null;

        if (wakeLock != null)
        {
            try
            {
                wakeLock.release();
            }
            catch (RuntimeException e)
            {
                Log.d("onDestroy", "wakeLock.release() error: " + e.toString());
            }
        }

        super.onDestroy();
    }

    protected void loadWebview()
    {
        boolean highDensity = Preferences.getBoolean(this, "HighDensity", false);

        if(highDensity)
        {
            ShellCommand shellCommand = new ShellCommand("MainActivity");
            shellCommand.exec("wm density 160", true);
        }
        else
        {
            ShellCommand shellCommand = new ShellCommand("MainActivity");
            shellCommand.exec("wm density reset", true);
        }

        GeckoView geckoView = findViewById(R.id.webView);
        renderer = new RendererView(geckoView, this);
        renderer.loadWebUrl();
    }

    @Override
    public void exit(int status)
    {
        new SettingsPassword(this).stopLockTask();
        clearAlarmManager();
        finish();
        System.exit(status);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent)
    {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP)
        {
            boolean keyAlt = keyEvent.isAltPressed() || keyEvent.isCtrlPressed();
            int keyCode = keyEvent.getKeyCode();

            if(getShowKeyCodes())
                Toast.makeText(getApplicationContext(), "Key Pressed code: " +keyCode,  Toast.LENGTH_LONG).show();

            if (keyAlt && keyCode == KeyEvent.KEYCODE_K)
            {
                new SettingsPassword(this).askPassword(v -> {
                    renderer.sendSystemCommand("toggle-console");
                    return null;
                });
                return true;
            }

            if (keyAlt && keyCode == KeyEvent.KEYCODE_Q)
            {
                new SettingsPassword(this).askPassword(v -> {
                    exit(0);
                    return null;
                });
                return true;
            }

            if (keyAlt && keyCode == KeyEvent.KEYCODE_R)
            {
                new SettingsPassword(this).askPassword(v -> {
                    Bugsnag.leaveBreadcrumb("Restart key event");
                    SettingsHandler.rebootApp(this, 0, false);
                    return null;
                });
                return true;
            }

            if ((keyAlt && keyCode == KeyEvent.KEYCODE_P))
            {
                new SettingsPassword(this).askPassword(v -> {
                    reset();
                    return null;
                });
                return true;
            }

            if ((keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                    || (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)
                    || (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                    || (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                    || (!keyAlt && keyCode == KeyEvent.KEYCODE_P))
            {
                new SettingsPassword(this).askPassword(v -> {
                    renderer.sendSystemCommand("previouspage");
                    return null;
                });
                return true;
            }

            if ((keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
                    || (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                    || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                    || (!keyAlt && keyCode == KeyEvent.KEYCODE_N))
            {
                new SettingsPassword(this).askPassword(v -> {
                    renderer.sendSystemCommand("nextpage");
                    return null;
                });
                return true;
            }

            if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                    || (!keyAlt && keyCode == KeyEvent.KEYCODE_SPACE))
            {
                new SettingsPassword(this).askPassword(v -> {
                    renderer.sendSystemCommand("pause/resume");
                    return null;
                });
                return true;
            }

            if ((keyCode == KeyEvent.KEYCODE_ESCAPE)
                    || (keyCode == KeyEvent.KEYCODE_MENU)
                    || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    || (keyAlt && keyCode == KeyEvent.KEYCODE_S))
            {
                goToSettings();
                return true;
            }

            if (keyAlt && keyCode == KeyEvent.KEYCODE_N)
            {
                Rename rename = new Rename(this);
                rename.setName();
                return true;
            }
        }

        return super.dispatchKeyEvent(keyEvent);
    }

    void goToSettings()
    {
         new SettingsPassword(this).askPassword(v -> {
                Intent intent = new Intent(this, SettingsActivity.class);
                SettingsHandler.goToSettings(this, intent, SETTINGS_ACTIVITY_REQUEST_CODE);
                return null;
          });
    }

    void reset()
    {
        Preferences.setAuthToken(this, "", "", "", "");
        Preferences.setString(this, "Provisioning", "");

        renderer.sendSystemCommand("reset");
        SettingsHandler.deleteDir(getCacheDir());

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Bugsnag.leaveBreadcrumb("Reset in MainActivity");
                        SettingsHandler.rebootApp(MainActivity.this, 0, true);
                    }
                });
            }
        }, 9000);
    }

    private void setFullscreen()
    {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        setFullscreen();

        if (requestCode == SETTINGS_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            if (SettingsHandler.onActivityResult(this, resultCode, intent))
            {
                return;
            }

            String command = intent.getStringExtra("COMMAND");
            String config = intent.getStringExtra("CONFIG");
            boolean value = intent.getBooleanExtra("VALUE", false);

            if ("quit".equals(command))
            {
                exit(0);
            }
            else if ("reset".equals(command))
            {
                reset();
            }
            else if ("console".equals(command))
            {
                renderer.sendSystemCommand("toggle-console");
            }
            else if ("auto_restart_app".equals(config))
            {
                setAutoRestartApp(value);

                if(value)
                    setAlarmManager();
                else
                    clearAlarmManager();
            }
            else if ("geo_location".equals(config))
            {
                setGeoLocationEnabled(value);

                if(value && locationListener == null)
                    setLocationListener();
                else if(!value && locationListener != null){
                    locationListener.stop();
                    locationListener = null;
                }
            }
        }
    }

    protected String getAuthToken()
    {
        String value = Preferences.getString(this, "Token", "");
        if(value == null) return "";
        return value;
    }

    protected String getProvisioningToken()
    {
        String value = Preferences.getString(this, "Provisioning", "");
        if(value == null) return "";
        return value;
    }

    protected boolean getGeoLocationEnabled()
    {
        return Preferences.getBoolean(this, "GeoLocation", false);
    }

    protected void setGeoLocationEnabled(boolean enabled)
    {
        Preferences.setBoolean(this, "GeoLocation", enabled);
    }

    protected boolean getAutoRestartApp()
    {
        return Preferences.getBoolean(this, "AutoRestartApp", true);
    }

    protected void setAutoRestartApp(boolean enabled)
    {
        Preferences.setBoolean(this, "AutoRestartApp", enabled);
    }

    protected boolean getLaunchOnBoot(boolean defaultValue)
    {
        return Preferences.getBoolean(this, "LaunchOnBoot", defaultValue);
    }

    protected void setLaunchOnBoot(boolean enabled)
    {
        Preferences.setBoolean(this, "LaunchOnBoot", enabled);
    }

    protected boolean getShowKeyCodes()
    {
        return Preferences.getBoolean(this, "ShowKeyCodes", false);
    }

    protected void setShowKeyCodes(boolean enabled)
    {
        Preferences.setBoolean(this, "ShowKeyCodes", enabled);
    }

    String getPlayerBase() {
        return playerBase;
    }    

    public void handleUncaughtException(Thread thread, Throwable e)
    {
        if (e instanceof OutOfMemoryError)
        {
            SettingsHandler.rebootApp(this, 2, false);
        }
        else
        {
            Bugsnag.notify(e);
            e.printStackTrace();

            Toast.makeText(getApplicationContext(), "App will be restarted soon: "+ e.getMessage(), Toast.LENGTH_LONG).show();
            Bugsnag.leaveBreadcrumb("handleUncaughtException");
            SettingsHandler.rebootApp(this, 2, true);
        }
    }    

    public void screenshot(String cdnURL)
    {
        boolean staging = SettingsHandler.getSTAGE(this);
        boolean qa = SettingsHandler.getQA(this);

        if ("".equals(cdnURL))
        {
            if (staging)
            {
                cdnURL = "https://stage-cdn.signage.example";
            }
            else if (qa)
            {
                cdnURL = "https://qa-cdn.signage.example";
            }
            else
            {
                cdnURL = "https://cdn.signage.example";
            }
        }

        final String deviceScreenshotsURL = cdnURL + "/device_screenshots?token=" + getAuthToken();
        renderer.screenshot(deviceScreenshotsURL);
    }

    public void delayedScreenshot(int delayMS, final String cdnURL) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        screenshot(cdnURL);
                    }
                });
            }
        }, delayMS);
    }    
}
