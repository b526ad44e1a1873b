package com.edu.emgs;

import org.json.JSONException;

public interface TaskListener {
    void onTaskStarted();
    /**
     * Implementations may throw JSONException while reading the output.
     */
    void onTaskCompleted(Object output) throws JSONException;
    void onTaskCancelled();
    boolean isRunning(); // A means of checking if the task is still running
}
