package com.seldenix.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.bugsnag.android.Bugsnag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class Preferences
{
    private static final String prefix = "SeldeNix";

    static boolean getBoolean(Context context, String key, boolean def)
    {
        SharedPreferences preferences = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);
        return preferences.getBoolean(prefix + ":" + key, def);
    }

    static void setBoolean(Context context, String key, boolean value)
    {
        SharedPreferences preferences = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(prefix + ":" + key, value);
        editor.commit();
        return;
    }    

    static String getString(Context context, String key, String def)
    {
        SharedPreferences preferences = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);
        return preferences.getString(prefix + ":" + key, def);
    }

    static void setString(Context context, String key, String value)
    {
        SharedPreferences preferences = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(prefix + ":" + key, value);
        editor.commit();
        return;
    }

    static int getInt(Context context, String key, int def)
    {
        SharedPreferences preferences = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);
        return preferences.getInt(prefix + ":" + key, def);
    }

    static void setInt(Context context, String key, int value)
    {
        SharedPreferences preferences = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(prefix + ":" + key, value);
        editor.commit();
        return;
    }

    static void setAuthToken(Activity activity, String token, String deviceId, String deviceName, String accountEmail)
    {
        setString(activity, "Token", token);
        setString(activity, "DeviceID", deviceId);
        setString(activity, "DeviceName", deviceName);
        setString(activity, "AccountEmail", accountEmail);

        try
        {
            File externalStorage = Environment.getExternalStorageDirectory();
            String filePath = externalStorage.getAbsolutePath() + "/Android/data/com.seldenix.mediaplayer/files/Token";
            FileWriter fileWriter = new FileWriter(filePath);
            fileWriter.write(token);
            fileWriter.close();
        }
        catch (Exception e)
        {
            Log.e("setAuthToken", e.toString());
        }

        Bugsnag.setUser(deviceId, accountEmail, deviceName);
    }

    static String getAuthToken(Context context)
    {
        String token = "";

        try
        {
            File external = Environment.getExternalStorageDirectory();
            File file = new File(external.getAbsolutePath() + "/Android/data/com.seldenix.mediaplayer/files/Token");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            token = reader.readLine();
        }
        catch (Exception e)
        {
            Log.e("getAuthToken", e.toString());
        }

        if ((token != null) && (token.equals("") == false))
        {
            return token;
        }

        SharedPreferences preferences = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);
        token = preferences.getString(prefix + ":" + "Token", "");

        if ((token != null) && (token.equals("") == false))
        {
            return token;
        }

        return "";
    }
}
