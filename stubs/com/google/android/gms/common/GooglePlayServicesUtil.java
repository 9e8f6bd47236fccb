/*
 * Stand-in for the device's Google Play Services (no registry serves the old location client).
 * This device has no Play Services, so callers take their LocationManager path.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always reports SERVICE_MISSING and ignores the context, whereas the real method checks
        // the device.
        return ConnectionResult.SERVICE_MISSING;
    }
}
