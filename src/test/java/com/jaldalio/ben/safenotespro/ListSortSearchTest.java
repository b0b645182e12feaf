/*
 * Covers NoteList's list view, sorting and search dialogs, plus NoteDatabase's searchNotes
 * branches and date handling. Notes are added through addNote, and then their Created column is
 * rewritten directly in the database file so that ordering and date search have fixed dates. rows
 * joins one text view per adapter row with semicolons, so a whole list is compared as one string.
 * menu, pick and search walk the options menu and dialogs, idling after each step.
 */
package com.jaldalio.ben.safenotespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetTable;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

public class ListSortSearchTest extends AppTestBase {

	private NoteList openList() {
		app.setLastActivity(System.currentTimeMillis());
		return Robolectric.buildActivity(NoteList.class).setup().get();
	}

	/** Saves a new note as the editor does, then dates it as if it were made then. */
	private long addDatedNote(String title, String body, String created) throws Exception {
		long id = addNote(title, body);
		// The file is opened for writing directly, and the row is found by the primary key addNote
		// returned.
		SqlJetDb db = SqlJetDb.open(new File(app.getFilesDir(), "safenotesv3.db"), true);
		db.beginTransaction(SqlJetTransactionMode.WRITE);
		ISqlJetTable notes = db.getTable("Notes");
		// Only Created changes, written in the ISO form parseDate accepts.
		notes.lookup(notes.getPrimaryKeyIndexName(), id).updateByFieldNames(Collections.<String, Object>singletonMap("Created", created));
		db.commit();
		// Closed before any NoteDatabase reads the file again.
		db.close();
		return id;
	}

	private static String rows(NoteList list, int field) {
		String s = "";
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			s += ((TextView) list.getListAdapter().getView(i, null, list.getListView()).findViewById(field)).getText() + ";";
		return s;
	}

