/*
 * Stand-in for the device's Google Play Services (no registry serves the old location client).
 * This device has no Play Services: a connect attempt fails, so no update is ever delivered.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.failedListener = failedListener;
    }

    /**
     * Fails at once and synchronously with a result that has no code, and never calls onConnected;
     * the constructor ignores the context and callbacks, unlike the real client, which connects
     * asynchronously.
     */
    public void connect() {
        failedListener.onConnectionFailed(new ConnectionResult());
    }

    public void disconnect() {
    }

    /**
     * Does nothing, so the listener never receives a location, unlike the real client, which
     * delivers updates to it.
     */
    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
    }
}
