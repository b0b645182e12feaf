/*
 * Lets the user pick a folder, an existing file or a save location, and returns the choice to the
 * calling activity. onCreate reads the mode ("folder", "open" or "save") and a start path from the
 * intent extras, wires the widgets and calls refreshList. refreshList rebuilds the Entry list from
 * currentPath and installs an EntryAdapter. Row clicks change currentPath and pathText and then
 * refresh the list, and the Select button returns pathText, plus fileNameEdit in save mode, as
 * extras with RESULT_OK. onPause and onResume share a last-activity time through AppClass and
 * close the browser after more than 60 seconds away.
 */
package com.jaldalio.ben.safenotespro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * currentPath, dialogType and verifyWrite are shared by refreshList and every listener, and
 * pathText's text is what Select returns, so any handler that changes one must keep the others
 * consistent.
 */
public class FileBrowser extends ListActivity {
	TextView pathText;
	TextView titleText;
    EditText fileNameEdit;
    Button selectButton;
    Button cancelButton;
    Activity activity;
    AppClass app;
    /**
     * Navigation always leaves this ending in "/" so that names can be appended directly, for
     * example "/" plus "sdcard" plus "/" gives "/sdcard/".
     */
    private String currentPath = "/";
	/**
	 * Stays "folder" only when the intent has no extras at all; onCreate otherwise replaces it
	 * with a lowercased value.
	 */
	String dialogType = "folder";
	/**
	 * When false, the writability check on the folder is skipped and save mode may enable Select
	 * for folders it cannot write.
	 */
	Boolean verifyWrite = true;
	boolean skipTimestamp = false;
	
	/**
	 * Stores the current time in milliseconds on the application object; onResume compares against
	 * this value to decide whether to lock.
	 */
	private void updateTimestamp() {
		//Get the current date/time
		Calendar currentDate = Calendar.getInstance(); //Get the current date	
		app.setLastActivity(currentDate.getTimeInMillis());
	}
	
	/**
	 * Only checks that File.getCanonicalPath does not throw IOException; the path does not have to
	 * exist, so a new save target passes.
	 */
	public static boolean isValidPath(String path)
	{
	    File file = new File(path);
	    boolean isValid = false;
	    try
	    {
	        file.getCanonicalPath();
	        isValid = true;
	    }
	    catch (IOException e)
	    {
	        //path is not valid
	    }
	    return isValid;
	}
    
	
	/**
	 * Returns only the names of subdirectories, in case-sensitive natural String order; a
	 * non-directory or a null result from File.list gives an empty array.
	 */
	private String[] listFolders(File f)
	{
		ArrayList<String> directories = new ArrayList<String>();
		if(f.isDirectory())
		{
			String fileNames[] = f.list();
			if (fileNames != null)
			{
				for( int i=0; i<fileNames.length; i++ )
				{
					File sub = new File(f.getPath(), fileNames[i]);
					if (sub.isDirectory())
					{
						directories.add(fileNames[i]);
					}
				}
			}
		}
		Collections.sort(directories);
		String[] toReturn = new String[directories.size()];
	    directories.toArray(toReturn);		
	    return toReturn;
	}
	
    /**
     * Binds Entry objects to rows, choosing the same classic or modern row layout as the activity.
     */
    private class EntryAdapter extends ArrayAdapter<Entry> {

        private ArrayList<Entry> entries;

        public EntryAdapter(Context context, int textViewResourceId, ArrayList<Entry> items) {
                super(context, textViewResourceId, items);
                entries = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled convertView is reused as it is, so the layout is picked only when a
                // row is first inflated.
                if (v == null) {
                    LayoutInflater vi = activity.getLayoutInflater();
                    // Any UseModern value other than "false" in any letter case selects the modern
                    // layout.
                    if (app.getSetting("UseModern", "false").toLowerCase().equals("false"))
                    {
                        v = vi.inflate(R.layout.browseritem, null);
                    }
                    else
                    {
                        v = vi.inflate(R.layout.browseritemmodern, null);                    	
                    }
                }
                Entry o = entries.get(position);
                if (o != null) {
                        TextView nameText = v.findViewById(R.id.txtPartName);
                        TextView typeText = v.findViewById(R.id.txtPartType);
                        ImageView iconImage = v.findViewById(R.id.imgPartIcon);
                        if (nameText != null) {
                              nameText.setText(o.name);
                        }
                        if(typeText != null) {
                              typeText.setText(o.type);
                        }
                        if(iconImage != null) {
                        	// The ".." entry is checked by name before type, because it is also
                        	// typed "folder" and would otherwise get the folder icon.
                        	if(o.name.equals(".."))
                        	{
                        		iconImage.setImageResource(R.drawable.icon_up);
                        	}
                        	else
                        	{
                            	if(o.type.equals("folder"))
                            	{
                            		iconImage.setImageResource(R.drawable.folder);
                            	}
                            	else
                            	{
                            		iconImage.setImageResource(R.drawable.unknown);                        		
                            	}                       		
                        	}
                        }
                }
                return v;
        }
}
    

