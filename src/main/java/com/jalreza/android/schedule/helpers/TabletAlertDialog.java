/*
 * Shows a full-screen, title-less translucent alert with a resource message, an OK button and an
 * optional Cancel button. Callers configure the buttons after construction and register an
 * AlertDialogListener, which receives true for OK or false for Cancel just before the dialog
 * dismisses. The Cancel button and the divider become visible only when setNegativeButton is
 * called. That method resolves a theme attribute through MainActivity, so the context must be that
 * activity.
 */
package com.jalreza.android.schedule.helpers;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedulelib.R;

public class TabletAlertDialog extends Dialog {

	private View alertDialogView;
	private TextView tvMessage, tvTitle;
	/**
	 * String resource id shown as the message; applied once in buildDialog, and setAlertMessage
	 * can replace it later.
	 */
	private int messageID;
	private View btnOK, btnCancel;
	/**
	 * Result of the last button pressed, passed to the listener.
	 */
	private boolean callbackValue;
	private AlertDialogListener mListener;
	private Context context;
	
	public TabletAlertDialog(Context context, int messageID){
		super(context, R.style.Theme_Dialog_Translucent);
		this.messageID = messageID;
		this.context=context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		buildDialog();
	}

	private void buildDialog() {
		
		LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		alertDialogView = lf.inflate(R.layout.tablet_dialog_alert, null);
		tvTitle = (TextView) alertDialogView.findViewById(R.id.tvTabletAlertTitle);
		tvMessage = (TextView) alertDialogView.findViewById(R.id.tvTabletAlertMessage);
		// setText(int) treats the value as a string resource id, not as a number to display.
		tvMessage.setText(messageID);
		
        btnOK = alertDialogView.findViewById(R.id.btnTabletAlertOk);
        btnCancel = alertDialogView.findViewById(R.id.btnTabletAlertCancel);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(alertDialogView);
	}
	
	/**
	 * Sets the OK label from a resource and attaches its handler. The handler reports true, then
	 * dismisses.
	 */
	public void setPositiveButton(int textId){
		((Button) btnOK).setText(textId);
		
		btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	callbackValue = true;
            	// With no listener registered, the click still dismisses the dialog.
            	if (mListener != null) 
            		mListener.onClick(callbackValue);
                dismiss();
            }
        });
	}
	
	public void setNegativeButton(int textId){
		btnCancel.setVisibility(View.VISIBLE);
		// The OK button's background is replaced by the drawable resolved from the theme
		// attribute, so OK is restyled when a second button appears beside it.
		btnOK.setBackgroundResource(((MainActivity) context).getThemeAttribute(R.attr.tab_popup_btn_left_selector));
		alertDialogView.findViewById(R.id.ivDivider).setVisibility(View.VISIBLE);
		((Button) btnCancel).setText(textId);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	callbackValue = false;
            	if (mListener != null) 
            		mListener.onClick(callbackValue);
                dismiss();
            }
        });
	}
	
	public void setAlertTitle(int titleID){
		tvTitle.setText(titleID);
	}
	
	public void setAlertTitle(String title){
		tvTitle.setText(title);
	}
	
	public void setAlertMessage(String mess){
		tvMessage.setText(mess);
	}

	/**
	 * Handlers read mListener at click time, so this can be called before or after the buttons are
	 * set up.
	 */
	public void setDialogResult(AlertDialogListener listener) {
		mListener = listener;
	}

	/*
	 * Interface for callback
	 */
	public interface AlertDialogListener {
		void onClick(boolean result);
	}
	
}
