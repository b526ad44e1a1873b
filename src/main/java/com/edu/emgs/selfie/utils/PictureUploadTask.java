/*
 * Uploads a stored selfie image with a journey id as a multipart POST on a background thread, then
 * passes the parsed JSON reply to a listener on the UI thread. doInBackground runs uploadFile. In
 * uploadFile, the entity's byte counts are turned into percentages through publishProgress, and
 * onProgressUpdate logs them in coarse steps. onPostExecute parses the returned string, calls the
 * listener with the result or null, and then clears Application.pictureUploading.
 */
package com.edu.emgs.selfie.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.edu.emgs.selfie.Application;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureUploadTask extends AsyncTask<Void, Integer, String> {
    private static final String TAG = "File Uploading";
    ProgressDialog progress;
    /**
     * Byte length of the whole multipart body, set before the request runs; the progress callback
     * divides by it to get a percentage.
     */
    long totalSize = 0;
    String byURLOkayLive = "https://bioapi.biometrics.example/liveness";


    /**
     * Last percentage that was logged; new progress values are measured against it.
     */
    int percentage = 0;
    String journeyId;

    public PictureUploadTask(String  journeyId, UploadTaskListener uploadTaskListener) {
        this.journeyId = journeyId;
        this.uploadTaskListener = uploadTaskListener;
    }

    @Override
    protected void onPreExecute() {
        Log.e(TAG, "pic Upload Task being preparing");
        Log.e(TAG, "Response from server: " + String.valueOf(0) + "%");
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // only log in steps of at least 10 percent
        if (progress[0] - percentage >= 10) {

            // Starting at 0, a progress of 7 is skipped, 12 is logged and stored, and 20 is then
            // skipped because 20 - 12 is only 8.
            Log.e(TAG, "Response from server: " + progress[0] + "%");
            percentage = progress[0];
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.e(TAG, "Response from doInBackground: ");
        return uploadFile();
    }

    @SuppressWarnings("deprecation")
    private String uploadFile() {
        // Ends up holding the reply body on status 200, an error text with the status code, or the
        // caught exception's text; only a JSON body parses in onPostExecute, so every other
        // outcome reaches the listener as null.
        String responseString = null;
        Log.e(TAG, "Response from uploadFile: ");
        HttpClient httpclient = new DefaultHttpClient();


        HttpPost httppost = new HttpPost(byURLOkayLive);

        try {
            HttpMultiPartEntity entity = new HttpMultiPartEntity(
                    new HttpMultiPartEntity.ProgressListener() {

                        @Override
                        public void transferred(long num) {
                            // Runs on the upload thread for each write; for example, 51200 of
                            // 204800 bytes gives 0.25 * 100 = 25, and the float division keeps the
                            // fraction that integer division would lose.
                            publishProgress((int) ((num / (float) totalSize) * 100));
                        }
                    });

            Log.e(TAG, "Response from uploadFile: try");
            // Read from the root of external storage under this fixed name.
            File sourceFile = new File(Environment.getExternalStorageDirectory(), "/selfie.png");

            // Adding file data to http body
            entity.addPart("frontimage", new FileBody(sourceFile));

            // Extra parameters if you want to pass to server
            entity.addPart("app_id", new StringBody(journeyId));

            // Must come after both parts are added, since the length covers all parts; the
            // progress callback only fires during execute, which runs after this assignment.
            totalSize = entity.getContentLength();
            httppost.setEntity(entity);

            // Making server call
            Log.e(TAG, "Response from uploadFile:b4 httpclient.execute");
            // Blocks this background thread while the body is written, which is when the progress
            // callbacks fire, and then until the response arrives.
            HttpResponse response = httpclient.execute(httppost);
            Log.e(TAG, "Response from uploadFile:after httpclient.execute");
            HttpEntity r_entity = response.getEntity();
            Log.e(TAG, "Response from uploadFile: re");
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                // Server response
                Log.e(TAG, "Response from uploadFile: 200");
                // Reads the whole reply body as text for onPostExecute to parse.
                responseString = EntityUtils.toString(r_entity);
            } else {
                Log.e(TAG, "Response from uploadFile: not 200");
                responseString = "Error occurred! Http Status Code: "
                        + statusCode;
            }

        } catch (ClientProtocolException e) {
            Log.e(TAG, "Response from uploadFile: ClientProtocolException");
            responseString = e.toString();
        } catch (IOException e) {
            Log.e(TAG, "Response from uploadFile: IOException");
            responseString = e.toString();
        } finally {
            // Releases the connection, whether or not the reply was read.
            httpclient.getConnectionManager().shutdown();
        }

        return responseString;

    }





    /**
     * Receives the parsed reply, or null on failure; set by the constructor.
     */
    UploadTaskListener uploadTaskListener;


    @Override
    protected void onPostExecute(String result) {

        Log.e(TAG, "onPostExecute Result " + result);
        JSONObject jsonObject = null;
        try {
            // A null result becomes the text "null", which fails to parse; on any parse failure
            // the listener gets null, so it learns the upload failed.
            jsonObject = new JSONObject(String.valueOf(result));

           Log.e(TAG, "Response from server: onPostExecute " + result);
            System.out.println("Response from server: onPostExecute " + result);

            uploadTaskListener.onUploadTaskCompleted(jsonObject);


        } catch (JSONException e) {
            e.printStackTrace();
            uploadTaskListener.onUploadTaskCompleted(null);
        }

        // Reached after the listener has been called, whether parsing succeeded or failed.
        Application.pictureUploading = false;

        super.onPostExecute(result);
    }

}
