package com.jalreza.android.schedule.service;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.jalreza.android.schedule.data.Settings;

/**
 * Fetches the Dropbox account's display name and keeps it in Settings under DROPBOX_ACCOUNT_NAME,
 * the key the backup screen shows. Nothing is stored when the session is not linked or the call
 * fails.
 */
public class DropBoxAccountInfo extends AsyncTask<Void, Void, String> {

    private Context mContext;
    private DropboxAPI<?> mApi;

    public DropBoxAccountInfo(Context context, DropboxAPI<?> api) {
        mContext = context;
        mApi = api;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return mApi.accountInfo().displayName;
        } catch (DropboxException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String name) {
        if (name != null) {
            Settings settings = Settings.getInstance(mContext);
            settings.dict.put("DROPBOX_ACCOUNT_NAME", name);
            settings.save();
        }
    }
}
