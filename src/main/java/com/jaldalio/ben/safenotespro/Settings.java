/*
 * Lets the user edit the pin, security question and answer, default note mode, display style,
 * fingerprint use and backup type, and saves them to app settings and the note database. onCreate
 * binds the views. onResume applies the one-minute inactivity timeout, fills the controls from
 * values cached by onPause or from stored settings, and opens the database to read the pin,
 * question and answer. Save writes everything and clears the cache, while Cancel, Back then "No",
 * or Back with nothing changed leave without saving. onPause closes the database and caches
 * unsaved choices in the shared app object for the next resume.
 */
package com.jaldalio.ben.safenotespro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Calendar;

import org.tmatesoft.sqljet.core.SqlJetException;

public class Settings extends Activity
{
	Activity activity;
	NoteDatabase database;
	EditText pinInput;
	EditText questionInput;
	EditText answerInput;
    Button saveButton;
    Button cancelButton;
    ToggleButton defaultNoteModeToggle;
    String pin;
    String question;
    String answer;
    /**
     * These hold the values loaded in onResume as lowercase "true" or "false" strings; onKeyDown
     * compares the controls against them to detect edits.
     */
    String defaultNoteModeState = "false";
    String displayModeState = "false";
    String fingerprintState = "false";
    CheckBox showAllCheck;
    CheckBox showModernCheck;
    CheckBox useFingerprintCheck;
    TextView lastBackupText;
    TextView lastBackupLabel;
    Button backupTypeButton;
    LinearLayout errorMessageLayout;
    ScrollView mainScroll;
    /**
     * Set from app.settingsPaused in onCreate. onPause sets it to "YES", so a Settings opened
     * after any pause restores the cached choices instead of the stored settings.
     */
    Boolean hasSavedState = false;
    /**
     * Backup type loaded in onResume. The button's tag holds the type currently chosen, so the two
     * differ once the user picks another option.
     */
    int backupType = 0;
    /**
     * These match positions in R.array.backup_options, because a chosen item's index is used
     * directly as the type.
     */
    final int backupOptionNone = 0;
    final int backupOptionGoogleCloud = 1;
    final int backupOptionDrive = 2;
    final int backupOptionBoth = 3;
    
