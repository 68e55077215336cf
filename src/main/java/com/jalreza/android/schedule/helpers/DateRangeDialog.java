/*
 * Shows a dialog with one date picker and two date slots, From and To, and hands the chosen pair
 * to a listener. Tapping the From button or label selects that slot and highlights its row, and
 * the To controls do the same for To; each later picker change rewrites the text and stored Date
 * of the selected slot only. Both slots start at the current moment when the dialog is built. The
 * caller must call setPositiveButton for the listener to get the dates, and setNegativeButton to
 * add a cancel button.
 */
package com.jalreza.android.schedule.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.jalreza.android.schedulelib.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateRangeDialog extends AlertDialog {
    private View dateDialogView;
    private LinearLayout llFrom;
    private LinearLayout llTo;
    private Button tvFrom;
    private Button tvTo;
    private Button tvFromLabel;
    private Button tvToLabel;

    /**
     * Chooses which slot the picker writes to: true for From, false for To. It starts true, so
     * picker changes go to From until a To control is tapped.
     */
    private boolean bFrom = true;
    private Context context;
    private DateRangeDialogListener dateListener;

    /**
     * These start as the current time, hour and minutes included, when buildDialog runs. After a
     * picker change the changed one holds midnight of the picked day in local time.
     */
    private Date fromValue;
    private Date toValue;

    /**
     * Short month names indexed by Calendar.MONTH, with 0 for the first month. The resource array
     * needs at least 12 entries, or building a label runs past its end.
     */
    final String[] months;

    /**
     * Shared by the From value button and the From label, so either one selects the From slot.
     */
    private View.OnClickListener mLlFromListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (!bFrom)
                bFrom = true;
            llFrom.setBackgroundResource(R.drawable.bar_cat_checked);
            llTo.setBackgroundResource(R.drawable.bar_cat_unchecked);
        }
    };

    private View.OnClickListener mLlToListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (bFrom)
                bFrom = false;
            llTo.setBackgroundResource(R.drawable.bar_cat_checked);
            llFrom.setBackgroundResource(R.drawable.bar_cat_unchecked);
        }
    };

    /**
     * Month names are loaded before buildDialog because buildDialog uses them to label both
     * buttons.
     */
    public DateRangeDialog(Context context, DateRangeDialogListener dateListener) {
        super(context, R.style.Theme_Dialog_Translucent);

        this.context = context;
        this.dateListener = dateListener;

        Resources res = context.getResources();
        months = res.getStringArray(R.array.month_names_short);

        buildDialog();
    }

    private void buildDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dateDialogView = inflater.inflate(R.layout.date_range_dialog, null);

        Calendar calendar = Calendar.getInstance();
        fromValue = calendar.getTime();
        toValue = calendar.getTime();

        int month_of_year = calendar.get(Calendar.MONTH);
        int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        // The label is month name, space, day, comma, year and a trailing space. For example,
        // month index 2 and day 5 give months[2] + " 5, " + year + " ".
        StringBuilder date = new StringBuilder().append(months[month_of_year]).append(" ").append(day_of_month).append(", ").append(year).append(" ");

        tvFrom = (Button) dateDialogView.findViewById(R.id.tvDateRangeDialogFrom);
        tvFrom.setText(date);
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

        DatePicker dpDateRangePicker = (DatePicker) dateDialogView.findViewById(R.id.dpDateRangePicker);
        // Seeds the picker with today's date. The listener fires only on later changes, so the
        // values set above stay until the user moves the picker.
        dpDateRangePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // A fresh calendar built from the picked fields makes the stored Date midnight of
                // that day, dropping the time of day captured at build time.
                GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                StringBuilder date = new StringBuilder().append(months[monthOfYear]).append(" ").append(dayOfMonth).append(", ").append(year).append(" ");
                if (bFrom) {
                    tvFrom.setText(date);
                    fromValue = calendar.getTime();
                } else {
                    tvTo.setText(date);
                    toValue = calendar.getTime();
                }
            }
        });

        setTitle(context.getString(R.string.dlg_pick_date_range));
        setView(dateDialogView);
    }

    /**
     * Adds the positive button; without this call the listener is never called. It passes
     * fromValue and toValue as they are, with no check that From comes before To.
     */
    public void setPositiveButton() {
        super.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.settings_set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dateListener.onClick(fromValue, toValue);
            }
        });
    }

    /**
     * Adds a cancel button that only dismisses the dialog, without calling the listener.
     */
    public void setNegativeButton() {
        super.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.settings_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DateRangeDialog.this.dismiss();
            }
        });
    }

    /**
     * Callback that receives the two chosen dates when the positive button is pressed.
     */
    public interface DateRangeDialogListener {
        public void onClick(Date fromDate, Date toDate);
    }
}
