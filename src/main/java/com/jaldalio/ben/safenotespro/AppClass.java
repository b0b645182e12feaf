/*
 * Application subclass that holds process-wide state for the app. onCreate stores the instance
 * statically, so getAppContext works from anywhere once the application exists. Settings live in
 * the "SETTINGS" shared preferences, either as plain strings or passed through AesCipher with the
 * same key on write and read. The public fields hold search, editor, undo and cache state in
 * memory across activity changes, alongside lock, PIN, last-activity and selected-note values.
 * Static and instance helpers report directory size, free space, timestamps, version name and
 * connectivity.
 */
package com.jaldalio.ben.safenotespro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AppClass extends android.support.multidex.MultiDexApplication {

    /**
     * Both encrypted-setting methods pass this key to the cipher, so every stored encrypted value
     * depends on it staying the same.
     */
    private final String encryptionKey = "SETTINGS_ENCRYPTION_KEY";
    private long selectedNoteId = 0;
    private boolean locked = false;
    private long lastActivity = 0;
    /**
     * Null until onCreate runs, so getAppContext returns null before the application is created.
     */
    private static AppClass instance;
    private String enteredPin = "";

    AesCipher cipher = new AesCipher();
    //these persist between activity changes
    public String searchCriterion = "";
    public String searchText = "";
    public String searchNoteIds = "";
    public AppSettings editorNote = null;
    public AppSettings editorLastNote = null;
    public AppSettings undoNote = null;
    /**
     * Shared map whose entries outlive individual activities, because this application object
     * lives as long as the process.
     */
    public HashMap<String,Object> cache = new HashMap<>();
    public String settingsPaused = null;
    public boolean notesChanged =false;

    public static Context getAppContext() {
        return AppClass.instance;
    }

    /**
     * Recursively sums the byte lengths of every file under a directory; a plain file returns its
     * own length. Example: a folder holding files of 100 and 250 bytes plus a subfolder with one
     * 50-byte file gives 400. A directory whose listing comes back null takes the else branch and
     * reports its own length.
     */
    public static long computeSize(File file){
        long size = 0;
        if (file.isDirectory() && file.listFiles() != null) {
            for (File child : file.listFiles()) {
                size += computeSize(child);
            }
        } else {
            size=file.length();
        }
        return size;
    }

    public static String getTimestamp()
    {
        // Locale.US keeps the digits and separators fixed whatever the device language is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * A missing key comes back as defaultValue, which matches the default and skips decryption.
     * Any other value is decrypted, and an exception during decryption also yields defaultValue.
     */
    public String getEncryptedSetting(String setting, String defaultValue) {

        SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
        String value = settings.getString(setting, defaultValue);
        String result = defaultValue;
        try {
            // A stored value that happens to equal defaultValue is returned as is, without being
            // decrypted.
            if (!value.equals(defaultValue))
                result = cipher.decryptString(getEncryptionKey(),value);
        }
        catch (Exception ex) { }
        return result;
    }

    public void setSelectedNoteId(long value){selectedNoteId = value;}
    public void setEnteredPin(String value) {enteredPin = value;}
    public void setLocked(boolean value)
    {
        locked = value;
    }
    public void setLastActivity(long value) {lastActivity = value;}

    public void putEncryptedSetting(String setting, String value) {
        SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Stays empty if encryption throws, and that empty string is what gets stored under the
        // setting.
        String encValue = "";
        try {
            encValue = cipher.encryptString(getEncryptionKey(),value);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        editor.putString(setting, encValue);
        // apply() commits asynchronously, so the call returns before the write reaches disk.
        editor.apply();
    }

    public String getVersionName()
    {
        String result = "";
        try {
        result = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }
    public void putSetting(String setting, String value)
    {
        SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(setting, value);
        editor.apply();
    }

    public String getEncryptionKey() {return encryptionKey;}
    public String getSetting(String setting, String defaultvalue)
    {
        SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
        return settings.getString(setting, defaultvalue);
    }

    public long getSelectedNoteId(){return selectedNoteId;}
    public boolean isLocked() {return locked;}
    public long getLastActivity() {return lastActivity;}
    public String getEnteredPin() {return enteredPin;}

    /**
     * Free bytes equal available blocks times block size; 1000 blocks of 4096 bytes give
     * 4,096,000. A path that StatFs rejects gives -1.
     */
    public long getFreeSpace()
    {
        long result = -1;
        try {
            File path = getAppContext().getFilesDir();
            StatFs stat = new StatFs(path.getPath());
            stat.restat(getAppContext().getFilesDir().getAbsolutePath());
            //noinspection deprecation
            long blockSize = stat.getBlockSize();
            //noinspection deprecation
            long availableBlocks = stat.getAvailableBlocks();
            result = availableBlocks * blockSize;
        }
        catch (IllegalArgumentException ex) {
            result = -1;
        }

        return result;
    }

    public boolean isNetworkAvailable() {
        boolean result = false;
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Counts as online only when an active network exists and reports both available and
            // connected; any exception leaves the result false.
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
                result = true;
            } else {
                result = false;
            }
        }
        catch (Exception ex) {
            System.out.println("CheckConnectivity Exception: " + ex.getMessage());
            Log.v("connectivity", ex.toString());
        }
        return result;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that code run during creation can already reach
        // getAppContext.
        AppClass.instance = this;
        super.onCreate();
    }
}
