/*
 * Delivers device location fixes to onLocationChangedWrap, using Google Play Services when
 * available and the platform GPS provider otherwise. The constructor picks one path and builds
 * only that path's listener and client; startGPS and stopGPS then branch on the same flag. On the
 * Play Services path, startGPS only connects the client, and updates begin later from the
 * connection callback. Callers construct first, then pair startGPS with stopGPS, and subclass to
 * override onLocationChangedWrap.
 */
package com.pelvevan.transmitter;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

public class LocationServiceWrapper {
    
	////// variables and initialization
	
	private static long minTime = 1000; // minimum number of milliseconds between update packets
	/**
	 * Used only by the platform path; the Play Services request filters by time alone.
	 */
	private static int minDist = 5; // minimum number of meters between update packets
	private static String TAG = "LocationServiceWrapper";
	 
	// google play services availability and manager
	// default to no google play services
	private static boolean googlePlayServices = false;
	
	// for non-google play services locationing
	private LocationManager mLocationManager;
	private LocationListener mLocationListenerOld;
	
	// for google play services locationing
	private com.google.android.gms.location.LocationListener mLocationListenerNew;
	private GooglePlayServicesManager mGooglePlayServicesManager;
	private LocationClient mLocationClient;
	
	// application context
	Context mContext = null;
	
	/////// CONSTRUCTOR
	public LocationServiceWrapper (Context context) 
	{
		//set location manipulation variables and services
		mContext = context;
		
		// Fields of the path not taken stay null, so every later branch must test the same flag.
		googlePlayServices = googlePlayServicesConnected();
		
		if (!googlePlayServices) 
		{   // initialize using old-style location manager
			Log.d(TAG, "Google Play Services not found. Initializing old-style locationing.");
            //Get the location manager
            Log.d(TAG, "initializing the LocationManager");
        	mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        	Log.d(TAG, "initializing the LocationListener");
        	// Only the location callback does anything; provider and status changes are ignored.
        	mLocationListenerOld = new LocationListener() 
        	{
	    	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	    	    public void onProviderEnabled(String provider) {}
	    	    public void onProviderDisabled(String provider) {}
	    	        
	    	    @Override
	    		public void onLocationChanged(Location location) {
	    	    	onLocationChangedWrap(location);
	    	      }
	    	  };
		}
		else
		{  // use google play services locationing
			Log.d(TAG, "Using Google Play Services for locationing.");
			// listener
			Log.d(TAG, "initializing the LocationListener");
        	// Both listeners forward each fix to onLocationChangedWrap, so subclasses see one
        	// callback whichever path is used.
        	mLocationListenerNew = new com.google.android.gms.location.LocationListener()
        	{
        		@Override
            	public void onLocationChanged(Location location)
        		{
            		onLocationChangedWrap(location);
            	}
        	};
        	
        	// manager and client
        	mGooglePlayServicesManager = new GooglePlayServicesManager(mLocationListenerNew);
    		// The manager serves as both the connection callbacks and the failure listener. Its
    		// onConnected reads mLocationClient from this outer instance, which is assigned here,
    		// before startGPS can call connect.
    		mLocationClient = new LocationClient(mContext, mGooglePlayServicesManager, mGooglePlayServicesManager);
		}
		
	} //END CONSTRUCTOR
	
	
	///// INTERNAL CLASSES AND FUNCTIONS
	
	// function to determine if google play services are available
	private boolean googlePlayServicesConnected() {
		        // Check that Google Play services is available
		        int resultCode =
		                GooglePlayServicesUtil.
		                        isGooglePlayServicesAvailable(mContext);
		        // If Google Play services is available
		        if (ConnectionResult.SUCCESS == resultCode) {
		            // log the status
		            Log.d("Location Updates",
		                    "Google Play services is available.");
		            return true;
		        // Google Play services was not available for some reason
		        } else {
		            return false;
		        }
		}
	
	// internal class to handle google play services positioning
	private class GooglePlayServicesManager
	implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener 
	{
		// internal variables
		private LocationRequest mLocationRequest;
		/**
		 * Set by the connection callbacks and read through isConnected.
		 */
		private boolean connected = false;
		private com.google.android.gms.location.LocationListener mLocationListener;
		// debug tag for logging
		private static final String TAG = "GPSManager";
	 	 
		
	 	// constructor
	 	public GooglePlayServicesManager(com.google.android.gms.location.LocationListener listener) 
	 	{
	 		 connected = false;
	 		 mLocationListener = listener;
	         mLocationRequest = LocationRequest.create();
	         // Interval and fastest interval are both minTime, so fixes are requested about every
	         // 1000 ms and never faster.
	         mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	         mLocationRequest.setInterval(minTime);
	         mLocationRequest.setFastestInterval(minTime);
	 	} //end constructor
	        
	    // Called by Location Services when the request to connect the 
	    // client finishes successfully. At this point, you can 
	    // request the current location or start periodic updates
	    @Override
	    public void onConnected(Bundle dataBundle) {
	            // Display the connection status
	            Log.d(TAG, "Location Services connected");
                // Updates can only be requested on a connected client, which is why the request
                // lives here rather than in startGPS.
                connected = true;
	            // start the new-style location updates
	            mLocationClient.requestLocationUpdates(mLocationRequest, mLocationListener);
	    } //end onConnected
	    
	    // Called by Location Services if the connection to the 
	    // location client drops because of an error.
	    @Override
	    public void onDisconnected() {
	            // Display the connection status
	        	Log.d(TAG, "Location Services disconnected");
	            // Nothing reconnects here; updates resume only after another startGPS.
	            connected = false;
	    }
	    
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			Log.d(TAG, "Location Services failed to connect");
			connected = false;
		}
		
		public boolean isConnected()
		{
			return this.connected;
		}

	} //end GooglePlayServicesManager class

	/**
	 * Needs the constructor's fields for the chosen path; calling it before startGPS just removes
	 * or disconnects nothing active.
	 */
	public void stopGPS() 
	{
		if (!googlePlayServices)
		{
			mLocationManager.removeUpdates(mLocationListenerOld);
		}
		else
		{
			Log.d(TAG, "Cancelling GPS location updates.");
			mLocationClient.disconnect(); // cancels pending location requests as well
		}
	} //end stop gps
	
	public void startGPS() 
	{
		if (!googlePlayServices) 
		{
			Log.d(TAG, "Requesting GPS location updates.");
			// A fix is delivered only after at least 1000 ms and 5 m of movement since the last
			// one.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDist, mLocationListenerOld);
		}
		else
		{
			Log.d(TAG, "Requesting GPS location updates.");
			// Returns before the connection exists; onConnected later starts the updates.
			mLocationClient.connect();
		}
	} //end start gps
	
    /**
     * The default only logs a warning, so fixes are dropped unless a subclass overrides this.
     */
    public void onLocationChangedWrap(Location location)
    {
    	Log.w(TAG, "Need to override onLocationChanged!");
    }
    
} // end LocationServiceWrapper class
