/*
 * Checks FileBrowser's open and save modes on a folder in the cache holding two folders and two
 * files. browse builds the starting intent with the dialog type, the write flag and a start path
 * ending in a slash, which the expected DialogPath values rely on. rows reads entry names from the
 * adapter, and tap clicks a row by name. Outcomes are read from the shadow's result code and
 * result intent.
 */
package com.jaldalio.ben.safenotespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FileBrowserTest extends AppTestBase {

	private File root;

	private FileBrowser browse(String type) throws Exception {
		// mkdirs and createNewFile leave existing entries alone, so a second browse in one test
		// sees the same four entries.
		root = new File(app.getCacheDir(), "docs");
		new File(root, "zeta").mkdirs();
		new File(root, "Alpha").mkdirs();
		new File(root, "b.txt").createNewFile();
		new File(root, "A.txt").createNewFile();
		app.setLastActivity(System.currentTimeMillis());
		Intent intent = new Intent(app, FileBrowser.class);
		intent.putExtra("DialogType", type);
		intent.putExtra("VerifyWrite", true);
		intent.putExtra("StartPath", root.getPath() + "/");
		return Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
	}

	private static List<String> rows(FileBrowser fb) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < fb.getListAdapter().getCount(); i++) {
			// Names come from the adapter's Entry items rather than the drawn views.
			names.add(((FileBrowser.Entry) fb.getListAdapter().getItem(i)).name);
		}
		return names;
	}

	private static void tap(FileBrowser fb, String name) {
		ListView list = fb.getListView();
		// indexOf gives -1 for an unknown name, so tap needs a name that is listed.
		int i = rows(fb).indexOf(name);
		list.performItemClick(fb.getListAdapter().getView(i, null, list), i, i);
	}

	@Test
	public void openModeListsFoldersFirstGoesUpAndReturnsTheFile() throws Exception {
		FileBrowser fb = browse("open");
		// The parent link comes first, then folders, then files, each group in name order.
		assertEquals(Arrays.asList("..", "Alpha", "zeta", "A.txt", "b.txt"), rows(fb));
		tap(fb, "b.txt");
		fb.findViewById(R.id.fbSelect).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
		// In open mode, DialogPath is the full path of the tapped file.
		assertEquals(root.getPath() + "/b.txt", shadowOf(fb).getResultIntent().getStringExtra("DialogPath"));

		fb = browse("open");
		tap(fb, "..");
		// Tapping .. moves to the parent, shown with a trailing slash, where docs is listed.
		assertEquals(root.getParent() + "/", ((TextView) fb.findViewById(R.id.txtCurrentPath)).getText().toString());
		assertTrue(rows(fb).contains("docs"));
		fb.findViewById(R.id.fbCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
		assertTrue(fb.isFinishing());
	}

	@Test
	public void saveModeNeedsANameAndAsksBeforeOverwriting() throws Exception {
		FileBrowser fb = browse("save");
		EditText name = (EditText) fb.findViewById(R.id.filename);
		// Select stays disabled until a name is typed.
		assertFalse(fb.findViewById(R.id.fbSelect).isEnabled());

		name.setText("A.txt");
		assertTrue(fb.findViewById(R.id.fbSelect).isEnabled());
		fb.findViewById(R.id.fbSelect).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to overwrite this file?", shadowOf(ask).getMessage().toString());
		// Answering no keeps the browser open for another choice.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(fb.isFinishing());
		fb.findViewById(R.id.fbSelect).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
		// Answering yes returns RESULT_OK with DialogFileReplace true.
		assertTrue(shadowOf(fb).getResultIntent().getBooleanExtra("DialogFileReplace", false));

		fb = browse("save");
		((EditText) fb.findViewById(R.id.filename)).setText("new.txt");
		fb.findViewById(R.id.fbSelect).performClick();
		Intent result = shadowOf(fb).getResultIntent();
		// For a new name there is no question, and the folder and name come back separately with
		// DialogFileReplace false.
		assertEquals(root.getPath() + "/", result.getStringExtra("DialogPath"));
		assertEquals("new.txt", result.getStringExtra("DialogFile"));
		assertFalse(result.getBooleanExtra("DialogFileReplace", true));
	}
}
