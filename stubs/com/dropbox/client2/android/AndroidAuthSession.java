package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

/**
 * Stand-in for the Android session of the Dropbox v1 SDK (its sign-in part; the served Java SDK
 * has no Android package). It runs on the served AbstractSession. The sign-in result lives in
 * AuthActivity, shared by the whole process, so any session can finish a sign-in that another
 * one started.
 */
public class AndroidAuthSession extends AbstractSession {

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        super(appKeyPair, type);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        super(appKeyPair, type, accessTokenPair);
    }

    /** Drops any earlier result and opens the sign-in screen. */
    public void startAuthentication(Context context) {
        AuthActivity.result = null;
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public boolean authenticationSuccessful() {
        return AuthActivity.result != null;
    }

    /** Links this session with the signed-in token pair and returns the user's id. */
    public String finishAuthentication() throws IllegalStateException {
        AccessTokenPair tokens = AuthActivity.result;
        if (tokens == null) {
            throw new IllegalStateException("The Dropbox sign-in has not completed.");
        }
        setAccessTokenPair(tokens);
        return AuthActivity.uid;
    }

    /** Signing out also forgets the process-wide sign-in result. */
    @Override
    public void unlink() {
        super.unlink();
        AuthActivity.result = null;
    }
}
