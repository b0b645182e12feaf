/*
 * Keeps encrypted notes and one Settings row in a SqlJet (SQLite) file named safenotesv3.db, and
 * moves that data to and from text backups, raw file copies and plain note files. Most public
 * methods follow one cycle. First, readStoredKey decrypts the DeviceID column with secretKey to
 * get the key for the other encrypted fields. Next, getDatabase opens the file and rolls back any
 * stray transaction. The method then runs its own read or write transaction on Settings row 1 or
 * on the Notes table. Last, closeDatabase releases the file and clears the shared db field. Dates
 * are stored as yyyy-MM-dd HH:mm:ss text and shown in the device's medium date-time style, and
 * schema creation or upgrade runs once when an instance is built.
 */
package com.jaldalio.ben.safenotespro;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.ISqlJetTable;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

/**
 * Lowercasing and uppercasing across the class use the default locale, which is what this lint
 * suppression covers. The methods that open or use the shared db handle are synchronized, so calls
 * on one instance run one at a time.
 */
@SuppressLint("DefaultLocale")

public class NoteDatabase {
	
	/**
	 * Also written as the file's user_version and passed to cipher.setMode before most encrypt and
	 * decrypt calls; openDatabase upgrades any file whose user_version is lower.
	 */
	private int dbVersion = 4;						// Latest DB Schema version.
	/**
	 * Shared handle that is null after closeDatabase; getDatabase reopens it on demand. Many
	 * helpers close it when they finish, which is why callers fetch it again with getDatabase
	 * before starting their own transaction.
	 */
	SqlJetDb db;
	/**
	 * One cipher object reused by all instance methods; its mode is set from dbVersion before most
	 * calls.
	 */
	AesCipher cipher = new AesCipher();
	/**
	 * Holds the user_version found before the last upgrade; it is only assigned in openDatabase.
	 */
	private int previousVersion = dbVersion;
	/**
	 * Comma-separated ids from the latest searchNotes call, such as "3, 7"; a caller can pass this
	 * back as searchresultIDs to narrow a note-text search.
	 */
	public String lastNoteIds = "";
	/**
	 * Being static, it serializes the open-and-close done at construction across all instances,
	 * not just within one.
	 */
	static final Object[] OPEN_LOCK = new Object[] {};		// Shared lock used while opening the database
	/**
	 * Key given to the constructor; it encrypts and decrypts only the DeviceID column, whose plain
	 * value then serves as the key for titles, notes, question and answer.
	 */
	String secretKey;
	
	/*
	 * Reads the decrypted device ID out of a DB file. Returns "ERROR" if the file cannot be read.
	 */
	
	public static synchronized String readDeviceIdFromFile(AppClass appClass, File dbFile) throws SqlJetException {
		String deviceId = "";
		SqlJetDb tempDb = null;
		ISqlJetCursor cursor = null;
		try {
			// Static and synchronized on the class, so it never touches an instance handle and can
			// inspect any file, such as a restore candidate. The file is opened without write
			// access and the first Settings row in key order is read. The key comes from
			// appClass.getEncryptionKey(), not from secretKey. A missing table, a file that is not
			// a database, or a failed decrypt all land in the catch and yield "ERROR", while an
			// empty Settings table yields an empty string.
			tempDb = SqlJetDb.open(dbFile, false);
			tempDb.beginTransaction(SqlJetTransactionMode.READ_ONLY);
			ISqlJetTable sqlTable  = tempDb.getTable("Settings");
			cursor = sqlTable.order(sqlTable.getPrimaryKeyIndexName());
			// For an empty table the read transaction is committed and the file closed here,
			// because the normal cleanup at the end is skipped by this return.
			if (cursor.eof() || cursor.getRowCount() <= 0) {
				if (cursor != null) {cursor.close();}
				tempDb.commit();
				tempDb.close();
				return "";
			}
			// This is the only encrypted device id, the other components are encrypted using this device id
			deviceId = cursor.getString("DeviceID");
			if (deviceId == null) {deviceId = "";}
			// A local cipher is needed because a static method cannot reach the instance field.
			AesCipher cipher = new AesCipher();
			deviceId = cipher.decryptString(appClass.getEncryptionKey(), deviceId);
        } catch (Exception er) {
        	try {
				if (cursor != null) {cursor.close();}
	        	tempDb.commit();
        	} catch (Exception err) {}
        	try {
        		if (tempDb != null) {tempDb.close();}
        	} catch (Exception err) {}
        	return "ERROR";
        }
    	// If closing the cursor or committing throws, a second commit is tried only while a
    	// transaction is still open, and then the file is closed.
    	try {
    		if (cursor != null) {cursor.close();}
    		tempDb.commit();
    	} catch (Exception err) {    			
			if (tempDb.isInTransaction()) {
				tempDb.commit();
			}	    			
    	}
		tempDb.close();
		return deviceId;
	}
    
    /**
     * Opening and at once closing the file makes openDatabase create the schema for a new file, or
     * upgrade an old one, before any other call. A failure here is only printed, so the object is
     * still built.
     */
    public NoteDatabase(String secretKey) {
    	this.secretKey = secretKey;

    		try {
    			synchronized (OPEN_LOCK) {
    				openDatabase();
    				closeDatabase();
    			}
    		} catch (SqlJetException e) {
    			e.printStackTrace();
    		}
    }
    
    /**
     * Sorts the list in place and returns that same list. A sortField containing "date" or
     * "created" in any case sorts by each note's Created value through parseDate, so "Created
     * DESC" becomes a newest-first date sort. Any other field sorts by lowercased Title, with null
     * titles treated as empty. desc swaps the 1 and -1 results instead of reversing the list
     * afterwards.
     */
    private synchronized List<Map<String, String>>sortNotes(List<Map<String, String>> list, String sortField, Boolean desc) {
    	if (sortField.toLowerCase().contains("date") || sortField.toLowerCase().contains("created")) {
	    	Collections.sort(list, new Comparator() {
	    		@Override
	        	public int compare(Object o1, Object o2) {
	        		return compareDates((Map<String, String>) o1, (Map<String, String>) o2);
	        	}
        		public int compareDates(Map<String, String>note1, Map<String, String> note2) {
        			try {
        				// parseDate falls back to the current time for text it cannot read, so
        				// such notes sort as if created now instead of failing the comparison.
        				Date date1 = parseDate(note1.get("Created"));
        				Date date2 = parseDate(note2.get("Created"));
	        			if (desc) {
	        				return (date1.before(date2) ? 1 : (date1.after(date2) ? -1 : 0));
	        			} else {
	        				return (date1.after(date2) ? 1 : (date1.before(date2) ? -1 : 0));    				
	        			}    				
		        	} catch (Exception er) {
		        		// Fallback compares the raw Created text, ignoring case.
		        		return note1.get("Created").compareToIgnoreCase(note2.get("Created"));
		        	}
        		}
        	});	
    	} else {
	    	Collections.sort(list, new Comparator() {
	    		@Override
	        	public int compare(Object o1, Object o2) {
	        		return compareTitles((Map<String, String>) o1, (Map<String, String>) o2);
	        	}
        		public int compareTitles(Map<String, String>note1, Map<String, String> note2) {
        			try {
		        			// Lowercasing both titles before compareTo makes the order
		        			// case-insensitive, so "apple" sorts before "Banana" rather than after
		        			// it.
		        			String title1 = nullToEmpty(note1.get("Title")).toLowerCase();
	        				String title2 = nullToEmpty(note2.get("Title")).toLowerCase();
		        			if (desc) {
		        				return (title1.compareTo(title2) < 0 ? 1 : (title1.compareTo(title2) > 0 ? -1 : 0));
		        			} else {
		        				return (title1.compareTo(title2) > 0 ? 1 : (title1.compareTo(title2) < 0 ? -1 : 0));    				
		        			}
	    			} catch (Exception er) {
		        			return note1.get("Title").compareToIgnoreCase(note2.get("Title"));						
	    			}
        		}
        	});	    		
    	}
    	
    	return list;
    }
    
