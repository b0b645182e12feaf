/*
 * Exercises note editing across NoteList, EditNote and FileBrowser. It covers adding and titling
 * notes, opening one, undo, save on pause, a body that fails to decrypt, the long-press menu, text
 * export and import, and bullet spans kept through a save. The helpers stamp the activity time
 * before each build so no screen relocks. Screens are chained by passing the intent one screen
 * started into the next buildActivity call. Pausing the EditNote controller saves the note, and
 * results are checked through NoteList's adapter rows, NoteDatabase reads or the raw SqlJet table.
 */
package com.jaldalio.ben.safenotespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.style.BulletSpan;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

public class NoteEditTest extends AppTestBase {

	/**
	 * Stamping the activity time first keeps NoteList from treating the app as idle and relocking.
	 */
	private NoteList list() {
		app.setLastActivity(System.currentTimeMillis());
		return Robolectric.buildActivity(NoteList.class).setup().get();
	}

	/**
	 * It returns the controller so tests can pause and resume. With a null intent, the editor
	 * shows the selected or last saved note, as the export and bullet tests show.
	 */
	private ActivityController<EditNote> edit(Intent intent) {
		app.setLastActivity(System.currentTimeMillis());
		return Robolectric.buildActivity(EditNote.class, intent).setup();
	}

