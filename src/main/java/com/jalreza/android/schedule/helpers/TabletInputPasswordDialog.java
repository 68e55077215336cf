/*
 * Prompts for the app password and checks it against the one stored in Settings under
 * password_password. The dialog closes only on a match and shows an alert otherwise. A help button
 * starts a background HTTP POST asking a mail endpoint to send the stored password to the address
 * stored under password_email. The worker thread never touches views: it posts SHOW_OK_MSG or
 * SHOW_ERROR_MSG to a Handler, which shows the outcome, and the success text ends in a partly
 * masked address. Each user action also logs a named analytics event.
 */
package com.jalreza.android.schedule.helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import org.apache.http.protocol.HTTP;

public class TabletInputPasswordDialog extends Dialog {

	final String PASSWORD_RESTORE_URL = "https://reg.planner.example/phpmailer/sendmail.php";

	private View btnOK;
	private View btnHelp;

	private EditText etPassword;
	/**
	 * Both values are read once in the constructor, so later changes to Settings are not seen by
	 * an open dialog; the password is both compared with the input and put into the reminder body.
	 */
	private String correctPassword;
	private String email;

	private Context context;

	public TabletInputPasswordDialog(Context context) {
		super(context, R.style.Theme_Dialog_Translucent);
		this.context = context;
		Settings settings = Settings.getInstance(getOwnerActivity());
		correctPassword = settings.getObject("password_password").toString();
		email = settings.getObject("password_email").toString();
		buildDialog();
		FlurryAgent.onEvent("OPEN INPUT PASSWORD DIALOG");
	}

	private void buildDialog() {
		LayoutInflater lf = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = lf
				.inflate(R.layout.tablet_dialog_type_password, null);

		etPassword = (EditText) dialogView.findViewById(R.id.etDialogPassword);
		btnOK = dialogView.findViewById(R.id.ibTabletPasswordDone);
		btnHelp = dialogView.findViewById(R.id.ibTabletPasswordHelp);

		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an exact, case-sensitive match dismisses; a wrong entry keeps the dialog
				// open and shows an alert over it.
				if (dateValid()) {
					FlurryAgent.onEvent("INPUT PASSWORD DIALOG SUCCESS");
					dismiss();
				} else {
					FlurryAgent.onEvent("INPUT PASSWORD DIALOG FAIL");
					showAlertDialog(R.string.password_incorrect);
				}
			}
		});

		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				// Returns at once; the outcome arrives later through handler.
				sendEmail();
				FlurryAgent.onEvent("INPUT PASSWORD DIALOG HELP");
			}
		});

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(dialogView);
	}

	@SuppressWarnings("unused")
	private void askSendEmail() {
		String seqEmail = email.substring(0, email.indexOf("@"));
		if (seqEmail.length() > 10) {
			seqEmail = seqEmail.substring(0, 3);
		} else if (seqEmail.length() > 6) {
			seqEmail = seqEmail.substring(0, 2);
		} else {
			seqEmail = seqEmail.substring(0, 1);
		}
		TabletAlertDialog dialog = new TabletAlertDialog(context,
				R.string.before_sending_password);
		dialog.setAlertMessage(new StringBuilder( context.getString(R.string.before_sending_password) ).append(" ").append( seqEmail ).toString() );
		dialog.setPositiveButton(R.string.dlg_ok_btn);
		dialog.setNegativeButton(R.string.dlg_cancel_btn);
		dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
			@Override
			public void onClick(boolean value) {
				if (value) {
					sendEmail();
				}
			}
		});
		dialog.show();
	}

	// Shows only the first letters of the address, masking the rest
	private String sequreEmail() {
		String seqEmail = email.substring(0, email.indexOf("@"));
		if (seqEmail.length() > 8) {
			seqEmail = seqEmail.substring(0, 3);
		} else if (seqEmail.length() > 5) {
			seqEmail = seqEmail.substring(0, 2);
		} else {
			seqEmail = seqEmail.substring(0, 1);
		}
		return new StringBuilder(seqEmail).append("****@***.**").toString();
	}

	final int SHOW_OK_MSG = 0;
	final int SHOW_ERROR_MSG = 1;

	/**
	 * Bound to the looper of the thread that builds the dialog, so messages sent from sendEmail's
	 * worker thread are handled there, where dialogs can be shown.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_OK_MSG: {
				showAlertDialog(new StringBuilder(
						context.getString(R.string.remind_ok)).append(" ")
						.append(sequreEmail()).toString());
				break;
			}
			case SHOW_ERROR_MSG: {
				showAlertDialog(R.string.remind_error);
				break;
			}
			}
		}
	};

	/**
	 * Network I/O blocks, so the request runs on a new thread; a fresh client is made per call and
	 * its connections are shut down in finally whatever the outcome.
	 */
	private void sendEmail() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				try {
					String reminderMessage = context
							.getString(R.string.reminder_text);
					// Each value is URL-encoded on its own and joined as form fields; body carries
					// the reminder text, a space, then the stored password.
					String str = String.format(
							"from=%s&email=%s&subject=%s&body=%s",
							URLEncoder.encode("support@planner.example"), URLEncoder.encode(email), URLEncoder.encode("Schedule Planner"),
							URLEncoder.encode(reminderMessage + " " + correctPassword));
					HttpPost httppost = new HttpPost(PASSWORD_RESTORE_URL);
					httppost.setEntity(new StringEntity(str, HTTP.UTF_8));
					httppost.setHeader("Content-type",
							"application/x-www-form-urlencoded; charset=UTF-8");

					HttpResponse response = client.execute(httppost);

					// Only status 200 counts as success; any other status, and any exception while
					// building or sending the request, reports an error.
					if (response.getStatusLine().getStatusCode() == 200) {
						handler.sendEmptyMessage(SHOW_OK_MSG);
					} else {
						handler.sendEmptyMessage(SHOW_ERROR_MSG);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(SHOW_ERROR_MSG);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	private boolean dateValid() {
		String pass = etPassword.getText().toString();
		return correctPassword.equals(pass);
	}

	private void showAlertDialog(int resID) {
		TabletAlertDialog dialog = new TabletAlertDialog(context, resID);
		dialog.setPositiveButton(R.string.dlg_ok_btn);
		dialog.show();
	}

	/**
	 * For messages built at runtime: creates the alert with the reminder_text resource, then sets
	 * the supplied text as its message.
	 */
	private void showAlertDialog(String message) {
		TabletAlertDialog dialog = new TabletAlertDialog(context,
				R.string.reminder_text);
		dialog.setAlertMessage(message);
		dialog.setPositiveButton(R.string.dlg_ok_btn);
		dialog.show();
	}
}
