/*
 * Runs one backup per start. It reads the chosen target and the Wi-Fi rule from Settings, builds
 * the path of the app's database file, and hands the file to the uploader for that target. Each
 * branch ends the service: directly when nothing is uploaded, from the Drive task's onPostExecute,
 * or through UploadData for Dropbox.
 */
package com.jalreza.android.schedule.alarmservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.service.DropBoxAuthSession;
import com.jalreza.android.schedule.service.GoogleDriveHelper;
import com.jalreza.android.schedule.service.UploadData;

import java.io.File;

/**
 * Started by the alarm that DPService sets: uploads the database file, unattended, to the service
 * chosen in "settings_backup_service" (0 Dropbox, 1 Google Drive, 2 none). With
 * "settings_backup_wifi" set, it backs up only over Wi-Fi. The service stops when the upload ends.
 */
public class AutoBackupService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Settings settings = Settings.getInstance(this);
        // Missing settings default to no target (2) and any network, so an unconfigured install
        // stops at once without uploading.
        int type = (Integer) settings.getObject("settings_backup_service", 2);
        boolean wifiOnly = (Boolean) settings.getObject("settings_backup_wifi", false);
        final File dbFile = new File(String.format("/data/data/%s/databases/%s", getPackageName(), DbWork.DB_NAME));

        // The Wi-Fi check comes first, so a Wi-Fi-only backup on another network touches neither
        // service.
        if (wifiOnly && !isWifiConnected()) {
            stopSelf();
        } else if (type == 0) {
            // UploadData stops this service when the upload ends or is cancelled.
            DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(new DropBoxAuthSession(this).buildSession());
            new UploadData(this, dropboxApi, "/Data/", dbFile.getPath(), true).execute();
        } else if (type == 1) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    // The upload runs off the main thread. Its Boolean result is not read, and
                    // stopSelf runs on the main thread whether it succeeded or not.
                    return GoogleDriveHelper.getInstance(AutoBackupService.this).upload(dbFile);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    stopSelf();
                }
            }.execute();
        } else {
            stopSelf();
        }
        // START_NOT_STICKY stops the system from restarting the service if it is killed
        // mid-upload. The next alarm starts it again.
        return START_NOT_STICKY;
    }

    private boolean isWifiConnected() {
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returns false when the device reports no Wi-Fi network info at all.
        return wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;
    }
}
