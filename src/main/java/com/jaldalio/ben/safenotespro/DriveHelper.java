/*
 * Wraps a Drive service with small calls that find a folder or database file, upload, download,
 * delete and create folders. Each call runs one Drive request synchronously, so it must run off
 * the UI thread. Except findFolderId, every method swallows failures and signals them with a null
 * id or a false result. findFolderId alone separates not found (null) from a request failure (an
 * exception).
 */
package com.jaldalio.ben.safenotespro;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

class DriveHelper {
    private Drive drive;

    public DriveHelper(Drive d) {
        drive = d;
    }

    /**
     * Reads only the first page of results and returns the first matching folder's id, so with
     * duplicate names the pick is whichever the service lists first.
     */
    public String findFolderId(String folderName) throws Exception {
        try {
            FileList result = this.drive.files().list()
                    .setQ("trashed=false and mimeType='application/vnd.google-apps.folder' and name='" + folderName + "'")
                    .setSpaces("drive").setFields("nextPageToken, files(id, name)").setPageToken(null).execute();
            if (result.getFiles().size() > 0) {
                return result.getFiles().get(0).getId();
            }
        } catch (Exception ex) {
            // Any failure, network errors included, becomes a generic exception that carries no
            // cause.
            throw new Exception("ERROR");
        }

        return null;
    }

    public String findDatabaseFileId(String folderId, String fileName) {
        String result = null;

        try {
            // Matches only untrashed files whose parent is folderId; any exception while querying
            // or reading the list yields null.
            FileList query = this.drive.files().list().setQ("'" + folderId + "' in parents and trashed=false and name='safenotesv3.db'")
                    .setSpaces("drive").setFields("nextPageToken, files(id, name)").setPageToken(null).execute();

            if (query.getFiles().size() > 0) {
                result = query.getFiles().get(0).getId();
            }
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    public String uploadFile(String folderId, String fileName, String filePath) {
        String result = null;

        try {
            File fileMetadata = new File();
            fileMetadata.setName(fileName);
            fileMetadata.setParents(Collections.singletonList(folderId));
            java.io.File filePointer = new java.io.File(filePath);
            FileContent mediaContent = new FileContent("application/x-sqlite3", filePointer);

            // Only id and parents are requested back; the returned id is the result, and it is
            // null on any failure.
            File file = this.drive.files().create(fileMetadata, mediaContent)
                    .setFields("id, parents")
                    .execute();
            result = file.getId();
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    public boolean downloadFile(String fileId, java.io.File localFile) {
        boolean result = false;

        try {
            // createNewFile does nothing if the file already exists; the stream opened with append
            // false then truncates it, so old content is replaced rather than appended. The result
            // is true only when the download call returns normally.
            localFile.createNewFile();
            try (OutputStream outputStream = new FileOutputStream(localFile, false)) {
                this.drive.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            }
            result = true;
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    public String createFolder(String folderName) {
        String result = null;

        try {
            File fileMetadata = new File();
            fileMetadata.setName("Safe Notes App Data");
            fileMetadata.setMimeType("application/vnd.google-apps.folder");

            File file = this.drive.files().create(fileMetadata)
                    .setFields("id")
                    .execute();
            result = file.getId();
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    public boolean deleteFile(String fileId) {
        boolean result = false;
        try {
            // The file is removed outright rather than moved to trash; true means the request
            // completed.
            this.drive.files().delete(fileId).execute();
            result = true;
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }
}
