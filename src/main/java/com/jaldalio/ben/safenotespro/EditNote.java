/*
 * Edits one stored note in a styled EditText. It loads the note through NoteDatabase in onResume
 * and writes it back through autoSave on pause and before export. Styled text is stored as one
 * string: a JSON array of span rules, a '|' and the escaped text, which encodeSpans builds and
 * applySpans parses back into spans. Toolbar listeners rebuild the field's spannable over the
 * selection, then restore scroll and selection. The fields note, lastNote and editMode, together
 * with app.editorNote, app.editorLastNote and app.cache, carry edits across pause, activity
 * results and configuration changes, and onResume locks and closes the editor after 60 seconds
 * without recorded activity.
 */
package com.jaldalio.ben.safenotespro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tmatesoft.sqljet.core.SqlJetException;

public class EditNote extends Activity {

	/**
	 * Created with the app's encryption key in each onResume that is not waiting on a color
	 * result, and closed in onPause and onDestroy when open.
	 */
	NoteDatabase store;
	
	/**
	 * Application object holding settings, lock state, the selected note id, the undo copy and the
	 * handoff fields that carry note state between onPause, onActivityResult and onResume.
	 */
	AppClass app;
    LinearLayout errorMessageLayout;
    LinearLayout mainLayout;
	EditText titleField;
    EditText noteField;
	/**
	 * The note being edited. Before any comparison or save, its title and body are refreshed from
	 * the fields, with the body in the encoded form that encodeSpans returns.
	 */
	AppSettings note;
    /**
     * Snapshot of the note as last loaded or saved. autoSave and onPrepareOptionsMenu mark note
     * modified when its id, title or encoded body differs from this copy.
     */
    AppSettings lastNote;
	Activity activity;
    /**
     * Starts false. When true, onKeyDown takes over the Back key to lock the app and finish.
     */
    boolean canExit = false;
    View toolbarView;

    /**
     * Request code for the color picker. Export and import use 1 and 2, so the three results are
     * told apart in onActivityResult.
     */
    private final int colorPickerRequest = 3;

	private ImageButton boldButton;
	private ImageButton italicButton;
	private ImageButton underlineButton;
	private ImageButton strikeButton;
	private ImageButton textSizeButton;
	private ImageButton colorButton;
	private ImageButton bulletButton;
	private ImageButton linksButton;

	/**
	 * Selection bounds and scroll offset shared by the formatting handlers. The color button
	 * stores them before it starts the picker, because the color is applied later in
	 * onActivityResult, after the picker activity returns.
	 */
	int selectionStart = 0;
	int selectionEnd = 0;
	int scrollPosition = 0;
    /**
     * Set in onPause, or in onCreate when a retained configuration instance exists. onResume then
     * restores the previous edit or view mode instead of applying the "notemode" setting.
     */
    Boolean wasRestored = false;
    /**
     * Set when a color result arrives, so the onResume that follows skips the reload. A reload
     * would reset the fields from app.editorNote or the store and drop the new color span.
     * onResume clears it again.
     */
    boolean resultPending = false;