	private static void menu(NoteList list, int id) {
		list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(id));
		idle();
	}

	private static void pick(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private static void search(NoteList list, int criterion, String text) {
		menu(list, R.id.nlSearch);
		pick(criterion);
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) entry.findViewById(R.id.searchText)).setText(text);
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void listShowsTitlesDatesCountOrEmptyText() throws Exception {
		NoteList list = openList();
		// With no notes the count line prompts to add one, and the empty text switches from
		// emptyList to emptyList2 after changePin("", "").
		assertEquals("Add new note from menu", ((TextView) list.findViewById(R.id.nlRecordCount)).getText().toString());
		assertEquals(app.getString(R.string.emptyList), ((TextView) list.findViewById(android.R.id.empty)).getText().toString());
		new NoteDatabase(app.getEncryptionKey()).changePin("", "");
		list = openList();
		assertEquals(app.getString(R.string.emptyList2), ((TextView) list.findViewById(android.R.id.empty)).getText().toString());

		addDatedNote("Shopping", "milk", "2024-01-05 10:00:00");
		addDatedNote("Ideas", "fly", "2023-12-25 09:30:00");
		list = openList();
		assertEquals("Total of 2 notes", ((TextView) list.findViewById(R.id.nlRecordCount)).getText().toString());
		assertEquals("Ideas;Shopping;", rows(list, R.id.liNoteTitle));
		// Dates are shown through normalizeDate, so they appear in the locale's format.
		assertEquals(NoteDatabase.normalizeDate("2023-12-25 09:30:00") + ";" + NoteDatabase.normalizeDate("2024-01-05 10:00:00") + ";",
				rows(list, R.id.liNoteDate));
		assertTrue(rows(list, R.id.liNoteDate).startsWith("Dec 25, 2023"));
	}

	@Test
	public void sortTogglesTitleAndDateOrder() throws Exception {
		addDatedNote("Banana", "b", "2024-03-01 08:00:00");
		addDatedNote("apple", "a", "2024-01-05 08:00:00");
		addDatedNote("Cherry", "c", "2023-12-25 08:00:00");
		NoteList list = openList();
		menu(list, R.id.nlSortBy);
		// Item 0 sorts by title ignoring case, which puts apple between nothing and Banana;
		// picking it again reverses the order.
		pick(0);
		assertEquals("apple;Banana;Cherry;", rows(list, R.id.liNoteTitle));
		menu(list, R.id.nlSortBy);
		pick(0);
		assertEquals("Cherry;Banana;apple;", rows(list, R.id.liNoteTitle));
		menu(list, R.id.nlSortBy);
		// Item 1 sorts by date, oldest first: Cherry (Dec 2023), apple (Jan), Banana (Mar); a
		// second pick gives newest first.
		pick(1);
		assertEquals("Cherry;apple;Banana;", rows(list, R.id.liNoteTitle));
		menu(list, R.id.nlSortBy);
		pick(1);
		assertEquals("Banana;apple;Cherry;", rows(list, R.id.liNoteTitle));
	}

	@Test
	public void searchByTitleNoteBothAndDateThenClear() throws Exception {
		addDatedNote("Garden plan", "roses", "2024-01-05 10:00:00");
		addDatedNote("Recipes", "garden salad", "2024-02-10 10:00:00");
		addDatedNote("Trips", "rome", "2024-03-15 10:00:00");
		NoteList list = openList();
		// Title search ignores case, and Recipes is not found although its body holds garden.
		search(list, 0, "GARDEN");
		assertEquals("Garden plan;", rows(list, R.id.liNoteTitle));
		// Criterion 1 searches note text only, and 2 searches title or text.
		search(list, 1, "garden");
		assertEquals("Recipes;", rows(list, R.id.liNoteTitle));
		search(list, 2, "garden");
		assertEquals("Garden plan;Recipes;", rows(list, R.id.liNoteTitle));
		menu(list, R.id.nlSearch);
		pick(3);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 2024, 1, 10 is 10 February, the day Recipes was dated.
		picker.updateDate(2024, 1, 10);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Recipes;", rows(list, R.id.liNoteTitle));
		Menu options = shadowOf(list).getOptionsMenu();
		// Called by hand so the menu reflects the active search before its visibility is checked.
		list.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.nlClearSearch).isVisible());
		menu(list, R.id.nlClearSearch);
		assertEquals("Garden plan;Recipes;Trips;", rows(list, R.id.liNoteTitle));
	}

	@Test
	public void searchNotesBranches() throws Exception {
		long a = addDatedNote("Alpha", "one", "2024-01-05 10:00:00");
		long b = addDatedNote("beta", "alpha two", "2024-02-10 10:00:00");
		NoteDatabase db = new NoteDatabase(app.getEncryptionKey());
		// No criterion or no text lists all; an unknown sort field sorts by title, " desc" reverses.
		assertEquals(2, db.searchNotes("", "x", "", "").size());
		assertEquals(2, db.searchNotes("Title", "", "", "").size());
		// Reversed title order puts beta ahead of Alpha.
		assertEquals("beta", db.searchNotes(null, null, "Bogus desc", "").get(0).get("Title"));
		// A note-text scan records the found IDs; with an ID list the list stands for the search.
		assertEquals(1, db.searchNotes("Note", "ALPHA", "", "").size());
		assertEquals(String.valueOf(b), db.lastNoteIds);
		// zzz matches nothing, yet Alpha comes back because its id is given, and lastNoteIds
		// becomes that list.
		assertEquals("Alpha", db.searchNotes("Note", "zzz", "", String.valueOf(a)).get(0).get("Title"));
		assertEquals(String.valueOf(a), db.lastNoteIds);
	}

	@Test
	public void parseAndNormalizeAcceptIsoAndLocaleDates() throws Exception {
		// The reference instant is parsed from the ISO form in US locale; local is the same
		// instant in the default locale's date-time format.
		Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2024-01-05 14:30:00");
		String local = DateFormat.getDateTimeInstance().format(d);
		NoteDatabase db = new NoteDatabase(app.getEncryptionKey());
		assertEquals(d, db.parseDate("2024-01-05 14:30:00"));
		// A trailing PM after a 24-hour time yields the same instant.
		assertEquals(d, db.parseDate("2024-01-05 14:30:00 PM"));
		assertEquals(d, db.parseDate(local));
		// The locale form with commas replaced by dots still parses to the same instant.
		assertEquals(d, db.parseDate(local.replace(",", ".")));
		// Text that cannot be parsed gives the current time, checked within a minute.
		assertTrue(Math.abs(db.parseDate("someday").getTime() - System.currentTimeMillis()) < 60000);
		assertEquals(local, NoteDatabase.normalizeDate("2024-01-05 14:30:00"));
		assertEquals(local, NoteDatabase.normalizeDate(local));
		// normalizeDate returns text it cannot parse unchanged instead of substituting a date.
		assertEquals("someday", NoteDatabase.normalizeDate("someday"));
	}
}
