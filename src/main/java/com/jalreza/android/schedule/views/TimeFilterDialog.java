package com.jalreza.android.schedule.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedulelib.R;

/**
 * Tablet charts filter: the chart kind (pie or bar) and the period (day, week, month or custom,
 * in ChartsView's coverage order 0..3). Set hands both to the listener.
 */
public class TimeFilterDialog extends AlertDialog {

	private static final int[] COVERAGE_CAPTIONS = new int[] {
		R.string.settings_charts_day, R.string.settings_charts_week, R.string.settings_charts_month, R.string.custom
	};

	private TimeFilterDialogListener mListener;
	private final RadioGroup rgKind;
	private final RadioGroup rgCoverage;

	/**
	 * The second argument is not read: the only caller passes false and nothing tells what true
	 * would change.
	 */
	public TimeFilterDialog(MainActivity activity, boolean unused, boolean pieEnabled, int coverage) {
		super(activity);
		setTitle(R.string.settings_charts_coverage);

		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);

		rgKind = new RadioGroup(activity);
		rgKind.setOrientation(LinearLayout.HORIZONTAL);
		addChoice(rgKind, 0, activity.getString(R.string.menu_pie_chart), pieEnabled);
		addChoice(rgKind, 1, activity.getString(R.string.menu_bar_chart), !pieEnabled);
		content.addView(rgKind);

		rgCoverage = new RadioGroup(activity);
		for (int i = 0; i < COVERAGE_CAPTIONS.length; i++) {
			addChoice(rgCoverage, i, activity.getString(COVERAGE_CAPTIONS[i]), i == coverage);
		}
		content.addView(rgCoverage);
		setView(content);

		setButton(BUTTON_POSITIVE, activity.getString(R.string.settings_set), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null && rgCoverage.getCheckedRadioButtonId() != -1) {
					mListener.onClick(rgCoverage.getCheckedRadioButtonId(), rgKind.getCheckedRadioButtonId() == 0);
				}
			}
		});
		setButton(BUTTON_NEGATIVE, activity.getString(R.string.settings_cancel), (DialogInterface.OnClickListener) null);
	}

	/**
	 * The button's id is its index, which is what the listener receives.
	 */
	private static void addChoice(RadioGroup group, int id, String caption, boolean checked) {
		RadioButton button = new RadioButton(group.getContext());
		button.setId(id);
		button.setText(caption);
		group.addView(button);
		if (checked) {
			group.check(id);
		}
	}

	public void setDialogResult(TimeFilterDialogListener listener) {
		mListener = listener;
	}

	public interface TimeFilterDialogListener {
		/**
		 * filterMode: 0 day, 1 week, 2 month, 3 custom. enabled: pie (true) or bar (false).
		 */
		void onClick(int filterMode, boolean enabled);
	}
}
