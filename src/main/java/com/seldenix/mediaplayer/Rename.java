/*
 * Lets the user rename the device. setName shows a dialog prefilled with the stored device name,
 * and a valid submission goes to postName, which sends it to the device API in a background task.
 * postName needs a stored auth token and device ID, and it picks the stage, QA or production API
 * host from settings.
 */
package com.seldenix.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class Rename
{
    private Activity activity;

    public Rename(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Returns without showing anything if the inflated layout lacks the name field.
     */
    void setName()
    {
        final View content = activity.getLayoutInflater().inflate(R.layout.dialog_rename, null);
        EditText setNameName = content.findViewById(R.id.setNameName);

        if (setNameName == null)
        {
            return;
        }

        setNameName.setText(Preferences.getString(activity, "DeviceName", ""));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Set Device Name")
                .setView(content)
                .setPositiveButton("Submit", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        EditText editText = content.findViewById(R.id.setNameName);
                        String name = editText.getText().toString().trim();

                        // Names outside 4 to 255 characters after trimming are dropped silently,
                        // and the dialog still closes. For example, "  Lobby " becomes "Lobby" (5
                        // characters) and is sent, while "abc" is not.
                        if (name.length() < 4 || name.length() > 255)
                        {
                            return;
                        }

                        postName(name);
                    }
                })
                .setNegativeButton("Cancel",null)
                .create();

        // Skips showing when the activity is finishing, since its window is going away.
        if (!activity.isFinishing())
        {
            dialog.show();
        }
    }

    void postName(String name)
    {
        String token = Preferences.getAuthToken(activity);
        String deviceId = Preferences.getString(activity, "DeviceID", "");

        // Both values stay empty until the page stores an auth token (clearAuthToken also sets
        // them empty), so an unregistered device sends nothing.
        if ("".equals(token) || "".equals(deviceId))
        {
            return;
        }

        PostNameTask task = new PostNameTask();
        task.name = name;
        task.token = token;

        boolean stage = SettingsHandler.getSTAGE(activity);
        boolean qa = SettingsHandler.getQA(activity);
        String api;

        // Stage wins when both stage and QA are set; with neither set, the production host is
        // used.
        if (stage)
        {
            api = "https://stage-device-api.player.example";
        }
        else if (qa)
        {
            api = "https://qa-device-api.player.example";
        }
        else
        {
            api = "https://device-api.player.example";
        }

        task.url = api + "/devices/" + deviceId;

        Log.d("Rename", "Rename: Creating rename task: url=" + task.url + " name=" + task.name);

        new PostName().execute(task);
    }
}
