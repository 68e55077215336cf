/*
 * Shows one day's tasks in two modes, planned and actual, and lets the user edit them. The user
 * can swipe between days, sort the list, run bulk commands in edit mode, draw stylus gestures on
 * large screens, and run a two-way sync with Google Calendar. Data for the current day flows from
 * DbWork through reloadDataPartData. On large screens it becomes an array of planned/actual pairs
 * (CompositeCalendarEvent); on small screens it is a flat list for the current mode.
 * reloadDataPartView then sorts it with performArrange and hands it to the adapter. The fields
 * year, month, day and gregorianCalendar describe the same day and are always updated together.
 * The sync runs on worker threads guarded by a static flag and reports back through mHandler with
 * message code 2. The constructor must build the bottom panel before setIsEditMode and load
 * categories before setMode, because setMode triggers the first load and sort.
 */
package com.jalreza.android.schedule.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.jalreza.android.schedule.GoogleAuthDialog;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedule.data.CompositeCalendarEvent;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.helpers.CalendarDialog;
import com.jalreza.android.schedule.helpers.CalendarDialog.CalendarDialogListener;
import com.jalreza.android.schedule.helpers.TabletAlertDialog;
import com.jalreza.android.schedule.helpers.TabletAlertDialog.AlertDialogListener;
import com.jalreza.android.schedule.service.CalendarSynchronizer;
import com.jalreza.android.schedule.stylus.GestureHelper;
import com.jalreza.android.schedule.stylus.GestureHelper.Direction;
import com.jalreza.android.schedule.stylus.GestureHelper.Gesture;
import com.jalreza.android.schedule.stylus.GestureHelper.GestureListener;
import com.jalreza.android.schedule.stylus.GestureHelper.ViewInvalidator;
import com.jalreza.android.schedule.stylus.GestureView;
import com.jalreza.android.schedule.stylus.Path;
import com.jalreza.android.schedule.views.calendar.DayOfWeekConstants;
import com.jalreza.android.schedule.views.calendar.MonthConstants;
import com.jalreza.android.schedule.views.settings.SettingsMainView;
import com.jalreza.android.schedulelib.R;
import com.samsung.spen.lib.input.SPenEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

public class TasksView extends MiddleViewTemplate {

    // This view deals with 2 modes: PLANNED <-> ACTUAL
    private GregorianCalendar gregorianCalendar;
    /**
     * Year, zero-based month (as Calendar.MONTH returns it) and day of month of the shown day.
     * These are what every DbWork day query and edit screen receives.
     */
    private int year;
    private int month;
    private int day;
    private ListView lvTasks;
    /**
     * Small-screen list for the current mode: planned events in mode 0, actual events otherwise.
     * It is replaced on every reload.
     */
    private ArrayList<CalendarEvent> events;
    /**
     * Large-screen rows. Each entry pairs a planned event with the actual event linked to it, and
     * either side may be null. It stays null until the first reload fills it.
     */
    private CompositeCalendarEvent[] allEvents;
    private TasksAdapter mAdapter;
    private TextView tvDate;
    /**
     * Selects which group of bottom panel icons is visible and is passed on to the adapter.
     */
    private boolean isEditing;
    /**
     * Kept after the cut flow opens it so that updateLayout can ask it to relayout on large
     * screens.
     */
    private CalendarDialog calendarDialog;

    /**
     * Views found from the id arrays in setupBottomPanel. Their positions must match the
     * visibility arrays in setIsEditMode index by index.
     */
    private View[] bottomPanelItems;


    /**
     * Dismissed and cleared by closePopup, which handleBackBtn tries first.
     */
    private PopupWindow popupWindow;


    private Interpolator decelerate = new DecelerateInterpolator();
    /**
     * Used by openNextDay for the slide-out animation before the day changes.
     */
    private Interpolator accelerate = new AccelerateInterpolator();
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    private LinearLayout linearLayoutAnimContent;
    /**
     * Current sort criterion: 0 start, 1 end, 2 category, 3 duration, 6 title. It is written back
     * to Settings under "sorting_criteria" every time performArrange runs.
     */
    private int sortingCriteria;

    /**
     * Bundle of the screen with view id 3 this view was opened from. When present, Back returns
     * there instead of offering to quit.
     */
    private HashMap<String, Object> calendarBundle = null;

    /**
     * Only created by initGListener. gestureOccur reads the bounding rectangle of the last drawn
     * stroke from it.
     */
    private GestureHelper gestureHelper;


    /**
     * Written from the sync thread with the calendars fetched before each download.
     */
    private ArrayList<CalendarListEntry> calendarListEntries;


    /**
     * Shared by every bottom panel icon and both right-hand top panel buttons; it dispatches on
     * the clicked view's id.
     */
    View.OnClickListener mBottomPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A chain of ifs is used because resource ids in a library module are not constants
            // usable in a switch.
            final int id = v.getId();

