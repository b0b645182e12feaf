/*
 * Shows the list of stored notes and handles what its menu offers: opening, deleting, sorting and
 * searching notes, local file backup and restore, emailing a copy of the database, and Google
 * Drive backup and restore. refreshList queries NoteDatabase and fills a SimpleAdapter. onResume
 * reopens the database, refreshes the list and may start a daily Drive backup, and onPause saves
 * the scroll position and closes the database. The shared field pendingAction names the action in
 * progress and routes permission answers and onSyncComplete. syncWithDrive steps through Play
 * Services, account permission and account choice, and each step comes back through a result
 * handler that calls it again.
 */
package com.jaldalio.ben.safenotespro;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import com.google.api.services.drive.DriveScopes;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.tmatesoft.sqljet.core.SqlJetException;

public class NoteList extends ListActivity implements SyncListener {
	/**
	 * OAuth scope list handed to the credential. DRIVE_FILE limits Drive access to files this app
	 * created or opened.
	 */
	private static final String[] driveScopes = { DriveScopes.DRIVE_FILE };
	/**
	 * Empty array used only as a monitor. The email path reads backup.txt inside
	 * synchronized(syncLock), and because the field is static every instance shares one lock.
	 */
	static final Object[] syncLock = {};
	
	AppClass app;
	NoteDatabase noteStore;
	TextView recordCountView;
	LinearLayout errorView;
	LinearLayout mainLayout;
	TextView emptyView;
	String pinNumber = "";
	Activity hostActivity;
	boolean leavingForMain = false;
	boolean exitOnBack = false;
	EditText searchInput;
	SimpleAdapter adapter;
	ListView listView;
	/**
	 * Rows returned by searchNotes. Each map supplies the "Title", "Created" and "ID" keys that
	 * refreshList binds into one list item.
	 */
	List<Map<String, String>> notes = new ArrayList<Map<String, String>>();
	/**
	 * One array shared by the sort, search and long-press dialogs. Each dialog fills it just
	 * before it shows, and its listener indexes it with the clicked position.
	 */
	String[] menuOptions;
	String appId = "";
	ProgressDialog progressDialog;
	int scrollTop = 0;
	String searchCriterion = "";
	/**
	 * ACTION_EMAIL, ACTION_BACKUP and ACTION_RESTORE have two jobs. They are values of
	 * pendingAction, where 0 means none, and request codes for storage permission requests, which
	 * onRequestPermissionsResult switches on.
	 */
	final int ACTION_EMAIL = 1;
	final int ACTION_BACKUP = 2;
	/**
	 * Filled by the background tasks from the caught exception's message and shown as a toast once
	 * the task ends.
	 */
	String errorMessage = "";
	/**
	 * Set just before BackupTask or RestoreTask starts. While it is true, onResume rebuilds the
	 * layout but skips the editor reset, the list refresh and the backup check. BackupTask clears
	 * it when done.
	 */
	boolean transferInProgress = false;
	final int ACTION_RESTORE = 3;
	int pendingAction = 0;
	
