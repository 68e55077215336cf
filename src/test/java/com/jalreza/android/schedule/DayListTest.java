/*
 * Robolectric tests of the day's task list on phone and tablet. They cover the planned and actual
 * tabs, the pairing of plans with their actuals, swiping between days, recording actuals by long
 * press or through the time dialog, and sorting. They also cover the bottom panel's remove, cut,
 * copy and paste and the pro gate on the last three. seed() writes tasks into the database
 * relative to the device's current date, and showDay() then reopens the list so it reads them.
 * Rows are inspected by building adapter views, and outcomes are checked against both the list and
 * getDayEvents.
 */
package com.jalreza.android.schedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.helpers.CalendarDialog;
import com.jalreza.android.schedule.views.calendar.MonthConstants;
import com.jalreza.android.schedule.views.settings.SettingsInAppView;
import com.jalreza.android.schedulelib.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DayListTest extends AppTestBase {
    private static final long HOUR = 3600000L;

    /**
     * Local midnight moved by whole days; the offset is added after the time is zeroed, so month
     * and year ends roll over through Calendar.
     */
    private static GregorianCalendar day(int offset) {
        GregorianCalendar c = new GregorianCalendar();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, offset);
        return c;
    }

    /**
     * Category ids in ascending order; seed() uses the smallest.
     */
    private List<Integer> categoryIds() {
        return new ArrayList<>(new TreeSet<>(activity.getDB().getAllCategories(false).keySet()));
    }

    private CalendarEvent seed(String title, int isPlanned, int dayOffset, int hour, String googleId) {
        // One-hour task starting at the given hour of that day: hour 14 at offset 0 runs from
        // 14:00 to 15:00 today. The google id is stored so the remove test can find it in the sync
        // queue.
        long s = day(dayOffset).getTimeInMillis() + hour * HOUR;
        CalendarEvent e = new CalendarEvent(-1, isPlanned, categoryIds().get(0), title, "", s, s + HOUR, s, 0,
                true, true, false, 0, googleId, 0, 0, 0, -1, -1, null, null);
        e.setId(activity.getDB().addOrUpdateEvent(e));
        return e;
    }

    /** Opens the day view anew, as the app does when it returns to the tasks screen. */
    private void showDay() {
        // Selection 0 reopens the tasks screen, so tasks seeded after start() show up.
        activity.handleMenuItemSelection(0, null);
        waitFor(() -> true);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.listViewTask);
    }

    private View row(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    /**
     * One title per adapter row; on the tablet a row that holds a plan and its actual yields the
     * plan's title.
     */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            out.add(((TextView) row(i).findViewById(R.id.tvEventName)).getText().toString());
        }
        return out;
    }

    private List<CalendarEvent> stored(int dayOffset, boolean planned) {
        GregorianCalendar c = day(dayOffset);
        // planned true gives the day's planned tasks, false their actuals.
        return activity.getDB().getDayEvents(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), planned);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        waitFor(() -> true);
    }

    private void menu(int titleRes) {
        // Finds the action by content description across the whole window and requires exactly one
        // match, so a missing or doubled item fails here instead of clicking the wrong view.
        waitFor(() -> true);
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(titleRes),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        found.get(0).performClick();
        waitFor(() -> true);
    }

    /** Edit menu, then checks the given rows. */
    private void checkRows(int... rows) {
        menu(R.string.edit);
        for (int i : rows) {
            row(i).findViewById(R.id.checkBoxLayout).performClick();
        }
    }

    private static void press(AlertDialog dlg, int which) {
        dlg.getButton(which).performClick();
        waitFor(() -> true);
    }

    /** A finger down at xs[0], moving through the other points, and up at the last. */
    private static void drag(View v, float y, float... xs) {
        // Events 20 ms apart at one y; with two equal xs this is a plain tap, as the cut test uses
        // on the date grid.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[i], y, 0));
        }
        waitFor(() -> true);
    }

    private void setPro() {
        settings().dict.put("UPGRADED_TO_PRO", true);
    }

    @Test
    public void phoneTabsShowPlannedAndActualRows() {
        start();
        seed("Write report", -1, 0, 10, null);
        seed("Phone call", Integer.MAX_VALUE, 0, 11, null);
        seed("Tomorrow's plan", -1, 1, 9, null);
        showDay();
        // Tomorrow's plan is absent, and the unplanned actual shows only on the second tab.
        assertEquals(Arrays.asList("Write report"), titles());
        activity.findViewById(R.id.llHeader1).performClick();
        assertEquals(Arrays.asList("Phone call"), titles());
    }

    @Test
    public void tabletRowsPairEachPlannedTaskWithItsActual() {
        startTablet();
        CalendarEvent plan = seed("Gym", -1, 0, 8, null);
        seed("Gym done", plan.getId(), 0, 8, null);
        seed("Lunch", -1, 0, 12, null);
        seed("Unplanned walk", Integer.MAX_VALUE, 0, 15, null);
        seed("Unplanned call", Integer.MAX_VALUE, 0, 16, null);
        showDay();
        // Five tasks give four rows: Gym done shares Gym's row, so the actual half is visible
        // there and gone for Lunch, while each unplanned actual gets its own row with that half
        // shown.
        assertEquals(Arrays.asList("Gym", "Lunch", "Unplanned walk", "Unplanned call"), titles());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.llTasksCellActual).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.llTasksCellActual).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.llTasksCellActual).getVisibility());
    }

    @Test
    public void swipeShowsTheNextDayAndTodayReturns() {
        start();
        seed("Today's task", -1, 0, 10, null);
        seed("Next day's task", -1, 1, 10, null);
        showDay();
        // A leftward drag from x 300 to 20; the two-second idle lets the page change finish before
        // the list is read.
        drag(list(), 100, 300, 200, 100, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> titles().equals(Arrays.asList("Next day's task")));
        String label = ((TextView) activity.findViewById(R.id.monthYearTview)).getText().toString();
        // The date label shows the new day's number between spaces.
        assertTrue(label, label.contains(" " + day(1).get(Calendar.DAY_OF_MONTH) + " "));
        menu(R.string.goToToday);
        assertEquals(Arrays.asList("Today's task"), titles());
    }

    @Test
    public void longPressOnPhoneRecordsTheActual() {
        start();
        CalendarEvent plan = seed("Read", -1, 0, 10, null);
        showDay();
        // Calls the long-click listener directly; it stores an actual tied to the plan by id with
        // the plan's start, and the single plan stays in place.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(0), 0, 0);
        List<CalendarEvent> actual = stored(0, false);
        assertEquals(1, actual.size());
        assertEquals(plan.getId(), actual.get(0).getIsPlanned());
        assertEquals(plan.getStartDate(), actual.get(0).getStartDate());
        assertEquals(1, stored(0, true).size());
        activity.findViewById(R.id.llHeader1).performClick();
        // The actual tab lists the recorded actual under the plan's title.
        assertEquals(Arrays.asList("Read"), titles());
    }

    @Test
    public void tabletActualHalfRecordsTheActualTimes() {
        startTablet();
        CalendarEvent plan = seed("Swim", -1, 0, 10, null);
        showDay();
        row(0).findViewById(R.id.llTasksCellActualPlaceholder).performClick();
        Dialog dlg = latestDialog();
        TimePicker end = (TimePicker) dlg.findViewById(R.id.timePickerTo);
        // The plan runs from 10:00 to 11:00, so an 11:30 end shows a delta of +00:30 before
        // saving.
        end.setCurrentHour(11);
        end.setCurrentMinute(30);
        assertEquals(" (+00:30)", ((TextView) dlg.findViewById(R.id.tvDlgMoveDurationDelta)).getText().toString());
        dlg.findViewById(R.id.dialogSet).performClick();
        List<CalendarEvent> actual = stored(0, false);
        assertEquals(1, actual.size());
        assertEquals(plan.getId(), actual.get(0).getIsPlanned());
        assertEquals(day(0).getTimeInMillis() + 11 * HOUR + 30 * 60000, actual.get(0).getEndDate());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.llTasksCellActual).getVisibility());
    }

    @Test
    public void arrangeByTitleSortsAndSavesTheCriterion() {
        start();
        seed("Beta", -1, 0, 9, null);
        seed("Alpha", -1, 0, 12, null);
        showDay();
        // The default order is by start time (Beta at 9, Alpha at 12); entry 4 of the arrange
        // popup sorts by title and is stored as criterion 6.
        assertEquals(Arrays.asList("Beta", "Alpha"), titles());
        click(R.id.botPanelIconArrange);
        ListView popup = (ListView) ((ViewGroup) latestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        popup.performItemClick(null, 4, 4);
        assertEquals(Arrays.asList("Alpha", "Beta"), titles());
        Settings.clearInstance();
        assertEquals(6, settings().getObject("sorting_criteria"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void removeDeletesCheckedRowsAndQueuesThemForGoogle() {
        start();
        seed("Keep", -1, 0, 9, null);
        CalendarEvent bound = seed("Synced", -1, 0, 12, "g-event-1");
        showDay();
        // Row 1 is Synced, the later of the two. After confirming, only Keep remains, and the
        // removed task is queued with its google id under sync_tasks_to_delete.
        checkRows(1);
        click(R.id.botPanelIconRemove);
        press((AlertDialog) latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Keep"), titles());
        assertEquals(1, stored(0, true).size());
        List<CalendarEvent> queued = (List<CalendarEvent>) settings().getObject("sync_tasks_to_delete");
        assertEquals(1, queued.size());
        assertEquals(bound.getGoogleId(), queued.get(0).getGoogleId());
    }

    @Test
    public void cutMovesCheckedTasksToThePickedDate() {
        start();
        setPro();
        CalendarEvent task = seed("Dentist", -1, 0, 14, null);
        // The task is made repeating and gets a reminder at 13:00, so the cut also has to carry
        // the reminder and the repeat range.
        task.setRepeat(1);
        task.setActive_from(day(0).getTimeInMillis());
        task.setRemindValid(true);
        task.setRemindDate(day(0).getTimeInMillis() + 13 * HOUR);
        activity.getDB().addOrUpdateEvent(task);
        showDay();
        checkRows(0);
        click(R.id.botPanelIconCut);
        CalendarDialog dlg = (CalendarDialog) latestDialog();
        GregorianCalendar today = day(0);
        // The target day lies in the same month and always in 1 to 28, so it exists: the 5th gives
        // 6 and the 28th gives 1.
        int target = today.get(Calendar.DAY_OF_MONTH) % 28 + 1;
        View widget = dlg.findViewById(R.id.cwCalDialogCalendar);
        int weekStart = (Integer) settings().getObject("week_start_day", Calendar.SUNDAY);
        MonthDisplayHelper grid = new MonthDisplayHelper(today.get(Calendar.YEAR), today.get(Calendar.MONTH), weekStart);
        Rect b = ((ImageView) widget).getDrawable().getBounds();
        // Cell centre on the calendar drawable, 7 columns by 6 rows, using the same week start as
        // the app.
        float x = (grid.getColumnOf(target) + 0.5f) * b.width() / 7, y = (grid.getRowOf(target) + 0.5f) * b.height() / 6;
        drag(widget, y, x, x);
        press(dlg, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The offset is negative when the target wraps to the start of the month.
        int offset = target - today.get(Calendar.DAY_OF_MONTH);
        List<CalendarEvent> there = stored(offset, true);
        assertEquals(1, there.size());
        assertEquals(task.getId(), there.get(0).getId());
        assertEquals(day(offset).getTimeInMillis() + 14 * HOUR, there.get(0).getStartDate());
        // After the move the task starts on the target at 14:00, active_to is -1 and the reminder
        // is on the target at 13:00. Only one task exists, so the entry on the following day is
        // this task repeating.
        assertEquals(-1, there.get(0).getActive_to());
        assertEquals(day(offset).getTimeInMillis() + 13 * HOUR, there.get(0).getRemindDate());
        assertEquals(1, stored(offset + 1, true).size());
        // The toast names the target as day, month name and year.
        assertEquals(String.format(activity.getString(R.string.move_task_msg), target + " "
                + MonthConstants.getMonthName(activity, today.get(Calendar.MONTH)) + " " + today.get(Calendar.YEAR)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyDuplicatesCheckedTasksOnTheShownDay() {
        start();
        setPro();
        CalendarEvent task = seed("Standup", -1, 0, 9, null);
        showDay();
        checkRows(0);
        click(R.id.botPanelIconCopy);
        waitFor(() -> titles().size() == 2);
        assertEquals(Arrays.asList("Standup", "Standup"), titles());
        List<CalendarEvent> rows = stored(0, true);
        // The two ids differ, so a new row was added; the starts are compared to the minute.
        assertFalse(rows.get(0).getId() == rows.get(1).getId());
        assertEquals(task.getStartDate() / 60000, rows.get(1).getStartDate() / 60000);
    }

    @Test
    public void pasteAssignsThePickedCategory() {
        start();
        setPro();
        CalendarEvent task = seed("Groceries", -1, 0, 17, null);
        seed("Groceries", task.getId(), 0, 17, null);
        showDay();
        checkRows(0);
        click(R.id.botPanelIconPaste);
        AlertDialog dlg = (AlertDialog) latestDialog();
        ListView cats = (ListView) dlg.findViewById(R.id.dialog_categories_list);
        int pos = 0;
        // Skips the category the task already has, so the pick really changes it.
        while (((Category) cats.getAdapter().getItem(pos)).id == categoryIds().get(0)) {
            pos++;
        }
        int picked = ((Category) cats.getAdapter().getItem(pos)).id;
        cats.getAdapter().getView(pos, null, cats).findViewById(R.id.cbCategoriesListItem).performClick();
        press(dlg, AlertDialog.BUTTON_POSITIVE);
        // With the plan checked, paste leaves one planned task and gives it the picked category.
        assertEquals(1, stored(0, true).size());
        assertEquals(picked, stored(0, true).get(0).getCategoryId());
    }

    @Test
    public void cutCopyPasteAskForProAndChangeNothing() {
        start();
        CalendarEvent task = seed("Dentist", -1, 0, 14, null);
        showDay();
        checkRows(0);
        // The row stays checked, so each button shows the upgrade prompt; declining each one
        // leaves the task's category and start unchanged.
        for (int id : new int[]{R.id.botPanelIconCut, R.id.botPanelIconCopy, R.id.botPanelIconPaste}) {
            click(id);
            AlertDialog dlg = (AlertDialog) latestDialog();
            assertTrue(dlg.isShowing());
            assertEquals(activity.getString(R.string.inapp_upgrade_prompt),
                    ((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
            press(dlg, AlertDialog.BUTTON_NEGATIVE);
        }
        waitFor(() -> true);
        List<CalendarEvent> rows = stored(0, true);
        assertEquals(1, rows.size());
        assertEquals(task.getCategoryId(), rows.get(0).getCategoryId());
        assertEquals(task.getStartDate(), rows.get(0).getStartDate());
        // Accepting the prompt instead opens the in-app purchase settings screen.
        click(R.id.botPanelIconCut);
        press((AlertDialog) latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.getCurrentView() instanceof SettingsInAppView);
    }
}
