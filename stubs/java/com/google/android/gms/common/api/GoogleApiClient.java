// Plain stand-in for Google Play services' GoogleApiClient: this machine has no Play services
// app, so there is no service to bind and connecting always succeeds.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** A client that reports itself connected on the main thread once connect() is called. */
public class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<Runnable> onDisconnect = new ArrayList<>();

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ConnectionCallbacks c : callbacks) c.onConnected(null);
        });
    }

    /** Ends the connection: what was requested through this client stops. */
    public void disconnect() {
        for (Runnable r : onDisconnect) r.run();
        onDisconnect.clear();
    }

    /** Stand-in only: how a request made through this client is stopped at disconnect(). */
    public void onDisconnect(Runnable stop) {
        onDisconnect.add(stop);
    }

    /** Told when the client has connected or lost its connection. */
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Collects the context, APIs and callbacks of a client. */
    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }
}
