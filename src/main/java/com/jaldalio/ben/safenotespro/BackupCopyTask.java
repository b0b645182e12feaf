/*
 * Copies the notes database file into the backup directory on a background thread and reports
 * whether it worked. doInBackground runs copyDatabase, which may publish a "showProgress" update.
 * onProgressUpdate turns that update into a modal dialog on the UI thread. onPostExecute dismisses
 * the dialog and passes the result to the listener's onSyncComplete.
 */
package com.jaldalio.ben.safenotespro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BackupCopyTask extends AsyncTask<Object, String, Boolean> 
{
	ProgressDialog progressDialog;
	Activity activity;
	boolean silent = false;
	
	 /**
	  * Static, so copies from every instance of this task run one at a time.
	  */
	 static final Object[] LOCK = new Object[0];
	 
	 SyncListener listener;
	 
	  /**
	   * Both fields are cast from params[0], so the first argument must be an Activity that also
	   * implements SyncListener. Any exception, including a failed cast, makes this return false.
	   */
	  protected Boolean copyDatabase(Object... params)
	  {		
		try
		{
			if (params != null && params.length > 0)
			{
				activity = (Activity)params[0];
				listener = (SyncListener)params[0];
			}
			
			// A second argument whose text is "true", in any letter case, suppresses the progress
			// dialog.
			if (params != null && params.length > 1)
				silent = params[1].toString().equalsIgnoreCase("TRUE");
			
			if (!silent)
				publishProgress("showProgress");
			
			String filesDir = NoteDatabase.getFilesDirectory();
			String backupDir = NoteDatabase.getBackupDirectory();
			if (!filesDir.endsWith("/"))
				filesDir += "/";
			if (!backupDir.endsWith("/"))
				backupDir += "/";
	    	File safenotesfile = new File(filesDir, "safenotesv3.db");
	    	File backupfile = new File(backupDir, "safenotesbackup.db");
	    	
			// Any old backup is removed before copying, so a failed copy leaves no backup at all.
			if (backupfile.exists())
				backupfile.delete();
			synchronized (LOCK)
			{
				// A failure while opening or copying deletes the partial backup file and returns
				// false.
				try (InputStream in = new FileInputStream(safenotesfile);
	    			OutputStream out = new FileOutputStream(backupfile))
				{
	    			byte[] buf = new byte[1024];
	    			int len;
	    		    // Data moves in 1024-byte chunks; read returns -1 at the end of the stream,
	    		    // which ends the loop.
	    		    while ((len = in.read(buf)) > 0) {
	    		        out.write(buf, 0, len);
	    		    }
				} catch (Exception ex) { if (backupfile.exists()) backupfile.delete(); return false; }	
			}
		} catch (Exception ex)
		{
			return false;
		}
		return true;
	  }
	  
	 protected void finishCopy(Boolean copySuccessful)
	 {
		 // Dismiss errors are ignored so that the listener is still told the result.
		 try
		 {
			  if (progressDialog != null && progressDialog.isShowing())
				  progressDialog.dismiss();
		 } catch (Exception ex) { }
		 listener.onSyncComplete(copySuccessful);
	 }
	 
	 protected void showProgressDialog(String... params)
	 {
		try
		{
			// Only the "showProgress" update opens the dialog, which is indeterminate and cannot
			// be cancelled.
			if (params[0].toString().equalsIgnoreCase("showProgress"))
				progressDialog = ProgressDialog.show(activity, "Preparing Database", "Please wait while the database is prepared for emailing.", true, false);
		} catch (Exception ex) {}
	 }	  
	 
	 @Override
     protected Boolean doInBackground(Object... params) 
     {
      return copyDatabase(params);
     }
	 
     @Override
     protected void onProgressUpdate(String... values) 
     {
    	 showProgressDialog(values);
     }

	 @Override
     protected void onPostExecute(Boolean result) 
     {
		 finishCopy(result);
     }

	
}
