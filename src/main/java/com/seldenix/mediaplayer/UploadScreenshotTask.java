package com.seldenix.mediaplayer;

import android.graphics.Bitmap;

public class UploadScreenshotTask
{
    public Bitmap bitmap;
    public String url;
}
