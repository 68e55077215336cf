/*
 * Runs as an AsyncTask, and the constructor shows a horizontal progress dialog at once.
 * doInBackground streams the Dropbox file "/Data/" plus UploadData.mFileName into the ".download"
 * sibling and publishes byte counts, which onProgressUpdate turns into a percentage. On the UI
 * thread, onPostExecute renames the finished file over the database, or deletes it and shows the
 * error; onCancelled deletes it. mErrorMsg is written in the background and read afterwards, and
 * mStream is shared with abort so that a cancel can close the open stream.
 */
package com.jalreza.android.schedule.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedulelib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Restores the database: fetches the file that UploadData writes to Dropbox and puts it in place
 * of the local file. The download goes to a file beside it first, so a failed or cancelled
 * download leaves the local database as it was.
 */
public class DownloadData extends AsyncTask<Void, Long, Boolean> {

    private DropboxAPI<?> mApi;
    private Context mContext;
    private ProgressDialog mDialog;
    private File mFile;
    private File mDownloadFile;
    private DropboxAPI.DropboxInputStream mStream;
    private String mErrorMsg;

    public DownloadData(Context context, DropboxAPI<?> api, String filePath) {
        mContext = context;
        mApi = api;
        mFile = new File(filePath);
        // The download sits in the database's own directory, so the later renameTo stays a move
        // within one directory.
        mDownloadFile = new File(filePath + ".download");

        mDialog = new ProgressDialog(context);
        mDialog.setMax(100);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setProgress(0);
        mDialog.setButton(mContext.getString(R.string.dropbox_cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                abort();
            }
        });
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                abort();
            }
        });
        mDialog.show();
    }

    /**
     * cancel(true) marks the task and interrupts its thread, and closing mStream also ends a copy
     * that is reading from it. Before doInBackground opens the stream, mStream is null and only
     * the cancel takes effect.
     */
    private void abort() {
        cancel(true);
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            mStream = mApi.getFileStream("/Data/" + UploadData.mFileName, null);
            // Closes both streams when it is done.
            mStream.copyStreamToOutput(new FileOutputStream(mDownloadFile), new ProgressListener() {
                @Override
                public long progressInterval() {
                    return 100;
                }

                @Override
                public void onProgress(long bytes, long total) {
                    publishProgress(bytes, total);
                }
            });
            // A cancel that comes after the copy has finished still counts as failure; AsyncTask
            // then calls onCancelled instead of onPostExecute.
            return !isCancelled();
        } catch (DropboxUnlinkedException e) {
            mErrorMsg = mContext.getString(R.string.dropbox_auth_error);
        } catch (DropboxServerException e) {
            // Prefer the user-facing error message
            mErrorMsg = e.body.userError;
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            mErrorMsg = mContext.getString(R.string.dropbox_network_error);
        } catch (DropboxParseException e) {
            mErrorMsg = mContext.getString(R.string.dropbox_dropbox_error);
        } catch (DropboxException e) {
            mErrorMsg = mContext.getString(R.string.dropbox_unknown_error);
        } catch (IOException e) {
            mErrorMsg = mContext.getString(R.string.dropbox_unknown_error);
        }
        // Each caught error falls through to here with mErrorMsg set, for onPostExecute to show.
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // A non-positive total is skipped, which avoids dividing by it. For 2,567 of 10,000 bytes:
        // 25.67 + 0.5 = 26.17, truncated to 26, which rounds to the nearest percent.
        if (progress[1] > 0) {
            mDialog.setProgress((int) (100.0 * progress[0] / progress[1] + 0.5));
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mDialog.dismiss();
        if (result) {
            // The open database belongs to the file being replaced; the next use opens the new one.
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).closeDB();
            }
            // On success the download takes the database's path. On failure the error is set and
            // the download is deleted below, leaving the database file in place.
            if (mDownloadFile.renameTo(mFile)) {
                showToast(mContext.getString(R.string.dropbox_download_success));
                return;
            }
            mErrorMsg = mContext.getString(R.string.dropbox_unknown_error);
        }
        mDownloadFile.delete();
        showToast(mErrorMsg);
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute once cancel was called, so the partial download is removed
        // here.
        mDownloadFile.delete();
        showToast(mContext.getString(R.string.dropbox_cancel_error));
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        error.show();
    }
}