	/**
	 * Going through the list's Add item gives the editor the exact intent NoteList builds for a
	 * new note.
	 */
	private ActivityController<EditNote> addFromList() {
		NoteList list = list();
		list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.nlAddNote));
		return edit(shadowOf(list).getNextStartedActivity());
	}

	private void menu(Activity a, int id) {
		a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void addNoteSavesTitleBodyAndNoTitle() {
		ActivityController<EditNote> c = addFromList();
		// A new note starts with an empty title.
		assertEquals("", c.get().titleField.getText().toString());
		c.get().titleField.setText("Groceries");
		c.get().noteField.setText("milk");
		// Pausing is what saves the note; no save control is pressed.
		c.pause();
		c = addFromList();
		c.get().noteField.setText("body only");
		c.pause();
		NoteList list = list();
		// Two saved notes give "Total of 2 notes", and the note saved without a title is listed as
		// "No Title" after Groceries.
		assertEquals("Total of 2 notes", text(list, R.id.nlRecordCount));
		assertEquals("Groceries", ((Map<?, ?>) list.getListAdapter().getItem(0)).get("Title"));
		assertEquals("No Title", ((Map<?, ?>) list.getListAdapter().getItem(1)).get("Title"));
	}

	@Test
	public void tapOpensNoteSavesEditAndUndoRestores() throws Exception {
		long id = addNote("Trip", "pack bags");
		NoteList list = list();
		ListView lv = list.getListView();
		// Clicking row 0 with a freshly built row view fires the list's item click, which starts
		// EditNote for that note.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		ActivityController<EditNote> c = edit(shadowOf(list).getNextStartedActivity());
		EditNote e = c.get();
		assertEquals("Trip", e.titleField.getText().toString());
		assertEquals("pack bags", e.noteField.getText().toString());
		e.noteField.setText("pack maps");
		// Undo goes back to the body as loaded, "pack bags", not to an earlier keystroke.
		menu(e, R.id.enUndo);
		assertEquals("pack bags", e.noteField.getText().toString());
		e.noteField.setText("pack maps");
		// Pause saves "pack maps"; resume brings the editor back so its menu can be prepared again
		// below.
		c.pause().resume();
		AppSettings stored = new NoteDatabase(app.getEncryptionKey()).loadNote(id);
		assertEquals("Trip", stored.getTitle());
		assertEquals("pack maps", stored.getBody());
		// Created holds the current year, so it is stamped when the note is saved.
		assertTrue(stored.getCreated().contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		// The saved copy keeps its title, so an unchanged note offers no Undo.
		e.onPrepareOptionsMenu(shadowOf(e).getOptionsMenu());
		assertFalse(shadowOf(e).getOptionsMenu().findItem(R.id.enUndo).isEnabled());
	}

	@Test
	public void noteThatCannotBeDecryptedIsLeftAsStored() throws Exception {
		long id = addNote("Trip", "pack bags");
		// The file is opened directly with SqlJet in write mode, outside the app's own classes.
		SqlJetDb raw = SqlJetDb.open(new File(app.getFilesDir(), "safenotesv3.db"), true);
		raw.beginTransaction(SqlJetTransactionMode.WRITE);
		ISqlJetCursor row = raw.getTable("Notes").lookup(null, id);
		// Title and Created are written back unchanged, so only the Note column holds a value that
		// fails decryption.
		row.update(id, row.getValue("Title"), row.getValue("Created"), "0BAD");
		raw.commit();
		raw.close();
		NoteList list = list();
		ListView lv = list.getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		ActivityController<EditNote> c = edit(shadowOf(list).getNextStartedActivity());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("There was an error decrypting the note.", shadowOf(error).getMessage().toString());
		// The body that failed is not shown; the field stays empty.
		assertEquals("", c.get().noteField.getText().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pausing after the error must not save the empty field; the raw read below still finds
		// "0BAD".
		c.pause();
		raw = SqlJetDb.open(new File(app.getFilesDir(), "safenotesv3.db"), false);
		raw.beginTransaction(SqlJetTransactionMode.READ_ONLY);
		assertEquals("0BAD", raw.getTable("Notes").lookup(null, id).getString("Note"));
		raw.close();
	}

	@Test
	public void longPressTitlesDialogEditsAndDeletes() throws Exception {
		addNote("Trip", "pack bags");
		NoteList list = list();
		ListView lv = list.getListView();
		// The long-click listener is called directly for row 0, and its dialog is titled with the
		// note's title.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Trip", shadowOf(dialog).getTitle().toString());
		// Item 0 opens the note in EditNote. Item 1 asks to delete, and the positive button
		// confirms it.
		shadowOf(dialog).clickOnItem(0);
		assertEquals(EditNote.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// With no notes left, the count line shows the add hint instead of a total.
		assertEquals("Add new note from menu", text(list, R.id.nlRecordCount));
	}

	/**
	 * Builds FileBrowser from the intent the editor started for a result and clicks the entry
	 * named fileName, if one is given. It then presses Select and returns the result intent after
	 * checking RESULT_OK.
	 */
	private Intent browse(IntentForResult started, String fileName) {
		app.setLastActivity(System.currentTimeMillis());
		FileBrowser fb = Robolectric.buildActivity(FileBrowser.class, started.intent).setup().get();
		ListView lv = fb.getListView();
		// Every entry with that name is clicked, not just the first; with null, no entry is
		// clicked before Select.
		for (int i = 0; fileName != null && i < lv.getCount(); i++) {
			if (((FileBrowser.Entry) lv.getItemAtPosition(i)).name.equals(fileName)) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
			}
		}
		fb.findViewById(R.id.fbSelect).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
		return shadowOf(fb).getResultIntent();
	}

	@Test
	public void exportWritesTitleAndBodyAndImportReadsFirstLineAsTitle() throws Exception {
		// Export writes to the backup directory, so the storage permission is granted on the
		// shadow application first.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.setSelectedNoteId(addNote("Trip", "pack bags"));
		ActivityController<EditNote> c = edit(null);
		EditNote e = c.get();
		menu(e, R.id.enExportNote);
		IntentForResult save = shadowOf(e).getNextStartedActivityForResult();
		// Handing FileBrowser's result back to the editor is what writes the file.
		shadowOf(e).receiveResult(save.intent, Activity.RESULT_OK, browse(save, null));
		File txt = new File(NoteDatabase.getBackupDirectory(), "Trip.txt");
		// The file is named after the title and holds the title, a newline, then the body.
		assertEquals("Trip\npack bags", new String(Files.readAllBytes(txt.toPath()), "UTF-8"));
		// The title is changed first, so the assertion below shows that import replaces it.
		e.titleField.setText("Changed");
		// A colour picked first must not keep the import from showing.
		e.noteField.requestFocus();
		// Characters 0..4 are selected so the colour button has a range to act on.
		e.noteField.setSelection(0, 4);
		e.findViewById(R.id.buttonColor).performClick();
		pickColour(c, R.id.buttonColor6);
		menu(e, R.id.enImportNote);
		// Import asks for confirmation first, and only the positive button starts FileBrowser for
		// a result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		IntentForResult open = shadowOf(e).getNextStartedActivityForResult();
		Intent picked = browse(open, "Trip.txt");
		// The result arrives while the editor is paused, as when returning from another activity,
		// and resume follows.
		c.pause();
		shadowOf(e).receiveResult(open.intent, Activity.RESULT_OK, picked);
		c.resume();
		assertEquals("Trip", e.titleField.getText().toString());
		// The title comes from the file's first line, while the body keeps the whole file,
		// including that line.
		assertEquals("Trip\npack bags", e.noteField.getText().toString());
	}

	@Test
	public void enterInsideBulletedLineBulletsBothLinesAndKeepsThem() {
		ActivityController<EditNote> c = addFromList();
		EditNote e = c.get();
		e.noteField.setText("abcdef");
		e.noteField.requestFocus();
		// With the cursor at 3 in "abcdef", the bullet button bullets the line.
		e.noteField.setSelection(3);
		e.findViewById(R.id.buttonBulletList).performClick();
		// Enter is sent as key down and up through the field, which splits the line at the cursor.
		e.noteField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		e.noteField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// After the newline at 3, "abc" spans 0..3 and "def" spans 4..7, and each carries its own
		// BulletSpan.
		assertEquals("[0..3, 4..7]", bullets(e.noteField.getText()));
		c.pause();
		// Building the list refreshes the activity time, and edit(null) then reopens the saved
		// note.
		list();
		e = edit(null).get();
		assertEquals("abc\ndef", e.noteField.getText().toString());
		assertEquals("[0..3, 4..7]", bullets(e.noteField.getText()));
	}

	/**
	 * Sorting the "start..end" strings makes the result independent of the order getSpans returns.
	 */
	private static String bullets(Editable text) {
		List<String> found = new ArrayList<>();
		for (BulletSpan b : text.getSpans(0, text.length(), BulletSpan.class)) {
			found.add(text.getSpanStart(b) + ".." + text.getSpanEnd(b));
		}
		Collections.sort(found);
		return found.toString();
	}
}
