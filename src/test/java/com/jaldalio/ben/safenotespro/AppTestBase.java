package com.jaldalio.ben.safenotespro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		ShadowStatFs.registerStats(app.getFilesDir(), 100000, 50000, 50000);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Stores a PIN, question and answer the way Settings saves them, after the first-launch question. */
	protected NoteDatabase setPin(String pin, String question, String answer) throws Exception {
		app.putEncryptedSetting("PVGBUCHK", "TRUE");
		NoteDatabase db = new NoteDatabase(app.getEncryptionKey());
		db.changePin("DUMY", pin);
		db.setQuestion(question);
		db.setAltId(answer);
		db.setDeviceId(pin + "|" + (question.isEmpty() ? "DUMY" : question) + "|" + (answer.isEmpty() ? "DUMY" : answer));
		return db;
	}

	/** Saves a new note with this title and body; returns its row id. */
	protected long addNote(String title, String body) throws Exception {
		AppSettings note = new AppSettings();
		note.setFileId(title);
		note.setFolderId(body);
		new NoteDatabase(app.getEncryptionKey()).saveNote(note);
		return note.getTimestamp();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
