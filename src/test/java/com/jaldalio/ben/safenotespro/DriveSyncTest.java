/*
 * Runs the Google Drive backup and restore paths against a LocalDriveServer started for each test.
 * The app is pointed at the server through the DriveRootUrl setting, with a shadow Google account
 * and account permission. The test's own Drive client, built with the same token and root URL,
 * reads through DriveHelper what the app uploaded or puts a copy there first. Each flow opens
 * Main, then acts on NoteList or Main's menu, and ends with pickAccount answering the account
 * chooser so the queued sync can run. Results are read from settings, toasts, dialogs and the
 * database file.
 */
package com.jaldalio.ben.safenotespro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.stub.LocalDriveServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DriveSyncTest extends AppTestBase {
	/**
	 * The only account added to AccountManager, and the one pickAccount returns.
	 */
	private static final String ACCOUNT = "user@example.com";
	private LocalDriveServer server;
	private Drive service;
	private DriveHelper drive;
	private File db;

	@Before
	public void setUpDrive() throws Exception {
		// The phone's part: a Google account, account access granted; Drive is the local stand-in.
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// One token for the drive.file scope is given both to the server and to the test's client.
		String token = GoogleAuthUtil.getToken(app, ACCOUNT, "oauth2:https://www.googleapis.com/auth/drive.file");
		server = new LocalDriveServer(token);
		// Stores the server's root URL under DriveRootUrl for the app to use.
		app.putSetting("DriveRootUrl", server.getRootUrl());
		app.putEncryptedSetting("PVGBUCHK", "TRUE");
		// Each request from the test's client carries the token as a bearer Authorization header
		// and goes to the server's root URL.
		service = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
				r -> r.getHeaders().setAuthorization("Bearer " + token)).setRootUrl(server.getRootUrl()).build();
		drive = new DriveHelper(service);
		db = new File(app.getFilesDir(), "safenotesv3.db");
	}

	@After
	public void stopDrive() {
		// Stopped after every test; failedBackupIsNotStampedAsDone has already stopped it once by
		// then.
		server.stop();
	}

	@Test
	public void addedNoteIsBackedUpToDriveAndReplacesTheOldCopy() throws Exception {
		app.putSetting("BackupType", "2");
		// Main runs first; its started activities are then cleared, so the next one read is the
		// editor NoteList starts.
		Robolectric.buildActivity(Main.class).setup();
		idle();
		shadowOf(app).clearNextStartedActivities();
		ActivityController<NoteList> list = Robolectric.buildActivity(NoteList.class).setup();
		NoteList nl = list.get();
		nl.onOptionsItemSelected(shadowOf(nl).getOptionsMenu().findItem(R.id.nlAddNote));
		// Pausing the list, running the editor and resuming the list is the lifecycle of leaving
		// and returning; the resume is what leads to the account chooser answered below.
		list.pause();
		ActivityController<EditNote> edit = Robolectric.buildActivity(EditNote.class, shadowOf(nl).getNextStartedActivity()).setup();
		((EditText) edit.get().findViewById(R.id.enTitle)).setText("Groceries");
		edit.pause();
		list.resume();
		pickAccount(nl);

		// The app's upload is looked up as safenotesv3.db in the Safe Notes App Data folder, and
		// the downloaded copy must equal the local file.
		String folder = drive.findFolderId("Safe Notes App Data");
		String first = drive.findDatabaseFileId(folder, "safenotesv3.db");
		File copy = new File(app.getCacheDir(), "copy.db");
		assertTrue(drive.downloadFile(first, copy));
		assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(copy.toPath()));
		assertTrue(app.getSetting("LastBackupDate", "").length() > 0);
		// LastBackup holds today's date as yyyyMMdd, while LastBackupDate only needs to be
		// non-empty.
		assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date()), app.getSetting("LastBackup", ""));

		// The next change on a later day: the account is remembered and the old copy is replaced.
		app.putSetting("LastBackup", "0");
		app.notesChanged = true;
		list.pause().resume();
		idle();
		// One file remains and its id differs from the first upload, so the new copy replaced the
		// old one instead of sitting beside it.
		assertEquals(1, service.files().list().setQ("'" + folder + "' in parents").execute().getFiles().size());
		assertNotEquals(first, drive.findDatabaseFileId(folder, "safenotesv3.db"));
	}

	@Test
	public void failedBackupIsNotStampedAsDone() throws Exception {
		app.putSetting("BackupType", "2");
		Robolectric.buildActivity(Main.class).setup();
		idle();
		addNote("Groceries", "milk");
		app.notesChanged = true;
		// With the server down the upload fails, and neither backup date may be written.
		server.stop();
		pickAccount(Robolectric.buildActivity(NoteList.class).setup().get());
		assertEquals("There was a problem accessing Google Drive. Try again later.", ShadowToast.getTextOfLatestToast());
		assertEquals("", app.getSetting("LastBackupDate", ""));
		assertEquals("", app.getSetting("LastBackup", ""));
	}

	@Test
	public void restoreFromDriveOnTheList() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		idle();
		shadowOf(app).clearNextStartedActivities();
		putOnDrive("drive copy");
		NoteList nl = Robolectric.buildActivity(NoteList.class).setup().get();
		restoreFromMenu(nl);
		pickAccount(nl);
		assertEquals("drive copy", Files.readString(db.toPath()));
		assertTrue(restoreComplete());
	}

	@Test
	public void restoreFromDriveOnThePinScreenNeedsACopyOnDrive() throws Exception {
		// The database is closed before its bytes are read, so the file is complete on disk.
		setPin("1234", "", "").closeDatabase();
		byte[] local = Files.readAllBytes(db.toPath());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		restoreFromMenu(main);
		pickAccount(main);
		// With no copy on Drive: a toast, the local file unchanged and no Restore Complete dialog.
		assertEquals("Backup database was not found on Google Drive. Restore failed.", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(local, Files.readAllBytes(db.toPath()));
		assertFalse(restoreComplete());
		// A check finds no copy either, and reports that as a failure.
		new DriveSyncTask().execute(main, service, "check", "true");
		idle();
		assertEquals("", app.getSetting("LastBackup", ""));

		putOnDrive("drive copy");
		// No chooser is answered this time: the account picked earlier is used again.
		restoreFromMenu(main);
		idle();
		assertEquals("drive copy", Files.readString(db.toPath()));
		assertTrue(restoreComplete());
	}

	private void putOnDrive(String content) throws Exception {
		File upload = new File(app.getCacheDir(), "upload.db");
		Files.writeString(upload.toPath(), content);
		// Creates the folder and uploads under the file name the app looks for.
		drive.uploadFile(drive.createFolder("Safe Notes App Data"), "safenotesv3.db", upload.getPath());
	}

	private static void restoreFromMenu(Activity activity) {
		// The menu item asks for confirmation, and the positive button starts the restore.
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.npRestoreFromDrive));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	// The account chooser answers request 1000 with the picked account.
	private static void pickAccount(Activity activity) {
		// The next request started for a result is the chooser; RESULT_OK with KEY_ACCOUNT_NAME is
		// a user picking that account.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		idle();
	}

	private static boolean restoreComplete() {
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// String.valueOf turns a missing message into "null", which counts as not complete.
		return String.valueOf(shadowOf(done).getMessage()).startsWith("Restore Complete");
	}
}
