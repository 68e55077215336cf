/*
 * Shows the user's tasks in the activity's middle area, either as a month grid drawn by
 * CalendarWidget (mode 0) or as a grouped list backed by TasksExpandableAdapter (mode 1). It also
 * provides a bottom panel of bulk task actions that is visible only while editing and, on large
 * screens, a top panel of buttons. The constructor inflates the layouts and then calls setupData,
 * which looks up the views and creates the widget and adapter that every later method relies on.
 * After that, the constructor restores the saved state or a day selection from the incoming
 * bundle. In multiple-select mode the view acts as a day picker: the checked days are written back
 * into the caller's bundle, which is kept in savedState under PREVIOUS_BUNDLE. Bulk actions write
 * through DbWork, some of them inside an AsyncTask, and each then reloads the widget and notifies
 * the adapter.
 */
package com.jalreza.android.schedule.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedule.data.CompositeCalendarEvent;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.helpers.CalendarDialog;
import com.jalreza.android.schedule.helpers.TabletAlertDialog;
import com.jalreza.android.schedule.views.calendar.CalendarWidget;
import com.jalreza.android.schedule.views.calendar.Cell;
import com.jalreza.android.schedule.views.calendar.MonthConstants;
import com.jalreza.android.schedule.views.settings.SettingsMainView;
import com.jalreza.android.schedulelib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Registered as the widget's OnCellTouchListener in setupData, so taps on day cells arrive in
 * onTouch and focus changes arrive in onFocus.
 */
public class CalendarView extends MiddleViewTemplate implements CalendarWidget.OnCellTouchListener {

    /**
     * Container that openNextMonth slides in and out. setupData enables its drawing and animation
     * caches each time the layout is inflated.
     */
    private LinearLayout linearLayoutAnimContent; 
    
    /**
     * Static, so it is shared by every instance. updateLayout holds it true only while it rebuilds
     * the layout, and the constructor resets it to false.
     */
    public static boolean bAfterRotate = false;
    
	/**
	 * Index 0 is the month-grid container and index 1 is the list view. Exactly one of them is
	 * visible, chosen by mode. The array is rebuilt on every setupData call because the middle
	 * layout is re-inflated.
	 */
	private View []layouts;    
	
    /**
     * The same object as layouts[1], cast to ListView. The prev and next buttons and the month
     * animation scroll it back to the top.
     */
    public ListView lv;    
    
    private CalendarWidget calendar;
    
    /**
     * The mode that is pending from the top-panel toggle or the appearance prompt, 0 for the grid
     * and 1 for the list. Both of those paths share it, and each resets it from mode before use.
     */
    protected int modeFromPrompt; // for prompt
    
    //state
    private int xEvent, yEvent; //touch coords
    /**
     * Created anew on every setupData call and shared by the list view and the widget, so both
     * read the same task data.
     */
    private TasksExpandableAdapter mAdapter;    
    
    /**
     * The first half of the month slide accelerates out and the second half decelerates in.
     */
    private Interpolator decelerate = new DecelerateInterpolator();
    private Interpolator accelerate = new AccelerateInterpolator();
    
    /**
     * Handed to the activity in setupGestureListeners and cleared from it in onGone. Horizontal
     * flings on the middle area change the month.
     */
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    
    /**
     * Created only in multiple-select mode and null otherwise. It is bound to the phone Save
     * button in setupData and to the tablet checkmark in setupTopPanel.
     */
    private View.OnClickListener saveBtnListener;
    
    /**
     * Date picker for Cut. The day the user picks becomes the target day for moveTasks.
     */
    private CalendarDialog calendarDialog;    
    /**
     * Kept in step with the adapter's editing flag and with the bottom panel's visibility. Change
     * it only through setIsEditMode so the three stay consistent.
     */
    private boolean isEditing;

    /**
     * Cell that currently has focus, so onFocus can turn its focus off when another cell gains
     * focus.
     */
    private Cell prevFocusedCell = null;

    /**
     * The {year, month} pair recorded when the list is entered. It stays null until the first
     * switch to mode 1 and is never reset afterwards.
     */
    private int[] yearMonthBeforeListView;
    /**
     * Four ints, allocated in the constructor before setMode can write to it. Entering the list
     * and goToToday in list mode both store the displayed {year, month} twice, in slots 0–1 and
     * 2–3.
     */
    private int[] yearMonthScrollBound;  
    
    /**
     * Cut, Copy, Paste and Remove icons from the bottom panel, all sharing
     * mBottomPanelClickListener.
     */
    private View[] bottomPanelItems;
    
    /**
     * Set only from the constructor's bundle. Whether the CALENDAR_KEY_IS_MULTIPLE_MODE key is
     * present decides it; its value does not. It must be set before setupData, which reads it.
     */
    public boolean isMultipleSelectMode;
    /**
     * One checked flag per day of the month, indexed from 0. It is carried across month changes,
     * so the same day numbers stay checked in the new month.
     */
    boolean [] selection;
    
    /**
     * Cut, Copy and Paste first pass checkRestriction and then require a non-empty marked list, or
     * else show the no-items notice. Remove skips both checks because removeMarkedTasks makes its
     * own.
     */
    View.OnClickListener mBottomPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
             int itemID = v.getId();

