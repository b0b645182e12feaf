/*
 * Supports fingerprint unlock with an AES key in the Android keystore that requires user
 * authentication. createSecretKey must run first to generate the key under KEY_NAME, because
 * createCipher loads that key to initialise an AES/CBC/PKCS7 cipher for encryption. authenticate
 * takes a CryptoObject, which can wrap that cipher. The instance itself is the callback registered
 * with FingerprintManager: each outcome updates the status TextView and reports 1 for success or 0
 * for any failure to the listener. isFingerprintAvailable is a separate static precheck.
 */
package com.jaldalio.ben.safenotespro;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
    private static final String KEY_NAME = "SAFE_NOTES_KEY";
    private static final int FINGERPRINT_RESULT_FAILED = 0;
    private static final int FINGERPRINT_RESULT_SUCCESS = 1;

    private Context context;
    private FingerprintResultListener listener;
    private TextView statusText;
    private CancellationSignal cancellationSignal;

    /**
     * The context is cast to FingerprintResultListener, so it must implement that interface or
     * construction throws ClassCastException.
     */
    public FingerprintCallback(Context c, TextView txtStatus) {
        context = c;
        listener = (FingerprintResultListener) context;
        statusText = txtStatus;
    }

    /**
     * Returns the loaded keystore after generating the key, or null if any step fails, so callers
     * must check for null before using it.
     */
    public static KeyStore createSecretKey() {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            return null;
        }

        try {
            // The keystore must be loaded, here with no parameters, before it can be used.
            keyStore.load(null);

            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            return null;
        }

        return keyStore;
    }

    public static Cipher createCipher(KeyStore keyStore) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            return null;
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (KeyPermanentlyInvalidatedException e) {
            return null;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            return null;
        }

        return cipher;
    }

    public static boolean isFingerprintAvailable(Activity activity) {
        boolean fingerAvailable = false;

        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

        // Before Android M the fingerprint API does not exist, so the answer is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return fingerAvailable;
        }

        boolean keyguardSecure = keyguardManager.isKeyguardSecure();
        // All three are needed: USE_FINGERPRINT granted, a secure lock screen and at least one
        // enrolled fingerprint. Example: permission granted and a secure lock screen but nothing
        // enrolled gives false.
        boolean permittedAndSecure = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED ? false : keyguardSecure;

        return fingerprintManager.hasEnrolledFingerprints() ? permittedAndSecure : fingerAvailable;
    }

    public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // A fresh CancellationSignal is made on every call; without the permission the method
        // returns silently and no callback ever fires.
        cancellationSignal = new CancellationSignal();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Flags are 0 and no handler is given; the outcome arrives through the overrides below.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        statusText.setText("Authentication failed");
        statusText.setTextColor(Color.RED);
        listener.onFingerprintResult(FINGERPRINT_RESULT_FAILED);
    }

    @Override
    public void onAuthenticationFailed() {
        statusText.setText("Authentication failed");
        statusText.setTextColor(Color.RED);
        listener.onFingerprintResult(FINGERPRINT_RESULT_FAILED);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Even help events are reported as failure, the same as errors and rejected fingers.
        statusText.setText("Authentication failed");
        statusText.setTextColor(Color.RED);
        listener.onFingerprintResult(FINGERPRINT_RESULT_FAILED);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        statusText.setText("Authentication succeeded");
        // Green text for success, red for every failure path.
        statusText.setTextColor(Color.rgb(0, 127, 14));
        listener.onFingerprintResult(FINGERPRINT_RESULT_SUCCESS);
    }
}
