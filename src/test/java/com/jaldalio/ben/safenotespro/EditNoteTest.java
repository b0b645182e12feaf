/*
 * Exercises EditNote's formatting toolbar, the stored span encoding, link view mode and sharing.
 * open() resets the app fields NoteList sets and builds the editor for a note id, where 0 opens a
 * new note. A note is saved by ending the editor's lifecycle, and its new id is then read from
 * app.getSelectedNoteId. spans() flattens a text's formatting into sorted strings, so formatting
 * can be compared before saving and after reopening.
 */
package com.jaldalio.ben.safenotespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditNoteTest extends AppTestBase {

	private ActivityController<EditNote> open(long id) {
		// NoteList sets these before it starts EditNote.
		app.editorNote = null;
		app.editorLastNote = null;
		app.setSelectedNoteId(id);
		app.setLastActivity(System.currentTimeMillis());
		return Robolectric.buildActivity(EditNote.class).setup();
	}

	private static EditText body(EditNote en) {
		return (EditText) en.findViewById(R.id.enNote);
	}

	private static void format(EditNote en, int start, int end, int button) {
		body(en).setSelection(start, end);
		en.findViewById(button).performClick();
	}

	/** The formatting spans of a text, one "kind value start-end" string each, sorted. */
	private static List<String> spans(Spanned s) {
		List<String> out = new ArrayList<String>();
		// Every span is examined, but only the kinds the toolbar makes get a string; any other
		// kind gives null and is skipped.
		for (Object o : s.getSpans(0, s.length(), Object.class)) {
			// Style 1 is bold and 2 italic (the Typeface constants), size is in pixels and colour
			// is hex ARGB; underline, strike and bullet carry no value, hence the two spaces in
			// their strings.
			String v = o instanceof StyleSpan ? "" + ((StyleSpan) o).getStyle()
					: o instanceof AbsoluteSizeSpan ? "" + ((AbsoluteSizeSpan) o).getSize()
					: o instanceof ForegroundColorSpan ? Integer.toHexString(((ForegroundColorSpan) o).getForegroundColor())
					: (o instanceof UnderlineSpan || o instanceof StrikethroughSpan || o instanceof BulletSpan) ? "" : null;
			if (v != null) {
				out.add(o.getClass().getSimpleName() + " " + v + " " + s.getSpanStart(o) + "-" + s.getSpanEnd(o));
			}
		}
		// Sorted so the comparison does not depend on the order getSpans returns.
		Collections.sort(out);
		return out;
	}

	@Test
	public void toolbarFormatsSelectionAndKeepsItAfterSaveAndReopen() {
		ActivityController<EditNote> c = open(0);
		EditNote en = c.get();
		((EditText) en.findViewById(R.id.enTitle)).setText("Styles");
		// Offsets in this text: bold 0-4, italic 5-11, under 12-17, strike 18-24, the newline at
		// 24, big 25-28, red 29-32.
		body(en).setText("bold italic under strike\nbig red");
		body(en).requestFocus();
		format(en, 0, 4, R.id.buttonBold);
		format(en, 5, 11, R.id.buttonItalic);
		format(en, 12, 17, R.id.buttonUnderline);
		format(en, 18, 24, R.id.buttonStrikeThrough);
		// A bare cursor at 26 is enough; the bullet covers the whole second line, 25-32.
		format(en, 26, 26, R.id.buttonBulletList);
		format(en, 25, 28, R.id.buttonTextSize);
		// Item 2 of the size list is expected as 24 times the display density in pixels.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		format(en, 29, 32, R.id.buttonColor);
		// buttonColor6 yields ffff0000.
		pickColour(c, R.id.buttonColor6);
		List<String> before = spans(body(en).getText());
		int large = (int) (24 * en.getResources().getDisplayMetrics().density);
		// containsAll rather than equality, so the list may hold spans beyond these.
		assertTrue(before.containsAll(Arrays.asList("StyleSpan 1 0-4", "StyleSpan 2 5-11",
				"UnderlineSpan  12-17", "StrikethroughSpan  18-24", "BulletSpan  25-32",
				"AbsoluteSizeSpan " + large + " 25-28", "ForegroundColorSpan ffff0000 29-32")));
		// Ending the editor's lifecycle saves the note; reopening it must give the same title,
		// text and span list.
		c.pause().stop().destroy();

		EditNote again = open(app.getSelectedNoteId()).get();
		assertEquals("Styles", ((EditText) again.findViewById(R.id.enTitle)).getText().toString());
		assertEquals("bold italic under strike\nbig red", body(again).getText().toString());
		assertEquals(before, spans(body(again).getText()));
	}

	@Test
	public void spanEncodingEscapesAmpersandAndBarAndRoundTrips() throws Exception {
		ActivityController<EditNote> c = open(0);
		EditNote en = c.get();
		((EditText) en.findViewById(R.id.enTitle)).setText("Codes");
		body(en).setText("a|b &bar; c&amp;");
		body(en).requestFocus();
		format(en, 0, 3, R.id.buttonBold);
		c.pause().stop().destroy();
		long id = app.getSelectedNoteId();
		// The stored body is a JSON rule list, a bar, then the text with | written as &bar; and &
		// as &amp;, so &bar; becomes &amp;bar; and &amp; becomes &amp;amp;. The rule offsets 0-3
		// count the unescaped text.
		assertEquals("[{\"Type\":\"STL\",\"Start\":0,\"Stop\":3,\"Style\":1}]|a&bar;b &amp;bar; c&amp;amp;",
				new NoteDatabase(app.getEncryptionKey()).loadNote(id).getBody());
		EditNote again = open(id).get();
		assertEquals("a|b &bar; c&amp;", body(again).getText().toString());
		assertEquals(Collections.singletonList("StyleSpan 1 0-3"), spans(body(again).getText()));

		// A body without a "[...]" rule prefix is shown as plain text, unescaped.
		EditNote plain = open(addNote("Plain", "x|y &amp; [z]")).get();
		// Here &amp; becomes & while | stays; the [z] inside the text is not taken as rules.
		assertEquals("x|y & [z]", body(plain).getText().toString());
	}

	@Test
	public void linksButtonTogglesViewModeAndSettingOpensNotesInViewMode() throws Exception {
		long id = addNote("Link", "see http://example.com now");
		EditNote en = open(id).get();
		EditText note = body(en);
		// A note opens for editing by default: focusable and with no URLSpan yet.
		assertTrue(note.isFocusable());
		// View mode drops focus, disables the format buttons and adds one URLSpan for the address;
		// toggling back removes it.
		en.findViewById(R.id.buttonEnableLinks).performClick();
		assertFalse(note.isFocusable());
		assertFalse(en.findViewById(R.id.buttonBold).isEnabled());
		assertEquals(1, note.getText().getSpans(0, note.length(), URLSpan.class).length);
		en.findViewById(R.id.buttonEnableLinks).performClick();
		assertTrue(note.isFocusable());
		assertEquals(0, note.getText().getSpans(0, note.length(), URLSpan.class).length);

		// With notemode true, an existing note opens in view mode.
		app.putEncryptedSetting("notemode", "true");
		assertFalse(body(open(id).get()).isFocusable());
		// A new note still opens for editing.
		assertTrue(body(open(0).get()).isFocusable());
	}

	@Test
	public void emailAndTextShareTheNote() throws Exception {
		EditNote en = open(addNote("Share me", "the body")).get();
		// Email uses a chooser wrapping ACTION_SEND, with the title as subject and the body as
		// text.
		en.onOptionsItemSelected(shadowOf(en).getOptionsMenu().findItem(R.id.enEmailNote));
		Intent chooser = shadowOf(en).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Share me", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("the body", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// With nothing handling smsto:, the text item shows a dialog and starts nothing.
		en.onOptionsItemSelected(shadowOf(en).getOptionsMenu().findItem(R.id.enTextNote));
		AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SMS functionality is not available. Please check your settings and try again.",
				shadowOf(missing).getMessage().toString());
		assertNull(shadowOf(en).getNextStartedActivity());

		// Registering a handler for ACTION_SENDTO smsto: with the default category makes the text
		// item start that intent, with the body in sms_body.
		ResolveInfo sms = new ResolveInfo();
		sms.activityInfo = new ActivityInfo();
		sms.activityInfo.packageName = "org.example.sms";
		sms.activityInfo.name = "org.example.sms.Send";
		Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(sendTo, sms);
		en.onOptionsItemSelected(shadowOf(en).getOptionsMenu().findItem(R.id.enTextNote));
		Intent text = shadowOf(en).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, text.getAction());
		assertEquals("the body", text.getStringExtra("sms_body"));
	}
}
