/*
 * Runs a Google Drive backup, restore or existence check of the local notes database on a worker
 * thread and reports the outcome to the calling activity. The AsyncTask overrides only delegate:
 * doInBackground calls runSync, onProgressUpdate calls showSyncProgress and onPostExecute calls
 * onSyncFinished, so runSync's progress request reaches the UI thread as a dialog. runSync stores
 * the activity, mode and silent flag in fields and leaves a user-facing message in errorMessage on
 * known failures. onSyncFinished later reads those fields to dismiss the dialog, show toasts and
 * call the listener.
 */
package com.jaldalio.ben.safenotespro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.services.drive.Drive;

class DriveSyncTask extends AsyncTask<Object, String, Boolean> {
    private AppClass app;
    private SyncListener listener;
    private ProgressDialog progressDialog;
    private Activity activity;
    private String mode;
    /**
     * When true, no progress dialog appears and a success toast is shown instead.
     */
    private boolean silent = false;
    /**
     * Stays empty on success; any text here makes onSyncFinished report failure and show the text
     * as a long toast.
     */
    private String errorMessage = "";
    private Drive drive;

    // data: activity (also the listener), Drive service, mode, optional silent flag
    protected Boolean runSync(Object... data) {
        try {
            // The first element is cast to both Activity and SyncListener, so the caller must pass
            // an activity that implements SyncListener. With fewer than three elements, activity
            // stays null and the outer catch turns the run into false.
            if (data != null && data.length > 2) {
                activity = (Activity) data[0];
                listener = (SyncListener) data[0];
                drive = (Drive) data[1];
                mode = (String) data[2];
            }

            app = (AppClass) activity.getApplicationContext();

            if (data != null && data.length > 3) {
                // A fourth element counts only if its text is TRUE in any letter case, so a
                // Boolean true works as well as the string.
                if (data[3].toString().equalsIgnoreCase("TRUE")) {
                    silent = true;
                } else {
                    silent = false;
                }
            }

            if (!silent) {
                publishProgress("showProgress");
            }

            String dirPath = NoteDatabase.getFilesDirectory();
            // Ensures a single separator before the file name, since dirPath is later joined by
            // plain concatenation to build the upload path.
            if (!dirPath.endsWith("/")) {
                dirPath = dirPath + "/";
            }

            java.io.File localFile = new java.io.File(dirPath, "safenotesv3.db");

            DriveHelper dh = new DriveHelper(drive);
            String folderId = null;
            try {
                folderId = dh.findFolderId("Safe Notes App Data");
            } catch (Exception ex) {
                errorMessage = "There was a problem accessing Google Drive. Try again later.";
                return false;
            }

            // Mode is compared trimmed and case-insensitively; a mode matching none of the three
            // branches does nothing and returns true.
            if (mode.trim().toLowerCase().equals("backup")) {
                if (folderId == null) {
                    folderId = dh.createFolder("Safe Notes App Data");
                    if (folderId == null) {
                        errorMessage = "Could not create SafeNotes folder on Google Drive.";
                        return false;
                    }
                }

                String fileId = null;
                try {
                    fileId = dh.findDatabaseFileId(folderId, "safenotesv3.db");
                } catch (Exception ex) {
                    fileId = null;
                }

                // A backup that is found is deleted before the upload, so each backup replaces it
                // rather than being added beside it.
                if (fileId != null) {
                    if (!dh.deleteFile(fileId)) {
                        errorMessage = "Could not create SafeNotes folder on Google Drive.";
                        return false;
                    }
                }

                fileId = dh.uploadFile(folderId, "safenotesv3.db", dirPath + "safenotesv3.db");
                if (fileId == null) {
                    errorMessage = "Could not upload SafeNotes file on Google Drive.";
                    return false;
                }
            } else if (mode.trim().toLowerCase().equals("restore")) {
                String fileId = null;

                try {
                    fileId = dh.findDatabaseFileId(folderId, "safenotesv3.db");
                } catch (Exception ex) {
                    errorMessage = "There was a problem accessing Google Drive. Try again later.";
                    return false;
                }

                if (fileId == null) {
                    errorMessage = "Backup database was not found on Google Drive. Restore failed.";
                    return false;
                }

                // The download goes to a temporary file first, so the current database is deleted
                // only after the backup has arrived; a failed download leaves it in place.
                java.io.File destinationFile = new java.io.File(dirPath, "safenotesv3.temp");
                if (destinationFile.exists()) {
                    if (!destinationFile.delete()) {
                        errorMessage = "Existing file could not be replaced. Restart Safe Notes and try again.";
                        return false;
                    }
                }

                if (!dh.downloadFile(fileId, destinationFile)) {
                    errorMessage = "Existing file could not be replaced. Restart Safe Notes and try again.";
                    return false;
                } else {
                    // This runs before the local file swap, so the setting stays off even if the
                    // delete or rename below fails.
                    app.putSetting("UseFingerprint", "false");

                    if (localFile.exists()) {
                        if (!localFile.delete()) {
                            errorMessage = "Existing file could not be replaced. Restart Safe Notes and try again.";
                            return false;
                        }
                    }

                    // Example: safenotesv3.temp is renamed over the just-deleted safenotesv3.db;
                    // if the rename fails, the local database is already gone and only the temp
                    // copy remains.
                    if (!destinationFile.renameTo(localFile)) {
                        errorMessage = "Existing file could not be replaced. Restart Safe Notes and try again.";
                        return false;
                    }
                }
            } else if (mode.trim().toLowerCase().equals("check")) {
                String fileId = null;

                try {
                    fileId = dh.findDatabaseFileId(folderId, "safenotesv3.db");
                } catch (Exception ex) {
                    errorMessage = "There was a problem accessing Google Drive. Try again later.";
                    return false;
                }

                // Not finding a backup is not an error: errorMessage stays empty, so the listener
                // gets false without any toast.
                if (fileId != null) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Runs on the UI thread. The dialog null check covers silent runs and check mode, where no
     * dialog was ever created.
     */
    protected void onSyncFinished(Boolean result) {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Success toasts appear only for silent backup or restore runs; check mode never gets
            // one.
            if (silent && result) {
                if (mode.trim().toLowerCase().equals("backup")) {
                    Toast.makeText(activity, "Google Drive Backup Complete", Toast.LENGTH_SHORT).show();
                }
                if (mode.trim().toLowerCase().equals("restore")) {
                    Toast.makeText(activity, "Google Drive Restore Complete", Toast.LENGTH_SHORT).show();
                }
            }

            if (errorMessage.length() > 0) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }

            // A set errorMessage is a failure. Otherwise result tells, so a check that finds no
            // backup, or a failure caught by the outer catch, reports false.
            listener.onSyncComplete(errorMessage.length() > 0 ? false : result);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs on the UI thread; check mode and any other mode show no dialog. The dialog is
     * indeterminate and the user cannot cancel it.
     */
    protected void showSyncProgress(String... values) {
        try {
            if (mode.trim().toLowerCase().equals("backup")) {
                if (values[0].equalsIgnoreCase("showProgress")) {
                    progressDialog = ProgressDialog.show(activity, "Backing up Database",
                            "Please wait while the database is backed up to Google Drive.", true, false);
                }
            }
            if (mode.trim().toLowerCase().equals("restore")) {
                if (values[0].equalsIgnoreCase("showProgress")) {
                    progressDialog = ProgressDialog.show(activity, "Restoring Database",
                            "Please wait while the database is restored from Google Drive.", true, false);
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected Boolean doInBackground(Object... data) {
        return runSync(data);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onSyncFinished(result);
    }

    @Override
    protected void onProgressUpdate(String... data) {
        showSyncProgress(data);
    }
}
