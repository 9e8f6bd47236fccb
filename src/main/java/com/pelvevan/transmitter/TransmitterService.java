/*
 * Runs as a foreground Android service that turns GPS fixes, battery state and connectivity into
 * messages sent over MQTT. Accurate location fixes are filtered in MyLocationService and pushed
 * onto locationQueue. A broadcast alarm triggers createExistMessage, which puts status records on
 * existMessageQueue and appends them to a text file. A main-thread timer checks that the network
 * and MQTT are connected, then drains both queues, plus unsent crash records, on a pool thread.
 * The MQTT password comes from a file in internal storage, or from PasswordActivity when no
 * readable file exists, and a periodic job kills the process after scheduling the app's relaunch.
 */
package com.pelvevan.transmitter;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.github.anrwatchdog.ANRWatchDog;
import com.pelvevan.appinterface.AppInterface;
import com.pelvevan.crash_logging.CrashDataSource;
import com.pelvevan.crash_logging.MqttCrashSender;
import com.pelvevan.mqtt.MqttManagerTransmitter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * Passes itself as the AppInterface callback to MqttManagerTransmitter, so the manager can request
 * a new password through setNewPassword.
 */
public class TransmitterService extends Service implements AppInterface{

    /**
     * Static, so the inner location class and anonymous receivers and runnables log under the same
     * tag.
     */
    private static String TAG = "transmitter";
    private Context mContext;

    private String baseFolder;
    private String deviceID;
    /**
     * Twelve digits, built in prepareFiles: a four-digit year, then a two-digit month (1-based),
     * day, 24-hour hour and minute.
     */
    private String appStartTimeString;
    private String fileFolder;
    private String appVersion;
    private File dir;
    /**
     * Set in setPassword under the app's internal files directory; the password receiver reads
     * pfile.txt from here.
     */
    private File passDir;
    private File fileExist;

    private BufferedWriter bwExist;

    // location management
    private MyLocationService mLocationManager;

    // battery management
    private BroadcastReceiver myBatteryReceiver;
    /**
     * Stays -1 until the first battery broadcast arrives; status stays 0 until then.
     */
    private int plug = -1;
    private int status;
    /**
     * Holds a fraction from 0 to 1, not a percentage: manageGPSBasedOnBattery compares it with
     * Util.BatteryThreshold on that scale, and createExistMessage multiplies it by 100.
     */
    private double batteryPercentage = -1.0;

    // connectivity management
    private ConnectivityManager mConnManager;
    private BroadcastReceiver mConnReceiver;
    /**
     * Remembers the last seen state, so the connectivity receiver reconnects only on a down-to-up
     * transition and not on every broadcast while connected.
     */
    private boolean flagPreviousConnectivityStatus = false;

    // password management
    private boolean passwordActivityStarted = false;
    /**
     * Sent to PasswordActivity as an extra and incremented after each launch, so the first launch
     * receives 0 and the second 1.
     */
    private int numberOfTimesPasswordEntered = 0;
    private BroadcastReceiver mPasswordReceiver;


    // exist message creation
    private ExistMessageAlarm mExistMessageAlarm;
    private BroadcastReceiver mExistMessageAlarmReceiver;

    // autorestart
    private Runnable mJobRestart;
    private Handler mHandlerRestart;
    
    // uncaught exception handling
    private Thread.UncaughtExceptionHandler defaultUEH;
    private TransmitterExceptionHandler transmitterUEH;

    // latest location related
    private Location latestLocation = null;
    /**
     * Starts at service creation time, so the GPS check allows one full Util.MaxTimeWithoutGPS
     * before the first fix; afterwards it holds the provider time of the last accurate fix.
     */
    private Long lastUpdateTime = System.currentTimeMillis();
    private Runnable mJobCheckGPS;
    private Handler mHandlerCheckGPS;

    // credit cruncher
    private double cumulativeDistance		= 0.0;
    private Long	 cumulativeTime		    = 0L;
    
    // message queues
    private ConcurrentLinkedQueue<Location> locationQueue   = new ConcurrentLinkedQueue<Location>();
    private ConcurrentLinkedQueue<byte[]>   existMessageQueue   = new ConcurrentLinkedQueue<byte[]>();
    private Runnable mJobClearQueues;
    private Handler mHandlerClearQueues;
    