    AppClass app;
    boolean skipSavePrompt = false;
    
    
	@Override
	 public void onCreate(Bundle savedInstanceState) 
	 {
		super.onCreate(savedInstanceState);
		
		app = (AppClass)getApplicationContext();
		// The stored UseModern flag picks between the classic and modern layouts and their action
		// bar colours; getActionBar needs API 11.
		if (app.getSetting("UseModern", "false").toLowerCase().equals("false"))
		{
    		setContentView(R.layout.settings);
			if (android.os.Build.VERSION.SDK_INT >= 11)
				getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 0, 0, 0)));
		}
		else
		{
			setContentView(R.layout.settingsmodern); 
			if (android.os.Build.VERSION.SDK_INT >= 11)
				getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 51, 100, 253)));
		}
		activity = this;
		setTitle("Safe Notes Pro " + app.getVersionName()); 
    	
	    pinInput = findViewById(R.id.sPinNumber); 
	    questionInput = findViewById(R.id.sQuestion); 
	    answerInput = findViewById(R.id.sAnswer); 
	    showAllCheck = findViewById(R.id.sShowAll); 
	    showModernCheck = findViewById(R.id.sShowModern); 
	    lastBackupText = findViewById(R.id.lastBackup);
	    lastBackupLabel = findViewById(R.id.lastBuLabel);
	    useFingerprintCheck = findViewById(R.id.sUseFingerPrint); 
	    backupTypeButton = findViewById(R.id.btnBackupType); 
	    backupTypeButton.setOnClickListener(backupTypeListener);
	    defaultNoteModeToggle = findViewById(R.id.defaultNoteMode); 
	    saveButton = findViewById(R.id.sButtonSave);
	    cancelButton = findViewById(R.id.sButtonCancel); 
		errorMessageLayout = findViewById(R.id.settingsErrorMessage);
		mainScroll = findViewById(R.id.settingsMain);

		saveButton.setOnClickListener(saveListener);
	    cancelButton.setOnClickListener(cancelListener);
	    
		if (app.settingsPaused != null)
		hasSavedState = true;
		
		// The fingerprint option stays hidden unless the device runs API 23 or later and reports
		// fingerprint support; any error leaves it hidden.
		useFingerprintCheck.setVisibility(View.GONE);
		 
		 try
		 {
		 	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		 	{
				if (FingerprintCallback.isFingerprintAvailable(activity))
					useFingerprintCheck.setVisibility(View.VISIBLE);
			}
		 } catch (Exception e) { }
	 }
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu)
	 {
		 super.onCreateOptionsMenu(menu);
		 try
		 {
			 MenuInflater inflater = getMenuInflater();
			 inflater.inflate(R.menu.stmenu, menu); 
		 } catch (Exception ex) { }
		 return true;
	 }
	 
	 @Override
	 public void onDestroy()
	 {
		 super.onDestroy();
		 // Closes the database opened in onResume if onPause has not already closed it.
		 if (database != null && database.isDatabaseOpen())
		 	database.closeDatabase();
		 System.gc();
	 }
	 
	@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK
	                && event.getRepeatCount() == 0) {
	        	// When set, Back marks the app locked and closes without comparing fields or
	        	// prompting.
	        	if (skipSavePrompt)
	        	  {
	        		  app.setLocked(true);
	        		  finish();
	        		  return false;
	        	  }
	          
	        	boolean hasChanges = false;
		        // A stored "DUMY" pin compares as an empty field, matching how onResume displays
		        // it.
		        if (!pinInput.getText().toString().equals(pin.equalsIgnoreCase("DUMY") ? "" : pin))
		        	hasChanges = true;
		        if (!questionInput.getText().toString().equals(question))
		        	hasChanges = true;
		        if (!answerInput.getText().toString().equals(answer))
		        	hasChanges = true;
		        if (!defaultNoteModeState.toLowerCase().equals(Boolean.toString(defaultNoteModeToggle.isChecked()).toLowerCase()))
		        	hasChanges = true; 
		        if (!displayModeState.equals(Boolean.toString(showModernCheck.isChecked())))
		        	hasChanges = true;
		        if (!fingerprintState.equals(Boolean.toString(useFingerprintCheck.isChecked())))
		        	hasChanges = true;
		        
		        // A changed backup type forces the prompt even when no other field changed. For
		        // example, a stored type of 1 with a button tag of 2 shows the dialog.
		        if (backupType == ((Integer)backupTypeButton.getTag()).intValue())
		        {
		        	if (!hasChanges)
		        		return super.onKeyDown(keyCode, event);      
		         }
	           
	            DialogInterface.OnClickListener saveChangesListener = new DialogInterface.OnClickListener() 
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which) 
		            {
		                saveSettings();
		            }
		        };
		        
		        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		        
		        DialogInterface.OnClickListener discardChangesListener = new DialogInterface.OnClickListener() 
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            	// Dropping the cached choices makes the next Settings screen read the
		            	// stored values again.
		            	if (app.cache.containsKey("defnotemode"))
		           	         app.cache.remove("defnotemode");
		           	     if (app.cache.containsKey("displaymode"))
		           	         app.cache.remove("displaymode");
		           	     if (app.cache.containsKey("backuptype"))
		           	         app.cache.remove("backuptype");
		            	 recordActivityTime();
		         		 finish();
		            }
		        };
		        
		        adb.setMessage("Would you like to save your changes?")
		        .setTitle("Save Changes?")
		        .setPositiveButton("Yes", saveChangesListener)
		        .setNegativeButton("No", discardChangesListener)
		        .show();
	        	
	        // Skipping super.onKeyDown keeps the default Back handling from closing the activity,
	        // so it stays open until a dialog button is chosen.
	        return false;
	        }

	        return super.onKeyDown(keyCode, event);
	    }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
		try
		{
			switch (item.getItemId()) 
			{	
			case R.id.stHelp:
				Intent intent = new Intent(getApplicationContext(), Help.class);
				intent.putExtra("screen", "settings");
				startActivity(intent);             
				return true; 
			default:
				break;
			}
		 } catch (Exception ex) { }
		 return false;
	 }
	 
	 View.OnClickListener backupTypeListener = new View.OnClickListener() 
	 { 
		 public void onClick(View v) 
		 {
			 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			 builder.setTitle("Choose Backup Type")
			        .setItems(R.array.backup_options, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, final int which) {
			            	// Confirmation is asked only when switching into Drive or Both from
			            	// None or Cloud; any other choice updates the label at once.
			            	if (which == backupOptionDrive || which == backupOptionBoth)
			            	{										            		
			            		 //Warn before switching to Google Drive backup from another backup type
			            		 if (backupType != backupOptionDrive && backupType != backupOptionBoth)
			            		 {
			            			 AlertDialog.Builder adb = new AlertDialog.Builder(activity);							
			            			 adb.setMessage("Make sure you restore your current backup before enabling Google Drive backup to prevent your backup from being overwritten.")
			            			 	.setTitle("Warning")
										.setCancelable(false)
										.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
										{
											public void onClick(DialogInterface dialog, int id) 
											{ 
												// OK only relabels the button; the stored type
												// changes when the settings are saved.
												setBackupTypeLabel(which);
					           			 	}

										}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
										{
											public void onClick(DialogInterface dialog, int id) 
											{
												// Cancel reverts to the stored BackupType setting,
												// not to any cached choice, and also resets the
												// backupType field.
												backupType = Integer.valueOf(app.getSetting("BackupType", "0"));
					            	    	 	setBackupTypeLabel(backupType);
									         }
										});
							     AlertDialog alert = adb.create();
				                 alert.show();
			            	 	 return;
			            		 }
			            	}
		            	    setBackupTypeLabel(which);
			            }
			        });
			 builder.create();
			 builder.show();
		}
	 };
	 
	 /**
	  * Shows the option text at index which and stores which as the button tag, which saveSettings
	  * writes and onKeyDown compares. which must be a valid index into R.array.backup_options.
	  */
	 private void setBackupTypeLabel(int which)
	 {
	     String[] arrays = getResources().getStringArray(R.array.backup_options);
         backupTypeButton.setText(arrays[which]);
         backupTypeButton.setTag(which);
	 }

	 View.OnClickListener saveListener = new View.OnClickListener() 
	 { 
		 public void onClick(View v) 
		 {
			 saveSettings();
         }
	 };
	 
	 View.OnClickListener cancelListener = new View.OnClickListener() 
	 { 
		 public void onClick(View v) 
		 {
			 if (app.cache.containsKey("defnotemode"))
	         app.cache.remove("defnotemode");
			 if (app.cache.containsKey("displaymode"))
	         app.cache.remove("displaymode");
			 if (app.cache.containsKey("backuptype"))
	         app.cache.remove("backuptype");
			 
			 recordActivityTime();
		 	 finish();
		 }
	 };
	 
	 private void saveSettings()
	 {
		 BackupManager bm = new BackupManager(this);
		 // Pins of one to three characters are rejected, while an empty field is allowed. For
		 // example, "12" shows the toast and nothing is saved.
		 if (pinInput.getText().toString().length() > 0 && pinInput.getText().toString().length() < 4)
		 {
			 Toast.makeText(activity, "Your pin number must be at least 4 digits long.", Toast.LENGTH_LONG).show();
			 return;	
		 }
		 
		 //"DUMY" stands for an empty value
		 String newPin = "";
		 if (pinInput.getText().toString().length() > 0)
			 newPin = pinInput.getText().toString();
		 else
			 newPin = "DUMY";
		 
		 String newQuestion = questionInput.getText().toString();
		 
		 String newAnswer = answerInput.getText().toString();
		 // Tells Android's backup service that the app's data changed; this is called before the
		 // writes and again after them.
		 bm.dataChanged();

		 try
		{
			 app.putEncryptedSetting("notemode", Boolean.toString(defaultNoteModeToggle.isChecked()).toLowerCase());  
		     app.putSetting("UseModern", Boolean.toString(showModernCheck.isChecked()).toLowerCase());  
		     app.putSetting("UseFingerprint", Boolean.toString(useFingerprintCheck.isChecked()).toLowerCase());  
		     app.putSetting("BackupType", String.valueOf(backupTypeButton.getTag()));
		     // The pin read in onResume is passed as the old value.
		     database.changePin(pin, newPin);
		     database.setQuestion(newQuestion);
		     database.setAltId(newAnswer);
		     app.putSetting("LastBackup", "0");
		     app.notesChanged = true;
		     // Forcing the legacy flag to false stops onResume from overriding a stored BackupType
		     // of 0.
		     app.putSetting("UseGoogleCloud", "false");
			
			// Empty question and answer become "DUMY" only inside the device id; the database
			// fields above keep the empty text. For example, pin 1234 with both empty gives
			// "1234|DUMY|DUMY".
			if (newQuestion.length() <= 0)
		         newQuestion = "DUMY";

			if (newAnswer.length() <= 0)
		    	 newAnswer = "DUMY";
			
		 	database.setDeviceId(newPin + "|" + newQuestion + "|" + newAnswer);
		 } catch (SqlJetException ex) {
			 ex.printStackTrace();
			 Toast.makeText(activity, "Your settings could not be saved.", Toast.LENGTH_LONG).show();
			 return;
		 }
		 bm.dataChanged();

		 // Cached choices are dropped so that the next screen reads the values just saved.
		 if (app.cache.containsKey("defnotemode"))
	         app.cache.remove("defnotemode");
		 if (app.cache.containsKey("displaymode"))
	         app.cache.remove("displaymode"); 
		 if (app.cache.containsKey("backuptype"))
	         app.cache.remove("backuptype");
		 recordActivityTime();
		 finish();
	 }
	 
	 /**
	  * onResume compares the current time against this value to apply the one-minute timeout.
	  */
	 private void recordActivityTime()
	 {
		 Calendar c = Calendar.getInstance();
		 app.setLastActivity(c.getTimeInMillis());
	 }
	 
	 @Override
	 public void onPause() 
	 {
	     super.onPause();
	     if (database != null && database.isDatabaseOpen())
		 	database.closeDatabase();
	     // Unsaved control states go into the shared cache; the backup type is cached as the
	     // button's Integer tag.
	     app.cache.put("defnotemode", String.valueOf(defaultNoteModeToggle.isChecked()));  
	 	 app.cache.put("displaymode", String.valueOf(showModernCheck.isChecked())); 
	 	 app.cache.put("usefingerprint", String.valueOf(useFingerprintCheck.isChecked())); 
	 	 app.cache.put("backuptype", backupTypeButton.getTag()); 
	 	 app.settingsPaused = "YES";
	 	 // Recording the time here starts the inactivity window that onResume checks.
	 	 recordActivityTime();
	 	 System.gc();
	 }
	 
	 @Override
	 public void onResume()  
	 {			
		 super.onResume();
		 Calendar c = Calendar.getInstance();
		 // Over 60000 ms since the last recorded time closes the screen and marks the app locked.
		 // For example, resuming 61 s after onPause finishes at once.
		 if (c.getTimeInMillis() - app.getLastActivity() > (1000 * 60))
		 {
			 app.setLocked(true);
			 app.setEnteredPin("");
			 finish();
			 return;
		 }
		 else
			 app.setLocked(false);
		 try
		 {
			 // Each setting below uses the cached value only when this instance was created after
			 // a pause and the key exists; otherwise it reads the stored setting. A read error
			 // skips updating that control.
			 if (hasSavedState && app.cache.containsKey("defnotemode"))
				 defaultNoteModeState = app.cache.get("defnotemode").toString().toLowerCase();
			 else
				 defaultNoteModeState = app.getEncryptedSetting("notemode", "false").toLowerCase();
			 
			 if (defaultNoteModeState.equals("true"))
    		   defaultNoteModeToggle.setChecked(true);
			 else
				 defaultNoteModeToggle.setChecked(false);
    	 } catch (Exception ex) {}

		 try
		 {
			 if (hasSavedState && app.cache.containsKey("backuptype"))
					backupType = Integer.valueOf(app.cache.get("backuptype").toString());	
			 else
			 {
				String useGoogleCloud = app.getSetting("UseGoogleCloud", "false").toLowerCase();
				backupType  = Integer.valueOf(app.getSetting("BackupType", "0"));
				 // For example, a stored UseGoogleCloud of "true" with BackupType "0" is shown as
				 // type 1.
				 if (useGoogleCloud.trim().toLowerCase().equals("true") && backupType == 0) //this is old support for Google Drive being enabled
					   backupType = 1;
			 } 
			 setBackupTypeLabel(backupType);	
			 // The last backup date is shown only when a backup type other than None is chosen,
			 // and defaults to "NEVER".
			 if (backupType > 0)
			 {
				 lastBackupText.setVisibility(View.VISIBLE);
				 lastBackupLabel.setVisibility(View.VISIBLE);
				 lastBackupText.setText(app.getSetting("LastBackupDate", "NEVER").trim());
			 }
			 else
			 {
				 lastBackupText.setVisibility(View.GONE);
				 lastBackupLabel.setVisibility(View.GONE);
			 }
    	 } catch (Exception ex) {}
		 
		 try
		 {
			 if (hasSavedState && app.cache.containsKey("displaymode"))
				 displayModeState = app.cache.get("displaymode").toString().toLowerCase();
			 else
				 displayModeState = app.getSetting("UseModern", "false").toLowerCase();
			 
			 if (displayModeState.equals("true"))
    		   showModernCheck.setChecked(true);
			 else
				 showModernCheck.setChecked(false);
    	 } catch(Exception ex) {}
		 
		 try
		 {
			 if (hasSavedState && app.cache.containsKey("usefingerprint"))
				 fingerprintState = app.cache.get("usefingerprint").toString().toLowerCase();
			 else
				 fingerprintState = app.getSetting("UseFingerprint", "false").toLowerCase();
			 
			 if (fingerprintState.equals("true"))
    		   useFingerprintCheck.setChecked(true);
			 else
				 useFingerprintCheck.setChecked(false);
    	 } catch(Exception ex) {}
		 
		 File safenotesfile = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.db");
	     // When the notes database file is missing, the backup choice is disabled and forced to
	     // None (tag 0).
	     if (!safenotesfile.exists())
	     {
	    	 backupTypeButton.setEnabled(false);
	    	 setBackupTypeLabel(0);
	     }
		 
		 // A new NoteDatabase is created on every resume, because onPause closes the previous one.
		 database = new NoteDatabase(app.getEncryptionKey());
		 try
		 {
	  	    pin = database.getAppId();
	  	    question = database.getQuestion();
	  	  	answer = database.getAltId();
	      } catch (SqlJetException ex) { ex.printStackTrace(); }
		  
	      if (pin.equalsIgnoreCase("DUMY"))
	    	  pinInput.setText("");
	      else
		      pinInput.setText(pin);
		  
	      questionInput.setText(question);
	      answerInput.setText(answer);
	      
	      // Pin and answer start masked; the show-all checkbox switches both between masked and
	      // plain text.
	      pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
	      answerInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
	      
		  showAllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		   {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  
		    {    	
				if (isChecked)
				{
					pinInput.setTransformationMethod(null);
					answerInput.setTransformationMethod(null);
				}
				else
				{
					pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					answerInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
		         }
		   });   
	 }
	 
}
