/*
 * Starts the main activity after the device boots, unless launch on boot is turned off or the app
 * already has a foreground process. isForeground scans the running process list for this package
 * at foreground importance.
 */
package com.seldenix.mediaplayer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public class RunOnStartup extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("RunOnStartup", "onReceive(): intent = " + intent.getAction());

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            // Launch on boot defaults to on when the preference was never set.
            boolean launchOnBoot = Preferences.getBoolean(context,"LaunchOnBoot", true);
            boolean isForeground = isForeground(context);

            Log.d("RunOnStartup", "BOOT_COMPLETED launchOnBoot=" + launchOnBoot + " isForeground=" + isForeground);

            if (launchOnBoot && !isForeground)
            {
                // Waits 20 seconds, blocking the receiver's thread, before launching. NEW_TASK is
                // required to start an activity from a receiver's context.
                SystemClock.sleep(20000);
                Intent mainActivity = new Intent(context, MainActivity.class);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainActivity);
            }
        }
    }

    private boolean isForeground(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        // A null process list counts as not in the foreground, so the launch goes ahead.
        if (appProcesses == null)
        {
            return false;
        }

        final String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName))
            {
                return true;
            }
        }

        return false;
    }
}