	/**
	 * Builds a new file inside one write transaction. It creates the Notes table with indexes on
	 * Title, Created and Note, and the Settings table with its single row _id 1. Any failure rolls
	 * back the whole transaction and is only printed.
	 */
	private synchronized void createSchema(SqlJetDb db) throws SqlJetException{
    	
    	// Stored in the field because setDeviceId, called below, reaches the file through
    	// getDatabase, which reuses an already open handle.
    	this.db = db; 
		db.beginTransaction(SqlJetTransactionMode.WRITE);
		try {
			
			// Notes table

			db.createTable("CREATE TABLE [Notes] ([_id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, [Title] TEXT  NOT NULL, [Created] TEXT  NULL, [Note] TEXT  NULL)");
			db.createIndex("CREATE INDEX Notes_Title_Index ON Notes(Title)");
			db.createIndex("CREATE INDEX Notes_Created_Index ON Notes(Created)");
			db.createIndex("CREATE INDEX Notes_Note_Index ON Notes(Note)");
			
			// Settings table 			
			
			db.createTable("CREATE TABLE [Settings] ([_id] INTEGER  NOT NULL PRIMARY KEY, [AppID] TEXT  NULL, [DeviceID] TEXT  NULL, [QueryType] TEXT  NULL, [AltID] TEXT  NULL)");  

			// Generate a new random device ID
			
			String deviceId = UUID.randomUUID().toString();
			String newDeviceId = "";
			
			try {
				// The order matters because deviceId is reassigned. The first call encrypts "DUMY"
				// with the new UUID as key, for the AppID column. The second then encrypts the
				// UUID itself with secretKey, for DeviceID. This is why getAppId later reads back
				// "DUMY" for a new file.
				cipher.setMode(dbVersion);
				newDeviceId = cipher.encryptString(deviceId, "DUMY");
				deviceId = cipher.encryptString(secretKey, deviceId);
			} catch (Exception er) {
				er.printStackTrace();
			}
			
			db.getTable("Settings").insert(1, newDeviceId, deviceId, null, null);			

			// Stamping user_version with dbVersion marks the new file as current, so openDatabase
			// will not run an upgrade on it.
			db.getOptions().setUserVersion(dbVersion);
			db.commit();
			// Runs after the commit because setDeviceId opens its own write transaction. It
			// replaces DeviceID with "DUMY|DUMY|DUMY" encrypted under the key readStoredKey
			// recovers, the same joined form verifyIntegrity compares against.
			setDeviceId("DUMY|DUMY|DUMY");
		} catch (final Exception e) {
			db.rollback();
			e.printStackTrace();
		}    	
    }
    
