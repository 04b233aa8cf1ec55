package com.seldenix.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import java.util.function.Function;

public class SettingsPassword
{
    private Activity activity;

    public SettingsPassword(Activity activity)
    {
        this.activity = activity;
    }

    private String getPassword()
    {
        return Preferences.getString(activity, "SettingsPassword", "");
    }

    boolean hasPassword()
    {
        return !"".equals(getPassword());
    }

    // Runs the callback at once without a password, else only once the right one is entered.
    void askPassword(Function<Void, Void> callback)
    {
        if (!hasPassword())
        {
            callback.apply(null);
            return;
        }

        final EditText password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Settings Password")
                .setView(password)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        if (getPassword().equals(password.getText().toString()))
                        {
                            callback.apply(null);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();

        if (!activity.isFinishing())
        {
            dialog.show();
        }
    }

    void startLockTask()
    {
        activity.startLockTask();
    }

    void stopLockTask()
    {
        activity.stopLockTask();
    }
}