    // network connectivity
    private MqttManagerTransmitter      mqttManager   =   null;

    /**
     * Built at the end of initialization, after prepareUEH has opened crashData, which it
     * receives.
     */
    private MqttCrashSender crashSender;

	private CrashDataSource crashData;

	private ANRWatchDog mANRWatchDog;
    
	
	/*
	 * constructor
	 */
    public TransmitterService() {
        // The alarm helper is created here, so it already exists when
        // prepareExistMessageGeneration sets the alarm and when onDestroy cancels it.
        super();
        mExistMessageAlarm = new ExistMessageAlarm();
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	Log.d(TAG, "In Service onCreate");
    	// Order matters here. initialization sets mContext, deviceID and baseFolder.
    	// mqttInitialization(null) then only builds the MQTT manager without connecting.
    	// setPassword connects with a stored password or asks the user for one.
    	this.initialization();
        this.mqttInitialization(null);
        this.setPassword();

		Log.d(TAG, "Initializing the LocationService");
    	// GPS starts unconditionally here; the battery receiver may stop it later when the charge
    	// is below the threshold.
    	mLocationManager = new MyLocationService(mContext);
		mLocationManager.startGPS();

    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.umbrella)
			    				.setWhen(System.currentTimeMillis()).setContentTitle("VIA Transmitter Active")
			    				.setContentText("VIA Transmitter Active").setAutoCancel(false).setOngoing(true);

    	Notification notif = builder.build();
        // Notification id 1, marked ongoing, keeps the service in the foreground for as long as it
        // runs.
        startForeground(1, notif);

