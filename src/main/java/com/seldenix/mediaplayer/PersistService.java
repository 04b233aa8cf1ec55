package com.seldenix.mediaplayer;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class PersistService extends Service
{
    public static long lastForeground = System.currentTimeMillis();
    public static long dontRestartUntil = 0;
    private final IBinder binder = new PersistServiceBinder();

    public class PersistServiceBinder extends Binder {
        PersistService getService() {
            return PersistService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private boolean isForeground()
    {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pids = activityManager.getRunningAppProcesses();

        if(pids == null)
            return false;

        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : pids)
        {
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcessInfo.processName.equals(packageName))
            {
                lastForeground = System.currentTimeMillis();
                return true;
            }

        }
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= 26)
        {
            String CHANNEL_ID = "seldenix";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "SeldeNix", NotificationManager.IMPORTANCE_MIN);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                            .build();

            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.v("PersistService", "PersistService: foreground checking");
        if (isForeground() == false)
        {
            Log.d("PersistService", "PersistService: " + getPackageName() + " is not foreground");

            if(dontRestartUntil > System.currentTimeMillis())
            {
                Log.d("PersistService", "PersistService: Don't restart until "+ (dontRestartUntil-System.currentTimeMillis())/(1000*60)+"m from now");
                return Service.START_NOT_STICKY;
            }

            // Relaunch the app shortly after this process exits
            Intent restartIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, restartIntent, PendingIntent.FLAG_ONE_SHOT);

            AlarmManager alarm = (AlarmManager)getBaseContext().getSystemService(Context.ALARM_SERVICE);
            alarm.set(AlarmManager.RTC, System.currentTimeMillis()+1000, pendingIntent);

            System.exit(0);
        }
        return Service.START_NOT_STICKY;
    }
}
