/*
 * Drives the launch screen through Robolectric. It covers several paths. A first run creates the
 * database file and asks about cloud backup. The PIN pad and the forgot-PIN answer unlock
 * NoteList. Each screen's help item opens Help with that screen's text. An idle minute relocks the
 * app, and a tampered verifier or low storage shows an error. Each test builds an activity with
 * setup(), idles so queued work has run, and then reads results from the shadow's started intents,
 * the latest dialog or toast, and the shared app settings.
 */
package com.jaldalio.ben.safenotespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTestBase {

	/**
	 * setup() runs create, start, resume and visible, and idle() is called before returning so a
	 * dialog posted during startup is there when the caller looks for it.
	 */
	private Main startMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		return main;
	}

	/**
	 * Pad keys are looked up by view tag, such as "1", "<" or "Clear", from the content root; a
	 * tag that is not found gives null and a NullPointerException rather than a failed assertion.
	 */
	private void press(Activity activity, String tag) {
		activity.findViewById(android.R.id.content).findViewWithTag(tag).performClick();
	}

	/**
	 * Each call takes one intent off the shadow's queue, so two calls in a row see two different
	 * intents; null means nothing has been started.
	 */
	private static String nextActivity(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void firstLaunchCreatesDatabaseAsksBackupAndOpensList() {
		Main main = startMain();
		// The database file already exists before the backup question is answered.
		assertTrue(new File(app.getFilesDir(), "safenotesv3.db").exists());
		AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(question).getMessage().toString().contains("use Google Cloud to backup"));
		// The positive answer is stored as BackupType "1" and the negative one below as "0";
		// either way the flow goes on to NoteList.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1", app.getSetting("BackupType", ""));
		assertEquals(NoteList.class.getName(), nextActivity(main));

		// With this encrypted flag set to FALSE, a second launch on the existing database asks the
		// backup question again.
		app.putEncryptedSetting("PVGBUCHK", "FALSE");
		main = startMain();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("0", app.getSetting("BackupType", ""));
		assertEquals(NoteList.class.getName(), nextActivity(main));
	}

	@Test
	public void pinPadUnlocksOnlyWithTheRightPin() throws Exception {
		setPin("1234", "Pet?", "Rex");
		Main main = startMain();
		TextView display = main.findViewById(R.id.pinNumber);
		for (String tag : new String[] { "1", "2", "3", "5" })
			press(main, tag);
		// The digits 1, 2, 3, 5 show as four asterisks, one per digit, never the digits
		// themselves.
		assertEquals("****", display.getText().toString());
		press(main, "<");
		assertEquals("***", display.getText().toString());
		press(main, "Clear");
		// Clear leaves a single space, not an empty string.
		assertEquals(" ", display.getText().toString());
		press(main, "9");
		press(main, "Clear");
		// None of these presses started anything, including the full wrong entry 1235.
		assertNull(nextActivity(main));
		// A hardware key counts like a pad tap, so 1 from onKeyDown plus 2, 3, 4 from the pad
		// makes 1234.
		main.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		for (String tag : new String[] { "2", "3", "4" })
			press(main, tag);
		assertEquals(NoteList.class.getName(), nextActivity(main));
		assertTrue(main.isFinishing());
	}

	@Test
	public void forgotPinAcceptsTheAnswerInAnyCase() throws Exception {
		setPin("1234", "Pet?", "Rex");
		Main main = startMain();
		main.findViewById(R.id.mainButtonForgot).performClick();
		assertEquals("Pet?", ((TextView) main.findViewById(R.id.mainSecurityQuestion)).getText().toString());
		EditText answer = main.findViewById(R.id.mainSecurityAnswer);
		answer.setText("Max");
		main.findViewById(R.id.mainButtonSubmit).performClick();
		// A wrong answer only shows this toast and starts nothing.
		assertEquals("You have entered the wrong answer.\nPlease try again.", ShadowToast.getTextOfLatestToast());
		assertNull(nextActivity(main));
		// "rEX" matches the stored "Rex", so the answer check ignores case.
		answer.setText("rEX");
		main.findViewById(R.id.mainButtonSubmit).performClick();
		assertEquals(NoteList.class.getName(), nextActivity(main));
	}

	@Test
	public void helpMenuShowsEachScreensText() throws Exception {
		setPin("1234", "", "");
		// A fresh activity time keeps the other screens from relocking to Main when they are
		// built.
		app.setLastActivity(System.currentTimeMillis());
		// Each row holds the screen class, its help menu item and the string resource Help must
		// show.
		Object[][] screens = {
				{ Main.class, R.id.npHelp, R.string.snHelpPin },
				{ NoteList.class, R.id.nlHelp, R.string.snHelpList },
				{ EditNote.class, R.id.enHelp, R.string.snHelpEdit },
				{ Settings.class, R.id.stHelp, R.string.snHelpSettings } };
		for (Object[] screen : screens) {
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<Activity>) screen[0]).setup().get();
			idle();
			shadowOf(activity).clickMenuItem((Integer) screen[1]);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// Other intents may be queued before Help's and are skipped; if Help's never comes,
			// the queue runs dry and getComponent on null throws.
			while (!intent.getComponent().getClassName().equals(Help.class.getName()))
				intent = shadowOf(activity).getNextStartedActivity();
			Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
			assertEquals(app.getString((Integer) screen[2]), ((TextView) help.findViewById(R.id.snhelp)).getText().toString());
		}
	}

	@Test
	public void idleScreenLocksAfterAMinute() throws Exception {
		setPin("1234", "", "");
		// 61000 ms is one second past a minute idle, so NoteList sends the user to Main and
		// finishes.
		app.setLastActivity(System.currentTimeMillis() - 61000);
		NoteList list = Robolectric.buildActivity(NoteList.class).setup().get();
		assertEquals(Main.class.getName(), nextActivity(list));
		assertTrue(list.isFinishing());
	}

	@Test
	public void tamperedVerifierReportsCorruption() throws Exception {
		setPin("1234", "", "");
		// The verifier holds pin|question|answer; "9999|DUMY|DUMY" does not match PIN 1234 with
		// empty question and answer, so the next start reports corruption.
		new NoteDatabase(app.getEncryptionKey()).setDeviceId("9999|DUMY|DUMY");
		startMain();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("It appears that your database has been corrupted.", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void lowStorageShowsTheErrorInsteadOfThePad() {
		// Only 100 of 100000 blocks are available in the files directory.
		ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100);
		Main main = startMain();
		assertEquals(View.GONE, main.findViewById(R.id.mainSectionPinNumber).getVisibility());
		assertEquals(app.getString(R.string.sdcardspaceerror), ((TextView) main.findViewById(R.id.mainErrorMessage)).getText().toString());
		// The space check runs before the database is created, so no file is left.
		assertTrue(!new File(app.getFilesDir(), "safenotesv3.db").exists());
	}
}
