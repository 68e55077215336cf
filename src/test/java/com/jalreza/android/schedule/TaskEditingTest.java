/*
 * Drives MainActivity's task editor in Robolectric. Tests open a new task, or a task seeded into
 * the database and opened from the day list, tap editor rows found by tag, and answer the dialogs
 * those rows open. They save through the action bar Done item, then read tasks_table2 back as
 * CalendarEvent rows. Row tags 0, 2, 3, 4, 5 and 6 open the category chooser, start, end, repeat,
 * reminder and notes, as the tests use them. Times are compared through at() and day(), which
 * build today at a clock time, or a midnight some days away, in the default time zone.
 */
package com.jalreza.android.schedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.views.NotesView;
import com.jalreza.android.schedule.views.TaskEditView;
import com.jalreza.android.schedule.views.TaskRepeatTypeView;
import com.jalreza.android.schedule.views.TasksView;
import com.jalreza.android.schedulelib.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskEditingTest extends AppTestBase {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void newTaskWithCategoryAndTimesIsStoredAsPlanned() {
        openNewTask();
        ((EditText) activity.findViewById(R.id.taskEditEtTitle)).setText("Gym");
        // a tap on a checked category's name unchecks it, and its row shows that
        row(0).performClick();
        // The chooser's list fills after the dialog shows, so the test waits for its first child
        // before tapping.
        AlertDialog chooser = (AlertDialog) latestDialog();
        ListView shown = (ListView) chooser.findViewById(R.id.dialog_categories_list);
        waitFor(() -> shown.getChildCount() > 0);
        shown.getChildAt(0).findViewById(R.id.cbCategoriesListItem).performClick();
        waitFor(() -> true);
        shown.getChildAt(0).findViewById(R.id.etCategoryName).performClick();
        waitFor(() -> true);
        assertFalse(((CheckBox) shown.getChildAt(0).findViewById(R.id.cbCategoriesListItem)).isChecked());
        // Cancelling drops this first attempt; the category is then chosen through chooseCategory.
        press(chooser, DialogInterface.BUTTON_NEGATIVE);
        Category cat = chooseCategory(1);
        pickTime(2, 9, 0);
        pickTime(3, 10, 30);
        done();
        waitFor(() -> rows().size() == 1);
        CalendarEvent row = rows().get(0);
        // A new task with both times is stored with isPlanned -1, and both times are valid.
        assertEquals(-1, row.getIsPlanned());
        assertEquals(cat.id, row.getCategoryId());
        assertEquals("Gym", row.getDescription());
        assertTrue(row.getStartValid() && row.getEndValid());
        assertEquals(at(9, 0), row.getStartDate());
        assertEquals(at(10, 30), row.getEndDate());
        // After a new task is saved, the editor stays open with its title cleared.
        waitFor(() -> text(R.id.taskEditEtTitle).isEmpty());
        assertTrue(activity.getCurrentView() instanceof TaskEditView);
    }

    @Test
    public void editedTaskUpdatesItsRowAndReturnsToTheDay() {
        // Non-repeating seed: saving updates the same id instead of inserting a row, then returns
        // to the day view.
        int id = seedAndStart(0);
        openListRow(0);
        ((EditText) activity.findViewById(R.id.taskEditEtTitle)).setText("Swim");
        done();
        waitFor(() -> activity.getCurrentView() instanceof TasksView);
        assertEquals(1, rows().size());
        assertEquals(id, rows().get(0).getId());
        assertEquals("Swim", rows().get(0).getDescription());
    }

    @Test
    public void editingOnlyThisOccurrenceAddsAnExceptionAndAOneOffCopy() {
        // The daily series starts a week ago; the positive answer means this occurrence only.
        int id = seedAndStart(1);
        editRepeatingTitle(DialogInterface.BUTTON_POSITIVE);
        // The series gets an exception row that points at its id, and a non-repeating copy at
        // 09:00 today carries the new title; the series keeps Run, so today shows Swim and
        // tomorrow shows Run.
        Cursor c = activity.getDB().executeQuery("select taskId from repeat_exceptions");
        assertTrue(c.moveToNext());
        assertEquals(id, c.getInt(0));
        c.close();
        CalendarEvent copy = rows().get(1);
        assertEquals(0, copy.getRepeat());
        assertEquals("Swim", copy.getDescription());
        assertEquals(at(9, 0), copy.getStartDate());
        assertEquals("Run", rows().get(0).getDescription());
        assertEquals("Swim", dayTitles(0));
        assertEquals("Run", dayTitles(1));
    }

    @Test
    public void editingFollowingOccurrencesClosesTheOldSeries() {
        seedAndStart(1);
        // The neutral answer ends the old series at yesterday's midnight and starts a new one at
        // today's midnight, with the same repeat and the 09:00 to 10:00 times.
        editRepeatingTitle(DialogInterface.BUTTON_NEUTRAL);
        List<CalendarEvent> rows = rows();
        assertEquals(2, rows.size());
        assertEquals(day(-1).getTimeInMillis(), rows.get(0).getActive_to());
        assertEquals("Run", rows.get(0).getDescription());
        assertEquals(1, rows.get(1).getRepeat());
        assertEquals(at(0, 0), rows.get(1).getActive_from());
        assertEquals(at(9, 0), rows.get(1).getStartDate());
        assertEquals(at(10, 0), rows.get(1).getEndDate());
        assertEquals("Swim", rows.get(1).getDescription());
    }

    @Test
    public void editingAllOccurrencesRewritesTheSeries() {
        int id = seedAndStart(1);
        // The negative answer edits every occurrence in place: there is still one row, with the
        // same id.
        editRepeatingTitle(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, rows().size());
        assertEquals(id, rows().get(0).getId());
        assertEquals("Swim", rows().get(0).getDescription());
        assertEquals(1, rows().get(0).getRepeat());
    }

    @Test
    public void timesOpenAtSensibleDefaultsAndLongPressClearsOne() {
        // The average duration of 1:15 is given as 01:15 on 1970-01-01 in the default zone.
        settings().dict.put("average_task_duration", new GregorianCalendar(1970, 0, 1, 1, 15).getTimeInMillis());
        openNewTask();
        chooseCategory(0);
        pickTime(2, 9, 0);
        row(3).performClick();
        // The end picker opens at start plus duration: 09:00 + 1:15 = 10:15.
        assertPickerAt(10, 15);
        pickTime(3, 10, 0);
        row(5).performClick();
        // With 09:00 to 10:00 set, the reminder picker must open at 09:45.
        assertPickerAt(9, 45);
        pickTime(5, 8, 50);
        // A long press on the start row, confirmed, clears the start; the saved row marks the
        // start invalid but its start date equals the 10:00 end, and the 08:50 reminder stays
        // valid.
        row(2).performLongClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text(R.id.taskEditTvFrom));
        done();
        waitFor(() -> rows().size() == 1);
        CalendarEvent row = rows().get(0);
        assertFalse(row.getStartValid());
        assertEquals(at(10, 0), row.getStartDate());
        assertTrue(row.getRemindValid());
        assertEquals(at(8, 50), row.getRemindDate());
    }

    @Test
    public void notesAreWrittenIntoTheTaskAndSavedWithIt() {
        openNewTask();
        chooseCategory(0);
        row(6).performClick();
        assertTrue(activity.getCurrentView() instanceof NotesView);
        ((EditText) activity.findViewById(R.id.taskNotesEdt)).setText("bring towel");
        // Done on the notes view returns to the editor with the note shown but stores nothing; the
        // second Done stores the task with its notes.
        done();
        assertTrue(activity.getCurrentView() instanceof TaskEditView);
        assertEquals("bring towel", text(R.id.taskEditTvNotes));
        assertTrue(rows().isEmpty());
        done();
        waitFor(() -> rows().size() == 1);
        assertEquals("bring towel", rows().get(0).getNotes());
    }

    @Test
    public void weeklyRepetitionOnChosenDaysWithIntervalIsStored() {
        // Repetition is a pro feature, so the flag is set first.
        settings().dict.put("UPGRADED_TO_PRO", true);
        openNewTask();
        chooseCategory(0);
        row(4).performClick();
        assertTrue(activity.getCurrentView() instanceof TaskRepeatTypeView);
        activity.findViewById(R.id.rbRepeatWeekly).performClick();
        activity.findViewById(R.id.cbDaysOfWeekMonday).performClick();
        activity.findViewById(R.id.cbDaysOfWeekWednesday).performClick();
        activity.findViewById(R.id.btnRepeatInterval).performClick();
        AlertDialog interval = (AlertDialog) latestDialog();
        // Interval item 1, confirmed, gives an interval of 2; item 3, then cancelled, must not
        // change it.
        interval.getListView().performItemClick(null, 1, 1);
        press(interval, DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.btnRepeatInterval).performClick();
        interval = (AlertDialog) latestDialog();
        interval.getListView().performItemClick(null, 3, 3);
        press(interval, DialogInterface.BUTTON_NEGATIVE);
        // The end date, 60 days ahead, is set through the picker behind btnSettingsStatisticsTo on
        // the repeat view.
        GregorianCalendar until = day(60);
        activity.findViewById(R.id.btnSettingsStatisticsTo).performClick();
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        date.updateDate(until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DATE));
        press(date, DialogInterface.BUTTON_POSITIVE);
        done();
        assertTrue(activity.getCurrentView() instanceof TaskEditView);
        String[] days = activity.getResources().getStringArray(R.array.long_day_names);
        // Entries 1 and 3 of long_day_names, that is Calendar.MONDAY - 1 and Calendar.WEDNESDAY -
        // 1, must appear in the repeat summary.
        assertTrue(text(R.id.taskEditTvRepeat), text(R.id.taskEditTvRepeat).contains(" on " + days[1] + ", " + days[3] + ","));
        done();
        waitFor(() -> rows().size() == 1);
        CalendarEvent row = rows().get(0);
        // The test expects weekly to be stored as repeat 8.
        assertEquals(8, row.getRepeat());
        // Subtraction binds before <<, so the mask is 1 << 1 | 1 << 3 = 2 | 8 = 10.
        assertEquals((1 << Calendar.MONDAY - 1) | (1 << Calendar.WEDNESDAY - 1), row.getRepeatMask());
        assertEquals(2, row.getInterval());
        // Active-from is this week's Sunday at midnight: on a Wednesday (day 4) the offset is 1 -
        // 4 = -3 days.
        assertEquals(day(Calendar.SUNDAY - day(0).get(Calendar.DAY_OF_WEEK)).getTimeInMillis(), row.getActive_from());
        assertEquals(until.getTimeInMillis(), row.getActive_to());
    }

    @Test
    public void monthlyTypeTappedAndCancelledIsNotStored() {
        settings().dict.put("UPGRADED_TO_PRO", true);
        openNewTask();
        chooseCategory(0);
        row(4).performClick();
        // Picking monthly type item 1 and then cancelling leaves the default type, which the test
        // expects to be stored as repeat 30.
        activity.findViewById(R.id.rbRepeatMonthly).performClick();
        activity.findViewById(R.id.btnRepeatMonthlyType).performClick();
        AlertDialog type = (AlertDialog) latestDialog();
        type.getListView().performItemClick(null, 1, 1);
        press(type, DialogInterface.BUTTON_NEGATIVE);
        // The first Done leaves the repeat view, and the second saves the task.
        done();
        done();
        waitFor(() -> rows().size() == 1);
        assertEquals(30, rows().get(0).getRepeat());
    }

    @Test
    public void confirmingAnUnchangedWeeklyRepeatKeepsTheSeriesWithoutEnd() {
        settings().dict.put("UPGRADED_TO_PRO", true);
        // The task is seeded with repeat 7 from a week ago; the repeat view is opened and
        // confirmed unchanged, and the edit is then applied to all occurrences.
        seedAndStart(7);
        openListRow(0);
        row(4).performClick();
        done();
        done();
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> activity.getCurrentView() instanceof TasksView);
        CalendarEvent row = rows().get(0);
        // The row is stored as weekly on today's weekday only, for example Thursday (day 5) gives
        // 1 << 4 = 16, with active_to -1, and the task still shows a week later.
        assertEquals(8, row.getRepeat());
        assertEquals(1 << day(0).get(Calendar.DAY_OF_WEEK) - 1, row.getRepeatMask());
        assertEquals(-1, row.getActive_to());
        assertEquals("Run", dayTitles(7));
    }

    @Test
    public void savingWithoutCategoryStoresNothingAndAsksForOne() {
        openNewTask();
        ((EditText) activity.findViewById(R.id.taskEditEtTitle)).setText("Gym");
        // Without a category the save is refused with a toast, nothing is stored, and the editor
        // stays open.
        done();
        assertEquals(activity.getString(R.string.tasks_edit_choose_category), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
        assertTrue(activity.getCurrentView() instanceof TaskEditView);
    }

    @Test
    public void repeatRowWithoutProShowsThePurchaseDialogOnly() {
        openNewTask();
        String before = text(R.id.taskEditTvRepeat);
        // Without pro, the repeat row only shows the upgrade prompt; the editor and its repeat
        // text stay as they were.
        row(4).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.inapp_upgrade_prompt),
                shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        assertTrue(activity.getCurrentView() instanceof TaskEditView);
        assertEquals(before, text(R.id.taskEditTvRepeat));
    }

    /**
     * Starts the app and taps the new-task icon of the bottom panel.
     */
    private void openNewTask() {
        start();
        activity.findViewById(R.id.botPanelIconNew).performClick();
        assertTrue(activity.getCurrentView() instanceof TaskEditView);
    }

    /** Stores a 09:00-10:00 task, daily from a week ago when repeating, then starts the app. */
    private int seedAndStart(int repeat) {
        try {
            // The row is written through a separate DbWork, which is closed before start().
            DbWork db = new DbWork(RuntimeEnvironment.getApplication());
            // Takes whichever category id the map's key iterator returns first.
            int cat = db.getAllCategories(false).keySet().iterator().next();
            // For a repeating seed the start moves back seven days, that is 09:00 today minus
            // 604800000 ms.
            long start = at(9, 0) - (repeat == 0 ? 0 : 7 * 24 * HOUR);
            int id = db.addOrUpdateEvent(new CalendarEvent(-1, -1, cat, "Run", "", start, start + HOUR,
                    start, 0, true, true, false, 0, null, repeat, 0, 1, -1, -1, null, null));
            db.closeDB();
            start();
            return id;
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked, so the tests need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Retitles row 0 to Swim, saves, and answers the edit-scope dialog with choice.
     */
    private void editRepeatingTitle(int choice) {
        openListRow(0);
        ((EditText) activity.findViewById(R.id.taskEditEtTitle)).setText("Swim");
        done();
        press(latestDialog(), choice);
        waitFor(() -> activity.getCurrentView() instanceof TasksView);
    }

    private void openListRow(int position) {
        ListView list = (ListView) activity.findViewById(R.id.listViewTask);
        // Builds the row view through the adapter and passes it to performItemClick with id 0, as
        // a tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        assertTrue(activity.getCurrentView() instanceof TaskEditView);
    }

    private View row(int tag) {
        // Editor rows are found by their string tag.
        return activity.findViewById(R.id.taskEditTableAll).findViewWithTag("" + tag);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Category chooseCategory(int index) {
        row(0).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_categories_list);
        // Clicks the checkbox of a row view made by getView, then OK confirms; the adapter item at
        // index is returned.
        list.getAdapter().getView(index, null, list).findViewById(R.id.cbCategoriesListItem).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        return (Category) list.getAdapter().getItem(index);
    }

    private void pickTime(int rowTag, int hour, int minute) {
        row(rowTag).performClick();
        TimePickerDialog dialog = (TimePickerDialog) latestDialog();
        dialog.updateTime(hour, minute);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Robolectric prepares a managed dialog only once, so the time handed to the picker is read. */
    private void assertPickerAt(int hour, int minute) {
        assertTrue(latestDialog().isShowing());
        assertArrayEquals(new int[] {hour, minute}, activity.getTime());
    }

    /**
     * TimePickerDialog and DatePickerDialog are AlertDialogs, so their buttons are pressed the
     * same way.
     */
    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the Done item of the action bar menu that MainActivity builds for the shown view. */
    private void done() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        menu.findMenuItem(activity.getString(R.string.done)).click();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Today at the given clock time, with seconds and milliseconds zeroed; for example at(9, 0) is
     * 09:00:00.000 today.
     */
    private static long at(int hour, int minute) {
        GregorianCalendar c = new GregorianCalendar();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static GregorianCalendar day(int offset) {
        GregorianCalendar c = new GregorianCalendar();
        // Starts from today's midnight, so day(-1) is yesterday at 00:00.
        c.setTimeInMillis(at(0, 0));
        c.add(Calendar.DATE, offset);
        return c;
    }

    private String dayTitles(int offset) {
        GregorianCalendar d = day(offset);
        StringBuilder titles = new StringBuilder();
        // Joins with single spaces the titles of the events the database lists for that day, so a
        // single event gives just its title.
        for (CalendarEvent e : activity.getDB().getDayEvents(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DATE), true)) {
            titles.append(titles.length() > 0 ? " " : "").append(e.getDescription());
        }
        return titles.toString();
    }

    private List<CalendarEvent> rows() {
        List<CalendarEvent> rows = new ArrayList<>();
        // Ordered by id, so index 0 is the earliest inserted row; each row is read through the
        // CalendarEvent cursor constructor.
        Cursor c = activity.getDB().executeQuery("select * from tasks_table2 order by id");
        while (c.moveToNext()) {
            rows.add(new CalendarEvent(c));
        }
        c.close();
        return rows;
    }
}
