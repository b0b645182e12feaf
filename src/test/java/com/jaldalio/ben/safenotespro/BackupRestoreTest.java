/*
 * Drives NoteList's backup, restore and email menu items, and EmailOpen, checking the database
 * file on disk byte for byte. Each test starts from an open NoteList with storage permission
 * granted. browse answers the confirming question, builds FileBrowser from the intent NoteList
 * started and returns FileBrowser's result to the list, so NoteList then does the copy or import
 * itself. The EmailOpen tests open a URI directly and read the last dialog shown. Restores that
 * import are checked through notes(), which pairs each title with its creation time.
 */
package com.jaldalio.ben.safenotespro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Local backup and restore through FileBrowser, emailing the database, EmailOpen. */
public class BackupRestoreTest extends AppTestBase {
	private NoteList list;
	private File db;

	@Before
	public void openList() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.setLastActivity(System.currentTimeMillis());
		list = Robolectric.buildActivity(NoteList.class).setup().get();
		// Idled so anything NoteList posts while loading has run before the test acts.
		idle();
		// The live database file; each byte comparison below reads it directly.
		db = new File(app.getFilesDir(), "safenotesv3.db");
	}

	private List<String> notes() throws Exception {
		List<String> found = new ArrayList<>();
		// Empty criteria list every note, so two results match only if the same titles with the
		// same creation times are present in the same order.
		for (Map<String, String> n : new NoteDatabase(app.getEncryptionKey()).searchNotes("", "", "", ""))
			found.add(n.get("Title") + "@" + n.get("Created"));
		return found;
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Menu item, Yes on the question, then FileBrowser: a name typed (save) or a row tapped (open), Select. */
	private void browse(int menuItem, String name) {
		// The menu item first asks a yes/no question; its positive button makes NoteList start
		// FileBrowser for a result.
		list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(menuItem));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The request carries the dialog type NoteList chose, which decides below whether a name
		// is typed or a row is tapped.
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		FileBrowser fb = Robolectric.buildActivity(FileBrowser.class, request).setup().get();
		ListView rows = fb.getListView();
		// In save mode the name box is filled; in open mode each row's view is built and the one
		// with a matching name is clicked, so an unknown name selects nothing.
		if (fb.dialogType.equals("save"))
			((EditText) fb.findViewById(R.id.filename)).setText(name);
		else for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (((TextView) row.findViewById(R.id.txtPartName)).getText().toString().equals(name))
				rows.performItemClick(row, i, i);
		}
		fb.findViewById(R.id.fbSelect).performClick();
		// FileBrowser's result goes back as the answer to the list's own request, as Android would
		// do when FileBrowser finishes.
		shadowOf(list).receiveResult(request, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
	}

	@Test
	public void backupCopiesDatabaseToChosenFile() throws Exception {
		addNote("Groceries", "Groceries body");
		browse(R.id.nlBackupDB, "mine.db");
		idle();
		// The backup is a plain copy: the same bytes as the live database, under the typed name in
		// the backup folder.
		assertArrayEquals(bytes(db), bytes(new File(NoteDatabase.getBackupDirectory(), "mine.db")));
	}

	@Test
	public void backupRefusesTheDatabaseNames() {
		// Both the current and the older database name are refused, and nothing may be written
		// under either.
		for (String name : new String[] { "safenotesv3.db", "safenotes.db" }) {
			browse(R.id.nlBackupDB, name);
			idle();
			assertEquals(name + " is a protected file. It cannot be overwritten.", shadowOf(latestDialog()).getMessage().toString());
			assertFalse(new File(NoteDatabase.getBackupDirectory(), name).exists());
		}
	}

	// The restore ends the process when its result is shown, so the looper is not idled after it.
	@Test
	public void restoreReplacesDatabaseWithChosenFile() throws Exception {
		addNote("Kept", "Kept body");
		// The path is built by plain concatenation, so getBackupDirectory must already end with a
		// separator for this to match the File used later.
		new NoteDatabase(app.getEncryptionKey()).copyDatabaseTo(NoteDatabase.getBackupDirectory() + "saved.db");
		// A note added after the copy makes the live file differ, so equal bytes afterwards show
		// the restore replaced it.
		addNote("Later", "Later body");
		browse(R.id.nlRestoreDB, "saved.db");
		assertArrayEquals(bytes(new File(NoteDatabase.getBackupDirectory(), "saved.db")), bytes(db));
	}

	@Test
	public void restoreImportsTextBackup() throws Exception {
		addNote("Kept", "Kept body");
		addNote("Also kept", "Also kept body");
		// Captured before the export, so the note added afterwards must be missing once the import
		// is done.
		List<String> saved = notes();
		// A .backup file is restored by importing its records rather than copying bytes, so it is
		// checked through titles and creation times instead of file bytes.
		new NoteDatabase(app.getEncryptionKey()).exportBackup(NoteDatabase.getBackupDirectory() + "safenotesv3.backup");
		addNote("Later", "Later body");
		browse(R.id.nlRestoreDB, "safenotesv3.backup");
		assertEquals(saved, notes());
		assertTrue(new NoteDatabase(app.getEncryptionKey()).verifyIntegrity());
	}

	// Also importBackup's rule: a file whose first line is not AppID= is no backup.
	@Test
	public void restoreRefusesFileThatIsNeitherDatabaseNorBackup() throws Exception {
		addNote("Kept", "Kept body");
		addNote("Also kept", "Also kept body");
		List<String> saved = notes();
		// The file has a record line, but its first line is not AppID=.
		Files.write(new File(NoteDatabase.getBackupDirectory(), "other.txt").toPath(), "Record=a|b|c\n".getBytes());
		browse(R.id.nlRestoreDB, "other.txt");
		// The refusal is read from list.errorMessage rather than a dialog, and the notes must be
		// left as they were.
		assertEquals("Not a valid Safe Notes backup file.", list.errorMessage);
		assertEquals(saved, notes());
	}

	@Test
	public void emailDatabaseSendsBackupCopyThroughFileProvider() throws Exception {
		addNote("Groceries", "Groceries body");
		// Emailing first copies the database to safenotesbackup.db in the backup folder, then
		// starts a chooser.
		list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.nlEmailDB));
		idle();
		File copy = new File(NoteDatabase.getBackupDirectory(), "safenotesbackup.db");
		assertArrayEquals(bytes(db), bytes(copy));
		// The started activity is the chooser, and EXTRA_INTENT holds the ACTION_SEND intent
		// inside it.
		Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream must be the FileProvider URI for this authority and copy, not a file URI.
		assertEquals(FileProvider.getUriForFile(app, "com.example.safenotespro", copy), stream);

		// Without a database to copy nothing is sent.
		assertTrue(db.delete());
		// With the database deleted the copy fails, so only a toast appears; the first chooser was
		// already taken from the queue, so null means nothing new started.
		list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.nlEmailDB));
		idle();
		assertEquals("The database could not be prepared for emailing.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	private AlertDialog openInEmailOpen(Uri uri) {
		// EmailOpen asks for confirmation when it starts; the positive button begins the
		// replacement, and the dialog left after idling reports the outcome.
		Robolectric.buildActivity(EmailOpen.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return latestDialog();
	}

	@Test
	public void emailOpenKeepsOldDatabaseAndInstallsNewOne() throws Exception {
		addNote("Theirs", "Theirs body");
		File incoming = new File(NoteDatabase.getBackupDirectory(), "incoming.db");
		// incoming holds only the first note, and the live file gains a second, so the two differ.
		Files.copy(db.toPath(), incoming.toPath());
		addNote("Mine", "Mine body");
		byte[] mine = bytes(db);
		AlertDialog done = openInEmailOpen(FileProvider.getUriForFile(app, "com.example.safenotespro", incoming));
		assertEquals("Complete", shadowOf(done).getTitle().toString());
		// The database being replaced is kept as safenotesv3.old in the files folder before the
		// incoming file takes its place.
		assertArrayEquals(mine, bytes(new File(app.getFilesDir(), "safenotesv3.old")));
		assertArrayEquals(bytes(incoming), bytes(db));
	}

	@Test
	public void emailOpenRefusesFileThatIsNotADatabase() throws Exception {
		addNote("Mine", "Mine body");
		byte[] mine = bytes(db);
		File text = new File(NoteDatabase.getBackupDirectory(), "note.txt");
		Files.write(text.toPath(), "just text".getBytes());
		// A file URI is accepted as well as a FileProvider one.
		AlertDialog refused = openInEmailOpen(Uri.fromFile(text));
		assertEquals("This file is not a valid Safe Notes database file.", shadowOf(refused).getMessage().toString());
		assertArrayEquals(mine, bytes(db));
		// No .old copy exists after a refusal, so the file is judged before the current database
		// is moved.
		assertFalse(new File(app.getFilesDir(), "safenotesv3.old").exists());

		// A file that is gone by the time it is read.
		AlertDialog failed = openInEmailOpen(Uri.fromFile(new File(NoteDatabase.getBackupDirectory(), "gone.db")));
		// A missing file gives a different message from an invalid one, and the database is again
		// untouched.
		assertEquals("Your database could not be replaced.", shadowOf(failed).getMessage().toString());
		assertArrayEquals(mine, bytes(db));
	}
}
