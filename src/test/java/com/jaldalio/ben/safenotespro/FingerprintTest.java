/*
 * Checks fingerprint unlock on Main and the fingerprint box in Settings. setUpDevice installs the
 * key store provider, enrols a finger, makes the keyguard secure, grants the permission, stores a
 * PIN and turns on UseFingerprint. openPinPad requires Main to show the fingerprint bar before a
 * test makes the fingerprint shadow report success or failure.
 */
package com.jaldalio.ben.safenotespro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Fingerprint unlock on a device with an enrolled finger, a secure keyguard and the device key store. */
public class FingerprintTest extends AppTestBase {
	private ShadowFingerprintManager finger;

	@Before
	public void setUpDevice() throws Exception {
		// Added here and removed by name after each test, so the provider does not stay registered
		// in the JVM across tests.
		Security.addProvider(new AndroidKeyStoreProvider());
		finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
		finger.setIsHardwareDetected(true);
		finger.setHasEnrolledFingerprints(true);
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		app.putEncryptedSetting("PVGBUCHK", "TRUE");
		setPin("1234", "", "");
		app.putSetting("UseFingerprint", "true");
	}

	@After
	public void tearDownDevice() {
		Security.removeProvider("AndroidKeyStore");
	}

	private Main openPinPad() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		// Fails early if the bar is hidden, since the shadow's results would then have no effect
		// to check.
		assertEquals(View.VISIBLE, main.findViewById(R.id.mainFingerprintBar).getVisibility());
		return main;
	}

	@Test
	public void recognisedFingerOpensNoteList() {
		Main main = openPinPad();
		// A recognised finger leads Main to start NoteList.
		finger.authenticationSucceeds();
		idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NoteList.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void failedFingerShowsRedErrorAndStaysOnPad() {
		Main main = openPinPad();
		// A failed read puts the message in red on the status line, starts nothing and leaves the
		// PIN section visible.
		finger.authenticationFails();
		idle();
		TextView status = main.findViewById(R.id.fpdStatus);
		assertEquals("Authentication failed", status.getText().toString());
		assertEquals(Color.RED, status.getCurrentTextColor());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(View.VISIBLE, main.findViewById(R.id.mainSectionPinNumber).getVisibility());
	}

	@Test
	public void settingsShowsFingerprintBoxOnlyWithAnEnrolledFinger() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.sUseFingerPrint).getVisibility());
		// Each Settings build reads the enrolment state afresh, so the second one hides the box.
		finger.setHasEnrolledFingerprints(false);
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(View.GONE, settings.findViewById(R.id.sUseFingerPrint).getVisibility());
	}
}
