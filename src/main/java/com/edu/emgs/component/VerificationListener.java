package com.edu.emgs.component;

import org.json.JSONObject;

/**
 * Callbacks of a VerificationJSONTransmitter request, the student verification call.
 */
public interface VerificationListener {
    void onVerificationStarted();
    void onVerificationCompleted(JSONObject output);
    void onVerificationCancelled();
}
