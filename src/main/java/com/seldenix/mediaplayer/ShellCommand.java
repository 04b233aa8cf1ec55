package com.seldenix.mediaplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ShellCommand
{
    private String tag;

    public ShellCommand(String tag)
    {
        this.tag = tag;
    }

    void exec(String command, boolean root)
    {
        try
        {
            Process process = new ProcessBuilder(root ? "su" : "sh", "-c", command)
                    .redirectErrorStream(true)
                    .start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null)
            {
                Log.d(tag, command + ": " + line);
            }

            Log.d(tag, command + " exit status: " + process.waitFor());
        }
        catch (Exception e)
        {
            Log.e(tag, command + " error: " + e.toString());
        }
    }
}
