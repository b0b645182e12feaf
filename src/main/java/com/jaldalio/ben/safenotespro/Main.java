/*
 * A PIN lock screen that guards the notes list and prepares the encrypted database before
 * unlocking. On each resume it checks free space, then creates or copies the database file in a
 * background task, asks once about cloud backup, and loads the stored PIN, security question and
 * answer in checkDatabase. It opens NoteList when the typed digits equal the stored PIN, when the
 * security answer matches, or when the fingerprint callback reports success. The options menu
 * offers a Drive restore, destroying the database, restoring from the older store, and help. The
 * background tasks share progressDialog with this activity and call checkDatabase again when they
 * finish, so that method is entered several times.
 */
package com.jaldalio.ben.safenotespro;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;

public class Main extends Activity implements SyncListener, FingerprintResultListener
	{
	
	/**
	 * Static zero-length array used only as a monitor, so that copies of the database file made by
	 * InitDatabaseTask are serialized across every instance of this activity.
	 */
	static final Object[] LOCK = new Object[0];
	TextView fpdStatus;
    /**
     * Written by checkFingerprint and copied out by FingerprintTask after the check runs; it is
     * true only when every step of the fingerprint setup succeeded.
     */
    private boolean fingerprintAvailable;
	
	/**
	 * Shared by all background tasks and the restore observer. Each show replaces the reference,
	 * and every dismiss sits inside a try because the field may still be null when no dialog was
	 * shown.
	 */
	ProgressDialog progressDialog;
	
	GoogleAccountCredential credential;
    /**
     * Scope list passed to the Google credential in onCreate; it limits Drive access to files this
     * app works with.
     */
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/drive.file" };
    
	// Set when there is not enough free space
	boolean lowSpace = false;
	/**
	 * Set by InitDatabaseTask only when it creates an empty database. checkDatabase uses it to
	 * decide whether to migrate an older safenotes.db store.
	 */
	boolean dbJustCreated=false;
	/**
	 * When true, RestorePreviousTask finishes the activity on success instead of calling
	 * checkDatabase again.
	 */
	boolean restoringPrevious=false;
	
	/**
	 * Filled in by checkDatabase. While it is empty, digitListener never unlocks, even for empty
	 * input. On failure it is set to "Error" or "ERROR".
	 */
	String pin="";
	String securityAnswer="";
	String securityQuestion="";	
	/**
	 * Digits typed so far. It is mirrored into app on every change so that checkDatabase can read
	 * it back, and it is cleared on create, on unlock and on pause.
	 */
	String enteredPin="";
	
	/**
	 * Reset to false in every onResume. After a correct answer it stops a second submit from
	 * starting NoteList twice.
	 */
	boolean answerVerified=false;
	/**
	 * Token received in restoreStarting. restoreFinished reruns onResume only when the value is
	 * above zero.
	 */
	int restoreStatus=0;
		
	NoteDatabase pinStore;
	AppClass app;
	Activity activity;
	
	View pinSection;
	View answerSection;
	View errorSection;
	TextView topLabel;
	TextView pinDisplay;
	
	Button digitButton1;
	Button digitButton2;
	Button digitButton3;
	Button digitButton4;
	Button digitButton5;
	Button digitButton6;
	Button digitButton7;
	Button digitButton8;
	Button digitButton9;
	Button digitButton0;
	
	Button backButton;
	Button clearButton;
	Button forgotButton;
	
	Button submitButton;
	Button cancelButton;
	
	TextView questionText;
	EditText answerInput;
	TextView answerLabel;
	
	TextView errorText;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		
		// The application object holds settings, the lock flag, the entered PIN and free-space
		// queries for this screen.
		app=(AppClass)getApplicationContext();
		String modern=app.getSetting("UseModern", "false").toLowerCase();

		// The value is lowercased first, so "False" and "FALSE" also pick the classic layout. Any
		// other value picks the modern layout.
		if(modern.equals("false"))
			{
			setContentView(R.layout.pin);
			// getActionBar exists only from API 11, so the bar colour is set only on those
			// versions.
			if(Build.VERSION.SDK_INT>=11)
				{
				getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255,0,0,0)));
				}
			}
		else
			{
			setContentView(R.layout.pinmodern);
			if(Build.VERSION.SDK_INT>=11)
				{
				getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255,51,100,253)));
				}
			}
		activity=this;
		setTitle("Safe Notes Pro "+app.getVersionName());
		
		// A fresh lock screen clears the app-wide lock flag and any PIN kept from before, so no
		// partial entry carries over.
		app.settingsPaused=null;
		app.setLocked(false);
		enteredPin="";
		app.setEnteredPin("");
		
		fingerprintBar=findViewById(R.id.mainFingerprintBar);
		fpdStatus=findViewById(R.id.fpdStatus);
		
		// The fingerprint bar stays hidden until FingerprintTask reports that fingerprint
		// authentication was set up.
		fingerprintBar.setVisibility(View.GONE);
		
		pinSection=findViewById(R.id.mainSectionPinNumber);
		answerSection=findViewById(R.id.mainSectionAnswerQuestion);
		errorSection=findViewById(R.id.mainSectionErrorMessage);
		
		topLabel=findViewById(R.id.topLabel);
		pinDisplay=findViewById(R.id.pinNumber);
		
		digitButton0=findViewById(R.id.mainButton00);
		digitButton1=findViewById(R.id.mainButton01);
		digitButton2=findViewById(R.id.mainButton02);
		digitButton3=findViewById(R.id.mainButton03);
		digitButton4=findViewById(R.id.mainButton04);
		digitButton5=findViewById(R.id.mainButton05);
		digitButton6=findViewById(R.id.mainButton06);
		digitButton7=findViewById(R.id.mainButton07);
		digitButton8=findViewById(R.id.mainButton08);
		digitButton9=findViewById(R.id.mainButton09);
		
		backButton=findViewById(R.id.mainButtonBack);
		clearButton=findViewById(R.id.mainButtonClear);
		forgotButton=findViewById(R.id.mainButtonForgot);
		
		submitButton=findViewById(R.id.mainButtonSubmit);
		cancelButton=findViewById(R.id.mainButtonCancel);
		
		questionText=findViewById(R.id.mainSecurityQuestion);
		answerInput=findViewById(R.id.mainSecurityAnswer);
		
		// Shows a Go action on the soft keyboard. The key listener below also submits when Enter
		// is pressed.
		answerInput.setImeOptions(EditorInfo.IME_ACTION_GO);
		
		answerLabel=findViewById(R.id.mainAnswerQuestionText);
		errorText=findViewById(R.id.mainErrorMessage);
		
		forgotButton.setOnClickListener(forgotListener);
		submitButton.setOnClickListener(submitListener);
		cancelButton.setOnClickListener(cancelListener);
		
		// All digit, back and clear buttons share one listener, which reads each button's tag to
		// know which key was pressed.
		digitButton0.setOnClickListener(digitListener);
		digitButton1.setOnClickListener(digitListener);
		digitButton2.setOnClickListener(digitListener);
		digitButton3.setOnClickListener(digitListener);
		digitButton4.setOnClickListener(digitListener);
		digitButton5.setOnClickListener(digitListener);
		digitButton6.setOnClickListener(digitListener);
		digitButton7.setOnClickListener(digitListener);
		digitButton8.setOnClickListener(digitListener);
		digitButton9.setOnClickListener(digitListener);
		backButton.setOnClickListener(digitListener);
		clearButton.setOnClickListener(digitListener);
		
		answerInput.setOnKeyListener(new View.OnKeyListener()
			{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
				{
				// Returns false so the EditText still receives the key after the answer has been
				// submitted.
				if(keyCode==KeyEvent.KEYCODE_ENTER)
					submitListener.onClick(v);
				
				return false;
				}
			});

		try
			{
			pinSection.setVisibility(View.VISIBLE);
			answerSection.setVisibility(View.GONE);
			} catch(Exception nse) {}
		
		// The credential is built without an account. chooseAccount or onActivityResult sets the
		// account before restoreFromDrive builds the Drive service. ExponentialBackOff retries
		// failed requests with growing delays.
		credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
		}
	
	
	/**
	 * Tag "<" deletes the last character, "Clear" empties the entry, and any other tag is
	 * appended. After each change the entry is masked and compared with the stored PIN. Example:
	 * with pin "1234", pressing 1, 2, 3 and 4 unlocks on the fourth press, with no submit step.
	 */
	View.OnClickListener digitListener=new View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			Button b=(Button)v;
			String number=(String)b.getTag();
			
			// Back on an empty entry just leaves the entry empty.
			if(number.equals("<") && enteredPin.length()>0)
				{
				enteredPin=enteredPin.substring(0, enteredPin.length()-1);
				}
			else if(number.equals("<"))
				enteredPin="";
			else if(number.equalsIgnoreCase("Clear"))
				enteredPin="";
			else
				{
				// The entry is capped at 15 characters. With 15 typed, further digits are ignored
				// but back and clear still work.
				if((enteredPin+number).length()>15)
					return;
				
				enteredPin+=number;
				}
			
			// Every character becomes an asterisk, so "123" shows as "***". An empty entry is
			// shown as a single space rather than empty text.
			String disp=enteredPin.replaceAll(".","*");
			if(disp.trim().length()<=0)
				disp=" ";
			
			pinDisplay.setText(disp);
			app.setEnteredPin(enteredPin);
			
			// The non-empty check stops an unloaded or blank stored PIN from matching an empty
			// entry.
			if(enteredPin.equals(pin) && pin.length()>0)
				{
				app.setLocked(false);
				// The typed PIN is wiped from both this screen and app before leaving, so it is
				// not kept after unlock.
				enteredPin="";
				app.setEnteredPin(enteredPin);
				
				pinDisplay.setText(" ");
				
				// The unlock time is stored before NoteList starts; recordActivity writes it to
				// app as the last activity.
				recordActivity();
				
				startActivity(new Intent(app, NoteList.class));
				finish();
				}
			}
		};
	
	/**
	 * Switches from the keypad to the security-question panel, clears any earlier answer, and
	 * opens the soft keyboard on the answer field.
	 */
	View.OnClickListener forgotListener=new View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			try
				{
				answerInput.setText("");
				questionText.setText(securityQuestion);
				
				pinSection.setVisibility(View.GONE);
				answerSection.setVisibility(View.VISIBLE);
				
				answerInput.requestFocus();
				InputMethodManager imm=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.showSoftInput(answerInput, 0);
				} catch(Exception e) {}
			}
		};
	
	View.OnClickListener cancelListener=new View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			try
				{
				InputMethodManager imm=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
				
				// When the stored PIN is "DUMY", checkDatabase opens this panel directly, so
				// cancel closes the screen instead of showing the keypad.
				if(pin.equalsIgnoreCase("DUMY"))
					activity.finish();
				else
					{
					pinSection.setVisibility(View.VISIBLE);
					answerSection.setVisibility(View.GONE);
					}
				} catch(Exception e) {}
			}
		};
	
	View.OnClickListener submitListener=new View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			// Once an answer has been verified, further submits do nothing until onResume resets
			// the flag.
			if(!answerVerified)
				{
				String answer=answerInput.getText().toString();
				String secAnswer=securityAnswer;
				
				try
					{
					InputMethodManager imm=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
					
					// The comparison ignores case, so a stored "Blue" accepts "blue". A wrong
					// answer only shows a toast and keeps the panel open.
					if(secAnswer.equalsIgnoreCase(answer))
						{
						app.setLocked(false);
						
						recordActivity();
						
						answerInput.setText("");
						answerVerified=true;
						
						startActivity(new Intent(app, NoteList.class));
						finish();
						}
					else
						Toast.makeText(activity, "You have entered the wrong answer.\nPlease try again.", Toast.LENGTH_LONG).show();
					} catch(Exception e) {}
				}
			}
		};
	
	
	/**
	 * Runs after onCreate and on every return to the screen. It re-applies the modern bar colour
	 * and then either shows the low-space error or starts database checks.
	 */
	@Override
	public void onResume()
		{
		super.onResume();
		
		String modern=app.getSetting("UseModern", "false").toLowerCase();
		if(modern.equals("true") && Build.VERSION.SDK_INT>=11)
			{
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255,51,100,253)));
			}
		
		answerVerified=false;
		
		// Need at least 512 KB of free space
		if(app.getFreeSpace()<524288L)
			{
			pinSection.setVisibility(View.GONE);
			answerSection.setVisibility(View.GONE);
			errorSection.setVisibility(View.VISIBLE);
			
			((TextView)findViewById(R.id.mainErrorMessage)).setText(R.string.sdcardspaceerror);
			lowSpace=true;
			}
		else
			{
			// A missing database file goes through InitDatabaseTask, which ends by calling
			// checkDatabase. An existing file is checked directly.
			String dir=NoteDatabase.getFilesDirectory();
			if(!new File(dir, "safenotesv3.db").exists())
				new InitDatabaseTask().execute("","");
			else
				checkDatabase();
			}
		}
	
	/**
	 * Runs in three stages: a one-time backup prompt, migration of an older store, and loading the
	 * PIN data. Each prompt answer and each finished migration calls this method again, so the
	 * later stages run only after the earlier ones are done.
	 */
	private void checkDatabase()
		{
		String dir=NoteStore.getStorageDir();
		File oldDatabase=new File(dir, "safenotes.db");
		
		String backupAsked=app.getEncryptedSetting("PVGBUCHK","FALSE");
		// "PVGBUCHK" is an encrypted setting that defaults to "FALSE". Both answers set it to
		// "TRUE", so the prompt appears only once. BackupType becomes "1" for yes and "0" for no.
		if(backupAsked.equals("FALSE"))
			{
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage("Would you like to use Google Cloud to backup your notes?\n\nYour notes are encrypted but vendor.example takes no responsibility for the security of the Google Cloud.")
				.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						AppClass app=((AppClass)getApplicationContext());
						
						app.putEncryptedSetting("PVGBUCHK","TRUE");
						app.putSetting("BackupType", "1");
						checkDatabase();
						}
					})
				.setNegativeButton("No", new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						app.putSetting("BackupType", "0");
						app.putEncryptedSetting("PVGBUCHK", "TRUE");
						checkDatabase();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			}
		else
			{
			// Migration runs only when the database was just created and the older safenotes.db is
			// still present. A previous version of 1 or less starts SecurityUpdateTask, which
			// calls this method again on success.
			if(oldDatabase.exists() && dbJustCreated)
				{
				NoteStore store=new NoteStore(app.getEncryptionKey());
				int v=store.getPreviousVersion();
				store.close();
				
				if(v<=1)
					{
					new SecurityUpdateTask().execute("","");
					return;
					}
				}
			
			// Opened on every pass. onPause and onDestroy close it again, and the menu handlers
			// rely on it having been set here.
			pinStore=new NoteDatabase(app.getEncryptionKey());
			try
				{
				// On a failed integrity check the PIN becomes "Error" and the forgot button is
				// hidden, leaving only the menu actions.
				if(!pinStore.verifyIntegrity())
					{
					AlertDialog.Builder builder=new AlertDialog.Builder(activity);
					builder.setMessage("It appears that your database has been corrupted.")
						.setTitle("Error").setCancelable(false).setNegativeButton("Ok", null);
					AlertDialog alert = builder.create();
					alert.show();
					
					pin="Error";
					securityAnswer="";
					securityQuestion="";
					forgotButton.setVisibility(View.GONE);
					}
				else
					{
					pinSection.setVisibility(View.VISIBLE);
					answerSection.setVisibility(View.GONE);
					
					pin="";
					pin=pinStore.getAppId();
					securityAnswer=pinStore.getAltId();
					securityQuestion=pinStore.getQuestion();
					
					// Any stored value starting with "ERROR:", in any case and after trimming, is
					// collapsed to the single value "ERROR".
					if(pin.toUpperCase().trim().startsWith("ERROR:"))
						pin="ERROR";
					
					// With a stored PIN of "DUMY" or empty and a blank answer, the PIN is saved as
					// "DUMY", fingerprint is turned off, and NoteList opens with no prompt.
					// Example: pin "" and answer "  " trims to empty, so the screen is skipped.
					if((pin.equalsIgnoreCase("DUMY") || pin.length()<=0) && securityAnswer.trim().length()<=0)
						{
						pinStore.changePin(pin, "DUMY");
						app.putSetting("UseFingerprint","false");
						
						recordActivity();
						
						startActivity(new Intent(app, NoteList.class));
						activity.finish();
						}
					else
						{
						if(securityAnswer.trim().length()<=0)
							forgotButton.setVisibility(View.GONE);
						else
							forgotButton.setVisibility(View.VISIBLE);
						
						// Reads back the entry mirrored in app and redraws it masked in the same
						// way as digitListener.
						enteredPin=app.getEnteredPin();
						String disp=enteredPin.replaceAll(".","*");
						if(disp.trim().length()<=0)
							disp=" ";
						
						pinDisplay.setText(disp);
						
						// A "DUMY" PIN with an answer has no keypad path, so the question panel is
						// opened at once.
						if(pin.equalsIgnoreCase("DUMY") && securityAnswer.trim().length()>0)
							forgotButton.performClick();
						
						String uf=app.getSetting("UseFingerprint","false").toLowerCase();
	                    useFingerprint = uf.equals("true");
						// Fingerprint is tried only on API 23 or later, when the setting is "true"
						// and fingerprintFailed is false. The check itself runs in
						// FingerprintTask.
						if(Build.VERSION.SDK_INT>=23 && !fingerprintFailed && useFingerprint)
						    {
					        FingerprintTask task = new FingerprintTask();
					        task.execute(true,"Ask for fingerprint");
							}
						}
					}
				}
			catch(Exception e)
				{
				// Any failure while reading the PIN data leaves the screen with PIN "ERROR" and no
				// forgot button.
				pin="ERROR";
				securityAnswer="";
				securityQuestion="";
				forgotButton.setVisibility(View.GONE);
				}
			}
		}
	
    /**
     * Each missing requirement starts its own fix-up. A Play Services dialog and the account
     * picker return through onActivityResult, and the permission path through
     * onRequestPermissionsResult, and each of those calls this method again. With no network
     * nothing happens. Otherwise a Drive client is built, with its root URL taken from the
     * "DriveRootUrl" setting or the library default, and DriveSyncTask is started with "restore".
     */
    private void restoreFromDrive()
        {
        if (!isPlayServicesAvailable())
            resolvePlayServices();
        else if (credential.getSelectedAccountName()==null)
            chooseAccount();
        else if (isNetworkAvailable())
            {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            Drive service = new Drive.Builder(transport, jsonFactory, credential).setRootUrl(app.getSetting("DriveRootUrl", Drive.DEFAULT_ROOT_URL)).setApplicationName("Safe Notes Pro").build();
            new DriveSyncTask().execute(activity, service, "restore", "false");
            }
        }
	
	/**
	 * Closes the PIN database if checkDatabase left it open.
	 */
	@Override
	public void onDestroy()
		{
		super.onDestroy();
		if(pinStore!=null && pinStore.isDatabaseOpen())
			pinStore.closeDatabase();
		
		System.gc();
		}
	
	/**
	 * Wipes the typed PIN from the screen and from app whenever the screen is left, closes the
	 * database and records the time.
	 */
	@Override
	public void onPause()
		{
		super.onPause();
		
		enteredPin="";
		
		app.setEnteredPin(enteredPin);
		pinDisplay.setText(" ");
		
		if(pinStore!=null && pinStore.isDatabaseOpen())
			pinStore.closeDatabase();
		
		recordActivity();
		System.gc();
		}
	
	/**
	 * Stores the current time in milliseconds as the app's last activity.
	 */
	private void recordActivity()
		{
		Calendar c=Calendar.getInstance();
		app.setLastActivity(c.getTimeInMillis());
		}
	
	/**
	 * Handles a first Back press itself and returns false. When lowSpace is set, the screen
	 * closes. When the keypad is hidden and a PIN is loaded, the keypad comes back; otherwise the
	 * screen closes. Other keys are mapped to the on-screen keys while the answer panel is hidden,
	 * then passed to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		boolean handled=false;
		
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0)
			{
			try
				{
				if(lowSpace)
					finish();
				else
					{
					if(pinSection.getVisibility()==View.GONE && pin.length()>0)
						{
						pinSection.setVisibility(View.VISIBLE);
						answerSection.setVisibility(View.GONE);
						}
					else
						finish();
					}
				} catch(Exception e) {}
			}
		else
			{
			if(answerSection.getVisibility()==View.GONE)
				{
				switch(keyCode)
					{
					// Reached only for a repeated Back press, since the first press is handled
					// above, so holding Back deletes digits.
					case KeyEvent.KEYCODE_BACK:
						digitListener.onClick(backButton);
						break;
						
					case KeyEvent.KEYCODE_0:
						digitListener.onClick(digitButton0);
						break;
						
					case KeyEvent.KEYCODE_1:
						digitListener.onClick(digitButton1);
						break;
						
					case KeyEvent.KEYCODE_2:
						digitListener.onClick(digitButton2);
						break;
						
					case KeyEvent.KEYCODE_3:
						digitListener.onClick(digitButton3);
						break;
						
					case KeyEvent.KEYCODE_4:
						digitListener.onClick(digitButton4);
						break;
						
					case KeyEvent.KEYCODE_5:
						digitListener.onClick(digitButton5);
						break;
						
					case KeyEvent.KEYCODE_6:
						digitListener.onClick(digitButton6);
						break;
						
					case KeyEvent.KEYCODE_7:
						digitListener.onClick(digitButton7);
						break;
						
					case KeyEvent.KEYCODE_8:
						digitListener.onClick(digitButton8);
						break;
						
					case KeyEvent.KEYCODE_9:
						digitListener.onClick(digitButton9);
						break;
						
					// Both the CLEAR key and the letter C empty the entry.
					case KeyEvent.KEYCODE_CLEAR: case KeyEvent.KEYCODE_C:
						digitListener.onClick(clearButton);
						break;
					}
				}

			handled=super.onKeyDown(keyCode, event);
			}
		
		return(handled);
		}
	
	
	/**
	 * The restore-previous item is shown only when the older safenotes.db file exists in the
	 * storage directory.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		super.onCreateOptionsMenu(menu);
		
		try
			{
			MenuInflater inflater=getMenuInflater();
			inflater.inflate(R.menu.npmenu, menu);
		
			MenuItem previous=menu.findItem(R.id.npRestorePrevious);
			String dir=NoteStore.getStorageDir();
			File noteFile=new File(dir, "safenotes.db");
			
			if(!noteFile.exists())
				previous.setVisible(false);
			else
				previous.setVisible(true);
			} catch(Exception e) {}
		
		return(true);
		}
	
	/**
	 * Runs each time the menu opens, so the Drive restore item follows the current network state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		try
			{
			MenuItem restore=menu.findItem(R.id.npRestoreFromDrive);
			if (app.isNetworkAvailable())
			    restore.setEnabled(true);
			else
			    restore.setEnabled(false);				
			} catch(Exception e) {}
		
		return(true);
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		try
			{
			switch(item.getItemId())
				{
				// After confirmation, fingerprint is turned off and restoreFromDrive starts. With
				// no network at that moment the choice does nothing.
				case R.id.npRestoreFromDrive:
					AlertDialog.Builder builder=new AlertDialog.Builder(this);
					builder.setMessage("Restoring a database requires you to restart Safe Notes Pro. You will lose all changes made since your backup. Do you wish to continue?")
						.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int which)
								{
								AppClass app=((AppClass)getApplicationContext());
								if(app.isNetworkAvailable())
				                    {
				                    app.putSetting("UseFingerprint","false");
				                    restoreFromDrive();
				                    }
								}
							})
						.setNegativeButton("No", new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int which)
								{ dialog.cancel(); }
							});
					AlertDialog alert=builder.create();
					alert.show();
					break;
					
				// Two confirmations come before anything is deleted. If there is a network and
				// "LastBackupDate" is not blank, the user may delete and request a system backup
				// restore. Otherwise the file is deleted and the screen closes. Every path turns
				// fingerprint off.
				case R.id.npKillDB:
					AlertDialog.Builder builder2=new AlertDialog.Builder(activity);
					builder2.setMessage("You will lose all your data. Are you sure you want to destroy the Safe Notes database?")
						.setTitle("Are you sure?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
								{
								AlertDialog.Builder builder=new AlertDialog.Builder(activity);
								builder.setMessage("Are you really sure you want to destroy your database? You will lose all of your notes.")
									.setTitle("Really?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
										{
										@Override
										public void onClick(DialogInterface dialog, int whichButton)
											{
											AppClass app=(AppClass)getApplicationContext();
											if(app.isNetworkAvailable() && app.getSetting("LastBackupDate", "").trim().length()>0)
												{
												AlertDialog.Builder builder=new AlertDialog.Builder(activity);
												builder.setMessage("Would you like to try to restore the database on Google Cloud.")
													.setTitle("Restore Backup?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
														{
														@Override
														public void onClick(DialogInterface dialog, int whichButton)
															{
															AppClass app=(AppClass)getApplicationContext();
															app.putSetting("UseFingerprint","false");
															pinStore.deleteDatabaseFile();
															requestRestore();
															}
														})
													.setNegativeButton("No", new DialogInterface.OnClickListener()
														{
														@Override
														public void onClick(DialogInterface dialog, int whichButton)
															{
															Toast.makeText(activity, "Restart Safe Notes Pro to continue.", Toast.LENGTH_LONG).show();
															
															AppClass app=(AppClass)getApplicationContext();
															app.putSetting("UseFingerprint","false");
															
															pinStore.deleteDatabaseFile();
															finish();
															}
														});
												
												AlertDialog alert2=builder.create();
												alert2.show();
												}
											else
												{
												Toast.makeText(activity, "Restart Safe Notes Pro to continue.", Toast.LENGTH_LONG).show();
												
												app.putSetting("UseFingerprint","false");
												
												pinStore.deleteDatabaseFile();
												finish();
												}
											}
										}).setNegativeButton("No", null);
								
								AlertDialog alert2=builder.create();
								alert2.show();
								}
							}).setNegativeButton("No", null);
					
					AlertDialog killAlert=builder2.create();
					killAlert.show();
					break;
					
				// Two confirmations, then restoringPrevious makes the task close the screen when
				// the restore succeeds.
				case R.id.npRestorePrevious:
					AlertDialog.Builder builder3=new AlertDialog.Builder(activity);
					builder3.setMessage("You will lose all data entered since the 3.0 update. Are you sure you want to restore Safe Notes from the previous version?")
						.setTitle("Are you sure?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
								{
								AlertDialog.Builder builder=new AlertDialog.Builder(activity);
								builder.setMessage("Are you really sure you want to restore Safe Notes from the previous version? You will lose all of your data entered since the 3.0 update.")
									.setTitle("Really?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
										{
										@Override
										public void onClick(DialogInterface dialog, int whichButton)
											{
											try
												{
												AppClass app=(AppClass)getApplicationContext();
												
												restoringPrevious=true;
												app.putSetting("UseFingerprint","false");
												
												new RestorePreviousTask().execute(true,"Restoring notes from previous version.");
												}
											catch(Exception e)
												{
												e.printStackTrace();
												}
											}
										}).setNegativeButton("No", null);
								
								AlertDialog alert2=builder.create();
								alert2.show();
								}
							}).setNegativeButton("No", null);
					
					AlertDialog alert3=builder3.create();
					alert3.show();
					break;
					
				case R.id.npHelp:
					Intent help=new Intent(getApplicationContext(),Help.class);
					help.putExtra("screen", "pin");
					startActivity(help);
					break;
				}
			} catch(Exception e) {}
		
		return(true);
		}
	
	
	/**
	 * args[0] is parsed as a boolean and args[1] is the progress title. When true and safenotes.db
	 * exists, the older store is exported to "safenotesv3.backup" and imported into pinStore.
	 * Otherwise pinStore exports a backup. Any exception returns false.
	 */
	@SuppressWarnings("unchecked")
	private class RestorePreviousTask extends AsyncTask
		{
		protected Boolean restorePrevious(Object... args)
			{
			try
				{
				String msg="";
				
				if(args.length>1)
					msg=args[1].toString();
				
				Boolean display=Boolean.parseBoolean(args[0].toString());
				// publishProgress makes onProgressUpdate show the dialog on the UI thread before
				// the long work starts.
				publishProgress("showProgress",msg);
				
				String dir=NoteStore.getStorageDir();
				File dbFile=new File(dir, "safenotes.db");
				
				if(display && dbFile.exists())
					{
					NoteStore store=new NoteStore(app.getEncryptionKey());
					store.setBackupFileName("safenotesv3.backup");
					store.exportBackup();
					store.close();
					
					// The storage directory string is joined directly with the file name, so it
					// must end with a separator to point at the file exported just above.
					pinStore.importBackup(dir+"safenotesv3.backup");
					}
				else
					pinStore.exportBackup("");
				} catch(Exception e) { return(false); }
			
			return(true);
			}
		
		/**
		 * Runs on the UI thread. Failure only shows a toast. Success closes the screen during a
		 * menu-started restore, and otherwise goes back to checkDatabase.
		 */
		protected void finishRestore(Boolean done)
			{
			try
				{
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				} catch(Exception e) {}
			
			if(!done)
				Toast.makeText(activity, "The notes from the previous version could not be restored.", Toast.LENGTH_LONG).show();
			else if(restoringPrevious)
				finish();
			else
				checkDatabase();
			}
		
		
		@Override
		protected Object doInBackground(Object[] params)
			{
			return(restorePrevious(params));
			}
		
		@Override
		protected void onPostExecute(Object result)
			{
			finishRestore((Boolean)result);
			}
		
		@Override
		protected void onProgressUpdate(Object... progress)
			{
			try
				{
				String msg="Backing up the database.";
				// Falls back to a generic title when the second progress value is missing or
				// blank.
				if(progress.length>1 && progress[1].toString().trim().length()>0)
					msg=progress[1].toString();
				
				String type=progress[0].toString();
				if(type.equalsIgnoreCase("showProgress"))
					progressDialog = ProgressDialog.show(activity, msg,"Please wait...", true, false);
				} catch(Exception e) {}
			}
		}
	

	/**
	 * Runs the fingerprint setup off the UI thread and shows the fingerprint bar only when the
	 * setup reports success.
	 */
	@SuppressWarnings("unchecked")
	private class FingerprintTask extends AsyncTask
		{
		protected Boolean runFingerprintCheck(Object... params)
			{
			// This local shadows the field of the same name. It is filled from Main.this after
			// checkFingerprint, and any exception leaves it false.
			boolean fingerprintAvailable = false;
			try
				{
				if(Build.VERSION.SDK_INT>=23 && !fingerprintFailed && useFingerprint && FingerprintCallback.isFingerprintAvailable(activity))
					{
					checkFingerprint();
					fingerprintAvailable = Main.this.fingerprintAvailable;
				    }
		        }
		    catch (Exception ex) { fingerprintAvailable = false; }
			
			return(fingerprintAvailable);
			}
		
		protected void showFingerprintBar(Boolean result)
			{
			try
				{
			    if (result)
			    	fingerprintBar.setVisibility(View.VISIBLE);
				} catch(Exception e) {}
			}
		
		
		@Override
		protected Object doInBackground(Object[] params)
			{
			return(runFingerprintCheck(params));
			}
		
		@Override
		protected void onPostExecute(Object result)
			{
			showFingerprintBar((Boolean)result);
			}
		
		@Override
		protected void onProgressUpdate(Object... progress)
			{
			}
		}
	

	/**
	 * Two cases. When a copy exists in the backup directory and the files directory lacks one, the
	 * copy is restored. When neither exists, a new empty database is created and dbJustCreated is
	 * set. Otherwise nothing is done and the result is true.
	 */
	@SuppressWarnings("unchecked")
	private class InitDatabaseTask extends AsyncTask
		{
		private boolean noSpace=false;
		
		protected Boolean initDatabase(Object... args)
			{
			File source=new File(NoteDatabase.getBackupDirectory(),"safenotesv3.db");
			File dest=new File(NoteDatabase.getFilesDirectory(),"safenotesv3.db");
			
			if(source.exists() && !dest.exists())
				{
				// Free space must be larger than the source file. Equal sizes count as too little,
				// and noSpace picks the space message in finishInit.
				if(app.getFreeSpace()<=AppClass.computeSize(source))
					{
					noSpace=true;
					return(false);
					}
				
				publishProgress("showProgress2");
				
				try
					{
					synchronized(LOCK)
						{
						// The copy holds LOCK and uses try-with-resources, so both streams close
						// even when a write fails.
						try(InputStream in=new FileInputStream(source); OutputStream out=new FileOutputStream(dest))
							{
							byte[] buf=new byte[1024];
							int len;
							// Copies in 1024-byte chunks until read returns -1 at end of stream.
							while((len=in.read(buf))>0)
								out.write(buf, 0, len);
							}
						}
					return(true);
					} catch(Exception e) {  dest.delete(); return(false); }
				}
			else if(!dest.exists())
				try
					{
					publishProgress("showProgress");
					dbJustCreated=true;
					// Opening NoteDatabase with the key creates the file, and it is closed at once
					// because checkDatabase opens its own handle.
					NoteDatabase database=new NoteDatabase(app.getEncryptionKey());
					database.closeDatabase();
					} 
				catch(Exception e) { e.printStackTrace(); }
			
			return(true);
			}
		
		/**
		 * On no space or a failed copy, an error dialog closes the screen and ends the process. On
		 * success the progress dialog is dismissed, BackupManager is told the data changed, and
		 * checkDatabase runs.
		 */
		protected void finishInit(Boolean init)
			{
			try
				{
				if(noSpace || !init)
					{
					AlertDialog.Builder builder=new AlertDialog.Builder(activity);
					builder.setMessage(noSpace ? "There is not enough available space. Please free up some space and try again." : "Your backed up database could not be restored. Please try again.")
						.setTitle("Error").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int which)
								{
								activity.finish();
								System.exit(0);
								}
							});
					AlertDialog alert=builder.create();
					alert.show();
					}
				else
					{
					if(progressDialog.isShowing())
						progressDialog.dismiss();
					
					BackupManager bm=new BackupManager(activity);
					bm.dataChanged();
					
					checkDatabase();
					}
				} catch(Exception e) {}
			}
		
		
		@Override
		protected Object doInBackground(Object[] params)
			{
			return(initDatabase(params));
			}
		
		/**
		 * "showProgress" is sent for a new database and "showProgress2" for a copy, so the dialog
		 * text matches the work being done.
		 */
		@Override
		protected void onProgressUpdate(Object... progress)
			{
			try
				{
				String type=progress[0].toString();
				if(type.equalsIgnoreCase("showProgress"))
					progressDialog=ProgressDialog.show(activity, "Initializing Database","Please wait while the database is initialized.", true, false);
				else if(type.equalsIgnoreCase("showProgress2"))
					progressDialog=ProgressDialog.show(activity, "Initializing Database","Please wait while the database is restored.", true, false);
				} catch(Exception e) {}
			}
		
		@Override
		protected void onPostExecute(Object result)
			{
			finishInit((Boolean)result);
			}
		}
	

	/**
	 * Re-encrypts every record of the older store in the background. Success leads to
	 * checkDatabase. On failure the store is closed and the exception message goes to an error
	 * dialog that closes the screen.
	 */
	@SuppressWarnings("unchecked")
	private class SecurityUpdateTask extends AsyncTask
		{
		protected Boolean updateSecurity(Object... args)
			{
			publishProgress("showProgress");
			
			NoteStore store=null;
			try
				{
				store=new NoteStore(app.getEncryptionKey());
				store.reencryptAll();
				store.close();
				
				publishProgress("cancelProgress");
				} catch(Exception e) { if(store!=null) store.close(); publishProgress("failProgress",e.getMessage()); return(false); }
			
			return(true);
			}
		
		protected void finishUpdate(Boolean init)
			{
			try
				{
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				
				// After a failed update the error dialog closes the screen; checking again would
				// start the same update once more.
				if(init)
					checkDatabase();
				} catch(Exception e) {}
			}
		
		
		@Override
		protected Object doInBackground(Object[] params)
			{
			return(updateSecurity(params));
			}
		
		@Override
		protected void onProgressUpdate(Object... progress)
			{
			try
				{
				String type=progress[0].toString();
				if(type.equalsIgnoreCase("showProgress"))
					progressDialog=ProgressDialog.show(activity, "Updating Security","Please wait while the database security is updated.", true, false);
				else if(!type.equalsIgnoreCase("cancelProgress") && type.equalsIgnoreCase("failProgress"))
					{
					// Uses the exception message when there is one, otherwise a fixed message. A
					// null or blank message gets the default.
					String msg=progress.length<2 || progress[1]==null || progress[1].toString().trim().length()<=0 ? "An error occurred during update. Please make sure your phone is not plugged into your computer and the sd card is available then try again." : progress[1].toString();
					
					AlertDialog.Builder builder=new AlertDialog.Builder(activity);
					builder.setMessage(msg).setTitle("Error").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int which)
							{ activity.finish(); }
						});
					AlertDialog alert=builder.create();
					alert.show();
					}
				} catch(Exception e) {}
			}
		
		@Override
		protected void onPostExecute(Object result)
			{
			finishUpdate((Boolean)result);
			}
		}
	
	
	/**
	 * Request code for the GET_ACCOUNTS permission, matched again in onRequestPermissionsResult.
	 */
	static final int PER_REQ_CONTACTS = 1003;
	/**
	 * Starts false and is checked before each fingerprint attempt in checkDatabase and
	 * FingerprintTask.
	 */
	boolean fingerprintFailed = false;
    boolean useFingerprint = true;
	LinearLayout fingerprintBar;
	/**
	 * Any failing step leaves fingerprintAvailable false: a lock screen that is not secure, no
	 * USE_FINGERPRINT permission, no enrolled fingerprints, no key, or no cipher. Only when all
	 * succeed is authentication started with a CryptoObject around the cipher; FingerprintCallback
	 * shows its status in fpdStatus.
	 */
	protected void checkFingerprint()
        {
        KeyguardManager keyguardManager=(KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager=(FingerprintManager)activity.getSystemService(Context.FINGERPRINT_SERVICE);
    
        fingerprintAvailable = keyguardManager.isKeyguardSecure(); 
        if(ActivityCompat.checkSelfPermission(activity,Manifest.permission.USE_FINGERPRINT)!=PackageManager.PERMISSION_GRANTED)
        	fingerprintAvailable = false;
        // The enrolled check always runs. When earlier steps already failed, key creation is
        // skipped.
        if(!fingerprintManager.hasEnrolledFingerprints())
            fingerprintAvailable = false;
        else if (fingerprintAvailable) 
           {
            KeyStore keyStore = FingerprintCallback.createSecretKey();
            if (keyStore==null) fingerprintAvailable = false;
            else
               {
                Cipher cipher = FingerprintCallback.createCipher(keyStore);
                if (cipher==null) fingerprintAvailable = false;
                else
                   {
                    FingerprintManager.CryptoObject cryptoObject =
                        new FingerprintManager.CryptoObject(cipher);
                    fingerprintAvailable = true;
        
                    new FingerprintCallback(activity, fpdStatus).authenticate(fingerprintManager, cryptoObject);
                   }
               }
           }
        } 

    /**
     * Shows the Play Services error dialog. Its outcome returns to onActivityResult under
     * REQUEST_PLAY_SERVICES.
     */
    void showPlayServicesDialog(int statusCode)
        {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        Dialog dialog = instance.getErrorDialog(this,statusCode,REQUEST_PLAY_SERVICES);
        dialog.show();
		}

    /**
     * SyncListener callback for the Drive task. On success it clears notesChanged and stores today
     * as "LastBackup" in yyyyMMdd form. Fingerprint is turned off in both cases. After success a
     * dialog closes the screen and ends the process.
     */
    @Override
    public void onSyncComplete(boolean success)
        {
        if (success)
            {
            app.notesChanged = false;
            // Locale.ENGLISH keeps the stored date in ASCII digits whatever the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",Locale.ENGLISH);
            app.putSetting("LastBackup",sdf.format(new Date()));
            }
        app.putSetting("UseFingerprint","false");
        if (!success)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Restore Complete. Restart Safe Notes Pro to continue.")
			.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{ finish(); System.exit(0); }
				});
        AlertDialog alert=builder.create();
        alert.show();
        }
    
    /**
     * True only when there is an active network and it is connected. No active network gives null
     * and so false.
     */
    private boolean isNetworkAvailable()
        {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

        return(activeNetworkInfo != null && activeNetworkInfo.isConnected());
        }

    private boolean isPlayServicesAvailable()
        {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int result = instance.isGooglePlayServicesAvailable(this);
        
        return (result==ConnectionResult.SUCCESS);
        }

    /**
     * A dialog is shown only for errors the user can resolve. For others, restoreFromDrive
     * silently does nothing.
     */
    private void resolvePlayServices()
        {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int result = instance.isGooglePlayServicesAvailable(this);
        if (instance.isUserResolvableError(result))
            showPlayServicesDialog(result);
		}


    /**
     * Without GET_ACCOUNTS, permission is requested, first with an explanation if the system asks
     * for one, and the answer arrives in onRequestPermissionsResult. With the permission, a saved
     * account name is reused and the restore retried; otherwise the account picker opens.
     */
    private void chooseAccount()
        {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)!=PackageManager.PERMISSION_GRANTED)
            {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS))
                {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Access to your contacts/accounts is needed to authenticate with Google Drive. \nSafe Notes Pro does not use your contact information.")
                    .setTitle("Information").setCancelable(false).setPositiveButton("Ok", 
                        new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                                {
                                ActivityCompat.requestPermissions(activity,new String[] { Manifest.permission.GET_ACCOUNTS },PER_REQ_CONTACTS);
                            }});
                AlertDialog alert = builder.create();
                alert.show();
                }
            else
                ActivityCompat.requestPermissions(activity,new String[] { Manifest.permission.GET_ACCOUNTS },PER_REQ_CONTACTS);
            }
        else
            {
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            // The account name is kept in this activity's private preferences under
            // PREF_ACCOUNT_NAME, written by onActivityResult.
            String accountName = settings.getString(PREF_ACCOUNT_NAME,null);
            if (accountName!=null)
				{
                credential.setSelectedAccountName(accountName);
                restoreFromDrive();
				}
            else
                startActivityForResult(credential.newChooseAccountIntent(),REQUEST_ACCOUNT_PICKER);
            }
        }

	/**
	 * A grant repeats the with-permission path of chooseAccount. A denial maps BackupType 2 to 0
	 * and 3 to 1, leaving 0 and 1 unchanged, and reports that the restore cannot run.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	    {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    
    	switch(requestCode)
	    	{
	    	case PER_REQ_CONTACTS:
	    	    if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
	    	    	{
		            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		            String accountName = settings.getString(PREF_ACCOUNT_NAME,null);
		            if (accountName!=null)
		            	{
		                credential.setSelectedAccountName(accountName);
		                restoreFromDrive();
		            	}
		            else
		                startActivityForResult(credential.newChooseAccountIntent(),REQUEST_ACCOUNT_PICKER);
	    	    	}
    	    	else
    	    		{
    	            AppClass app=((AppClass)getApplicationContext());
    	            int backupType=Integer.valueOf(app.getSetting("BackupType", "0"));
    	            if (backupType==2) app.putSetting("BackupType", "0");
    	            if (backupType==3) app.putSetting("BackupType", "1");

    		        AlertDialog.Builder b = new AlertDialog.Builder(activity);
		    	    b.setMessage("Access to your contacts/accounts is needed to authenticate with Google Drive. \nRestore cannot be performed.")
		    	        .setTitle("Information").setCancelable(false).setPositiveButton("Ok",null);
		    	    AlertDialog alertD=b.create();
		    	    alertD.show();
	    	    	}
	    	    break;
	    	}
	    }
    
    /**
     * Waits half a second before acting. A result of 1 records activity and opens NoteList; any
     * other value leaves the lock screen as it is.
     */
    @Override
    public void onFingerprintResult(int result) {
		try { Thread.sleep(500); } catch(InterruptedException ie) { }

		if(result==1) {
			recordActivity();
			startActivity(new Intent(app, NoteList.class));
			finish();
			}
    	}

    /**
     * Key under which the chosen Google account name is saved in preferences.
     */
    static final String PREF_ACCOUNT_NAME = "accountName";
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_PLAY_SERVICES = 1002;
    /**
     * Completes the steps started by restoreFromDrive. A picked account is saved, set on the
     * credential and the restore retried. A resolved Play Services problem or a granted
     * authorization also retries the restore.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
            {
            case REQUEST_ACCOUNT_PICKER:
                // Only an OK result that carries extras and an account name is used; a cancelled
                // picker leaves the credential without an account.
                if(resultCode==RESULT_OK && data!=null && data.getExtras()!=null)
                    {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if(accountName!=null)
                        {
                        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.apply();
    
                        credential.setSelectedAccountName(accountName);
                        restoreFromDrive();
                        }
                    }
                break;
            case REQUEST_PLAY_SERVICES:
                if(resultCode == RESULT_OK)
                    restoreFromDrive();
                else
                    Toast.makeText(activity,"This app requires Google Play Services. Please install " +
                        "Google Play Services on your device and relaunch this app.",Toast.LENGTH_LONG).show();
                break;
            case REQUEST_AUTHORIZATION:
                if(resultCode == RESULT_OK)
                    restoreFromDrive();
                break;
            }
        }

    /**
     * Asks BackupManager to restore this app's backed-up data. restoreStarting stores the token,
     * turns off fingerprint and shows a progress dialog. restoreFinished dismisses it and reruns
     * onResume when the token was above zero, otherwise it tells the user to restart and closes
     * the screen.
     */
    private void requestRestore()
        {
        RestoreObserver ro = new RestoreObserver()
            {
            @Override
            public void onUpdate(int i, String s)
                {
                Log.i("DEBUG", s);
                }

            @Override
            public void restoreFinished(int i)
                {
                Log.i("DEBUG",String.valueOf(i));
                try
                    {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    if(restoreStatus>0)
                        onResume();
                    else
                        {
                        Toast.makeText(activity,"Restart Safe Notes Pro to continue.",Toast.LENGTH_LONG).show();
                        activity.finish();
                        }
                    } catch(Exception e) { }
                }

            @Override
            public void restoreStarting(int token)
                {
                restoreStatus = token;
                app.putSetting("UseFingerprint","false");
                progressDialog=ProgressDialog.show(activity,"Restoring Database",
                    "Please wait while the database is restored.", true, false);
                }
            };

        try
            {
            BackupManager bm=new BackupManager(this);
            // The return code of the request is only logged. The screen's reaction comes through
            // the observer callbacks.
            int ok=bm.requestRestore(ro);
            Log.i("DEBUG", "requestRestore = " + String.valueOf(ok));
            } catch(Exception e) { Log.i("DEBUG","Failed to request restore. Try adb bmgr restore..."); }
        }
	}
