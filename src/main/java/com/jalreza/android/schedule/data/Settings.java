/*
 * Keeps the app's settings as one Hashtable that ObjectSerializer turns into a single string in a
 * private SharedPreferences file. getInstance builds one process-wide instance on first use: it
 * reads the stored table, then adds any missing defaults, saving each one at once. clearInstance
 * drops that instance so the next call reloads from storage. Callers change dict directly and must
 * call save to persist their changes. The product flags read from resources are static and feed
 * the defaults.
 */
package com.jalreza.android.schedule.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.jalreza.android.schedulelib.R;

import java.util.Hashtable;

public class Settings {

	/** Key of the serialized dictionary in shared prefs */
	private final static String SHARED_PREFS_DICT = "DICT";

	/** Name for prefs */
	private final static String SHARED_PREFS_FILE = "PREFS_SETTINGS_INTERNAL";

	/** Instance in memory */
	private static Settings instance = null;

	/** Dictionary with settings */
	public Hashtable<String, Object> dict;

	private Context context;

	private static boolean IS_PRO_VERSION = false;

	private static int MARKET_VERSION = 0;

	/**
	 * The Context from the first call is the one kept; later arguments are ignored until
	 * clearInstance.
	 */
	public static Settings getInstance(Context context) {
		if (instance == null) {
			instance = new Settings(context);
		}
		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}

	public boolean containsKey(String key) {
		return dict.containsKey(key);
	}

	/**
	 * A Hashtable cannot hold null values, so null here always means the key is absent.
	 */
	public Object getObject(String key) {
		if (dict.containsKey(key)) {
			return dict.get(key);
		} else {
			return null;
		}
	}

	public Object getObject(String key, Object defaultValue) {
		if (dict.containsKey(key)) {
			return dict.get(key);
		} else {
			return defaultValue;
		}
	}

	private Settings(Context context) {
		this.context = context;
		Resources resources = context.getResources();
		IS_PRO_VERSION = resources.getBoolean(R.bool.is_pro_version);
		MARKET_VERSION = resources.getInteger(R.integer.market_version);
		readSettings();
		setDefaults();
	}

	private void readSettings() {
		// Starts empty so that a failed deserialization, which is only printed, still leaves a
		// usable table.
		dict = new Hashtable<String, Object>();

		// Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, 0);

		try {
			// When nothing is stored yet, the fallback is a serialized empty table, so the first
			// run yields an empty dictionary.
			dict = (Hashtable<String, Object>) ObjectSerializer.deserialize(prefs.getString(SHARED_PREFS_DICT, ObjectSerializer
																															.serialize(new Hashtable<String, Object>())));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the whole table as one string with a synchronous commit; errors are printed and not
	 * passed on, so the caller is not told that a save failed.
	 */
	public void save() {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, 0);
		SharedPreferences.Editor editor = prefs.edit();

		try {
			editor.putString(SHARED_PREFS_DICT, ObjectSerializer.serialize(dict));
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return;
	}

	@Override
	public String toString() {
		String resString = "Settings:\n" + dict.toString();
		return resString;
	}

	/**
	 * Adds only keys that are absent, so values the user has changed survive a restart.
	 */
	private void setDefaults() {

		if (!containsKey("google_autoupload")) {
			dict.put("google_autoupload", false);
			save();
		}

		if (!containsKey("notification_advance_time")) {
			dict.put("notification_advance_time", Integer.valueOf(0));
			save();
		}

		if (!containsKey("notification_alert")) {
			dict.put("notification_alert", true);
			save();
		}

		// Stored only once; a different market_version in later resources does not replace it.
		if (!containsKey("market_version")) {
			dict.put("market_version", MARKET_VERSION);
			save();
		}

		// In a pro build this forces UPGRADED_TO_PRO to true when it is missing or false, and the
		// cast expects a stored Boolean; in other builds the key is left alone.
		if (IS_PRO_VERSION && (!containsKey("UPGRADED_TO_PRO") || !(Boolean) getObject("UPGRADED_TO_PRO"))) {
			dict.put("UPGRADED_TO_PRO", true);
			save();
		}

		if (!containsKey("notification_alert")) {
			dict.put("notification_alert", true);
			save();
		}

	}

}
