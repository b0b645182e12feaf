package com.jaldalio.ben.safenotespro;

public interface SyncListener {
    /**
     * completed is true whenever the task set no error message.
     */
    void onSyncComplete(boolean completed);
}