    /**
     * 1 is edit mode, with a focusable field and the formatting toolbar. 2 is view mode, with a
     * read-only grey field and clickable links.
     */
    int editMode = 1;
    /**
     * Flips between edit mode (1) and view mode (2) from the links button. Leaving view mode makes
     * the field focusable again and rebuilds its text from note's body, which switchToViewMode
     * saved on entry. The text shown in edit mode therefore comes from the encoded form, not from
     * the linkified view text.
     */
    View.OnClickListener toggleModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Captured before the mode change replaces or relinks the text, so the reader's place
            // can be restored afterwards.
            final int scroll = noteField.getScrollY();
            if(editMode == 1){
                switchToViewMode();
            } else {
                editMode = 1;
                titleField.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard stays hidden until the user taps the note field, since focus is
                // parked on the title.
                imm.hideSoftInputFromWindow(titleField.getWindowToken(), 0);
                linksButton.setImageResource(R.drawable.view);
                noteField.setAutoLinkMask(0);
                Linkify.addLinks(noteField, 0);
                noteField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                noteField.setBackgroundColor(Color.WHITE);
                noteField.setFocusable(true);
                noteField.setFocusableInTouchMode(true);
                noteField.setFreezesText(false);
                noteField.setLinksClickable(false);
                noteField.setLongClickable(false);
                // applySpans replaces the field's text with a fresh spannable built from the
                // stored body, so the link spans added for view mode are not carried into edit
                // mode.
                applySpans(note.getBody());
            }
            // Posted so that the scroll runs after the field has laid out its new text. Scrolling
            // at once could act on the old layout.
            noteField.post(new Runnable() {
                public void run() {
                    noteField.scrollTo(0, scroll);
                }
            });
        }
    };

    /**
     * Serialises the six span kinds this editor creates into JSON rules, each with Type, Start and
     * Stop. Rules are grouped by type, not by position. Text sizes are stored divided by screen
     * density and colors as "#RRGGBB". When the text has no spans, only the escaped text is
     * returned, with no "[...]|" prefix; applySpans accepts both forms.
     */
    private String encodeSpans(CharSequence text){
        DisplayMetrics metrics = new DisplayMetrics();
        // The density is needed to turn pixel sizes back into density-independent numbers,
        // matching the multiplication in applySpans.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        SpannableString html = new SpannableString(text);
        JSONArray rules = new JSONArray();
        AbsoluteSizeSpan[] sp = html.getSpans(0, html.length(), AbsoluteSizeSpan.class);
        for(int i = 0; i < sp.length; i++){
            try{
                JSONObject tag = new JSONObject();
                tag.put("Type", "TS");
                tag.put("Start", html.getSpanStart(sp[i]));
                tag.put("Stop", html.getSpanEnd(sp[i]));
                // Rounding up undoes the truncation in sizeListener. At a density of about 1.33, a
                // 24-unit size was stored on the span as 31 px; 31 / 1.33 is about 23.3, and ceil
                // gives back 24. The value is a double such as 24.0, which applySpans reads with
                // getInt.
                tag.put("Size", Math.ceil(sp[i].getSize() / metrics.density));
                rules.put(tag);
            } catch(JSONException e){}
        }
        BulletSpan[] bl = html.getSpans(0, html.length(), BulletSpan.class);
        for(int i = 0; i < bl.length; i++){
            try{
                JSONObject tag = new JSONObject();
                tag.put("Type", "BL");
                tag.put("Start", html.getSpanStart(bl[i]));
                tag.put("Stop", html.getSpanEnd(bl[i]));
                rules.put(tag);
            } catch(JSONException e){}
        }
        StrikethroughSpan[] st = html.getSpans(0, html.length(), StrikethroughSpan.class);
        for(int i = 0; i < st.length; i++){
            try{
                JSONObject tag = new JSONObject();
                tag.put("Type", "ST");
                tag.put("Start", html.getSpanStart(st[i]));
                tag.put("Stop", html.getSpanEnd(st[i]));
                rules.put(tag);
            } catch(JSONException e){}
        }
        UnderlineSpan[] u = html.getSpans(0, html.length(), UnderlineSpan.class);
        for(int i = 0; i < u.length; i++){
            try{
                JSONObject tag = new JSONObject();
                tag.put("Type", "U");
                tag.put("Start", html.getSpanStart(u[i]));
                tag.put("Stop", html.getSpanEnd(u[i]));
                rules.put(tag);
            } catch(JSONException e){}
        }
        StyleSpan[] sty = html.getSpans(0, html.length(), StyleSpan.class);
        for(int i = 0; i < sty.length; i++){
            try{
                JSONObject tag = new JSONObject();
                tag.put("Type", "STL");
                tag.put("Start", html.getSpanStart(sty[i]));
                tag.put("Stop", html.getSpanEnd(sty[i]));
                // Stores the Typeface style int (BOLD is 1, ITALIC is 2), which applySpans passes
                // straight back into a new StyleSpan.
                tag.put("Style", sty[i].getStyle());
                rules.put(tag);
            } catch(JSONException e){}
        }
        ForegroundColorSpan[] fg = html.getSpans(0, html.length(), ForegroundColorSpan.class);
        for(int i = 0; i < fg.length; i++){
            try{
                JSONObject tag = new JSONObject();
                tag.put("Type", "CLR");
                tag.put("Start", html.getSpanStart(fg[i]));
                tag.put("Stop", html.getSpanEnd(fg[i]));
                // Masking with 0xFFFFFF drops the alpha byte, so 0xFFFF0000 is written as
                // "#FF0000", which Color.parseColor in applySpans reads back as opaque red.
                tag.put("Color", String.format("#%06X", (0xFFFFFF & fg[i].getForegroundColor())));
                rules.put(tag);
            } catch(JSONException e){}
        }
        String dbHtml = rules.toString();

        String output = text.toString();
        // "&" must be escaped before "|", so that a literal "&bar;" in the text becomes
        // "&amp;bar;" and is not turned into a pipe on load. After escaping, the text holds no raw
        // "|", so the first "|" in the stored string is the separator.
        output = output.replace("&", "&amp;");
        output = output.replace("|", "&bar;");

        // The rule JSON holds only type codes, numbers and hex color strings, so removing spaces
        // changes no stored value.
        dbHtml = dbHtml.replace(" ", "");
        // A note without spans is stored as its escaped text alone. That keeps plain notes
        // readable and comparable without a "[]|" prefix.
        if(rules.length() > 0){
            output = dbHtml + "|" + output;
        }
        return output;
    }

    /**
     * A noteId of zero or less starts a blank note. The body holds the encoded text; a decrypt
     * failure arrives as the sentinel text in the body, and the dialog then closes the activity.
     */
    private void loadNote(long noteId){
        note = new AppSettings();
        lastNote = new AppSettings();
        if(noteId > 0){
            try {
                // If the store throws, note stays the blank note created above and the editor
                // opens empty.
                note = store.loadNote(noteId);
            } catch (SqlJetException e) {
                e.printStackTrace();
            }
        }
        if(note.getBody().equals("*** Error getting note")){
            // A blank new note is never saved, so the stored note is left as it is.
            note = new AppSettings();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("There was an error decrypting the note.")
                    .setCancelable(false)
                    .setTitle("ERROR")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // app.undoNote keeps the loaded state for Undo.
            app.undoNote = note.copy();
            // lastNote's body is re-encoded from the field rather than copied from note. It then
            // matches exactly what encodeSpans produces on the next comparison, even when the
            // stored body was an equivalent string such as "[]|text" or rules in another order.
            titleField.setText(note.getTitle());
            applySpans(note.getBody());
            lastNote.setTitle(note.getTitle());
            lastNote.setBody(encodeSpans(noteField.getText()));
            lastNote.setId(note.getId());
        }
    }

    /**
     * Parses a stored body back into noteField. The string is split at its first '|' only when it
     * starts with '[' and the character just before the '|' is ']'; otherwise the whole string is
     * treated as text with no rules. For example, "[{"Type":"U","Start":0,"Stop":1}]|a&bar;b"
     * gives the text "a|b" with an underline on "a". Each rule is applied on its own, so one bad
     * rule is skipped without losing the others.
     */
    private void applySpans(String dbHtml){
        String strRules = "[]";
        String strDoc = "";
        JSONArray rules = new JSONArray();
        int separator = dbHtml.indexOf("|");
        // separator > 1 requires at least two characters before it; the shortest rule list is
        // "[]".
        if(separator > 1){
            String left = dbHtml.substring(0, 1);
            String right = dbHtml.substring(separator - 1, separator);
            // Checking both brackets keeps plain text that contains an escaped-looking '|' from
            // being read as rules unless it has the rule-array shape.
            if(left.equals("[") && right.equals("]")){
                strRules = dbHtml.substring(0, separator);
                strDoc = dbHtml.substring(separator + 1);
            } else {
                strRules = "[]";
                strDoc = dbHtml;
            }
        } else {
            strRules = "[]";
            strDoc = dbHtml;
        }
        // Decode in the reverse order of encodeSpans: "&bar;" before "&amp;". In the other order,
        // a stored "&amp;bar;" would become "&bar;" and then a stray "|".
        strDoc = strDoc.replace("&bar;", "|");
        strDoc = strDoc.replace("&amp;", "&");

        Spanned html = new SpannableString(strDoc);
        SpannableString spanHtml = new SpannableString(html);
        try{
            // Unparsable rule text leaves the array empty, so the text is still shown, only
            // unstyled.
            rules = new JSONArray(strRules);
        } catch(JSONException innerEx) {}

        JSONObject tag;
        String type;
        int from = 0;
        int to = 0;
        int size = 0;
        int color = 0;
        int style = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        for(int i = 0; i < rules.length(); i++){
            try {
                tag = rules.getJSONObject(i);
                type = tag.getString("Type");
                from = tag.getInt("Start");
                to = tag.getInt("Stop");
                // Reversed ranges are swapped, so Start 8 and Stop 3 give a span over 3..8.
                if(to < from){
                    from = tag.getInt("Stop");
                    to = tag.getInt("Start");
                }
                // Stop is clamped to the text length. A Start past the end or below zero still
                // makes setSpan throw, and the catch below drops that single rule.
                if(to > html.length()){ to = html.length(); }
                if (type.trim().toUpperCase().equals("TS")) {
                    size = tag.getInt("Size");
                    // Stored sizes are density-independent. A Size of 16 at density 1.5 becomes a
                    // 24 px span.
                    size = (int)(size * metrics.density);
                    spanHtml.setSpan(new AbsoluteSizeSpan(size), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (type.trim().toUpperCase().equals("BL")) {
                    // The 15 is the bullet's gap width in pixels. bulletListener and bulletEnter
                    // use the same value, so all bullets look alike.
                    spanHtml.setSpan(new BulletSpan(15), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (type.trim().toUpperCase().equals("ST")) {
                    spanHtml.setSpan(new StrikethroughSpan(), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (type.trim().toUpperCase().equals("U")) {
                    spanHtml.setSpan(new UnderlineSpan(), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (type.trim().toUpperCase().equals("STL")) {
                    style = tag.getInt("Style");
                    spanHtml.setSpan(new StyleSpan(style), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (type.trim().toUpperCase().equals("CLR")) {
                    // Color.parseColor throws on a malformed value, and the catch below then skips
                    // only this rule.
                    color = Color.parseColor(tag.getString("Color"));
                    spanHtml.setSpan(new ForegroundColorSpan(color), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception innerEx) {}
        }
        noteField.setText(spanHtml);
    }

	/**
	 * Stores the current time in milliseconds. onResume measures the idle gap from this value to
	 * decide whether the editor must lock.
	 */
	private void recordLastActivity()
	{
		Calendar calendar = Calendar.getInstance();
		app.setLastActivity(calendar.getTimeInMillis());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppClass)getApplicationContext();
        // Any value other than "false" (in any case) selects the modern layout and its blue action
        // bar. The action bar is styled only on API 11 and later, where getActionBar exists.
        if(app.getSetting("UseModern", "false").toLowerCase().equals("false")){
            setContentView(R.layout.editnote);
            if(Build.VERSION.SDK_INT >= 11) {
                getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255,0,0,0)));
            }
        } else {
            setContentView(R.layout.editnotemodern);
            if(Build.VERSION.SDK_INT >= 11){
                getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255,51,100,253)));
            }
        }
		activity = this;
		setTitle("Safe Notes Pro " + app.getVersionName());

		titleField = findViewById(R.id.enTitle);
		noteField = findViewById(R.id.enNote);
        errorMessageLayout = findViewById(R.id.editNoteErrorMessage);
        mainLayout = findViewById(R.id.editNoteMain);

		boldButton = findViewById(R.id.buttonBold);
		italicButton = findViewById(R.id.buttonItalic);
		underlineButton = findViewById(R.id.buttonUnderline);
		strikeButton = findViewById(R.id.buttonStrikeThrough);
		textSizeButton = findViewById(R.id.buttonTextSize);
		colorButton = findViewById(R.id.buttonColor);
		bulletButton = findViewById(R.id.buttonBulletList);
		linksButton = findViewById(R.id.buttonEnableLinks);
        toolbarView = findViewById(R.id.toolbarView);
		
		// The formatting buttons start disabled and are enabled only while the note field has
		// focus, through the focus listener below.
		disableToolbar();

		boldButton.setOnClickListener(styleListener);
		italicButton.setOnClickListener(styleListener);
		underlineButton.setOnClickListener(underlineListener);
		strikeButton.setOnClickListener(strikeListener);
		bulletButton.setOnClickListener(bulletListener);
		textSizeButton.setOnClickListener(sizeListener);
        linksButton.setOnClickListener(toggleModeListener);
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a non-empty selection opens the picker. The range is normalised so that
				// start is not after end, and it is kept in the shared fields together with the
				// scroll offset, because the result arrives later in onActivityResult.
				selectionStart = noteField.getSelectionStart();
		        selectionEnd = noteField.getSelectionEnd();
		        if(selectionStart != selectionEnd){
			        if(noteField.getSelectionEnd() < noteField.getSelectionStart()){
			        	selectionEnd = noteField.getSelectionStart();
			        	selectionStart = noteField.getSelectionEnd();
			        }

	    	    	scrollPosition = noteField.getScrollY();
			        
	    			if(selectionStart < 0){ selectionStart = 0; }
	    			if(selectionEnd < 0){ selectionEnd = 0; }

                    Intent myIntent = new Intent(activity, ColorPicker.class);
                    startActivityForResult(myIntent, colorPickerRequest);
			    }
			}
		});
		
		noteField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus tracks the mode. switchToViewMode moves focus to the title, so losing
				// focus here is what disables the toolbar in view mode.
				if(hasFocus){
					enableToolbar();
				} else {
					disableToolbar();
				}
				// updateToolbarState can throw while the field's state is in flux, and a failure
				// here only leaves the icons unchanged.
				try{
					updateToolbarState();
				}catch(Exception ignore){}
			}
		});
	
	    noteField.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
                // In view mode the toolbar is disabled, so its icons are not refreshed on taps.
                if(editMode == 1){
                    updateToolbarState();
                }
	        }
	    });
	
		noteField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Navigation keys are ignored. For other keys, Enter on key-up runs bulletEnter
				// after the newline is already in the text, so a bulleted line that is split keeps
				// bullets on both halves. Returning false lets the field handle every key
				// normally.
				if(keyCode != KeyEvent.KEYCODE_BACK 
						&& keyCode != KeyEvent.KEYCODE_HOME
						&& keyCode != KeyEvent.KEYCODE_SEARCH
						&& keyCode != KeyEvent.KEYCODE_MENU){
					if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
						bulletEnter(view);
					}
	
					updateToolbarState();
				}
				return false;
			}
		});

        // A non-null value appears only after a configuration change, because
        // onRetainNonConfigurationInstance returned it. The mode saved there in app.cache is read
        // back here.
        if(getLastNonConfigurationInstance() != null){
            wasRestored = true;
            if(app.cache.containsKey("editmode") && app.cache.get("editmode").toString().equals("read")){
                editMode = 2;
            }
        }
	}// onCreate
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.enmenu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
	   super.onDestroy();
       // onPause normally closes the store already. This covers the case where it is still open
       // when the activity is destroyed.
       if(store != null && store.isDatabaseOpen()){
           store.closeDatabase();
       }
	   System.gc();
	} 

    /**
     * Covers the seven formatting buttons. linksButton is not touched here, so the mode toggle
     * stays available in both modes.
     */
    private void enableToolbar(){
        boldButton.setEnabled(true);
        italicButton.setEnabled(true);
        underlineButton.setEnabled(true);
        strikeButton.setEnabled(true);
        bulletButton.setEnabled(true);
        textSizeButton.setEnabled(true);
        colorButton.setEnabled(true);
    }

    private void disableToolbar(){
        boldButton.setEnabled(false);
        italicButton.setEnabled(false);
        underlineButton.setEnabled(false);
        strikeButton.setEnabled(false);
        bulletButton.setEnabled(false);
        textSizeButton.setEnabled(false);
        colorButton.setEnabled(false);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is taken over only when canExit is set; the app is then marked locked and the
		// activity finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && canExit){
            app.setLocked(true);
            finish();
   	     	return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		
		// Runs each time the menu is about to show: it refreshes note from the fields and enables
		// Undo when note differs from lastNote. This method only ever sets the modified flag to
		// true, so Undo stays enabled until note is replaced.
		if(note != null){
			note.setTitle(titleField.getText().toString());
			note.setBody(encodeSpans(noteField.getText()));
		
			if(note.getId() != lastNote.getId()){
				note.setModified(true);
			}
			if(!note.getTitle().equals(lastNote.getTitle())){
				note.setModified(true);
			}
			if(!note.getBody().equals(lastNote.getBody())){
				note.setModified(true);
			}
			
			MenuItem item = menu.findItem(R.id.enUndo);
			if(note.isModified() == false){
				item.setEnabled(false);
			} else {
				item.setEnabled(true);
			}
		}
				
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.enUndo:
			// Restores the copy made when the note was loaded and resets lastNote to it. Later
			// comparisons therefore start from the restored state. Nothing is written until the
			// next autoSave.
			note = app.undoNote.copy();
			titleField.setText(note.getTitle());
            applySpans(note.getBody());
            lastNote.setTitle(note.getTitle());
            lastNote.setBody(encodeSpans(noteField.getText()));
			lastNote.setId(note.getId());
			
			return true;
		case R.id.enEmailNote:
            // The selected id is cleared while the chooser is open. onPause sets it back to note's
            // id when the chooser covers this activity.
            app.setSelectedNoteId(0);
			recordLastActivity();

			try{
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_SUBJECT, titleField.getText().toString());
				// The subject is sent as plain text, while the body passes the field's
				// CharSequence as it stands.
				i.putExtra(Intent.EXTRA_TEXT, noteField.getText());
				startActivity(Intent.createChooser(i, "Select email application."));
			}
			catch(Exception ex){
		    	new AlertDialog.Builder(this)
		        .setMessage("Email functionality is not available. Please check your settings and try again.")
		        .setTitle("Missing Email")
		        .setPositiveButton("Ok", null)
		        .show();
		    }
			return true;
		case R.id.enTextNote:
			recordLastActivity();
			
			// "smsto:" with no number leaves the recipient to the messaging app. When no app can
			// handle the intent, the thrown exception leads to the same dialog as any other
			// failure.
			Uri smsUri = Uri.parse("smsto:");
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
			smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
			smsIntent.putExtra("sms_body", noteField.getText().toString());
			
			try {
				if(smsIntent.resolveActivity(getPackageManager()) != null){
					startActivity(smsIntent);
				} else {
					throw new Exception("");
				}
			} catch(Exception ex){
		    	new AlertDialog.Builder(this)
		        .setMessage("SMS functionality is not available. Please check your settings and try again.")
		        .setTitle("Missing SMS")
		        .setPositiveButton("Ok", null)
		        .show();
			}
			
			return true;
		case R.id.enImportNote:
            // Without storage permission, the request uses code 2. onRequestPermissionsResult then
            // repeats the import flow once the permission is granted.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Access to device storage is needed to create/read shared files for email and backup/restore operations.")
                            .setTitle("Information")
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }

            } else {
                // The overwrite warning appears only when the current note has a title or body.
                // onResume takes app.editorLastNote as lastNote, so the imported note is compared against
                // the note it replaces.
                if(note.getTitle().trim().length() > 0 || note.getBody().trim().length() > 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Warning")
                            .setMessage("Importing a note will overwrite your existing note. You you want to continue?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    app.editorLastNote = note;
                                    Intent myIntent = new Intent(activity, FileBrowser.class);
                                    myIntent.putExtra("DialogType", "open");
                                    myIntent.putExtra("StartPath", NoteDatabase.getBackupDirectory());
                                    // The chosen file comes back in onActivityResult case 2, which
                                    // puts the imported note into app.editorNote for the following
                                    // onResume.
                                    startActivityForResult(myIntent, 2);
                                }
                            })
                            .setNegativeButton("No", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    app.editorLastNote = note;
                    Intent myIntent = new Intent(activity, FileBrowser.class);
                    myIntent.putExtra("DialogType", "open");
                    myIntent.putExtra("StartPath", NoteDatabase.getBackupDirectory());
                    startActivityForResult(myIntent, 2);
                }
            }
            return true;
        case R.id.enExportNote:
            // Same permission pattern as import, with request code 1, which matches the export
            // branch of onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Access to device storage is needed to create/read shared files for email and backup/restore operations.")
                            .setTitle("Information")
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            } else {
                // Saving first refreshes note's title and body from the fields and gives a blank
                // title "No Title". onActivityResult case 1 then exports a copy of that note.
                autoSave();
                Intent myIntent = new Intent(this, FileBrowser.class);
                myIntent.putExtra("DialogType", "save");
                myIntent.putExtra("VerifyWrite", true);
                // The suggested file name is the trimmed title plus ".txt", so a blank title
                // suggests just ".txt".
                myIntent.putExtra("SaveFilename", titleField.getText().toString().trim() + ".txt");
                myIntent.putExtra("StartPath", NoteDatabase.getBackupDirectory());
                startActivityForResult(myIntent, 1);
            }
            return true;
		case R.id.enHelp:
			Intent helpIntent = new Intent(getApplicationContext(), Help.class);
			helpIntent.putExtra("screen", "edit");
			startActivity(helpIntent);
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Writes note to the store when it differs from lastNote or isNewNote is true. A new note
	 * is skipped while both title and body are blank; a stored one is written even when empty.
	 */
	private void autoSave() {
		// Guards let autoSave run even if onResume never loaded a note, for example when the lock
		// check finished the activity first.
		if(note == null){ note = new AppSettings(); }
        if(lastNote == null){ lastNote = new AppSettings(); }
		note.setTitle(titleField.getText().toString());
		note.setBody(encodeSpans(noteField.getText()));
		if(note.getId() != lastNote.getId()){
			note.setModified(true);
		}
		if(!note.getTitle().equals(lastNote.getTitle())){
			note.setModified(true);
		}
		if(!note.getBody().equals(lastNote.getBody())){
			note.setModified(true);
		}
        BackupManager backupManager = new BackupManager(this);
		// A stored note is always considered. A new note is saved only once its title or body has
		// some non-blank text.
		if(!note.isNewNote() || (titleField.getText().toString().trim().length() > 0 || noteField.getText().toString().trim().length() > 0)){
			try {
				// A blank title is replaced before saving, and marking the note modified forces
				// the write even if nothing else changed.
				if(note.getTitle().trim().length() <= 0){
					note.setTitle("No Title");
					note.setModified(true);
				}
                // After a write, lastNote becomes a copy of note, so the next comparison starts
                // from the saved state. app.notesChanged and the backup request tell other parts
                // of the app that stored data changed.
                if(note.isModified() || note.isNewNote()) {
                    store.saveNote(note);
                    lastNote = note.copy();
                    app.setSelectedNoteId(note.getId());
                    app.notesChanged = true;
                    backupManager.dataChanged();
                }
			} catch(Exception ex){
                ex.printStackTrace();
                // A failed save is reported but does not stop the pause. The in-progress text
                // still reaches app.editorNote in onPause.
                Toast.makeText(this, "The note could not be saved.", Toast.LENGTH_LONG).show();
				Log.i("EditNote.AutoSave", ex.getMessage());
			}
            backupManager.dataChanged();
		}
	}	
	
	@Override
	public void onPause() {
		super.onPause();
        // Marks that the next onResume is a return to this editor, so it keeps the current mode
        // rather than applying the "notemode" setting.
        wasRestored = true;
        autoSave();

        // Refreshes note after autoSave. That covers the case where autoSave skipped a blank new
        // note, so the handoff below still carries the field contents.
        note.setTitle(titleField.getText().toString());
        note.setBody(encodeSpans(noteField.getText()));
        if(note == null){ note = new AppSettings(); }
        if(lastNote == null){ lastNote = new AppSettings(); }
		// onResume reloads from the store and then prefers these two copies. Unsaved or imported
		// edits therefore survive the store being closed below.
		app.editorNote = note;
		app.editorLastNote = lastNote;
        if(note != null) {
            app.setSelectedNoteId(note.getId());
        }
		if(store != null && store.isDatabaseOpen()){
            store.closeDatabase();
        }
		recordLastActivity();
		System.gc();
	}// onPause

    @Override
	public void onResume() {
		super.onResume();
		
		Calendar calendar = Calendar.getInstance();
		long currentTime = calendar.getTimeInMillis();
		long lastActivity = app.getLastActivity();
		
		// More than 60,000 ms since the last recorded activity locks the app. For example, a last
		// activity at 1,000,000 and a current time of 1,060,001 give 60,001, so the selected id is
		// kept under "lastopen", the PIN is cleared and the editor finishes without loading. A gap
		// of exactly 60,000 keeps it open.
		if(currentTime - lastActivity > 60000){
            app.putSetting("lastopen", String.valueOf(app.getSelectedNoteId()));
			app.setLocked(true);
            app.setEnteredPin("");
			finish();
		} else {
            // A successful resume clears "lastopen" and unlocks the app.
            app.putSetting("lastopen", null);
			app.setLocked(false);

            // After a color result the fields already hold the new span, so the reload and mode
            // handling are skipped for this one resume.
            if(!resultPending) {

                // A new database object is needed each time, because onPause closed the previous
                // one.
                store = new NoteDatabase(app.getEncryptionKey());

                // The order matters. loadNote first sets app.undoNote and lastNote from the store,
                // then the copies handed over by onPause or an import replace them. Clearing the
                // handoff afterwards means a later resume without a pause starts from the store
                // again.
                loadNote(app.getSelectedNoteId());
                if (app.editorLastNote != null) {
                    lastNote = app.editorLastNote;
                }
                if (app.editorNote != null) {
                    note = app.editorNote;
                }
                app.editorNote = null;
                app.editorLastNote = null;
                // The fields are set again because note may now be the handed-over copy rather
                // than the one loadNote displayed.
                titleField.setText(note.getTitle());
                applySpans(note.getBody());

                // On a return, the mode cached as "edit" wins. Otherwise an editMode of 2, from
                // the cache in onCreate or from before the pause, re-enters view mode so the links
                // are rebuilt on the new text.
                if (wasRestored) {
                    if (app.cache.containsKey("editmode") && app.cache.get("editmode").toString().equals("edit")) {
                        editMode = 1;
                    } else if (editMode == 2) {
                        switchToViewMode();
                    }
                } else {
                    // On a first open, the encrypted "notemode" setting opens existing notes in
                    // view mode. Because editMode starts at 1, the simulated click runs
                    // switchToViewMode. New notes (id 0) always open for editing.
                    if (app.getEncryptedSetting("notemode", "false").toLowerCase().equals("true") && app.getSelectedNoteId() > 0) {
                        linksButton.performClick();
                    }
                }
            }
            resultPending = false;
		}
	}// onResume

    // ***************************************************************
    // *** switch toolbar to view mode
    // ***************************************************************
    private void switchToViewMode(){
        editMode = 2;
        // The encoded text is saved into note's body on entry, because leaving view mode rebuilds
        // the field from that body rather than from the linkified text.
        note.setBody(encodeSpans(noteField.getText()));
        noteField.setAutoLinkMask(0);
        // A zero auto-link mask stops the field from linking on its own. Linkify.ALL then adds
        // link spans for every kind Linkify knows once, over the current text.
        Linkify.addLinks(noteField, Linkify.ALL);
        linksButton.setImageResource(R.drawable.edit);

        toolbarView.setVisibility(View.VISIBLE);
        // Moving focus to the title before the note field becomes unfocusable triggers its focus
        // listener, which disables the toolbar.
        titleField.requestFocus();
        noteField.setBackgroundColor(Color.rgb(245,245,245));
        noteField.setFocusable(false);
        noteField.setFocusableInTouchMode(false);
        // Asks the field to keep its full text, links included, in saved instance state while it
        // is read-only.
        noteField.setFreezesText(true);
        noteField.setLinksClickable(true);
        noteField.setLongClickable(true);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleField.getWindowToken(), 0);
        disableToolbar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 and 2 match the export and import requests in onOptionsItemSelected, and repeat
        // those flows once permission is granted. A denied or cancelled request does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    autoSave();
                    Intent myIntent = new Intent(this, FileBrowser.class);
                    myIntent.putExtra("DialogType", "save");
                    myIntent.putExtra("VerifyWrite", true);
                    myIntent.putExtra("SaveFilename", titleField.getText().toString().trim() + ".txt");
                    myIntent.putExtra("StartPath", NoteDatabase.getBackupDirectory());
                    startActivityForResult(myIntent, 1);
                }
                return;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if(note.getTitle().trim().length() > 0 || note.getBody().trim().length() > 0){
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Warning")
                                .setMessage("Importing a note will overwrite your existing note. You you want to continue?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        app.editorLastNote = note;
                                        Intent myIntent = new Intent(activity, FileBrowser.class);
                                        myIntent.putExtra("DialogType", "open");
                                        myIntent.putExtra("StartPath", NoteDatabase.getBackupDirectory());
                                        startActivityForResult(myIntent, 2);
                                    }
                                })
                                .setNegativeButton("No", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        app.editorLastNote = note;
                        Intent myIntent = new Intent(activity, FileBrowser.class);
                        myIntent.putExtra("DialogType", "open");
                        myIntent.putExtra("StartPath", NoteDatabase.getBackupDirectory());
                        startActivityForResult(myIntent, 2);
                    }

                }
                return;
            }
        }
    }
	
	/**
	 * Runs after Enter inserts a newline, with the cursor just after it. If a bullet touches the
	 * range from one character before the cursor, every such bullet is removed and replaced by
	 * two: one on the line that ends at the new break and one on the line that starts after it.
	 * For example, "abcd" bulleted over 0..4 and split at 2 becomes "ab\ncd", with the cursor at
	 * 3; the bullets become 0..2 and 3..5. The selection and scroll are then restored.
	 */
	public void bulletEnter(View v){
		String strHtml = noteField.getText().toString();
		SpannableString html = new SpannableString(noteField.getText());
		List<BulletSpan> spanList = new ArrayList<BulletSpan>();

    	scrollPosition = noteField.getScrollY();
		selectionStart = noteField.getSelectionStart();
        selectionEnd = noteField.getSelectionEnd();
        if(noteField.getSelectionEnd() < noteField.getSelectionStart()){
        	selectionEnd = noteField.getSelectionStart();
        	selectionStart = noteField.getSelectionEnd();
        }

		if(selectionStart < 0){ selectionStart = 0; }
		if(selectionEnd < 0){ selectionEnd = 0; }

		int start = selectionStart;
    	int end = selectionEnd;

        // Querying from start - 1 includes the newline just typed, so a bullet that spanned the
        // split point is found.
        BulletSpan[] bullets = html.getSpans(selectionStart - 1, selectionEnd, BulletSpan.class);
        for(int i = 0; i < bullets.length; i++){
        	spanList.add(bullets[i]);
        }
        
        if(spanList.size() > 0){
            for(int i = 0; i < spanList.size(); i++){
            	html.removeSpan(spanList.get(i));
            }
            // First line: from just after the last '\n' before start - 1 to the '\n' found from
            // start - 1, which in the example gives 0..2.
            selectionStart = strHtml.substring(0, start - 1).lastIndexOf('\n') + 1;
            if(selectionStart < 0){ selectionStart = 0; }
            selectionEnd = strHtml.indexOf("\n", (start - 1));
            if(selectionEnd < 0){ selectionEnd = strHtml.length(); }

			html.setSpan(new BulletSpan(15), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Second line: from just after the last '\n' before start + 1 to the next '\n' from
			// start + 1, or the text end. In the example that is 3..5.
			selectionStart = strHtml.substring(0, start + 1).lastIndexOf('\n') + 1;
            if(selectionStart < 0){ selectionStart = 0; }
            selectionEnd = strHtml.indexOf("\n", (start + 1));
            if(selectionEnd < 0){ selectionEnd = strHtml.length(); }

			html.setSpan(new BulletSpan(15), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        noteField.setText(html);
        noteField.scrollTo(0, scrollPosition);
        noteField.setSelection(start, end);
        try{
        	updateToolbarState();
        }catch(Exception ignore){}
	}

	/**
	 * Sets each toolbar icon from the spans under the selection. Bold and italic are detected from
	 * StyleSpans whose style is exactly BOLD or ITALIC. The method writes the shared selection
	 * fields, so a caller that needs the real selection must read it again afterwards.
	 */
	public void updateToolbarState(){
		boolean isBold = false;
	    boolean isItalic = false;
	    boolean isUnderline = false; 
	    boolean isStrikeThrough = false;
	    boolean isBulleted = false;
	    
		SpannableString html = new SpannableString(noteField.getText());
		selectionStart = noteField.getSelectionStart();
        selectionEnd = noteField.getSelectionEnd();
        if(noteField.getSelectionEnd() < noteField.getSelectionStart()){
        	selectionEnd = noteField.getSelectionStart();
        	selectionStart = noteField.getSelectionEnd();
        }
        
        // An empty selection is widened one character forward, so a cursor at 5 checks the span
        // covering 5..6, the character after the cursor.
        if(selectionStart == selectionEnd){ selectionEnd++; }
        if(selectionStart < 0){ selectionStart = 0; }
        if(selectionEnd < 0){ selectionEnd = 0; }

        StyleSpan[] styles = html.getSpans(selectionStart, selectionEnd, StyleSpan.class);
        for(int i = 0; i < styles.length; i++){
            if(styles[i].getStyle() == Typeface.BOLD){
            	isBold = true;
            }
            if(styles[i].getStyle() == Typeface.ITALIC){
            	isItalic = true;
            }
        }
        
        UnderlineSpan[] underlines = html.getSpans(selectionStart, selectionEnd, UnderlineSpan.class);
        if(underlines.length > 0){
        	isUnderline = true;
        }
        
        StrikethroughSpan[] strikes = html.getSpans(selectionStart, selectionEnd, StrikethroughSpan.class);
        if(strikes.length > 0){
        	isStrikeThrough = true;
        }
        
        // The bullet query starts one character earlier. A cursor at 0 is moved to 1..2, so the
        // query becomes 0..2 rather than starting at -1.
        if(selectionStart < 1){ selectionStart = 1; selectionEnd = 2; }
        BulletSpan[] bullets = html.getSpans(selectionStart - 1, selectionEnd, BulletSpan.class);
        if(bullets.length > 0){
        	isBulleted = true;
        }
        
	    if(isBold){
	    	boldButton.setImageResource(R.drawable.isbold);
	    } else {
	    	boldButton.setImageResource(R.drawable.bold);
	    }
	    if(isItalic){
	    	italicButton.setImageResource(R.drawable.isitalic);
	    } else {
		    italicButton.setImageResource(R.drawable.italic);
	    }
	    if(isUnderline){
	    	underlineButton.setImageResource(R.drawable.isunderline);
	    } else {
	    	underlineButton.setImageResource(R.drawable.underline);
	    }
	    if(isStrikeThrough){
	    	strikeButton.setImageResource(R.drawable.isstrikethru);
	    } else {
	    	strikeButton.setImageResource(R.drawable.strikethru);
	    }
	    if(isBulleted){
	    	bulletButton.setImageResource(R.drawable.isbullet);
	    } else {
	    	bulletButton.setImageResource(R.drawable.bullet);
	    }
	}
	    
		
	/**
	 * Toggles bold or italic according to the button's tag, "B" or "I"; any other tag gives
	 * Typeface.NORMAL. Matching spans that overlap the selection are removed and their parts
	 * outside it are put back, which clears the style from the selection. A new span over the
	 * selection is added only if none matched. For example, bold over 0..10 with 3..6 selected
	 * leaves bold on 0..3 and 6..10. Unlike the underline and strike toggles, this also runs on an
	 * empty selection.
	 */
	View.OnClickListener styleListener = new View.OnClickListener() {
		public void onClick(View v) {
			int style = Typeface.NORMAL;
			
			String myTag = v.getTag().toString();
			if(myTag.trim().toUpperCase().equals("B")){
				style = Typeface.BOLD;
			} else if(myTag.trim().toUpperCase().equals("I")){
				style = Typeface.ITALIC;
			}
						
			SpannableString html = new SpannableString(noteField.getText());
			List<StyleSpan> spanList = new ArrayList<StyleSpan>();
			List<Integer> start = new ArrayList<Integer>();
			List<Integer> end = new ArrayList<Integer>();
	
			boolean found = false;
	
	    	scrollPosition = noteField.getScrollY();
			selectionStart = noteField.getSelectionStart();
	        selectionEnd = noteField.getSelectionEnd();
	        if(noteField.getSelectionEnd() < noteField.getSelectionStart()){
	        	selectionEnd = noteField.getSelectionStart();
	        	selectionStart = noteField.getSelectionEnd();
	        }
	
	        if(selectionStart < 0){ selectionStart = 0; }
			if(selectionEnd < 0){ selectionEnd = 0; }
			
			StyleSpan[] styles = html.getSpans(selectionStart, selectionEnd, StyleSpan.class);
	        for(int i = 0; i < styles.length; i++){
	            if(styles[i].getStyle() == style){
	            	spanList.add(styles[i]);
	            	start.add(html.getSpanStart(styles[i]));
	            	end.add(html.getSpanEnd(styles[i]));
	            	
	            	found = true;
	            }
	        }
	        
	        for(int i = 0; i < spanList.size(); i++){
	        	html.removeSpan(spanList.get(i));
	
				// The part of the old span before the selection keeps its style.
				if(start.get(i) < selectionStart){
					html.setSpan(new StyleSpan(style), start.get(i), selectionStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        }
		        // The part of the old span after the selection keeps its style.
		        if(end.get(i) > selectionEnd){
		        	html.setSpan(new StyleSpan(style), selectionEnd, end.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        }
	        }
	        
	        if(found == false){
	        	html.setSpan(new StyleSpan(style), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	        
			noteField.setText(html);
	        noteField.scrollTo(0, scrollPosition);
	        noteField.setSelection(selectionStart, selectionEnd);
	        try{
	        	updateToolbarState();
	        }catch(Exception ignore){}
			}
	};

    /**
     * Same remove, split or add toggle as styleListener, applied to every underline span in the
     * range, and only when the selection is not empty.
     */
    View.OnClickListener underlineListener = new View.OnClickListener() {
        public void onClick(View v) {
            SpannableString html = new SpannableString(noteField.getText());
            List<UnderlineSpan> spanList = new ArrayList<UnderlineSpan>();
            List<Integer> start = new ArrayList<Integer>();
            List<Integer> end = new ArrayList<Integer>();

            boolean found = false;

            scrollPosition = noteField.getScrollY();
            selectionStart = noteField.getSelectionStart();
            selectionEnd = noteField.getSelectionEnd();
            if(selectionStart != selectionEnd){
                if (noteField.getSelectionEnd() < noteField.getSelectionStart()) {
                    selectionEnd = noteField.getSelectionStart();
                    selectionStart = noteField.getSelectionEnd();
                }

                if (selectionStart < 0) {
                    selectionStart = 0;
                }
                if (selectionEnd < 0) {
                    selectionEnd = 0;
                }

                UnderlineSpan[] underlines = html.getSpans(selectionStart, selectionEnd, UnderlineSpan.class);
                for (int i = 0; i < underlines.length; i++) {
                    spanList.add(underlines[i]);
                    start.add(html.getSpanStart(underlines[i]));
                    end.add(html.getSpanEnd(underlines[i]));

                    found = true;
                }

                for (int i = 0; i < spanList.size(); i++) {
                    html.removeSpan(spanList.get(i));

                    if (start.get(i) < selectionStart) {
                        html.setSpan(new UnderlineSpan(), start.get(i), selectionStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (end.get(i) > selectionEnd) {
                        html.setSpan(new UnderlineSpan(), selectionEnd, end.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                if (found == false) {
                    html.setSpan(new UnderlineSpan(), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                noteField.setText(html);
                noteField.scrollTo(0, scrollPosition);
                noteField.setSelection(selectionStart, selectionEnd);
                try {
                    updateToolbarState();
                } catch (Exception ignore) {
                }
            }
        }
    };

    /**
     * Same remove, split or add toggle as the underline listener, for strikethrough spans, and
     * only when the selection is not empty.
     */
    View.OnClickListener strikeListener = new View.OnClickListener() {
        public void onClick(View v) {
            SpannableString html = new SpannableString(noteField.getText());
            List<StrikethroughSpan> spanList = new ArrayList<StrikethroughSpan>();
            List<Integer> start = new ArrayList<Integer>();
            List<Integer> end = new ArrayList<Integer>();

            boolean found = false;

            scrollPosition = noteField.getScrollY();
            selectionStart = noteField.getSelectionStart();
            selectionEnd = noteField.getSelectionEnd();
            if(selectionStart != selectionEnd){
                if (noteField.getSelectionEnd() < noteField.getSelectionStart()) {
                    selectionEnd = noteField.getSelectionStart();
                    selectionStart = noteField.getSelectionEnd();
                }

                if (selectionStart < 0) {
                    selectionStart = 0;
                }
                if (selectionEnd < 0) {
                    selectionEnd = 0;
                }

                StrikethroughSpan[] strikes = html.getSpans(selectionStart, selectionEnd, StrikethroughSpan.class);
                for (int i = 0; i < strikes.length; i++) {
                    spanList.add(strikes[i]);
                    start.add(html.getSpanStart(strikes[i]));
                    end.add(html.getSpanEnd(strikes[i]));

                    found = true;
                }

                for (int i = 0; i < spanList.size(); i++) {
                    html.removeSpan(spanList.get(i));

                    if (start.get(i) < selectionStart) {
                        html.setSpan(new StrikethroughSpan(), start.get(i), selectionStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (end.get(i) > selectionEnd) {
                        html.setSpan(new StrikethroughSpan(), selectionEnd, end.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                if (found == false) {
                    html.setSpan(new StrikethroughSpan(), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                noteField.setText(html);
                noteField.scrollTo(0, scrollPosition);
                noteField.setSelection(selectionStart, selectionEnd);
                try {
                    updateToolbarState();
                } catch (Exception ignore) {
                }
            }
        }
    };
	
	View.OnClickListener bulletListener = new View.OnClickListener() {
		public void onClick(View v) {
	
			String strHtml = noteField.getText().toString();
			SpannableString html = new SpannableString(noteField.getText());
			List<BulletSpan> spanList = new ArrayList<BulletSpan>();
	
	    	scrollPosition = noteField.getScrollY();
			selectionStart = noteField.getSelectionStart();
	        selectionEnd = noteField.getSelectionEnd();
	        if(noteField.getSelectionEnd() < noteField.getSelectionStart()){
	        	selectionEnd = noteField.getSelectionStart();
	        	selectionStart = noteField.getSelectionEnd();
	        }
				
	    	int cursor = selectionStart;
	    	int cursorEnd = selectionEnd;
	    	selectionStart = strHtml.substring(0, selectionStart).lastIndexOf('\n') + 1;
	    	if(selectionStart < 0){ selectionStart = 0; }
	    	selectionEnd = strHtml.indexOf("\n", (selectionStart + 1));
	    	if(selectionEnd < 0){ selectionEnd = strHtml.length(); }
	
	    	BulletSpan[] bullets = html.getSpans(selectionStart, selectionEnd, BulletSpan.class);
	        for(int i = 0; i < bullets.length; i++){
	        	spanList.add(bullets[i]);
	        }
	        
	        if(spanList.size() > 0){
	            for(int i = 0; i < spanList.size(); i++){
	            	html.removeSpan(spanList.get(i));
	            }
	        } else {
				html.setSpan(new BulletSpan(15), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	        
			noteField.setText(html);
	        noteField.scrollTo(0, scrollPosition);
	        noteField.setSelection(cursor, cursorEnd);
			try{
				updateToolbarState();
			} catch(Exception ignore){}
			}
	};
	
	
	/**
	 * On a non-empty selection, shows four sizes: 10, 16, 24 and 36, each multiplied by screen
	 * density and truncated to whole pixels. At density 1.5, "Large" becomes 36 px. Size spans
	 * that overlap the selection are cut back to their parts outside it, keeping their old pixel
	 * size, and the chosen size then covers the whole selection. The dialog callback reads the
	 * shared selection fields when the user picks a size.
	 */
	View.OnClickListener sizeListener = new View.OnClickListener() {
		public void onClick(View v) {
			final CharSequence[] sizeNames = {"Small","Normal","Large","XLarge"};
	
			selectionStart = noteField.getSelectionStart();
	        selectionEnd = noteField.getSelectionEnd();
	        if(selectionStart != selectionEnd){
		        if(noteField.getSelectionEnd() < noteField.getSelectionStart()){
		        	selectionEnd = noteField.getSelectionStart();
		        	selectionStart = noteField.getSelectionEnd();
		        }
		
				if(selectionStart < 0){ selectionStart = 0; }
				if(selectionEnd < 0){ selectionEnd = 0; }
		
		    	scrollPosition = noteField.getScrollY();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Pick a Size");
				builder.setItems(sizeNames, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        Toast.makeText(getApplicationContext(), sizeNames[item], Toast.LENGTH_SHORT).show();
				
				        DisplayMetrics metrics = new DisplayMetrics();
				        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				        
				        final int[] sizes = new int[]{(int)(10f * metrics.density),
								        			  (int)(16f * metrics.density),
				        							  (int)(24f * metrics.density),
				        							  (int)(36f * metrics.density)};
				
				    	SpannableString html = new SpannableString(noteField.getText());
				    	List<AbsoluteSizeSpan> spanList = new ArrayList<AbsoluteSizeSpan>();
				    	List<Integer> start = new ArrayList<Integer>();
						List<Integer> end = new ArrayList<Integer>();
				    	List<Integer> size = new ArrayList<Integer>();
						
				    	AbsoluteSizeSpan[] sizeSpans = html.getSpans(selectionStart, selectionEnd, AbsoluteSizeSpan.class);
				        for(int j = 0; j < sizeSpans.length; j++){
				        	spanList.add(sizeSpans[j]);
				        	start.add(html.getSpanStart(sizeSpans[j]));
			            	end.add(html.getSpanEnd(sizeSpans[j]));
			            	size.add(sizeSpans[j].getSize());
				        }
				        
				        for(int j = 0; j < spanList.size(); j++){
				        	html.removeSpan(spanList.get(j));
			
			    			// Keeps the old size on the part of the span before the selection.
			    			if(start.get(j) < selectionStart){
			    				html.setSpan(new AbsoluteSizeSpan(size.get(j)), start.get(j), selectionStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				            }
				            // Keeps the old size on the part of the span after the selection.
				            if(end.get(j) > selectionEnd){
				            	html.setSpan(new AbsoluteSizeSpan(size.get(j)), selectionEnd, end.get(j), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				            }
				        }
				        html.setSpan(new AbsoluteSizeSpan(sizes[item]), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				        noteField.setText(html);
						noteField.scrollTo(0, scrollPosition);
						noteField.setSelection(selectionStart, selectionEnd);
						try{
							updateToolbarState();
						} catch(Exception ignore){}
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
	        }
		}
	};

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String path = data.getExtras().getString("DialogPath");
                    String filename = data.getExtras().getString("DialogFile");
                    Boolean replace = data.getExtras().getBoolean("DialogFileReplace");
                    try {
                        // The two database file names are refused in any letter case, after
                        // trimming. The thrown message is shown by the error dialog below.
                        if (filename.trim().toUpperCase().equals("SAFENOTESV3.DB")
                                || filename.trim().toUpperCase().equals("SAFENOTES.DB")) {
                            throw new Exception(filename + " is a protected file. It cannot be overwritten.");
                        }

                        File file = new File(path, filename);
                        // The file browser reports whether the user agreed to replace the file,
                        // and only then is an existing file deleted first.
                        if (replace && file.exists()) {
                            file.delete();
                        }
                        AppSettings exportNote = note.copy();
                        // The export body is the field's plain text, so the file contains no span
                        // rules or '&' escapes.
                        exportNote.setBody(noteField.getText().toString());
                        store.writeNoteFile(file, exportNote);
                        Toast.makeText(activity, "Export was successful", Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Error")
                                .setMessage(ex.getMessage())
                                .setCancelable(false)
                                .setPositiveButton("Ok", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    String path = data.getExtras().getString("DialogPath");
                    String filename = data.getExtras().getString("DialogFile");
                    try {
                        File file = new File(path, filename);
                        // The imported note is not written here. It goes into app.editorNote,
                        // which the onResume that follows shows in place of the stored note, and
                        // autoSave stores it later.
                        note = store.importNoteFile(file);
                        // getSelectedNoteId holds the value onResume passes to loadNote. When a note is
                        // open, the import is marked not new and changed and takes that value as
                        // its id, so autoSave writes it even when blank.
                        if (app.getSelectedNoteId() != 0) {
                            note.setNewNote(false);
                            note.setModified(true);
                        }
                        note.setId(app.getSelectedNoteId());

                        app.editorNote = note;

                    } catch (Exception ex) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Error")
                                .setMessage(ex.getMessage())
                                .setCancelable(false)
                                .setPositiveButton("Ok", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
            case colorPickerRequest:
                if(resultCode == RESULT_OK){
                    // Set before anything else so the onResume that follows keeps this change
                    // instead of reloading the note.
                    resultPending = true;
                    String myColor = data.getStringExtra("COLOR_PICKER_RESULT");
                    SpannableString html = new SpannableString(noteField.getText());
                    List<ForegroundColorSpan> spanList = new ArrayList<ForegroundColorSpan>();
                    List<Integer> start = new ArrayList<Integer>();
                    List<Integer> end = new ArrayList<Integer>();
                    List<Integer> color = new ArrayList<Integer>();

                    // The range saved by the color button is used, because the field's own
                    // selection may have changed while the picker was shown. Overlapping color
                    // spans are cut to their parts outside it, and the picked color covers the
                    // whole range.
                    if(selectionStart != selectionEnd){
                        if(selectionStart < 0){ selectionStart = 0; }
                        if(selectionEnd < 0){ selectionEnd = 0; }

                        ForegroundColorSpan[] colors = html.getSpans(selectionStart, selectionEnd, ForegroundColorSpan.class);
                        for(int i = 0; i < colors.length; i++){
                            spanList.add(colors[i]);
                            start.add(html.getSpanStart(colors[i]));
                            end.add(html.getSpanEnd(colors[i]));
                            color.add(colors[i].getForegroundColor());
                        }

                        for(int i = 0; i < spanList.size(); i++){
                            html.removeSpan(spanList.get(i));

                            if (start.get(i) < selectionStart) {
                                html.setSpan(new ForegroundColorSpan(color.get(i)), start.get(i), selectionStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            if (end.get(i) > selectionEnd) {
                                html.setSpan(new ForegroundColorSpan(color.get(i)), selectionEnd, end.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        html.setSpan(new ForegroundColorSpan(Color.parseColor(myColor)), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        noteField.setText(html);
                        noteField.scrollTo(0, scrollPosition);
                        noteField.setSelection(selectionStart, selectionEnd);
                        try{
                            updateToolbarState();
                        } catch(Exception ignore){}
                    }
                }
                break;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Records the mode in app.cache before a configuration change. The non-null return is what
        // onCreate sees through getLastNonConfigurationInstance, where it sets wasRestored and
        // reads the mode back.
        if(editMode == 1){
            app.cache.put("editmode", "edit");
        } else {
            app.cache.put("editmode", "read");
        }
        return("YES");
    }
}
