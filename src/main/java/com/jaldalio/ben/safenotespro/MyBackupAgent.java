/*
 * Backs up and restores the SETTINGS shared preferences and the safenotesv3.db file through two
 * helpers registered in onCreate. A backup runs only when UseGoogleCloud is "true" or BackupType
 * is 1 or 3, and then stores a formatted LastBackupDate in SETTINGS. A restore always runs. Both
 * operations hold LOCK while the helpers copy data.
 */
package com.jaldalio.ben.safenotespro;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class MyBackupAgent extends BackupAgentHelper {
	/**
	 * A static zero-length array used only as a monitor; package code that synchronizes on the
	 * same object is kept out while helpers read or write the files.
	 */
	static final Object[] LOCK = new Object[0];
	
	public static String currentTimestamp()
	{
		Date currentDate = new Date( java.lang.System.currentTimeMillis() );
		// Uses the default locale's date-time format, so the stored LastBackupDate text differs
		// between locales.
		DateFormat df = DateFormat.getDateTimeInstance();
		return df.format(currentDate);
	}
	
	public String getPref(String prefName, String defaultValue)
	{
		SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
		return prefs.getString(prefName, defaultValue);		
	}
	
	public void putPref(String prefName, String value)
	{
		SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
		SharedPreferences.Editor toPut = prefs.edit();
		toPut.putString(prefName, value);
		toPut.apply();
	}
	
    @Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
    		ParcelFileDescriptor newState) throws IOException {
    	Log.i("BACKUP", "Backup started");
    	//Determine if we should perform a backup
    	Boolean googleCloudBackup = getPref("UseGoogleCloud","false").toLowerCase().trim().equals("true");
    	// A BackupType that is not an integer makes Integer.valueOf throw NumberFormatException,
    	// and the backup stops before any data is written.
    	int internalBackupType = Integer.valueOf(getPref("BackupType", "0").trim());
    	if(googleCloudBackup || internalBackupType == 1 || internalBackupType == 3)
    	{
	        synchronized (LOCK) {
	        	super.onBackup(oldState, data, newState);	            
	        }
	        
			//Store the current date/time in the preference
	    	putPref("LastBackupDate", currentTimestamp());
    	}
    	Log.i("BACKUP", "Backup ended");
    }

    @Override
    public void onCreate() {
        BackupHelper prefs =
                new SharedPreferencesBackupHelper(this, "SETTINGS");
	    BackupHelper noteData =  new FileBackupHelper(this, "safenotesv3.db");
        // The keys "prefs" and "notedata" identify each helper's data in a backup, so restore
        // needs the same keys to route data back.
        addHelper("prefs", prefs);
        addHelper("notedata", noteData);
    }
    
    @Override
	public void onRestore(BackupDataInput data, int appVersionCode,
    		ParcelFileDescriptor newState) throws IOException {
    	Log.i("BACKUP", "Restore started");
        synchronized (LOCK) {
            super.onRestore(data, appVersionCode, newState);
        }
    	Log.i("BACKUP", "Restore ended");
    }
}
