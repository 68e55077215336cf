/*
 * Shows a DatePicker in a translucent, untitled dialog built from a tablet time-picker layout,
 * with its time picker and clear button hidden. Pressing OK reports the chosen date to a
 * DatePickerDialog.OnDateSetListener; Cancel only dismisses.
 */
package com.jalreza.android.schedule.helpers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;

import com.jalreza.android.schedulelib.R;

public class DateInputDialog extends Dialog {

	private Context context;

	private View dateDialogView;

	private View btnOK, btnCancel;

	private DatePickerDialog.OnDateSetListener callBack;

	private DatePicker dp;

	public DateInputDialog(Context context, DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {

		super(context, R.style.Theme_Dialog_Translucent);

		this.context = context;
		this.callBack = callBack;

		buildDialog(year, monthOfYear, dayOfMonth);

	}

	private void buildDialog(int year, int monthOfYear, int dayOfMonth) {

		LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		dateDialogView = lf.inflate(R.layout.tablet_dialog_time_picker, null);
		dateDialogView.findViewById(R.id.timePickerFrom).setVisibility(View.GONE);

		dp = (DatePicker) dateDialogView.findViewById(R.id.datePicker);
		dp.setAddStatesFromChildren(true);
		// monthOfYear is the picker's month counted from 0.
		dp.updateDate(year, monthOfYear, dayOfMonth);

		dateDialogView.findViewById(R.id.dialogClear).setVisibility(View.GONE);
		btnOK = (View) dateDialogView.findViewById(R.id.dialogSet);
		btnCancel = (View) dateDialogView.findViewById(R.id.dialogCancel);

		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				DateInputDialog.this.dismiss();
				dp.clearFocus();
				// Passes the picker itself as the view argument, the same shape of call
				// DatePickerDialog makes.
				callBack.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				DateInputDialog.this.dismiss();
			}
		});

		// Has to come before setContentView, since a window feature cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(dateDialogView);

	}
}
