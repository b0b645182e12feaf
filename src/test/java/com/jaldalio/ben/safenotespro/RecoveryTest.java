/*
 * Covers the recovery paths on the PIN screen's menu and the data layer under them. It tests
 * destroying the database, importing notes kept by NoteStore, and upgrading a version 1 SQLite
 * file written with AesCipher mode 1. It also tests PIN changes against the integrity check and
 * the backup agent. Tests write old data directly, start Main through startPinScreen, and then
 * step through confirmations with confirm(). Results are read back through NoteDatabase, NoteStore
 * or a raw SQLiteDatabase on the old file.
 */
package com.jaldalio.ben.safenotespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Menu;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Destroy the database, restore the previous version, security update, Android backup. */
public class RecoveryTest extends AppTestBase {

	/**
	 * The flag is set to TRUE here, the opposite of the FALSE that MainTest uses to bring the
	 * backup question back.
	 */
	private Main startPinScreen() {
		app.putEncryptedSetting("PVGBUCHK", "TRUE");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		return main;
	}

	/**
	 * It presses positive on the newest dialog and idles so the next dialog, if any, has appeared.
	 * It returns the dialog it pressed, not the one that followed.
	 */
	private static AlertDialog confirm() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	@Test
	public void destroyDatabaseOffersAndroidBackupRestore() throws Exception {
		setPin("1234", "Pet?", "rex");
		// A LastBackupDate is on record before the flow starts.
		app.putSetting("LastBackupDate", "yesterday");
		Main main = startPinScreen();
		Menu menu = shadowOf(main).getOptionsMenu();
		// With no NoteStore notes, the Restore previous item stays hidden.
		assertFalse(menu.findItem(R.id.npRestorePrevious).isVisible());
		main.onOptionsItemSelected(menu.findItem(R.id.npKillDB));
		confirm();
		confirm();
		// Destroying takes two confirmations; the third dialog, confirmed too, is the restore
		// offer.
		AlertDialog offer = confirm();
		assertEquals("Restore Backup?", shadowOf(offer).getTitle().toString());
		// The database file is already gone when the offer appears.
		assertFalse(new File(app.getFilesDir(), "safenotesv3.db").exists());
	}

	@Test
	public void restorePreviousVersionImportsOldNotes() throws Exception {
		// A note is written through NoteStore under the same key before the new database exists.
		NoteStore old = new NoteStore(app.getEncryptionKey());
		AppSettings note = new AppSettings();
		note.setTitle("Old title");
		note.setBody("old body");
		old.saveNote(note);
		old.close();
		setPin("1234", "Pet?", "rex");
		Main main = startPinScreen();
		Menu menu = shadowOf(main).getOptionsMenu();
		// With old notes present, the Restore previous item is shown.
		assertTrue(menu.findItem(R.id.npRestorePrevious).isVisible());
		main.onOptionsItemSelected(menu.findItem(R.id.npRestorePrevious));
		confirm();
		confirm();
		NoteDatabase db = new NoteDatabase(app.getEncryptionKey());
		// Empty search arguments return every note; exactly one shows the import added no
		// duplicate.
		List<Map<String, String>> notes = db.searchNotes("", "", "Title", "");
		assertEquals(1, notes.size());
		assertEquals("Old title", notes.get(0).get("Title"));
		assertEquals("old body", db.loadNote(Long.parseLong(notes.get(0).get("ID"))).getBody());
		assertTrue(main.isFinishing());
	}