            if (itemID == R.id.botPanelIconCut) {
            	FlurryAgent.onEvent("TASK PANEL CUT");
                if (checkRestriction(R.id.botPanelIconCut)) {
                    ArrayList<? extends Object> markedTasks;
                    // In composite mode the marked items are CompositeCalendarEvent planned/actual
                    // pairs; otherwise they are plain CalendarEvent objects.
                    if (mAdapter.isCompositeMode()) {markedTasks = mAdapter.getCompositeCheckedEvents();
                    } else markedTasks = mAdapter.getCheckedEvents();

                    if (markedTasks != null && markedTasks.size() != 0) {
                        // The clipboard must be filled before moveTasks runs. moveTasks deletes
                        // the originals first and then pastes from this in-memory list.
                        copyMarkedTasks();
                        
                        // The picker opens on the month the widget is showing. Choosing a day
                        // moves the marked tasks there.
                        calendarDialog = new CalendarDialog(mActivity, 
                                calendar.getYear(), calendar.getMonth(), new CalendarDialog.CalendarDialogListener() {
                            @Override
                            public void onClick(GregorianCalendar gCalendar) {
                                moveTasks(gCalendar);
                            }
                        });
                        calendarDialog.setPositiveButton();
                        calendarDialog.setNegativeButton();

                        // Closing the picker without choosing leaves the tasks in place. Only the
                        // clipboard has changed.
                        calendarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {}
                        });
                        
                        calendarDialog.show();
                    } else {
                        showNoItemsDialog();
                    }
                }
            }

            else if (itemID == R.id.botPanelIconCopy) {
            	FlurryAgent.onEvent("TASK PANEL COPY");
                if (checkRestriction(R.id.botPanelIconCopy)) {
                    ArrayList<? extends Object> markedTasks;
                    if (mAdapter.isCompositeMode()) {markedTasks = mAdapter.getCompositeCheckedEvents();
                    } else markedTasks = mAdapter.getCheckedEvents();

                    if (markedTasks != null && markedTasks.size() != 0) {
                        // Copy pastes duplicates onto the date in gCal, not onto a date the user
                        // picks.
                        copyMarkedTasks();

                        duplicateTasks();
                    } else {
                        showNoItemsDialog();
                    }
                }
            }

            else if (itemID == R.id.botPanelIconPaste) {
            	FlurryAgent.onEvent("TASK PANEL PASTE");
                if (checkRestriction(R.id.botPanelIconPaste)) {
                    ArrayList<? extends Object> markedTasks;
                    if (mAdapter.isCompositeMode()) {markedTasks = mAdapter.getCompositeCheckedEvents();
                    } else markedTasks = mAdapter.getCheckedEvents();

                    if (markedTasks != null && markedTasks.size() != 0) {
                        // Paste opens a category chooser for the marked tasks and assigns the
                        // chosen category to them. It does not insert copies.
                        showCategoriesSelection(markedTasks);
                    } else {
                        showNoItemsDialog();
                    }
                }
            }

            else if (itemID == R.id.botPanelIconRemove) {
            	FlurryAgent.onEvent("TASK PANEL REMOVE");
                // Remove is not subject to the Pro restriction.
                removeMarkedTasks();
            }
        }
    };

    /**
     * Holds the date and time at which this view was constructed. duplicateTasks uses it as the
     * target date, and no shown code changes it.
     */
    private GregorianCalendar gCal = new GregorianCalendar();
    
    public CalendarView(MainActivity mActivity, HashMap<String, Object> bundle) {
        super(mActivity, 3, 0);
        // Registers itself as the activity's middle view before replacing the middle and bottom
        // content.
        mActivity.setMiddleView(this);
        bAfterRotate = false;
        isEditing = false;
        
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // INFLATE MIDDLE
        mActivity.getLayoutMiddle().removeAllViews();
        mActivity.getLayoutMiddle().addView(
                inflater.inflate(MainActivity.getLayoutID(R.layout.content_calendar,
                        R.layout.tablet_content_calendar), null), 0, 
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // INFLATE BOTTOM
        View bottom = inflater.inflate(MainActivity.getLayoutID(R.layout.bottom_panel_calendar,
                R.layout.tablet_bottom_panel_calendar), null);
        // On phones the bottom-panel background is tiled: repeated horizontally and mirrored
        // vertically. On large screens the activity supplies the background.
        if (!MainActivity.is_large_screen) {
            BitmapDrawable bd = (BitmapDrawable)mActivity.getResources().getDrawable(R.drawable.bottom_menu_background_9);
            bd.setTileModeX(Shader.TileMode.REPEAT);
            bd.setTileModeY(Shader.TileMode.MIRROR);
            //noinspection deprecation
            bottom.setBackgroundDrawable(bd);
        } else {
            mActivity.updateBotPanelBackground(bottom);
        }
        mActivity.getLayoutBottom().addView(bottom, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Must run after the bottom layout has been added; otherwise findViewById returns null for
        // the icons. It also hides the panel until edit mode is turned on.
        setupBottomPanel();
        // Must be decided before setupData, because setupData uses it to show the Save button and
        // to configure the widget.
        isMultipleSelectMode = bundle != null && bundle.containsKey("CALENDAR_KEY_IS_MULTIPLE_MODE");
        if (MainActivity.is_large_screen) {
            // Top-panel buttons exist only on large screens. setupTopPanel reads mode here, before
            // this constructor resets mode to 0.
            layoutTopPanel();
            setupTopPanel();
        }
        // Loads the widget's month from CALENDAR_KEY_YEAR and CALENDAR_KEY_MONTH in the bundle,
        // unless a stored current_date setting overrides it.
        setupData(bundle);
        yearMonthScrollBound = new int[4];
        // Starts outside edit mode: the adapter's editing flag is cleared and the bottom panel is
        // hidden.
        setIsEditMode(isEditing);
        // The default is the grid. restoreState may replace it with GLOBAL_KEY_MODE from the
        // bundle before setMode applies it.
        mode = 0;
        if (isMultipleSelectMode) {
            mActivity.updateHeadersText(getHeadersCaptions());
            // Uses the boolean array passed in by the caller when there is one, or 31 unchecked
            // days when there is not.
            this.selection = readSelection(bundle);
            // saveState runs before PREVIOUS_BUNDLE is stored, so its selection write finds no
            // bundle here and the resulting exception is swallowed.
            saveState();
            // The caller's bundle is kept so that Save and Back can write the result into it, or
            // clear the marker key, before showPreviousView.
            this.savedState.put("PREVIOUS_BUNDLE", bundle);
            updateCellsSelection(selection);
        } else if (bundle != null) restoreState(bundle);
        // Applies the view visibility for the final mode. If that mode is the list, it also
        // records the displayed month in yearMonthBeforeListView.
        setMode(mode);
    }

    /**
     * Rebuilds the layout after a configuration change. setupData replaces calendar and mAdapter,
     * so the adapter data, the widget's plashkes, the month and the selection are all read from
     * the old objects first and copied onto the new ones afterwards.
     */
    public void updateLayout() {
        bAfterRotate = true;    

        if (isMultipleSelectMode) {
            // Takes the checks drawn on the old widget. A null result keeps the previously stored
            // selection.
            boolean[] newSel = this.calendar.getCheckedCells();
            if (newSel != null) selection = newSel;
        }

        // These references come from the old adapter and are handed to the new one below, so the
        // list does not have to reload from the database.
        Vector<String> names = mAdapter.getGroups();
        Vector<Vector<? extends Object>> events = mAdapter.getChildItems();       

        int year = calendar.getYear();
        int month = calendar.getMonth();
        
        // Year and month are chosen in this order: in list mode the month saved on entering it,
        // then the multiple-select month from savedState when TASKS_EDIT_KEY_YEAR and
        // TASKS_EDIT_KEY_MONTH are stored there, then the widget's current month.
        if (mode == 1 && this.yearMonthBeforeListView != null) {
            year = this.yearMonthBeforeListView[0];
            month = this.yearMonthBeforeListView[1];    
        } else if (isMultipleSelectMode && savedState.containsKey("TASKS_EDIT_KEY_YEAR")
                && savedState.containsKey("TASKS_EDIT_KEY_MONTH")) {
            year = (Integer)savedState.get("TASKS_EDIT_KEY_YEAR");
            month = (Integer)savedState.get("TASKS_EDIT_KEY_MONTH");
        }
        // Per-cell data held by the old widget, copied to the new widget so it shows the same
        // content.
        int [][][] plashkes = calendar.getPlashkes();
        
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // inflate middle
        mActivity.getLayoutMiddle().removeAllViews();
        mActivity.getLayoutMiddle().addView(
                    inflater.inflate(MainActivity.getLayoutID(R.layout.content_calendar,
                            R.layout.tablet_content_calendar), null), 0, 
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        // A null bundle means only the stored current_date setting can set the month here. The
        // explicit setYearAndMonth call below overrides it anyway.
        setupData(null);

        mAdapter.setData(names, events, 0, MainActivity.is_large_screen);
        mAdapter.notifyDataSetChanged();
            
        calendar.setPlashkes(plashkes); 
        calendar.setYearAndMonth(year, month, true);

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);  
        // In portrait the grid is made as tall as the screen is wide, minus 80 px. For example, a
        // width of 720 gives a height of 640. In landscape, large screens fill the parent and
        // phones keep the height from the layout.
        if (MainActivity.is_large_screen) {
        	if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
        		calendar.getLayoutParams().height = metrics.widthPixels - 80;
        	else calendar.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
        }
        else if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
        	calendar.getLayoutParams().height = metrics.widthPixels - 80;
        
        // Visibility is set directly instead of through setMode, so yearMonthBeforeListView is not
        // overwritten and edit mode is not reset.
        layouts[0].setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        layouts[1].setVisibility(mode == 0 ? View.GONE : View.VISIBLE);    

        if (MainActivity.is_large_screen) {
        	mActivity.getLayoutMiddle().findViewById(R.id.scrollCalendar).setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
            layoutTopPanel();
            setupTopPanel();
        }

        // Cleared before updateYearMonth, so the rest of the app sees the rebuild as finished.
        bAfterRotate = false;
        updateYearMonth();

        // Re-applies the checks to the new widget after a 200 ms delay.
        if (isMultipleSelectMode) updateCellsSelection(selection);
    }

    /**
     * Returns null in multiple-select mode. Otherwise it returns the month and list captions, in
     * that order.
     */
    @Override
    protected int[] getHeadersCaptions() {
        if (isMultipleSelectMode) return null;
        else {
            return new int []{R.string.tab_month, R.string.tab_list};
        }
    }

    @Override
    public void handleBackBtn() {
        if (isMultipleSelectMode) {
            // Back discards the picked days. Removing the marker key means the caller's bundle no
            // longer carries the flag that the constructor uses to enter multiple-select mode.
            HashMap<String, Object> prevBundle = (HashMap<String, Object>) savedState.get("PREVIOUS_BUNDLE");
            prevBundle.remove("CALENDAR_KEY_IS_MULTIPLE_MODE");
            showPreviousView();
        } else {
            mActivity.showQuitDialog();
        }
    }

    @Override
    public void handleGoToTaskMenuItem() {
        // Outside multiple-select mode, this menu item jumps to the current month instead of
        // running the template's action.
        if (isMultipleSelectMode) {
            super.handleGoToTaskMenuItem();
        } else {
            goToToday();
        }
    }

    /**
     * Mode 0 is the month grid and mode 1 is the list. Entering the list stores the displayed year
     * and month, and returning to the grid restores them. The stored pair is kept afterwards and
     * also wins in updateLayout while the list is shown.
     */
    @Override
    protected void setMode(int mode) {
        super.setMode(mode);
        layouts[0].setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        layouts[1].setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        if (MainActivity.is_large_screen) {
        	mActivity.getLayoutMiddle().findViewById(R.id.scrollCalendar).setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
            // On large screens the edit button is shown only in list mode, because editing applies
            // to list rows.
            topPanelButtonRight.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        }

        if (mode == 0) {
        	// Returns the grid to the month that was showing when the list was entered, if the
        	// list has ever been entered.
        	if (this.yearMonthBeforeListView != null) {
        		calendar.setYearAndMonth(
                        this.yearMonthBeforeListView[0], yearMonthBeforeListView[1]);
        	}

        	// Leaving the list always ends edit mode, which also hides the bottom panel.
        	setIsEditMode(false);

            mActivity.invalidateOptionsMenu();
        } else {
            // save current year and month
            this.yearMonthScrollBound[0] = calendar.getYear();
            this.yearMonthScrollBound[1] = calendar.getMonth();
            this.yearMonthScrollBound[2] = calendar.getYear();
            this.yearMonthScrollBound[3] = calendar.getMonth();

            this.yearMonthBeforeListView = new int[2];
            this.yearMonthBeforeListView[0] = calendar.getYear();
            this.yearMonthBeforeListView[1] = calendar.getMonth();

            mActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public void saveState() {
        // Creates the template's savedState map if needed. Later calls only overwrite its keys, so
        // PREVIOUS_BUNDLE survives.
        if (savedState == null) savedState = new HashMap<String, Object>(2);
        savedState.put("GLOBAL_KEY_VIEW_ID", screen);
        savedState.put("GLOBAL_KEY_MODE", mode);
        savedState.put("CALENDAR_KEY_YEAR", calendar.getYear());
        savedState.put("CALENDAR_KEY_MONTH", calendar.getMonth());
        // In multiple-select mode, the current checks are also written into the caller's bundle.
        // Any exception, such as a missing PREVIOUS_BUNDLE, is ignored so that saving still
        // completes.
        if (isMultipleSelectMode) {
            try {
                boolean[] selected = calendar.getCheckedCells();
                saveSelection((HashMap<String, Object>) savedState.get("PREVIOUS_BUNDLE"), selected);
            } catch (Exception e) {}
        }
    }

    public void restoreState(HashMap<String, Object> bundle) {
        this.screen = (Integer)bundle.get("GLOBAL_KEY_VIEW_ID");
        this.mode = (Integer)bundle.get("GLOBAL_KEY_MODE");
        int year = (Integer)bundle.get("CALENDAR_KEY_YEAR");
        int month = (Integer)bundle.get("CALENDAR_KEY_MONTH");
        // Only the month is restored from the bundle. updateYearMonth then refreshes the labels
        // and the go-to-today control.
        calendar.setYearAndMonth(year, month);
        updateYearMonth();
    }

    /**
     * Returns the array stored under the marker key when the value is an array; otherwise it
     * returns 31 false flags, one for each possible day of a month. A null map also gives the
     * default array.
     */
    private boolean [] readSelection(HashMap<String, Object> map) {
        if (map != null && map.containsKey("CALENDAR_KEY_IS_MULTIPLE_MODE")) {
            Object obj = map.get("CALENDAR_KEY_IS_MULTIPLE_MODE");
            if (obj != null && obj.getClass().isArray()) return (boolean[])obj;
        }
        return new boolean[31];
    }

    private void saveSelection(HashMap<String, Object> map, boolean [] selection) {
        // The selection is stored under the same key that marks multiple-select mode, so the key
        // stays present while it carries the result.
        map.put("CALENDAR_KEY_IS_MULTIPLE_MODE", selection);
    }

    /**
     * Removes this view's top and bottom panels and detaches its touch and gesture handling from
     * the middle area, so swipes stop reaching this view once it is hidden.
     */
    @Override
    public void onGone() {
        if (MainActivity.is_large_screen) {
            mActivity.getLayoutTop().removeAllViews();
        }

        mActivity.getLayoutBottom().removeAllViews();
        ViewGroup vgMiddle = mActivity.getLayoutMiddle();
        vgMiddle.setClickable(false);
        vgMiddle.setOnTouchListener(null);
        mActivity.setGestureDetector(null);
    }

    public void updateYearMonth() {
		TextView monthYear = (TextView)layouts[0].findViewById(R.id.monthYearTxt);
		// The label reads "<month name>, <year>", with the name taken from MonthConstants for the
		// widget's month.
		monthYear.setText(MonthConstants.getMonthName(mActivity, calendar.getMonth()) + ", " + calendar.getYear());

        if (MainActivity.is_large_screen) {
            topPanelLabel.setText(MonthConstants.getMonthName(mActivity, calendar.getMonth()) + ", " + calendar.getYear());
        }

		// Compares the displayed month with the real current month. On large screens the
		// go-to-today button is shown only when they differ; on phones the options menu is rebuilt
		// instead.
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		int month = gregorianCalendar.get(GregorianCalendar.MONTH);
		int year = gregorianCalendar.get(GregorianCalendar.YEAR);

        if (MainActivity.is_large_screen) {
            topPanelButtonRight2.setVisibility(month != calendar.getMonth() || year != calendar.getYear() ? View.VISIBLE : View.GONE);
        } else {
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Looks up the freshly inflated views, creates a new adapter and wires the list, the gestures,
     * the widget and the month buttons to them. It sets the month from the bundle and then lets a
     * stored current_date override it. It must run after the middle layout is inflated and before
     * any call that touches calendar, layouts, lv or mAdapter.
     */
    public void setupData(HashMap<String, Object> bundle) {

        linearLayoutAnimContent = (LinearLayout)mActivity.findViewById(R.id.llCalendarAnimContent);
        linearLayoutAnimContent.setDrawingCacheEnabled(true);
        linearLayoutAnimContent.setAnimationCacheEnabled(true);

        this.layouts = new View[2];
        this.layouts[0] = mActivity.getLayoutMiddle().findViewById(R.id.llCalenderMonth);
        this.layouts[1] = mActivity.getLayoutMiddle().findViewById(R.id.listViewCalendar);    

        lv = (ListView) this.layouts[1];
        mAdapter = new TasksExpandableAdapter(mActivity, lv);
        lv.setAdapter(mAdapter);    

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On large screens list items are CompositeCalendarEvent, and the start date is
                // taken from the planned half, or from the actual half when there is no planned
                // half. On phones items are CalendarEvent.
                Object event = mAdapter.getItem(position);
                Calendar c = new GregorianCalendar();

                if (MainActivity.is_large_screen) {
                    CompositeCalendarEvent composite = (CompositeCalendarEvent)event;
                    if (composite.planned != null) c.setTimeInMillis(composite.planned.getStartDate());
                    else c.setTimeInMillis(composite.actual.getStartDate());
                } else {
                    c.setTimeInMillis(((CalendarEvent)event).getStartDate());
                }

                try {
                	// Reads the header of the row's group. The second space-separated word must be
                	// a month name known to MonthConstants and the third a year number. If the
                	// parse fails, for example on a header of fewer than three words, the error is
                	// printed, the widget keeps its month, and the edit screen still opens.
                	int groupIndex = mAdapter.findGroupIndex(position);
                    
                    String[] parts = ((String) mAdapter.getItem(groupIndex)).split(" ");
                    
                    int month = MonthConstants.getMonthIndex(mActivity, parts[1]);
                    int year = Integer.parseInt(parts[2]);
                    
                    CalendarView.this.calendar.setYearAndMonth(year, month, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The edit screen always opens on the event's own start day, whether or not the
                // header parse succeeded.
                mActivity.showEditScreen(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), event);
            }    
        });

        setupGestureListeners();

        // The transparent selector and the zero cache colour hint stop the list from drawing a
        // highlight or a solid background behind rows.
        lv.setSelector(new ColorDrawable(0x00000000));
        lv.setCacheColorHint(0);

        if (isMultipleSelectMode) {
            // Save writes the checked days and the displayed year and month into the caller's
            // bundle, under CALENDAR_KEY_IS_MULTIPLE_MODE and the two _MULTIPLE_MODE_ keys, and
            // then returns to that view.
            this.saveBtnListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean [] selected = calendar.getCheckedCells();
                    saveSelection((HashMap<String, Object>)savedState.get("PREVIOUS_BUNDLE"), selected);
                    HashMap<String, Object> bundle = (HashMap<String, Object>)savedState.get("PREVIOUS_BUNDLE");
                    bundle.put("CALENDAR_KEY_MULTIPLE_MODE_YEAR", calendar.getYear());
                    bundle.put("CALENDAR_KEY_MULTIPLE_MODE_MONTH", calendar.getMonth());
                    showPreviousView();
                }
            };
            if (!MainActivity.is_large_screen) {
                layouts[0].findViewById(R.id.calendar_btn_save).setVisibility(View.VISIBLE);
                layouts[0].findViewById(R.id.calendar_btn_save).setOnClickListener(saveBtnListener);
            }
        }
        
        calendar = (CalendarWidget)layouts[0].findViewById(R.id.calendar);
        calendar.setOnCellTouchListener(this);
        calendar.setIsMultipleSelectMode(isMultipleSelectMode);
        calendar.setDbWork(mActivity.getDB());
        calendar.setAdapter(mAdapter);
        // Only phones give the widget the enclosing ScrollView.
        if (!MainActivity.is_large_screen) calendar.setScrollView((ScrollView) mActivity.getLayoutMiddle().findViewById(R.id.scrollCalendar));
        // Records where the finger is and returns false, so the widget's own handling and the
        // click listener below still run with these coordinates.
        calendar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                xEvent = (int) event.getX();
                yEvent = (int) event.getY();
                return false;
            }
        });
        
        calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.goToDayTask(xEvent, yEvent);
            }
        });

        // Uses the same height rule as updateLayout: in portrait the height is the screen width
        // minus 80 px; in landscape large screens fill the parent.
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);  
        if (MainActivity.is_large_screen) {
        	if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
        		calendar.getLayoutParams().height = metrics.widthPixels - 80;
        	else calendar.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
        }
        else if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        	calendar.getLayoutParams().height = metrics.widthPixels - 80;
        
        if (bundle != null && bundle.containsKey("CALENDAR_KEY_YEAR")) {
            int year = (Integer)bundle.get("CALENDAR_KEY_YEAR");
            int month = (Integer)bundle.get("CALENDAR_KEY_MONTH"); 
            calendar.setYearAndMonth(year, month);
        }

        Settings settings = Settings.getInstance(mActivity);
        // A stored current_date wins over the bundle's month, because it is applied second.
        if (settings.containsKey("current_date")) {
            GregorianCalendar gcal = (GregorianCalendar)settings.getObject("current_date");
            calendar.setYearAndMonth(gcal.get(GregorianCalendar.YEAR), gcal.get(GregorianCalendar.MONTH));
        }

        updateYearMonth();

        View prev = layouts[0].findViewById(R.id.prevBtn);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the list to the top, takes the checks before the month changes, and
                // re-applies them afterwards, so a checked day 5 stays checked as day 5 in the
                // previous month.
                lv.setSelectionFromTop(0, 0);
                selection = calendar.getCheckedCells();
                calendar.previousMonth();
                updateYearMonth();
                updateCellsSelection(selection);
            }
        });

        View next = layouts[0].findViewById(R.id.nextBtn);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the previous-month button, for the following month.
                selection = calendar.getCheckedCells();
                lv.setSelection(0);
                calendar.nextMonth();
                updateYearMonth();
                updateCellsSelection(selection);
            }
        });
    }

    @Override
    public void onTouch(Cell cell) {
		// GrayCell instances ignore taps.
		if (cell instanceof CalendarWidget.GrayCell) return;
		// Year, month and day are captured now as finals, so a month change during the delay
		// cannot alter the day that opens.
		final int year = calendar.getYear();
		final int month = calendar.getMonth();
		final int day = cell.getDayOfMonth();
        // In multiple-select mode a tap only toggles the check. Outside it, the cell is
        // highlighted and, 500 ms later, the state is saved and the task screen opens for that day
        // with savedState.
        if (isMultipleSelectMode) {
            cell.toggleSelected();
            calendar.invalidate();
        } else {
            calendar.selectCell(cell);
            calendar.invalidate();

            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    CalendarView.this.saveState();
                    mActivity.showTaskScreen(year, month, day, savedState);
                }
            };
            handler.postDelayed(runnable, 500);
        }
    }

    @Override
    public void onFocus(Cell cell) {
        // Turns focus off on the previous cell before turning it on for the new one. Focusing the
        // same cell twice toggles it off and back on, so it stays focused.
        if (this.prevFocusedCell != null) this.prevFocusedCell.toggleFocused();
        this.prevFocusedCell = cell;
        this.prevFocusedCell.toggleFocused();
        calendar.invalidate();
    }

    /**
     * Changes the widget's month first and then plays a slide-out of 400 ms on large screens or
     * 200 ms on phones. When it ends, phones play a 200 ms slide-in and refresh the list and
     * labels at its end; large screens refresh at once with no second slide. The refresh scrolls
     * the list to the top, takes and re-applies the checks, updates the labels and notifies the
     * adapter.
     */
    private void openNextMonth(final boolean bNext) {
    	Animation shake_before = AnimationUtils.loadAnimation(mActivity, 
		    	bNext ? R.anim.slide_left_before : R.anim.slide_right_before);
    	shake_before.setFillEnabled(false);
    	shake_before.setFillBefore(true);
    	shake_before.setInterpolator(accelerate);
    	shake_before.setDuration(MainActivity.is_large_screen ? 400 : 200);
    	shake_before.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
		    	Animation shake = AnimationUtils.loadAnimation(mActivity, 
		    			bNext ? R.anim.slide_left : R.anim.slide_right);
		    	shake.setInterpolator(decelerate);
		    	shake.setFillEnabled(true);
		    	shake.setFillBefore(true);
		    	shake.setDuration(200);
				shake.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						linearLayoutAnimContent.clearAnimation();
                        lv.setSelectionFromTop(0, 0);
                        selection = calendar.getCheckedCells();
						updateYearMonth();
						updateCellsSelection(selection);
						mAdapter.notifyDataSetChanged();
					}
				});

				if (MainActivity.is_large_screen) {
                    lv.setSelectionFromTop(0, 0);
                    selection = calendar.getCheckedCells();
                    updateYearMonth();
                    updateCellsSelection(selection);
                    mAdapter.notifyDataSetChanged();                    
				} else linearLayoutAnimContent.startAnimation(shake);
			}
		});
    	
    	calendar.setPopulateMode(0);
    	if (bNext) calendar.nextMonth();
    	else calendar.previousMonth();

        linearLayoutAnimContent.startAnimation(shake_before);
    }

    /**
     * A fling counts as a month change only when vertical drift is at most 250 px, horizontal
     * travel is more than 120 px and horizontal speed is above 200 px/s. For example, x going from
     * 400 to 250 with 30 px drift at −900 px/s gives 150 > 120 and 900 > 200, so
     * openNextMonth(true) runs. Right-to-left goes forward and left-to-right goes back. Exceptions
     * are swallowed, and it returns false so the fling is never consumed.
     */
    private void setupGestureListeners() {
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {    
            private static final int SWIPE_MIN_DISTANCE = 120;
            private static final int SWIPE_MAX_OFF_PATH = 250;
            private static final int SWIPE_THRESHOLD_VELOCITY = 200;

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                    float velocityX, float velocityY) {    
                try {
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
                    if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    	openNextMonth(true);
                    }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    	openNextMonth(false);
                    }
                } catch (Exception e) {}    
                return false;
            }
        });
            
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        
        // The activity feeds touch events to the detector, and the middle area is made clickable
        // so it receives them.
        mActivity.setGestureDetector(gestureDetector);
        mActivity.getLayoutMiddle().setClickable(true);
    }

    /**
     * A null selection does nothing. Otherwise, after 200 ms on a Handler for the calling thread,
     * the checks are applied and the widget is hidden and shown again to force it to redraw.
     */
    private void updateCellsSelection(final boolean [] selection) {
        if (selection != null) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {                
                    CalendarView.this.calendar.setCheckedCells(selection);
                    // let's redraw
                    CalendarView.this.calendar.setVisibility(View.INVISIBLE);
                    CalendarView.this.calendar.setVisibility(View.VISIBLE);
                }
            };
            handler.postDelayed(runnable, 200);
        }
    }

    /**
     * Outside multiple-select mode, the left button toggles between grid and list and shows the
     * pressed icon while in the list; the right button toggles editing; the second right button
     * jumps to today and then hides itself. In multiple-select mode only the right button is used,
     * as a checkmark bound to saveBtnListener.
     */
    private void setupTopPanel() {
        topPanelLabel.setVisibility(View.VISIBLE);
        if (!isMultipleSelectMode) {
            modeFromPrompt = mode;

            this.topPanelButtonLeft1.setImageResource(mActivity.getThemeAttribute(modeFromPrompt == 0 ?
                    R.attr.btn_toolbar_top_calendar : 
                        R.attr.btn_toolbar_top_calendar_pressed));
            topPanelButtonLeft1.setBackgroundColor(0);
            topPanelButtonLeft1.setVisibility(View.VISIBLE);
            topPanelButtonLeft1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (modeFromPrompt == 0) modeFromPrompt = 1;
                    else {
                        modeFromPrompt = 0;
                        setIsEditMode(false);                        
                    }
                    setMode(modeFromPrompt);
                    topPanelButtonLeft1.setImageResource(mActivity.getThemeAttribute(
                        modeFromPrompt == 0 ? 
                                R.attr.btn_toolbar_top_calendar : 
                                    R.attr.btn_toolbar_top_calendar_pressed));
                }
            });
            topPanelButtonLeft1.setVisibility(View.VISIBLE);
            
            topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_edit));        	
            topPanelButtonRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CalendarView.this.handleEditActionClick();
                }
            });
            
            topPanelButtonRight2.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_gototoday));
            topPanelButtonRight2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToToday();
                    topPanelButtonRight2.setVisibility(View.GONE);
                }
            });            
        } else {
            topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_checkmark));
            topPanelButtonRight.setOnClickListener(saveBtnListener);
            topPanelButtonRight.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Changes nothing when the current month is already showing. It does not change
	 * yearMonthBeforeListView, so leaving the list afterwards still returns the grid to the month
	 * saved on entering the list.
	 */
	private void goToToday() {
		GregorianCalendar cal = new GregorianCalendar();   
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
	    int day = cal.get(Calendar.DAY_OF_MONTH);
		if (calendar.getMonth() != month || calendar.getYear() != year) {
			calendar.setYearAndMonth(year, month);
			updateYearMonth();

            if (mode == 1) {
                this.yearMonthScrollBound[0] = calendar.getYear();
                this.yearMonthScrollBound[1] = calendar.getMonth();
                this.yearMonthScrollBound[2] = calendar.getYear();
                this.yearMonthScrollBound[3] = calendar.getMonth();
            }
		}
	}
    
    /**
     * Opens a dialog with the current mode highlighted. Tapping List or Month applies that mode at
     * once and closes the dialog. Set applies modeFromPrompt only when it differs from mode, and
     * Cancel just closes.
     */
    public void showCalendarAppearancePrompt() {    
        final Dialog dlg = new Dialog(mActivity, R.style.Theme_Dialog_Translucent);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.tablet_dialog_calendar_appearance);

        final TextView tvList = (TextView) dlg.findViewById(R.id.tvcalendarAppearanceList);
        final TextView tvMonth = (TextView) dlg.findViewById(R.id.tvcalendarAppearanceMonth);
        
        TextView tvSet = (TextView)dlg.findViewById(R.id.dialogSet); 
        TextView tvCancel = (TextView)dlg.findViewById(R.id.dialogCancel);
        final boolean bList = mode == 1; 

        tvList.setBackgroundResource(mActivity.getThemeAttribute(
        		bList ? R.attr.popup_cell_pressed : R.attr.popup_middle));
        tvMonth.setBackgroundResource(mActivity.getThemeAttribute(bList 
                ? R.attr.popup_middle : R.attr.popup_cell_pressed));
        
        modeFromPrompt = mode;

        tvSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != modeFromPrompt) setMode(modeFromPrompt);
                dlg.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        tvList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvList.setBackgroundResource(mActivity.getThemeAttribute(R.attr.popup_cell_pressed));
                tvMonth.setBackgroundResource(mActivity.getThemeAttribute(R.attr.popup_middle));
                modeFromPrompt = 1; 
                if (modeFromPrompt != mode) setMode(modeFromPrompt);
                dlg.dismiss();
            }
        });

        tvMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvList.setBackgroundResource(mActivity.getThemeAttribute(R.attr.popup_middle));
                tvMonth.setBackgroundResource(mActivity.getThemeAttribute(R.attr.popup_cell_pressed));
                modeFromPrompt = 0;
                if (modeFromPrompt != mode) setMode(modeFromPrompt);
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    private void setupBottomPanel() {
        View parent = mActivity.getLayoutBottom();
        int ids[];
        // Both branches use the same four icon ids, so both screen sizes bind the same listener to
        // the same icons.
        if (MainActivity.is_large_screen) {
            ids = new int[] {R.id.botPanelIconCut, R.id.botPanelIconCopy, R.id.botPanelIconPaste, R.id.botPanelIconRemove};
        } else {
            ids = new int[] {R.id.botPanelIconCut, R.id.botPanelIconCopy, R.id.botPanelIconPaste, R.id.botPanelIconRemove};
        }

        bottomPanelItems = new View[ids.length];
        for (int i = ids.length - 1; i >= 0; i--) {
            bottomPanelItems[i] = parent.findViewById(ids[i]);
            bottomPanelItems[i].setOnClickListener(mBottomPanelClickListener);
        }
        mActivity.getLayoutBottom().setVisibility(View.GONE);
    }

    /**
     * Deletes the marked tasks, pastes the clipboard onto the chosen day and reloads the widget,
     * all in the background, then refreshes the list and shows a toast on the UI thread. The count
     * includes both halves of each composite row, so two full pairs report 4 and use the plural
     * message. One task uses the singular message with only the date, formatted as "<day> <month
     * name> <year>".
     */
    private void moveTasks(final GregorianCalendar gCalendar) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {}

            @Override
            protected Integer doInBackground(Void... params) {
                int len = cutMarkedTasks();
                pasteMarkedItems(gCalendar);
                calendar.reloadData();
                return len;
            }

            @Override
            protected void onPostExecute(Integer len) {
                mAdapter.notifyDataSetChanged();

                int day = gCalendar.get(GregorianCalendar.DAY_OF_MONTH);
                int month = gCalendar.get(GregorianCalendar.MONTH);
                int year = gCalendar.get(GregorianCalendar.YEAR);
                String date = day + " " + MonthConstants.getMonthName(mActivity, month) + " " + year;
                String message;
                if (len == 1) {
                    message = String.format(mActivity.getString(R.string.move_task_msg), date);
                } else {
                    message = String.format(mActivity.getString(R.string.move_tasks_msg), len, date);
                }
                Toast toast = Toast.makeText(mActivity, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }.execute((Void[]) null);
    }

    /**
     * Pastes the clipboard onto the date in gCal in the background and then refreshes the list on
     * the UI thread.
     */
    private void duplicateTasks() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {}

            @Override
            protected Void doInBackground(Void... params) {
                pasteMarkedItems(gCal);
                calendar.reloadData();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mAdapter.notifyDataSetChanged();
            }
        }.execute((Void[]) null);
    }

    /**
     * Updates the flag, the adapter's editing flag, the bottom-panel visibility and, on large
     * screens, the edit/checkmark icon together.
     */
    private void setIsEditMode(boolean bEdit) {
        isEditing = bEdit;
        mAdapter.setIsEditing(isEditing);

        mActivity.getLayoutBottom().setVisibility(isEditing ? View.VISIBLE : View.GONE);

        if (MainActivity.is_large_screen) {
        	topPanelButtonRight.setImageResource(
        			mActivity.getThemeAttribute(isEditing ? R.attr.btn_topbar_checkmark : R.attr.btn_topbar_edit));
        }
    }

    /**
     * Returns true when the stored UPGRADED_TO_PRO flag is true, or for any command other than
     * Cut, Copy or Paste. For those three commands without the flag, it saves state, opens the
     * purchase dialog with savedState and returns false, so the action does not run.
     */
    private boolean checkRestriction(int commandID) {
        boolean ret = true;

        boolean upgradedToPro = Settings.getInstance(mActivity).containsKey("UPGRADED_TO_PRO") 
                && (Boolean)Settings.getInstance(mActivity).getObject("UPGRADED_TO_PRO");
        
        if (upgradedToPro) ret = true;
        else if (commandID == R.id.botPanelIconCut || commandID == R.id.botPanelIconCopy || commandID == R.id.botPanelIconPaste) {
            saveState();
            SettingsMainView.showPurchaseProVersionDialog(mActivity, savedState);
            ret = false;
        }
        return ret;
    }

    /**
     * On large screens this shows a custom dialog with only an OK button; on phones it shows a
     * standard alert with the note title.
     */
    private void showNoItemsDialog() {
        if (MainActivity.is_large_screen) {
            TabletAlertDialog dialog = new TabletAlertDialog(mActivity, R.string.dlg_no_items);
            dialog.setPositiveButton(R.string.dlg_ok_btn);
            dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
                @Override
                public void onClick(boolean value) {
                }
            });
            dialog.show();
        } else {
            showDialog(mActivity.getString(R.string.dlg_note_btn), mActivity.getString(R.string.dlg_no_items));    
        }
    }

    /**
     * The alert can be closed with OK, with Back, or by touching outside it.
     */
    private void showDialog(String title, String message) {
           AlertDialog alert = new AlertDialog.Builder(mActivity).create();
           alert.setCanceledOnTouchOutside(true);
           alert.setButton(mActivity.getString(R.string.dlg_ok_btn), 
                           new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                           dialog.cancel();
                                   }
           });
           alert.setTitle(title);
           alert.setMessage(message);
           alert.setCancelable(true);
           alert.show(); 
    }

    /**
     * Replaces the activity's clipboard with the marked items. An empty list leaves the clipboard
     * unchanged and shows a notice only on large screens.
     */
    private void copyMarkedTasks() {
        ArrayList<? extends Object> markedTasks;
        if (mAdapter.isCompositeMode()) {markedTasks = mAdapter.getCompositeCheckedEvents();
        } else markedTasks = mAdapter.getCheckedEvents();
        // check number of selected items
        if (markedTasks.size() > 0) {
            mActivity.setCalendarsToCopy(markedTasks);            
        } else if (MainActivity.is_large_screen) {
            TabletAlertDialog dialog = new TabletAlertDialog(mActivity, R.string.dlg_no_items);
            dialog.setPositiveButton(R.string.dlg_ok_btn);
            dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
                @Override
                public void onClick(boolean value) {
                }
            });
            dialog.show();
        }
    }

    /**
     * A null clipboard does nothing. Items that are not CalendarEvent are treated as
     * CompositeCalendarEvent. The list holds planned tasks, so copies stay planned.
     */
    private void pasteMarkedItems(GregorianCalendar gregorianCalendar) {
        // The target day is passed in: the day picked in the dialog for Cut, or gCal for Copy.
        Collection<? extends Object> markedEvents = mActivity.getCalendarsToCopy();
        if (markedEvents == null) return;
        DbWork db = mActivity.getDB();
        for (Object item : markedEvents) {
            if (item instanceof CalendarEvent) db.copyTask((CalendarEvent)item, gregorianCalendar, true);
            else db.copyCompositeTask((CompositeCalendarEvent)item, gregorianCalendar);
        }
    }

    /**
     * Composite rows are expanded into their planned and actual halves, so each half is deleted.
     * After confirmation the tasks are deleted, appended to the stored sync_tasks_to_delete list
     * (which is created if absent and extended if present), the settings are saved and the views
     * reloaded. With nothing marked, large screens show a notice and phones do nothing.
     */
    private void removeMarkedTasks() {
        ArrayList<CalendarEvent> checkedTasks;
        
        if (mAdapter.isCompositeMode()) {
            checkedTasks = new ArrayList<CalendarEvent>();
            for (CompositeCalendarEvent event : mAdapter.getCompositeCheckedEvents()) {
                if (event.planned != null) checkedTasks.add(event.planned);
                if (event.actual != null) checkedTasks.add(event.actual);
            }
        } else 
            checkedTasks = mAdapter.getCheckedEvents();

        // check number of selected items
        if (checkedTasks.size() > 0) {
            if (MainActivity.is_large_screen) {
                int messageID = R.string.tasks_delete_message;
                TabletAlertDialog dialog = new TabletAlertDialog(mActivity, messageID);
                dialog.setPositiveButton(R.string.dlg_yes_btn);
                dialog.setNegativeButton(R.string.dlg_no_btn);
                
                final ArrayList<CalendarEvent> list = checkedTasks;
                
                dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
                    @Override
                    public void onClick(boolean value) {
                        if (value) {
                            mActivity.getDB().deleteTasks(list);
                            
                            Settings settings = Settings.getInstance(mActivity);
                            ArrayList<CalendarEvent> tasksToDelete = new ArrayList<CalendarEvent>();
                            if (settings.containsKey("sync_tasks_to_delete")) {
                            	tasksToDelete = (ArrayList<CalendarEvent>)settings.getObject("sync_tasks_to_delete");
                            }
                            tasksToDelete.addAll(list);
                            settings.dict.put("sync_tasks_to_delete", tasksToDelete);
                            settings.save();
                            calendar.reloadData();
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
                dialog.show();
            } else {
                AlertDialog.Builder areYouSureBuilder = new AlertDialog.Builder(mActivity);
                areYouSureBuilder.create();
                areYouSureBuilder.setMessage(mActivity.getString(R.string.tasks_delete_message));
                
                final ArrayList<CalendarEvent> list = checkedTasks;
                
                areYouSureBuilder.setPositiveButton(mActivity.getString(R.string.dlg_yes_btn),
                                new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mActivity.getDB().deleteTasks(list);
                                            
                                            Settings settings = Settings.getInstance(mActivity);
                                            ArrayList<CalendarEvent> tasksToDelete = new ArrayList<CalendarEvent>();
                                            if (settings.containsKey("sync_tasks_to_delete")) {
                                            	tasksToDelete = (ArrayList<CalendarEvent>)settings.getObject("sync_tasks_to_delete");
                                            }
                                            tasksToDelete.addAll(list);
                                            settings.dict.put("sync_tasks_to_delete", tasksToDelete);
                                            settings.save();
                                            calendar.reloadData();
                                            mAdapter.notifyDataSetChanged();
                                        }
                });

                areYouSureBuilder.setNegativeButton(mActivity.getString(R.string.dlg_no_btn),
                                new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                        }
                });
                areYouSureBuilder.show();
            }
        } else if (MainActivity.is_large_screen) {
            TabletAlertDialog dialog = new TabletAlertDialog(mActivity, R.string.dlg_no_items);
            dialog.setPositiveButton(R.string.dlg_ok_btn);
            dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
                @Override
                public void onClick(boolean value) {
                }
            });
            dialog.show();
        }
    }

    /**
     * Runs inside moveTasks' background step. It expands composite rows into both halves, deletes
     * them when there are any, and returns how many were deleted, 0 when nothing is marked.
     */
    private int cutMarkedTasks() {
        ArrayList<CalendarEvent> checkedTasks;

        if (mAdapter.isCompositeMode()) {
            checkedTasks = new ArrayList<CalendarEvent>();
            for (CompositeCalendarEvent event : mAdapter.getCompositeCheckedEvents()) {
                if (event.planned != null) checkedTasks.add(event.planned);
                if (event.actual != null) checkedTasks.add(event.actual);
            }
        } else checkedTasks = mAdapter.getCheckedEvents();

        if (checkedTasks.size() > 0) mActivity.getDB().deleteTasks(checkedTasks);
        return checkedTasks.size();
    }

	/**
	 * Loads every category keyed by id and builds an array of keys, which fixes the order the
	 * chooser shows them in and the order confirmation scans them in. Confirmation takes the first
	 * category whose isChecked() is true. If none is checked, nothing is assigned, but the dialog
	 * still closes and the views still reload.
	 */
	private void showCategoriesSelection(final Collection<? extends Object> markedEvents) {
		DbWork db = mActivity.getDB();
		final HashMap<Integer, Category> categories = db.getAllCategoriesBySortKey(false);
		Set<Integer> keys = categories.keySet();
		Object []keyArray = keys.toArray();
		final Integer []categoryKeys = new Integer[keyArray.length];
		for (int i = 0; i < keyArray.length; i++) {
			categoryKeys[i] = (Integer)keyArray[i];
		}
		if (MainActivity.is_large_screen) {
			final Dialog dlg = new Dialog(mActivity, R.style.Theme_Dialog_Translucent);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.tablet_dialog_choice_list);
			TextView tv = (TextView)dlg.findViewById(R.id.dialog_caption);
			tv.setText(R.string.dlg_category);
			ListView lv = (ListView) dlg.findViewById(R.id.dialog_content_list);
			LinearLayout llButtons = (LinearLayout)dlg.findViewById(R.id.dialog_buttons);
			View btnOK = llButtons.findViewById(R.id.dialogSet);
			llButtons.findViewById(R.id.dialogClear).setVisibility(View.GONE);
			View btnCancel = llButtons.findViewById(R.id.dialogCancel);
			llButtons.setVisibility(View.VISIBLE);
			CategoriesAdapter adapter = new CategoriesAdapter(mActivity, categories, categoryKeys);
			lv.setAdapter(adapter);
			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Category cat = null;
					for (int i = 0; i < categoryKeys.length; i++) {
						if (categories.get(categoryKeys[i]).isChecked()) {
							cat = categories.get(categoryKeys[i]);
							break;
						}
					}
					if (cat != null) {
						assignCategoryToEvents(cat.id, markedEvents);
					}
					dlg.dismiss();
					calendar.reloadData();
					mAdapter.notifyDataSetChanged();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			dlg.show();
		} else {
			final AlertDialog alert = new AlertDialog.Builder(mActivity).create();

			LayoutInflater lf = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = lf.inflate(R.layout.dialog_choice_list, null);
			alert.setView(dialogView);

			ListView lv = (ListView) dialogView.findViewById(R.id.dialog_categories_list);
			lv.setFadingEdgeLength(7);

			lv.setAdapter(new CategoriesAdapter(mActivity, categories, categoryKeys));
			alert.setTitle(mActivity.getString(R.string.dlg_category));

			alert.setButton(Dialog.BUTTON_POSITIVE, mActivity.getString(R.string.dlg_set_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Category cat = null;
									for (int i = 0; i < categoryKeys.length; i++) {
										if (categories.get(categoryKeys[i]).isChecked()) {
											cat = categories.get(categoryKeys[i]);
											break;
										}
									}
									if (cat != null) {
										assignCategoryToEvents(cat.id, markedEvents);
									}
									alert.dismiss();
									calendar.reloadData();
									mAdapter.notifyDataSetChanged();
								}
							});

			alert.setButton(Dialog.BUTTON_NEGATIVE, mActivity.getString(R.string.dlg_cancel_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									alert.dismiss();
								}
							});

			alert.show();
		}
    }

    /**
     * Composite items contribute only their planned half, and items without one are skipped. Each
     * task is saved on its own, so a failure is printed and the loop continues. For example, three
     * items where one is a composite with no planned half give two updates.
     */
    private void assignCategoryToEvents(int catId, Collection<? extends Object> markedEvents) {
        for (Object item : markedEvents) {
            CalendarEvent event;
            if (item instanceof CalendarEvent) event = (CalendarEvent)item;
            else event = ((CompositeCalendarEvent)item).planned;
            if (event == null) continue;
            event.setCategoryId(catId);
            DbWork dbWork = mActivity.getDB();
            try {
                dbWork.addOrUpdateEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles editing, which also shows or hides the bottom panel, then notifies the adapter so
     * the list redraws with the new flag.
     */
    public void handleEditActionClick() {
    	FlurryAgent.onEvent("TASK PANEL EDIT");
        setIsEditMode(!isEditing);
        mAdapter.notifyDataSetChanged();
    }

    public void handleSearch(String filter) {
        // Ignored until setupData has created the adapter.
        if (this.mAdapter != null) {
            this.mAdapter.filterEvents(filter);
        }
    }

    public boolean isInListMode() {
        return this.mode == 1;
    }

    public boolean isInEditMode() {
        return this.isEditing;
    }

    public int getCurrentYear() {
        return this.calendar.getYear();
    }

    public int getCurrentMonth() {
        return this.calendar.getMonth();
    }

    /**
     * Stores the displayed year and month at midnight. The day is kept from the stored date only
     * when its month equals the displayed month, and is 1 otherwise. For example, a stored 17th in
     * the same month index keeps 17, even if the year differs; a different month gives 1.
     * setupData reads this value back to choose the opening month.
     */
    public void saveCurrentDate() {
        Settings settings = Settings.getInstance(mActivity);
        int day = 1;
        if (settings.containsKey("current_date")) {
            GregorianCalendar cal = (GregorianCalendar)settings.getObject("current_date");
            int month = cal.get(GregorianCalendar.MONTH);
            if (month == calendar.getMonth()) day = cal.get(GregorianCalendar.DAY_OF_MONTH);
        }

        GregorianCalendar gCalendar = new GregorianCalendar(calendar.getYear(), calendar.getMonth(), day, 0, 0);
        settings.dict.put("current_date", gCalendar);
        settings.save();
    }
}
