/*
 * Sets up and ends a Dropbox authentication session for an Android activity, keeping the access
 * key and secret in the app's Settings store. The caller gets a session from buildSession, wraps
 * it in a DropboxAPI and passes that to setDBApi before calling startSession or logOut, because
 * both work through that stored object. startSession checks the app key and that some activity
 * handles the "db-" URL scheme, finishing the activity if either check fails, and then starts
 * remote authentication unless the object is marked logged in. storeKeys saves the two keys, and
 * clearKeys blanks them, which getKeys treats the same as missing.
 */
package com.jalreza.android.schedule.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.jalreza.android.schedule.data.Settings;

public class DropBoxAuthSession {
    /**
     * The field is static, so every instance shares it and each constructor call replaces it; the
     * code casts it to Activity when it needs to finish the screen.
     */
    private static Context context; 
	/**
	 * Must be set through setDBApi before startSession or logOut, since both dereference it.
	 */
	private DropboxAPI<AndroidAuthSession> dropboxApi;

    final static private String APP_KEY = "YOUR_APP_KEY";
    final static private String APP_SECRET = "YOUR_APP_SECRET";

    final static private Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
    
    /**
     * Starts false, so startSession begins authentication on each call until setLoggedIn(true) is
     * called.
     */
    private boolean mLoggedIn;
    
	public DropBoxAuthSession (Context context) {
		this.context = context;
	}
	
	public void setDBApi(DropboxAPI<AndroidAuthSession> dropboxApi) {
		this.dropboxApi = dropboxApi;
	}
	
	/**
	 * The app-key and manifest checks run before authentication starts.
	 */
	public void startSession() {
        checkAppKeySetup();
        checkLoggedIn();
	}
	
    /**
     * Builds a session, reusing the access keys kept in local settings when
     * they are present.
     */
	public AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session;

        String[] stored = getKeys();
        // getKeys returns null when either stored value is missing or empty, and the session is
        // then built without a token, so the user has to authenticate.
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }

        return session;
    }
     
    public void logOut() {
        // Remove credentials from the session
    	AndroidAuthSession session = (AndroidAuthSession)dropboxApi.getSession();
        // The session is unlinked before the stored keys are blanked, so a later buildSession
        // finds no keys and creates an unauthenticated session.
        session.unlink();

        // Clear our stored keys
        clearKeys();
        setLoggedIn(false);
    }

	/**
	 * Writes under the two names that getKeys reads back; save persists the values.
	 */
	public void storeKeys(String key, String secret) {
		Settings settings = Settings.getInstance(context);
		settings.dict.put("DROPBOX_ACCESS_KEY_NAME",key);
		settings.dict.put("DROPBOX_ACCESS_SECRET_NAME", secret);
		settings.save();
	}
	
    public void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }

	private void checkLoggedIn() {
        if (!mLoggedIn) {
            // Start the remote authentication
             dropboxApi.getSession().startAuthentication(context);
        }
	}
	
    private void checkAppKeySetup() {
        // Check to make sure that we have a valid app key
        if (APP_KEY.startsWith("CHANGE") ||
                APP_SECRET.startsWith("CHANGE")) {
            showToast("You must apply for an app key and secret from developers.dropbox.com, and add them ap before trying it.");
            ((Activity) context).finish();
            return;
        }

        // Check if the app has set up its manifest properly.
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        // The test URI has the form db-<app key>://1/test. If no installed activity resolves it,
        // the manifest lacks the auth activity for that scheme.
        String scheme = "db-" + APP_KEY;
        String uri = scheme + "://" + 1 + "/test";
        testIntent.setData(Uri.parse(uri));
        PackageManager pm = context.getPackageManager();
        if (0 == pm.queryIntentActivities(testIntent, 0).size()) {
            showToast("URL scheme in your app's " +
                    "manifest is not set up correctly. You should have a " +
                    "com.dropbox.client2.android.AuthActivity with the " +
                    "scheme: " + scheme);
            ((Activity) context).finish();
        }
    }
    
	/**
	 * Returns {key, secret} only when both entries exist and are not empty. It returns null if
	 * either one is missing or empty.
	 */
	private String[] getKeys() {
	    String key = null;
	    String secret = null;
	    Settings settings = Settings.getInstance(context);
	    
	    if (settings.containsKey("DROPBOX_ACCESS_KEY_NAME")) {
	    	key = settings.getObject("DROPBOX_ACCESS_KEY_NAME").toString();
	    }
		if (settings.containsKey("DROPBOX_ACCESS_SECRET_NAME")) {
			secret = settings.getObject("DROPBOX_ACCESS_SECRET_NAME").toString();
		}
	    
	    if (key != null && secret != null && key.length() > 0 && secret.length() > 0) {
	    	String[] ret = new String[2];
	    	ret[0] = key;
	    	ret[1] = secret;
	    	return ret;
	    } else {
	    	return null;
	    }
	}
	
    /**
     * Both entries stay in the dictionary with empty values, and the settings are saved.
     */
    public void clearKeys() {
        Settings settings = Settings.getInstance(context);
        settings.dict.put("DROPBOX_ACCESS_KEY_NAME", "");
        settings.dict.put("DROPBOX_ACCESS_SECRET_NAME", "");
        settings.save();
    }

    private void showToast(String msg) {
         // Shows a long toast through the shared context. It is used for both setup errors.
         Toast error = Toast.makeText(context, msg, Toast.LENGTH_LONG);
         error.show();
     }
}
