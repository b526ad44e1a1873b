package com.edu.emgs.component;

import org.json.JSONObject;

/**
 * Callbacks of a JSONTransmitter request: started, completed with the server's JSON reply (null
 * when there is none) or cancelled.
 */
public interface TaskListener {
    void onTaskStarted();
    void onTaskCompleted(JSONObject output);
    void onTaskCancelled();
    boolean isRunning(); // A means of checking if the task is still running
}