    	mANRWatchDog = new ANRWatchDog();
    	// Interrupted first thing in onDestroy.
    	mANRWatchDog.start();
    }

    /**
     * Sets up everything except MQTT and GPS. The prepare calls depend on each other's fields:
     * mConnManager is used by the clearing job and by createExistMessage, deviceID by
     * prepareFiles, crashData (from prepareUEH) by the crash sender built below, and
     * mHandlerCheckGPS by manageGPSBasedOnBattery.
     */
    private void initialization() {
        mContext = getApplicationContext();

        PackageInfo pInfo = null;
        try {
            // Looks up this app's own package to read its versionName, which is logged and later
            // passed into exist messages and the exception handler.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        appVersion = pInfo.versionName;
        Log.d(TAG, "Version of the app: " + appVersion);

        // The hardware serial serves as the device identity: it is the MQTT user name, part of the
        // output folder and file names, and a field of every location and exist message.
        deviceID =  Build.SERIAL;
        Log.d(TAG, "Device id: " + deviceID);
    	
        this.prepareConnectivity();
        this.prepareBattery();
        this.prepareFiles();
        this.prepareExistMessageGeneration();
        this.prepareMessageQueueClearing();
        this.preparePassword();
        this.prepareUEH();
        this.prepareGPSCheck();
        this.prepareRestart();

        String agency = mContext.getString(R.string.agencyName);
        // The agency name from resources goes with every crash report the sender builds.
        crashSender = new MqttCrashSender(crashData, agency, deviceID);

    }
    
    /**
     * Setting up the periodic restart
     */
    private void prepareRestart() {

        // Schedules a launch of the Transmitter activity five seconds ahead on the wall clock
        // through AlarmManager, then ends the whole process with System.exit(0), so the relaunch
        // depends entirely on that alarm.
        mJobRestart = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Periodic Restart");
                PendingIntent myActivity = PendingIntent.getActivity(mContext, 0,
                        new Intent(mContext, Transmitter.class), PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

                alarmManager.set(AlarmManager.RTC,
                        System.currentTimeMillis() + 5000, myActivity);
                System.exit(0);
            }
        };

        mHandlerRestart = new Handler();
        // Posted only once: when it fires, the process exits, so it never needs to be re-posted.
        mHandlerRestart.postDelayed(mJobRestart, Util.RestartPeriod);
    }
    
    /**
     * Prepare the Uncaught Exception Handler for the entire application
     */
    private void prepareUEH() {
        // The previous default handler is kept and handed to TransmitterExceptionHandler together
        // with the crash database.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // initialize the CrashDataSource class, which provides us write/read access to the db
        crashData = new CrashDataSource(mContext);
        // The database stays open for the life of the process; the queue-clearing task sends crash
        // records only while isOpen() is true.
        crashData.open();
        transmitterUEH = new TransmitterExceptionHandler(mContext, crashData, defaultUEH, appVersion);
        // Applies to every thread in the process that has no handler of its own, including the
        // pool threads.
        Thread.setDefaultUncaughtExceptionHandler(transmitterUEH);
    }
    
    /**
     * Registering for connectivity change
     */
    private void prepareConnectivity() {
        mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo n = mConnManager.getActiveNetworkInfo();
        // The state at registration time is recorded, so the first broadcast does not count as a
        // reconnection when the network was already up.
        flagPreviousConnectivityStatus = n != null && n.isConnected() && n.isAvailable();
    	
    	mConnReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "in onReceive");
                Log.d(TAG, "previousConnectivityStatus = "+ flagPreviousConnectivityStatus);

                NetworkInfo n = mConnManager.getActiveNetworkInfo();
                boolean currentConnectivityStatus = n != null && n.isConnected() && n.isAvailable();
                Log.d(TAG, "currentConnectivityStatus = "+ currentConnectivityStatus);

                // A down state always disconnects MQTT. An up state reconnects only if the
                // previous state was down. So a sequence up, up, down, up gives one disconnect and
                // one createConnection, not two connection attempts.
                if (!currentConnectivityStatus) {
                    flagPreviousConnectivityStatus = false;
                    Log.d(TAG, "connection is down");
                    if (mqttManager != null) {
                        Log.d(TAG, "disconnecting mqttManager");
                        mqttManager.disconnect();
                    }
                }
                if (currentConnectivityStatus && !flagPreviousConnectivityStatus) {
                    flagPreviousConnectivityStatus = true;
                    Log.d(TAG, "connection is back on");
                    if (mqttManager != null) {
                        Log.d(TAG, "attempting to reconnect mqttManager");
                        mqttManager.createConnection(0);
                    }
                }
            }
		};
			
		registerReceiver(mConnReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    /**
     * Registering the battery management
     */
    private void prepareBattery() {
    	myBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	Log.d(TAG, "Battery status change");
                // Each ACTION_BATTERY_CHANGED intent carries the full battery state, so all fields
                // are overwritten each time rather than updated in steps.
                status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);            	
            	int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Produces a fraction, for example level 45 and scale 100 give 0.45.
                batteryPercentage = (double) level / scale;
                // Every battery broadcast re-evaluates GPS, so crossing the threshold in either
                // direction takes effect at the next broadcast.
                manageGPSBasedOnBattery();
            }		
        };
        
        registerReceiver(myBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
    
    /**
     * Start and stop the GPS data depending on the available battery power
     */
    private void manageGPSBasedOnBattery() {
        // Above the threshold this leaves airplane mode, starts GPS and recreates the staleness
        // check if it was stopped; at or below it, it enters airplane mode, stops GPS and cancels
        // the check.
        if (batteryPercentage > Util.BatteryThreshold) {
            Util.setAirplaneMode(mContext, false);
            mLocationManager.startGPS();
            // a check that is already running keeps its period
            if (mJobCheckGPS == null) prepareGPSCheck();
        } else {
            Util.setAirplaneMode(mContext, true);
            mLocationManager.stopGPS();
            mHandlerCheckGPS.removeCallbacksAndMessages(null);
            // Clearing the job reference lets the next above-threshold broadcast know it must call
            // prepareGPSCheck again.
            mJobCheckGPS = null;
        }
    }
    
    /**
     * Start receiving alarms for exist message creation
     */
    private void prepareExistMessageGeneration() {
    	// Handles the "exist_message" broadcast; the receiver is registered before setAlarm is
    	// called.
    	mExistMessageAlarmReceiver = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "ExistMessageAlarm intent received");
    	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
    	        // A partial wake lock keeps the CPU running while the message is built and
    	        // written. Exceptions are caught so that the release below still runs.
    	        wl.acquire();
    	        try {
    	        	createExistMessage();
    	        } catch (Exception e) {
    	        	Log.e(TAG, "Error in the creation of the ExistMessage.", e);
    	        }
    	        wl.release();
    	    }
    	};
    	registerReceiver(mExistMessageAlarmReceiver, new IntentFilter("exist_message"));
    	mExistMessageAlarm.setAlarm(mContext);
    }

    /**
     * Reconnect with the newly entered password once the password activity reports it
     */
    private void preparePassword() {
        mPasswordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Password entered intent received");

                File pFile = new File(passDir, "pfile.txt");
                String password;
                // The "\\Z" delimiter makes next() return the whole file as one token. An empty or
                // missing file therefore lands in the catch, and the password screen opens again.
                try (Scanner scanner = new Scanner(pFile)) {
                    password = scanner.useDelimiter("\\Z").next();
                    passwordActivityStarted = false;
                    // Replaces the connect options with the new password and, because the password
                    // is non-null, starts a connection.
                    mqttInitialization(password);

                } catch (FileNotFoundException | NoSuchElementException e) {
                    // no readable password file, ask for the password again
                    startPasswordActivity();
                }
            }
        };
        registerReceiver(mPasswordReceiver, new IntentFilter("com.pelvevan.transmitter.passwordentered"));
    }
    
    /**
     * Opens an append-mode writer on the Exist text file inside a per-start folder on external
     * storage, named like device-<serial>-<twelve-digit time>. Two starts within the same minute
     * share the folder and file and append to it. If opening fails, bwExist stays null, and
     * createExistMessage then only queues.
     */
    public void prepareFiles() {
        baseFolder	= mContext.getString(R.string.baseFolder);        
        appStartTimeString	=	new String();
        appStartTimeString  +=  String.format("%04d", Calendar.getInstance().get(Calendar.YEAR));
        appStartTimeString  +=  String.format("%02d", Calendar.getInstance().get(Calendar.MONTH) + 1);
        appStartTimeString  +=  String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        appStartTimeString  +=  String.format("%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        appStartTimeString  +=  String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE));
        fileFolder          =   "device" + "-" + deviceID + "-" + appStartTimeString;
        
        dir	=	new File(Environment.getExternalStorageDirectory(), baseFolder+"/"+fileFolder);
		if (!dir.exists()){
			dir.mkdirs();
            Log.d(TAG, "folder " + dir.getName() + " created");
		}
		
		fileExist	=	new File(dir, "Exist-" + deviceID + "-" + appStartTimeString + ".txt");

		try {
            // Both branches open the writer in append mode; the exists check only decides whether
            // an empty file is created first.
            if (!fileExist.exists()) {
            	fileExist.createNewFile();
            	Log.d(TAG, "new file Exist.txt created");
                bwExist = new BufferedWriter(new FileWriter(fileExist, true));

            } else {
                bwExist = new BufferedWriter(new FileWriter(fileExist,true));
            }
            
		} catch	(IOException e)	{
			Log.e(TAG,"Error in writing one of the log files",e);	
		}
    }
    
    /**
     * Every call builds fresh options: a 10-second connect timeout, the device serial as user
     * name, and the password only when one is given. Host, port, SSL flag and certificates from
     * Util are fixed at the first call, when the manager is created with this service as its
     * callback.
     */
    public void mqttInitialization(String password) {

        MqttConnectOptions conOpt = new MqttConnectOptions();
        int connectionTimeout     = 10;
		
        conOpt.setConnectionTimeout(connectionTimeout);

        conOpt.setUserName(deviceID);
        if (password != null) {
            conOpt.setPassword(password.toCharArray());
        }

        if (mqttManager == null) {

            mqttManager = new MqttManagerTransmitter(mContext, this,
                deviceID,
                Util.HOSTNAME, Util.PORT, Util.SSL, conOpt,
                Util.remoteCert, Util.clientCert, Util.clientKey);

        } else {
            mqttManager.setConnectOptions(conOpt);
        }

        // A null password never triggers a connection, so the call from onCreate only prepares the
        // manager.
        if (password != null) {
            mqttManager.createConnection(0);
        }
    }

    private void setPassword() {
        // Uses baseFolder, so it must run after prepareFiles; the folder lives in internal
        // storage, unlike the Exist log.
        passDir = new File(mContext.getFilesDir(), baseFolder+"/passFolder");
        if (!passDir.exists()) {
            passDir.mkdirs();
            Log.d(TAG, "folder " + passDir.getName() + " created");
        }

        File pFile = new File(passDir, "pfile.txt");
        String password;

        // Any failure to read a password opens the password screen, including a missing or empty
        // file; a successful read connects at once.
        try (Scanner scanner = new Scanner(pFile)) {
            password = scanner.useDelimiter("\\Z").next();
            mqttInitialization(password);
        } catch (Exception e) {
            // no stored password, ask the user for one
            startPasswordActivity();
        }
    }

    private void startPasswordActivity() {
        passwordActivityStarted = true;

        Intent i = new Intent(this,PasswordActivity.class);
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("numberOfTimesPasswordEntered", numberOfTimesPasswordEntered);
        numberOfTimesPasswordEntered++;
        getApplication().startActivity(i);
    }
     
	/**
	 * The starting point of the service
	 */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d(TAG, "Transmitter Service started");

		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is not used.
		return Service.START_STICKY;
    }

	@Override
	public void onDestroy() {
		// Tears down in roughly the reverse order of setup: timers first, then GPS, receivers, the
		// alarm, the Exist file and finally the MQTT connection.
		mANRWatchDog.interrupt();
		super.onDestroy();
		mHandlerRestart.removeCallbacksAndMessages(null);
		mHandlerClearQueues.removeCallbacksAndMessages(null);
		mHandlerCheckGPS.removeCallbacksAndMessages(null);
		mLocationManager.stopGPS();
		// Airplane mode is always switched off here, so stopping the service does not leave the
		// device in airplane mode set for low battery.
		Util.setAirplaneMode(mContext, false);
		unregisterReceiver(mConnReceiver);
		unregisterReceiver(myBatteryReceiver);
        unregisterReceiver(mPasswordReceiver);
		// The alarm is cancelled before its receiver is unregistered.
		mExistMessageAlarm.cancelAlarm(mContext);
		unregisterReceiver(mExistMessageAlarmReceiver);
		if (bwExist != null) {
			try {
				bwExist.close();
				Log.d(TAG, "Exist.txt closed");
			} catch (IOException e) {
				Log.e(TAG, "Error in closing the file",e);
			}
		}
		mqttManager.disconnect();


		Log.d(TAG, "Service destroyed");
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound, only started.
		return null;
	}

    /*
     * Set up the Runnable and Handler for clearing the
     * internal queues
     */
    private void prepareMessageQueueClearing() {
    	// The job runs on the main thread every Util.ClearQueuesPeriod and always re-posts itself.
    	// With the network up and MQTT connected, it hands the sending to the pool. With the
    	// network up but MQTT disconnected, it tries to reconnect. With the network down, it only
    	// waits for the next run.
    	mHandlerClearQueues = new Handler();    	 

    	mJobClearQueues = new Runnable() {
    	    @Override
    	    public void run(){
    	        Log.d(TAG, "Trying to clear message queues");
    	        NetworkInfo n = mConnManager.getActiveNetworkInfo();
    	        if (n != null && n.isConnected() && n.isAvailable() 
    	        		&& mqttManager != null 
    	        		&& mqttManager.isConnected()) {

                    // Sending runs on a pool thread so that MQTT calls do not block the main
                    // thread; each run submits one task.
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            clearLocationQueue();
                            clearExistQueue();

                            if (crashData.isOpen()) {
                                // Unsent crash records are queued with the current time, but only
                                // while the crash database is still open.
                                crashSender.queueUnsent(mqttManager, System.currentTimeMillis());
                            }
                            mqttManager.clearUnsentMessages();
                        }
                    });
    	        } else if (n != null && n.isConnected() && n.isAvailable()
                        && mqttManager != null && !mqttManager.isConnected()) {

                    mqttManager.createConnection(0);
                }
    	        mHandlerClearQueues.postDelayed(mJobClearQueues, Util.ClearQueuesPeriod);
    	    }
    	};
    	mHandlerClearQueues.postDelayed(mJobClearQueues, Util.ClearQueuesPeriod);
    }
    
    
    /**
     * Removes callbacks on any previous handler before making a new one, so at most one check loop
     * exists. Each run re-posts itself after Util.MaxTimeWithoutGPS.
     */
    private void prepareGPSCheck() {

    	if (mHandlerCheckGPS != null) {
    		mHandlerCheckGPS.removeCallbacksAndMessages(null);
    	}
    	mHandlerCheckGPS = new Handler();    	 

    	mJobCheckGPS = new Runnable() {
    	    @Override
    	    public void run(){
    	        Log.d(TAG, "Checking if GPS data is old.");

    	        // Compares the wall clock with the provider time of the last accurate fix. If the
    	        // last fix was at T, the first check after T + Util.MaxTimeWithoutGPS resets GPS.
    	        if (System.currentTimeMillis() - lastUpdateTime > Util.MaxTimeWithoutGPS) {
                    Log.d(TAG, "GPS Issue: inactive for more than " + Util.MaxTimeWithoutGPS + " seconds, current time: " +
                            System.currentTimeMillis() + ", last time: " + String.valueOf(lastUpdateTime));
                    Log.d(TAG, "resetting GPS");
                    resetGPS();
                }

                mHandlerCheckGPS.postDelayed(mJobCheckGPS, Util.MaxTimeWithoutGPS);
    	    }
    	};
    	// periodically check if GPS is to be reset
    	mHandlerCheckGPS.postDelayed(mJobCheckGPS, Util.MaxTimeWithoutGPS);
    }
    
    /**
     * Clear the Location queue
     */
    private void clearLocationQueue() {

    	// Sends at most Util.NPerSend locations per run; the rest wait for later runs.
    	Log.d(TAG, locationQueue.size() + " messages in location queue");
    	
    	// trim
    	while (locationQueue.size() >= Util.MAXIMUM_RAWLOC_QUEUE_SIZE) locationQueue.poll(); 
    	
    	// send
    	for(int i=0;i<Util.NPerSend;i++) {
	    	Location location =	locationQueue.poll();
	    	if	(location == null) break;
	    	// Each Location is encoded together with the device serial and sent on the
	    	// raw-location topic from resources.
	    	byte[]	byteMessage	=	Util.Location2ByteArray(deviceID,location);
	    	mqttManager.sendMessage(byteMessage,mContext.getString(R.string.rawLocTopicString)); 
    	}
    	
    }
    
    /**
     * Clear the Exist queue
     */
    private void clearExistQueue() {
    	// Trims and sends like clearLocationQueue: oldest entries are dropped first, and at most
    	// Util.NPerSend messages go out per run.
    	Log.d(TAG, existMessageQueue.size() + " messages in exist queue");
    	
    	// trim
    	while (existMessageQueue.size() >= Util.MAXIMUM_EXIST_QUEUE_SIZE) existMessageQueue.poll();
    	// send
    	for(int i=0;i<Util.NPerSend;i++) {
    		byte[] existMessage = existMessageQueue.poll();
    		if (existMessage == null) break;
    		// Each message is passed with the current time to Util.changeExistSentTime, and the
    		// returned bytes are sent; the queued bytes are not modified in place.
    		byte[] newMessage = Util.changeExistSentTime(existMessage, System.currentTimeMillis());
    		mqttManager.sendMessage(newMessage, mContext.getString(R.string.existTopicString));
    	}   	
    }
    
    /*
     * AppInterface stuff
     */

    @Override
    public void setNewPassword() {
        // Called through AppInterface by the MQTT manager; the flag stops repeated requests from
        // stacking password screens.
        if (!passwordActivityStarted) startPasswordActivity();
    }

    @Override
    public void setRouteId(String route_id) {
        // nothing to do
    } 
    
    @Override
    public void connectSuccess() {
    	// nothing to do
    }  
    
    /**
     * Builds one status message from the latest battery, connectivity and location state, then
     * logs it to the Exist file and queues its bytes for sending.
     */
    private void createExistMessage() {
        Log.d(TAG, "On createExistMessage().");

        Long time = System.currentTimeMillis();
        // Set to 1 when an active network is both connected and available, otherwise 0.
        int communication = 0;

	    NetworkInfo n        = mConnManager.getActiveNetworkInfo();	    
	    if (n != null && n.isConnected() && n.isAvailable()) {
		    communication  = 1;
	    }

        InternalMessages.ExistMessage.Builder messageBuilder = InternalMessages.ExistMessage.newBuilder()
                .setDeviceId(deviceID)
                .setTime(time)
                .setBatteryLevel(batteryPercentage*100)
                .setBatteryStatus(status)
                .setBatteryPlugged(plug)
                .setAppVersion(appVersion)
                .setCommunication(communication);

        // GPS time and coordinates are included only after the first accurate fix has been seen.
        if (latestLocation != null) {
            messageBuilder.setLastGpsTime(latestLocation.getTime())
                    .setLatitude(latestLocation.getLatitude())
                    .setLongitude(latestLocation.getLongitude());
        }

        InternalMessages.ExistMessage message = messageBuilder.build();

        byte[] existMessage = message.toByteArray();

        // without an open Exist file the message is still queued
        if (bwExist != null) {
            try {
                Log.d(TAG, "Writing to the exist file");
                // The readable text form goes to the file and is flushed at once, so each record
                // reaches the file before the next alarm.
                bwExist.write(message.toString() + "\n");
                bwExist.flush();
            } catch (IOException e) {
                Log.e(TAG, "Error in writing to the Exist file", e);
            }
        }

        // The message is queued even when writing the file fails or the file was never opened.
        existMessageQueue.add(existMessage);
    }
    
    /**
     * The onLocationUpdate used for checking the VIA Condition
     */
    private class MyLocationService extends LocationServiceWrapper {
    	
    	private MyLocationService(Context context) {
    		super(context);
            Log.d(TAG, "MyLocationService initialized.");
    	}
    	
    	@Override
    	public  void onLocationChangedWrap(Location location) {  

            Log.d(TAG, "New raw location received from provider " + location.getProvider() + " with accuracy " + location.getAccuracy());

    		if (location.getAccuracy() < Util.MaxAccuracy) {
                lastUpdateTime = location.getTime();
    		    if (latestLocation == null) {
                    // the first accurate location is always queued
                    Log.d(TAG, "Sending first location message");
                    locationQueue.add(location);
    		    } else {
                    // Trapezoidal estimate: with speeds of 10 and 14 m/s, 2000 ms apart, the
                    // distance grows by (10+14)/2/1000*2000 = 24 m, and the time by 2000 ms.
                    cumulativeTime += location.getTime() - latestLocation.getTime();
                    cumulativeDistance += (latestLocation.getSpeed() + location.getSpeed()) / 2 / 1e3 * (location.getTime() - latestLocation.getTime());
                    // The product is negative only when one speed is above Util.SpeedThreshold and
                    // the other below it. A speed exactly at the threshold gives zero and does not
                    // count as a crossing. In that case both fixes are queued and the accumulators
                    // are not reset.
                    if ((latestLocation.getSpeed() - Util.SpeedThreshold) * (location.getSpeed() - Util.SpeedThreshold) < 0) {
                        //Sign change indicates the car passed through 1.2 m/s
                        Log.d(TAG, "Sending event-candidate location messages");
                        Log.d(TAG, "Prev V: " + latestLocation.getSpeed() + "; Current V: " + location.getSpeed());
                        locationQueue.add(latestLocation);
                        locationQueue.add(location);
                    } else if (cumulativeTime > Util.TimeThreshold || cumulativeDistance > Util.DistanceThreshold) {
                        Log.d(TAG, "Sending location message");
                        locationQueue.add(location);
                        cumulativeTime = 0L;
                        cumulativeDistance = 0.0;
                    }
                    Log.d(TAG, "cum dist: " + cumulativeDistance);
                    Log.d(TAG, "cum time: " + cumulativeTime/1000.0);
                }
                // Every accurate fix becomes the reference for the next one, whether or not it was
                // queued.
                latestLocation = location;
    		}
    	}
    }

    /**
     * Stops GPS and schedules a restart after Util.ResetGPSTime on the main thread. While a
     * restart is pending, further calls do nothing, so overlapping checks cannot stop GPS twice.
     */
    public void resetGPS() {
        Log.d(TAG, "Resetting the GPS Listener");
        try {
            if (!resetGPSFlag) {
                synchronized (resetGPSFlag) {
                    resetGPSFlag = true;
                    mLocationManager.stopGPS();

                    Handler wakeHandler = new Handler();
                    wakeHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLocationManager.startGPS();
                            resetGPSFlag = false;
                        }
                    }, Util.ResetGPSTime);
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "Error while resetting the GPS", e);
        }
    }
    
    /**
     * Executor used to clear the message queues off the main thread.
     */
    private static ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * Just a flag to make sure that there is only one thread running resetGPS();
     */
    public static Boolean resetGPSFlag = false;
    
 
}
