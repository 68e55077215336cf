/*
 * Sends user feedback as a form-encoded POST and tells the user the outcome by toast. write stores
 * the message, email, subject and newsletter flag in fields; send copies them and, if a network is
 * connected, posts them on a new thread with the device model, build ID and app version added. The
 * success toast shows as soon as the thread starts, before the server answers, and a failure on
 * the thread later posts a connection-problem toast to the main looper. A nested AsyncTask can add
 * the tail of a logcat dump to the stored message and send again.
 */
package com.jalreza.android.schedule.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.jalreza.android.schedulelib.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class FeedbackHelper {
    public static final String TAG = "SchedulePlanner";
    /**
     * Platform line separator, used to join collected log lines and to set the log apart from the
     * message.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Kept by getInstance, which holds the first caller's Context for the life of the instance.
     * The constructor is public as well, so other instances can still be made.
     */
    private static FeedbackHelper instance = null;
    private Context context;
    private DefaultHttpClient client;

    /**
     * Upper bound, in characters, on the logcat text added to a message.
     */
    final int MAX_LOG_MESSAGE_LENGTH = 20000;
    /**
     * Last values given to write. send and CollectLogTask read them, and the next write replaces
     * them.
     */
    String message = "", email = "", subject = "", newsletter = "";

    public FeedbackHelper(Context context){
        this.context = context;

        HttpParams httpParameters = new BasicHttpParams();

        // 15000 ms connect timeout. Only connecting is bounded here; no socket read timeout is
        // set.
        int timeoutConnection = 15000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        client = new DefaultHttpClient(httpParameters);
    }

    public static FeedbackHelper getInstance(Context context) {
        // Creates the instance on the first call only; later calls ignore their context and return
        // that first instance.
        if (instance == null) instance = new FeedbackHelper(context);
        return instance;
    }

    /**
     * Logs the message, stores all four inputs and returns send's result. That result is true once
     * the request thread has started and false when offline or when the thread could not start; it
     * never says whether the server accepted the feedback.
     */
    public boolean write(String message, String recEmail, String subject, String newsletterSend) {
        String TAG = "FeedbackHelper";
        Log.i(TAG, message);
        this.message = message;
        this.email = recEmail;
        this.subject = subject;
        this.newsletter = newsletterSend;
        return send();

    }

    private boolean send() {

        boolean result = false;
        // Every toast uses the application context, including the one posted from the worker
        // thread.
        final Context appContext = context.getApplicationContext();

        final int duration = Toast.LENGTH_LONG;
        // Final local copies let the thread send the values as they are now, even if write changes
        // the fields before the thread runs.
        final String sendMessage = message, sendEmail = email, sendSubject = subject, sendNewsletter = newsletter;

        if (isOnline()) {
            try {
                final Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            String appVersion = "";
                            try {
                                // If the package is not found, the version stays empty and the
                                // request still goes out.
                                appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            HttpPost httppost = new HttpPost("https://tickets.example/tickets_factory/create_issue");

                            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                            nvps.add(new BasicNameValuePair("project", "sp-android"));
                            nvps.add(new BasicNameValuePair("email", sendEmail));
                            nvps.add(new BasicNameValuePair("description", sendMessage));
                            nvps.add(new BasicNameValuePair("subject", sendSubject));
                            nvps.add(new BasicNameValuePair("get_newsletters", sendNewsletter));
                            // Device fields: manufacturer X and model Y give "X Y", and the
                            // version field reads "App - <versionName>, SDK - <sdk>".
                            nvps.add(new BasicNameValuePair("device", Build.MANUFACTURER + " " + Build.MODEL));
                            nvps.add(new BasicNameValuePair("udid", Build.ID));
                            nvps.add(new BasicNameValuePair("iosversion", "App - " + appVersion + ", SDK - " + Build.VERSION.SDK));

                            // Fields are URL-encoded as UTF-8, so non-ASCII text in the message is
                            // kept.
                            httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                            // The client holds one connection, so a message sent while another is
                            // on its way waits for it.
                            synchronized (client) {
                                HttpEntity responseEntity = client.execute(httppost).getEntity();
                                // The response body is read only for logging, and its lines are
                                // joined without separators.
                                String responseStr = inputStreamToString(responseEntity.getContent()).toString();
                                Log.d("feedback", responseStr);

                                // Consuming the entity releases the connection so the next request
                                // on the shared client can use it.
                                EntityUtils.consume(responseEntity);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "Feedback send failed", e);
                            // A toast has to be shown from the main looper, so the failure message
                            // is posted there instead of shown on the worker thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(appContext, appContext.getString(R.string.feedback_connection_problem), duration).show();
                                }
                            });
                        }
                    }
                });
                t.start();
            } catch (Exception e) {
                return result;
            }
            // Shown right after the thread starts, so it appears even if the post later fails and
            // the failure toast follows.
            Toast toast = Toast.makeText(appContext, context.getString(R.string.feedback_sent), duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            result = true;
        } else {
            Toast toast = Toast.makeText(appContext, context.getString(R.string.feedback_connection_problem), duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        return result;
    }

    /**
     * Joins lines without line breaks. A read error stops reading and returns what was collected
     * so far.
     */
    private StringBuilder inputStreamToString(InputStream is) {
        String line = "";
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        try {
            while ((line = rd.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return total;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Online only when an active network exists and reports both available and connected; no
        // active network counts as offline.
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    /**
     * Runs logcat off the main thread and feeds its output back into a new send.
     */
    private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder>{

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected StringBuilder doInBackground(ArrayList<String>... params) {

            final StringBuilder log = new StringBuilder();
            try
            {
                // logcat -d dumps the current buffer and exits, so the read loop below ends
                // instead of following the log.
                ArrayList<String> commandLine = new ArrayList<String>();
                commandLine.add("logcat");
                commandLine.add("-d");

                // optional extra logcat arguments
                final ArrayList<String> clearLog = (params != null && params.length > 0) ? params[0] : null;
                // Extra arguments from the first parameter list go after -d. With no params or a
                // null first list, the plain dump runs.
                if (clearLog != null)
                {
                    commandLine.addAll(clearLog);
                }

                Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null)
                {
                    log.append(line);
                    log.append(LINE_SEPARATOR);
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "CollectLogTask.doInBackground failed", e);
            }

            // On an IOException the log may be empty or partial, and it is still returned.
            return log;
        }

        @Override
        protected void onPostExecute(StringBuilder log) {

            if (log != null)
            {

                // keep only the tail of the log
                final int keepOffset = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
                if (keepOffset > 0)
                {
                    log.delete(0, keepOffset);
                }

                // Adds the log after a separator line and resends with the stored email, subject
                // and newsletter values. message keeps the log, so another send without a new
                // write would include it again.
                message += LINE_SEPARATOR + " " + LINE_SEPARATOR + log;
                send();
            }
        }

    }

}
