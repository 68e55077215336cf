/*
 * Asks for a password and compares it with the one stored in Settings, closing only on an exact
 * match and showing an alert otherwise. The help button posts, on a background thread, a request
 * to a mail endpoint that emails the stored password to the stored address. The thread reports
 * back through a Handler, which shows a success alert with a masked address or an error alert.
 * Analytics events are logged on open, success, failure and help.
 */
package com.jalreza.android.schedule.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedulelib.R;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class InputPasswordDialog extends Dialog {
    private Context context;
    private EditText etPassword;
    private View btnOK, btnHelp;

    private String correctPassword;
    private String email;

    /**
     * Endpoint that receives the reminder form post.
     */
    final String PASSWORD_RESTORE_URL = "https://reminder.example/phpmailer/sendmail.php";

    /**
     * Message codes the mail thread sends to the handler.
     */
    final int SHOW_OK_MSG = 0;
    final int SHOW_ERROR_MSG = 1;

    /**
     * Created without a looper, so it binds to the thread that builds the dialog and shows its
     * alerts there; the mail thread never shows dialogs itself.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_OK_MSG:
                    showAlertDialog(context.getString(R.string.remind_ok) + " " + sequreEmail());
                    break;
                case SHOW_ERROR_MSG:
                    showAlertDialog(R.string.remind_error);
            }
        }

    };

    public InputPasswordDialog(Context context) {
        super(context);

        this.context = context;

        // toString is called on both setting values, so both must be present. Password and email
        // are read once here, so later changes in Settings are not seen while this dialog exists.
        Settings settings = Settings.getInstance(getOwnerActivity());
        correctPassword = settings.getObject("password_password").toString();
        email = settings.getObject("password_email").toString();

        buildDialog();

        FlurryAgent.onEvent("OPEN INPUT PASSWORD DIALOG");
    }

    private void buildDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_type_password, null);

        etPassword = (EditText) dialogView.findViewById(R.id.etDialogPassword);
        btnOK = dialogView.findViewById(R.id.ibTabletPasswordDone);
        btnHelp = dialogView.findViewById(R.id.ibTabletPasswordHelp);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes only on an exact, case-sensitive match; otherwise it stays
                // open behind an alert.
                if (dateValid()) {
                    FlurryAgent.onEvent("INPUT PASSWORD DIALOG SUCCESS");
                    InputPasswordDialog.this.dismiss();
                }
                else {
                    FlurryAgent.onEvent("INPUT PASSWORD DIALOG FAIL");
                    showAlertDialog(R.string.password_incorrect);
                }
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // Help sends the reminder at once, without the confirmation step in askSendEmail.
                sendEmail();
                FlurryAgent.onEvent("INPUT PASSWORD DIALOG HELP");
            }

        });

        setTitle(R.string.dialog_caption_Password);
        setContentView(dialogView);

    }

    /**
     * Asks for confirmation, showing the start of the address's local part, and sends the reminder
     * only on OK. email must contain '@' with a non-empty part before it. A local part longer than
     * 10 shows 3 characters, 7 to 10 shows 2, and a shorter one shows 1.
     */
    private void askSendEmail() {
        String strEmail = email.substring(0, email.indexOf("@"));
        if(strEmail.length() > 10){
            strEmail = strEmail.substring(0, 3);
        }
        else if(strEmail.length() > 6){
            strEmail = strEmail.substring(0, 2);
        }
        else{
            strEmail = strEmail.substring(0, 1);
        }

        TabletAlertDialog dialog = new TabletAlertDialog(context, R.string.before_sending_password);
        dialog.setAlertMessage(context.getString(R.string.before_sending_password) + " " + strEmail);
        dialog.setPositiveButton(R.string.dlg_ok_btn);
        dialog.setNegativeButton(R.string.dlg_cancel_btn);
        dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
            @Override
            public void onClick(boolean value) {
                if (value)
                    sendEmail();
            }
        });
        dialog.show();
    }

    /**
     * Masks the address for the success alert. The part before '@' keeps 3 characters if longer
     * than 8, 2 if 6 to 8, and 1 otherwise, followed by the fixed "****@***.**"; for example, a
     * 7-character local part keeps its first 2. The real domain is never shown.
     */
    private String sequreEmail(){
        String strEmail = email.substring(0, email.indexOf("@"));
        if(strEmail.length() > 8){
            strEmail = strEmail.substring(0, 3);
        }
        else if(strEmail.length() > 5){
            strEmail = strEmail.substring(0, 2);
        }
        else{
            strEmail = strEmail.substring(0, 1);
        }
        strEmail = strEmail + "****@***.**";
        return strEmail;
    }

    private void sendEmail() {
        new Thread(new Runnable() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                try {
                    String reminderMessage = context.getString(R.string.reminder_text);
                    // Each value is URL-encoded on its own. The body field is the reminder text
                    // and the password joined by a literal space.
                    String postString = String.format("from=%s&email=%s&subject=%s&body=%s %s", URLEncoder.encode("support@mailer.example"), URLEncoder.encode(email), URLEncoder.encode("Schedule Planner"), URLEncoder.encode(reminderMessage), URLEncoder.encode(correctPassword));

                    HttpPost httppost = new HttpPost(PASSWORD_RESTORE_URL);
                    httppost.setEntity(new StringEntity(postString, "UTF-8"));

                    // Marks the body as form data; a StringEntity alone would send it as plain
                    // text.
                    httppost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

                    HttpResponse response = client.execute(httppost);
                    // Only HTTP 200 counts as success. Any other status, or any exception, sends
                    // the error message instead.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        handler.sendEmptyMessage(SHOW_OK_MSG);
                    } else {
                        handler.sendEmptyMessage(SHOW_ERROR_MSG);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(SHOW_ERROR_MSG);
                } finally {
                    // Shuts down the per-call client whatever the outcome, releasing its
                    // connections.
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    private boolean dateValid() {
        String pass = etPassword.getText().toString();
        // correctPassword is the receiver of equals, so the typed text is compared exactly, case
        // included.
        return correctPassword.equals(pass) ? true : false;
    }

    /**
     * Both overloads show a one-button alert whose OK button only closes it; the Builder's own
     * show creates the dialog it displays.
     */
    private void showAlertDialog(int resID) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.create();
        dialog.setMessage(context.getString(resID));
        dialog.setPositiveButton(context.getString(R.string.dlg_ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    private void showAlertDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.create();
        dialog.setMessage(message);
        dialog.setPositiveButton(context.getString(R.string.dlg_ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

}
