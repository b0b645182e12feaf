package com.jaldalio.ben.safenotespro;

public interface SyncListener {
    /**
     * completed is true when the task succeeded.
     */
    void onSyncComplete(boolean completed);
}
