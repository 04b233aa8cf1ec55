package com.seldenix.mediaplayer;

import android.os.AsyncTask;
import android.util.Log;

import com.bugsnag.android.Bugsnag;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PostName extends AsyncTask<PostNameTask, Void, Void> {
    @Override
    protected Void doInBackground(PostNameTask... taskParams)
    {
        Log.d("PostName", "PostName start");
        PostNameTask task = taskParams[0];

        try
        {
            URL url = new URL(task.url);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("PATCH");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Authorization", "Token " + task.token);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", task.name);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(jsonObject.toString());
            outputStream.flush();
            outputStream.close();

            int responseCode = connection.getResponseCode();
            Log.d("PostName", "PostName response code: " + responseCode);
        }
        catch(Exception | Error e)
        {
            Bugsnag.notify(e);
            Log.e("PostName", "PostName error: " + e.toString());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param)
    {
        Log.d("PostName", "PostName done");
    }
}
