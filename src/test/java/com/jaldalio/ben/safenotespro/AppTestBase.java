/*
 * Gives every test class here the same Robolectric host and a few shared helpers. Before each
 * test, setUpHost fixes the application instance and the device conditions. Subclasses then seed a
 * PIN or notes through NoteDatabase, walk a ColorPicker round trip, and drain the main looper
 * wherever an effect is posted rather than immediate. Every helper that opens a NoteDatabase reads
 * the key from app, so it must run after setUpHost has assigned it.
 */
package com.jaldalio.ben.safenotespro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does a phone's part for each test: free storage for the files folder, AsyncTasks run inline,
 * and FileProvider's static root cache emptied so each test's new storage folders are seen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected AppClass app;

	@Before
	public void setUpHost() throws Exception {
		app = (AppClass) RuntimeEnvironment.getApplication();
		// Registers the files folder with 100000 blocks in total and 50000 free and available, so
		// code that checks for room before writing finds some.
		ShadowStatFs.registerStats(app.getFilesDir(), 100000, 50000, 50000);
		// With Runnable::run, an AsyncTask's background work runs on the calling thread; what it
		// posts back is finished by idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The field is private, so it is reached by reflection, and every test fails here if the
		// field is not found.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Stores a PIN, question and answer the way Settings saves them, after the first-launch question. */
	protected NoteDatabase setPin(String pin, String question, String answer) throws Exception {
		app.putEncryptedSetting("PVGBUCHK", "TRUE");
		NoteDatabase db = new NoteDatabase(app.getEncryptionKey());
		// The old PIN passed is the same DUMY text that the device id below uses for an empty
		// question or answer.
		db.changePin("DUMY", pin);
		db.setQuestion(question);
		db.setAltId(answer);
		// For example, setPin("1234", "", "") stores 1234|DUMY|DUMY, and setPin("1234", "Pet?",
		// "Rex") stores 1234|Pet?|Rex.
		db.setDeviceId(pin + "|" + (question.isEmpty() ? "DUMY" : question) + "|" + (answer.isEmpty() ? "DUMY" : answer));
		// The database is handed back still open, and callers may close it, as DriveSyncTest does.
		return db;
	}

	/** Saves a new note with this title and body; returns its row id. */
	protected long addNote(String title, String body) throws Exception {
		AppSettings note = new AppSettings();
		note.setTitle(title);
		note.setBody(body);
		new NoteDatabase(app.getEncryptionKey()).saveNote(note);
		// The id is read after saveNote, so it is the one saving assigned; tests pass it straight
		// to the editor or to searchNotes.
		return note.getId();
	}

	/** After the editor's colour button: taps this ColorPicker button and hands its answer back across a pause. */
	protected static void pickColour(ActivityController<EditNote> c, int colourButton) {
		// Takes the request the editor has just started for a result, so the colour button must
		// have been clicked first.
		Intent pick = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		// The editor is paused while the picker runs and resumed only after the result is
		// delivered, the order of leaving for another activity and returning.
		c.pause();
		ColorPicker picker = Robolectric.buildActivity(ColorPicker.class, pick).setup().get();
		picker.findViewById(colourButton).performClick();
		// The picker's own result code and intent are delivered as the answer to the editor's
		// request, so EditNote applies the chosen colour.
		shadowOf(c.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		c.resume();
	}

	protected static void idle() {
		// Runs every task queued on the main looper, including AsyncTask completions and dialog
		// callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
