package com.jaldalio.ben.safenotespro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as a phone would, under Robolectric: the manifest's launcher activity, its start-up
 * tasks finished, and prints what the screen shows. Not part of the test run; see README.md.
 */
public class Start extends AppTestBase {

	@Test
	public void launch() throws Exception {
		Security.addProvider(new AndroidKeyStoreProvider());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		idle();
		System.out.println("Title: " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null)
			System.out.println("Opens: " + next.getComponent().getShortClassName());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
