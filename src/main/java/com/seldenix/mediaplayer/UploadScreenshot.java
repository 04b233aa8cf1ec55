package com.seldenix.mediaplayer;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.bugsnag.android.Bugsnag;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadScreenshot extends AsyncTask<UploadScreenshotTask, Void, Void> {
    @Override
    protected Void doInBackground(UploadScreenshotTask... taskParams)
    {
        Log.d("UploadScreenshot", "UploadScreenshot start");
        UploadScreenshotTask task = taskParams[0];

        try
        {
            URL url = new URL(task.url);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "image/jpeg");

            OutputStream outputStream = connection.getOutputStream();
            task.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.flush();
            outputStream.close();

            int responseCode = connection.getResponseCode();
            Log.d("UploadScreenshot", "UploadScreenshot response code: " + responseCode);
        }
        catch(Exception | Error e)
        {
            Bugsnag.notify(e);
            Log.e("UploadScreenshot", "UploadScreenshot error: " + e.toString());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param)
    {
        Log.d("UploadScreenshot", "UploadScreenshot done");
    }
}
