/*
 * Handles an incoming file offered as a content or file URI and asks whether it should replace the
 * current notes database. On Yes, the fingerprint setting is turned off and the stream is copied
 * to safenotesv3.temp. The copy is then checked with NoteDatabase.readDeviceIdFromFile, and only a
 * valid file is swapped in: the old backup is deleted, safenotesv3.db becomes safenotesv3.old, and
 * the temp becomes safenotesv3.db. Each outcome shows a dialog whose button resets the
 * last-activity time and closes the screen. An intent with any other scheme, or none, finishes the
 * activity and ends the process.
 */
package com.jaldalio.ben.safenotespro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class EmailOpen extends Activity {

    AppClass app;
    Activity activity;

    /**
     * Sets the application's last-activity time to 0; every dialog button that ends this screen
     * calls it before finish().
     */
    private void resetLastActivity(){
        app.setLastActivity(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppClass) getApplicationContext();
        // A setting that is missing or reads "false" in any letter case selects the classic
        // layout; any other value selects the modern one.
        if (app.getSetting("UseModern","false").toLowerCase().equals("false")) {
            setContentView(R.layout.activity_email_open);
        }
        else {
            setContentView(R.layout.activity_email_openmodern);
        }
        activity = this;

        // Only content and file URIs start the replacement flow; everything else goes to the
        // branches that call System.exit(0).
        if (getIntent().getScheme() != null) {
            if (getIntent().getScheme().equals("content") || getIntent().getScheme().equals("file")) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setMessage("Would you like to use this database instead of your current database? If you select yes, your current database will be renamed to \"safenotesv3.old\".").setTitle("Replace Database?").setCancelable(false).setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Fingerprint use is switched off before the copy starts, so
                                    // the setting stays off even when validation or replacement
                                    // fails.
                                    app.putSetting("UseFingerprint", "false");
                                    File file = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.temp");
                                    // Removes any leftover temp file from an earlier attempt
                                    // before the new copy is written.
                                    if (file.exists())
                                        file.delete();
                                    InputStream input = getContentResolver().openInputStream(getIntent().getData());
                                    File output = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.temp");
                                    // The resource block closes both the input and output streams
                                    // even if a read or write throws. Data moves in 1024-byte
                                    // chunks until read returns no more bytes.
                                    try (input; FileOutputStream writer = new FileOutputStream(output)) {
                                        byte[] buffer = new byte[1024];
                                        int count;
                                        while ((count = input.read(buffer)) > 0) {
                                            writer.write(buffer, 0, count);
                                        }
                                    }
                                    String devid = NoteDatabase.readDeviceIdFromFile(app, output);
                                    // "ERROR" marks the copy as not a valid database. The temp
                                    // file is removed and the current database is left untouched.
                                    if (devid.equals("ERROR")) {
                                        file = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.temp");
                                        if (file.exists())
                                            file.delete();
                                        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                        alert.setMessage("This file is not a valid Safe Notes database file.").setTitle("Error").setCancelable(false).setPositiveButton("Ok",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        resetLastActivity();
                                                        activity.finish();
                                                    }
                                                });
                                        alert.create().show();
                                        // Returning here skips the completion dialog; the error
                                        // dialog's button finishes the activity.
                                        return;
                                    } else {
                                        // Deleting the previous backup first means only one older
                                        // database is ever kept as safenotesv3.old.
                                        final File old = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.old");
                                        if (old.exists())
                                            old.delete();
                                        file = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.db");
                                        // The current database must be moved aside before the temp
                                        // file is renamed into its name.
                                        if (file.exists())
                                            file.renameTo(new File(NoteDatabase.getFilesDirectory(), "safenotesv3.old"));
                                        file = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.temp");
                                        if (file.exists())
                                            file.renameTo(new File(NoteDatabase.getFilesDirectory(), "safenotesv3.db"));
                                    }
                                } catch (Exception ex2) {
                                    // Any failure during the copy or the swap ends here. Renames
                                    // that already happened are not reverted, and the completion
                                    // dialog is skipped.
                                    final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                    alert.setMessage("Your database could not be replaced.").setTitle("Error").setCancelable(false).setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    resetLastActivity();
                                                    activity.finish();
                                                }
                                            });
                                    alert.create().show();
                                    return;
                                }

                                try {
                                    final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                    // The new database only takes effect on the next launch; this
                                    // activity does not open it itself.
                                    alert.setMessage("Your database has been replaced for the next time your lanuch Safe Notes.").setTitle("Complete").setCancelable(false).setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    resetLastActivity();
                                                    // The search criterion and text belong to the old
                                                    // database, so they are cleared.
                                                    app.searchCriterion = "";
                                                    app.searchText = "";
                                                    activity.finish();
                                                }
                                            });
                                    alert.create().show();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                ).setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            // Declining leaves every database file untouched and only closes the
                            // screen.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                resetLastActivity();
                                activity.finish();
                            }
                        }
                );
                alert.create().show();
            }
            else {
                activity.finish();
                // System.exit(0) ends the whole process, not just this activity.
                System.exit(0);
            }
        }
        else {
            activity.finish();
            System.exit(0);
        }
    }
}
