/*
 * Installs a prebuilt SQLite database that ships as a zipped asset, then opens it read-only.
 * createDataBase asks checkDataBase whether the file at DB_PATH + DB_NAME opens and reports at
 * least MIN_DB_VERSION. If not, it copies the asset over that path and stamps the version, so the
 * next check passes. All file and database work holds one static lock shared by every instance.
 * openDataBase keeps its handle in myDataBase, which close releases together with the base
 * helper's own database.
 */
package com.jalreza.android.schedule.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

public class DataBaseHelper extends SQLiteOpenHelper {

	// Directory that holds the database file.
	private String DB_PATH;

	/**
	 * Version stamped on a freshly copied file; a file reporting a lower version counts as absent
	 * and is replaced.
	 */
	private final int MIN_DB_VERSION = 5;

	/**
	 * Static, so helpers built for different paths still never copy or open at the same time.
	 */
	private static Object lockObject = new Object();

	private String DB_NAME;

	private SQLiteDatabase myDataBase;

	private final Context myContext;

	public DataBaseHelper(Context context, String adb_path, String adb_name) {

		// The base helper gets the name and version 1, while the file this class copies and opens
		// is addressed separately through DB_PATH + DB_NAME.
		super(context, adb_name, null, 1);
		this.myContext = context;
		DB_PATH = adb_path;
		DB_NAME = adb_name;

	}

	/**
	 * Returns true when a usable database was already present and false when it has just been
	 * copied; an IOException during the copy surfaces as a generic Exception.
	 */
	public synchronized boolean createDataBase() throws Exception {

		synchronized (lockObject) {
			boolean dbExist = checkDataBase();
			if (!dbExist) {
				// Lets the base helper create its own database under DB_NAME before the copy
				// writes to DB_PATH + DB_NAME.
				this.getReadableDatabase().close();
				try {
					copyDataBase();
					SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
																			SQLiteDatabase.OPEN_READWRITE);
					// Set correct db version to prevent repeat creation
					checkDB.setVersion(MIN_DB_VERSION);
					checkDB.close();
				} catch (IOException e) {
					throw new Exception("Error copying database");
				}
			}
			return dbExist;
		}

	}

	/**
	 * Returns true only when the file opens read-only and its version is at least MIN_DB_VERSION.
	 * A missing or unreadable file throws SQLiteException, which is caught and read as false; a
	 * file at version 4 is closed and also gives false.
	 */
	private boolean checkDataBase() throws Exception  {

		synchronized (lockObject) {
			SQLiteDatabase checkDB = null;

			try {

				// Try to open DB
				checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY
															| SQLiteDatabase.NO_LOCALIZED_COLLATORS);

				// Check the version
				if (checkDB.getVersion() < MIN_DB_VERSION) {
					checkDB.close();
					checkDB = null;
				}
			} catch (SQLiteException e) {
				// database does't exist yet.
			}

			if (checkDB != null) {
				checkDB.close();
			}
			return checkDB != null ? true : false;
		}
	}

	/**
	 * Takes only the first entry of the asset DB_NAME + ".zip" and writes it over DB_PATH +
	 * DB_NAME, creating DB_PATH first if needed. The finally blocks close the output and then the
	 * zip even when a read or write fails.
	 */
	public void copyDataBase() throws Exception {

		synchronized (lockObject) {
			ZipInputStream zip = new ZipInputStream(myContext.getAssets().open(DB_NAME + ".zip"));
			try {
			zip.getNextEntry();
			String outFileName = DB_PATH + DB_NAME;
			File file = new File(DB_PATH);
			if (file.exists() == false) {
				file.mkdirs();
			}
			OutputStream myOutput = new FileOutputStream(outFileName);
			try {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = zip.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			} finally {
			myOutput.close();
			}
			} finally {
			zip.close();
			}
		}
	}

	/**
	 * The file must already exist, normally after createDataBase, or the open throws.
	 */
	public void openDataBase() throws SQLException {

		synchronized (lockObject) {
			String myPath = DB_PATH + DB_NAME;
			myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY
														| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
	}

	@Override
	public synchronized void close() {

		synchronized (lockObject) {

			if (myDataBase != null) {
				myDataBase.close();
			}

			super.close();
		}
	}

	/**
	 * Left empty because the schema and data come from the copied asset.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Copies an uncompressed asset to a file of the same name inside DB_PATH, using the same
	 * directory creation and stream closing as copyDataBase.
	 */
	public void copyResourceAssetsToSd(String file_name) throws Exception {
		synchronized (lockObject) {

			InputStream is;
			is = myContext.getAssets().open(file_name);
			try {

			File file = new File(DB_PATH);
			if (file.exists() == false) {
				file.mkdirs();
			}
			OutputStream myOutput = new FileOutputStream(DB_PATH+file_name);
			try {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			} finally {
			myOutput.close();
			}
			} finally {
			is.close();
			}
		}
	}
}
