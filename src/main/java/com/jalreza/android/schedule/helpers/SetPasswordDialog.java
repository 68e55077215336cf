/*
 * Collects a password, its confirmation and an email address, validates them, and on success
 * writes password_enabled true plus the password and email into the shared Settings dictionary and
 * checks the caller's toggle button. The Cancel button and a back-key cancel both go through
 * resetPassword, which stores password_enabled false, unchecks the toggle and has the middle view
 * refresh the toggle's text. The whole layout is built in the constructor, so the dialog can be
 * shown as soon as it is created.
 */
package com.jalreza.android.schedule.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.views.MiddleViewTemplate;
import com.jalreza.android.schedulelib.R;

import java.util.regex.Pattern;

public class SetPasswordDialog extends Dialog {

    /**
     * Set from the middle view's activity in buildDialog; used for inflation and as the source of
     * the application context for toasts.
     */
    private Context context;
    private ToggleButton tbPassword;
    private MiddleViewTemplate middleView;

    private EditText etPassword;
    private EditText etPasswordConfirm;
    private EditText etEMail;

    private View btnOK;
    private View btnCancel;

    public SetPasswordDialog(MiddleViewTemplate middleView, ToggleButton tbPassword) {
        super(middleView.getActivity());
        this.middleView = middleView;
        this.tbPassword = tbPassword;
        // FlurryAgent.onEvent logs an analytics event each time a dialog is constructed, whether
        // or not it is later shown.
        buildDialog();
        FlurryAgent.onEvent("OPEN SET PASSWORD DIALOG");
    }

    private void buildDialog() {
        context = middleView.getActivity();
        LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = lf.inflate(R.layout.dialog_set_password, null);

        etPassword = (EditText) dialogView.findViewById(R.id.etDialogPassword);
        etPasswordConfirm = (EditText) dialogView.findViewById(R.id.etDialogPasswordConfirm);
        etEMail = (EditText) dialogView.findViewById(R.id.etDialogEMail);

        btnOK = dialogView.findViewById(R.id.btnDlgPasswordSet);
        btnCancel = dialogView.findViewById(R.id.btnDlgPasswordCancel);

        // Settings are written only when validation passes; otherwise a toast is shown and the
        // dialog stays open for correction.
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dateValid()) {
                    Settings settings = Settings.getInstance(getOwnerActivity());
                    settings.dict.put("password_enabled", true);
                    settings.dict.put("password_password", etPassword.getText().toString());
                    settings.dict.put("password_email", etEMail.getText().toString());
                    // All three keys are put before a single save, so the flag and the credentials
                    // are persisted together.
                    settings.save();
                    tbPassword.setChecked(true);
                    dismiss();
                }

            }
        });

        // dismiss() does not fire the OnCancelListener, so this button calls resetPassword itself
        // before closing.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetPassword();
                dismiss();
            }
        });

        setTitle(middleView.getActivity().getString(R.string.dialog_caption_setPassword));
        setContentView(dialogView);
        // Runs when the dialog is cancelled, for example by the back key, so that path also clears
        // the enabled flag and unchecks the toggle.
        setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                System.out.println("on Cancel");
                resetPassword();
            }
        });
    }

    /**
     * Only the enabled flag is changed; any stored password and email keys are left as they are.
     */
    private void resetPassword() {
        Settings settings = Settings.getInstance(getOwnerActivity());
        settings.dict.put("password_enabled", false);
        settings.save();
        tbPassword.setChecked(false);
        middleView.updateToggleButtonText(tbPassword);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so one click shows at most one
     * message: an empty password with a mismatched confirmation reports only the missing password.
     */
    private boolean dateValid() {
        boolean valid = false;
        String pass = etPassword.getText().toString();
        String passConfirm = etPasswordConfirm.getText().toString();
        String mail = etEMail.getText().toString();
        Toast toast;
        if (pass.length() == 0) {
            toast = Toast.makeText(context.getApplicationContext(), R.string.Enter_password, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (passConfirm.length() == 0) {
            toast = Toast.makeText(context.getApplicationContext(), R.string.Enter_confirm_pass, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (mail.length() == 0) {
            toast = Toast.makeText(context.getApplicationContext(), R.string.Enter_email, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else if (!passConfirm.equals(pass)) {
            toast = Toast.makeText(context.getApplicationContext(), R.string.password_not_match_msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            boolean emailValid = Pattern.matches("\\b([a-zA-Z0-9%_.+\\-]+)@([a-zA-Z0-9.\\-]+?\\.[a-zA-Z]{2,6})\\b", mail);
            if (!emailValid) {
                toast = Toast.makeText(context.getApplicationContext(), R.string.Invalid_email, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }else{
            	valid = true;
            }
        }
        return valid;
    }
}
