/*
 * Shows a translucent dialog with only the time picker of a date/time layout, preset from the
 * constructor arguments. Set reports the picked hour and minute to the given OnTimeSetListener.
 * Cancel just closes. Clear does nothing until setClearListener attaches a handler.
 */
package com.jalreza.android.schedule.helpers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TimePicker;

import com.jalreza.android.schedulelib.R;

public class TimeInputDialog extends Dialog {

	private View dateDialogView;
	private TimePicker timePicker;
	private View btnOK;
	private View btnClear;
	private View btnCancell;

	private Context context;
	private TimePickerDialog.OnTimeSetListener callBack;

	public TimeInputDialog(Context context,
			TimePickerDialog.OnTimeSetListener callBack, int hourOfDay,
			int minute, boolean is24HourView) {
		super(context, R.style.Theme_Dialog_Translucent);
		this.context = context;
		this.callBack = callBack;

		buildDialog(hourOfDay, minute, is24HourView);
	}

	private void buildDialog(int hourOfDay, int minute, boolean is24HourView) {
		LayoutInflater lf = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dateDialogView = lf.inflate(R.layout.tablet_dialog_time_picker, null);
		// The layout also holds a date picker, hidden here so only the time is shown.
		dateDialogView.findViewById(R.id.datePicker).setVisibility(View.GONE);
		timePicker = (TimePicker) dateDialogView
				.findViewById(R.id.timePickerFrom);
		timePicker.setAddStatesFromChildren(true);
		timePicker.setIs24HourView(is24HourView);
		timePicker.setCurrentHour(hourOfDay);
		timePicker.setCurrentMinute(minute);
		btnOK = dateDialogView.findViewById(R.id.dialogSet);
		btnClear = dateDialogView.findViewById(R.id.dialogClear);
		btnCancell = dateDialogView.findViewById(R.id.dialogCancel);

		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				// Clearing focus commits any value still being typed into the picker's text field
				// before the hour and minute are read.
				timePicker.clearFocus();
				callBack.onTimeSet(timePicker, timePicker.getCurrentHour(),
						timePicker.getCurrentMinute());
			}
		});
		btnCancell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				dismiss();
			}
		});

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(dateDialogView);
	}

	/**
	 * Can be called after construction to move the picker without rebuilding the dialog.
	 */
	public void updateTime(int hour, int minute) {
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}

	public void setClearListener(final View.OnClickListener listener) {
		// Replaces any earlier clear listener; the dialog is dismissed first, and the listener
		// receives the Clear button as its view.
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				dismiss();
				listener.onClick(btnClear);
			}
		});
	}
}
