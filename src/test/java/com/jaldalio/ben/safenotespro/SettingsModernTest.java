/*
 * Covers the Settings screen and the modern look. It checks the PIN length rule, saving every
 * option and unlocking with the new PIN, the save prompt on Back, and the modern background on
 * each screen. Settings is reached through NoteList's menu, so it gets the intent NoteList builds.
 * Saved values are checked through app settings and NoteDatabase.
 */
package com.jaldalio.ben.safenotespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

public class SettingsModernTest extends AppTestBase {

	/**
	 * The flag set first matches the startPinScreen setup in RecoveryTest, and the fresh activity
	 * time keeps NoteList from relocking.
	 */
	private Settings openSettings() {
		app.putEncryptedSetting("PVGBUCHK", "TRUE");
		app.setLastActivity(System.currentTimeMillis());
		NoteList list = Robolectric.buildActivity(NoteList.class).setup().get();
		list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.nlSettings));
		return Robolectric.buildActivity(Settings.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void settingsRefuseShortPinSaveAllAndNewPinUnlocks() throws Exception {
		// The permission, a secure keyguard and an enrolled fingerprint are all set on shadows
		// before the fingerprint switch is clicked.
		shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setHasEnrolledFingerprints(true);
		Settings s = openSettings();
		// Three digits are refused with a toast and Settings stays open; four digits is the
		// minimum.
		type(s, R.id.sPinNumber, "123");
		s.findViewById(R.id.sButtonSave).performClick();
		assertEquals("Your pin number must be at least 4 digits long.", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());

		type(s, R.id.sPinNumber, "4321");
		type(s, R.id.sQuestion, "Pet?");
		type(s, R.id.sAnswer, "Rex");
		// Each click flips one option, and the saved values below show each one ends up "true".
		s.findViewById(R.id.defaultNoteMode).performClick();
		s.findViewById(R.id.sShowModern).performClick();
		s.findViewById(R.id.sUseFingerPrint).performClick();
		s.findViewById(R.id.btnBackupType).performClick();
		// Item 1 of the backup type dialog is saved as BackupType "1".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		s.findViewById(R.id.sButtonSave).performClick();
		assertTrue(s.isFinishing());
		// notemode is stored encrypted, while UseModern, UseFingerprint and BackupType are plain
		// settings.
		assertEquals("true", app.getEncryptedSetting("notemode", ""));
		assertEquals("true", app.getSetting("UseModern", ""));
		assertEquals("true", app.getSetting("UseFingerprint", ""));
		assertEquals("1", app.getSetting("BackupType", ""));
		NoteDatabase db = new NoteDatabase(app.getEncryptionKey());
		assertEquals("Pet?", db.getQuestion());
		assertEquals("Rex", db.getAltId());

		// The new PIN 4321, tapped on the pad found by tag, unlocks NoteList.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		for (String digit : new String[] {"4", "3", "2", "1"})
			main.findViewById(R.id.mainSectionPinNumber).findViewWithTag(digit).performClick();
		assertEquals(NoteList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backAsksToSaveOnlyWhenChanged() throws Exception {
		Settings s = openSettings();
		idle();
		// With nothing changed, Back asks no question.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		((EditText) s.findViewById(R.id.sQuestion)).setText("Pet?");
		// After the question is edited, Back asks to save, and the positive answer writes "Pet?"
		// to the database.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to save your changes?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Pet?", new NoteDatabase(app.getEncryptionKey()).getQuestion());
	}

	@Test
	public void modernDisplayOpensModernLayouts() {
		// UseModern is set before any screen is built, so each one picks its modern layout when
		// created.
		app.putSetting("UseModern", "true");
		app.setLastActivity(System.currentTimeMillis());
		// create() is enough for most screens to inflate a layout, while NoteList gets full setup.
		Activity[] screens = {
				Robolectric.buildActivity(Main.class).create().get(),
				Robolectric.buildActivity(NoteList.class).setup().get(),
				Robolectric.buildActivity(EditNote.class).create().get(),
				Robolectric.buildActivity(Settings.class).create().get(),
				Robolectric.buildActivity(FileBrowser.class).create().get() };
		for (Activity a : screens) {
			ViewGroup content = a.findViewById(android.R.id.content);
			// The first child of each content view must have a ColorDrawable background of
			// 0xFFE8EEFF; any other drawable type fails with a ClassCastException.
			assertEquals(0xFFE8EEFF, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
		}
	}
}
