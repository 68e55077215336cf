package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.client2.session.AccessTokenPair;

import java.security.SecureRandom;

/**
 * Stand-in for the sign-in screen of the Dropbox v1 Android SDK (a sign-in service, not rebuilt).
 * Opening it completes the sign-in at once: it makes a new access token pair for the one local
 * account, keeps it for the whole process and closes.
 */
public class AuthActivity extends Activity {
    static volatile AccessTokenPair result;
    static final String uid = "1";

    private static final SecureRandom random = new SecureRandom();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        result = new AccessTokenPair(newToken(), newToken());
        finish();
    }

    private static String newToken() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }
}
