/*
 * Stand-in for the device's Google Play Services (no registry serves the old location client):
 * the result codes that LocationServiceWrapper compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    /**
     * The real class also carries an error code in each instance; this stub has only these
     * constants.
     */
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
