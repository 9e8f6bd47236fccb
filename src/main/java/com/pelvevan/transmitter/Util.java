package com.pelvevan.transmitter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvevan.transmitter.InternalMessages.ExistMessage;
import com.pelvevan.transmitter.InternalMessages.RawLocationMessage;

import java.util.LinkedList;
import java.util.List;

public class Util {
	
	public static final String EXIST_MESSAGE_ALARM_INTENT = "exist_message";
	
	// Several configurable parameters related to app battery usage
	public static final Long ExistPeriod = 300000L; // 5*60*1000 L : interval to send Exist message in ms		
	public static final Long ClearQueuesPeriod = 5000L; // Every this many milliseconds, clear rawloc and exist queue
	public static final Long TimeThreshold = 30000L; // ms -- store points in 30 second intervals
	public static final int  MAXIMUM_EXIST_QUEUE_SIZE = 500; // 500 exist messages ==> more than 1 days worth (if ExistPeriod = 5 mins)
	public static final int  MAXIMUM_RAWLOC_QUEUE_SIZE = 25; // with a time threshold: 25 * 30 sec = 750 sec (~12.5 minutes)
	
	/* compute rawloc quality */
	public static final double DistanceThreshold = 50; //50 meters
	public static final double SpeedThreshold = 1.2; //1.2 meter per sec = 4.32km/hr = 2.68mi/hr
	public static final double MaxAccuracy = 30; //max accuracy in meters
	public static final double BatteryThreshold = 0.5; // 50%
	
	/* computing speeds in transmitter */
	public static final Long RestartPeriod = 86400000L;		//24*60*60*1000 L : interval to restart app
	public static final Long ResetGPSTime = 5000L;
	public static final Long MaxTimeWithoutGPS = 30000L; 	//assume that if no high power gps location in 30 seconds, can not estimate speed. 
	
	/* Queue Size for message receiver, in transmitter only */
	public static final int MaxInFlight = 10;
	public static final int NPerSend = 5;
	
	/* full mosquitto server info */
	static final String HOSTNAME = System.getProperty("transmitter.mqtt.host", "203.0.113.10");
	static final boolean SSL = true; 
    /**
     * 8883 is the usual MQTT-over-TLS port and 1883 the plain one, so this must change together
     * with SSL.
     */
    static final int PORT = SSL ? 8883 : 1883;         
    static final String remoteCert = "ca.crt"; //assets/ca.crt //ROOT ca certificate
    static final String clientKey = "client.key"; //assets/client.key //client key
    static final String clientCert = "client.crt"; //assets/client.crt //client cert
    
    /*Construting rawloc protobuf byte array from a list of locations*/
    public static List<byte[]> LocationList2ByteArray(String deviceID, List<Location> locations) {
    	// One serialized message per location, in list order; an empty list yields an empty
    	// result.
    	List<byte[]> resultByteArray = new LinkedList<byte[]>();
    	for (int i = 0; i < locations.size(); i++) {
    		Location location = locations.get(i);
    		RawLocationMessage rawLocation = RawLocationMessage.newBuilder()
        		.setDeviceId(deviceID)
                .setTime(location.getTime())
                .setLatitude(location.getLatitude())
                .setLongitude(location.getLongitude())
                .setAccuracy(location.getAccuracy())
                .setBearing(location.getBearing())
                .setSpeed(location.getSpeed())
                .build();
    		resultByteArray.add(rawLocation.toByteArray());
    	}
    	return resultByteArray;
    }
    
    /*Constructing Protobuf byte array from the location object */
    public static byte[] Location2ByteArray(String deviceID, Location location) {
    	RawLocationMessage rawLocation = RawLocationMessage.newBuilder()
        		.setDeviceId(deviceID)
                .setTime(location.getTime())
                .setLatitude(location.getLatitude())
                .setLongitude(location.getLongitude())
                .setAccuracy(location.getAccuracy())
                .setBearing(location.getBearing())
                .setSpeed(location.getSpeed())
                .build();
    	// The time field comes from Location.getTime(), in milliseconds since the epoch.
    	return rawLocation.toByteArray();
    }
    
    public static void setAirplaneMode(Context context, boolean targetAirplaneModeFlag) {
		// A missing setting falls back to 0 and is treated as airplane mode off.
		boolean curAirplaneModeFlag = Settings.System.getInt(
				context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		Log.d(TAG, "In setAirplaneMode(): current mode " + curAirplaneModeFlag + " and targetFlag " + targetAirplaneModeFlag);
		// Nothing is written or broadcast when the current mode already equals the target, so
		// repeated calls with the same flag are no-ops.
		if (!targetAirplaneModeFlag & curAirplaneModeFlag) {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0);
			// Post an intent to reload
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// The "state" extra carries the new mode to whoever receives the airplane-mode
			// broadcast.
			intent.putExtra("state", false);
			context.sendBroadcast(intent);
		} else if (!curAirplaneModeFlag & targetAirplaneModeFlag) {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 1);
			// Post an intent to reload
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", true);
			context.sendBroadcast(intent);
		}
	}
    
    /*
     * Change Exist Protobuf sent time without modifying original protobuf
     * @param oldExist: the old (current) protobuf message
     * @param newSentTime: the new sent time in the protobuf
     * @return new protobuf message in byte array
     */
    public static byte[] changeExistSentTime(byte[] oldExist, Long newSentTime) {
    	// Stays null when oldExist cannot be parsed as an ExistMessage, so callers get null back
    	// and must check for it before sending.
    	byte[] newExist = null;
        try {
        	ExistMessage existMsg = ExistMessage.parseFrom(oldExist);
        	// The builder starts from every field of the parsed message, so only the sent time
        	// differs in the result and the oldExist array is left unchanged.
        	ExistMessage.Builder builder = ExistMessage.newBuilder(existMsg);
        	builder.setSentTime(newSentTime);
        	ExistMessage updatedExist = builder.build(); 
        	newExist = updatedExist.toByteArray();	//get protobuf in byte array for transmitting
        } catch (InvalidProtocolBufferException e) {
        	Log.e(TAG,"Malformed exist protobuf!", e);
        }
        return newExist;
    }
    
    /**
     * Only read inside method bodies, never by another static initializer, so declaring it last
     * does not leave it null when logging runs.
     */
    private static String TAG = "transmitter";
}