	//Case-insensitive sorting by name
	public class NameComparator implements Comparator<Object> {
		/**
		 * Casts both arguments to Entry, so the comparator may only be used on lists of Entry
		 * objects.
		 */
		public int compare(Object a, Object b) {
			return compareEntries((Entry)a, (Entry)b);
		}
		/**
		 * Lowercasing before compareTo puts "apple" before "Banana"; plain natural order would put
		 * "Banana" first because 'B' (66) sorts before 'a' (97).
		 */
		public int compareEntries(Entry entry1, Entry entry2) {
			String name1 = entry1.name.toLowerCase();
			String name2 = entry2.name.toLowerCase();
			int result = name1.compareTo(name2);
			return result;
		}
	}


    /**
     * Replaced by a new list on every refreshList call, so each adapter keeps the list it was
     * given.
     */
    ArrayList<Entry> entries = new ArrayList<Entry>();

	//Method to refresh the list
	private void refreshList()
	{
		File curDir = new File(currentPath);
		String[] folders = listFolders(curDir);
		entries = new ArrayList<Entry>();
		for (int i = 0; i < folders.length; i++)
		{
			File f = new File(curDir, folders[i]);
			Entry entry = new Entry();
			entry.name = folders[i];
			if(f.isDirectory())
			{
				entry.type = "folder";
			}
			else
			{
				entry.type = "file";
			}
			entries.add(entry);
		}
		// Sorting again here replaces the case-sensitive order that listFolders returned.
		Collections.sort(entries, new NameComparator());
  		boolean isRoot = currentPath.trim().equals("/");
  		// ".." is inserted at index 0 after sorting so that it stays first; at "/" there is no
  		// parent, so it is left out.
  		if(!isRoot)
  		{
  			Entry entry = new Entry();
  			entry.name = "..";
  			entry.type = "folder";
  			entries.add(0, entry);
  		}
  		//File and folder listing
  		if(!dialogType.trim().toLowerCase().equals("folder"))
  		{
  			ArrayList<Entry> entriesSorted = new ArrayList<Entry>();
  			String[] files = listFiles(curDir);
  			for (int j=0; j < files.length; j++)
  			{
  				File f = new File(curDir, files[j]);
  				Entry entry = new Entry();
  				entry.name = files[j];
  				if(f.isDirectory())
  				{
  					entry.type = "folder";
  				}
  				else
  				{
  					entry.type = "file";
  				}
  				entriesSorted.add(entry);
  			}
  			Collections.sort(entriesSorted, new NameComparator());
  			//Now combine the two arraylists
  			entries.addAll(entriesSorted);
  			//Determine if the OK button should be disabled
  			File f = new File(currentPath);
  		  	// Select is enabled only in save mode with a non-blank name, a canonicalizable
  		  	// folder-plus-name path, and a writable folder unless verifyWrite is false; in "open"
  		  	// mode this branch disables it on every refresh.
  		  	if (dialogType.equals("save") && fileNameEdit.getText().toString().trim().length() > 0 && isValidPath(currentPath + fileNameEdit.getText().toString()) && ((f.canWrite() && verifyWrite) || (verifyWrite != true)))
			{
		  	    	pathText.setText(currentPath);
		  	    	selectButton.setEnabled(true);
			}
			else
			{
				selectButton.setEnabled(false);
			}
  		}
  		
  	    pathText.setText(currentPath);
  	    // The adapter's layout must match the one getView inflates, so both read the same
  	    // UseModern setting.
  	    if (app.getSetting("UseModern", "false").toLowerCase().equals("false"))
	    {
		    setListAdapter(
		  		      new EntryAdapter(this, R.layout.browseritem, entries));
	    }
  	    else
	    {
		    setListAdapter(
		  		      new EntryAdapter(this, R.layout.browseritemmodern, entries));
  	    }

	}
	
	
	/**
	 * The counterpart of listFolders: it keeps every entry that is not a directory and uses the
	 * same sorting and empty-array handling.
	 */
	private String[] listFiles(File f)
	{
		ArrayList<String> files = new ArrayList<String>();
    	
		if(f.isDirectory())
		{
			String fileNames[] = f.list();
			if (fileNames != null)
			{
				for( int i=0; i<fileNames.length; i++ )
				{
					File sub = new File(f.getPath(), fileNames[i]);
					if (sub.isDirectory() == false)
					{
						files.add(fileNames[i]);
					}
				}
			}
		}
		Collections.sort(files);
		String[] toReturn = new String[files.size()];
	    files.toArray(toReturn);		
	    return toReturn;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        app = (AppClass)getApplicationContext();
        // The content view must be set before findViewById below, because the widget IDs belong to
        // whichever layout is loaded.
        if (app.getSetting("UseModern", "false").toLowerCase().equals("false"))
        {
        	setContentView(R.layout.filebrowser);
        	// getActionBar exists from API level 11, so older devices keep the theme's default bar
        	// colour.
        	if (android.os.Build.VERSION.SDK_INT >= 11)
            {
            	getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 0, 0, 0)));
            }         	
        }
        else
        {
        	setContentView(R.layout.filebrowsermodern);
          	if (android.os.Build.VERSION.SDK_INT >= 11)
            {
              	getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 51, 100, 253)));
            } 
        }
		
		activity = this;
      
      //Setup references to visual widgets
      pathText = findViewById(R.id.txtCurrentPath);
      selectButton = findViewById(R.id.fbSelect);
      cancelButton = findViewById(R.id.fbCancel);
      titleText = findViewById(R.id.txtTitle); 
      fileNameEdit = findViewById(R.id.filename);
      
      //Let long paths scroll horizontally
      pathText.setHorizontallyScrolling(true);
      
      Bundle extras = getIntent().getExtras(); 
      //Get the dialog type from intent
      if(extras != null)
      {
    	  
    	  // When extras exist but DialogType is absent, the browser opens in "open" mode rather
    	  // than the field's "folder" default.
    	  dialogType = extras.getString("DialogType");
    	  if (dialogType == null)
    	  {
    		  dialogType = "open";
    	  }
    	  dialogType = dialogType.toLowerCase();
    	  // Bundle.getBoolean returns false for a missing key, so callers must pass VerifyWrite
    	  // true to turn the writability check on.
    	  verifyWrite = extras.getBoolean("VerifyWrite");
    	  
    	  String dialogStartPath = extras.getString("StartPath");
    	  // A StartPath is used exactly as given; only paths built by navigation are guaranteed to
    	  // end in "/".
    	  if (dialogStartPath != null)
    	  {
    		  currentPath = dialogStartPath;
    	  }    	  
      }
      
      //Set the title of the dialog
      if(dialogType.trim().toLowerCase().equals("open"))
      {
    	  titleText.setText("Select File");
    	  fileNameEdit.setVisibility(View.GONE);
      }
      else if (dialogType.trim().toLowerCase().equals("save"))
      {
          titleText.setText("Save File As...");
          fileNameEdit.setVisibility(View.VISIBLE);
          // A non-blank SaveFilename prefills the box and enables Select at once, before any
          // folder checks run.
          if (extras.getString("SaveFilename") != null && extras.getString("SaveFilename").trim().length() > 0)
          {
        	  fileNameEdit.setText(extras.getString("SaveFilename").trim());
        	  selectButton.setEnabled(true);
          }
      }
      else
      {
      	titleText.setText("Select Folder");
      	fileNameEdit.setVisibility(View.GONE);
      }
      
      //Setup event handler for the Select Button
      selectButton.setOnClickListener(new View.OnClickListener()
      {
  		public void onClick(View v) 
  		{	
      		// The checks run in order and each failing one overwrites the message, so the last
      		// failure is shown; in save mode an empty name fails both the length check and
      		// isValidPath.
      		String errorMessage = "";
      		if(dialogType.equals("folder") && pathText.getText().length() <= 0)
      		{
      			errorMessage = "Please select a valid folder.";
      		}
      		if(dialogType.equals("open") && pathText.getText().length() <= 0)
      		{
      			errorMessage = "Please select an existing file.";
      		}
      		if(dialogType.equals("save") && pathText.getText().length() <= 0)
      		{
      			errorMessage = "Please select a valid folder.";
      		}
      		if(dialogType.equals("save") && fileNameEdit.getText().length() <= 0)
      		{
      			errorMessage = "Please provide a valid filename.";
      		}
      		if(dialogType.equals("save") && isValidPath(pathText.getText().toString() + fileNameEdit.getText().toString()) == false)
      		{
      			errorMessage = "Please provide a valid filename.";
      		}
  			
  			if(errorMessage.length() > 0)
  			{
          		// The alert's Ok button does nothing, so the browser stays open for the user to
          		// correct the choice.
          		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          		builder.setTitle("Warning")
                .setMessage(errorMessage);
    	
          		builder.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {


        				}
          		});
          		builder.show();
  			}
  			else if(dialogType.equals("save"))
  			{
  				// pathText holds the folder in save mode, so the name is appended directly to form
  				// the full target path.
  				File saveFile = new File(pathText.getText().toString() + fileNameEdit.getText().toString());
	  				
  				// An existing file needs confirmation; Yes returns DialogFileReplace true and No
  				// leaves the browser open.
  				if (saveFile.exists()) 
    			{
              		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
              		builder.setTitle("File Exists")
                    .setMessage("Do you want to overwrite this file?");
        	
              		builder.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int id) {
            		  	  		
            			        // The result extras are added to the activity's own launch intent,
            			        // which is then passed to setResult.
            			        Intent intent = activity.getIntent();
            		        	intent.putExtra("DialogType", dialogType);
            		        	intent.putExtra("DialogPath", pathText.getText().toString());
            		        	intent.putExtra("DialogFile", fileNameEdit.getText().toString());
            		        	intent.putExtra("DialogFileReplace", true);
            		        	setResult(android.app.Activity.RESULT_OK,intent);
            		        	//Close the activity and return the results to the calling activity
            		        	activity.finish();            						
            				}
              		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
          				public void onClick(DialogInterface dialog, int id) {
          					
          				}
      				});
      				builder.show();
    			}
  				else
  				{
            		Intent intent = activity.getIntent();
            		intent.putExtra("DialogType", dialogType);
            		intent.putExtra("DialogPath", pathText.getText().toString());
            		intent.putExtra("DialogFile", fileNameEdit.getText().toString());
            		intent.putExtra("DialogFileReplace", false);
            		setResult(android.app.Activity.RESULT_OK,intent);
            		//Close the activity and return the results to the calling activity
            		activity.finish();
  				}
  			}
  			else
  			{
        		// In "open" mode pathText already holds the full file path; in "folder" mode it
        		// holds the current folder, and DialogFile is then empty.
        		Intent intent = activity.getIntent();
        		intent.putExtra("DialogType", dialogType);
        		intent.putExtra("DialogPath", pathText.getText().toString());
        		intent.putExtra("DialogFile", fileNameEdit.getText().toString());
        		intent.putExtra("DialogFileReplace", false);
        		setResult(android.app.Activity.RESULT_OK,intent);
        		//Close the activity and return the results to the calling activity
        		activity.finish();
  			}
  				
  				
  		} 
      });
      
      //Setup event handler for the Cancel Button
      cancelButton.setOnClickListener(new View.OnClickListener()
      {
  		public void onClick(View v) 
  		{
        	// Cancel still sends DialogType, so the caller can tell which kind of dialog was
        	// dismissed.
        	Intent intent = activity.getIntent();
        	intent.putExtra("DialogType", dialogType);
        	setResult(android.app.Activity.RESULT_CANCELED, intent);
        	//Close the activity and return the results to the calling activity
        	activity.finish();
  		} 
      });
      
      //Define the TextWatcher
      fileNameEdit.addTextChangedListener (new TextWatcher()
      {
  		@Override
  		public void afterTextChanged(Editable editable) {}

  		@Override
  		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  		@Override
  		public void onTextChanged(CharSequence s, int start, int before, int count)
  		{
  		  	// Re-applies the same save-mode enabling rule as refreshList, using the folder shown
  		  	// in pathText, each time the name changes.
  		  	if(dialogType.equals("save"))
  			{
  		  		String path = pathText.getText().toString();
  		  		String filename = fileNameEdit.getText().toString();
  		  		File f = new File(path);
  				if (dialogType.equals("save") && filename.trim().length() > 0 && isValidPath(path + filename) && ((f.canWrite() && verifyWrite) || (verifyWrite != true)))
  				{
  		  	    	selectButton.setEnabled(true);
  				}
  				else
  				{
  					selectButton.setEnabled(false);
  				}
  			}         	
  		}
      });
     
      //Define the list click event handler
      getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
	  	public void onItemClick(AdapterView<?> parent,
	         View view, int position, long id)
	     {
  			// Name and type are read from the row's TextViews rather than from entries, so they
  			// reflect what the row displays.
  			TextView partName = view.findViewById(R.id.txtPartName);	
  			TextView partType = view.findViewById(R.id.txtPartType);
  			
  			// Going up from "/sdcard/Docs/" gives the parent "/sdcard" and so "/sdcard/"; from
  			// "/sdcard/" the parent is "/", which resets currentPath to "/".
  			if(partName.getText().equals(".."))
			{
				//Go up one level
				File curDir = new File(currentPath);
				File toSet = curDir.getParentFile();
				if(toSet != null && toSet.getPath().equals("/") == false)
				{
					currentPath = toSet.getPath() + "/";
				}
				else
				{
					currentPath = "/";
				}
			}
			else
			{
				//Go into directory
				if(partType.getText().toString().toLowerCase().equals("folder"))
				{
					currentPath = currentPath + partName.getText() + "/";
				}
			}
  			
  			// ".." is typed "folder", so moving up also takes this refresh branch.
  			if(partType.getText().toString().toLowerCase().equals("folder"))
  			{
  				//Refresh folder view
    			File folder = new File(currentPath);
  				pathText.setText(currentPath);
  				refreshList();
  			  	// After any move between folders, Select is enabled only in save mode with a
  			  	// writable folder or with verifyWrite off; in other modes it is disabled.
  			  	if(dialogType.equals("save") && ((folder.canWrite() && verifyWrite) || (verifyWrite != true)))
  				{
  		  	    	selectButton.setEnabled(true);
  				}
  				else
  				{
  					selectButton.setEnabled(false);
  				}
  			}
  			else
  			{
  				File f = new File(currentPath + partName.getText().toString());
  				File folder = new File(currentPath);
  			  		// Clicking a file in save mode copies its name into the box, ready to be
  			  		// overwritten, while pathText keeps only the folder.
  			  		if (dialogType.equals("save") && partName.getText().toString().trim().length() > 0 && isValidPath(currentPath + partName.getText().toString()) && ((folder.canWrite() && verifyWrite) || (verifyWrite != true)))
  				{
  			  			pathText.setText(currentPath);
  			  			fileNameEdit.setText(partName.getText());
  			  			selectButton.setEnabled(true);
  				}
  				else if(dialogType.equals("open") && f.canRead())
  				{
  					pathText.setText(currentPath + partName.getText());
  					fileNameEdit.setText("");
  					selectButton.setEnabled(true);
  				}
  				else
  				{
  					pathText.setText(currentPath);
  					fileNameEdit.setText("");
  					selectButton.setEnabled(false);
  				}
  			}
  			
	    }
      });
      
      //Refresh the list
      refreshList();
      
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Only asks the VM to collect garbage; the activity releases nothing of its own here.
		System.gc();		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Unless skipTimestamp is set, leaving the screen counts as activity, so a short switch
		// away does not trigger the lock.
		if(skipTimestamp == false)
		{
			updateTimestamp();
		}
		System.gc();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Calendar currentDate = Calendar.getInstance(); //Get the current date	
		//Check the last modified time stamp
		if((currentDate.getTimeInMillis() - app.getLastActivity()) > 60000)
		{
			app.setLocked(true);
			app.setEnteredPin("");
			finish();
		}
	}
	
    /**
     * Holds one row's display name and its type, which refreshList sets to "folder" or "file".
     */
    public class Entry {
        public String name = "";
        public String type = "";
  }    

}
