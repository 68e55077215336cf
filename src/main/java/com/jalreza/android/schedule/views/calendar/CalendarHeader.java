package com.jalreza.android.schedule.views.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.jalreza.android.schedule.data.Settings;

import java.util.Calendar;

/**
 * The row of short weekday names above the month grid of the calendar widget. It is drawn
 * straight into a bitmap's canvas without measure or layout, so it sizes itself from the canvas.
 * The first column is the week start day from the settings, as in CalendarWidget.
 */
public class CalendarHeader extends View {

	private int weekStartDay = Calendar.SUNDAY;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CalendarHeader(Context context) {
		super(context);
		Settings settings = Settings.getInstance(context);
		if (settings.containsKey("week_start_day")) {
			weekStartDay = (Integer) settings.dict.get("week_start_day");
		}
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = canvas.getWidth() / 7f;
		float height = canvas.getHeight();
		mPaint.setTextSize(height * 0.5f);
		// Text baseline placed so the letters sit in the middle of the row.
		float baseline = height / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
		for (int i = 0; i < 7; i++) {
			// Calendar.SUNDAY is 1, and shortDays starts with Sunday at index 0.
			int day = (weekStartDay - 1 + i) % 7;
			canvas.drawText(DayOfWeekConstants.getDayName(getContext(), day), cellWidth * i + cellWidth / 2, baseline, mPaint);
		}
	}
}
