/*
 * Shows a month calendar in an AlertDialog so the user can pick one date and pass it to a
 * CalendarDialogListener. The dialog is the widget's cell listener: touching a cell of the shown
 * month records year, month and day. The positive button added by setPositiveButton then reports
 * that date. A touch listener saves raw coordinates that the widget's click listener hands to
 * goToDayTask. The previous and next buttons page the widget's month and refresh the header text.
 */
package com.jalreza.android.schedule.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.views.calendar.CalendarWidget;
import com.jalreza.android.schedule.views.calendar.Cell;
import com.jalreza.android.schedule.views.calendar.MonthConstants;
import com.jalreza.android.schedulelib.R;

import java.util.GregorianCalendar;

public class CalendarDialog extends AlertDialog implements CalendarWidget.OnCellTouchListener {

	private MainActivity mActivity;

	private View calendarDialogView;

	private CalendarWidget calendarWidget;

	/**
	 * Last touch position in widget pixels; written on touch and read by the click that follows.
	 */
	private int xEvent;

	private int yEvent;

	/**
	 * year and month start from the constructor and are replaced by the widget's values when a
	 * cell is touched.
	 */
	private int year;

	private int month;

	/**
	 * Stays null until a cell is chosen; the positive button checks it.
	 */
	private Integer day = null;

	/**
	 * Remembered so that onFocus can toggle the old cell off.
	 */
	private Cell prevFocusedCell = null;

	private final CalendarDialogListener calendarListener;

	public CalendarDialog(MainActivity activity, int year, int month, CalendarDialogListener calendarListener) {
		super(activity);
		this.mActivity = activity;

		this.year = year;
		this.month = month;
		this.calendarListener = calendarListener;

		buildDialog();
	}

	/**
	 * Construction of dialog view.
	 */
	private void buildDialog() {
		LayoutInflater lf = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		calendarDialogView = lf.inflate(MainActivity.getLayoutID(R.layout.calendar_dialog, R.layout.tablet_calendar_dialog), null);

		calendarWidget = (CalendarWidget) calendarDialogView.findViewById(R.id.cwCalDialogCalendar);

		calendarWidget.setOnCellTouchListener(this);
		calendarWidget.setIsMultipleSelectMode(false);
		calendarWidget.setDbWork(mActivity.getDB());

		// Returns false so the event is not consumed and the widget can still handle it, including
		// the click below.
		calendarWidget.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				xEvent = (int) event.getX();
				yEvent = (int) event.getY();
				return false;
			}
		});

		calendarWidget.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				calendarWidget.goToDayTask(xEvent, yEvent);
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (MainActivity.is_large_screen) {
			ViewGroup.LayoutParams lp = calendarWidget.getLayoutParams();
			// Changes the existing params in place to a fixed 400-pixel height, which applies at
			// the next layout.
			lp.height = 400;
		}

		// Must run before updateYearMonth, because the header reads its year and month back from
		// the widget.
		calendarWidget.setYearAndMonth(year, month);
		updateYearMonth();

		View prev = calendarDialogView.findViewById(R.id.llCalendarDialogPrevBtn);
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				calendarWidget.previousMonth();
				updateYearMonth();
			}
		});

		View next = calendarDialogView.findViewById(R.id.llCalendarDialogNextBtn);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				calendarWidget.nextMonth();
				updateYearMonth();
			}
		});

		setView(calendarDialogView);
	}

	public void setPositiveButton() {

		// Calls the listener only once a day has been chosen; GregorianCalendar counts months from
		// 0, and the month is passed to it unchanged.
		super.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.settings_set), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (day != null) {
					calendarListener.onClick(new GregorianCalendar(year, month, day));
					dismiss();
				}
			}
		});

	}

	public void setNegativeButton() {

		super.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.settings_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
	}

	/**
	 * Update Year and Month indicator.
	 */
	private void updateYearMonth() {
		TextView monthYear = (TextView) calendarDialogView.findViewById(R.id.tvCalendarDialogMonthYear);
		monthYear.setText(MonthConstants.getMonthName(mActivity, calendarWidget.getMonth()) + ", " + calendarWidget.getYear());
	}

	@Override
	public void onTouch(Cell cell) {
		// Touches on GrayCell cells are ignored and keep the earlier choice.
		if (!(cell instanceof CalendarWidget.GrayCell)) {

			// Clears all 31 check flags before selecting, so only the touched cell shows as
			// checked.
			calendarWidget.setCheckedCells(new boolean[31]);
			calendarWidget.selectCell(cell);
			calendarWidget.invalidate();

			// Read from the widget because the user may have paged to another month since the
			// dialog opened.
			year = calendarWidget.getYear();
			month = calendarWidget.getMonth();
			day = cell.getDayOfMonth();
		}
	}

	public interface CalendarDialogListener {
		public void onClick(GregorianCalendar selectedDate);
	}

	@Override
	public void onFocus(Cell cell) {
		if (prevFocusedCell != null) {
			prevFocusedCell.toggleFocused();
		}
		prevFocusedCell = cell;
		cell.toggleFocused();
		calendarWidget.invalidate();
	}

	public void updateLayout() {

	}
}
