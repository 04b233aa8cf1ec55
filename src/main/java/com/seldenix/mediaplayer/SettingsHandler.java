package com.seldenix.mediaplayer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

public class SettingsHandler
{
    static boolean getSTAGE(Context context)
    {
        return Preferences.getBoolean(context, "STAGE", false);
    }

    static boolean getQA(Context context)
    {
        return Preferences.getBoolean(context, "QA", false);
    }

    static void checkOverlay(Activity activity)
    {
        // Without drawing over other apps the app can't bring itself back to the front after a
        // restart: ask for it, and keep the watchdog from restarting the app meanwhile.
        if (!Settings.canDrawOverlays(activity))
        {
            PersistService.dontRestartUntil = System.currentTimeMillis() + MainActivity.ONE_HOUR;

            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    // delayed: the relaunch comes 5 s after the exit instead of 1 s, leaving time for what the
    // caller has just begun (a reset, a crash report and its toast).
    static void rebootApp(Activity activity, int status, boolean delayed)
    {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + (delayed ? 5000 : 1000), pendingIntent);

        ((Exitable) activity).exit(status);
    }

    static void rebootDevice(Activity activity, int status, boolean delayed)
    {
        ShellCommand shellCommand = new ShellCommand("rebootDevice()");
        shellCommand.exec("reboot", true);
    }

    static void deleteDir(File dir)
    {
        File[] children = dir.listFiles();

        if (children != null)
        {
            for (File child : children)
            {
                deleteDir(child);
            }
        }

        dir.delete();
    }

    static void goToSettings(Activity activity, Intent intent, int requestCode)
    {
        MainActivity mainActivity = (MainActivity) activity;

        intent.putExtra("auto_restart_app", mainActivity.getAutoRestartApp());
        intent.putExtra("geo_location", mainActivity.getGeoLocationEnabled());
        intent.putExtra("launch_on_boot", mainActivity.getLaunchOnBoot(true));
        intent.putExtra("show_key_codes", mainActivity.getShowKeyCodes());
        intent.putExtra("high_density", Preferences.getBoolean(activity, "HighDensity", false));
        intent.putExtra("orientation" + Preferences.getInt(activity, "Orientation", 0), true);
        intent.putExtra("qa", getQA(activity));
        intent.putExtra("stage", getSTAGE(activity));
        intent.putExtra("provisioning", Preferences.getString(activity, "Provisioning", ""));

        activity.startActivityForResult(intent, requestCode);
    }

    // Takes the settings that MainActivity doesn't handle itself; those that change the page's URL
    // restart the app.
    static boolean onActivityResult(Activity activity, int resultCode, Intent intent)
    {
        MainActivity mainActivity = (MainActivity) activity;
        String config = intent.getStringExtra("CONFIG");
        boolean value = intent.getBooleanExtra("VALUE", false);
        String text = intent.getStringExtra("TEXT");

        if ("launch_on_boot".equals(config))
        {
            mainActivity.setLaunchOnBoot(value);
        }
        else if ("show_key_codes".equals(config))
        {
            mainActivity.setShowKeyCodes(value);
        }
        else if ("password".equals(config))
        {
            Preferences.setString(activity, "SettingsPassword", text);
        }
        else
        {
            if ("high_density".equals(config))
            {
                Preferences.setBoolean(activity, "HighDensity", value);
            }
            else if ("qa".equals(config))
            {
                Preferences.setBoolean(activity, "QA", value);
            }
            else if ("stage".equals(config))
            {
                Preferences.setBoolean(activity, "STAGE", value);
            }
            else if ("provisioning".equals(config))
            {
                Preferences.setString(activity, "Provisioning", text);
            }
            else if (config != null && config.startsWith("orientation"))
            {
                Preferences.setInt(activity, "Orientation", Integer.parseInt(config.substring("orientation".length())));
            }
            else
            {
                return false;
            }

            rebootApp(activity, 0, false);
        }

        return true;
    }
}
