/*
 * Uploads a local file to Dropbox off the UI thread, overwriting a remote file whose path is the
 * given folder path joined with mFileName. The constructor reads the file length and, for manual
 * uploads, shows a horizontal progress dialog whose two cancel routes stop the task and abort any
 * request already built. doInBackground builds an overwrite request with a progress listener, and
 * publishProgress feeds byte counts to onProgressUpdate, which turns them into percentages.
 * onPostExecute reports the outcome by toast, or stops AutoBackupService for auto-backups, while
 * onCancelled may delete the remote copy. mRequest is shared between the background thread and the
 * dialog listeners.
 */
package com.jalreza.android.schedule.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.jalreza.android.schedule.alarmservice.AutoBackupService;
import com.jalreza.android.schedulelib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The task takes no input, publishes uploaded byte counts as progress and returns whether the
 * upload finished.
 */
public class UploadData extends AsyncTask<Void, Long, Boolean> {

	/**
	 * The name is appended straight onto the Dropbox folder path, so "/backup/" gives
	 * "/backup/android_database" but "/backup" gives "/backupandroid_database".
	 */
	public final static String mFileName = "android_database";
    private DropboxAPI<?> mApi;
    private String mPath;

    private boolean mIsAutoBackup;
    private DropboxAPI.UploadRequest mRequest;
    private Context mContext;
    private ProgressDialog mDialog;
    private File mFile;
    private String mErrorMsg;

    /**
     * The length is read once at construction and is the denominator for the percentage in
     * onProgressUpdate.
     */
    private long mFileLen;
    /**
     * This holds the last percentage shown, which onCancelled checks to decide whether to delete
     * the remote file.
     */
    private int mProgress;
    
    public UploadData(Context context, DropboxAPI<?> api, String dropboxPath, String filePath, boolean autoBackup) {
    	mFile = new File(filePath);
    	mContext = context;
        mFileLen = mFile.length();
        mApi = api;
        mPath = dropboxPath;
        mProgress = 0;
        mIsAutoBackup = autoBackup; 
        
        // Auto-backups run with no UI, so mDialog stays null, and every later use of the dialog is
        // guarded by this same flag.
        if (autoBackup == false) {
            mDialog = new ProgressDialog(context);
            mDialog.setMax(100);
            mDialog.setMessage(mContext.getString(R.string.dropbox_upload_db));
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setProgress(0);
            // The button and a back-press cancel both do the same thing: cancel(true) makes
            // onCancelled run instead of onPostExecute, and abort stops a request that is already
            // in flight.
            mDialog.setButton(mContext.getString(R.string.dropbox_cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                    // mRequest is null until doInBackground has built the request, so an early
                    // cancel only marks the task.
                    if (mRequest != null) {
                        mRequest.abort();
                    }
                }
            });
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    if (mRequest != null) {
                        mRequest.abort();
                    }
                }
    
            });
            mDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mFile);
            String path = mPath + mFileName;
            // The overwrite request replaces any existing remote file at the path, and
            // progressInterval sets how often onProgress is called.
            mRequest = mApi.putFileOverwriteRequest(path, fis, mFile.length(),
                    new ProgressListener() {
                        @Override
                        public long progressInterval() {
                            return 100;
                        }

                        @Override
                        public void onProgress(long progress, long total) {
                            // publishProgress hands the byte count to onProgressUpdate on the UI
                            // thread.
                            publishProgress(progress);
                        }
                    });

            // A cancel that arrives while the request is being set up skips the transfer entirely.
            if (isCancelled()) {
                return false;
            }

            if (mRequest != null) {
                // upload blocks until the transfer ends or throws, so reaching the return means
                // the whole file was sent.
                mRequest.upload();
                return true;
            }

        } catch (DropboxUnlinkedException e) {
            // Each catch branch sets the text that onPostExecute shows, and the specific Dropbox
            // exceptions are caught before the general DropboxException.
            mErrorMsg = mContext.getString(R.string.dropbox_auth_error);
        } catch (DropboxFileSizeException e) {
            mErrorMsg = mContext.getString(R.string.dropbox_big_file_error);
        } catch (DropboxServerException e) {
            // Server-side exception; no special handling per status code here.
            if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                // Unauthorized
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                // Not allowed to access this
            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                // path not found
            } else {
                // Something else
            }
            // Prefer the user-facing error message
            mErrorMsg = e.body.userError;
            // When the server gives no user-facing message, its raw error text is used instead.
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            mErrorMsg = mContext.getString(R.string.dropbox_network_error);
        } catch (DropboxParseException e) {
            mErrorMsg = mContext.getString(R.string.dropbox_dropbox_error);
        } catch (DropboxException e) {
            // Unknown error
            mErrorMsg = mContext.getString(R.string.dropbox_unknown_error);
        } catch (FileNotFoundException e) {
            mErrorMsg = e.getMessage();
        } finally {
            // The stream is closed whatever the outcome, and a failure to close is ignored.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        // This is reached after any caught exception, or when no request was produced.
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        if (mIsAutoBackup == false) {
            // The byte count is rounded to the nearest percent: 1023 of 2048 bytes gives 49.95 +
            // 0.5 = 50.45, which is cast to 50.
            int percent = (int)(100.0*(double)progress[0]/mFileLen + 0.5);
            mProgress = percent;
            mDialog.setProgress(mProgress);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(mIsAutoBackup == false) {
            mDialog.dismiss();
            if (result) {
                showToast(mContext.getString(R.string.dropbox_upload_success));
            } else {
                showToast(mErrorMsg);
            }
        } else {
            // An auto-backup always ends by stopping its service, whether the upload succeeded or
            // not.
            mContext.stopService(new Intent(mContext, AutoBackupService.class));
        }
    }

    @Override
    protected void onCancelled() {
        if (mIsAutoBackup == false) {
            showToast(mContext.getString(R.string.dropbox_cancel_error));
            // A manual upload deletes the remote file only when the last shown progress passed 80
            // percent, while a cancelled auto-backup always deletes it.
            if (mProgress > 80) {
                deleteExistingFile();
            }
        } else {
            deleteExistingFile();
            mContext.stopService(new Intent(mContext, AutoBackupService.class));
        }
    }
    
    public void showToast(String msg) {
        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        error.show();
    }
    
    /**
     * The delete runs on its own AsyncTask so the network call stays off the UI thread that calls
     * onCancelled, and any Dropbox error is ignored.
     */
    public void deleteExistingFile() {
        new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
                String path = mPath + mFileName;
				try {
					mApi.delete(path);
				} catch (DropboxException e) {
				}
		        return null;
			}
        }.execute((Void[])null);
    }
}
