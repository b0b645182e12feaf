/*
 * Keeps notes and one settings row in an SQLite file in the SafeNotes folder on external storage,
 * with every sensitive value encrypted. The DeviceID column holds a random UUID, encrypted with
 * the constructor's secret. Each reader first decrypts it, then uses the plain device id as the
 * key seed for the pin, the question, the answer and the note bodies. Each method copies dbVersion
 * into the shared cipher's mode just before it encrypts or decrypts. reencryptAll flips dbVersion
 * between 1 and 2 to read with one key scheme and write with the other. getDatabase reopens on
 * demand, so calls may follow close().
 */
package com.jaldalio.ben.safenotespro;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class NoteStore {
  SQLiteDatabase database;
  /**
   * Serves two roles: it picks the cipher mode (1 or below derives keys from seeds, higher uses
   * the fixed key) and it is the schema version written to the file.
   */
  private int dbVersion = 2;
  AesCipher cipher = new AesCipher();
  /**
   * Holds the on-disk version seen just before an upgrade; it stays 2 when no upgrade happened.
   */
  private int previousVersion = 2;
  public String pin = "";
  /**
   * backupFileName is relative to getStorageDir(). secret is the key seed for the DeviceID column
   * only.
   */
  String backupFileName = "safenotes.backup", secret;

  public NoteStore(String theSecret)
  {
    // The secret has to be set before openDatabase runs, because createSchema encrypts the new
    // device id with it.
    this.secret = theSecret;
    openDatabase();
  }

  private void createSchema(SQLiteDatabase db) {
    database = db;
    db.beginTransaction();
    try {
      db.execSQL("CREATE TABLE [Notes] ([_id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, [Title] TEXT  NOT NULL, [Created] TEXT  NULL, [Note] TEXT  NULL)");
      db.execSQL("CREATE TABLE [Settings] ([_id] INTEGER  NOT NULL PRIMARY KEY, [AppID] TEXT  NULL, [DeviceID] TEXT  NULL, [QueryType] TEXT  NULL, [AltID] TEXT  NULL)");

      // The device id is made once, when the schema is created. Every later key seed comes from
      // it, so rows written under it can only be read while the stored DeviceID still decrypts.
      String deviceId = UUID.randomUUID().toString();
      String encryptedPin = "";

      try {
        cipher.setMode(dbVersion);
        // AppID starts as "DUMY" encrypted under the device id. getAppId turns that back into an
        // empty pin, and changePin treats it as no pin set.
        encryptedPin = cipher.encryptString(deviceId, "DUMY");
        deviceId = cipher.encryptString(secret, deviceId);

      } catch (Exception er) {
        er.printStackTrace();
      }

      db.execSQL("Insert INTO [Settings]([_id], [AppID],[DeviceID]) VALUES(?,?,?)", new Object[]{1, encryptedPin, deviceId});
      db.setVersion(dbVersion);
      db.setTransactionSuccessful();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      db.endTransaction();
    }
  }

  private void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Only the version number changes here. Existing rows keep their old encryption until
    // reencryptAll rewrites them, and getPreviousVersion reports the version they had.
    db.setVersion(newVersion);
  }

  private String nonNull(String val) {
    if (val == null)
      return "";
    else
      return val;
  }

  public static String getStorageDir() {
    // The folder path always ends in "/SafeNotes/". mkdirs is called on every lookup, and its
    // result is not checked.
    String dirStr = Environment.getExternalStorageDirectory().toString();
    if (dirStr != null)
      dirStr = dirStr + "/SafeNotes";
    if (!dirStr.endsWith("/"))
      dirStr = dirStr + "/";
    File att = new File(dirStr);
    att.mkdirs();
    return dirStr;
  }

  private void openDatabase() {
    String dirStr = getStorageDir();
    File databaseFile = new File(dirStr, "safenotes.db");

    if (databaseFile.exists())
    {
      // Flag 0 opens the file read-write.
      database = SQLiteDatabase.openDatabase(databaseFile.toString(), null, 0);
      int i = 0;
      // Polls at most 21 times, 100 ms apart (about 2.1 s in all), then goes on whether or not the
      // condition has cleared.
      while ((database.isDbLockedByCurrentThread() || database.isReadOnly()) && i <= 20) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        i++;
      }
      if (dbVersion > database.getVersion()) {
        // previousVersion is captured before upgradeSchema overwrites the stored version.
        previousVersion = database.getVersion();
        upgradeSchema(database, database.getVersion(), dbVersion);
      }
    }else {
      database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
      createSchema(database);
    }
  }

  /**
   * Gives "" when there is no settings row, and an error message string if decryption fails; it
   * never throws a decrypt error to the caller.
   */
  private String getDeviceId() {
    database = getDatabase();
    Cursor cursor = database.rawQuery("SELECT * FROM [Settings] WHERE [_id] = 1", null);

    try {
      if (cursor.getCount() <= 0) {
        return "";
      }

      cursor.moveToFirst();
      String deviceId = nonNull(cursor.getString(cursor.getColumnIndex("DeviceID")));

      try {
        cipher.setMode(dbVersion);
        deviceId = cipher.decryptString(secret, deviceId);
      } catch (Exception ex) {
        ex.printStackTrace();
        return "Error: Could not retrieve Device ID";
      }

      return deviceId;
    } finally {
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
  }

  public int getPreviousVersion() {
    return previousVersion;
  }

  public AppSettings getNote(long rowId) {
    // When no row has the id, the caller gets this blank object with no id set.
    AppSettings note = new AppSettings();
    database = getDatabase();
    String args[] = {String.valueOf(rowId)};

    Cursor cursor = database.rawQuery("SELECT * FROM [Notes] WHERE [_id] = ?", args);

    try {
      if (cursor.getCount() <= 0) {
        return note;
      }

      cursor.moveToFirst();
      note.setId(cursor.getInt(cursor.getColumnIndex("_id")));
      note.setCreated(nonNull(cursor.getString(cursor.getColumnIndex("Created"))));
      note.setTitle(nonNull(cursor.getString(cursor.getColumnIndex("Title"))));
      note.setNewNote(false);
      note.setModified(false);

      try {
        cipher.setMode(dbVersion);
        // A decrypt failure becomes the marker body "*** Error getting note", which reencryptAll
        // looks for to stop.
        note.setBody(cipher.decryptString(getDeviceId(), nonNull(cursor.getString(cursor.getColumnIndex("Note")))));
      } catch (Exception er) {
        note.setBody("*** Error getting note");
        er.printStackTrace();
      }

      return note;
    } finally {
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
  }

  /**
   * Returns "" on success and a message otherwise. Only the update branch marks the transaction
   * successful, so every early return rolls it back.
   */
  public String changePin(String oldPin, String newPin) {
    database = getDatabase();
    database.beginTransaction();
    Cursor cursor = null;

    try {
      cursor = database.rawQuery("SELECT * FROM [Settings] WHERE [_id] = 1", null);

      if (cursor.getCount() <= 0)
        return "Error: Could not retrieve Device ID";

      cursor.moveToFirst();
      String deviceId = nonNull(cursor.getString(cursor.getColumnIndex("DeviceID")));

      try {
        cipher.setMode(dbVersion);
        deviceId = cipher.decryptString(secret, deviceId);
      } catch (Exception ex) {
        ex.printStackTrace();
        return "Error: Could not retrieve App ID";
      }

      String encryptedPin = "";

      try {
        cipher.setMode(dbVersion);
        encryptedPin = cipher.encryptString(deviceId, newPin);
      } catch (Exception er) {
        er.printStackTrace();
      }

      // getAppId reads the row on the same connection, inside this transaction, before the update
      // below.
      String currentPin = getAppId();
      // The update goes ahead when the old pin is "DUMY" in any case, matches the current pin
      // exactly, or no pin is stored. reencryptAll passes "DUMY" to rewrite the pin without a
      // check.
      if (oldPin.equalsIgnoreCase("DUMY") || oldPin.equals(currentPin) || currentPin.equalsIgnoreCase("DUMY") || currentPin.length() <= 0) {
        database.execSQL("UPDATE [Settings] SET [AppID] = ? WHERE [_id]=1", new Object[]{encryptedPin});
        database.setTransactionSuccessful();
      } else
        return "Error: Old Pin Number does not match.";

      return "";
    } catch (Exception ex) {
      ex.printStackTrace();
      return "Error: Could not store Pin";
    } finally {
      database.endTransaction();
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
  }

  public void setDbVersion(int dVersion) {
    dbVersion = dVersion;
  }

  public void saveNote(AppSettings note) throws Exception {
    database = getDatabase();
    database.beginTransaction();

    try {
      // Does nothing unless the note is new or modified. Clean notes return without writing.
      if (note.isNewNote() || note.isModified()) {
        String query = "";
        Object args[];
        if (note.isNewNote()) {
          query = "INSERT INTO [Notes]([Title],[Created],[Note]) VALUES(?,?,?)";
          args = new Object[3];
          args[0] = note.getTitle();
          // The Created timestamp is set only on insert; updates leave the stored value as it was.
          args[1] = AppClass.getTimestamp();
          note.setCreated(args[1].toString());
          cipher.setMode(dbVersion);
          args[2] = cipher.encryptString(getDeviceId(), note.getBody());
        } else {
          query = "UPDATE [Notes] SET [Title] = ?, [Note] = ? WHERE [_id] = ?";
          args = new Object[3];
          args[0] = note.getTitle();
          cipher.setMode(dbVersion);
          args[1] = cipher.encryptString(getDeviceId(), note.getBody());
          args[2] = note.getId();
        }
        database.execSQL(query, args);
        if (note.isNewNote()) {
          // last_insert_rowid runs on the same connection inside the open transaction, so it
          // returns the id just given to this INSERT.
          Cursor c2 = database.rawQuery("SELECT last_insert_rowid()", null);
          int noteId = -1;
          if (c2.getCount() > 0) {
            c2.moveToFirst();
            noteId = c2.getInt(0);
            note.setId(noteId);
          }
          if (c2 != null && !c2.isClosed())
            c2.close();
        }
        // The flags are cleared only after the SQL succeeds. On an exception the catch rolls back
        // and rethrows, and the note stays marked for a later save.
        note.setModified(false);
        note.setNewNote(false);
        database.setTransactionSuccessful();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      throw ex;
    } finally {
      database.endTransaction();
    }
  }

  public void setBackupFileName(String bFileName) {
    backupFileName = bFileName;
  }

  public String setQuestion(String query) {
    database = getDatabase();
    database.beginTransaction();
    // The device id is read after the transaction has begun, so the read happens inside it.
    String deviceId = getDeviceId();

    try {
      String encryptedQuery = "";
      // An empty question is stored as "" and not encrypted, and getQuestion reads "" as not set.
      if (query.length() > 0) {
        cipher.setMode(dbVersion);
        encryptedQuery = cipher.encryptString(deviceId, query);
      }
      database.execSQL("UPDATE [Settings] SET [QueryType] = ? WHERE [_id] = 1", new Object[]{encryptedQuery});
      database.setTransactionSuccessful();
      return "";
    } catch (Exception ex) {
      ex.printStackTrace();
      return "Error: Could not store Question";
    } finally {
      database.endTransaction();
    }
  }

  public void close() {
    try {
      if (isOpen())
        database.close();
    } catch (Exception ex) {
    }
    // The handle is cleared even if close threw, so the next getDatabase call reopens the file.
    database = null;
  }

  public String setAltId(String answer) {
    database = getDatabase();
    database.beginTransaction();
    String deviceId = getDeviceId();

    try {
      String encryptedAnswer = "";
      // Same rule as setQuestion: an empty answer is stored as "", not as ciphertext.
      if (answer.length() > 0) {
        cipher.setMode(dbVersion);
        encryptedAnswer = cipher.encryptString(deviceId, answer);
      }
      database.execSQL("UPDATE [Settings] SET [AltID] = ? WHERE [_id] = 1", new Object[]{encryptedAnswer});
      database.setTransactionSuccessful();
      return "";
    } catch (Exception ex) {
      ex.printStackTrace();
      return "Error: Could not store Question";
    } finally {
      database.endTransaction();
    }
  }

  public boolean isOpen() {
    return (database != null && database.isOpen());
  }

  public SQLiteDatabase getDatabase() {
    if ( database == null || ( ! database.isOpen() ))
      openDatabase();
    return database;
  }

  /**
   * Decrypts in two stages: DeviceID with the secret, then AppID with the device id. An empty
   * column, or a decrypted value that is empty or "DUMY", gives "".
   */
  public String getAppId() {
    database = getDatabase();
    Cursor cursor = database.rawQuery("SELECT * FROM [Settings] WHERE [_id] = 1", null);

    try {
      if (cursor.getCount() <= 0) {
        return "";
      }

      cursor.moveToFirst();
      String deviceId = nonNull(cursor.getString(cursor.getColumnIndex("DeviceID")));

      try {
        cipher.setMode(dbVersion);
        deviceId = cipher.decryptString(secret, deviceId);
      } catch (Exception ex) {
        ex.printStackTrace();
        return "Error: Could not retrieve Device ID";
      }

      String appId = nonNull(cursor.getString(cursor.getColumnIndex("AppID")));
      if (appId.length() <= 0)
        return "";

      try {
        cipher.setMode(dbVersion);
        appId = cipher.decryptString(deviceId, appId);
        if (appId.length() <= 0 || appId.equalsIgnoreCase("DUMY"))
          appId = "";
      } catch (Exception ex) {
        ex.printStackTrace();
        return "Error: Could not retrieve App ID";
      }
      return appId;
    } finally {
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
  }

  public String getQuestion() {
    database = getDatabase();
    // The device id is fetched before this cursor opens, because getDeviceId runs its own query.
    String deviceId = getDeviceId();
    Cursor cursor = database.rawQuery("SELECT * FROM [Settings] WHERE [_id] = 1", null);

    try {
      if (cursor.getCount() <= 0) {
        return "";
      }

      cursor.moveToFirst();
      String question = nonNull(cursor.getString(cursor.getColumnIndex("QueryType")));

      try {
        if (question.length() <= 0)
          return "";
        cipher.setMode(dbVersion);
        question = cipher.decryptString(deviceId, question);
      } catch (Exception ex) {
        ex.printStackTrace();
        return "Error: Could not retrieve Question";
      }

      return question;
    } finally {
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
  }

  public String getAltId() {
    database = getDatabase();
    String deviceId = getDeviceId();
    Cursor cursor = database.rawQuery("SELECT * FROM [Settings] WHERE [_id] = 1", null);

    try {
      if (cursor.getCount() <= 0) {
        return "";
      }

      cursor.moveToFirst();
      String altId = nonNull(cursor.getString(cursor.getColumnIndex("AltID")));

      try {
        if (altId.length() <= 0)
          return "";
        cipher.setMode(dbVersion);
        altId = cipher.decryptString(deviceId, altId);
      } catch (Exception ex) {
        ex.printStackTrace();
        return "Error: Could not retrieve Answer";
      }

      return altId;
    } finally {
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
  }

  public ArrayList<Long> getNoteIds() {
    ArrayList<Long> ids = new ArrayList();
    database = getDatabase();
    Cursor cursor = database.rawQuery("select _id from [Notes] ORDER BY _id", null);
    // On an empty table moveToFirst finds no row and isAfterLast is already true, so an empty list
    // is returned.
    cursor.moveToFirst();
    while (cursor.isAfterLast() == false) {
      ids.add(cursor.getLong(0));
      cursor.moveToNext();
    }
    if (cursor != null && !cursor.isClosed())
      cursor.close();
    return ids;
  }

  /**
   * Reads every value under dbVersion 1, then writes it back under 2. In mode 2 the key seed is
   * ignored, so the writes work before the DeviceID row is rewritten at the end. Each helper opens
   * a nested transaction, and the whole batch commits or rolls back as one.
   */
  public void reencryptAll() throws Exception {
    database = getDatabase();
    database.beginTransaction();

    try {
      setDbVersion(1);
      ArrayList<Long> ids = getNoteIds();
      String pin = getAppId();
      String answer = getAltId();
      String question = getQuestion();
      String deviceId = getDeviceId();
      setDbVersion(2);
      setAltId(answer);
      setQuestion(question);

      AppSettings note;
      for (int i = 0; i < ids.size(); i++) {
        setDbVersion(1);
        note = getNote(ids.get(i));
        // Stops at the first note that fails to decrypt; the catch below then rolls everything
        // back.
        if (note.getBody().equals("*** Error getting note"))
          throw new Exception("A note could not be decrypted.");
        note.setModified(true);
        setDbVersion(2);
        saveNote(note);
      }
      setDbVersion(2);
      cipher.setMode(dbVersion);
      // DeviceID is rewritten last, once every value that needed it under the old scheme has been
      // read.
      database.execSQL("UPDATE [Settings] SET [DeviceID] = ? WHERE [_id] = 1", new Object[]{cipher.encryptString(secret, deviceId)});
      changePin("DUMY", pin);
      database.setTransactionSuccessful();
      database.endTransaction();
    } catch (Exception ex) {      try {
      // On failure the transaction ends without success, so everything rolls back. The stored
      // version is then set to 1.
      database.endTransaction();
      database.setVersion(1);
    } catch (Exception err) {
    }

      throw ex;
    }
  }

  /**
   * Writes four settings lines, still as stored ciphertext, then one "Record=" line per note. Each
   * record is title, created and body joined by "|".
   */
  public void exportBackup() throws IOException {
    Cursor cursor = null;
    BufferedWriter wrt = null;
    String note = "";
    String title = "";
    String created = "";
    String query = "";
    String answer = "";
    String pin = "";
    String deviceId = "";

    try {
      database = getDatabase();
      cursor = database.rawQuery("SELECT * FROM [Settings] WHERE [_id] = 1", null);
      if (cursor.getCount() <= 0) {
        // No settings row means no backup file is written.
        return;
      }
      cursor.moveToFirst();
      pin = nonNull(cursor.getString(cursor.getColumnIndex("AppID"))).trim();
      deviceId = nonNull(cursor.getString(cursor.getColumnIndex("DeviceID"))).trim();
      query = nonNull(cursor.getString(cursor.getColumnIndex("QueryType"))).trim();
      answer = nonNull(cursor.getString(cursor.getColumnIndex("AltID"))).trim();

      if (cursor != null && !cursor.isClosed())
        cursor.close();

      // FileWriter with append false replaces any earlier backup.
      wrt = new BufferedWriter(new FileWriter(new File(getStorageDir() + backupFileName), false));

      wrt.write("AppID=" + pin);
      wrt.newLine();
      wrt.write("DeviceID=" + deviceId);
      wrt.newLine();
      wrt.write("QueryType=" + query);
      wrt.newLine();
      wrt.write("AltID=" + answer);
      wrt.newLine();
      wrt.flush();

      cursor = database.rawQuery("SELECT * FROM [Notes]", null);
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
          //[_id], [Title], [Created], [Note]
          title = nonNull(cursor.getString(cursor.getColumnIndex("Title"))).trim().replace('\r', ' ').replace('\n', ' ');
          // "\\|" is the regex for a literal pipe. Pipes are swapped for "{[bar]}" so they cannot
          // be read as field separators.
          title = title.replaceAll("\\|","{[bar]}");
          created = nonNull(cursor.getString(cursor.getColumnIndex("Created"))).trim().replace('\r', ' ').replace('\n', ' ');
          created = created.replaceAll("\\|","{[bar]}");
          // Only trim is applied to the body; bodies written by saveNote are hex text, with no
          // pipes or line breaks.
          note = nonNull(cursor.getString(cursor.getColumnIndex("Note"))).trim();

          wrt.write("Record=" + title + "|" + created + "|" + note.replaceAll("\\|","{[bar]}"));
          wrt.newLine();
          wrt.flush();
          cursor.moveToNext();
        }

        if (cursor != null && !cursor.isClosed())
          cursor.close();

        wrt.close();
      } else {
        if (cursor != null && !cursor.isClosed())
          cursor.close();
        wrt.close();
      }
    } catch (Exception ex) {
      // Rethrows after the finally block has closed the cursor and writer; errors during close are
      // only printed.
      throw ex;
    } finally {
      try {
        if (cursor != null && !cursor.isClosed())
          cursor.close();
        if (wrt != null)
          wrt.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }
}
