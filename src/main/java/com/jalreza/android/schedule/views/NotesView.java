/*
 * Shows a full-screen editor for the notes of one CalendarEvent passed in through the bundle, and
 * puts it in the activity's middle layout. The constructor swaps in the layout and keeps the
 * incoming bundle in savedState. It then reads the event and wires the editor, the keyboard and
 * the save button; on large screens it also sets up the top panel. Saving writes the text onto the
 * event object itself and returns to the previous view, and onGone hides the keyboard again.
 */
package com.jalreza.android.schedule.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedulelib.R;

import java.util.HashMap;

public class NotesView extends MiddleViewTemplate {
	private CalendarEvent eventToEdit;
	private EditText edt;
	
	@Override
	public void handleBackBtn() {
		showPreviousView();
	}
	
	@SuppressWarnings("unchecked")
	public NotesView(MainActivity mActivity, HashMap<String, Object> bundle) {
		super(mActivity, 10, -1);
		
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Clearing the middle layout first leaves the inflated notes layout as its only child,
		// filling it in both directions.
		mActivity.getLayoutMiddle().removeAllViews();
		mActivity.getLayoutMiddle().addView(
				inflater.inflate(MainActivity.getLayoutID(R.layout.content_tasks_notes, R.layout.tablet_content_tasks_notes), null), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// save data for returning on this screen from another one
		savedState = new HashMap(2);
		// The previous bundle is kept so that saveTextAndGoBack can add its unsaved-data flag to
		// that same map on tablets.
		savedState.put("PREVIOUS_BUNDLE", bundle);
		savedState.put("GLOBAL_KEY_VIEW_ID", screen);

		// read parameters from bundle
		readBundle(bundle);

		// initialize screen elements
		setupScreen();
		
		if (MainActivity.is_large_screen) {
			layoutTopPanel();
			setupTopPanel();
		}
	}

	public void readBundle(HashMap<String, Object> bundle) {
		// The event must be present and non-null, because setupScreen reads its notes right away.
		eventToEdit = (CalendarEvent) bundle.get("TASKS_EDIT_KEY_EVENT");		
	}

	private void setupScreen() {
		View btnSave = mActivity.getLayoutMiddle().findViewById(R.id.taskNotesTvSave);
		edt = (EditText) mActivity.getLayoutMiddle().findViewById(R.id.taskNotesEdt);
		// This relies on readBundle having run first, which the constructor's call order ensures.
		edt.setText(eventToEdit.getNotes());
		edt.requestFocus();
		InputMethodManager imm = (InputMethodManager)mActivity.
			      getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is forced open here, and onGone closes it through the editor's window
			// token.
			imm.showSoftInput(edt, InputMethodManager.SHOW_FORCED); 
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTextAndGoBack();
			}
		});
	}
	
	public void saveTextAndGoBack() {
		// The text is set on the shared event object in place; this method does not write to any
		// store.
		eventToEdit.setNotes(edt.getText().toString());
		// on tablet mark that information hasn't saved to database yet !
		if (MainActivity.is_large_screen) {
			HashMap previousBundle = (HashMap) savedState.get("PREVIOUS_BUNDLE");
			previousBundle.put("TASKS_EDIT_KEY_HAS_NOT_SAVED_DATA", true);
		}
		showPreviousView();
	}
	
	private void setupTopPanel() {
		topPanelLabel.setVisibility(View.VISIBLE);
		topPanelLabel.setText(R.string.Notes);

		// add checkmark at right side
		topPanelButtonRight.setImageResource(mActivity
				.getThemeAttribute(R.attr.btn_topbar_checkmark));
		// On large screens both this checkmark and the save button call the same save-and-return
		// path.
		topPanelButtonRight.setVisibility(View.VISIBLE);
		topPanelButtonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTextAndGoBack();
			}
		});

		// hide the in-layout save button and caption, the top panel replaces them
		mActivity.getLayoutMiddle().findViewById(R.id.taskNotesTvSave)
				.setVisibility(View.GONE);

		mActivity.getLayoutMiddle()
				.findViewById(R.id.taskNotesTvGlobalCaption)
				.setVisibility(View.GONE);
	}
	
	@Override
	public void onGone() {
		InputMethodManager imm = (InputMethodManager)mActivity.
			      getSystemService(Context.INPUT_METHOD_SERVICE);
		// edt is only assigned in setupScreen, so this needs the constructor to have finished.
		imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
	}
}
