package com.jaldalio.ben.safenotespro;

/**
 * Defaults are a zero timestamp, empty strings, fingerprint off and active on. Getters return null
 * only after a setter was given null.
 */
public class AppSettings {
    private long timestamp;
    private String dataPath;
    private boolean fingerprintEnabled;
    private boolean active;
    private String folderId;
    private String fileId;

    public AppSettings() {
        timestamp = 0;
        dataPath = "";
        folderId = "";
        fileId = "";
        fingerprintEnabled = false;
        active = true;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long time) {
        timestamp = time;
    }

    public void setDataPath(String data) {
        dataPath = data;
    }

    public void setFingerprintEnabled(boolean enable) {
        fingerprintEnabled = enable;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setFileId(String fid) {
        fileId = fid;
    }

    public void setActive(boolean status) {
        active = status;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFolderId(String fid) {
        folderId = fid;
    }

    public String getFolderId() {
        return folderId;
    }

    public boolean isFingerprintEnabled() {
        return fingerprintEnabled;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Every field is a primitive or a String, so changing the copy never alters the original.
     */
    public AppSettings copy() {
        AppSettings newSettings = new AppSettings();
        newSettings.setDataPath(this.dataPath);
        newSettings.setTimestamp(this.timestamp);
        newSettings.setFingerprintEnabled(this.fingerprintEnabled);
        newSettings.setActive(this.active);
        newSettings.setFolderId(this.folderId);
        newSettings.setFileId(this.fileId);

        return newSettings;
    }
}