	/**
	 * Drive credential with exponential backoff on retries. It has no selected account until one
	 * is restored from preferences or picked, and syncWithDrive checks for that.
	 */
	GoogleAccountCredential credential;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppClass)getApplicationContext();
		
		// Any UseModern value other than "false" (ignoring case) picks the modern layout and the
		// blue action bar, and a missing setting reads as "false". For example, "FALSE" stays
		// classic and "true" goes modern. The action bar is skipped below Honeycomb, the release
		// that introduced it.
		if (app.getSetting("UseModern", "false").toLowerCase().equals("false")) {
			setContentView(R.layout.notelist);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 0, 0, 0)));
			}
		}
		else {
			setContentView(R.layout.notelistmodern);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 51, 100, 253)));
			}
		}
		
		// Keeps a reference to this activity for anonymous listeners and inner tasks, where "this"
		// would mean the inner object.
		hostActivity = this;
		recordCountView = findViewById(R.id.nlRecordCount);
		errorView = findViewById(R.id.listErrorMessage);
		mainLayout = findViewById(R.id.listMain);
		emptyView = findViewById(android.R.id.empty);
		
        this.setTitle("Safe Notes Pro " + app.getVersionName());
        pinNumber = app.getEncryptedSetting("PinNumber", "");
        getListView().setFastScrollEnabled(true); 

	    // Initialize credentials.
	    credential = GoogleAccountCredential
	        .usingOAuth2(getApplicationContext(), Arrays.asList(driveScopes))
	        .setBackOff(new ExponentialBackOff());
	}
	
	/**
	 * Entry point for all Drive work. Each failed check starts one fix-up and returns, and the
	 * result handler of that fix-up calls this method again, so it repeats until every check
	 * passes. With Play Services, an account and a network, it builds a Drive client and starts at
	 * most one DriveSyncTask, because pendingAction holds a single action. With no network nothing
	 * starts and pendingAction keeps its value.
	 */
	private void syncWithDrive() {
		// Check that Google Play services is available
	    if (!isPlayServicesAvailable()) {
	    	// If Google Play services is unavailable.
    		app.putSetting("extentry", "true");
	    	// A dialog shows only for user-resolvable errors. Its outcome returns to
	    	// onActivityResult as Main.REQUEST_PLAY_SERVICES.
	    	resolvePlayServicesError();
	    }
	    else if (credential.getSelectedAccountName() == null) {
	    	// If we don't have an authenticated account
    		app.putSetting("extentry", "true");
    		// Either asks for GET_ACCOUNTS, reuses a saved account name, or opens the account
    		// picker. Each path ends by calling syncWithDrive once an account is set.
    		requestAccountPermission();
    	}
    	else if (isNetworkAvailable()) {
	    	// We can perform sync operations now
            final HttpTransport transport = AndroidHttp.newCompatibleTransport();
            final JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The DriveRootUrl setting can replace the service root URL. Without it, the Drive
            // library default is used.
            Drive service = new Drive.Builder(transport, jsonFactory, credential)
                .setRootUrl(app.getSetting("DriveRootUrl", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("Safe Notes Pro")
                .build();

	    	// A missing BackupType reads as 0, which is outside the Drive types 2 and 3, so no
	    	// upload runs.
	    	int backupType = Integer.valueOf(app.getSetting("BackupType", "0"));
	    	// A Drive backup runs only for backup types 2 or 3, and only when app.notesChanged has
	    	// been set (the delete handler sets it). The flag is cleared here even when no backup
	    	// is pending.
	    	if (app.notesChanged && (backupType == 2 || backupType == 3)) {
	    		if (pendingAction == ACTION_BACKUP) {    	    	
					new DriveSyncTask().execute(hostActivity, service, "backup", "false");
	    		}
	    		app.notesChanged = false;
	    	}
	    	
		    // Restore from Google Drive
		    if (pendingAction == ACTION_RESTORE) {
		    	// A restore runs whatever the state of notesChanged. What happens after it
		    	// finishes is decided in onSyncComplete.
		    	new DriveSyncTask().execute(hostActivity, service, "restore", "false");
		    }
	    }
	}
	
	/**
	 * Three cases. If the permission is not granted and Android says a rationale is due, an
	 * explanation shows before asking. If it is not granted otherwise, it is asked for directly.
	 * If it is granted, the saved account name is used or the picker opens. Answers come back
	 * through onRequestPermissionsResult under Main.PER_REQ_CONTACTS, which repeats the granted
	 * branch.
	 */
	private void requestAccountPermission() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.GET_ACCOUNTS)) {
				//Show an explanation to the user *asynchronously* (no need to block this
				//thread until the user responds.
				AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);								
				builder.setMessage("Access to your contacts/accounts is needed to authenticate with Google Drive. \nSafe Notes Pro does not use your contact information.")
				       .setTitle("Information")
	     	    	   .setCancelable(false)
	     	    	   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	     	    	       public void onClick(DialogInterface dialog, int id) {
	     	    				ActivityCompat.requestPermissions(hostActivity,
	     	    						new String[]{android.Manifest.permission.GET_ACCOUNTS},
	     	    						Main.PER_REQ_CONTACTS);	     	    	           
	     	    	       }
	     	    	   });
	     	    	AlertDialog alert = builder.create();
	     	    	alert.show();
		    }
		    else {
				ActivityCompat.requestPermissions(hostActivity,
						new String[]{android.Manifest.permission.GET_ACCOUNTS},
						Main.PER_REQ_CONTACTS);
		    }
		}
		else {
		    // getPreferences is private to this activity. The account picker result in
		    // onActivityResult is what writes accountName there.
		    String accountName = getPreferences(Context.MODE_PRIVATE)
			         .getString("accountName", null);
			if (accountName != null) {
			    credential.setSelectedAccountName(accountName);
			    // The account is now set, so this call gets past the account check and reaches the
			    // network branch.
			    syncWithDrive();		    		    
			}
			else {
			    // Start a dialog from which the user can choose an account
			    startActivityForResult(credential.newChooseAccountIntent(), Main.REQUEST_ACCOUNT_PICKER);
			}
		}		
	}
	
	/**
	 * Reports connected only when an active network exists and says it is connected. A null
	 * NetworkInfo means there is no network.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Check that Google Play services APK is installed and up to date.
	 */
	private boolean isPlayServicesAvailable() {
	    final int connectionStatusCode =
	        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
	    // Every status other than SUCCESS, such as a missing, outdated or disabled Play Services,
	    // counts as unavailable.
	    return connectionStatusCode == ConnectionResult.SUCCESS;
	  }
	
	private void resolvePlayServicesError() {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
	    final int connectionStatusCode =
	        availability.isGooglePlayServicesAvailable(this);
		
	    // For errors that are not resolvable, nothing is shown and the Drive flow simply stops
	    // here.
	    if (availability.isUserResolvableError(connectionStatusCode)) {
	      showPlayServicesError(connectionStatusCode);
	    }
	}
	
	/**
	 * Called from onResume to start at most one Drive backup a day. Dates become yyyyMMdd numbers,
	 * so a later day always gives a larger number and plain comparison works. On the same day,
	 * today equals lastBackup and nothing starts. LastBackup is written by onSyncComplete after a
	 * successful backup or restore.
	 */
	private void backupIfDue() {
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    	Long today = Long.valueOf(dateFormat.format(new Date()));
    	String val = app.getSetting("LastBackup", "0");
    	if (val == null) {val = "";}
    	// An empty LastBackup becomes 0, so the first check finds a backup due whenever the other
    	// conditions hold.
    	Long lastBackup = Long.valueOf(val.length() > 0 ? val : "0");
    	int backupType = Integer.valueOf(app.getSetting("BackupType", "0"));

    	// notes comes from the most recent refreshList, which is why onResume refreshes before
    	// calling this.
    	int count = notes.size();
    	// A backup needs the network, Drive backup type 2 or 3, a change since the last sync
    	// (app.notesChanged) and at least one note.
    	if (app.isNetworkAvailable() && (backupType == 2 || backupType == 3) && app.notesChanged && count > 0) {
	    	if (today > lastBackup) {
	    		// syncWithDrive and onSyncComplete branch on it.
	    		pendingAction = ACTION_BACKUP;
	    		// syncWithDrive may first pass through permission or account screens. The backup
	    		// starts only once it reaches the network branch.
	    		syncWithDrive();		    		
	    	}
    	}	    	
	}
	
	/**
	 * Stamps the current wall-clock time as the last activity. onResume measures the lock timeout
	 * from it, so each move to another screen from here calls it first.
	 */
	private void recordActivityTime() {
        Calendar cal = Calendar.getInstance();
        app.setLastActivity(cal.getTimeInMillis());		
	}
	
	/**
	 * Builds a new adapter from a fresh query on every call instead of updating the old one. It
	 * re-attaches both click listeners because onResume may have replaced the content view. Rows
	 * are ordered by the encrypted orderBy setting and filtered by the search state kept on app.
	 */
	private void refreshList() {
		listView = getListView();
        listView.setSmoothScrollbarEnabled(true);
        listView.setFastScrollEnabled(true);
        listView.setScrollingCacheEnabled(false);        
        listView.setOnItemClickListener(itemClickListener);	
		listView.setOnItemLongClickListener(itemLongClickListener);
		
        // Load the database
		if (noteStore == null) {
			// Opened with the app's encryption key. onPause closes the store and onResume reopens
			// it when closed, so this branch covers only a store that was never created.
			noteStore = new NoteDatabase(app.getEncryptionKey());
		}
		
		try {
			// A value starting with "ERROR" is blanked. An empty app ID then selects the
			// emptyList2 text and a non-empty one selects emptyList.
			appId = noteStore.getAppId();
		}
		catch (SqlJetException e) {e.printStackTrace();}
		
		if (appId.toUpperCase().trim().startsWith("ERROR")) {appId = "";}
		
		String orderby = app.getEncryptedSetting("orderBy", "");
		
		try {
			// app.searchCriterion and app.searchText hold the search criterion and text, both
			// empty when no search is set. If the call throws, notes keeps the previous list.
			notes = noteStore.searchNotes(app.searchCriterion, app.searchText, orderby, app.searchNoteIds);
		}
		catch (SqlJetException e) {e.printStackTrace();}
		
		// The IDs found by this search are handed to the next searchNotes call through
		// app.searchNoteIds.
		app.searchNoteIds = noteStore.lastNoteIds;
		
	    // to and from pair by index: Title goes into liNoteTitle, Created into liNoteDate, and ID
	    // into the hidden liID that the click handlers read back.
	    int[] to = {R.id.liNoteTitle, R.id.liNoteDate, R.id.liID};
	    String[] from = {"Title", "Created", "ID"};
		// An empty list puts a hint in the count line and picks one of two empty-list texts,
		// depending on whether appId is blank.
		if (notes.size() < 1) {
			recordCountView.setText("Add new note from menu");
			if (appId.trim().length() <= 0) {
				emptyView.setText(app.getResources().getString(R.string.emptyList2));
			}
			else {
				emptyView.setText(app.getResources().getString(R.string.emptyList));
			}			
		}
		else if (notes.size() >= 1) {
			recordCountView.setText("Total of " + String.valueOf(notes.size()) + " notes");
		}
        // Uses the same UseModern test as onCreate and onResume, so the row layout matches the
        // screen layout.
        if (app.getSetting("UseModern", "false").toLowerCase().equals("false")) {
            adapter = new SimpleAdapter(this, notes, R.layout.listitem, from, to);
        }
        else {
    	    adapter = new SimpleAdapter(this, notes, R.layout.listitemmodern, from, to);        	    
        }
        this.setListAdapter(adapter);
	}
	
	/**
	 * Each pick toggles the sort direction. Picking note title when orderBy is "Title" stores
	 * "Title desc", and any other value, including "Title desc" or a Created order, stores
	 * "Title". Date modified does the same on the Created column, except that an empty orderBy
	 * counts as ascending Created, so the first pick stores "Created desc". An option matching
	 * neither label leaves orderBy alone but still refreshes.
	 */
	private void showSortDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
    	builder.setTitle("Sort By");
    	menuOptions = app.getResources().getStringArray(R.array.SortOptions);
    	builder.setItems(menuOptions, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	String item = menuOptions[which];	    	    	
    	    	String orderBy = app.getEncryptedSetting("orderBy", "");
    	    	if (item.trim().toLowerCase().equals("note title")) {
    	    		if (orderBy.equals("Title")) {
    	    			app.putEncryptedSetting("orderBy", "Title desc");
    	    		}
        	    	else {
        	    		app.putEncryptedSetting("orderBy", "Title");
        	    	}
    	    	}
    	    	else if (item.trim().toLowerCase().equals("date modified")) {
    	    		if (orderBy.equals("Created") || orderBy.length() <= 0) {
    	    			app.putEncryptedSetting("orderBy", "Created desc");
    	    		}
        	    	else {
        	    		app.putEncryptedSetting("orderBy", "Created");
        	    	}
    	    	}
    	    	refreshList();
    	    }
    	});
    	builder.show();
	}
	
	/**
	 * A two-step search: first the field to search, then its value. Options containing "date" get
	 * a date picker, and others get a text box. Both store the criterion and the text on app
	 * before refreshing, which is what makes refreshList filter. A text search on a criterion
	 * containing "note" goes through SearchTask first, so the slower search runs off the UI
	 * thread.
	 */
	private void showSearchDialog() {
       	AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
    	builder.setTitle("Search For");
    	menuOptions = app.getResources().getStringArray(R.array.searchInList);
    	builder.setItems(menuOptions, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	// The 'which' argument contains the index position of the selected item
    	    	searchCriterion = menuOptions[which];
    	    	if (searchCriterion.toLowerCase().contains("date")) {
    	            DatePickerDialog.OnDateSetListener mDateSetListener =
    	                    new DatePickerDialog.OnDateSetListener() {
    	                        public void onDateSet(DatePicker view, int year, 
    	                                        int monthOfYear, int dayOfMonth) {
    	                        	// The values are read back from the picker view and match the
    	                        	// callback's arguments. The month is zero-based, as
    	                        	// Calendar.set expects.
    	                        	DatePicker dp = view;
    	                        	int day = dp.getDayOfMonth();
    	                        	int month = dp.getMonth();
    	                        	int _year = dp.getYear();
    	                        	Calendar cal = Calendar.getInstance();
    	                        	// cal keeps the current time of day. The date-only format
    	                        	// below drops it, so only the picked day reaches the search
    	                        	// text.
    	                        	cal.set(_year, month, day);
    	                        	Date dt = cal.getTime();
	                                // The search text is the picked day in the default locale's
	                                // medium date format, so it has to match how dates are stored
	                                // for this search to find rows.
	                                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
	                                String dts = df.format(dt);	    	                        	
	    	                        app.searchCriterion = searchCriterion;
	    	                    	app.searchText = dts;

	    	                    	refreshList();
    	                        }
    	                    };
                Calendar cal = Calendar.getInstance();
                int yr = cal.get(Calendar.YEAR); 
                int mth = cal.get(Calendar.MONTH); 
                int dy = cal.get(Calendar.DAY_OF_MONTH); 
                DatePickerDialog dateDlg = new DatePickerDialog(hostActivity, mDateSetListener, yr, mth, dy);
                dateDlg.show();
                // Returning here stops the text-entry dialog from also opening for a date search.
                return;    	    		
    	    	}
    	    	
    	    	ViewGroup parent = findViewById(R.id.RelativeLayout01);
    	       	LayoutInflater factory = LayoutInflater.from(hostActivity);
    	        // Inflating with a parent but attachToRoot false gives the view layout parameters
    	        // without adding it to the screen. The dialog takes ownership of it.
    	        final View textEntryView = factory.inflate(R.layout.search, parent, false);
    	        // Stored in a field so the OK listener can read the typed text after the dialog
    	        // closes.
    	        searchInput = textEntryView.findViewById(R.id.searchText);
    	        searchInput.setBackgroundColor(Color.WHITE);
    	        searchInput.setTextColor(Color.BLACK);

    	       	AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
    	    	builder.setTitle("Enter Search Criteria");
    	    	builder.setView(textEntryView);
    	        builder.setCancelable(false)
    	    	       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	    	           public void onClick(DialogInterface dialog, int id) {
    	    	        	   String criteria = searchInput.getText().toString();	    	        	   
    	    	        	   app.searchCriterion = searchCriterion;
    	    	        	   app.searchText = criteria;
    	    	        	   
    	    	        	   if (searchCriterion.toLowerCase().contains("note")) {
    	    	        		   new SearchTask().execute("", "");
    	    	        	   }
    	    	        	   else {
    	    	        		   refreshList();
    	    	        	   }
    	    	           }
    	    	       })
    	    	       .setNegativeButton("Cancel", null);
    	    	AlertDialog alert = builder.create();
    	    	// Asks for the keyboard as soon as the dialog appears, so typing can start at
    	    	// once.
    	    	alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    	    	alert.show();	    		
    	    }
    	});
    	builder.show();       	    	
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View changedView, int position, long id) {
			// The hidden liID view holds the note ID. setSelectedNoteId stores it before EditNote
			// starts, and an empty ID does nothing.
			TextView t = changedView.findViewById(R.id.liID);
			String idString = t.getText().toString();
			if (idString.length() > 0) {
				id = Long.parseLong(idString);
				app.setSelectedNoteId(id);
		        // Stamped before leaving so that returning from EditNote within the timeout
		        // doesn't lock the list.
		        recordActivityTime();
		        startActivity(new Intent(app, EditNote.class));			
			}
		}
	};	
	
	/**
	 * Shows a menu titled with the note's title that offers edit or delete. The selected note ID
	 * is set before the menu appears, so both choices act on it through app.getSelectedNoteId.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View changedView, int position, long id) {
			// Save the selected item
			TextView t = changedView.findViewById(R.id.liID);
			String idString = t.getText().toString();
			// If liID is empty, id keeps the adapter's row id that was passed in.
			if (idString != null && idString.length() > 0) {
				id = Long.parseLong(idString);
			}
			
        	AppSettings loadNote = new AppSettings();
        	try {
        		// If loading fails, the empty AppSettings stays and its getTitle becomes the
        		// dialog title.
        		loadNote = noteStore.loadNote(id);
        	}
        	catch (SqlJetException e) {e.printStackTrace();}
	    	
			app.setSelectedNoteId(id);
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
	    	builder.setTitle(loadNote.getTitle());
	    	menuOptions = app.getResources().getStringArray(R.array.ListItemOptions);	    	
	    	builder.setItems(menuOptions, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	String item = menuOptions[which];
	    	    	if (item.trim().toLowerCase().equals("edit note")) {
	        	        recordActivityTime();
	        	        startActivity(new Intent(app, EditNote.class));
	    	    	}
	    	    	else if (item.trim().toLowerCase().equals("delete note")) {
	    	    		// On confirm, deletes the selected note and sets notesChanged so
	    	    		// backupIfDue and syncWithDrive see a change. It then tells Android's
	    	    		// BackupManager that app data changed so the system can schedule its own
	    	    		// backup. The list refreshes even if the delete throws.
	    	    		AlertDialog.OnClickListener confirmHandler = new AlertDialog.OnClickListener() {
	    	    		    @Override
	    	    		    public void onClick(DialogInterface dialog, int which) {
	    	    		    	try {
	    	    		    		noteStore.deleteNote(app.getSelectedNoteId());
	    	    		    		app.notesChanged = true;
	    		    				BackupManager bm = new BackupManager(hostActivity);
	    		    				bm.dataChanged();
	    	    		    	}
	    	    		    	catch (SqlJetException e) {e.printStackTrace();}
	    	    		    	refreshList();
	    	    		    }
	    	    		};
	    	    		AlertDialog.Builder builderS = new AlertDialog.Builder(hostActivity);
	    	    	    builderS.setMessage("Are you sure you want to delete this note?")
	    	    	           .setTitle("Confirm Delete")
	    	    	           .setPositiveButton("Yes", confirmHandler)
	    	    	           .setNegativeButton("No", null)
	    	    	           .show();	    	    		
	    	    	}
	    	    }
	    	});
	    	builder.show();
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}
	};
	
	/**
	 * The error dialog reports its outcome to onActivityResult under Main.REQUEST_PLAY_SERVICES.
	 */
	void showPlayServicesError(int errorCode) {
	    Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
	        this,
	        errorCode,
	        Main.REQUEST_PLAY_SERVICES);
	    dialog.show();
	  }	

	@Override
	public void onSyncComplete(boolean success) {
		switch (pendingAction) {
			case ACTION_RESTORE:
			    if (success) {
			    	// Recording a successful restore as today's backup and clearing notesChanged
			    	// stops backupIfDue from starting another Drive backup the same day.
			    	app.notesChanged = false;
				    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
				    app.putSetting("LastBackup", dateFormat.format(new Date()));
			    }
			    // Fingerprint unlock is turned off whether or not the restore succeeded.
			    app.putSetting("UseFingerprint", "false");
			    if (!success) {
			    	break;
			    }
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Restore Complete. Restart Safe Notes Pro to continue.")
					   .setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int id) {
				    	    // Ending the process makes the next launch start fresh with the
				    	    // restored database.
				    	    finish();
				    	    System.exit(0);
				    	}
				    });
		    	builder.create().show();
				break;
				
			case ACTION_BACKUP:
				// Both a readable timestamp and a yyyyMMdd day are stored. backupIfDue compares
				// only the day. A failed backup stores neither.
				if (!success) {
					break;
				}
				app.putSetting("LastBackupDate", AppClass.getTimestamp());
		    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
		    	app.putSetting("LastBackup", dateFormat.format(new Date()));
				break;
				
			case ACTION_EMAIL:
				if (!success) {
					Toast.makeText(hostActivity, "The database could not be prepared for emailing.", Toast.LENGTH_LONG).show();
					break;
				}
				// The database copy is expected at safenotesbackup.db in the backup directory. It
				// is shared through FileProvider, so the mail app receives a content URI rather
				// than a file path.
				String attachmentPath = "safenotesbackup.db";
				File fileWithinMyDir = new File(NoteDatabase.getBackupDirectory(), attachmentPath);
				Uri uri = FileProvider.getUriForFile(app.getApplicationContext(), "com.example.safenotespro", fileWithinMyDir);
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, "Safe Notes Backup");
				// Grants the receiving app read access to that content URI.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				String registrationCode = "";				
				// If backup.txt exists, each of its lines is appended to the mail body followed by
				// a newline and a space. Any read error is only logged, and the mail goes out
				// without those lines.
				try {
			        File tmpReg = new File("backup.txt");
			        if (tmpReg.exists()) {
			        	synchronized (syncLock) {
				        	FileInputStream fstream = new FileInputStream("backup.txt");
				        	DataInputStream in = new DataInputStream(fstream);
				        	BufferedReader br= new BufferedReader(new InputStreamReader(in));
				        	String strLine;
				        	while ((strLine = br.readLine()) != null)   {
				        		registrationCode = registrationCode + strLine + "\n ";
				        	}
				        	in.close();
			        	}
			        }
				}
				catch (Exception e) {
					Log.i("DEBUG", "Error: " + e.getMessage());
				}
				intent.putExtra(Intent.EXTRA_TEXT, "Attached is a Safe Notes Database\n" + registrationCode);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				
				intent.setData(uri);
				intent.setType("application/octet-stream");
				// The chooser lets the user pick which app sends the attachment.
				startActivity(Intent.createChooser(intent, "Send mail..."));
			    break;
		}
		
		pendingAction = 0;
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case Main.REQUEST_ACCOUNT_PICKER:
				// The account is saved in this activity's preferences, so requestAccountPermission
				// finds it next time without opening the picker.
				if (resultCode == RESULT_OK && data != null &&
					data.getExtras() != null) {
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("accountName", accountName);
						editor.apply();
						credential.setSelectedAccountName(accountName);
						syncWithDrive();
					}
				}			
				break;
				
			case Main.REQUEST_AUTHORIZATION:
				// Once authorization is granted, the Drive sync is tried again from the start of
				// its checks.
				if (resultCode == RESULT_OK) 
				{
					syncWithDrive();
				}
				break;
				
		    case Main.REQUEST_PLAY_SERVICES:
		    	if (resultCode == RESULT_OK) {
		    		syncWithDrive();
		    	} else {
					Toast.makeText(hostActivity, "This app requires Google Play Services. Please install " +
							"Google Play Services on your device and relaunch this app.", Toast.LENGTH_LONG).show();
		    	}
			}
		
		// FileBrowser returns the chosen folder and file name in the DialogPath and DialogFile
		// extras.
		if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
    	    String path = data.getExtras().getString("DialogPath");
    	    String file = data.getExtras().getString("DialogFile");
    	    
    	    if (requestCode == 1) {
    	    	try {
    	    		// The name is trimmed and upper-cased before the check, so "safenotes.db " is
    	    		// refused too. The thrown message becomes the text of the error dialog below.
    	    		if (file.trim().toUpperCase().equals("SAFENOTESV3.DB") || 
    	    			file.trim().toUpperCase().equals("SAFENOTES.DB")) {
    	    			throw new Exception(file + " is a protected file. It cannot be overwritten.");
    	    		}
        	    	File fullFile = new File(path, file);
        	    	// Set before the task starts. onResume runs as this activity comes back, after
        	    	// this method, and the flag stops it from refreshing while the copy runs.
        	    	transferInProgress = true;
        	    	new BackupTask().execute(fullFile.getPath(), "");	    	    		
    	    	}
    	    	catch (Exception e) {
    	    		AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
    	    		builder.setTitle("Error")
    	    			   .setMessage(e.getMessage())
    	    			   .setCancelable(false)
    	    			   .setPositiveButton("Ok", null);
    	    		builder.create().show();
    	    	}
    	    }
    	    else if (requestCode == 2) {
    	    	try {
        	    	File fullFile = new File(path, file);
        	    	transferInProgress = true;
        	    	// Fingerprint unlock is turned off before the restore begins.
        	    	app.putSetting("UseFingerprint", "false");
        	    	// RestoreTask finishes the activity and ends the process when it is done,
        	    	// success or not.
        	    	new RestoreTask().execute(fullFile.getPath(), "");    	    		
    	    	}
    	    	catch (Exception e) {
    	    		AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
    	    		builder.setTitle("Error")
    	    			   .setMessage(e.getMessage())
    	    			   .setCancelable(false)
    	    			   .setPositiveButton("Ok", null);
    	    		builder.create().show();
    	    	}    		    		
    	    }
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.nlmenu, menu);
	    return true;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			MenuItem clear = menu.findItem(R.id.nlClearSearch);
			if (app.searchText != null && app.searchText.trim().length() > 0) {
				clear.setVisible(true);
			}
			else {
				clear.setVisible(false);
			}
			
			MenuItem m = menu.findItem(R.id.npRestoreFromDrive);
			if (app.isNetworkAvailable()) {
				m.setEnabled(true);
			}
			else {
				m.setEnabled(false);
			}
			
		} catch (Exception e) {}	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.nlAddNote:
	        	app.setSelectedNoteId(0L);
	        	recordActivityTime();
		        startActivity(new Intent(app, EditNote.class));
	            return true;	            
	        case R.id.nlSortBy:
        		showSortDialog();
	            return true;	            
	        case R.id.nlSearch:
	        	showSearchDialog();
	        	return true;
	        case R.id.nlClearSearch:	        	
	        	// Clearing both search fields makes refreshList list notes without a filter.
	        	// app.searchNoteIds is left as it is.
	        	app.searchCriterion = "";
	        	app.searchText = "";
	        	refreshList();
	        	return true;
	        case R.id.nlSettings:
	        	recordActivityTime();
		        startActivity(new Intent(app, Settings.class));
		        return true;
	        case R.id.nlEmailDB:
	        	{
	        		// The permission request below uses the same code, so it lands in the
	        		// ACTION_EMAIL case of onRequestPermissionsResult.
	        		pendingAction = ACTION_EMAIL;
	        	
		    		// Check if a permission is needed.			    	
		    		if (ContextCompat.checkSelfPermission(hostActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    			// The explanation dialog comes first only when Android says a rationale is
		    			// due. Either way, the answer arrives in onRequestPermissionsResult under
		    			// ACTION_EMAIL.
		    			if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    				//Show an explanation to the user *asynchronously* (no need to block this
		    				//thread until the user responds.
		    				AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);								
		    				builder.setMessage("Access to device storage is needed to create/read shared files for email and backup/restore operations.")
		    				       .setTitle("Information")
		    	     	    	   .setCancelable(false)
		    	     	    	   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    	     	    	       public void onClick(DialogInterface dialog, int id) {
		    	     	    				ActivityCompat.requestPermissions(hostActivity,
		    	     	    						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    	     	    						ACTION_EMAIL);	     	    	           
		    	     	    	       }
		    	     	    	   });
		    	     	    	AlertDialog alert = builder.create();
		    	     	    	alert.show();
			    		}
			    		else {
			    			ActivityCompat.requestPermissions(hostActivity,
			    					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    					ACTION_EMAIL);
			    		}
			    	}
		    		else {
			    		// With permission already held, the copy starts at once. pendingAction is
			    		// ACTION_EMAIL, the onSyncComplete case that builds and sends the mail.
			    		new BackupCopyTask().execute(hostActivity, "false");
		    		}
	        	}
	        	
	            return true;
	        case R.id.nlBackupDB:
	        	{
			    	// Local backup uses permission code ACTION_BACKUP. The file browser returns
			    	// with request code 1.
			    	if (ContextCompat.checkSelfPermission(hostActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			    		!= PackageManager.PERMISSION_GRANTED) {
			    		// Same permission pattern as email, but with request code ACTION_BACKUP,
			    		// so a granted answer shows the local-backup confirmation.
			    		if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    			
			    			//Show an explanation to the user *asynchronously* -- don't block
			    			//this thread waiting for the user's response!
			    			AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);								
			    			builder.setMessage("Access to device storage is needed to create/read shared files for email and backup/restore operations.")
			    				   .setTitle("Information")
			    				   .setCancelable(false)
			    				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    					   public void onClick(DialogInterface dialog, int id) {
			    						   ActivityCompat.requestPermissions(hostActivity,
			    								   new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    								   ACTION_BACKUP);	     	    	           
			    					   }
			    				   });
			    			AlertDialog alert = builder.create();
		 	    	     	    	alert.show();
			    		}
			    		else {
			    			ActivityCompat.requestPermissions(hostActivity,
			    					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    					ACTION_BACKUP);
			    		}
			    	}
			    	else {
			    		// A confirmed local backup opens FileBrowser in save mode at the backup
			    		// directory, suggesting safenotesv3.backup and asking it to verify the
			    		// folder is writable.
			    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    		builder.setMessage("This option will create a local backup only. Do you wish to continue?")
    				    	   .setCancelable(false)
    				    	   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				    	       public void onClick(DialogInterface dialog, int id) {
    				    	    			Intent dialogIntent = new Intent(hostActivity, FileBrowser.class);
    				    	    			dialogIntent.putExtra("DialogType", "save");
    				    	    			dialogIntent.putExtra("VerifyWrite", true);
    				    	    			dialogIntent.putExtra("SaveFilename", "safenotesv3.backup");
    				    	    			dialogIntent.putExtra("StartPath", NoteDatabase.getBackupDirectory());
    				    					startActivityForResult(dialogIntent, 1);				    	        }
    				    	   })
    				    	   .setNegativeButton("No", new DialogInterface.OnClickListener() {
    				    	       public void onClick(DialogInterface dialog, int id) {
    				    	                dialog.cancel();
    				    	           }
    				    	});
	    			
	    				    	builder.create().show();		    			
			    	}
	        	}			        
        		
	            return true;
	        case R.id.nlRestoreDB:
	        	{
		    		// Check if a permission is needed.			    	
			    	if (ContextCompat.checkSelfPermission(hostActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			    			!= PackageManager.PERMISSION_GRANTED) {
			    		// Same permission pattern, with request code ACTION_RESTORE.
			    		if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    			//Show an explanation to the user *asynchronously* (no need to block this
			    			//thread until the user responds.
			    			AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);								
			    			builder.setMessage("Access to device storage is needed to create/read shared files for email and backup/restore operations.")
			    				   .setTitle("Information")
			    				   .setCancelable(false)
			    				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    					   public void onClick(DialogInterface dialog, int id) {
			    						   ActivityCompat.requestPermissions(hostActivity,
			    								   new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    								   ACTION_RESTORE);	     	    	           
			    					   }
			    				   });
			    			AlertDialog alert = builder.create();
			    			alert.show();
			    		}
			    		else {
			    			ActivityCompat.requestPermissions(hostActivity,
			    					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    					ACTION_RESTORE);
			    		}
			    	}
			    	else {
			    		// A confirmed restore opens FileBrowser in open mode. The choice returns
			    		// as request code 2 and starts RestoreTask.
			    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    		builder.setMessage("Restoring a database requires you to restart Safe Notes Pro. You will lose all changes made since your backup. Do you wish to continue?")
			    		.setCancelable(false)
			    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int id) {
			    				Intent dialogIntent = new Intent(hostActivity, FileBrowser.class);
			    				dialogIntent.putExtra("DialogType", "open");
			    				dialogIntent.putExtra("StartPath", NoteDatabase.getBackupDirectory());
			    				startActivityForResult(dialogIntent, 2);
			    			}			    	   })
			    		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int id) {
			    				dialog.cancel();
			    			}
			    		});
			    		builder.create().show();			    			
			    	}			    				    		
	        	}	        		
        		
	            return true;
			case R.id.npRestoreFromDrive:
	            // A Drive restore asks for no storage permission. It sets pendingAction and goes
	            // straight into the checks in syncWithDrive.
	            AlertDialog.Builder builderC = new AlertDialog.Builder(this);
	            builderC.setMessage("Restoring a database requires you to restart Safe Notes Pro. You will lose all changes made since your backup. Do you wish to continue?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   app.putSetting("UseFingerprint", "false");
       				   pendingAction = ACTION_RESTORE;
       				   syncWithDrive();
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	            builderC.create().show();				
	            return true;	            
			case R.id.nlHelp:
				Intent helpIntent = new Intent(getApplicationContext(), Help.class);
				helpIntent.putExtra("screen", "list");
				startActivity(helpIntent);
				return true;
				
	        default:
	            // Unhandled items are still reported as consumed.
	            return true;
	    }
	}

    /**
     * Auto-lock check. The list is left for Main when more than 60000 ms (one minute) have passed
     * since the last recorded activity, or when the app is marked locked. The window is 300000 ms
     * (five minutes) if the previous step set "extentry" before leaving for Play Services or the
     * account picker. "extentry" is reset on every resume, so the longer window applies to one
     * return only.
     */
    @Override
    public void onResume() {
    	super.onResume();
	    Calendar calendar = Calendar.getInstance();
	    long currentTime = calendar.getTimeInMillis();
	    long lastActivityTime = app.getLastActivity();
	    String extInput = app.getSetting("extentry", "false");
	    // Example: 90000 ms since the last activity exceeds 60000 and locks the list. With
	    // extentry set, the limit is 300000, so it doesn't lock.
	    long timeout = 60000L;
	    if (extInput.equalsIgnoreCase("true")) {
	    	timeout = 60000L * 5L;
	    }
	    app.putSetting("extentry", "false");
	    if (currentTime - lastActivityTime > timeout || app.isLocked()) {
	    	// The lock flag is cleared and the entered PIN emptied, so Main asks for the PIN
	    	// again.
	    	app.setLocked(false);
	    	leavingForMain = true;
    		app.setEnteredPin("");
    		recordActivityTime();
	    	Intent intent = new Intent(app, Main.class);
		    startActivity(intent);
		    finish();
	    }
	    else {
			// The content view is set again on every resume, so a UseModern change made in
			// Settings takes effect. The view fields are looked up again because the old views
			// were replaced.
			if (app.getSetting("UseModern", "false").toLowerCase().equals("false")) {
				setContentView(R.layout.notelist);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 0, 0, 0)));
				}
			}
			else {
				setContentView(R.layout.notelistmodern);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 51, 100, 253)));
				}			        	    
			}
			
			recordCountView = findViewById(R.id.nlRecordCount);
			errorView = findViewById(R.id.listErrorMessage);
			mainLayout = findViewById(R.id.listMain);
			emptyView = findViewById(android.R.id.empty);
			
    		app.settingsPaused = null;
	    	if (!transferInProgress) {
		    	// Editor state is dropped only when no file transfer is running.
		    	app.editorNote = null;
		        app.editorLastNote = null;		        
		        if (!exitOnBack) {
		    		// onPause closed the database, so it is reopened here before the query.
		    		if (noteStore == null || !noteStore.isDatabaseOpen()) {
		    			noteStore = new NoteDatabase(app.getEncryptionKey());
		    		}

					refreshList();
					
			        // Restore the list scroll position
					View v = getListView().getChildAt(0);
					// Right after the adapter is set, the list may have no children yet, which
					// gives 0.
					scrollTop = (v == null) ? 0 : v.getTop();
					// listpos is the first visible row saved by onPause.
					int listpos = Integer.parseInt(app.getSetting("listpos", "0"));
					getListView().setSelectionFromTop(listpos, scrollTop);
			        
	    	        // Open the last changed note if one was recorded.
	    	        String lastOpen = app.getSetting("lastopen", "");
	    	        if (lastOpen != null && lastOpen.length() > 0) {
	    	        	// Cleared before opening so the note opens only once. The early return
	    	        	// skips backupIfDue on this resume.
	    	        	app.putSetting("lastopen", null);
	    	        	long idValue = Integer.parseInt(lastOpen);
	    	        	if (idValue > 0) {
	    	            	app.setSelectedNoteId(idValue);
		    		        recordActivityTime();
		    		        Intent intent = new Intent(app, EditNote.class);
		    		        startActivity(intent);        		
		    		        return;
	    	        	}
	    	        }

	    	        // Runs after refreshList so the note count it checks is current.
	    	        backupIfDue();
		        }
	    	}
	    }
    }

    @Override
    public void onPause() {
        super.onPause();
        // When leaving for Main, onResume has already stamped the time, so it isn't stamped again
        // here.
        if (!leavingForMain) {recordActivityTime();}
    	app.putSetting("listpos", String.valueOf(getListView().getFirstVisiblePosition()));
        // Closing on every pause means no database handle stays open while the list is in the
        // background.
        if (noteStore != null && noteStore.isDatabaseOpen()) {noteStore.closeDatabase();}
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (noteStore != null && noteStore.isDatabaseOpen()) {noteStore.closeDatabase();}
        System.gc();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    	switch (requestCode) {
    		case ACTION_EMAIL:
    			/* This is an ACTION_EMAIL permission run. 
    			 * If permission is granted, perform the backup
    			 * and then email the database as attachment
    			 */
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				new BackupCopyTask().execute(hostActivity, "false");    	            
    	        }
    			break;
    			
    		case Main.PER_REQ_CONTACTS:
    			/* This is a GET_ACCOUNTS permission run. 
    			 * If permission is granted, perform Sync check.
    			 */
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			String accountName = getPreferences(Context.MODE_PRIVATE)
	    			        .getString("accountName", null);
	    			if (accountName != null) {
	    			    credential.setSelectedAccountName(accountName);
	    			    syncWithDrive();		    		    
	    			}
	    			else {
	    			    // Start a dialog from which the user can choose an account
	    			    startActivityForResult(credential.newChooseAccountIntent(), Main.REQUEST_ACCOUNT_PICKER);
	    			}    	            
    			}
    			else {
    				// Refusing account access removes Drive from the backup type: 2 becomes 0 and
    				// 3 becomes 1. Both fall outside the Drive types checked in backupIfDue and
    				// syncWithDrive, so Drive backups stop.
    				int backupType = Integer.valueOf(app.getSetting("BackupType", "0"));
    				if (backupType == 2) {
    					app.putSetting("BackupType", "0");
    				}
    				if (backupType == 3) {
    					app.putSetting("BackupType", "1");
    				}
    				
    				String errorMsg;
    				// The message depends on which Drive action was waiting for the permission.
    				if (pendingAction == ACTION_BACKUP) {
    					errorMsg = "Access to your contacts/accounts is needed to authenticate with Google Drive. \nGoogle Drive backups will be turned off.";
    				}
    				else {
    					errorMsg = "Access to your contacts/accounts is needed to authenticate with Google Drive. \nRestore cannot be performed.";
    				}
    				
    				AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);								
    				builder.setMessage(errorMsg)
    					   .setTitle("Information")
    					   .setCancelable(false)
    					   .setPositiveButton("Ok", null);
    				builder.create().show();  				
    				
    			}
    			break;
    			
    		case ACTION_BACKUP:
    			/* This is an ACTION_BACKUP permission run. 
    			 * If permission is granted, ask the user to confirm the local backup.
    			 */
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
    				builder.setMessage("This option will create a local backup only. Do you wish to continue?")
    			    	   .setCancelable(false)
    			    	   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    			    	       public void onClick(DialogInterface dialog, int id) {
    			    				Intent dialogIntent = new Intent(hostActivity, FileBrowser.class);
    			    				dialogIntent.putExtra("DialogType", "save");
    			    				dialogIntent.putExtra("VerifyWrite", true);
    			    				dialogIntent.putExtra("SaveFilename", "safenotesv3.backup");
    			    				dialogIntent.putExtra("StartPath", NoteDatabase.getBackupDirectory());
    			    				startActivityForResult(dialogIntent, 1);				    	        }
    			    	   })
    			    	   .setNegativeButton("No", new DialogInterface.OnClickListener() {
    			    	       public void onClick(DialogInterface dialog, int id) {
    			    	                dialog.cancel();
    			    	           }
    			    	});
	    			    	builder.create().show();			    		
    			}
    			break;
    			
    		case ACTION_RESTORE:
    			/* This is an ACTION_RESTORE permission run. 
    			 * If permission is granted, ask the user to confirm the restore.
    			 */
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				// Warn user that data will be restored to older version
    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
    				builder.setMessage("Restoring a database requires you to restart Safe Notes Pro. You will lose all changes made since your backup. Do you wish to continue?")
    			    	   .setCancelable(false)
    			    	   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    			    	       public void onClick(DialogInterface dialog, int id) {
    			    	    			Intent dialogIntent = new Intent(hostActivity, FileBrowser.class);
    			    	    			dialogIntent.putExtra("DialogType", "open");
    			    	    			dialogIntent.putExtra("StartPath", NoteDatabase.getBackupDirectory());
    			    				    startActivityForResult(dialogIntent, 2);
    			    	            }			    	   })
    			    	   .setNegativeButton("No", new DialogInterface.OnClickListener() {
    			    	       public void onClick(DialogInterface dialog, int id) {
    			    	                dialog.cancel();
    			    	           }
    			    	});
	    			    		
    			    	builder.create().show();			    		
    			}
    			break;    			
    	}
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  { 
        // Only the first Back event counts, not repeats. With exitOnBack set, it finishes the
        // list. Otherwise the default Back handling runs. The search key opens the search dialog
        // instead.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (exitOnBack) {
            	this.finish();
            	return false;            
            }
        }
    	else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
    		showSearchDialog();
    		return false;
    	}

        return super.onKeyDown(keyCode, event);
    }    

    
    /**
     * Uses a raw AsyncTask. doInBackground forwards to restoreInBackground on a worker thread,
     * publishProgress shows the progress dialog on the UI thread, and onPostExecute passes the
     * Boolean to showRestoreResult.
     */
    private class RestoreTask extends AsyncTask {
        protected Boolean restoreInBackground(Object... params) {
        	boolean result = true;        
        	try {
        		publishProgress("showProgress");
        		// restoreDatabase receives the full path of the file chosen in FileBrowser.
        		noteStore.restoreDatabase(params[0].toString());
        	}
        	catch (Exception e) {
        		errorMessage = e.getMessage();
            	result = false;            		
        	}
        	return result;
        }

        protected void showRestoreResult(Boolean result) {
        	try {
	        	if (result) {
	        		if (progressDialog.isShowing()) {progressDialog.dismiss();}
			    		
				    // Disable the fingerprint lock
				    app.putSetting("UseFingerprint", "false");
	        		Toast.makeText(hostActivity, "Database Restore was successful", Toast.LENGTH_LONG).show();
	        	}
	        	else {
	        		try {
	        			if (progressDialog.isShowing()) {progressDialog.dismiss();}
	        		}
	        		catch (Exception ee) {}
	        		
				    // Disable the fingerprint lock
	        		app.putSetting("UseFingerprint", "false");
	        		
	        		// Error messages whose first seven characters are "println" in any case are
	        		// replaced with a retry message. A message of exactly "println" is not longer
	        		// than seven characters and is shown as it is. For example, "println needs a
	        		// message" becomes the retry text.
	        		String CUT = "println";
	        		if (errorMessage.length() > CUT.length()) {
	        			if (errorMessage.substring(0, CUT.length()).toLowerCase().equals("println")) {
	        				errorMessage = "Restore process was interupted. Try Again.";
	        			}
	        		}
	        		Toast.makeText(hostActivity, errorMessage, Toast.LENGTH_LONG).show();
	        	}
			}
        	catch (Exception e) {}
			// The process ends after the toast is queued, whatever the result, so the next launch
			// opens the restored database.
			hostActivity.finish();
			System.exit(0);
        }

        @Override
        protected Object doInBackground(Object[] params) {
        	return restoreInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
        	showRestoreResult((Boolean)result);        	
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
        	try {
	        	if (values[0].toString().equalsIgnoreCase("showProgress")) {
	        		progressDialog = ProgressDialog.show(hostActivity, "Restoring the database.", "Please wait...", true, false);
	        	}
        	}
        	catch (Exception e) {}
        }        
    }

    
    /**
     * Same shape as RestoreTask, but it copies the open database to the chosen path and keeps the
     * app running.
     */
    private class BackupTask extends AsyncTask {
        protected Boolean backupInBackground(Object... params) {
        	boolean result = true;        
        	try {
        		publishProgress("showProgress");
        		noteStore.copyDatabaseTo(params[0].toString());
        	}
        	catch (Exception e) {
        		errorMessage = e.getMessage();
            	result = false;            		
        	}
        	return result;
        }

        protected void showBackupResult(Boolean result) {
        	try {
	        	if (result) {
	        		if (progressDialog.isShowing()) {progressDialog.dismiss();}
	        		Toast.makeText(hostActivity, "Database Backup was successful", Toast.LENGTH_LONG).show();
	        	}
	        	else {
	        		try {
	        			if (progressDialog.isShowing()) {progressDialog.dismiss();}        		        			
	        		}
	        		catch (Exception e){}
	        		
	        		// The same "println" check as the restore path, with a backup-specific retry
	        		// message.
	        		String CUT = "println";
	        		if (errorMessage.length() > CUT.length()) {
	        			if (errorMessage.substring(0, CUT.length()).toLowerCase().equals("println")) {
	        				errorMessage = "Backup process was interupted. Try Again.";
	        			}        			
	        		}
	        		Toast.makeText(hostActivity, errorMessage, Toast.LENGTH_LONG).show();
	        	}
        	}
        	catch (Exception e) {}
        	// transferInProgress is cleared before onResume is called directly, so that call
        	// reopens the database and refreshes the list, which the earlier resume skipped.
        	transferInProgress = false;
        	onResume();
        }

        @Override
        protected Object doInBackground(Object[] params) {
        	return backupInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
        	showBackupResult((Boolean)result);        	
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
        	try {
	        	if (values[0].toString().equalsIgnoreCase("showProgress")) {
	        		progressDialog = ProgressDialog.show(hostActivity, "Backing up the database.", "Please wait...", true, false);
	        	}
        	}
        	catch (Exception e) {}
        }        
    }
    
    
    /**
     * Runs searchNotes off the UI thread to fill app.searchNoteIds. refreshList then searches again
     * with that ID list. The result is true on both paths.
     */
    private class SearchTask extends AsyncTask {
        protected Boolean searchInBackground(Object... params) {
        	boolean result = true;        
        	try {
        		publishProgress("showProgress");
        		String orderby =app.getEncryptedSetting("orderBy", "");
        		// Called with an empty ID list rather than app.searchNoteIds. Only the IDs it
        		// leaves in lastNoteIds are kept, and the returned rows are dropped.
        		noteStore.searchNotes(
        				app.searchCriterion, 
        				app.searchText, 
        				orderby, 
        				"");
        		app.searchNoteIds = noteStore.lastNoteIds;
        	}
        	catch (Exception e) {
        		errorMessage = e.getMessage();
            	result = true;            		
        	}
        	return result;
        }

        protected void showSearchResult(Boolean result) {
        	try {
        		if (progressDialog.isShowing()) {progressDialog.dismiss();}
			}
        	catch (Exception e) {}
        	// Runs even when the search threw, so the list always redraws with the current search
        	// state.
        	refreshList();
        }

        @Override
        protected Object doInBackground(Object[] params) {
        	return searchInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
        	showSearchResult((Boolean)result);        	
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
        	try {
	        	if (values[0].toString().equalsIgnoreCase("showProgress")) {
	        		progressDialog = ProgressDialog.show(hostActivity, "Performing Search", "Please wait...", true, false);
	        	}
        	}
        	catch (Exception e) {}
        }        
    }
}