	/** A version 1 safenotes.db with PIN 1234, question Pet?, answer rex and one note encrypted under noteKey. */
	private String writeVersionOneDatabase(String noteKey) throws Exception {
		// Mode 1 selects the version 1 encryption used for everything in this file.
		AesCipher v1 = new AesCipher();
		v1.setMode(1);
		String device = "device-1";
		// The PIN, question and answer are keyed by the device string, and that string itself is
		// keyed by the app key. The body is keyed by noteKey, so only "device-1" matches.
		String note = v1.encryptString(noteKey, "secret text");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(NoteStore.getStorageDir(), "safenotes.db"), null);
		old.execSQL("CREATE TABLE [Notes] ([_id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, [Title] TEXT  NOT NULL, [Created] TEXT  NULL, [Note] TEXT  NULL)");
		old.execSQL("CREATE TABLE [Settings] ([_id] INTEGER  NOT NULL PRIMARY KEY, [AppID] TEXT  NULL, [DeviceID] TEXT  NULL, [QueryType] TEXT  NULL, [AltID] TEXT  NULL)");
		old.execSQL("INSERT INTO [Settings] VALUES(1,?,?,?,?)", new Object[]{v1.encryptString(device, "1234"),
			v1.encryptString(app.getEncryptionKey(), device), v1.encryptString(device, "Pet?"), v1.encryptString(device, "rex")});
		old.execSQL("INSERT INTO [Notes]([Title],[Created],[Note]) VALUES(?,?,?)", new Object[]{"Old", "2015-01-02 03:04:05", note});
		// User version 1 marks the file for the security update.
		old.setVersion(1);
		old.close();
		return note;
	}

	/** Version 1 keys come from a seeded SHA1PRNG; Conscrypt ignores the seed, the JDK's honours it. */
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void securityUpdateReencryptsVersionOneDatabase() throws Exception {
		writeVersionOneDatabase("device-1");
		Main main = startPinScreen();
		// Once the update is done, Main goes on to NoteList.
		assertEquals(NoteList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		NoteStore store = new NoteStore(app.getEncryptionKey());
		assertEquals("1234", store.getAppId());
		assertEquals("Pet?", store.getQuestion());
		assertEquals("rex", store.getAltId());
		// Row 1 is the single inserted note, now readable through NoteStore.
		assertEquals("secret text", store.getNote(1).getBody());
		store.close();
	}

	/** A note under another key stops the update once, and the old database keeps it as it was. */
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void securityUpdateStopsOnNoteItCannotDecrypt() throws Exception {
		// "device-2" encrypts the body under a key the stored device string does not match.
		String note = writeVersionOneDatabase("device-2");
		app.putEncryptedSetting("PVGBUCHK", "TRUE");
		// Not made visible, which would idle the looper: a repeating update never ends.
		Robolectric.buildActivity(Main.class).create().start().resume();
		// Thirty single tasks bound the run, and exactly one error dialog must show among them, so
		// a retry that showed the error again would fail.
		for (int i = 0; i < 30; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		int errors = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "A note could not be decrypted.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				errors++;
		assertEquals(1, errors);
		// Flag 0 opens the file read-write; the stored Note must still equal the ciphertext that
		// was written.
		SQLiteDatabase old = SQLiteDatabase.openDatabase(new File(NoteStore.getStorageDir(), "safenotes.db").getPath(), null, 0);
		Cursor c = old.rawQuery("SELECT [Note] FROM [Notes]", null);
		c.moveToFirst();
		assertEquals(note, c.getString(0));
		c.close();
		old.close();
	}

	@Test
	public void pinChangeNeedsOldPinAndKeepsIntegrity() throws Exception {
		NoteDatabase db = setPin("1234", "Pet?", "rex");
		assertTrue(db.verifyIntegrity());
		// A wrong old PIN returns an error text and keeps 1234; a right one returns an empty
		// string.
		assertEquals("Error: Old Pin Number does not match.", db.changePin("9999", "5555"));
		assertEquals("1234", db.getAppId());
		assertEquals("", db.changePin("1234", "5555"));
		db.setQuestion("Car?");
		db.setAltId("vw");
		// New question and answer break the check until the verifier is rewritten as
		// pin|question|answer, here 5555|Car?|vw.
		assertFalse(db.verifyIntegrity());
		db.setDeviceId("5555|Car?|vw");
		assertTrue(db.verifyIntegrity());
		assertEquals("Car?", db.getQuestion());
		assertEquals("vw", db.getAltId());
	}

	private ParcelFileDescriptor newState() throws Exception {
		// MODE_CREATE makes the state file on first use, and each call opens it again.
		return ParcelFileDescriptor.open(new File(app.getFilesDir(), "backup.state"), ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}

	/** A first backup: no old state. */
	private void backup() throws Exception {
		// A null old state is the first-backup case, and output goes to a factory-made
		// BackupDataOutput.
		Robolectric.setupBackupAgent(MyBackupAgent.class).onBackup(null, BackupDataOutputFactory.newInstance(), newState());
	}

	@Test
	public void androidBackupStampsDateAndRestoreRunsHelpers() throws Exception {
		// A NoteDatabase is opened first so the database is in place when the agent runs.
		new NoteDatabase(app.getEncryptionKey());
		app.putSetting("BackupType", "1");
		backup();
		// With BackupType "1", the agent stamps LastBackupDate.
		assertFalse(app.getSetting("LastBackupDate", "").isEmpty());
		// Restore gets one entity keyed prefs:SETTINGS with app version 1; the test only needs it
		// to finish without throwing.
		Robolectric.setupBackupAgent(MyBackupAgent.class).onRestore(BackupDataInputBuilder.newBuilder()
			.addEntity(BackupDataEntity.create("prefs:SETTINGS", "x")).build(), 1, newState());
	}

	@Test
	public void androidBackupOnlyForItsBackupTypes() throws Exception {
		// BackupType "0" stamps no date, while UseGoogleCloud "true" makes the next backup run
		// anyway.
		app.putSetting("BackupType", "0");
		backup();
		assertEquals("", app.getSetting("LastBackupDate", ""));
		app.putSetting("UseGoogleCloud", "true");
		backup();
		assertFalse(app.getSetting("LastBackupDate", "").isEmpty());
	}
}
