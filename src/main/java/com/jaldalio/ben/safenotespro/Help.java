/*
 * Shows one help text, picked by the "screen" extra, which is trimmed and matched
 * case-insensitively against pin, list, edit and settings. It writes the current time to AppClass
 * on back and on pause. On resume, a gap of more than 60 seconds locks the app and closes the
 * screen, and any shorter gap clears the lock.
 */
package com.jaldalio.ben.safenotespro;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Calendar;

public class Help extends Activity
{
	AppClass app;
	//Declare references for visual controls
	TextView helpText;
	
	private void recordTimestamp()
	{
		//Get the current date/time
		Calendar now = Calendar.getInstance(); //Get the current date	
		app.setLastActivity(now.getTimeInMillis());
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snhelp);
        
        app = (AppClass)getApplicationContext();
        
        //Reference visual elements
        helpText = findViewById(R.id.snhelp);
        
        Bundle extras = getIntent().getExtras(); 
        //Find out which screen is being requested
        if(extras !=null)
        {
            String screen = extras.getString("screen");
            // An unmatched value leaves helpText with the layout's default content.
            if(screen.trim().toLowerCase().equals("pin"))
            {
            	helpText.setText(R.string.snHelpPin);
            }
            else if(screen.trim().toLowerCase().equals("list"))
            {
            	helpText.setText(R.string.snHelpList);
            }
            else if(screen.trim().toLowerCase().equals("edit"))
            {
            	helpText.setText(R.string.snHelpEdit);
            }
            else if(screen.trim().toLowerCase().equals("settings"))
            {
            	helpText.setText(R.string.snHelpSettings);
            }
        }
        
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event records the time and finishes; auto-repeats of a held key
        // are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	recordTimestamp();
    		finish();
        }
        return super.onKeyDown(keyCode, event);
    } 
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	recordTimestamp();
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
		else
		{
			app.setLocked(false);
		}
	}
    
}
