/*
 * Runs one JSON POST as an AsyncTask. onPreExecute notifies the listener on the main thread,
 * doInBackground sends the body and reads the whole reply on a worker thread, and then
 * onPostExecute or onCancelled reports the outcome back on the main thread. I/O and JSON parse
 * failures end in a null result rather than an exception.
 */
package com.edu.emgs.network;

import android.os.AsyncTask;

import com.edu.emgs.component.TaskListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON object to a service URL in the background and hands the JSON reply (null when
 * there is none or the request fails) to its TaskListener. execute(json) starts it.
 */
public class JSONTransmitter extends AsyncTask<JSONObject, Void, JSONObject> {

    private final String url;
    private final TaskListener listener;

    public JSONTransmitter(String url, TaskListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onTaskStarted();
    }

    @Override
    protected JSONObject doInBackground(JSONObject... data) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // Only the first argument is sent. It is encoded as UTF-8 to match the
                // Content-Type header.
                out.write(data[0].toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // An error status makes getInputStream throw an IOException, so such replies also end
            // as null.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
            }
            // A reply that is empty or only whitespace gives null instead of a JSONException.
            String text = reply.toString("UTF-8").trim();
            return text.isEmpty() ? null : new JSONObject(text);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure alike, so the connection is released whichever way
            // the method returns.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Not called when the task was cancelled; onCancelled reports that case instead.
        listener.onTaskCompleted(result);
    }

    @Override
    protected void onCancelled() {
        listener.onTaskCancelled();
    }
}
