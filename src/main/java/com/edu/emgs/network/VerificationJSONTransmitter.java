/*
 * Reuses JSONTransmitter's background request unchanged and redirects its three main-thread hooks
 * to a VerificationListener.
 */
package com.edu.emgs.network;

import com.edu.emgs.component.VerificationListener;

import org.json.JSONObject;

/**
 * A JSONTransmitter for the verification call: the same request, reported to a
 * VerificationListener.
 */
public class VerificationJSONTransmitter extends JSONTransmitter {

    private final VerificationListener listener;

    public VerificationJSONTransmitter(String url, VerificationListener listener) {
        // The base class gets a null listener. That listener is never read, because all three
        // hooks that use it are overridden here.
        super(url, null);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onVerificationStarted();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        listener.onVerificationCompleted(result);
    }

    @Override
    protected void onCancelled() {
        listener.onVerificationCancelled();
    }
}
