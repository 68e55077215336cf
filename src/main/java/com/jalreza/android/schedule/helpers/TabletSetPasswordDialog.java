/*
 * Turns on password protection after the user enters a password twice and a recovery email. The
 * entries are validated and written to Settings under password_enabled, password_password and
 * password_email, the keys TabletInputPasswordDialog reads. The caller's ToggleButton and
 * MiddleViewTemplate are kept in step with the outcome. Success checks the toggle. The Cancel
 * button or a back-press cancel sets password_enabled to false and unchecks it, leaving any stored
 * password and email as they were.
 */
package com.jalreza.android.schedule.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.views.MiddleViewTemplate;
import com.jalreza.android.schedulelib.R;

import java.util.regex.Pattern;

public class TabletSetPasswordDialog extends Dialog {
	private View btnOK;
	private View btnCancel;

	private EditText etPassword;

	private EditText etPasswordConfirm;

	private EditText etEMail;

	private Context context;

	private MiddleViewTemplate middleView;
	private ToggleButton tbPassword;

	public TabletSetPasswordDialog(MiddleViewTemplate middleView,
			ToggleButton tbPassword) {
		super(middleView.getActivity(), R.style.Theme_Dialog_Translucent);
		this.middleView = middleView;
		this.tbPassword = tbPassword;
		buildDialog();
		FlurryAgent.onEvent("OPEN SET PASSWORD DIALOG");
	}

	private void buildDialog() {
		context = middleView.getActivity();

		LayoutInflater lf = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = lf
				.inflate(R.layout.tablet_dialog_set_password, null);

		etPassword = (EditText) dialogView.findViewById(R.id.etDialogPassword);
		etPasswordConfirm = (EditText) dialogView
				.findViewById(R.id.etDialogPasswordConfirm);
		etEMail = (EditText) dialogView.findViewById(R.id.etDialogEMail);
		btnOK = dialogView.findViewById(R.id.btnDlgPasswordSet);
		btnCancel = dialogView.findViewById(R.id.btnDlgPasswordCancel);

		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On failure dateValid has already shown its own toast, and the dialog stays open.
				if (dateValid()) {
					Settings settings = Settings
							.getInstance(getOwnerActivity());
					// All three entries go into the shared dict before a single save; then the
					// toggle is checked and its text refreshed.
					settings.dict.put("password_enabled", true);
					settings.dict.put("password_password", etPassword.getText()
							.toString());
					settings.dict.put("password_email", etEMail.getText()
							.toString());
					settings.save();
					tbPassword.setChecked(true);
					middleView.updateToggleButtonText(tbPassword);
					dismiss();
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				// dismiss() does not fire the OnCancelListener, so resetPassword runs here
				// explicitly and only once on this path.
				resetPassword();
				dismiss();
			}
		});

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(dialogView);

		// Covers cancels that bypass the Cancel button, such as the back key.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				System.out.println("on Cancel");
				resetPassword();
			}
		});
	}

	private void resetPassword() {
		Settings settings = Settings.getInstance(getOwnerActivity());
		settings.dict.put("password_enabled", false);
		settings.save();
		tbPassword.setChecked(false);
		middleView.updateToggleButtonText(tbPassword);
	}

	/**
	 * Checks in a fixed order and stops at the first problem, showing one centred long toast for
	 * it: empty password, empty confirmation, empty email, mismatch, then email format. Returns
	 * true only when every check passes.
	 */
	private boolean dateValid() {
		String pass = etPassword.getText().toString();
		String passConfirm = etPasswordConfirm.getText().toString();
		String mail = etEMail.getText().toString();
		boolean result = false;
		if (pass.length() == 0) {
			Toast toast = Toast.makeText(context.getApplicationContext(),
					R.string.Enter_password, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (passConfirm.length() == 0) {
			Toast toast = Toast.makeText(context.getApplicationContext(),
					R.string.Enter_confirm_pass, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (mail.length() == 0) {
			Toast toast = Toast.makeText(context.getApplicationContext(),
					R.string.Enter_email, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (!passConfirm.equals(pass)) {
			Toast toast = Toast.makeText(context.getApplicationContext(),
					R.string.password_not_match_msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			String expr = "\\b([a-zA-Z0-9%_.+\\-]+)@([a-zA-Z0-9.\\-]+?\\.[a-zA-Z]{2,6})\\b";
			boolean ok = Pattern.matches(expr, mail);
			if (!ok) {
				Toast toast = Toast.makeText(context.getApplicationContext(),
						R.string.Invalid_email, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				result = true;
			}
		}
		return result;
	}

	@SuppressWarnings("unused")
	private void showAlertDialog(int resID) {
		TabletAlertDialog dialog = new TabletAlertDialog(
				middleView.getActivity(), resID);
		dialog.setPositiveButton(R.string.dlg_ok_btn);
		dialog.show();
	}
}
