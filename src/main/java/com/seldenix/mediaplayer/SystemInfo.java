package com.seldenix.mediaplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfo
{
    static JSONObject getSystemInfo(Context context, long uptime)
    {
        JSONObject info = new JSONObject();

        try
        {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
            File data = new File(context.getApplicationInfo().dataDir);

            info.put("uptime", uptime);
            info.put("availableMemory", memoryInfo.availMem);
            info.put("totalMemory", memoryInfo.totalMem);
            info.put("freeStorage", data.getFreeSpace());
            info.put("totalStorage", data.getTotalSpace());
            info.put("android", Build.VERSION.RELEASE);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
        }
        catch (JSONException e)
        {
            Log.e("SystemInfo", "getSystemInfo() error: " + e.toString());
        }

        return info;
    }
}