            // Opens the editor for the shown day with no event, i.e. a new task.
            if(id == R.id.botPanelIconNew){
                mActivity.showEditScreen(year, month, day, null);
            } else if (id == R.id.botPanelIconSync) {
                // Each command records an analytics event before doing its work.
                FlurryAgent.onEvent("TASK PANEL SYNC");
                // When the restriction applies, checkRestriction has already opened the purchase
                // dialog and nothing else happens.
                if (checkRestriction(R.id.botPanelIconSync)) {
                    showSync();
                }
            } else if (id == R.id.botPanelIconArrange) {
                // The arrange popup pairs caption i with criterion i of the second array. For
                // example, tapping the fourth caption (duration) passes 3 to
                // handlePopupActionItem, and the current criterion is shown checked.
                FlurryAgent.onEvent("TASK PANEL ARRANGE");
                /*
                 * Show Arrange popup
                 */
                showBottomPopup(R.string.arrange, new int[]{
                                R.string.popup_arrange_start,
                                R.string.popup_arrange_end,
                                R.string.popup_arrange_category,
                                R.string.popup_arrange_duration,
                                R.string.popup_arrange_title
                        },
                        new int[]{0, 1, 2, 3, 6},
                        sortingCriteria);
            } else if (id == R.id.topPanelIconRight) {
                FlurryAgent.onEvent("TASK PANEL EDIT");
                // Large-screen toggle for edit mode, also reachable through handleEditActionClick.
                setIsEditMode(!isEditing);

                // Rows are redrawn so they pick up the adapter's new editing state.
                mAdapter.notifyDataSetChanged();
            } else if (id == R.id.botPanelIconCut) {
                FlurryAgent.onEvent("TASK PANEL CUT");

                if (checkRestriction(R.id.botPanelIconCut)) {
                    // The wildcard type holds either CompositeCalendarEvent rows (composite mode)
                    // or plain CalendarEvent rows, depending on the adapter.
                    ArrayList<? extends Object> markedTasks;
                    if(mAdapter.isCompositeMode()) {
                        markedTasks = mAdapter.getCompositeCheckedEvents();
                    } else {
                        markedTasks = mAdapter.getCheckedEvents();
                    }
                    // A null or empty selection gets the "no items" message instead of the date
                    // dialog.
                    if (markedTasks == null || markedTasks.size() == 0) {
                        showNoItemsDialog();
                    } else {
                        // The selection is stored in the activity now. moveTasks later reads it
                        // back with getCalendarsToCopy, after the adapter's checked rows have
                        // already been deleted by cutMarkedTasks.
                        copyMarkedTasks();

                        // The dialog opens on the shown month. Picking a date moves every marked
                        // task to it.
                        calendarDialog = new CalendarDialog(mActivity, year, month, new CalendarDialogListener() {

                            @Override
                            public void onClick(GregorianCalendar gCalendar) {
                                // Runs the delete-and-reinsert on a background task.
                                moveTasks(gCalendar);
                            }
                        });
                        calendarDialog.setPositiveButton();
                        calendarDialog.setNegativeButton();
                        // The dismiss listener does nothing, so closing the dialog without a date
                        // leaves the tasks in place.
                        calendarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                        // Nothing is deleted until the user picks a date in this dialog.
                        calendarDialog.show();

                    }
                }

            } else if (id == R.id.botPanelIconCopy) {
                FlurryAgent.onEvent("TASK PANEL COPY");

                if (checkRestriction(R.id.botPanelIconCopy)) {
                    ArrayList<? extends Object> markedTasks;
                    if(mAdapter.isCompositeMode()) {
                        markedTasks = mAdapter.getCompositeCheckedEvents();
                    } else {
                        markedTasks = mAdapter.getCheckedEvents();
                    }
                    // Same selection check as for cut, so copy never runs on an empty selection.
                    if (markedTasks == null || markedTasks.size() == 0) {
                        showNoItemsDialog();
                    } else {
                        // Copy stores the selection and then pastes it straight into the shown
                        // day, so the result is duplicates on the same date.
                        copyMarkedTasks();
                        duplicateTasks();
                    }
                }

            } else if (id == R.id.botPanelIconPaste) {
                FlurryAgent.onEvent("TASK PANEL PASTE");

                // This command does not paste. It opens category selection for the marked items.
                if (checkRestriction(R.id.botPanelIconPaste)) {
                    ArrayList<? extends Object> markedTasks;
                    if(mAdapter.isCompositeMode()) {
                        markedTasks = mAdapter.getCompositeCheckedEvents();
                    } else {
                        markedTasks = mAdapter.getCheckedEvents();
                    }
                    if (markedTasks == null || markedTasks.size() == 0) {
                        showNoItemsDialog();
                    } else {
                        // The chosen category is written to each marked item, and the list is
                        // reloaded.
                        showCategoriesSelection(markedTasks);
                    }
                }

            } else if (id == R.id.botPanelIconRemove) {
                FlurryAgent.onEvent("TASK PANEL REMOVE");
                // No restriction check here; removeMarkedTasks asks for confirmation itself.
                removeMarkedTasks();
            } else if (id == R.id.topPanelIconRight2) {
                // The go-to-today button resets the calendar and all three date fields to the
                // current date.
                gregorianCalendar = new GregorianCalendar();
                year = gregorianCalendar.get(Calendar.YEAR);
                month = gregorianCalendar.get(Calendar.MONTH);
                day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
                reloadData();
                updateDateString();

                // The button hides itself, since today is now shown.
                topPanelButtonRight2.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns true when the "UPGRADED_TO_PRO" setting is true. Otherwise sync, cut, copy and paste
     * are blocked: the view state is saved so the purchase dialog can bring this screen back, and
     * false is returned. Every other command id gets true.
     */
    private boolean checkRestriction(int commandID) {
        if (Settings.getInstance(mActivity).containsKey("UPGRADED_TO_PRO") &&
                (Boolean) Settings.getInstance(mActivity).getObject("UPGRADED_TO_PRO")) return true;
        else if (commandID == R.id.botPanelIconSync ||
                commandID == R.id.botPanelIconCut ||
                commandID == R.id.botPanelIconCopy ||
                commandID == R.id.botPanelIconPaste) {
            // saveState fills savedState, which the purchase dialog receives next.
            saveState();
            SettingsMainView.showPurchaseProVersionDialog(mActivity, savedState);
            return false;
        }else return true;
    }

    /**
     * Background cut-and-move to another date. The order matters: cutMarkedTasks reads the
     * adapter's checked rows and deletes them, moveMarkedItems re-creates the stored copies on
     * gCalendar's date, and only then is the list data reloaded. The view is refreshed and a toast
     * naming the target date is shown on the UI thread.
     */
    private void moveTasks(final GregorianCalendar gCalendar) {

        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer> (){

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Counts deleted CalendarEvents, so in composite mode a row with both a planned
                // and an actual event adds 2.
                int count = cutMarkedTasks();
                moveMarkedItems(gCalendar);
                // Only the data half runs here; the adapter update waits for onPostExecute on the
                // UI thread.
                reloadDataPartData();
                return count;
            }

            @Override
            protected void onPostExecute(Integer count) {
                updateDateString();
                reloadDataPartView();

                // The toast uses the target date, not the shown day, so these locals shadow the
                // fields.
                int day = gCalendar.get(Calendar.DAY_OF_MONTH);
                int month = gCalendar.get(Calendar.MONTH);
                int year = gCalendar.get(Calendar.YEAR);
                // Formats as day number, localized month name and year, separated by spaces.
                String date = day + " " + MonthConstants.getMonthName(mActivity, month) + " "  + year;

                String message;
                // A count of exactly 1 uses the singular string, which takes only the date. Any
                // other count, including 0, uses the plural string with the count and the date.
                if (count == 1) {
                    message = String.format(mActivity.getString(R.string.move_task_msg), date);
                } else {
                    message = String.format(mActivity.getString(R.string.move_tasks_msg), count, date);
                }

                Toast toast = Toast.makeText(mActivity, message, Toast.LENGTH_LONG);
                // Centered so the toast is not hidden behind the bottom panel.
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        };

        task.execute((Void[]) null);
    }

    /**
     * Pastes the stored selection into the shown day on a background task, then refreshes the list
     * on the UI thread.
     */
    private void duplicateTasks() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The shown day is the target, and mode decides how plain events are copied.
                pasteMarkedItems(gregorianCalendar);
                reloadDataPartData();
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                updateDateString();
                reloadDataPartView();
            }
        };
        task.execute((Void[]) null);
    }

    /**
     * "No items" notice. Large screens use the tablet dialog with one OK button that does nothing
     * extra; small screens use the plain alert from showDialog.
     */
    private void showNoItemsDialog() {
        TabletAlertDialog dialog;
        if (MainActivity.is_large_screen) {
            dialog = new TabletAlertDialog(mActivity, R.string.dlg_no_items);
            dialog.setPositiveButton(R.string.dlg_ok_btn);
            dialog.setDialogResult(new AlertDialogListener() {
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
     * Every category by id, loaded once in the constructor. The category sort in compareEvents and
     * the move-to-actual dialog read it.
     */
    private  HashMap<Integer, Category> categories;

    /**
     * Single-choice category picker for the marked items. The map's keys are copied into an array
     * so the adapter rows and the OK handler use the same order. OK applies the first checked
     * category in that order. If none is checked nothing is written, but the dialog still closes
     * and the list reloads. The local map loaded here, sorted by key, is the one whose checked
     * flags are read.
     */
    private void showCategoriesSelection(final Collection<? extends Object> markedEvents) {
        // Shadows the categories field, because the adapter sets the checked state on these
        // Category objects.
        final HashMap<Integer, Category> categories = mActivity.getDB().getAllCategoriesBySortKey(false);

        Set<Integer> keys = categories.keySet();
        final Object[] keyObjects = keys.toArray();
        final Integer[] categoryKeys = new Integer[keyObjects.length];

        // keySet().toArray() returns Object[], so each key is cast into a typed Integer array.
        for (int i = 0; i < keyObjects.length; i++) {
            categoryKeys[i] = (Integer) keyObjects[i];
        }

        if (MainActivity.is_large_screen) {
            final Dialog dlg = new Dialog(mActivity, R.style.Theme_Dialog_Translucent);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.tablet_dialog_choice_list);

            ((TextView) dlg.findViewById(R.id.dialog_caption)).setText(R.string.dlg_category);

            ListView lv = (ListView) dlg.findViewById(R.id.dialog_content_list);
            LinearLayout llButtons = ((LinearLayout) dlg.findViewById(R.id.dialog_buttons));
            View btnOK = llButtons.findViewById(R.id.dialogSet);
            View btnClear = llButtons.findViewById(R.id.dialogClear);
            // The shared tablet layout has a Clear button that this picker does not use.
            btnClear.setVisibility(View.GONE);
            View btnCancel = llButtons.findViewById(R.id.dialogCancel);
            // The button row is hidden by default in this layout.
            llButtons.setVisibility(View.VISIBLE);

            CategoriesAdapter adapter = new CategoriesAdapter(mActivity, categories, categoryKeys);
            lv.setAdapter(adapter);

            btnOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The loop stops at the first checked category, so with several checked the
                    // earliest in key order wins.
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
                    reloadData();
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
            // Small-screen variant of the same picker, built on a standard AlertDialog with the
            // same OK logic.
            final AlertDialog alert = new AlertDialog.Builder(mActivity).create();
            LayoutInflater lf = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = lf.inflate(R.layout.dialog_choice_list, null);
            alert.setView(dialogView);

            ListView lv = (ListView) dialogView.findViewById(R.id.dialog_categories_list);
            // A short fading edge of 7 pixels on the list's scroll edges.
            lv.setFadingEdgeLength(7);
            lv.setAdapter(new CategoriesAdapter(mActivity, categories, categoryKeys));

            alert.setTitle(mActivity.getString(R.string.dlg_category));
            alert.setButton(Dialog.BUTTON_POSITIVE, mActivity.getString(R.string.dlg_set_btn),
                    new DialogInterface.OnClickListener() {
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
                            reloadData();
                        }
                    });
            alert.setButton(Dialog.BUTTON_NEGATIVE, mActivity.getString(R.string.dlg_cancel_btn),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alert.dismiss();
                        }
                    });
            alert.show();
        }
    }

    /**
     * Writes categoryId into each marked item and saves it with addOrUpdateEvent. Plain
     * CalendarEvent items are updated directly. For a composite row only the planned side changes,
     * and rows without a planned event are skipped. A failed save is printed and the loop
     * continues with the next item.
     */
    private void assignCategoryToEvents(int categoryId, Collection<? extends Object> markedEvents) {
        for (Object item : markedEvents) {
            CalendarEvent event;
            if (item instanceof CalendarEvent) {
                event = (CalendarEvent)item;
                // the planned list marks a task that has an actual entry with its own id
                if (mode == 0) {
                    // reloadDataPartData may have put a non -1 value into this field on planned
                    // events. Resetting it before the write stores -1 in the row instead of that
                    // value.
                    event.setIsPlanned(-1);
                }
            } else {
                event = ((CompositeCalendarEvent)item).planned;
            }
            if (event == null) continue;
            event.setCategoryId(categoryId);
            DbWork dbWork = mActivity.getDB();
            try {
                dbWork.addOrUpdateEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Large-screen only. It shows the date label and routes both right-hand buttons (edit toggle
     * and go-to-today) through the shared click listener.
     */
    private void setupTopPanel() {
        topPanelLabel.setVisibility(View.VISIBLE);
        topPanelButtonRight.setVisibility(View.VISIBLE);
        topPanelButtonRight.setOnClickListener(mBottomPanelClickListener);

        topPanelButtonRight2.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_gototoday));
        topPanelButtonRight2.setOnClickListener(mBottomPanelClickListener);
    }

    /**
     * Finds each bottom panel icon and attaches the shared listener. The order of ids is the
     * contract with setIsEditMode. On small screens positions 0–2 are new, sync and arrange, 3–6
     * are cut, copy, paste and remove, and 7–10 are placeholders. On large screens 0–2 are sync,
     * arrange and new, and 3–6 the same edit commands. The inflated bottom layout must contain
     * every id, or setOnClickListener fails on a null view.
     */
    private void setupBottomPanel() {

        View parent = mActivity.getLayoutBottom();

        int ids[];
        if (MainActivity.is_large_screen) {
            ids = new int[] {
                    R.id.botPanelIconSync, R.id.botPanelIconArrange,
                    R.id.botPanelIconNew,
                    R.id.botPanelIconCut, R.id.botPanelIconCopy, R.id.botPanelIconPaste, R.id.botPanelIconRemove
            };
        } else {
            ids = new int[]{
                    R.id.botPanelIconNew,
                    R.id.botPanelIconSync, R.id.botPanelIconArrange,
                    R.id.botPanelIconCut, R.id.botPanelIconCopy, R.id.botPanelIconPaste, R.id.botPanelIconRemove,
                    R.id.botPanelPlaceholder1, R.id.botPanelPlaceholder2, R.id.botPanelPlaceholder3, R.id.botPanelPlaceholder4
            };
        }
        bottomPanelItems = new View[ids.length];


        // The loop runs backwards only by style; each index is handled independently.
        for(int i = bottomPanelItems.length - 1; i >= 0; --i){
            bottomPanelItems[i] = parent.findViewById(ids[i]);

            bottomPanelItems[i].setOnClickListener(mBottomPanelClickListener);
        }

        // The bottom container may have been hidden by another screen.
        mActivity.getLayoutBottom().setVisibility(View.VISIBLE);

    }

    /**
     * Public twin of the top-right button branch: it flips edit mode and redraws the rows.
     */
    public void handleEditActionClick() {
        FlurryAgent.onEvent("TASK PANEL EDIT");
        setIsEditMode(!isEditing);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Pushes the editing flag to the adapter and shows one group of bottom icons. A visibility of
     * 0 is View.VISIBLE. For example, on a small screen while editing, positions 3–6 (cut, copy,
     * paste, remove) are shown and all others are gone. Outside editing the reverse holds, with
     * the placeholders 7–10 visible as well. On large screens the top-right icon also switches
     * between a checkmark and an edit icon.
     */
    private void setIsEditMode(boolean bEdit) {
        isEditing = bEdit;

        mAdapter.setIsEditing(isEditing);

        int[] itemsVisibility;
        if (!MainActivity.is_large_screen) {
            if (isEditing) {
                itemsVisibility = new int[] { View.GONE, View.GONE, View.GONE, // 0, 1, 2
                        0, 0, 0, 0, // 3, 4, 5, 6
                        View.GONE, View.GONE, View.GONE, View.GONE}; // 7, 8, 9, 10
            } else {
                itemsVisibility = new int[] { 0, 0, 0, // 0, 1, 2
                        View.GONE, View.GONE, View.GONE, View.GONE, // 3, 4, 5, 6
                        0, 0, 0, 0}; // 7, 8, 9, 10
            }
        } else {
            if (isEditing) {
                itemsVisibility = new int[] { View.GONE, View.GONE, View.GONE,
                        0, 0, 0, 0};
            } else {
                itemsVisibility = new int[] { 0, 0, 0,
                        View.GONE, View.GONE, View.GONE, View.GONE};
            }
        }
        // If the panel array is shorter than the visibility array or holds a null, the exception
        // is printed. Indices already handled keep their new state, because the loop runs from the
        // end.
        try {
            for (int i = itemsVisibility.length - 1; i >= 0; --i) {
                bottomPanelItems[i].setVisibility(itemsVisibility[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (MainActivity.is_large_screen) {
            if (isEditing) {
                topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_checkmark));
            }
            else {
                topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_edit));
            }
        }
    }

    /**
     * Builds the whole screen, and the order is required. Content and bottom layouts are inflated
     * into the activity, replacing the middle content. Then the panels are wired, the sort
     * criterion and shown day are chosen, and an empty adapter is attached. Categories are loaded
     * before setMode runs the first reload and sort. Finally the swipe listeners, the date label
     * and, on large screens, the stylus gestures are set up.
     */
    public TasksView(MainActivity mActivity, HashMap<String, Object> bundle) {
        super(mActivity, 0, 0);

        LayoutInflater inf = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The middle container is shared between screens, so the previous screen's content is
        // removed first.
        mActivity.getLayoutMiddle().removeAllViews();
        mActivity.getLayoutMiddle().addView(inf.inflate(MainActivity.getLayoutID(R.layout.content_tasks, R.layout.tablet_content_tasks), null),0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));


        View bottom = inf.inflate(MainActivity.getLayoutID(R.layout.bottom_panel_tasks, R.layout.tablet_bottom_panel_tasks), null);

        if (!MainActivity.is_large_screen) {
            // The small-screen bottom background repeats horizontally and mirrors vertically to
            // fill the panel.
            BitmapDrawable bd = ((BitmapDrawable) mActivity.getResources().getDrawable(R.drawable.bottom_menu_background_9));
            bd.setTileModeX(Shader.TileMode.REPEAT);
            bd.setTileModeY(Shader.TileMode.MIRROR);
            bottom.setBackgroundDrawable(bd);
        } else {
            mActivity.updateBotPanelBackground(bottom);
        }


        mActivity.getLayoutBottom().addView(bottom,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        setupBottomPanel();
        if (MainActivity.is_large_screen) {
            layoutTopPanel();
            setupTopPanel();
        }

        // Starts outside edit mode on the planned list (mode 0). A restored bundle may change mode
        // below.
        this.isEditing = false;
        this.mode = 0;

        Settings settings = Settings.getInstance(mActivity);
        // On first run criterion 0 (start time) is stored, so later reads always find the key.
        if (settings.containsKey("sorting_criteria")) {
            this.sortingCriteria = (Integer) settings.getObject("sorting_criteria");
        } else {
            this.sortingCriteria = 0;
            settings.dict.put("sorting_criteria", this.sortingCriteria);
            settings.save();
        }

        // A bundle wins over the saved date. Without one the date stored by saveCurrentDate is
        // used, or today if nothing is stored.
        if (bundle != null)
            restoreState(bundle);
        else {
            if (settings.containsKey("current_date")) {
                this.gregorianCalendar = (GregorianCalendar) settings.getObject("current_date");
            } else {
                this.gregorianCalendar = new GregorianCalendar();
            }
            this.year = gregorianCalendar.get(Calendar.YEAR);
            this.month = gregorianCalendar.get(Calendar.MONTH);
            this.day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
        }

        // The slide animation runs on this container; caching its drawing keeps the animation from
        // redrawing every row each frame.
        linearLayoutAnimContent = (LinearLayout) mActivity.findViewById(R.id.linearLayoutAnimContent);
        linearLayoutAnimContent.setAnimationCacheEnabled(true);
        linearLayoutAnimContent.setDrawingCacheEnabled(true);

        tvDate = (TextView)mActivity.findViewById(R.id.monthYearTview);

        lvTasks = (ListView) mActivity.getLayoutMiddle().findViewById(R.id.listViewTask);

        // Large screens use the composite adapter constructed with this view, starting with no
        // rows. Small screens use a plain list adapter constructed with the activity.
        if (MainActivity.is_large_screen) {
            mAdapter = new TasksAdapter(this);
            allEvents = null;
            mAdapter.setEvents(allEvents);
        } else {
            mAdapter = new TasksAdapter(mActivity);
            events = new ArrayList<CalendarEvent>();
            mAdapter.setEvents(events);
        }

        lvTasks.setAdapter(mAdapter);

        // Must be loaded before setMode below, because performArrange with criterion 2 reads
        // category names from this map.
        categories = mActivity.getDB().getAllCategories();

        // Shows the normal (non-editing) bottom icons.
        setIsEditMode(this.isEditing);
        // The setMode override also reloads, so this is the first data load.
        setMode(this.mode);


        setupGestureListeners();


        updateDateString();


        // The syncing flag is static, so a sync started by an earlier instance of this view is
        // still reflected here by restarting the spinning icon.
        if (MainActivity.is_large_screen) {
            initGListener();

            if (syncing) {
                startSyncAnim();
            }
        }

    }

    /**
     * Spins the sync icon and disables it as a busy indicator. It turns -16360 degrees over 100
     * seconds with deceleration, around the horizontal center and 46% of the height. mHandler
     * clears the animation and re-enables the icon when the sync reports back.
     */
    private void startSyncAnim() {
        final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        final RotateAnimation r = new RotateAnimation(0, -16360, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .46f);
        r.setInterpolator(decelerateInterpolator);
        r.setDuration(100000);
        mActivity.findViewById(R.id.botPanelIconSync).startAnimation(r);

        mActivity.findViewById(R.id.botPanelIconSync).setClickable(false);
    }

    /**
     * Registers the stylus gestures on the large-screen drawing view. It returns early unless
     * "UPGRADED_TO_PRO" is true and "market_version" equals 2. Each direction sequence is paired
     * with one of three listeners that call gestureOccur with action 0 (delete), 1 (sync) or 2
     * (move to actual). The resulting helper is given to the GestureView and redraws it through
     * the ViewInvalidator.
     */
    private void initGListener() {


        // check if PRO
        Settings settings = Settings.getInstance(mActivity) ;
        // Stays 0 when the setting is absent, which fails the check below.
        int market_version = 0;
        if (settings.containsKey("market_version")) {
            market_version = (Integer) settings.getObject("market_version");
        }
        if (!settings.containsKey("UPGRADED_TO_PRO") ||
                !(Boolean) settings.getObject("UPGRADED_TO_PRO") ||
                market_version != 2) {
            return;
        }


        /*
            Delete gestures
        */

        final Direction dBookmark101[] = new Direction[] {
                Direction.DOWNRIGHT,Direction.TOUCH_UP,Direction.DOWNLEFT,
        };
        // Each delete pattern is two diagonal strokes separated by TOUCH_UP, a pen lift. The eight
        // arrays cover the combinations of first and second stroke directions that are accepted.
        final Direction dBookmark102[] = new Direction[] {
                Direction.DOWNLEFT,Direction.TOUCH_UP,Direction.DOWNRIGHT
        };

        final Direction dBookmark103[] = new Direction[] {
                Direction.UPLEFT,Direction.TOUCH_UP,Direction.UPRIGHT
        };
        final Direction dBookmark104[] = new Direction[] {
                Direction.UPRIGHT,Direction.TOUCH_UP,Direction.UPLEFT
        };
        final Direction dBookmark105[] = new Direction[] {
                Direction.UPLEFT,Direction.TOUCH_UP,Direction.DOWNLEFT
        };
        final Direction dBookmark106[] = new Direction[] {
                Direction.DOWNLEFT,Direction.TOUCH_UP,Direction.UPLEFT
        };

        final Direction dBookmark107[] = new Direction[] {
                Direction.DOWNRIGHT,Direction.TOUCH_UP,Direction.UPRIGHT
        };

        final Direction dBookmark108[] = new Direction[] {
                Direction.UPRIGHT,Direction.TOUCH_UP,Direction.DOWNRIGHT
        };

        final GestureListener deleteGL = new GestureListener() {
            @Override
            public void onGestureOccur() {
                gestureOccur(0);
            }
        };




        /*
         *  Sync gestures
         *
         *  */
        final Direction dBookmark301[] = new Direction[] {
                Direction.DOWN, Direction.DOWNRIGHT, Direction.RIGHT, Direction.UPRIGHT,
                Direction.UP, Direction.UPLEFT, Direction.LEFT, Direction.DOWNLEFT,
        };
        // Sync patterns are full loops of eight directions. 301–308 are the eight starting points
        // of one turning direction and 309–316 the same for the other, so a loop drawn from any
        // start either way matches.
        final Direction dBookmark302[] = new Direction[] {
                Direction.DOWNRIGHT, Direction.RIGHT, Direction.UPRIGHT, Direction.UP,
                Direction.UPLEFT, Direction.LEFT, Direction.DOWNLEFT, Direction.DOWN,
        };
        final Direction dBookmark303[] = new Direction[] {
                Direction.RIGHT, Direction.UPRIGHT, Direction.UP, Direction.UPLEFT,
                Direction.LEFT, Direction.DOWNLEFT, Direction.DOWN, Direction.DOWNRIGHT,
        };
        final Direction dBookmark304[] = new Direction[] {
                Direction.UPRIGHT, Direction.UP, Direction.UPLEFT, Direction.LEFT,
                Direction.DOWNLEFT, Direction.DOWN, Direction.DOWNRIGHT, Direction.RIGHT,
        };
        final Direction dBookmark305[] = new Direction[] {
                Direction.UP, Direction.UPLEFT, Direction.LEFT, Direction.DOWNLEFT,
                Direction.DOWN, Direction.DOWNRIGHT, Direction.RIGHT, Direction.UPRIGHT
        };
        final Direction dBookmark306[] = new Direction[] {
                Direction.UPLEFT, Direction.LEFT, Direction.DOWNLEFT, Direction.DOWN,
                Direction.DOWNRIGHT, Direction.RIGHT, Direction.UPRIGHT, Direction.UP,
        };
        final Direction dBookmark307[] = new Direction[] {
                Direction.LEFT, Direction.DOWNLEFT, Direction.DOWN, Direction.DOWNRIGHT,
                Direction.RIGHT, Direction.UPRIGHT, Direction.UP, Direction.UPLEFT,
        };
        final Direction dBookmark308[] = new Direction[] {
                Direction.DOWNLEFT, Direction.DOWN, Direction.DOWNRIGHT, Direction.RIGHT,
                Direction.UPRIGHT, Direction.UP, Direction.UPLEFT, Direction.LEFT,
        };
        final Direction dBookmark309[] = new Direction[] {
                Direction.DOWNLEFT, Direction.LEFT, Direction.UPLEFT, Direction.UP,
                Direction.UPRIGHT, Direction.RIGHT, Direction.DOWNRIGHT, Direction.DOWN,
        };
        final Direction dBookmark310[] = new Direction[] {
                Direction.LEFT, Direction.UPLEFT, Direction.UP, Direction.UPRIGHT,
                Direction.RIGHT, Direction.DOWNRIGHT, Direction.DOWN, Direction.DOWNLEFT,
        };
        final Direction dBookmark311[] = new Direction[] {
                Direction.UPLEFT, Direction.UP, Direction.UPRIGHT, Direction.RIGHT,
                Direction.DOWNRIGHT, Direction.DOWN, Direction.DOWNLEFT, Direction.LEFT,
        };
        final Direction dBookmark312[] = new Direction[] {
                Direction.UP, Direction.UPRIGHT, Direction.RIGHT, Direction.DOWNRIGHT,
                Direction.DOWN, Direction.DOWNLEFT, Direction.LEFT, Direction.UPLEFT,
        };
        final Direction dBookmark313[] = new Direction[] {
                Direction.UPRIGHT, Direction.RIGHT, Direction.DOWNRIGHT, Direction.DOWN,
                Direction.DOWNLEFT, Direction.LEFT, Direction.UPLEFT, Direction.UP,
        };
        final Direction dBookmark314[] = new Direction[] {
                Direction.RIGHT, Direction.DOWNRIGHT, Direction.DOWN, Direction.DOWNLEFT,
                Direction.LEFT, Direction.UPLEFT, Direction.UP, Direction.UPRIGHT,
        };
        final Direction dBookmark315[] = new Direction[] {
                Direction.DOWNRIGHT, Direction.DOWN, Direction.DOWNLEFT, Direction.LEFT,
                Direction.UPLEFT, Direction.UP, Direction.UPRIGHT, Direction.RIGHT,
        };
        final Direction dBookmark316[] = new Direction[] {
            Direction.DOWN, Direction.DOWNLEFT, Direction.LEFT,Direction.UPLEFT,
            Direction.UP, Direction.UPRIGHT, Direction.RIGHT, Direction.DOWNRIGHT,
        };




        final GestureListener syncGL = new GestureListener() {
            @Override
            public void onGestureOccur() {

                // A loop drawn while a sync is running is ignored.
                if(!syncing)
                {
                    gestureOccur(1);
                }
            }
        };



        final Direction dBookmark401[] = new Direction[] {
                Direction.DOWN, Direction.UPRIGHT
        };
        // Move-to-actual patterns are a downward stroke, straight or diagonal, followed by an
        // upward one, straight or up-right: four combinations.
        final Direction dBookmark402[] = new Direction[] {
                Direction.DOWNRIGHT, Direction.UPRIGHT
        };
        final Direction dBookmark403[] = new Direction[] {
                Direction.DOWN, Direction.UP
        };
        final Direction dBookmark404[] = new Direction[] {
                Direction.DOWNRIGHT, Direction.UP
        };



        final GestureListener toActualGL = new GestureListener() {
            @Override
            public void onGestureOccur() {

                gestureOccur(2);
            }
        };

        // All three groups share one list; each Gesture carries its own listener.
        final ArrayList<Gesture> gestures = new ArrayList<Gesture>();
        gestures.add(new Gesture(dBookmark301, syncGL));
        gestures.add(new Gesture(dBookmark302, syncGL));
        gestures.add(new Gesture(dBookmark303, syncGL));
        gestures.add(new Gesture(dBookmark304, syncGL));

        gestures.add(new Gesture(dBookmark305, syncGL));
        gestures.add(new Gesture(dBookmark306, syncGL));
        gestures.add(new Gesture(dBookmark307, syncGL));
        gestures.add(new Gesture(dBookmark308, syncGL));
        gestures.add(new Gesture(dBookmark309, syncGL));
        gestures.add(new Gesture(dBookmark310, syncGL));
        gestures.add(new Gesture(dBookmark311, syncGL));
        gestures.add(new Gesture(dBookmark312, syncGL));

        gestures.add(new Gesture(dBookmark313, syncGL));
        gestures.add(new Gesture(dBookmark314, syncGL));

        gestures.add(new Gesture(dBookmark315, syncGL));


        gestures.add(new Gesture(dBookmark316, syncGL));


        gestures.add(new Gesture(dBookmark101, deleteGL));
        gestures.add(new Gesture(dBookmark102, deleteGL));

        gestures.add(new Gesture(dBookmark103, deleteGL));
        gestures.add(new Gesture(dBookmark104, deleteGL));
        gestures.add(new Gesture(dBookmark105, deleteGL));
        gestures.add(new Gesture(dBookmark106, deleteGL));
        gestures.add(new Gesture(dBookmark107, deleteGL));
        gestures.add(new Gesture(dBookmark108, deleteGL));



        gestures.add(new Gesture(dBookmark401, toActualGL));
        gestures.add(new Gesture(dBookmark402, toActualGL));
        gestures.add(new Gesture(dBookmark403, toActualGL));
        gestures.add(new Gesture(dBookmark404, toActualGL));


        // The helper matches strokes against the gestures list.
        gestureHelper = new GestureHelper(mActivity, gestures, 2);

        final GestureView gestureView = (GestureView) mActivity.findViewById(R.id.gestureView);
        gestureView.setGestureHelper(gestureHelper);

        // The drawing view never scrolls, so 0 is reported. Redraw failures are swallowed and pen
        // events need no handling here.
        gestureHelper.setViewInvalidator(new ViewInvalidator() {
            @Override
            public int getScrollY() {
                return 0;
            }

            @Override
            public void invalidate() {
                try {
                    gestureView.invalidate();
                } catch (Exception e) {

                }
            }

            @Override
            public void onSPenEvent(SPenEvent event) {
            }
        });


    }

    /**
     * Applies a recognized stylus gesture to the rows under the last stroke. The top and bottom of
     * the stroke's bounding rectangle are mapped to list positions, and every row from the first
     * to the last is collected. Rows on screen get a squeeze animation. Then action 0 asks to
     * delete the rows, 1 starts a sync, and 2 opens the move-to-actual dialog for a single planned
     * row.
     */
    private void gestureOccur( final int action) {
        Path temp_path = gestureHelper.getTempPath();

        Rect rect = temp_path.getCurrRect();
        final int posFrom = Path.getItemPositionFromRawYCoordinates(lvTasks, rect.top);
        final int posTo = Path.getItemPositionFromRawYCoordinates(lvTasks, rect.bottom);

        final ArrayList<CompositeCalendarEvent> actions = new ArrayList<CompositeCalendarEvent>();


        // Positions are inclusive, so a stroke within one row gives posFrom == posTo and selects
        // that row alone.
        for (int i = posFrom; i <= posTo; i++) {
            final CompositeCalendarEvent event = (CompositeCalendarEvent) lvTasks.getItemAtPosition(i);
            actions.add(event);

            // List children exist only for visible rows, so the index is relative to the first
            // visible position; off-screen rows give null and are not animated.
            final View view = lvTasks.getChildAt(i-lvTasks.getFirstVisiblePosition());


            if(view != null){
                RotateAnimation r = new RotateAnimation(0, -360,
                        view.getWidth() / 2,
                        view.getHeight() / 2);
                r.setDuration(1000);
                r.setFillAfter(true);



                // Squeezes the row horizontally from 100% to 90% around its center over one
                // second. The end listener then plays the reverse from 90% back to 100% over
                // another second.
                final ScaleAnimation s = new ScaleAnimation(1, .9f,
                        1, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                s.setDuration(1000);
                s.setFillAfter(true);

                s.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (view != null) {
                            final ScaleAnimation s = new ScaleAnimation(.9f, 1,
                                    1, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                            s.setDuration(1000);
                            s.setFillAfter(true);

                            view.startAnimation(s);
                        }
                    }
                });

                view.startAnimation(s);
            }
        }



        TabletAlertDialog dialog = null;
        switch (action) {
            case 0:

                FlurryAgent.onEvent("SPEN GESTURE OCCURE DELETE");


                dialog = new TabletAlertDialog(mActivity, R.string.tasks_stylus_delete);
                dialog.setPositiveButton(R.string.dlg_ok_btn);
                dialog.setNegativeButton(R.string.dlg_cancel_btn);
                dialog.setDialogResult(new AlertDialogListener() {

                    @Override
                    public void onClick(boolean value) {
                        if(value){
                            // fill arraylist
                            final ArrayList<CalendarEvent> checkedTasks = new ArrayList<CalendarEvent>();

                            // Both halves of each selected composite row are deleted, so neither
                            // its planned nor its actual entry remains.
                            for(CompositeCalendarEvent event : actions){
                                if (event.planned != null) {
                                    checkedTasks.add(event.planned);
                                }
                                if (event.actual != null) {
                                    checkedTasks.add(event.actual);
                                }
                            }


                            mActivity.getDB().deleteTasks(checkedTasks);

                            reloadData();

                        }else{
                            return;
                        }

                    }
                });

                break;
            case 1:
                FlurryAgent.onEvent("SPEN GESTURE OCCURE SYNC");

                // showSync brings its own dialogs or progress, so this case returns before the
                // shared dialog code.
                this.showSync();
                return;
            case 2:
                FlurryAgent.onEvent("SPEN GESTURE OCCURE TO ACTUAL");

                // Moving to actual works on exactly one row. Any other count, including zero,
                // shows the "more than one" message.
                if (actions.size() == 1) {
                    final CompositeCalendarEvent event = actions.get(0);
                    // Needs a planned event with no actual yet; a row already paired with an
                    // actual gets the "already actual" message.
                    if (event != null && event.planned != null && event.actual == null) {
                        // A null actual makes the dialog create a new actual entry with
                        // copyTaskToActual.
                        this.showMoveToActualPrompt(event.planned, null);
                        return;
                    } else {
                        dialog = new TabletAlertDialog(mActivity, R.string.tasks_stylus_already_actual);
                        dialog.setPositiveButton(R.string.dlg_ok_btn);
                    }
                } else {
                    dialog = new TabletAlertDialog(mActivity, R.string.tasks_stylus_more_than_one);
                    dialog.setPositiveButton(R.string.dlg_ok_btn);

                }



                break;
            default:
                break;

        }

        // Shows whichever dialog the chosen case built; touching outside or Back closes it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

    }


    /**
     * Tab captions; index 0 (planned) and 1 (actual) are the mode values used throughout this
     * view.
     */
    @Override
    protected int[] getHeadersCaptions() {
        return new int[]{R.string.tab_planned, R.string.tab_actual};
    }

    /**
     * After the template records the new mode, the data is reloaded. On small screens this
     * switches between the planned and actual lists.
     */
    @Override
    protected void setMode(int mode)
    {
        super.setMode(mode);
        this.reloadData();
    }

    /**
     * Jumps to today. updateDateString also hides the large-screen go-to-today button, because the
     * shown day then equals today.
     */
    @Override
    public void handleGoToTaskMenuItem() {
        gregorianCalendar = new GregorianCalendar();
        year = gregorianCalendar.get(Calendar.YEAR);
        month = gregorianCalendar.get(Calendar.MONTH);
        day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
        reloadData();
        updateDateString();
    }

    /**
     * Writes "<weekday> - <day> <month name> <year>" into the date label. DAY_OF_WEEK runs 1–7
     * starting at Sunday, so subtracting 1 gives the zero-based index DayOfWeekConstants expects;
     * a Monday (2) becomes 1. The weekday comes from gregorianCalendar while day, month and year
     * come from the fields. On large screens the go-to-today button is shown only when the shown
     * day is not today.
     */
    private void updateDateString() {
        String dayOfWeek  = DayOfWeekConstants.getDayName(mActivity, gregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1);

        if (!MainActivity.is_large_screen) {
            tvDate.setText(dayOfWeek+" - "+ day +" "+(MonthConstants.getMonthName(mActivity, month))+" "+ year);
            // Lets the activity rebuild its options menu for the new date.
            mActivity.invalidateOptionsMenu();
        } else {
            topPanelLabel.setText(dayOfWeek+" - "+ day +" "+(MonthConstants.getMonthName(mActivity, month))+" "+ year);
            // A fresh calendar holding the current moment, used only for the today comparison; it
            // shadows the field.
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            int today = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
            int todayMonth = gregorianCalendar.get(Calendar.MONTH);
            int todayYear = gregorianCalendar.get(Calendar.YEAR);
            topPanelButtonRight2.setVisibility(day == today && month == todayMonth && year == todayYear ?
                    View.GONE: View.VISIBLE );
        }
    }

    /**
     * Loads and displays in one go on the calling thread. Background callers run the two halves
     * separately so the adapter is only touched on the UI thread.
     */
    private void reloadData() {
        reloadDataPartData();
        reloadDataPartView();
    }

    /**
     * Queries the shown day. On large screens each planned event is paired with the first actual,
     * scanning from the end, whose getIsPlanned equals the planned id. That actual is removed so
     * it cannot pair twice, and leftover actuals become rows without a planned side, appended in
     * reverse order. Example: planned ids 4 and 7, actual A linked to 7, actual B linked to -1:
     * rows (4, none), (7, A), (none, B).
     */
    private void reloadDataPartData() {

        if (MainActivity.is_large_screen) {
            final ArrayList<CalendarEvent> planned = mActivity.getDB().getDayEvents(year, month, day, true);
            final ArrayList<CalendarEvent> actual = mActivity.getDB().getDayEvents(year, month, day, false);

            final ArrayList<CalendarEvent> tmpPlanned = new ArrayList<CalendarEvent>();
            final ArrayList<CalendarEvent> tmpActual = new ArrayList<CalendarEvent>();

            for (int i = 0, numPlanned = planned.size(); i < numPlanned; ++i) {
                final CalendarEvent evntPlanned = planned.get(i);
                final int id = evntPlanned.getId();
                CalendarEvent evntActual = null;
                // find actual that matches
                for (int j = actual.size() - 1; j >= 0; --j) {
                    if (actual.get(j).getIsPlanned() == id) {
                        evntActual = actual.remove(j);
                        break;
                    }
                }
                tmpPlanned.add(evntPlanned);
                tmpActual.add(evntActual);
            }
            // add missed actual elements
            for (int i = actual.size()-1; i >= 0; --i) {
                tmpPlanned.add(null);
                tmpActual.add(actual.get(i));
            }
            // tmpPlanned and tmpActual always grow together, so index i of both forms row i.
            final int numTotal = tmpPlanned.size();
            allEvents = new CompositeCalendarEvent[numTotal];
            for (int i = 0; i < numTotal; ++i) {
                allEvents[i] = new CompositeCalendarEvent(tmpPlanned.get(i), tmpActual.get(i));
            }
        } else {
            // Small-screen planned list. Any planned event that an actual entry links to receives
            // that link value, which equals the planned event's own id. This check runs once for
            // every pair of actual and planned events.
            if (mode == 0) {
                events = mActivity.getDB().getDayEvents(year, month, day, true);
                ArrayList<CalendarEvent> actualEvents =  mActivity.getDB().getDayEvents(year, month, day, false);

                for (CalendarEvent actualEvent : actualEvents) {
                    if (actualEvent != null) {
                        for (CalendarEvent plannedEvent : events) {
                            if (plannedEvent != null) {
                                if (actualEvent.getIsPlanned() == plannedEvent.getId()) {
                                    plannedEvent.setIsPlanned(actualEvent.getIsPlanned());
                                }
                            }
                        }

                    }
                }

            } else{
                // Actual mode shows only actual events, with no pairing.
                events =  mActivity.getDB().getDayEvents(year, month, day, false);
            }
        }
    }

    /**
     * Sorts the loaded data, which also persists the criterion, then hands it to the adapter and
     * redraws. It must run on the UI thread and after reloadDataPartData, which fills allEvents
     * before the large-screen sort reads it.
     */
    private void reloadDataPartView() {
        performArrange(sortingCriteria);
        if (!MainActivity.is_large_screen) {
            mAdapter.setEvents(events);
        } else {
            mAdapter.setEvents(allEvents);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Called when another screen replaces this one. It clears the shared top (large screens) and
     * bottom panels and removes the swipe listener from the shared middle container, so the next
     * screen does not inherit day swiping.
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
    }

    /**
     * Back closes an open popup first, then returns to the screen this view was opened from (id 3)
     * with its saved bundle, and otherwise offers to quit.
     */
    @Override
    public void handleBackBtn() {

        if (closePopup()) {
            return;
        }

        if (calendarBundle != null) {
            mActivity.handleMenuItemSelection(3, calendarBundle);
        } else {
            mActivity.showQuitDialog();
        }
    }

    /**
     * Returns true only when it actually dismissed a showing popup, which tells handleBackBtn the
     * press was consumed.
     */
    public boolean closePopup() {
        if (popupWindow != null && popupWindow.isShowing()) { // close popup and return
            popupWindow.dismiss();
            popupWindow = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the editor for the tapped row: a plain event on small screens, a planned/actual pair
     * on large screens. Taps during the day-change animation are ignored so the editor does not
     * open for a day that is about to change.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(!is_animate){
                Object event = mAdapter.getItem(position);
                if (!MainActivity.is_large_screen) {
                    showTaskEditView((CalendarEvent) event);
                } else {
                    CompositeCalendarEvent compositeEvent = (CompositeCalendarEvent) event;
                    showTaskEditView(compositeEvent);
                }
            }
        }
    };

    /**
     * Long press on a small-screen planned row copies that task into the shown day's actual list
     * and shows a confirmation. It returns false, leaving the press unhandled, in actual mode or
     * when the adapter is in composite mode.
     */
    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mode == 0
                    && !mAdapter.isCompositeMode()) {
                eventToMove = events.get(position);
                mActivity.getDB().copyTaskToActual(eventToMove, year, month, day);
                mAdapter.notifyDataSetChanged();
                Toast toast = Toast.makeText(mActivity, R.string.move_to_actual_msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * The task a move acts on. It is set by the long press and showEventMovePrompt and read by
     * updateDate after a date is picked.
     */
    private CalendarEvent eventToMove;


    /**
     * Swipes left or right change the day. A fling counts when vertical drift is at most 250 px,
     * horizontal travel is more than 120 px and horizontal speed is more than 200 px/s. Example:
     * from x=400 to x=250 with 30 px drift at 900 px/s gives 150 > 120 and 900 > 200, so it is a
     * right-to-left swipe and the next day opens. onFling returns false so the list still scrolls
     * and receives taps.
     */
    private void setupGestureListeners() {
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            private static final int SWIPE_MIN_DISTANCE = 120;
            private static final int SWIPE_MAX_OFF_PATH = 250;
            private static final int SWIPE_THRESHOLD_VELOCITY = 200;

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        return false;
                    if (e1.getX() -e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        openNextDay(1);
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        openNextDay(-1);
                    }
                } catch (Exception e) {
                }
                return false;
            }
        });

        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        // The list consumes its own touches, so the listener goes on both the middle container and
        // the list.
        mActivity.getLayoutMiddle().setClickable(true);
        mActivity.getLayoutMiddle().setOnTouchListener(gestureListener);
        lvTasks.setOnTouchListener(gestureListener);
        lvTasks.setOnItemClickListener(itemClickListener);
        lvTasks.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * True while the slide-out animation plays; item taps check it.
     */
    boolean is_animate = false;

    /**
     * Plays the slide-out animation in the swipe direction. Only when it ends does it move the
     * shown day by dX days (+1 next, -1 previous) and refresh. Calendar.add carries across months
     * and years, so moving past a month's last day lands on day 1 of the next month.
     */
    private void openNextDay(final int dX) {

        Animation shake_before = AnimationUtils.loadAnimation(
                mActivity, dX > 0 ? R.anim.slide_left_before : R.anim.slide_right_before);
        shake_before.setFillEnabled(false);
        // With fill disabled and fill-before set, the content returns to its normal position once
        // the animation ends instead of staying slid out.
        shake_before.setFillBefore(true);
        shake_before.setInterpolator(accelerate);
        shake_before.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                is_animate = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                is_animate = false;
                mActivity.getLayoutMiddle().clearAnimation();

                // The date fields are re-read after the add so they match the calendar, including
                // any month or year change.
                gregorianCalendar.add(Calendar.DATE, dX);
                year = gregorianCalendar.get(Calendar.YEAR);
                month = gregorianCalendar.get(Calendar.MONTH);
                day =  gregorianCalendar.get(Calendar.DAY_OF_MONTH);

                refreshScreenOnSwipe();

            }
        });
        linearLayoutAnimContent.startAnimation(shake_before);

    }

    /**
     * Refreshes after a swipe without blocking the UI. onPreExecute updates the date label right
     * away on the UI thread, the database query runs in the background, and the adapter is fed
     * back on the UI thread.
     */
    private void refreshScreenOnSwipe() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

            @Override
            protected void onPreExecute() {
                updateDateString();
            }

            @Override
            protected Void doInBackground(Void... params) {
                reloadDataPartData();
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                reloadDataPartView();
            }
        };
        task.execute((Void[]) null);



    }

    /**
     * Stores the adapter's marked rows in the activity, which acts as the clipboard for moveTasks
     * and duplicateTasks. With nothing marked the clipboard is left unchanged, and only large
     * screens show a "no items" notice.
     */
    private void copyMarkedTasks() {
        ArrayList<? extends Object> markedTasks;
        if (mAdapter.isCompositeMode()) {
            markedTasks = mAdapter.getCompositeCheckedEvents();
        } else {
            markedTasks = mAdapter.getCheckedEvents();
        }

        // The callers in the click listener have already rejected empty selections, so this branch
        // normally stores.
        if (markedTasks.size() > 0) {
            mActivity.setCalendarsToCopy(markedTasks);
        } else {

            if (MainActivity.is_large_screen) {
                TabletAlertDialog dialog = new TabletAlertDialog(mActivity, R.string.dlg_no_items);
                dialog.setPositiveButton(R.string.dlg_ok_btn);
                dialog.setDialogResult(new AlertDialogListener() {
                    @Override
                    public void onClick(boolean value) {

                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Copies each stored item to the given date. Plain events go through copyTask with a flag that
     * is true in planned mode; composite rows go through copyCompositeTask. A null clipboard does
     * nothing.
     */
    private void pasteMarkedItems(GregorianCalendar gregorianCalendar) {
        Collection<? extends Object> markedEvents = mActivity.getCalendarsToCopy();
        if (markedEvents != null) {
            DbWork db = mActivity.getDB();
            for (Object item : markedEvents) {
                if (item instanceof CalendarEvent) {
                    db.copyTask((CalendarEvent)item, gregorianCalendar, mode == 0);
                } else {
                    db.copyCompositeTask((CompositeCalendarEvent)item, gregorianCalendar);
                }

            }
        }
    }

    /**
     * Like pasteMarkedItems but uses the move methods. In moveTasks it runs after cutMarkedTasks
     * has deleted the originals from the list.
     */
    private void moveMarkedItems(GregorianCalendar gregorianCalendar) {
        Collection<? extends Object> markedEvents = mActivity.getCalendarsToCopy();
        if (markedEvents != null) {
            DbWork db = mActivity.getDB();
            for (Object item : markedEvents) {
                if (item instanceof CalendarEvent) {
                    db.moveTask((CalendarEvent)item, gregorianCalendar, mode == 0);
                } else {
                    db.moveCompositeTask((CompositeCalendarEvent)item, gregorianCalendar);
                }

            }
        }
    }

    /**
     * Deletes the marked rows after a yes/no confirmation; a composite row contributes both its
     * planned and its actual event. On yes, the deleted events are also appended to the list
     * stored under "sync_tasks_to_delete", keeping entries already there, before the list reloads.
     * With nothing marked only large screens show a notice.
     */
    private void removeMarkedTasks() {
        final ArrayList<CalendarEvent> checkedTasks;
        if (mAdapter.isCompositeMode()) {
            checkedTasks = new ArrayList<CalendarEvent>();
            for (CompositeCalendarEvent event : mAdapter.getCompositeCheckedEvents()) {
                if (event.planned != null) {
                    checkedTasks.add(event.planned);
                }
                if (event.actual != null) {
                    checkedTasks.add(event.actual);
                }
            }
        } else {
            checkedTasks = mAdapter.getCheckedEvents();
        }

        AlertDialog dialog;
        if(checkedTasks.size() > 0){

            if (MainActivity.is_large_screen) {
                TabletAlertDialog d = new TabletAlertDialog(mActivity, R.string.tasks_delete_message);
                d.setPositiveButton(R.string.dlg_yes_btn);
                d.setNegativeButton(R.string.dlg_no_btn);
                d.setDialogResult(new AlertDialogListener() {
                    @Override
                    public void onClick(boolean value) {
                        if(value){
                            mActivity.getDB().deleteTasks(checkedTasks);

                            final Settings settings = Settings.getInstance(mActivity);

                            ArrayList<CalendarEvent> tasksToDelete = new ArrayList<CalendarEvent>();
                            if (settings.containsKey("sync_tasks_to_delete")) {
                                // The stored list is read back and extended; the same object is
                                // put back and saved.
                                tasksToDelete = (ArrayList<CalendarEvent>) settings.getObject("sync_tasks_to_delete");
                            }
                            tasksToDelete.addAll(checkedTasks);
                            settings.dict.put("sync_tasks_to_delete", tasksToDelete);
                            settings.save();

                            reloadData();

                        }else{
                            return;
                        }
                    }
                });
                d.show();
            } else {
                // Small-screen confirmation with the same yes action; No only closes the dialog.
                dialog = new AlertDialog.Builder(mActivity).create();

                dialog.setMessage(mActivity.getString(R.string.tasks_delete_message));
                dialog.setButton(Dialog.BUTTON_POSITIVE, mActivity.getString(R.string.dlg_yes_btn),
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mActivity.getDB().deleteTasks(checkedTasks);

                                final Settings settings = Settings.getInstance(mActivity);

                                ArrayList<CalendarEvent> tasksToDelete = new ArrayList<CalendarEvent>();
                                if (settings.containsKey("sync_tasks_to_delete")) {
                                    tasksToDelete = (ArrayList<CalendarEvent>) settings.getObject("sync_tasks_to_delete");
                                }
                                tasksToDelete.addAll(checkedTasks);
                                settings.dict.put("sync_tasks_to_delete", tasksToDelete);
                                settings.save();

                                reloadData();
                            }
                        });
                dialog.setButton(Dialog.BUTTON_NEGATIVE, mActivity.getString(R.string.dlg_no_btn),
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                dialog.show();
            }

        }else{

            if (MainActivity.is_large_screen) {
                TabletAlertDialog alertDialog = new TabletAlertDialog(mActivity, R.string.dlg_no_items);
                alertDialog.setPositiveButton(R.string.dlg_ok_btn);
                alertDialog.setDialogResult(new AlertDialogListener() {
                    @Override
                    public void onClick(boolean value) {

                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Deletes the marked rows immediately, without confirmation and without adding them to
     * "sync_tasks_to_delete". It returns how many CalendarEvents were deleted, so a composite row
     * with both halves counts 2. It is called from moveTasks' background step.
     */
    private int cutMarkedTasks() {
        final ArrayList<CalendarEvent> checkedTasks;
        if (mAdapter.isCompositeMode()) {
            checkedTasks = new ArrayList<CalendarEvent>();
            for (CompositeCalendarEvent event : mAdapter.getCompositeCheckedEvents()) {
                if (event.planned != null) {
                    checkedTasks.add(event.planned);
                }
                if (event.actual != null) {
                    checkedTasks.add(event.actual);
                }
            }
        } else {
            checkedTasks = mAdapter.getCheckedEvents();
        }
        if(checkedTasks.size() > 0){
            mActivity.getDB().deleteTasks(checkedTasks);
        }
        return checkedTasks.size();
    }

    /**
     * Single-choice popup whose caption i stands for IDS[i]. The row whose id equals IDtoHL starts
     * checked. Picking a row passes IDS[position] to handlePopupActionItem and closes the popup.
     * Exactly two captions get plain rows; any other count gets radio-button rows, so the
     * five-option arrange popup shows radio buttons.
     */
    private void showBottomPopup(int title, int[] captionIDS, final int[] IDS, final int IDtoHL) {


        String captions[] = new String[captionIDS.length];
        // Stays -1 when no id matches, leaving no row checked.
        int selected = -1;
        for(int i = 0; i < captions.length; ++i){
            captions[i] = mActivity.getString(captionIDS[i]);

            if(IDtoHL == IDS[i])
                selected = i;
        }

        final AlertDialog alert;
        final Dialog dlg;
        final ListView modeList;
        // Large screens use a translucent tablet dialog with its own caption and list. Small
        // screens build an AlertDialog around a new ListView. Exactly one of alert and dlg is
        // non-null afterwards.
        if (MainActivity.is_large_screen) {
            dlg = new Dialog(mActivity, R.style.Theme_Dialog_Translucent);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.tablet_dialog_choice_list);
            ((TextView) dlg.findViewById(R.id.dialog_caption)).setText(title);
            modeList = (ListView) dlg.findViewById(R.id.dialog_content_list);

            alert = null;
        } else {
            alert = (new AlertDialog.Builder(mActivity)).create();
            alert.setTitle(title);
            modeList = new ListView(mActivity);

            dlg = null;
        }

        modeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        int resourceID;
        if (!MainActivity.is_large_screen) {
            if (captions.length == 2) {
                resourceID = android.R.layout.simple_list_item_1;
            } else
                resourceID = android.R.layout.simple_list_item_single_choice;
        } else {
            if (captions.length == 2) {
                resourceID = R.layout.tablet_simple_list_item_1;
            } else {
                resourceID = R.layout.tablet_simple_list_item_single_choice;
            }
        }
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(mActivity, resourceID,
                android.R.id.text1, captions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // On tablets the last row gets the popup's bottom background and the others the
                // cell selector, so the list looks like one rounded panel.
                if (MainActivity.is_large_screen) {
                    if (position == getCount()-1) {
                        v.setBackgroundResource(mActivity.getThemeAttribute(R.attr.popup_bottom));
                    }
                    else {
                        v.setBackgroundResource(mActivity.getThemeAttribute(R.attr.popup_cell_selector));

                    }
                }

                return v;
            }
        };
        modeList.setAdapter(modeAdapter);
        // A transparent cache color hint keeps the dialog background from being painted over while
        // the list scrolls.
        modeList.setCacheColorHint(0);
        modeList.setItemChecked(selected, true);
        modeList.setSelection(selected);

        if (alert != null) {
            alert.setView(modeList);
        }

        // Final copies let the click listener close whichever dialog was built.
        final AlertDialog alertCopy = alert;
        final Dialog dlgCopy = dlg;

        modeList.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handlePopupActionItem(IDS[position]);

                if (alertCopy != null) {
                    alertCopy.cancel();
                } else if (dlgCopy != null) {
                    dlgCopy.dismiss();
                }
            }
        });

        if (alert != null) {
            alert.show();
        } else {
            dlg.show();
        }
    }

    /**
     * Entry point for syncing from the button, the gesture and the widget. Without the upgrade
     * setting it opens the purchase dialog with the saved view state instead.
     */
    public void showSync(){
        if (Settings.getInstance(mActivity).containsKey("UPGRADED_TO_PRO") &&
                (Boolean) Settings.getInstance(mActivity).getObject("UPGRADED_TO_PRO"))
            refreshCalendarAuth();
        else {
            saveState();
            SettingsMainView.showPurchaseProVersionDialog(mActivity, savedState);
        }
    }

    /**
     * Starts a sync, signing in first if needed. Offline, it shows a "no internet" dialog. With an
     * access token it goes straight to fullSync. Otherwise it shows the sign-in dialog. If a token
     * exists after that dialog closes, the account is initialized in the background and this
     * method runs again, now reaching fullSync. If not, the progress bar is hidden.
     */
    private void refreshCalendarAuth(){

        if(mActivity.isOnline()){

            if(CalendarSynchronizer.getInstance(mActivity).isAccessTokenEnable()){

                fullSync();

            }else{

                mActivity.showGlobalProgressBar();
                // The sign-in dialog requests access to the calendar scope.
                final GoogleAuthDialog authDialog = new GoogleAuthDialog(mActivity, "https://www.googleapis.com/auth/calendar");

                authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(CalendarSynchronizer.getInstance(mActivity).isAccessTokenEnable()){

                            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){

                                @Override
                                protected void onPreExecute() {

                                }

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    Boolean ret = false;

                                    try{
                                        // The result of initAccount is not checked; the repeated
                                        // call decides from the token state alone.
                                        ret = CalendarSynchronizer.getInstance(mActivity).initAccount();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    return ret;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    mActivity.hideGlobalProgressBar();
                                    // Re-entering here rather than calling fullSync also re-checks
                                    // the network, so losing the connection meanwhile shows the
                                    // offline dialog.
                                    refreshCalendarAuth();
                                }
                            };
                            task.execute((Void[]) null);
                        } else {
                            mActivity.hideGlobalProgressBar();
                        }
                    }
                });
                authDialog.show();
            }


        }else{

            if (MainActivity.is_large_screen) {
                TabletAlertDialog dialog = new TabletAlertDialog(mActivity, R.string.dlg_no_internet);
                dialog.setPositiveButton(R.string.dlg_ok_btn);
                dialog.setDialogResult(new AlertDialogListener() {
                    @Override
                    public void onClick(boolean value) {

                    }
                });
                dialog.show();
            } else {

                AlertDialog dialog = (new AlertDialog.Builder(mActivity)).create();
                dialog.setMessage(mActivity.getString(R.string.dlg_no_internet));
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setButton(Dialog.BUTTON_POSITIVE, mActivity.getString(R.string.dlg_ok_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                dialog.show();
            }

        }
    }

    /**
     * Asks where to move a task. An event whose getIsPlanned is not -1 gets only "to date"; one
     * with -1 also gets "to actual list". The checked position is shifted by one when only one
     * option is shown, so 0 always means "copy to actual" and 1 means "pick a date". Example: one
     * option, position 0 becomes 1, and the date dialog (id 1) opens; the picked date arrives in
     * updateDate.
     */
    private void showEventMovePrompt(CalendarEvent event) {
        eventToMove = event;

        final String[] ss;
        if (event.getIsPlanned() != -1) {
            ss = new String[] { mActivity.getString(R.string.to_date) };
        } else {
            ss = new String[] { mActivity.getString(R.string.to_actual_list),
                    mActivity.getString(R.string.to_date)};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.transfer_task);

        final ListView modeList = new ListView(mActivity);
        modeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_list_item_single_choice, android.R.id.text1, ss);
        modeList.setAdapter(modeAdapter);
        modeList.setItemChecked(0, true);
        builder.setView(modeList);
        builder.setPositiveButton(R.string.settings_set, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                int pos = modeList.getCheckedItemPosition();

                if (ss.length == 1) {
                    pos++;
                }

                if (pos == 0) {
                    mActivity.getDB().copyTaskToActual(eventToMove, year, month, day);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mActivity.showDialog(1);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called with the date chosen for eventToMove, read from the activity as year, month, day.
     * Picking the shown day does nothing. In planned mode the link value is reset to -1, and
     * events with repeat value 32 or 8 are refused with an error message. Otherwise the task is
     * moved and the list reloads. bFrom is not used here.
     */
    @Override
    public void updateDate(boolean bFrom) {
        int[] date = mActivity.getDate();
        if (date[0] != year || date[1] != month || date[2] != day) {
            if (mode == 0) {
                eventToMove.setIsPlanned(-1);
                if (eventToMove.getRepeat() == 32
                        || eventToMove.getRepeat() == 8) {
                    showTaskMoveError(R.string.tasks_move_error_weekly);
                    return;
                }
            }
            mActivity.getDB().moveTaskToDate(eventToMove, date[0], date[1], date[2]);
            reloadData();
        }
    }

    /**
     * Plain one-button alert for move errors; OK only closes it.
     */
    private void showTaskMoveError(int resID) {
        AlertDialog dialog = (new AlertDialog.Builder(mActivity)).create();
        dialog.setMessage(mActivity.getString(resID));
        dialog.setButton(Dialog.BUTTON_POSITIVE, mActivity.getString(R.string.dlg_ok_btn),
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.show();
    }

    /**
     * Opens the editor for a plain event on the shown day.
     */
    public void showTaskEditView(CalendarEvent event) {
       mActivity.showEditScreen(year, month, day, event);
    }

    /**
     * Opens the editor for a planned/actual pair on the shown day.
     */
    public void showTaskEditView(CompositeCalendarEvent compositeEvent) {
        mActivity.showEditScreen(year, month, day, compositeEvent);
    }


    /**
     * Dialog for recording the actual times of a task. The pickers start at the planned times, or
     * at the actual times when actualEvent is given. The planned duration in minutes is computed
     * once for the comparison line. Set writes the picker times into the chosen event's own date
     * and stores them. Without actualEvent it creates an actual entry through copyTaskToActual;
     * with one it saves that actual event.
     */
    public void showMoveToActualPrompt(final CalendarEvent event, final CalendarEvent actualEvent) {
        final Dialog dlg = new Dialog(mActivity, R.style.Theme_Dialog_Translucent);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.tablet_dialog_move_to_actual);

        final TextView tvCategory = (TextView) dlg.findViewById(R.id.tvDlgMoveCategory);
        final TextView tvTitle = (TextView) dlg.findViewById(R.id.tvDlgMoveTitle);
        final TextView tvDuration = (TextView) dlg.findViewById(R.id.tvDlgMoveDuration);
        final TextView tvDurationDelta = (TextView) dlg.findViewById(R.id.tvDlgMoveDurationDelta);
        final ImageView imgDurationDelta = (ImageView) dlg.findViewById(R.id.imgDlgMoveDurationDelta);

        final View llStartTime = dlg.findViewById(R.id.llDlgMoveStartTime);
        final View llEndTime = dlg.findViewById(R.id.llDlgMoveEndTime);

        final TextView tvStartTime = (TextView) dlg.findViewById(R.id.tvDlgMoveStartTime);
        final TextView tvEndTime = (TextView) dlg.findViewById(R.id.tvDlgMoveEndTime);

        final TimePicker pickerStart = (TimePicker) dlg.findViewById(R.id.timePickerFrom);
        final TimePicker pickerEnd = (TimePicker) dlg.findViewById(R.id.timePickerTo);

        final TextView tvSet = (TextView) dlg.findViewById(R.id.dialogSet);
        final TextView tvCancel = (TextView) dlg.findViewById(R.id.dialogCancel);

        final Button btnClearStart = (Button) dlg.findViewById(R.id.btnDlgMoveStartTimeClear);
        btnClearStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clear only blanks the labels and hides the picker; Set still reads both pickers,
                // so the event still gets their current values.
                tvStartTime.setText("");
                tvDuration.setText("");
                tvDurationDelta.setText("");
                imgDurationDelta.setVisibility(View.GONE);
                pickerStart.setVisibility(View.GONE);
                llStartTime.setBackgroundResource(mActivity.getThemeAttribute(R.attr.popup_middle));

                btnClearStart.setVisibility(View.INVISIBLE);
            }
        });
        final Button btnClearEnd = (Button) dlg.findViewById(R.id.btnDlgMoveEndTimeClear);
        btnClearEnd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tvEndTime.setText("");
                tvDuration.setText("");
                tvDurationDelta.setText("");
                imgDurationDelta.setVisibility(View.GONE);
                pickerEnd.setVisibility(View.GONE);
                llEndTime.setBackgroundResource(mActivity.getThemeAttribute(R.attr.popup_middle));

                btnClearEnd.setVisibility(View.INVISIBLE);
            }
        });

        pickerStart.setIs24HourView(android.text.format.DateFormat.is24HourFormat(mActivity));
        pickerEnd.setIs24HourView(android.text.format.DateFormat.is24HourFormat(mActivity));

        // Stays -1 unless both times are valid, and -1 hides the comparison with the plan.
        int durationOfPlanned = -1;

        if (event.getStartValid()) {
            final Calendar c = Calendar.getInstance(TimeZone.getDefault());
            c.setTimeInMillis(event.getStartDate());
            pickerStart.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            pickerStart.setCurrentMinute(c.get(Calendar.MINUTE));

            // Start time as minutes since midnight, e.g. 22:30 gives 1350, used as the base for
            // the subtraction below.
            durationOfPlanned = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        }
        if (event.getEndValid()) {
            final Calendar c = Calendar.getInstance(TimeZone.getDefault());
            c.setTimeInMillis(event.getEndDate());
            pickerEnd.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            pickerEnd.setCurrentMinute(c.get(Calendar.MINUTE));

            if (durationOfPlanned >= 0) { // end - start
                durationOfPlanned = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) - durationOfPlanned;
                if (durationOfPlanned < 0) {
                    // A plan that crosses midnight wraps by one day. Example: 22:30 to 01:15 gives
                    // 75 - 1350 = -1275, plus 1440 = 165 minutes.
                    durationOfPlanned += 1440;
                }
            }
        }

        final int plannedDuration = durationOfPlanned;



        if (plannedDuration < 0) {
            tvDurationDelta.setVisibility(View.GONE);
            imgDurationDelta.setVisibility(View.GONE);
        }


        // Shows the category name from the map loaded in the constructor.
        Category cat = categories.get(event.getCategoryId());
        tvCategory.setText(cat.name);

        tvTitle.setText(event.getDescription());

        // Every picker change refreshes its time label and the duration line and reveals that
        // side's Clear button again.
        pickerStart.setOnTimeChangedListener(new OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                updateTimeFromPicker(view, tvStartTime);
                updateActualTasksDuration(pickerStart, pickerEnd, tvDuration, tvDurationDelta, imgDurationDelta, plannedDuration, tvSet);
                btnClearStart.setVisibility(View.VISIBLE);
            }
        });
        pickerEnd.setOnTimeChangedListener(new OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                updateTimeFromPicker(view, tvEndTime);
                updateActualTasksDuration(pickerStart, pickerEnd, tvDuration, tvDurationDelta, imgDurationDelta, plannedDuration, tvSet);
                btnClearEnd.setVisibility(View.VISIBLE);
            }
        });

        // Set applies to the passed actual event when there is one, otherwise to the planned event
        // object itself before it is copied.
        tvSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CalendarEvent eventToEdit;
                if (actualEvent == null) {
                    eventToEdit = event;
                } else {
                    eventToEdit = actualEvent;
                }

                // Uses the default zone. Only hour and minute are replaced, so the date, seconds
                // and milliseconds already stored in the event are kept.
                GregorianCalendar c = new GregorianCalendar();

                c.setTimeInMillis(eventToEdit.getStartDate());
                c.set(Calendar.HOUR_OF_DAY, pickerStart.getCurrentHour());
                c.set(Calendar.MINUTE, pickerStart.getCurrentMinute());
                eventToEdit.setStartValid(true);
                eventToEdit.setStartDate(c.getTimeInMillis());

                c.setTimeInMillis(eventToEdit.getEndDate());
                c.set(Calendar.HOUR_OF_DAY, pickerEnd.getCurrentHour());
                c.set(Calendar.MINUTE, pickerEnd.getCurrentMinute());
                eventToEdit.setEndValid(true);
                eventToEdit.setEndDate(c.getTimeInMillis());

                if (actualEvent == null) {
                    mActivity.getDB().copyTaskToActual(eventToEdit, year, month, day);
                } else {
                    mActivity.getDB().addOrUpdateEvent(eventToEdit);
                }
                // Reload before dismissing so the list shows the new or updated actual entry.
                reloadData();
                dlg.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // Pickers start hidden. Tapping a time row toggles its own picker, hides the other, and
        // highlights the row whose picker is open.
        pickerStart.setVisibility(View.GONE);
        pickerEnd.setVisibility(View.GONE);
        llStartTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchViewVisibility(pickerStart);
                pickerEnd.setVisibility(View.GONE);

                llEndTime.setBackgroundResource(mActivity.getThemeAttribute(R.attr.popup_middle));
                llStartTime.setBackgroundResource(
                        pickerStart.getVisibility() == View.VISIBLE ?
                                mActivity.getThemeAttribute(R.attr.popup_cell_pressed) :
                                mActivity.getThemeAttribute(R.attr.popup_middle));
            }
        });
        llEndTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchViewVisibility(pickerEnd);
                pickerStart.setVisibility(View.GONE);

                llStartTime.setBackgroundResource(mActivity.getThemeAttribute(R.attr.popup_middle));
                llEndTime.setBackgroundResource(
                        pickerEnd.getVisibility() == View.VISIBLE ?
                                mActivity.getThemeAttribute(R.attr.popup_cell_pressed) :
                                mActivity.getThemeAttribute(R.attr.popup_middle));
            }
        });

        // An existing actual's times replace the planned ones in the pickers, while
        // plannedDuration stays based on the plan.
        if (actualEvent != null) {
            if (actualEvent.getStartValid()) {
                final Calendar c = Calendar.getInstance(TimeZone.getDefault());
                c.setTimeInMillis(actualEvent.getStartDate());
                pickerStart.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                pickerStart.setCurrentMinute(c.get(Calendar.MINUTE));
            }
            if (actualEvent.getEndValid()) {
                final Calendar c = Calendar.getInstance(TimeZone.getDefault());
                c.setTimeInMillis(actualEvent.getEndDate());
                pickerEnd.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                pickerEnd.setCurrentMinute(c.get(Calendar.MINUTE));
            }
        }

        // Fills the labels and duration once before showing, because the time listeners fire only
        // on later changes.
        updateTimeFromPicker(pickerStart, tvStartTime);
        updateTimeFromPicker(pickerEnd, tvEndTime);
        updateActualTasksDuration(pickerStart, pickerEnd, tvDuration, tvDurationDelta, imgDurationDelta, plannedDuration, tvSet);

        dlg.show();
    }



    /**
     * Shows the picked span as h:mm and, when a planned duration is known, how far it differs from
     * the plan. The span wraps past midnight: 23:00 to 00:30 gives -1350 + 1440 = 90, shown
     * "1:30". Equal times give 0, not 24 hours. A difference of zero or more is green with an up
     * icon, e.g. plan 60 and actual 90 show " (+00:30)"; a negative difference is red with a down
     * icon and shown as its absolute value.
     */
    private void updateActualTasksDuration(TimePicker from, TimePicker to,
            TextView tvDuration, TextView tvDurationDelta, ImageView imgDurationDelta,
            int plannedDuration, View okBtn)
    {

        int minutes = (to.getCurrentHour()*60 + to.getCurrentMinute()) -
                (from.getCurrentHour()*60 + from.getCurrentMinute());

        if(minutes < 0){ // overlap 00:00
            minutes += 24 * 60;
        }

        // Set is enabled on every update.
        okBtn.setEnabled(true);
        tvDuration.setText(String.format("%d:%02d", minutes / 60, (minutes % 60)));

        if(plannedDuration >= 0){
            tvDurationDelta.setVisibility(View.VISIBLE);
            imgDurationDelta.setVisibility(View.VISIBLE);

            int red = Color.rgb(195, 46, 46);
            int green = Color.rgb(53, 116, 36);

            int diff = minutes - plannedDuration;
            if(diff >= 0){
                tvDurationDelta.setTextColor(green);
                imgDurationDelta.setImageResource(mActivity.getThemeAttribute(R.attr.icn_difference_up));
                tvDurationDelta.setText(String.format(" (+%02d:%02d)", diff / 60, diff % 60));
            }else{
                tvDurationDelta.setTextColor(red);
                imgDurationDelta.setImageResource(mActivity.getThemeAttribute(R.attr.icn_difference_down));
                diff = -diff;
                tvDurationDelta.setText(String.format(" (-%02d:%02d)", diff / 60, diff % 60));
            }
        }
    }





    /**
     * Shows the picker's time in the label: a 24-hour pattern or 12-hour with am/pm, matching the
     * picker's own mode.
     */
    private void updateTimeFromPicker(TimePicker picker, TextView tv) {
        final boolean is24 = picker.is24HourView();

        // The date part is irrelevant; only hour and minute are formatted.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
        c.set(Calendar.MINUTE, picker.getCurrentMinute());

        tv.setText(android.text.format.DateFormat.format(is24 ? "kk:mm" : "hh:mm a", c.getTime()));
    }

    /**
     * Flips between GONE and VISIBLE; a view that is INVISIBLE becomes GONE.
     */
    private void switchViewVisibility(View v) {
        v.setVisibility(v.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * Orders two events by one criterion, with the float sort key breaking every tie. It works on
     * copies made with the copy constructor; if copying either one throws, the two compare equal.
     * Start (0) and end (1) put events with a valid time first, then compare "HH:mm" strings, so
     * only the time of day counts; zero-padding makes the strings sort correctly, e.g. "09:05"
     * before "14:00". Category (2) and title (6) compare text, then put events with both times
     * valid first. Duration (3) puts events with both times valid first, then the longer duration
     * first.
     */
    protected int compareEvents(CalendarEvent pEvent1, CalendarEvent pEvent2, int sortingCriteria) {

        final CalendarEvent event1;
        final CalendarEvent event2;
        try {
            event1 = new CalendarEvent(pEvent1);
            event2 = new CalendarEvent(pEvent2);
        } catch (Exception e) {
            return 0;
        }

        final boolean bFirstBothValid = event1.getStartValid() && event1.getEndValid();
        final boolean bSecondBothValid = event2.getStartValid() && event2.getEndValid();


        int ret = 0;

        if (sortingCriteria == 0) { // Starting time
            final boolean bFirstValid = event1.getStartValid();
            if (bFirstValid != event2.getStartValid()) {
                ret = bFirstValid ? -1 : 1;
                return ret;
            }
            else if (bFirstValid) {
                // The shared cal and df fields are reused here instead of allocating for every
                // comparison.
                cal.setTimeInMillis(event1.getStartDate());
                String str1 = df.format(cal.getTime());
                cal.setTimeInMillis(event2.getStartDate());
                String str2 = df.format(cal.getTime());
                ret = str1.compareTo(str2);
                if (ret != 0) {
                    return ret;
                }
            }
        } else if (sortingCriteria == 1) { // Ending time
            final boolean bFirstValid = event1.getEndValid();
            if (bFirstValid != event2.getEndValid()) {
                ret = bFirstValid ? -1 : 1;
                return ret;
            }
            else if (bFirstValid) {

                cal.setTimeInMillis(event1.getEndDate());
                // An event whose end is earlier than its start crosses midnight. Such events sort
                // after those that end on the same day, whatever their clock times.
                final boolean bFirstCross = event1.getStartValid() && event1.getEndDate() < event1.getStartDate();
                final boolean bSecondCross = event2.getStartValid() && event2.getEndDate() < event2.getStartDate();

                if (bFirstCross != bSecondCross) {
                    ret = bFirstCross ? 1 : -1;
                    return ret;
                } else {
                    String str1 = df.format(cal.getTime());
                    cal.setTimeInMillis(event2.getEndDate());
                    String str2 = df.format(cal.getTime());
                    ret = str1.compareTo(str2);
                    if (ret != 0) {
                        return ret;
                    }
                }
            }
        } else if (sortingCriteria == 2) { // Category
            // Compares only when both category ids are in the map. Otherwise the sort key decides.
            if (categories.containsKey(event1.getCategoryId()) && categories.containsKey(event2.getCategoryId())) {
                ret = categories.get(event1.getCategoryId()).name.compareTo(categories.get(event2.getCategoryId()).name);
                if (ret != 0) {
                    return ret;
                }
                else if (bFirstBothValid != bSecondBothValid) {
                    ret = bFirstBothValid ? -1 : 1;
                    return ret;
                }
            }
        } else if (sortingCriteria == 3) { // Time period
            if (bFirstBothValid != bSecondBothValid) {
                ret = bFirstBothValid ? -1 : 1;
                return ret;
            } else if (bFirstBothValid && bSecondBothValid) {
                // Durations in milliseconds. A negative span gets one day (86400000 ms) added,
                // e.g. 23:00 to 01:00 becomes 2 hours.
                Long dur1 = event1.getEndDate() - event1.getStartDate();
                Long dur2 = event2.getEndDate() - event2.getStartDate();
                if (dur1 < 0) {
                    dur1 += 86400000;
                }
                if (dur2 < 0) {
                    dur2 += 86400000;
                }
                // Arguments are reversed so the longer duration sorts first.
                ret = dur2.compareTo(dur1);
                if (ret != 0) {
                    return ret;
                }
            }
        } else if (sortingCriteria == 6) { // Title
            ret = event1.getLabel().compareTo(event2.getLabel());
            if (ret != 0) {
                return ret;
            }
            else if (bFirstBothValid != bSecondBothValid) {
                ret = bFirstBothValid ? -1 : 1;
                return ret;
            }
        }

        // Float.compare also orders NaN consistently, so the fallback never breaks the sort's
        // contract.
        ret = Float.compare(event1.getSortKey(), event2.getSortKey());
        return ret;
    }

    /**
     * Shared helpers for compareEvents: a default-zone calendar and an "HH:mm" formatter.
     */
    final Calendar cal = new GregorianCalendar(TimeZone.getDefault());
    final SimpleDateFormat df = new SimpleDateFormat("HH:mm");

    /**
     * Sorts the loaded data in place and stores the criterion in Settings on every call, including
     * every reload. Values outside 0–6 are ignored entirely. Values 4 and 5 pass the check but
     * match no branch in compareEvents, so only sort keys decide. On large screens rows with a
     * planned event come before rows without one, and rows without one are ordered by their actual
     * events.
     */
    public void performArrange(int sortCriteria) {
        if (sortCriteria < 0 || sortCriteria > 6)
            return;

        sortingCriteria = sortCriteria;

        final Settings settings = Settings.getInstance(mActivity);
        settings.dict.put("sorting_criteria", sortingCriteria);
        settings.save();

        if (MainActivity.is_large_screen) {
            // allEvents must already be filled; reloadDataPartData always builds it before this
            // runs.
            Arrays.sort(allEvents, new Comparator<CompositeCalendarEvent>() {

                @Override
                public int compare(CompositeCalendarEvent object1,
                        CompositeCalendarEvent object2) {
                    // composites without a planned event go last
                    final boolean bFirstPlanned = object1.planned != null;
                    final boolean bSecondPlanned = object2.planned != null;
                    final boolean bFirstActual = object1.actual != null;
                    final boolean bSecondActual = object2.actual != null;
                    int ret = 0;
                    if (bFirstPlanned != bSecondPlanned) {
                        ret = bFirstPlanned ? -1 : 1;
                    } else if (!bFirstPlanned) {
                        ret = compareEvents(object1.actual, object2.actual, sortingCriteria);
                    } else {
                        // Start order uses whichever side has a valid start, trying
                        // planned–planned, then actual–planned, then planned–actual, then
                        // actual–actual. Example: row 1 has a planned event with no start and an
                        // actual starting 09:00; row 2 has a planned event starting 10:00. The
                        // second branch compares 09:00 with 10:00, so row 1 comes first. If no
                        // branch applies the rows compare equal.
                        if (sortingCriteria == 0) {
                            // compare by first (planned or actual has priority), then by second if first earlier (false)
                            if (object1.planned.getStartValid() && object2.planned.getStartValid()) {
                                ret = compareEvents(object1.planned, object2.planned, sortingCriteria);
                            } else if (bFirstActual && object1.actual.getStartValid() && (object2.planned.getStartValid())) {
                                ret = compareEvents(object1.actual, object2.planned, sortingCriteria);
                            } else if (bSecondActual && object2.actual.getStartValid() && (object1.planned.getStartValid())) {
                                ret = compareEvents(object1.planned, object2.actual, sortingCriteria);
                            } else if ((bFirstActual && object1.actual.getStartValid()) && (bSecondActual && object2.actual.getStartValid())) {
                                ret = compareEvents(object1.actual, object2.actual, sortingCriteria);
                            }
                        } else if (sortingCriteria == 1) {
                            // compare by first (planned or actual has priority), then by second if first earlier (false)
                            if (object1.planned.getEndValid() && object2.planned.getEndValid()) {
                                ret = compareEvents(object1.planned, object2.planned, sortingCriteria);
                            } else if (bFirstActual && object1.actual.getEndValid() && object2.planned.getEndValid()) {
                                ret = compareEvents(object1.actual, object2.planned, sortingCriteria);
                            } else if (bSecondActual && object2.actual.getEndValid() && object1.planned.getEndValid()) {
                                ret = compareEvents(object1.planned, object2.actual, sortingCriteria);
                            } else if (bFirstActual && object1.actual.getEndValid() && bSecondActual && object2.actual.getEndValid()) {
                                ret = compareEvents(object1.actual, object2.actual, sortingCriteria);
                            }
                        } else if (sortingCriteria == 3) {
                            // For duration, a side counts only when both of its times are valid; a
                            // missing actual counts as invalid.
                            final boolean bFirstPlannedDurationValid  = object1.planned.getStartValid() && object1.planned.getEndValid();
                            final boolean bSecondPlannedDurationValid = object2.planned.getStartValid() && object2.planned.getEndValid();
                            final boolean bFirstActualDurationValid = bFirstActual ?
                                    (object1.actual.getStartValid() && object1.actual.getEndValid()) : false;
                            final boolean bSecondActualDurationValid = bSecondActual ?
                                    (object2.actual.getStartValid() && object2.actual.getEndValid()) : false;

                            // compare by first (planned or actual has priority), then by second if first earlier (false)
                            if (bFirstPlannedDurationValid  && bSecondPlannedDurationValid) {
                                ret = compareEvents(object1.planned, object2.planned, sortingCriteria);
                            } else if (bFirstActualDurationValid && bSecondPlannedDurationValid) {
                                ret = compareEvents(object1.actual, object2.planned, sortingCriteria);
                            } else if (bSecondActualDurationValid && bFirstPlannedDurationValid) {
                                ret = compareEvents(object1.planned, object2.actual, sortingCriteria);
                            } else if (bFirstActualDurationValid && bSecondActualDurationValid) {
                                ret = compareEvents(object1.actual, object2.actual, sortingCriteria);
                            }
                        } else {
                            // Other criteria compare the planned events first. On a tie, a row
                            // with an actual event comes before one without, and two rows with
                            // actual events are then compared by their actual events.
                            ret = compareEvents(object1.planned, object2.planned, sortingCriteria);
                            if (ret == 0) {
                                if (bFirstActual != bSecondActual) {
                                    ret = bFirstActual ? -1 : 1;
                                } else {
                                    if (bFirstActual || bSecondActual) { // both have an actual event
                                        ret = compareEvents(object1.actual, object2.actual, sortingCriteria);
                                    }
                                }
                            }
                        }
                    }
                    return ret;
                }
            });
        } else {
            Collections.sort(events, new Comparator<CalendarEvent>() {
                @Override
                public int compare(CalendarEvent event1, CalendarEvent event2) {
                    return compareEvents(event1, event2, sortingCriteria);
                }
            });
        }
    }


    /**
     * Static, so it is shared by every instance of this view. It is set and cleared by the sync
     * thread and checked before starting the spin, the progress bar and a new sync.
     */
    private static boolean syncing = false;
    /**
     * Monitor that keeps two sync threads from running their bodies at the same time.
     */
    private static Object lockObject = new Object();

    // GOOGLE SYNC FUNCTIONS --------------------------------------------------

    private void fullSync() {

        // The busy indicator starts only if no sync is running. Large screens spin the sync icon
        // and small screens show the global progress bar.
        if (!syncing) {
            if (MainActivity.is_large_screen) {
                startSyncAnim();
            } else {
                mActivity.showGlobalProgressBar();
            }
        }

        // Runs the sync on a new thread. It skips if a sync is already flagged and holds the lock
        // while working. The range starts at the "SETTINGS_SERVICES_SYNC_RANGE_FROM" setting
        // (milliseconds) or now and ends one year later. The thread uploads first, then fetches
        // the calendar list and downloads. On success the final message comes from processInSync;
        // any exception clears the flag and sends message 2 with 0.
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (!syncing) {

                    synchronized(lockObject) {


                        try {
                            syncing = true;


                            final TimeZone timeZone = TimeZone.getDefault();
                            final Calendar calendar = Calendar.getInstance(timeZone);
                            Date startTime = calendar.getTime();
                            Long from = (Long) Settings.getInstance(mActivity).getObject("SETTINGS_SERVICES_SYNC_RANGE_FROM");
                            if (from != null) {
                                startTime = new Date(from);
                            }

                            // A separate calendar for the end of the range; it shadows the shared
                            // cal field used by the sorting code.
                            final Calendar cal = Calendar.getInstance(timeZone);
                            cal.setTime(startTime);

                            cal.add(Calendar.YEAR, 1);
                            Date endTime = cal.getTime();



                            // Upload runs before download. The count returned by uploadEvents is
                            // the starting value of the total shown in the final dialog.
                            int deleted_count = makeUpload(startTime, endTime);
                            calendarListEntries = CalendarSynchronizer.getInstance(mActivity).getCalendars();
                            makeDownload(startTime, calendarListEntries, deleted_count);

                            // The flag is cleared once processInSync has been called, while its
                            // own writing thread may still be running.
                            syncing = false;

                        } catch (Exception e) {
                            syncing = false;
                            mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0));
                        }
                    }

                }
            }
        }).start();
    }

    /**
     * Downloads the events of the given calendars from startTime and hands them to processInSync.
     * Any failure sends message 2 with 0, which shows the "no items" result and clears the busy
     * indicator.
     */
    public void makeDownload(Date startTime, ArrayList<CalendarListEntry> calendarListEntries, int deleted_count) {
        try {
            ArrayList<CalendarEvent> downloadedData = CalendarSynchronizer.getInstance(mActivity).downloadEvents(startTime, calendarListEntries);

            processInSync(downloadedData, deleted_count);
        } catch (Exception e) {
            mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0));
        }
    }

    /**
     * Collects the planned tasks between the two dates from every vector getPlannedTasks returns.
     * Each id is kept only once, the first occurrence winning, and null vectors and null events
     * are skipped. It uploads the result and returns processOutSync's count. The duplicate check
     * scans the growing list for every event.
     */
    public int makeUpload(Date startTime, Date endTime) {
        final ArrayList<CalendarEvent> filteredEvents = new ArrayList<CalendarEvent>();
        final Vector<CalendarEvent>[] vectorEvents = mActivity.getDB().getPlannedTasks(
                startTime, endTime);
        if (vectorEvents != null && vectorEvents.length > 0) {
            for(int i=0; i<vectorEvents.length; i++){
                if (vectorEvents[i] != null && !vectorEvents[i].isEmpty()) {
                    for (CalendarEvent event : vectorEvents[i]) {
                        if (event != null) {
                            final int id = event.getId();

                            boolean exists = false;

                            for (CalendarEvent exstEvent : filteredEvents) {
                                if (exstEvent != null) {
                                    final int existingID = exstEvent.getId();
                                    if(id == existingID){
                                        exists = true;
                                        break;
                                    }
                                }
                            }

                            if(!exists){
                                filteredEvents.add(event);
                            }
                        }
                    }
                }
            }
        }

        return  processOutSync(filteredEvents);
    }

    /**
     * Large screens only: passes a layout change on to an open move-date calendar dialog.
     */
    public void updateLayout() {
        if (calendarDialog != null && MainActivity.is_large_screen) {
            calendarDialog.updateLayout();
        }
    }


    //-----------------------------------------------------------------------------

    private void handlePopupActionItem(int item) {
        // Applies the criterion picked in the arrange popup and redraws the list.
        performArrange(item);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Uploads the events and returns the count from uploadEvents. A failure is printed and yields
     * 0.
     */
    private int processOutSync(List<CalendarEvent> data) {
        int res = 0;
        try{
            res = CalendarSynchronizer.getInstance(mActivity).uploadEvents(data);
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Writes downloaded events on another thread with its own DbWork. Each event is looked up
     * locally by Google id, and the long in column 7 of the first matching row is compared with
     * the event's creation date. The event is saved and counted only when its creation date is
     * greater; with no local row the comparison is against 0. The total starts at deleted_count
     * and is sent as message 2. An empty or null download sends 0 at once.
     */
    private void processInSync(final List<CalendarEvent> data, final int deleted_count) {

        if(data != null && data.size() != 0){
            try{
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            int result = deleted_count;

                            final DbWork dbWork = new DbWork(mActivity);

                            for(CalendarEvent event :data){

                                long lastPlannerUpdate = 0;

                                try{
                                    Cursor c = dbWork.getEventByGoogleID(event.getGoogleId());
                                    if(c != null){
                                        if(c.moveToNext()){
                                            lastPlannerUpdate = c.getLong(7);
                                        }
                                        c.close();
                                    }

                                    if(event.getCreationDate() > lastPlannerUpdate){
                                        dbWork.addOrUpdateEvent(event);
                                        result++;
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                    // A failure on one event sends a 0 result and the loop
                                    // continues with the next event.
                                    mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0));
                                }
                            }

                            // This DbWork is closed before the result is posted.
                            dbWork.closeDB();
                            mHandler.sendMessage(mHandler.obtainMessage(2, result, 0));

                        }catch(Exception e){

                            mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0));
                        }
                    }
                }).start();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{

            mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0));
        }
    }

    /**
     * Created on the thread that builds the view, so handleMessage runs there even when the sync
     * threads send. Message 2 ends a sync: it hides the progress bar, reloads the list, stops the
     * icon spin, and shows the result. arg1 above 0 is a success message with the count (e.g. 3
     * gives "sync complete" with 3), -1 is an upload failure, and anything else means nothing
     * changed. Exceptions while handling are swallowed.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try{
                switch(msg.what){
                    case 2:{

                        mActivity.hideGlobalProgressBar();

                        reloadData();

                        if (MainActivity.is_large_screen) {
                            mActivity.findViewById(R.id.botPanelIconSync).clearAnimation();
                            mActivity.findViewById(R.id.botPanelIconSync).setClickable(true);
                        }

                        String title, mess;
                        if(msg.arg1 > 0){
                            title = mActivity.getString(R.string.dlg_success_msg);
                            mess = String.format(mActivity.getString(R.string.sync_complete), msg.arg1);
                        }else if(msg.arg1 == -1){
                            title = mActivity.getString(R.string.sync_fail);
                            mess = mActivity.getString(R.string.sync_unable_upload);
                        }else{
                            title = mActivity.getString(R.string.sync_cmplt);
                            mess = mActivity.getString(R.string.sync_no_items);
                        }

                        if (MainActivity.is_large_screen) {
                            // The dialog is created with a placeholder message id; the title and
                            // message set below replace it.
                            final TabletAlertDialog dialog = new TabletAlertDialog(mActivity, R.string.dlg_no_internet);

                            dialog.setPositiveButton(R.string.dlg_ok_btn);
                            dialog.setDialogResult(new AlertDialogListener() {
                                @Override
                                public void onClick(boolean value) {
                                    dialog.cancel();
                                }
                            });
                            dialog.setAlertTitle(title);
                            dialog.setAlertMessage(mess);
                            dialog.show();
                        } else {
                            showDialog(title, mess);
                        }

                    }break;
                    default:
                        break;
                }

            }catch (Exception e){

            }
        }
    };

    /**
     * Standard cancelable alert with one OK button, used on small screens.
     */
    private void showDialog(String title, String message){

        AlertDialog dialog = (new AlertDialog.Builder(mActivity)).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setButton(Dialog.BUTTON_POSITIVE, mActivity.getString(R.string.dlg_ok_btn),
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Returns day, month, year in that order, unlike the activity's getDate, which updateDate
     * reads as year first.
     */
    public int[] getCurrentDate() {
        return new int[]{day, month, year};
    }

    public boolean isInEditMode() {
        return this.isEditing;
    }

    /**
     * Save current state of the tasks view
     */
    @Override
    public void saveState() {
        // Stores the view id, mode and shown date under the keys restoreState reads. The day is
        // taken from gregorianCalendar, which always matches the day field.
        savedState = new HashMap<String, Object>(5);
        savedState.put("GLOBAL_KEY_VIEW_ID", screen);
        savedState.put("GLOBAL_KEY_MODE", mode);


        final int day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);


        savedState.put("TASKS_KEY_YEAR", this.year);
        savedState.put("TASKS_KEY_MONTH", this.month);
        savedState.put("TASKS_KEY_DAY", day);
    }

    /**
     * Stores the shown day at midnight under "current_date". The constructor reads it next time
     * when no bundle is given.
     */
    public void saveCurrentDate() {
        final Settings settings = Settings.getInstance(mActivity);
        final int day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);

        settings.dict.put("current_date", new GregorianCalendar(year, month, day, 0, 0));
        settings.save();
    }


    /**
     * Restore the tasks view from bundle
     */
    public void restoreState(HashMap<String, Object> bundle) {
        // All three date keys must be present; a missing one is a null Integer and fails on
        // unboxing. The calendar is rebuilt at midnight of that day.
        this.year = (Integer) bundle.get("TASKS_KEY_YEAR");
        this.month = (Integer) bundle.get("TASKS_KEY_MONTH");
        this.day = (Integer) bundle.get("TASKS_KEY_DAY");
        this.gregorianCalendar = new GregorianCalendar(year, month, day, 0, 0);

        // The previous bundle is kept only when it came from the screen with view id 3, which
        // handleBackBtn then returns to.
        if (bundle.containsKey("PREVIOUS_BUNDLE")) {
            calendarBundle = (HashMap<String, Object>) bundle.get("PREVIOUS_BUNDLE");
            if (!calendarBundle.containsKey("GLOBAL_KEY_VIEW_ID") ||
                    ( (Integer)calendarBundle.get("GLOBAL_KEY_VIEW_ID")).intValue() != 3 ){
                calendarBundle = null;
            }
        }

        // A normal restore brings back view id and mode. Without them the bundle may come from a
        // widget: key 0 opens the new-task editor and 1 starts a sync. Both are posted so they run
        // after the constructor has finished building the screen.
        if (bundle.containsKey("GLOBAL_KEY_VIEW_ID")) {
            this.screen = (Integer) bundle.get("GLOBAL_KEY_VIEW_ID");
            this.mode = (Integer) bundle.get("GLOBAL_KEY_MODE");
        } else {
            if (bundle.containsKey("key_from_widget")) {
                final int key = (Integer) bundle.get("key_from_widget");
                if (key == 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.showEditScreen(year, month, day, null);
                        }
                    });
                } else if (key == 1) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSync();
                        }
                    });
                }
            }
        }
    }
}
