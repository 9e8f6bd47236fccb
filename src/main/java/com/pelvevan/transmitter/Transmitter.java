/*
 * Launcher activity that shows its layout and starts TransmitterService on every creation;
 * starting a running service only delivers another start command. It is also the activity the
 * crash handler schedules to relaunch the app.
 */
package com.pelvevan.transmitter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

public class Transmitter extends Activity {

	private static String TAG = "transmitter";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transmitter);

		// start the transmitter service
		Log.d(TAG, "Before starting Transmitter Service");
		this.startService(new Intent(this, TransmitterService.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.transmitter, menu);
		return true;
	}

}
