package com.jaldalio.ben.safenotespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends AppTestBase {

	@Test
	public void firstLaunchCreatesDatabaseAsksBackupAndOpensList() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		assertTrue(new File(app.getFilesDir(), "safenotesv3.db").exists());
		AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(question).getMessage().toString().contains("use Google Cloud to backup"));
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1", app.getSetting("BackupType", ""));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NoteList.class.getName(), next.getComponent().getClassName());
	}
}
