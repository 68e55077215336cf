/*
 * Lets the user choose a from/to date pair with a single DatePicker. Tapping the from or to
 * button, or its label, chooses which end the picker edits; bFrom tracks that choice, and the
 * chosen row is highlighted. Both ends start at the current date. Each picker change rewrites the
 * active end's button text and stored Date. The positive button hands both dates to the
 * TabletDateRangeDialogListener and dismisses, while the negative button only forwards the click
 * to its DialogInterface listener. The row highlighting casts the context to MainActivity.
 */
package com.jalreza.android.schedule.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedulelib.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Class for choosing dates range in calendar
 * 
 */
public class TabletDateRangeDialog extends Dialog {

	private View dateDialogView;
	private View btnOK, btnCancel;
	private LinearLayout llFrom, llTo;
	private TabletDateRangeDialogListener mListener;
	/**
	 * Short month names indexed by Calendar's zero-based month; they must be loaded before
	 * buildDialog formats the initial labels.
	 */
	final String[] months;

	private Context context;
	/**
	 * These start as the current instant, including the time of day, while picker changes produce
	 * midnight of the chosen day.
	 */
	private Date fromValue;
	private Date toValue;
	private Button tvFrom, tvTo;
	private Button tvFromLabel, tvToLabel;
	
	/**
	 * True while the picker edits the from date; the from row is active when the dialog opens.
	 */
	private boolean bFrom = true;

	public TabletDateRangeDialog(Context context) {
		/* Constructor with parameters. Supplied by activity context */

		super(context, R.style.Theme_Dialog_Translucent);
		this.context = context;
		Resources res = context.getResources();
        months = res.getStringArray(R.array.month_names_short);
        
		buildDialog();
	}

	private void buildDialog() {

		/* Build date range picker dialog */
		LayoutInflater lf = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dateDialogView = lf.inflate(R.layout.tablet_date_range_dialog, null);

		/* Parse current date from calendar */
		Calendar calendar = Calendar.getInstance();
		fromValue = calendar.getTime();
		toValue = calendar.getTime();
		int monthOfYear = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DATE);
		int year = calendar.get(Calendar.YEAR);

		// Label format is the short month, day, comma and year: month index 2, day 5 gives
		// months[2] + " 5, " + year + " ", with a trailing space.
		StringBuilder date = new StringBuilder().append(months[monthOfYear]).append(" ")
				.append(dayOfMonth).append(", ")
				.append(year).append(" ");

		/* Build layout according obtained parameters */
		tvFrom = (Button) dateDialogView.findViewById(R.id.tvDateRangeDialogFrom);
		tvFrom.setText(date);
		// The value button and its label share one listener, so tapping either one selects that
		// end of the range.
		tvFrom.setOnClickListener(mLlFromListener);
		tvTo = (Button) dateDialogView.findViewById(R.id.tvDateRangeDialogTo);
		tvTo.setText(date);
		tvTo.setOnClickListener(mLlToListener);
		
		tvFromLabel = (Button) dateDialogView.findViewById(R.id.tvDateRangeDialogFromLabel);
		tvFromLabel.setOnClickListener(mLlFromListener);
		tvToLabel = (Button) dateDialogView.findViewById(R.id.tvDateRangeDialogToLabel);
		tvToLabel.setOnClickListener(mLlToListener);
		
		llFrom = (LinearLayout) dateDialogView.findViewById(R.id.llDateRangeDialogFrom);
		llTo = (LinearLayout) dateDialogView.findViewById(R.id.llDateRangeDialogTo);

		DatePicker dpDateRangePicker = ((DatePicker) dateDialogView.findViewById(R.id.dpDateRangePicker));
		// The picker is seeded with today, and its change listener is registered in the same init
		// call.
		dpDateRangePicker.init(calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					
					@Override
					public void onDateChanged(DatePicker view, int year,
											int monthOfYear, int dayOfMonth) {

						// The picker's month is zero-based like Calendar's, so it indexes months
						// directly and builds a Date at midnight of that day.
						GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
						
						StringBuilder date = new StringBuilder().append(months[monthOfYear]).append(" ")
								.append(dayOfMonth).append(", ")
								.append(year).append(" ");
						
						// Only the active end is updated. Switching ends does not move the picker
						// to that end's stored date.
						if(bFrom){
							tvFrom.setText(date);
							fromValue = calendar.getTime();
						}else{
							tvTo.setText(date);
							toValue = calendar.getTime();
						}
						
					}
				});

		btnCancel = dateDialogView.findViewById(R.id.btnDateRangeCancel);
		btnOK = dateDialogView.findViewById(R.id.btnDateRangeSet);

		/* Hide dialog title */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(dateDialogView);		
	}

	/**
	 * Sets the callback that will be called if an user clicking positive button
	 */
	public void setPositiveButton(int textId,
			TabletDateRangeDialogListener listener) {
		// The listener is called without a null check when OK is pressed, so a non-null listener
		// is required.
		mListener = listener;
		((Button) btnOK).setText(textId);

		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/*
				 * Callback to activity to take choosing date and finish dialog
				 */
				mListener.onClick(fromValue, toValue);
				dismiss();
			}
		});
	}

	/**
	 * Sets the callback that will be called if an user clicking negative button
	 */
	public void setNegativeButton(int textId,
			final DialogInterface.OnClickListener onClickListener) {
		((Button) btnCancel).setText(textId);

		final DialogInterface.OnClickListener listener = onClickListener;
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/* notify listener */
				listener.onClick(TabletDateRangeDialog.this, 0);
			}
		});

	}

	/**
	 * Interface for callback
	 */
	public interface TabletDateRangeDialogListener {
		void onClick(Date fromValue, Date toValue);
	}
	
	/**
	 * As a field initializer, this is assigned after the superclass constructor and before the
	 * constructor body, so it is already set when buildDialog attaches it.
	 */
	private View.OnClickListener mLlFromListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!bFrom){
				bFrom = true;
			}
			// The from row gets the pressed-cell background and the to row the plain middle
			// background, marking which date the picker now edits.
			llFrom.setBackgroundResource(((MainActivity) context)
					.getThemeAttribute(R.attr.popup_cell_pressed));
			llTo.setBackgroundResource(((MainActivity) context)
					.getThemeAttribute(R.attr.popup_middle));
			
		}
	};
	
/**
 * Mirror of the from listener: selects the to date for editing and swaps the two row backgrounds.
 */
private View.OnClickListener mLlToListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(bFrom){
				bFrom = false;
			}
			llTo.setBackgroundResource(((MainActivity) context)
					.getThemeAttribute(R.attr.popup_cell_pressed));
			llFrom.setBackgroundResource(((MainActivity) context)
					.getThemeAttribute(R.attr.popup_middle));
		}
	};

}
