/*
 * On an uncaught exception it records the stack trace and this process's recent logcat lines in
 * the crash store, prunes old sent crashes, closes the store, then schedules a relaunch of
 * Transmitter and exits the process. The crash store is closed here, so the handler is meant to
 * run once per process.
 */
package com.pelvevan.transmitter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelvevan.crash_logging.CrashDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** 
 * Class: TransmitterExceptionHandler
 * 
 * This class catches exceptions leading to a crash, stores the stack trace
 * and the related logcat output in the crash database, and restarts the
 * transmitter activity.
 *
 */

public class TransmitterExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Context context;
	private Thread.UncaughtExceptionHandler defaultUEH;
	private CrashDataSource crashData;
	private String appVersion;
	
	private static String TAG = "TransmitterExceptionHandler";
	
	 /*
     * Constructor
     * context The application context.
     * crashData The crash datasource.
     * defaultUEH The previous UEH.
     */
    public TransmitterExceptionHandler(Context context, CrashDataSource crashData, 
    									Thread.UncaughtExceptionHandler defaultUEH,
    									String appVersion) {

        this.context = context;
        this.crashData = crashData;
        this.defaultUEH = defaultUEH;
        this.appVersion = appVersion;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        /* 
         * record crash info in database
         */
    	Long timeStart = System.currentTimeMillis();
    	Log.d(TAG, "time of crash = " + timeStart);
    	
        // get stack trace
    	String stackTrace = Log.getStackTraceString(ex);
    	Log.d(TAG, stackTrace);
    	
        // Retrieve the log logData from logcat using a bit of a hack
    	StringBuilder logcat = new StringBuilder();
    	try {
    		int pid = android.os.Process.myPid();
    		// exec runs no shell, so "|", "grep" and the pid reach logcat as plain arguments; the
    		// pid filter is applied by the loop below. "-t 1000" limits output to the last 1000
    		// lines.
    		String command[] = {"logcat", "-v", "time", "-t", "1000", "|", "grep", ""+pid};
    		Process p = Runtime.getRuntime().exec(command);
    		
    		 
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			try
			{
			    // The match tests whether the pid's digits appear anywhere in a line, so with pid
			    // 123 a line mentioning 1234 or a timestamp containing 123 is kept too.
			    while ((line = reader.readLine()) != null) {
			        // keep only lines that mention this process id
			        if (line.matches("^.*"+pid+".*$")) {
				        logcat.append(line);
				        logcat.append("\n");
			        }
			    }
			} catch (IOException ex2) {
				Log.e(TAG, "can't read logcat data", ex2);
			}
			finally {
				if (p != null) {
					try {
						// exitValue throws IllegalThreadStateException while logcat is still
						// running, and only then is the process destroyed.
						p.exitValue();
					} catch (IllegalThreadStateException ex2) {
						p.destroy();
					}
				}
			}
    	} catch (IOException ex3) {
    		Log.e(TAG, "can't run process", ex3);
    		
    	}
    		
        // open the crash table and insert data
    	String logString = logcat.toString();
        // The row is saved with the crash start time, the device serial from Build.SERIAL, an
        // empty string field and the version given to the constructor.
        crashData.createUnsentCrash(timeStart, stackTrace, logString, 
        							Build.SERIAL, "", this.appVersion);
        
    	// remove sent crashes that are over a week old from the data base
        Long removeBefore = System.currentTimeMillis() - 7*24*60*60*1000; // remove entries more than one week old
        // Seven days is 7*24*60*60*1000 = 604,800,000 ms, which fits in an int before being
        // subtracted from the current time.
        crashData.cleanOldSentCrashes(removeBefore);
        
        // close the crash database
        crashData.close();
        
        Long timeFinish = System.currentTimeMillis();
        Log.d(TAG, "error handling took " + (timeFinish - timeStart) + " ms");

        /* 
         * restart the app 
         */
        Log.d(TAG, "UEH Restart");

        // FLAG_ONE_SHOT lets the pending intent be used once, for this single relaunch.
        PendingIntent myActivity = PendingIntent.getActivity(context, 0, new Intent(context, Transmitter.class), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake the device, so the relaunch happens 5000 ms later or at the
        // next wake after that.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, myActivity);
        // The alarm must be set before this, since exit ends the process and no later statement
        // runs.
        System.exit(2);
        
        // pass the exception on to the previous handler
        defaultUEH.uncaughtException(thread, ex);
        

    }
}