    /**
     * Changes no tables. It only bumps user_version to newVersion in its own transaction. Then,
     * when coming from a lower version, it rebuilds DeviceID from the current app id, question and
     * answer joined with "|", using "DUMY" for any empty part. For example, app id "1234" with no
     * question or answer becomes "1234|DUMY|DUMY". Because the version is written first, a failure
     * in the rebuild is printed and the upgrade is not attempted again.
     */
    private synchronized void upgradeSchema(SqlJetDb db, int oldVersion, int newVersion) {
    	try {
			db.beginTransaction(SqlJetTransactionMode.WRITE);
			db.getOptions().setUserVersion(newVersion);
			db.commit(); 
			
    	} catch (SqlJetException e) {
    		try {
				db.rollback();
			} catch (SqlJetException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}   	
    	
    	try {
	    	// Compared with dbVersion rather than newVersion; openDatabase always passes dbVersion
	    	// as newVersion, so the two agree on that path.
	    	if (oldVersion < dbVersion) {
	    		String curAppId = getAppId();
	    		String curQuest = getQuestion();
	    		String curAns = getAltId();
	    		if (curAppId.length() <= 0) {
	    			curAppId = "DUMY";
	    		}
	    		if (curQuest.length() <= 0) {
	    			curQuest = "DUMY";
	    		}
	    		if (curAns.length() <= 0) {
	    			curAns = "DUMY";    			
	    		}
	    		setDeviceId(curAppId + "|" + curQuest + "|" + curAns);						// Encrypt verifier to ensure no one changed them
	    	}
    	} catch (SqlJetException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Returns the SafeNotes folder under external storage with a trailing slash, creating it if
     * absent. mkdirs reports failure by returning false, not by throwing, so the path is returned
     * even when the folder could not be made.
     */
    public static String getBackupDirectory() {
    	String tempBackupPath = Environment.getExternalStorageDirectory().toString();
		if (tempBackupPath != null) {
			tempBackupPath += "/SafeNotes";
		}
		if (!tempBackupPath.endsWith("/")) {
			tempBackupPath += "/";
		}
		
		File backupDirObj = new File(tempBackupPath);							// Make sure this directory is created
		backupDirObj.mkdirs();																
		
		return tempBackupPath; 
    }

    
    /**
     * App-private files directory from AppClass's context, always ending in "/" so callers can
     * append a file name directly.
     */
    public static String getFilesDirectory() {
    	String tempBackupPath = AppClass.getAppContext().getFilesDir().toString();
		if (!tempBackupPath.endsWith("/")) {
			tempBackupPath += "/";
		}
		
		return tempBackupPath; 
    }
    
    /**
     * Picks the folder that already holds safenotesv3.db, checking the app files directory first
     * and the external SafeNotes folder second; with neither, it defaults to the files directory.
     * The folder is cut from the file's absolute path at the last separator and a "/" is added
     * back, so ".../files/safenotesv3.db" gives ".../files/". The second check calls
     * getBackupDirectory, which creates the external folder as a side effect. Opening, copying,
     * deleting and the default backup path all go through this method.
     */
    public static String getDatabaseDirectory() {
    	String tempBackupPath = "";
    	File backupDirObj = new File(getFilesDirectory() + "safenotesv3.db");
    	if (backupDirObj.exists()) {
    		tempBackupPath = backupDirObj.getAbsolutePath();
    		tempBackupPath = tempBackupPath.substring(0, tempBackupPath.lastIndexOf(File.separator));
    	} else {
    		backupDirObj = new File(getBackupDirectory() + "safenotesv3.db");	
    		if (backupDirObj.exists()) {
	    		tempBackupPath = backupDirObj.getAbsolutePath();
	    		tempBackupPath = tempBackupPath.substring(0, tempBackupPath.lastIndexOf(File.separator));
    		}
    	}
    	
    	if (tempBackupPath.trim().length() <= 0) { 			// Default to the app's files directory
    		tempBackupPath = getFilesDirectory();
    	}
    	
		if (!tempBackupPath.endsWith("/")) {
			tempBackupPath += "/";
		}
		
		return tempBackupPath; 
    }
    
    /**
     * Tries the device's default date-time format, then yyyy-MM-dd HH:mm:ss, then the same pattern
     * with an AM/PM suffix, and rewrites the first successful parse in the device format. Text
     * that no parser accepts is returned unchanged, so search results and loaded notes can show
     * stored text as it is.
     */
    public static String normalizeDate(String dateString) {
    	// Convert date string to the users locale.
        Date tempDate = null;
    	DateFormat sdf  = DateFormat.getDateTimeInstance();
    	SimpleDateFormat readFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    	SimpleDateFormat readFormat2  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aaa", Locale.US);
    	
    	try {
    		tempDate = sdf.parse(dateString);
    	} catch (Exception ex) {}
    	
    	if (tempDate == null) {
        	try {
        		tempDate = readFormat.parse(dateString);
        	} catch (Exception ex) {}    		
    	}
    	
    	if (tempDate == null) {
        	try {
        		tempDate = readFormat2.parse(dateString);
        	} catch (Exception ex) {}    		
    	}
    	
    	if (tempDate != null) {
    		dateString = sdf.format(tempDate);
    	}
    	
    	return dateString;
    }
    
    /**
     * Uses the same parse chain as normalizeDate, but the output always uses the storage pattern
     * with US formatting. A date shown in the device format therefore goes back to the stored
     * form, for example "2015-12-24 21:44:55". Input that no parser accepts passes through
     * untouched.
     */
    public static String formatIsoDate(String dateString) {

    		// Convert date string to the yyyy-MM-dd HH:mm:ss storage format.
    		
    	    Date tempDate = null;
	    	DateFormat sdf  = DateFormat.getDateTimeInstance();
	    	SimpleDateFormat readFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	    	SimpleDateFormat readFormat2  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aaa", Locale.US);
	    	
	    	try {
	    		tempDate = sdf.parse(dateString);
	    	} catch (Exception ex) {}
	    	
	    	if (tempDate == null) {
	        	try {
	        		tempDate = readFormat.parse(dateString);
	        	} catch (Exception ex) {}    		
	    	}
	    	
	    	if (tempDate == null) {
	        	try {
	        		tempDate = readFormat2.parse(dateString);
	        	} catch (Exception ex) {}    		
	    	}
	    	
	    	if (tempDate != null) {
	    		dateString = readFormat.format(tempDate);
	    	}
    	
    	return dateString;
    }
    
    /**
     * Opens the file for writing in the folder from getDatabaseDirectory. For an existing file it
     * waits while SqlJet reports it unwritable or inside a transaction. It polls every 100 ms for
     * at most 21 rounds, since c runs 0 through 20, about 2.1 seconds, and then carries on either
     * way. A user_version below dbVersion triggers upgradeSchema, and a missing file is opened
     * fresh and filled by createSchema.
     */
    private synchronized void openDatabase() throws SqlJetException {
    	String tempDbPath = getDatabaseDirectory();
    	File tempDbFile = new File(tempDbPath, "safenotesv3.db");
    	
    	if (tempDbFile.exists()) {
    		db = SqlJetDb.open(tempDbFile, true);
    		int c = 0;
    		while ((!db.isWritable() || db.isInTransaction()) && c <= 20) {
    			try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
    			c++;
    		}
        	if (dbVersion > db.getOptions().getUserVersion()) {
        		// Captured before upgradeSchema rewrites user_version.
        		previousVersion = db.getOptions().getUserVersion();
        		upgradeSchema(db, db.getOptions().getUserVersion(), dbVersion);
        	}
    	} else {
    		db = SqlJetDb.open(tempDbFile, true);
    		createSchema(db);   
    	}
    }
    
    /**
     * Decrypts the DeviceID column of the first Settings row with secretKey; every other encrypted
     * field uses the result as its key. Returns an empty string for an empty table, and an
     * "Error:" message rather than an exception when decryption fails. On success it closes the
     * database, so each caller must call getDatabase again afterwards.
     */
    private synchronized String readStoredKey() throws SqlJetException {
    	String answer = "";
    	String deviceId = "";
    	// getDatabase also rolls back any transaction left open on the handle, so the read
    	// transaction below always starts clean.
    	db = getDatabase();
		db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
		ISqlJetTable sqlTable  = db.getTable("Settings");
		ISqlJetCursor cursor = sqlTable.order(sqlTable.getPrimaryKeyIndexName());
		if (!cursor.eof() && cursor.getRowCount() > 0) {
			deviceId = nullToEmpty(cursor.getString("DeviceID"));
			try {
				cipher.setMode(dbVersion);
				answer = cipher.decryptString(secretKey, deviceId);
			} catch (Exception er) {
				er.printStackTrace();
				if (cursor != null) {cursor.close();}
				db.commit();
				return "Error: Could not retrieve Device ID";
			}			

			try {
				if (cursor != null) {cursor.close();}
				db.commit();
			} catch (Exception e) {
				if (db.isInTransaction()) {
					db.commit();
				}
			}			
			closeDatabase();
		} else {
			if (cursor != null) {cursor.close();}
			db.commit();
			answer = "";			
		}
		
		return answer;
    }
    
    /**
     * Applied to every column read, because later length, decrypt and compare calls need a
     * non-null string.
     */
    private String nullToEmpty(String s) {
    	if (s == null) {
    		return "";
    	}
    	return s;
    }
    
    /**
     * Last-resort parser used by parseDate for text written in a locale's date-time style. The
     * separators / . - and , become spaces in both the pattern and the input, so punctuation
     * differences do not stop a parse. It throws ParseException when neither attempt fits, and
     * parseDate turns that into the current time.
     */
    private synchronized Date parseDateLenient(String sDate) throws ParseException  {
    	// Parses a date string by working out the device's date/time format from a known sample date.
    	SimpleDateFormat readFormat;
    	Date readDate;
    	DateFormat sdf  = DateFormat.getDateTimeInstance();
    	Locale loc = Locale.getDefault();
    	try {									// See if the default read format will parse it
    		// First attempt uses the device's own pattern with separators blanked. For example,
    		// pattern "d.M.yyyy" becomes "d M yyyy" and input "24.12.2015" becomes "24 12 2015". A
    		// formatter that is not a SimpleDateFormat fails the cast and also falls to the second
    		// attempt.
    		readFormat  = new SimpleDateFormat(((SimpleDateFormat) sdf).toPattern().replace("/", " ").replace(".", " ").replace("-", " ").replace(",", " "), loc);
    		readDate = readFormat.parse(sDate.replace("/", " ").replace(".", " ").replace("-", " ").replace(",", " "));
    	} catch (Exception x) {					// It might be a date formatted differently, so let's try and determine it
    		Calendar cal = sdf.getCalendar();   
    		// Sets a reference moment of 24 December 2015 21:44:55; Calendar months count from 0,
    		// so 11 is December. Its fields render differently: year 2015, month 12, day 24, hour
    		// 9 or 21, minute 44 and second 55. Each value found in the sample can therefore be
    		// mapped back to one field. sdf is created fresh on each call, so changing its
    		// calendar affects nothing else.
    		cal.set(2015, 11, 24, 21, 44, 55);
    		String testDateString = sdf.format(cal.getTime()).toUpperCase();
    		String userString = sDate.replace("/", " ").replace(".", " ").replace("-", " ").replace(",", " ").toUpperCase();
    		String newFormat = testDateString;
    		Matcher mtch;
    		Pattern pattern;
    		
    		// Try to figure out the format of the input date
    		
    		pattern = Pattern.compile("(?<=(^|\\D))" + (new SimpleDateFormat("yyyy", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\D))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("yyyy");	
    		pattern = Pattern.compile("(?<=(^|\\D))" + (new SimpleDateFormat("yy", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\D))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("yy");
    		pattern = Pattern.compile("(?<=(^|\\W))" + (new SimpleDateFormat("MMMMM", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\W))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("MMMMM");	
    		pattern = Pattern.compile("(?<=(^|\\W))" + (new SimpleDateFormat("MMMM", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\W))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("MMMM");	
    		pattern = Pattern.compile("(?<=(^|\\W))" + (new SimpleDateFormat("MMM", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\W))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("MMM");
    		pattern = Pattern.compile("(?<=(^|\\D))" + (new SimpleDateFormat("MM", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\D))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("MM");	
    		pattern = Pattern.compile("(?<=(^|\\D))" + (new SimpleDateFormat("M", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\D))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("M");	
    		pattern = Pattern.compile("(?<=(^|\\D))" + (new SimpleDateFormat("dd", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\D))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("dd");	
    		pattern = Pattern.compile("(?<=(^|\\D))" + (new SimpleDateFormat("d", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\D))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("d");	
    		// Only the 12-hour forms hh and h are mapped, so a sample that shows the hour as 21
    		// keeps those digits as literal text in the pattern.
    		pattern = Pattern.compile("(?<=(^|\\D))" + (new SimpleDateFormat("hh", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\D))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("hh");	
    		pattern = Pattern.compile("(?<=(^|\\D))" + (new SimpleDateFormat("h", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\D))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("h");	
    		pattern = Pattern.compile("(?<=(^|\\D))" + (new SimpleDateFormat("mm", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\D))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("mm");	
    		pattern = Pattern.compile("(?<=(^|\\D))" + (new SimpleDateFormat("m", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\D))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("m");		
    		pattern = Pattern.compile("(?<=(^|\\D))" + (new SimpleDateFormat("ss", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\D))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("ss");	
    		pattern = Pattern.compile("(?<=(^|\\D))" + (new SimpleDateFormat("s", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\D))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("s");	
    		pattern = Pattern.compile("(?<=(^|\\W))" + (new SimpleDateFormat("a", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\W))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("a");	
    		pattern = Pattern.compile("(?<=(^|\\W))" + (new SimpleDateFormat("z", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\W))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("z");		
    		pattern = Pattern.compile("(?<=(^|\\W))" + (new SimpleDateFormat("Z", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\W))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("Z");
    		pattern = Pattern.compile("(?<=(^|\\W))" + (new SimpleDateFormat("G", loc)).format(cal.getTime()).toUpperCase() + "(?=($|\\W))", Pattern.DOTALL);
    		mtch = pattern.matcher(newFormat);
    		newFormat = mtch.replaceAll("G");
    		
    		// We found the format of the date. Now try to parse it using that
    		
        	newFormat = newFormat.replace("/", " ").replace(".", " ").replace("-", " ").replace(",", " ");
        	readFormat  = new SimpleDateFormat(newFormat, loc);
    		readDate = readFormat.parse(userString);    		
    	}
    	
		return readDate;
    }
    
    /**
     * Builds an unsaved note from a plain text file; the database is not touched. The first line,
     * cut to 255 characters, becomes the title. The whole file, including that first line, becomes
     * the body, with lines joined by "\n" and the final newline dropped. For example,
     * "Shop\nmilk\n" gives title "Shop" and body "Shop\nmilk". Created is set to now in storage
     * form, and an empty file gives an empty body.
     */
    public synchronized AppSettings importNoteFile(File noteFile) throws IOException {
		AppSettings note = new AppSettings();				// Empty values to start
		String tempReadVal = "";
		note.setCreated(formatIsoDate(AppClass.getTimestamp()));
    	
    	FileInputStream fstream = new FileInputStream(noteFile);
		DataInputStream in = new DataInputStream(fstream);
		BufferedReader data = new BufferedReader(new InputStreamReader(in));
		String tempValue = "";
		int lineNum = 0;
		
		while ((tempValue = data.readLine()) != null) {
			if (lineNum == 0) {
				if (tempValue.length() > 255) {
					note.setTitle(tempValue.substring(0, 255));		// Title Maximum length is 255
				} else {
					note.setTitle(tempValue);
				}
				lineNum += 1;
			}
			tempReadVal = tempReadVal + tempValue + "\n";
		}
		
		if (tempReadVal.endsWith("\n")) {
			tempReadVal = tempReadVal.substring(0, tempReadVal.length()-1);		// Get rid of the last line feed
		}
		
		note.setBody(tempReadVal);
		
		in.close();
		data.close();

    	return note;
    }
    
    /**
     * Stores the security question in QueryType of Settings row 1, encrypted with the key from
     * readStoredKey, and copies the other columns unchanged. An empty question is stored as an
     * empty string, which getQuestion reads back as "". Returns "" on success, or an error message
     * after rolling back. readStoredKey runs first because it closes the database; getDatabase
     * then reopens it.
     */
    public synchronized String setQuestion(String quest) throws SqlJetException {
    	String appID = "";
    	ISqlJetCursor cursor;
    	
    	try {
    		appID = readStoredKey();
    	} catch (Exception x) {}

    	db = getDatabase();

        db.beginTransaction(SqlJetTransactionMode.WRITE);
		try {
			String encryptedQuestion = "";

			if (quest.length() > 0) {				// Encrypt the question
				cipher.setMode(dbVersion);
				encryptedQuestion = cipher.encryptString(appID, quest);
			}
			ISqlJetTable qrySettings  = db.getTable("Settings");
			cursor = qrySettings.lookup(qrySettings.getPrimaryKeyIndexName(), 1);
        	// A primary-key lookup for 1 yields at most one row, so the body normally runs once;
        	// update rewrites every column, so the untouched ones are copied from the cursor.
        	do {
    	        cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), cursor.getValue("DeviceID"), encryptedQuestion, cursor.getValue("AltID"));
        	} while (cursor.next());
        	
        	cursor.close();
			db.commit();
		} catch (final Exception e) {
			db.rollback();
			e.printStackTrace();
			return "Error: Could not store Question";
		} finally {
			closeDatabase();
		}
		return "";
    }
    
    /**
     * Stores the new PIN in AppID, encrypted with the key decrypted from DeviceID. It does so only
     * when oldPin equals the current value from getAppId, or when no PIN is set, meaning getAppId
     * gave "DUMY" or an empty string. Returns "" on success and also when there is no Settings
     * row, otherwise an error message. On a mismatch it returns without committing, and the
     * finally block closes the database.
     */
    public synchronized String changePin(String oldPin, String pinNum) throws SqlJetException {
        	
		// Read before this method opens its own transaction, because getAppId closes the database
		// when it is done.
		String storedAppId = getAppId();		

		ISqlJetCursor cursor = null;
		db = getDatabase();
		db.beginTransaction(SqlJetTransactionMode.WRITE);
		String appID = "";
		try {
			ISqlJetTable qrySettings  = db.getTable("Settings");
			cursor = qrySettings.lookup(qrySettings.getPrimaryKeyIndexName(), 1);
			if (!cursor.eof() && cursor.getRowCount() > 0) {
				String deviceId = nullToEmpty(cursor.getString("DeviceID"));
				try {
					cipher.setMode(dbVersion);
					appID = cipher.decryptString(secretKey, deviceId);
				} catch (Exception er) {
					er.printStackTrace();
					if (cursor != null) {cursor.close();}
					db.commit();
					return "Error: Could not retrieve App ID";
				}
				
				// From here appID holds the encrypted PIN rather than the decrypted key. If
				// encryption fails it is left empty, and an empty AppID is what getAppId later
				// reports as "DUMY".
				try {
					cipher.setMode(dbVersion);
					appID = cipher.encryptString(appID, pinNum);
				} catch (Exception er) {
					er.printStackTrace();
					appID = "";
				}
				if (!(oldPin.equals(storedAppId) || storedAppId.equalsIgnoreCase("DUMY") || storedAppId.length() <= 0)) {
					return "Error: Old Pin Number does not match.";
				} else {
					String tempString = appID;
					ISqlJetTable qrySettings2  = db.getTable("Settings");
					if (cursor != null) {cursor.close();}
					// Reopened in key order to walk every Settings row, so each row receives the
					// new AppID.
					cursor = qrySettings2.order(qrySettings2.getPrimaryKeyIndexName());
		        	do {
		    	        cursor.update(cursor.getInteger("_id"), tempString, cursor.getValue("DeviceID"), cursor.getValue("QueryType"), cursor.getValue("AltID"));
		        	} while (cursor.next());
		        	
		        	cursor.close();
		        	if (cursor != null) {cursor.close();}
					db.commit();
							        	
					return "";
				}
			} else {
				if (cursor != null) {cursor.close();}
				db.commit();
				return "";
			}
		} catch (final Exception e) {
			e.printStackTrace();
			if (cursor != null) {cursor.close();}
			db.rollback();
			return "Error: Could not store Pin";
		} finally {
			closeDatabase();
        }
    }
    
    /**
     * Returns maps holding Title, Created (in locale form) and ID for matching notes, decrypts
     * titles with the key from readStoredKey, and records the matched ids in lastNoteIds. With no
     * field or value, every note matches. A field naming "note" scans the decrypted note text, and
     * one that also names "title" matches either title or text. Field "title" matches titles, and
     * a field containing "date" matches the displayed date text. Every test is a case-insensitive
     * substring check.
     */
    public synchronized List<Map<String,String>>searchNotes(String queryField, String queryValue, String sortField, String searchresultIDs) throws SqlJetException {
    	String storedAppId = "";
    	try {
    		storedAppId = readStoredKey();
    	} catch (Exception x) {}
		
		db = getDatabase();
		db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
		List<String> retIds = new ArrayList<String>();
		List<Map<String,String>> retList = new ArrayList<Map<String,String>>();
		List<Long> rowIdsToSearch = new ArrayList<Long>();
		lastNoteIds = "";		
				

		String sortDir = "ASC";
		// Direction comes from a " desc" suffix. A field that names neither title nor created is
		// replaced by "Title", so null sorts by title ascending and "ID DESC" sorts by title
		// descending.
		if (sortField != null && sortField.toLowerCase().contains(" desc")) {
			sortDir = "DESC";
		}
		
		if (sortField == null || sortField.equals("") || (!sortField.toUpperCase().contains("TITLE") && !sortField.toUpperCase().contains("CREATED"))) {
			sortField = "Title";
		}
		
		boolean findAll = false;
		if (queryField == null || queryValue == null || queryField.equals("") || queryValue.equals("")) {			// Find all notes
			findAll = true;
		} else {			
			
			if (queryField.toLowerCase().indexOf("note") >= 0) { 		// Search the note text

				// An empty searchresultIDs means a first search over the whole table. Note text is
				// decrypted for every row. A row whose text fails to decrypt is skipped by the
				// catch, while a title that fails to decrypt is kept in its stored form.
				if (searchresultIDs.trim().length() <= 0) {									// No earlier results, so search the whole database
					ISqlJetCursor cursor = db.getTable("Notes").open();
					boolean eof = cursor.eof();
					while (!eof) {
						try {
							Map<String, String> noteMap = new HashMap<String, String>();
							Long noteId = cursor.getInteger("_id");
							String noteTitle = nullToEmpty(cursor.getString("Title"));
							try {
								noteTitle = cipher.decryptString(storedAppId, noteTitle);						
							} catch (Exception ex) {}
							String noteDate = nullToEmpty(cursor.getString("Created"));
							noteDate = normalizeDate(noteDate);
							String noteText = nullToEmpty(cursor.getString("Note"));
							noteText = cipher.decryptString(storedAppId, noteText);
							if (queryField.toLowerCase().contains("title")) {
								if (noteTitle.toLowerCase().contains(queryValue.toLowerCase()) || noteText.toLowerCase().contains(queryValue.toLowerCase())) {
									retIds.add(noteId.toString());
									noteMap.put("Title", noteTitle);
									noteMap.put("Created", noteDate);
									noteMap.put("ID", noteId.toString());
									retList.add(noteMap);
								}
							} else {
								if (noteText.toLowerCase().contains(queryValue.toLowerCase())) {
									retIds.add(noteId.toString());
									noteMap.put("Title", noteTitle);
									noteMap.put("Created", noteDate);
									noteMap.put("ID", noteId.toString());
									retList.add(noteMap);							
								}						
								
							}
							
						} catch (Exception er) {
							er.printStackTrace();
						}
						// eof is set to true before next(), so a cursor error ends the loop
						// instead of repeating the same row forever.
						eof = true;
						try {
							if (cursor.next()) {eof = false;}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (cursor != null) {cursor.close();}			
					// List.toString gives "[3, 7]", and stripping the brackets leaves "3, 7", the
					// form the refinement branch later splits on commas and trims.
					lastNoteIds = retIds.toString();
					lastNoteIds = lastNoteIds.replace("[", "");
					lastNoteIds = lastNoteIds.replace("]", "");
					db.commit();
					// This branch commits and returns without closeDatabase, leaving the handle
					// open for the next getDatabase to reuse.
					return sortNotes(retList, sortField, sortDir.equals("DESC"));    			
				}

				// With earlier ids, the result is limited to those rows and queryField becomes
				// "_id". The second scan then matches only by id, and queryValue is not tested
				// again. An id that is not a number throws NumberFormatException, which is not
				// caught here.
				rowIdsToSearch.clear();

				lastNoteIds = searchresultIDs;
				String[] sIds = searchresultIDs.split(",");		
		
				int x = 0;
				while (x < sIds.length) {
					rowIdsToSearch.add(Long.parseLong(sIds[x].trim()));
					x += 1;
				}

				queryField = "_id";
			}
		}
					
        ISqlJetCursor cursor = db.getTable("Notes").open();
        boolean eof = cursor.eof();
		while (!eof) {
			try {
				Map<String, String> noteMap = new HashMap<String, String>();
				Long noteId = cursor.getInteger("_id");
				String noteTitle = nullToEmpty(cursor.getString("Title"));
				try {
					noteTitle = cipher.decryptString(storedAppId, noteTitle);						
				} catch (Exception ex) {}
				String noteDate = nullToEmpty(cursor.getString("Created"));
				noteDate = normalizeDate(noteDate);
				
				// findAll is checked first; otherwise the title, date and id tests are tried in
				// that order, and each note is added at most once.
				if (findAll || (queryField.toLowerCase().equals("title") && noteTitle.toLowerCase().contains(queryValue.toLowerCase()))) {
					retIds.add(noteId.toString());
					noteMap.put("Title", noteTitle);
					noteMap.put("Created", noteDate);
					noteMap.put("ID", noteId.toString());
					retList.add(noteMap);
				} else {
					if (queryField.toLowerCase().contains("date") && noteDate.toLowerCase().contains(queryValue.toLowerCase())) {
						retIds.add(noteId.toString());
						noteMap.put("Title", noteTitle);
						noteMap.put("Created", noteDate);
						noteMap.put("ID", noteId.toString());
						retList.add(noteMap);
					} else {
						if (queryField.toLowerCase().equals("_id") && rowIdsToSearch.contains(noteId)) {
							retIds.add(noteId.toString());
							noteMap.put("Title", noteTitle);
							noteMap.put("Created", noteDate);
							noteMap.put("ID", noteId.toString());
							retList.add(noteMap);							
						}
					}
				}
			} catch (Exception er) {
				er.printStackTrace();
			}
			
			eof = true;
			try {
				if (cursor.next()) {eof = false;}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (cursor != null) {cursor.close();}
		db.commit();
		// Closing before sorting is fine because sortNotes works only on the in-memory list.
		closeDatabase();
		retList = sortNotes(retList, sortField, sortDir.equals("DESC"));    			
		return retList;
    }
    
    /**
     * Errors from close are ignored and db is always nulled, so calling it twice does nothing more
     * and the next getDatabase reopens the file.
     */
    public synchronized void closeDatabase() {
    	try {db.close();} catch (Exception e) {}
    	db = null;
    }
    
	/**
	 * Writes a note only if it is new or modified; otherwise it commits the empty transaction and
	 * returns. New notes are inserted with encrypted title and body and the current time as
	 * Created, and the generated row id is stored back into dataRecord. Existing notes are found
	 * by id and fully rewritten, with Created also reset to now, so Created reflects the last
	 * save. Errors, including a missing row, roll back and are only printed; the flags are cleared
	 * just before the commit.
	 */
	public synchronized void saveNote(AppSettings dataRecord) throws SqlJetException {
    	String storedAppId = "";
    	try {
    		storedAppId = readStoredKey();
    	} catch (Exception x) {}
		
		db = getDatabase();
		db.beginTransaction(SqlJetTransactionMode.WRITE);
        	try {
        		if (dataRecord.isNewNote() || dataRecord.isModified()) {
        			if (dataRecord.isNewNote()) {
        				
        				// Title
            		
						Object[] row ={cipher.encryptString(storedAppId, dataRecord.getTitle()), null, null};

						// Date

						row[1] = formatIsoDate(AppClass.getTimestamp());
        				dataRecord.setCreated(row[1].toString());

						// Note

						cipher.setMode(dbVersion);
        				row[2] = cipher.encryptString(storedAppId, dataRecord.getBody());

        				// Notes._id is AUTOINCREMENT, so passing null lets SqlJet assign the id,
        				// which insert returns.
        				dataRecord.setId(db.getTable("Notes").insert(null, row[0], row[1], row[2]));	
    					
					} else {
						Object[] row ={null, null, null};
						
	    				row[0] = cipher.encryptString(storedAppId, dataRecord.getTitle());
						cipher.setMode(dbVersion);
						row[1] = cipher.encryptString(storedAppId, dataRecord.getBody());
	    				row[2] = dataRecord.getId();					
						
						// Update the encrypted data in the DB
						ISqlJetCursor writeCursor;
		    			dataRecord.setCreated(formatIsoDate(AppClass.getTimestamp()));
	        			
		    			ISqlJetTable notesTable  = db.getTable("Notes");
	        			writeCursor = notesTable.lookup(notesTable.getPrimaryKeyIndexName(), dataRecord.getId());
	        			if (!writeCursor.eof() && writeCursor.getRowCount() > 0) {
	        				writeCursor.update(dataRecord.getId(), row[0], dataRecord.getCreated(), row[1]);
		    			} else {
		    				// Not found
		    				throw new Exception("Record not found."); 
		    			}						
					}
				} else {
					db.commit();
					return;
				}
				dataRecord.setModified(false);
				dataRecord.setNewNote(false);
				db.commit();
			} catch (final Exception e) {
					db.rollback();
					e.printStackTrace();
		        	return;
			} finally {
				closeDatabase();
        	}
	}
    
	/**
	 * Writes the title, a newline and then the body, overwriting any existing file. importNoteFile
	 * reads such a file back with the title line repeated at the start of the body.
	 */
	public synchronized void writeNoteFile(File noteFile, AppSettings dataRecord) throws IOException {	
		FileWriter fstream = new FileWriter(noteFile);
    	BufferedWriter data = new BufferedWriter(fstream);
    	
    	data.write(dataRecord.getTitle() + "\n" + dataRecord.getBody());
    	data.flush();
    	data.close();
	}
    
	/**
	 * Deletes the row with the given id; a primary-key lookup holds at most one row, and the loop
	 * stops once the cursor reaches its end. Returns true even when no row had that id, and false
	 * only when an exception rolled the transaction back.
	 */
	public synchronized boolean deleteNote(long recordNumToDelete) throws SqlJetException {
		db = getDatabase();
        db.beginTransaction(SqlJetTransactionMode.WRITE);
        try {
        	ISqlJetTable notesTable  = db.getTable("Notes");
			// Delete the row
			ISqlJetCursor cursor = notesTable.lookup(notesTable.getPrimaryKeyIndexName(), recordNumToDelete);
			while (!cursor.eof() && cursor.getRowCount() > 0) {
				cursor.delete();
			}
			cursor.close();
			db.commit();
        } catch (final Exception e) {
        	db.rollback();
            e.printStackTrace();
            return false;
        } finally {
    		closeDatabase();
        }
		return true;    	
	}
	
    /**
     * Returns the note with that id, with title and body decrypted using the key from
     * readStoredKey and Created converted to the device format. A missing id returns an
     * AppSettings with its default values. A body that cannot be decrypted is replaced by "***
     * Error getting note", while a title that cannot be decrypted is kept as stored. The record
     * comes back marked neither new nor modified.
     */
    public synchronized AppSettings loadNote(long recordNumToLoad) throws SqlJetException {
		
		AppSettings note = new AppSettings();
		
    	String storedAppId = "";
    	try {
    		storedAppId = readStoredKey();
    	} catch (Exception x) {}
    	
		db = getDatabase();
		db.beginTransaction(SqlJetTransactionMode.READ_ONLY);

		ISqlJetTable notesTable  = db.getTable("Notes");
		ISqlJetCursor cursor = notesTable.lookup(notesTable.getPrimaryKeyIndexName(), recordNumToLoad);
		
		if (!cursor.eof() && cursor.getRowCount() > 0) {
			String noteTitle = nullToEmpty(cursor.getString("Title"));
			try {
				noteTitle = cipher.decryptString(storedAppId, noteTitle);						
			} catch (Exception ex) {}
			note.setId(cursor.getInteger("_id"));			
			note.setCreated(normalizeDate(nullToEmpty(cursor.getString("Created"))));
			note.setTitle(noteTitle);
			note.setNewNote(false);
			note.setModified(false);
	
			try {
				cipher.setMode(dbVersion);
				note.setBody(cipher.decryptString(storedAppId, nullToEmpty(cursor.getString("Note"))));
			} catch (Exception ex) {
				note.setBody("*** Error getting note");
				ex.printStackTrace();
			}
	
			if (cursor != null) {cursor.close();}
			db.commit();
			closeDatabase();
		} else {
			if (cursor != null) {cursor.close();}
			db.commit();
		}
		
    	return note;
	}
    
    /**
     * Splits one record into title, date and note on "|", which works because exportBackup escaped
     * every "|" inside a field first. It then restores "{[bar]}" to "|" in each part and decrypts
     * title and note with appId. A title that fails to decrypt is kept as it is, a note that fails
     * becomes empty, and the date is taken as written. The note is marked new so importBackup can
     * insert it as a fresh row.
     */
    public AppSettings parseBackupRecord(String noteData, String appId) {

    	// Record format is title|created|note, with "|" inside a value written as {[bar]}
    	AppSettings note = new AppSettings();    				
    	
    	String[] values = noteData.split("\\|");
		note.setNewNote(true);
		String titleString = values[0].replaceAll("\\{\\[bar\\]\\}", "\\|");
		
		try {
			titleString = cipher.decryptString(appId, titleString);
		} catch (Exception ar) {}
		note.setTitle(titleString);
		note.setCreated(values[1].replaceAll("\\{\\[bar\\]\\}", "\\|"));
		try {
			note.setBody(cipher.decryptString(appId, nullToEmpty(values[2].replaceAll("\\{\\[bar\\]\\}", "\\|"))));
		} catch (Exception er) {
			note.setBody("");
		}

    	return note;
    }
	
	/**
	 * False after closeDatabase, since that method nulls db.
	 */
	public synchronized boolean isDatabaseOpen() {
		return (db != null && db.isOpen());
	}
    
    /**
     * Follows the same pattern as setQuestion but writes the answer to AltID. The answer is
     * encrypted with the key from readStoredKey, empty input is stored as empty, and the other
     * columns are copied unchanged. On failure it returns the same error text as setQuestion.
     */
    public synchronized String setAltId(String altId) throws SqlJetException {
    	String storedAppId = "";
    	try {
    		storedAppId = readStoredKey();
    	} catch (Exception x) {}

    	db = getDatabase();
		db.beginTransaction(SqlJetTransactionMode.WRITE);
		try {
			String encryptedAnswer = "";

			if (altId.length() > 0) {				// Encrypt the answer
				cipher.setMode(dbVersion);
				encryptedAnswer = cipher.encryptString(storedAppId, altId);
			}
			ISqlJetTable qrySettings  = db.getTable("Settings");
			ISqlJetCursor cursor = qrySettings.lookup(qrySettings.getPrimaryKeyIndexName(), 1);
        	do {
    	        cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), cursor.getValue("DeviceID"), cursor.getValue("QueryType"), encryptedAnswer);
        	} while (cursor.next());
        	
        	cursor.close();
			db.commit();
		} catch (final Exception e) {
			db.rollback();
			e.printStackTrace();
			return "Error: Could not store Question";
		} finally {
			closeDatabase();
		}
		return "";
    }
    
    /**
     * Replaces DeviceID with the given text, encrypted under the key readStoredKey recovers from
     * the current DeviceID. Callers pass the joined "app|question|answer" form that
     * verifyIntegrity compares against. Returns "" on success, or an error message after rolling
     * back.
     */
    public synchronized String setDeviceId(String deviceId) throws SqlJetException {
    	String storedAppId = "";
    	try {
    		storedAppId = readStoredKey();
    	} catch (Exception x) {}

    	db = getDatabase();
		db.beginTransaction(SqlJetTransactionMode.WRITE);
		try {
			String encryptedId = "";

			if (deviceId.length() > 0) {				// Update the encrypted ID
				cipher.setMode(dbVersion);
				encryptedId = cipher.encryptString(storedAppId, deviceId);
			}
			ISqlJetTable qrySettings  = db.getTable("Settings");
			ISqlJetCursor cursor = qrySettings.lookup(qrySettings.getPrimaryKeyIndexName(), 1);
        	do {
    	        cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), encryptedId, cursor.getValue("QueryType"), cursor.getValue("AltID"));
        	} while (cursor.next());
        	
        	cursor.close();
			db.commit();
		} catch (final Exception e) {
			db.rollback();
			e.printStackTrace();
			return "Error: Could not store Question";
		} finally {
			closeDatabase();
		}
		return "";    	
    }
    
	/**
	 * Reopens the file when db is null or closed, then rolls back any transaction still open on
	 * the handle. Every caller therefore starts its own transaction from a clean state. A failure
	 * to open is only printed.
	 */
	public synchronized SqlJetDb getDatabase() {
		if (db == null || !db.isOpen()) {
	    	try {
				openDatabase();
			} catch (SqlJetException e) {
				e.printStackTrace();
			}        	
	    }
		if (db.isInTransaction()) {
			try {
				db.rollback();
			} catch (SqlJetException e) {
				e.printStackTrace();
			}
		}
	
	    return db;
	}
	
    /**
     * Writes a text backup, replacing any existing file. It begins with four lines, AppID=,
     * DeviceID=, QueryType= and AltID=, holding the stored values as they are. Then comes one
     * Record=title|created|note line per note, with title and note still encrypted and Created in
     * storage form. Any "|" in a field is written as "{[bar]}". With no Settings row, nothing is
     * written.
     */
    public synchronized void exportBackup(String backupPath) throws IOException, SqlJetException {
    	ISqlJetCursor cursor = null;
    	BufferedWriter data = null;
    	
		try {
			
			if (backupPath.trim().length() <= 0) {
				// The default path is safenotesv3.backup next to the database, the same default
				// importBackup reads.
				backupPath = getDatabaseDirectory() + "safenotesv3.backup";
			}

	    	String eachLine = "";

			db = getDatabase();
	
			db.beginTransaction(SqlJetTransactionMode.READ_ONLY);		

			// Gain access to the Settings table
			
		    ISqlJetTable settTable = db.getTable("Settings");
			cursor = settTable.lookup(settTable.getPrimaryKeyIndexName(), 1);		
			if (cursor.eof()) {
				if (cursor != null) {cursor.close();}
				db.commit();
				return;
			}

			// Read the settings

			String arg1 = nullToEmpty(cursor.getString("AppID")).trim();

			String arg2 = nullToEmpty(cursor.getString("DeviceID")).trim();

			String arg3 = nullToEmpty(cursor.getString("QueryType")).trim();

			String arg4 = nullToEmpty(cursor.getString("AltID")).trim();
			
			if (cursor != null) {cursor.close();}    			
	    	
	    	// Overwrite the file if it exists
	    	data = new BufferedWriter(new FileWriter(new File(backupPath), false));
			
			data.write("AppID=" + arg1);
			data.newLine();
			data.write("DeviceID=" + arg2);
			data.newLine();
			data.write("QueryType=" + arg3);
			data.newLine();
			data.write("AltID=" + arg4);
			data.newLine();
			data.flush();

			// Settings and Notes are read in two separate read transactions, while the writer
			// stays open across both.
			db.commit();

			db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
			cursor = db.getTable("Notes").open();
			boolean eof = cursor.eof();
			while (!eof) {
				arg1 = nullToEmpty(cursor.getString("Title")).trim();
				// Carriage returns and newlines in title and date become spaces, because each
				// record must fit on one line for importBackup's readLine.
				arg1 = arg1.replace('\r', ' ');
				arg1 = arg1.replace('\n', ' ');
				arg1 = arg1.replaceAll("\\|", "{[bar]}");
				eachLine = "Record=" + arg1 + "|";
				
				arg2 = formatIsoDate(nullToEmpty(cursor.getString("Created"))).trim();
				arg2 = arg2.replace('\r', ' ');
				arg2 = arg2.replace('\n', ' ');
				arg2 = arg2.replaceAll("\\|", "{[bar]}");
				eachLine = eachLine + arg2 + "|";
				
				arg3 = nullToEmpty(cursor.getString("Note")).trim();
				arg3 = arg3.replaceAll("\\|", "{[bar]}");
				eachLine = eachLine + arg3;
				data.write(eachLine);
				data.newLine();
				data.flush();
				
				eof = true;
				try {
					if (cursor.next()) {eof = false;}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			if (cursor != null) {cursor.close();}
			data.close();
			db.commit();
	    	
		} catch (Exception e) {
			try {
				if (cursor != null) {cursor.close();}
				if (data != null) {data.close();}
				db.rollback();
				throw(e);
			} catch (Exception ex) {
				try {
					if (db.isInTransaction()) {
						db.rollback();
					}
				} catch (Exception x) {}
				
				ex.printStackTrace();
				throw(ex);
			}
		} finally {
			closeDatabase();
		}
		
	}
    
    /**
     * Replaces notes and settings from a text backup in exportBackup's layout. Values for AppID,
     * QueryType and AltID are stored as written. The DeviceID value is decrypted with secretKey,
     * and that plain value decrypts each later Record and re-encrypts it for insertion, so
     * DeviceID must come before any Record line, as exportBackup writes it. Each line commits its
     * own transaction, so a failure partway keeps the steps already committed, including the
     * deletion of all notes.
     */
    public synchronized void importBackup(String backupPath) throws Exception {
    	db = getDatabase();
    	cipher.setMode(dbVersion);
    	ISqlJetCursor cursor = null;    
		ISqlJetTable sourceTable  = null;
		BufferedReader data = null;
    	
    	try {
		if (backupPath.trim().length() <= 0) {				// Default backup file
			backupPath = getDatabaseDirectory() + "safenotesv3.backup";
		}
		
		String appID = "";
		String deviceID = "";
		String queryID = "";
		String altID = "";
			
    	  	
    	FileInputStream fstream = new FileInputStream(backupPath);
		DataInputStream in = new DataInputStream(fstream);
		data = new BufferedReader(new InputStreamReader(in));
		String tempReadVal = "";		
		int inc = 0;

		while ((tempReadVal = data.readLine()) != null) {
			// The header check runs before any write, so a file that fails it leaves the database
			// untouched.
			if (inc == 0 && !tempReadVal.toLowerCase().startsWith("appid=")) {
				data.close();
				throw new Exception("Not a valid Safe Notes backup file.");
			}
			if (inc == 0) {
				db.beginTransaction(SqlJetTransactionMode.WRITE);
				// Delete existing notes
				cursor = db.getTable("Notes").open();
				// Deletes every existing note and commits at once, before any setting line is
				// processed.
				while (!cursor.eof() && cursor.getRowCount() > 0) {
					cursor.delete();
				}    
				cursor.close();
				db.commit();
			}
			String argName = parseKey(tempReadVal);
			String argValue = parseValue(tempReadVal);
			    			
			if (argName.trim().toLowerCase().equals("appid")) {
				String newAppId = argValue.replaceAll("\\{\\[bar\\]\\}", "\\|");
    				if (newAppId.trim().length() > 0) {
    					try {
							appID = cipher.decryptString("", newAppId);
						} catch (Exception er) {
							appID = "";
						}
    				}
    				
    				// Open the settings table and store the appid
    				
					db.beginTransaction(SqlJetTransactionMode.WRITE);

					// Gain access to the Settings table
					
				    sourceTable = db.getTable("Settings");
					cursor = sourceTable.lookup(sourceTable.getPrimaryKeyIndexName(), 1);		   			
			    	do {
					  	cursor.update(cursor.getInteger("_id"), newAppId, cursor.getValue("DeviceID"), cursor.getValue("QueryType"), cursor.getValue("AltID"));
			    	} while (cursor.next());
			    	
			    	cursor.close();
					db.commit();
						
				} else if (argName.trim().toLowerCase().equals("deviceid")) {	    			
    				// Unlike the other settings, a decrypt failure here is not caught and aborts
    				// the import.
    				deviceID = cipher.decryptString(secretKey, argValue);
    				    				    				    				
					String newValue = argValue.replaceAll("\\{\\[bar\\]\\}", "\\|");
    				
    				// Open the settings table and store the device id
    				
					db.beginTransaction(SqlJetTransactionMode.WRITE);

					// Gain access to the Settings table
					
				    sourceTable = db.getTable("Settings");
					cursor = sourceTable.lookup(sourceTable.getPrimaryKeyIndexName(), 1);		   			
			    	do {
					  	cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), newValue, cursor.getValue("QueryType"), cursor.getValue("AltID"));
			    	} while (cursor.next());
			    	
			    	cursor.close();
					db.commit();
				} else if (argName.trim().toLowerCase().equals("querytype")) {
					String newQueryType = argValue.replaceAll("\\{\\[bar\\]\\}", "\\|");
    				if (newQueryType.trim().length() > 0) {
    					try {
							queryID = cipher.decryptString("", newQueryType);
						} catch (Exception er) {
							queryID = "";
						}
    				}
    				
    				// Open the settings table and store the query type
    				
					db.beginTransaction(SqlJetTransactionMode.WRITE);

					// Gain access to the Settings table
					
				    sourceTable = db.getTable("Settings");
					cursor = sourceTable.lookup(sourceTable.getPrimaryKeyIndexName(), 1);		   			
			    	do {
					  	cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), cursor.getValue("DeviceID"), newQueryType, cursor.getValue("AltID"));
			    	} while (cursor.next());
			    	
			    	cursor.close();
					db.commit();						
				} else if (argName.trim().toLowerCase().equals("altid")) {
					String newAltId = argValue.replaceAll("\\{\\[bar\\]\\}", "\\|");
    				if (newAltId.trim().length() > 0) {
    					try {
    						altID = cipher.decryptString("", newAltId);
						} catch (Exception er) {
							altID = "";
						}
    				}
    				
    				// Open the settings table and store the alt id
    				
					db.beginTransaction(SqlJetTransactionMode.WRITE);

					// Gain access to the Settings table
					
				    sourceTable = db.getTable("Settings");
					cursor = sourceTable.lookup(sourceTable.getPrimaryKeyIndexName(), 1);		   			
			    	do {
					  	cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), cursor.getValue("DeviceID"), cursor.getValue("QueryType"), newAltId);
			    	} while (cursor.next());
			    	
			    	cursor.close();
					db.commit();
					
				} else if (argName.trim().toLowerCase().equals("record")) {
					
					// Import the record
					
					AppSettings note = parseBackupRecord(argValue, deviceID);
	    	    	
	    	    	// Title, date and note
	        		Object[] row ={cipher.encryptString(deviceID, note.getTitle()), formatIsoDate(note.getCreated()), cipher.encryptString(deviceID, note.getBody())};
	    	    	
	    	    	db.beginTransaction(SqlJetTransactionMode.WRITE);
	        		db.getTable("Notes").insert(null, row[0], row[1], row[2]);
	    	    	db.commit();
				}
  
				inc += 1;
			}
			
			// A missing question or answer becomes "DUMY" before joining, matching the form that
			// upgradeSchema and verifyIntegrity use.
			if (queryID.trim().length() <= 0) {
				queryID = "DUMY";
			}
			if (altID.trim().length() <= 0) {
				altID = "DUMY";
			}
			
			// After all lines are read, DeviceID is overwritten with the joined
			// app|question|answer string, replacing the value stored from the backup's DeviceID
			// line.
			String newDeviceID = cipher.encryptString("", appID + "|" + queryID + "|" + altID);
			
			db.beginTransaction(SqlJetTransactionMode.WRITE);

			// Gain access to the Settings table
			
		    sourceTable = db.getTable("Settings");
			cursor = sourceTable.lookup(sourceTable.getPrimaryKeyIndexName(), 1);		   			
	    	do {
			  	cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), newDeviceID, cursor.getValue("QueryType"), cursor.getValue("AltID"));
	    	} while (cursor.next());
	    	
	    	cursor.close();
			db.commit();
			
			data.close();
	    	in.close();
	    	fstream.close();
			
    	} catch (Exception e) {
	    			try {
	    				if (cursor != null) {cursor.close();}
	    	    		db.rollback();
						e.printStackTrace();
	    				if (data != null) {data.close();}
	    			} catch (Exception er) {}
    	    		throw(e);    	    		
    	}finally {
			closeDatabase();    	    				
    	}
    }
    
    /**
     * Splits at the first "=", so "Record=a=b" gives the key "Record". A line without "=" is
     * returned whole, which matches none of the keys importBackup checks.
     */
    public String parseKey(String inData) {
		int start = inData.indexOf("=");																// Allow for = in the data section of the string
		if (start >= 0) {
			return inData.substring(0, start);
		} else {
			return inData;
		}
    }
    
    /**
     * Returns everything after the first "=", so "Record=a=b" gives "a=b" and any "=" inside a
     * value survives; a line without "=" is returned whole.
     */
    public String parseValue(String inData) {
		int start = inData.indexOf("=");																// Allow for = in the data section of the string
		if (start >= 0) {
			return inData.substring(start+1);
		} else {
			return inData;
		}    	
    }

	/**
	 * Deletes safenotesv3.db from the folder getDatabaseDirectory picks; the boolean result of
	 * delete is not checked.
	 */
	public synchronized void deleteDatabaseFile() {

    	String tempDbPath = getDatabaseDirectory();
    	File tempDbFile = new File(tempDbPath, "safenotesv3.db");
		
	    if (tempDbFile.exists()) {
			tempDbFile.delete();
	    }
	}
	
    /**
     * Decrypts DeviceID with secretKey, then uses that plain value as the key to decrypt AppID,
     * the column changePin writes. Returns "DUMY" when AppID is empty or decrypts to "DUMY" in any
     * case. Returns "" when there is no row or AppID decrypts to empty, the decrypted value
     * otherwise, and an "Error:" message when a step fails. The finally block closes the database
     * on every return.
     */
    public synchronized String getAppId() throws SqlJetException {
    	String appID = "";
		String deviceId = "";
		ISqlJetCursor cursor = null;
		db = getDatabase();
		db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
		
		try {
			ISqlJetTable qrySettings  = db.getTable("Settings");
			cursor = qrySettings.lookup(qrySettings.getPrimaryKeyIndexName(), 1);
			if (!cursor.eof() && cursor.getRowCount() > 0) {
				deviceId = nullToEmpty(cursor.getString("DeviceID"));
				try {
					cipher.setMode(dbVersion);
					deviceId = cipher.decryptString(secretKey, deviceId);
				} catch (Exception er) {
					er.printStackTrace();
					if (cursor != null) {cursor.close();}
					db.commit();
					return "Error: Could not retrieve Device ID";
				}
				appID = nullToEmpty(cursor.getString("AppID"));
				if (appID.length() > 0) {
					try {
						cipher.setMode(dbVersion);
						appID = cipher.decryptString(deviceId, appID);
					} catch (Exception er) {
						er.printStackTrace();
						if (cursor != null) {cursor.close();}
						db.commit();
						return "Error: Could not retrieve App ID";
					}							
					
					if (appID.length() > 0) {
						if (appID.equalsIgnoreCase("DUMY")) {
							if (cursor != null) {cursor.close();}
							db.commit();
							return "DUMY";
						} else {
							if (cursor != null) {cursor.close();}
							db.commit();
						}						
					} else {
						if (cursor != null) {cursor.close();}
						db.commit();
						return "";						
					}
				} else {
					if (cursor != null) {cursor.close();}
					db.commit();
					return "DUMY";					
				}
			} else {
				if (cursor != null) {cursor.close();}
				db.commit();
				return "";
			}

		} catch (Exception ex) {
			try {
				if (cursor != null) {cursor.close();}
				db.commit();
				return "Error: Could not retrieve App ID";
			} catch (Exception er) {
				if (db.isInTransaction()) {
					db.commit();
				}
				return "Error: Could not retrieve App ID";
			}
		} finally {
			closeDatabase();
        }
		return appID;
    }
    
    /**
     * Copies safenotesv3.db byte for byte to dest in 1 KB chunks. dest is deleted beforehand, and
     * again if the copy fails so no partial file is left, and then the exception is rethrown.
     */
    public synchronized void copyDatabaseTo(String dest) throws IOException {
    	String tempDbPath = getDatabaseDirectory();
    	if (!tempDbPath.endsWith("/")) {tempDbPath += "/";}
    	
    	File tempDbFile = new File(tempDbPath, "safenotesv3.db");
		File tempBackFile = new File(dest);
    		
	    if (tempBackFile.exists()) {
			tempBackFile.delete();
	    }
	    		
	    try (InputStream iStream = new FileInputStream(tempDbFile);
		    OutputStream oStream = new FileOutputStream(tempBackFile)) {
	
		    byte[] buffer = new byte[1024];
		    int readVal;
		    // read returns -1 at the end of the stream and never 0 for a non-empty buffer, so ">
		    // 0" ends the loop exactly at the end.
		    while ((readVal = iStream.read(buffer)) > 0) {
		    	oStream.write(buffer, 0, readVal);
		    }
		} catch (Exception e) {
			if (tempBackFile.exists()) {
				tempBackFile.delete();
			}
			throw e;
		}
    }
    
    /**
     * Reads QueryType from row 1 and decrypts it with the key from readStoredKey. Returns "" when
     * there is no row or no question, and an error message rather than an exception on failure.
     * The finally block closes the database on every path.
     */
    public synchronized String getQuestion() throws SqlJetException {
    	ISqlJetCursor cursor = null;
    	try {
	    	String appID = "";
			try {
		    	appID = readStoredKey();				
			} catch (Exception ex){}

			db = getDatabase();
			db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
			ISqlJetTable qrySettings  = db.getTable("Settings");			
			cursor = qrySettings.lookup(qrySettings.getPrimaryKeyIndexName(), 1);
			if (!cursor.eof() && cursor.getRowCount() > 0) {
				String question = nullToEmpty(cursor.getString("QueryType"));
				try {
					if (question.length() <= 0) {
						if (cursor != null) {cursor.close();}
						db.commit();
						return "";
					}
					cipher.setMode(dbVersion);
					question = cipher.decryptString(appID, question);
				} catch (Exception er) {
					er.printStackTrace();
					if (cursor != null) {cursor.close();}
					db.commit();
					return "Error: Could not retrieve Question";
				}
				if (cursor != null) {cursor.close();}
				db.commit();
				return question;
			} else {
				if (cursor != null) {cursor.close();}
				db.commit();
				return "";
			}
			
			                
    	} catch (Exception er) {
    		er.printStackTrace();
    		try {
				if (cursor != null) {cursor.close();}
		    	db.commit();
    		} catch (Exception err) {
    			if (db.isInTransaction()) {
    				db.commit();
    			}
    		}
    		return "Error: Could not retrieve Question";
    	} finally {
    		closeDatabase();
		}
    }
    
	/**
	 * Any result other than "ERROR" from readDeviceIdFromFile counts as a database copy, including
	 * "" for an empty Settings table. Such a copy is first written to safenotesv3.temp after a
	 * free-space check, and only then replaces safenotesv3.db, so a failed copy leaves the current
	 * file in place. The replacement always lands in the app files directory, whatever
	 * getDatabaseDirectory would pick.
	 */
	public synchronized void restoreDatabase(String backupPath) throws Exception {
		// A readable database file replaces the current one; anything else is imported as a text backup
		AppClass appClass = (AppClass) AppClass.getAppContext();
		File tempDbFile = new File(backupPath);	
    	String tempDbDevID = readDeviceIdFromFile(appClass, tempDbFile);
    	if (!tempDbDevID.equals("ERROR")) {
    		
			// Make sure the Restore path is clear
	    	File existFile = new File(getFilesDirectory(), "safenotesv3.temp");
	    	if (existFile.exists()) {existFile.delete();}
	    		    	
	    	// Size is checked before copying, so a full disk produces a readable message instead
	    	// of a half-written temp file.
	    	if (AppClass.computeSize(tempDbFile) > appClass.getFreeSpace()) {
	    		throw(new Exception("There is not enough available space. Please free up some space and try again."));
	    	}
	    	
		    try (InputStream iStream = new FileInputStream(tempDbFile);
			    OutputStream oStream = new FileOutputStream(existFile)) {
		
			    byte[] buffer = new byte[1024];
			    int readVal;
			    while ((readVal = iStream.read(buffer)) > 0) {
			    	oStream.write(buffer, 0, readVal);
			    }
			} catch (Exception e) {
				if (existFile.exists()) {
					existFile.delete();
				}
				throw(e);
			}
		
			if (existFile.exists()) {
		    	File currDbFile = new File(getFilesDirectory(), "safenotesv3.db");
		    	if (currDbFile.exists()) {
		    		currDbFile.delete();			// Overwrite the old one
		    	}
		    	// The old file is deleted first so the rename target name is free.
		    	existFile.renameTo(new File(getFilesDirectory(), "safenotesv3.db"));
			}
		} else {
			importBackup(backupPath);
		}
	}
	
    /**
     * Counterpart of getQuestion for AltID, with the same empty and error results. It closes the
     * database itself on success; the empty and not-found returns leave the handle open for
     * getDatabase to reuse.
     */
    public synchronized String getAltId() throws SqlJetException {
		String storedAppId = "";
    	try {
    		storedAppId = readStoredKey();
    	} catch (Exception x) {}
    	
    	db = getDatabase();
		db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
		
		ISqlJetTable qrySettings  = db.getTable("Settings");
		ISqlJetCursor cursor = qrySettings.lookup(qrySettings.getPrimaryKeyIndexName(), 1);
		if (!cursor.eof() && cursor.getRowCount() > 0) {
			String answer = nullToEmpty(cursor.getString("AltID"));
			try {
				if (answer.length() <= 0) {
					if (cursor != null) {cursor.close();}
					db.commit();
					return "";
				}
				cipher.setMode(dbVersion);
				answer = cipher.decryptString(storedAppId, answer);
			} catch (Exception er) {
				er.printStackTrace();
				if (cursor != null) {cursor.close();}
				db.commit();
				return "Error: Could not retrieve Answer";
			}
						
			try {
				if (cursor != null) {cursor.close();}
				db.commit();
			} catch (Exception e) {
				if (db.isInTransaction()) {
					db.commit();
				}
			}			
			closeDatabase();
			return answer;
		} else {
			if (cursor != null) {cursor.close();}
			db.commit();
			return "";			
		}
    }
    
    /**
     * Checks that DeviceID, decrypted with secretKey, equals the app id, question and answer
     * joined with "|", with an empty question or answer counted as "DUMY". For example, app id
     * "DUMY" with no question or answer passes only if DeviceID decrypts to "DUMY|DUMY|DUMY".
     * Exceptions from the reads become one generic exception. Error strings returned by those
     * reads are not exceptions, so they simply make the comparison false.
     */
    public synchronized boolean verifyIntegrity() throws Exception {
    	String existingPass = "";
    	String appId = "DUMY";
    	String query = "DUMY";
    	String ansrs = "DUMY";
    	
    	try {
	    	existingPass = readStoredKey();
	    	appId = getAppId();
	    	query = getQuestion();
	    	ansrs = getAltId();
    	} catch (Exception er) {
    		throw(new Exception("Could not read database. Database may be corrupt."));
    	}
    	
		if (query.length() <= 0) {
			query = "DUMY";			
		}
		if (ansrs.length() <= 0) {
			ansrs = "DUMY";			
		}
    	return ((appId + "|" + query + "|" + ansrs).equals(existingPass));
	}
    
    /**
     * Tries the device date-time format, the two storage patterns and then parseDateLenient. If
     * all of them fail it returns the current time, so it never returns null, and sortNotes relies
     * on that to compare dates without null checks.
     */
    public Date parseDate(String dateString) {
    	// This method is for reading our local dates.
    	Date date1 = null;
    	DateFormat curFormater = DateFormat.getDateTimeInstance();
    	SimpleDateFormat readFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    	SimpleDateFormat readFormat2  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aaa", Locale.US);
            	
    	try {
    		date1 = curFormater.parse(dateString);
    	} catch (Exception er) {}
    	
    	if (date1 == null) {
        	try {
        		date1 = readFormat.parse(dateString);
        	} catch (Exception er2) {}    		
    	}
    	
    	if (date1 == null) {
        	try {
        		date1 = readFormat2.parse(dateString);
        	} catch (Exception er2) {}    		
    	}
    	
    	if (date1 == null) {
    		try {
    			date1 = parseDateLenient(dateString);
    		} catch (Exception ex2) {
    			date1 = new Date();
    		}
    	}
    	
    	return date1;
    	
    }
}
