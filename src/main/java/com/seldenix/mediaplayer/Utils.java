package com.seldenix.mediaplayer;

import android.content.Context;
import android.content.res.Configuration;

public class Utils
{
    static boolean isTV(Context context)
    {
        int uiMode = context.getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
