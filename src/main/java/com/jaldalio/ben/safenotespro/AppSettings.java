/*
 * Plain mutable value holder with a getter and setter for each field and no validation; copy()
 * builds a separate instance, so edits to the copy leave the source untouched.
 */
package com.jaldalio.ben.safenotespro;

/**
 * One note: its row id, title, created date and encoded body. Defaults are id 0, empty strings,
 * not modified and new. Getters return null only after a setter was given null.
 */
public class AppSettings {
    private long id;
    private String created;
    private boolean modified;
    private boolean newNote;
    private String body;
    private String title;

    /**
     * A fresh instance counts as an unsaved new note: newNote starts true and modified starts
     * false.
     */
    public AppSettings() {
        id = 0;
        created = "";
        body = "";
        title = "";
        modified = false;
        newNote = true;
    }

    public long getId() {
        return id;
    }

    public void setId(long rowId) {
        id = rowId;
    }

    public void setCreated(String date) {
        created = date;
    }

    public void setModified(boolean changed) {
        modified = changed;
    }

    public String getCreated() {
        return created;
    }

    public void setTitle(String text) {
        title = text;
    }

    public void setNewNote(boolean status) {
        newNote = status;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String text) {
        body = text;
    }

    public String getBody() {
        return body;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isNewNote() {
        return newNote;
    }

    /**
     * Starts from the default constructor and then overwrites all six fields, so no default
     * survives; the strings are shared, which is harmless because String is immutable.
     */
    public AppSettings copy() {
        AppSettings newSettings = new AppSettings();
        newSettings.setCreated(this.created);
        newSettings.setId(this.id);
        newSettings.setModified(this.modified);
        newSettings.setNewNote(this.newNote);
        newSettings.setBody(this.body);
        newSettings.setTitle(this.title);

        return newSettings;
    }
}
