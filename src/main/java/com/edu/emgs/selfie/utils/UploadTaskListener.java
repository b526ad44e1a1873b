package com.edu.emgs.selfie.utils;

import org.json.JSONObject;

/**
 * Receives the server's reply of a PictureUploadTask.
 */
public interface UploadTaskListener {
    void onUploadTaskCompleted(JSONObject response);
}
