/*
 * Prompts for a password in a dialog, saves it to a file in app storage when it differs from the
 * saved one, then broadcasts "com.pelvevan.transmitter.passwordentered" and closes. The launching
 * intent's attempt count chooses the prompt text. Saving runs only from the Ok button, after
 * onCreate has set baseFolder, which the file path needs.
 */
package com.pelvevan.transmitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class PasswordActivity extends Activity
{
	//Private variables
	private String 	baseFolder = ""; //name of the baseFolder
	private Context mContext;
	private static String TAG = "PasswordActivity";
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mContext = getApplicationContext();
		
		// The count defaults to 0 when the extra is absent, so a plain launch shows the first
		// prompt and any positive count shows the retry message.
		int numberOfTimesPasswordEntered = getIntent().getIntExtra("numberOfTimesPasswordEntered", 0);
		if (numberOfTimesPasswordEntered == 0)
		{
			setPasswordDialog("Please enter password:");
		}
		else
		{
			setPasswordDialog("Bad password. Please re-enter:");
		}
		//read base folder string from resources
		baseFolder = mContext.getString(R.string.baseFolder);
	}

	private void setPasswordDialog(String showText)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		TextView tx = new TextView(this);
		tx.setText(showText);
		layout.addView(tx);
		
		final EditText input = new EditText(this); 
		layout.addView(input);
		
		alert.setView(layout);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int whichButton) 
		    {
		      // The entry is trimmed, so surrounding spaces are never stored.
		      String password = input.getText().toString().trim();
		      storePassword(password);
		      //broadcast password-entered intent to service
		      Intent i = new Intent();
		      // The broadcast is sent after the file is written, so a receiver reading the file
		      // sees the new password.
		      i.setAction("com.pelvevan.transmitter.passwordentered");
		      mContext.sendBroadcast(i);
		      //finish the activity
		      dialog.dismiss();
		      finish();
		    }
		});
		alert.show();
	}
	
	/**
	 * The file is filesDir/baseFolder/passFolder/pfile.txt and is rewritten only when its content
	 * differs from the new password.
	 */
	private void storePassword(String password)
	{
		//first check if this password is the same as the one stored previously
		File passDir = new File(mContext.getFilesDir(), baseFolder + "/" + "passFolder");
		File pFile = new File(passDir, "pfile.txt");
		
		Log.d(TAG, "Storing password");
		try {
			String content = ""; // this is the previous password
			try (Scanner scanner = new Scanner(pFile)) {
				// With the end-of-input delimiter the whole file is read as one token; an empty
				// file has no token and throws.
				content = scanner.useDelimiter("\\Z").next();
			}
			catch (NoSuchElementException e) {
		    	   // An empty file leaves content as "", so any non-empty password is written,
		    	   // while an empty password with an empty file writes nothing.
		    	   Log.d(TAG, "pFile empty!");
		    	   // do nothing, content stays an empty string and will therefore be written over
			}
			Log.d(TAG, "previous password read");
			
			//check if any part of the password is different from the original
			if (!content.equals(password))
			{
				// replace the old password with the new password
				Log.d(TAG, "previous password differs  from current password");
				// Deleting and recreating leaves an empty file, so the appending writer stores
				// exactly the password with no old text.
				pFile.delete();
				try
				{
					pFile.createNewFile();
					BufferedWriter bw = new BufferedWriter(new FileWriter(pFile, true));
					bw.write(password);
					bw.close();
				}
				catch(IOException e)
				{
					Log.e(TAG, "Failed to create or write to password file.", e);
				}
			}
			// if identical, do nothing
		}
		catch (FileNotFoundException e){
			// createNewFile does not create passFolder, so that folder must already exist;
			// otherwise the IOException below is only logged and nothing is saved.
			Log.d(TAG, pFile.getAbsolutePath() + " doesn't exist -- creating");
			//create a new pfile in the folder and save the password
			try
			{
				pFile.createNewFile();
				BufferedWriter bw = new BufferedWriter(new FileWriter(pFile, true));
				bw.write(password);
				bw.close();
			}
			catch(IOException e1)
			{
				Log.e(TAG, "Failed to create or write to password file.", e1);
			}
		}
	}

}
