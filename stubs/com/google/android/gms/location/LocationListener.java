/*
 * Stand-in for the device's Google Play Services (no registry serves the old location client):
 * the listener that Play Services location updates are delivered to.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
