/*
 * Robolectric tests that drive the main activity through the calendar month grid, the calendar's
 * list form, the time charts and the two home-screen widgets. Each test seeds tasks straight into
 * the database through task(), then moves between screens with the action-bar spinner, built
 * menus, taps and flings, and checks rendered views, stored settings and database rows. Settings
 * that shape the first screen are written to settings().dict before start(), and categories() must
 * follow start() because it reads the started activity's database. Most tests pin the date to 15
 * March 2024; the widget tests and the copy target use the device's current date instead.
 */
package com.jalreza.android.schedule;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedule.data.CompositeCalendarEvent;
import com.jalreza.android.schedule.views.CalendarView;
import com.jalreza.android.schedule.views.ChartsCategoryListView;
import com.jalreza.android.schedule.views.ChartsView;
import com.jalreza.android.schedule.views.TaskEditView;
import com.jalreza.android.schedule.views.TasksView;
import com.jalreza.android.schedule.views.calendar.CalendarWidget;
import com.jalreza.android.schedule.widget.CalendarWidgetProvider;
import com.jalreza.android.schedule.widget.WidgetProvider;
import com.jalreza.android.schedulelib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarChartsTest extends AppTestBase {
    /**
     * Set by categories() to the first two entries of the database's category map; the month marks
     * and chart rows are told apart by these two colours and names.
     */
    private Category catA, catB;

    /** Starts the app on 15 March 2024 (a Friday) with two categories of distinct colours at hand. */
    private void startOn15March() {
        // Stored before start() so the activity opens on 15 March 2024 rather than the device's
        // date; the grid positions and chart headers asserted below depend on it.
        settings().dict.put("current_date", march(15));
        start();
        categories();
    }

    private void categories() {
        // The order of the map's values decides which category is A and which is B; with fewer
        // than two categories get(1) throws.
        List<Category> cats = new ArrayList<>(activity.getDB().getAllCategories(false).values());
        catA = cats.get(0);
        catB = cats.get(1);
        // The colours must differ because the month marks are compared by colour alone.
        assertTrue(catA.color != catB.color);
    }

    private static Calendar march(int day) {
        return new GregorianCalendar(2024, Calendar.MARCH, day);
    }

    /**
     * Counts from the device clock, not the stored current_date, and keeps the current time of
     * day; task() reads only the date fields.
     */
    private static Calendar fromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day;
    }

    /**
     * isPlanned as these tests use it: -1 for a planned task, a planned task's id for its actual,
     * Integer.MAX_VALUE for an actual with no plan. Start and end share the given day, so an end
     * hour before the start hour (23:00 to 01:00) gives an end earlier than the start.
     */
    private CalendarEvent task(Category cat, String title, int isPlanned, Calendar day, int h1, int m1, int h2, int m2) {
        CalendarEvent e = new CalendarEvent();
        // Saved first with id -1; the id that addOrUpdateEvent returns is written back so the
        // object can be saved again after a change, as the overnight test does.
        e.setId(-1);
        e.setIsPlanned(isPlanned);
        e.setCategoryId(cat.id);
        e.setDescription(title);
        e.setStartDate(at(day, h1, m1));
        e.setEndDate(at(day, h2, m2));
        e.setStartValid(true);
        e.setEndValid(true);
        e.setId(activity.getDB().addOrUpdateEvent(e));
        return e;
    }

    /**
     * Seconds and milliseconds are zero, so 9:00 on 15 March is the same instant whatever time of
     * day the day Calendar carried.
     */
    private static long at(Calendar day, int hour, int minute) {
        return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), hour, minute).getTimeInMillis();
    }

    /**
     * Position 1 of the action-bar spinner brings up the charts and position 2 the calendar, as
     * the tests assert; waitFor holds until the spinner reports the new position.
     */
    private void navigate(int position) {
        IcsSpinner spinner = activity.getSupportActionBar().getCustomView().findViewById(R.id.sActionBarNavi);
        spinner.setSelection(position);
        waitFor(() -> spinner.getSelectedItemPosition() == position);
    }

    /** Builds the action bar menu as ActionBarSherlock does and taps the visible item with that title. */
    private void menu(int title) {
        // A fresh MenuBuilder on each call, so item visibility reflects the activity's state at
        // the moment of the tap.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItemImpl item = find(menu, activity.getString(title));
        assertNotNull(activity.getString(title), item);
        item.invoke();
        waitFor(() -> true);
    }

    /**
     * Depth-first: items with a sub-menu are searched into but never matched themselves, hidden
     * items are skipped, the first visible title match wins, and null comes back when nothing
     * matches.
     */
    private static MenuItemImpl find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItemImpl found = item.hasSubMenu() ? find(item.getSubMenu(), title)
                    : item.isVisible() && title.equals(String.valueOf(item.getTitle())) ? (MenuItemImpl) item : null;
            if (found != null) return found;
        }
        return null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        waitFor(() -> true);
    }

    /**
     * Builds a new row view from the adapter instead of reading laid-out children, so rows that
     * are not on screen can be clicked too.
     */
    private View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void calendarMonthMarksTaskDaysAndOpensTheTappedDay() {
        startOn15March();
        task(catA, "Gym", -1, march(15), 9, 0, 10, 0);
        task(catB, "Read", -1, march(15), 11, 0, 12, 0);
        task(catB, "Shop", -1, new GregorianCalendar(2024, Calendar.APRIL, 2), 9, 0, 10, 0);
        navigate(2);
        assertTrue(activity.getCurrentView() instanceof CalendarView);
        CalendarWidget calendar = (CalendarWidget) activity.findViewById(R.id.calendar);
        assertEquals("March, 2024", text(activity.getLayoutMiddle(), R.id.monthYearTxt));
        // getPlashkes()[row][column] holds one cell's marks: [0] is how many, and the following
        // entries are category colours in order. With the default Sunday start, March 2024 begins
        // at row 0 column 5 (Friday the 1st), so the 15th sits at row 2 column 5.
        int[] marks = calendar.getPlashkes()[2][5];
        assertEquals(2, marks[0]);
        assertEquals(catA.color, marks[1]);
        assertEquals(catB.color, marks[2]);
        // Row 5 column 2 is Tuesday 2 April, a trailing day of the next month; Shop falls there,
        // but the March grid leaves it unmarked.
        assertEquals(0, calendar.getPlashkes()[5][2][0]);

        activity.findViewById(R.id.nextBtn).performClick();
        assertEquals("April, 2024", text(activity.getLayoutMiddle(), R.id.monthYearTxt));
        // April 2024 begins on a Monday, so 2 April is row 0 column 2 and now carries Shop's
        // colour.
        assertEquals(catB.color, calendar.getPlashkes()[0][2][1]);
        activity.findViewById(R.id.prevBtn).performClick();
        assertEquals("March, 2024", text(activity.getLayoutMiddle(), R.id.monthYearTxt));

        // Tapping the 15th's cell switches to the day list for that date, which holds its two
        // tasks.
        tap(calendar, 2, 5);
        assertTrue(activity.getCurrentView() instanceof TasksView);
        TasksView day = (TasksView) activity.getCurrentView();
        assertEquals(15, day.getCurrentDate()[0]);
        assertEquals(Calendar.MARCH, day.getCurrentDate()[1]);
        waitFor(() -> ((ListView) activity.findViewById(R.id.listViewTask)).getCount() == 2);
    }

    /** Touches the centre of a grid cell (the calendar records the point) and clicks it. */
    private void tap(View view, int row, int col) {
        // Centre of a cell in a 7 by 6 grid: row 2 column 5 on a 700 by 600 view gives x 550 and y
        // 250. Only ACTION_DOWN is sent before performClick, since the calendar takes the day from
        // the recorded point; idling the looper for 600 ms runs work the click schedules within
        // that time.
        float x = (col + 0.5f) * view.getWidth() / 7, y = (row + 0.5f) * view.getHeight() / 6;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void weekStartSettingDecidesTheFirstColumnOfTheMonthGrid() {
        settings().dict.put("week_start_day", Calendar.MONDAY);
        startOn15March();
        task(catA, "Gym", -1, march(15), 9, 0, 10, 0);
        navigate(2);
        CalendarWidget calendar = (CalendarWidget) activity.findViewById(R.id.calendar);
        // With Monday first, Friday 15 March moves to column 4, and column 5 (Saturday the 16th)
        // has no marks.
        assertEquals(1, calendar.getPlashkes()[2][4][0]);
        assertEquals(0, calendar.getPlashkes()[2][5][0]);
        tap(calendar, 2, 4);
        assertEquals(15, ((TasksView) activity.getCurrentView()).getCurrentDate()[0]);
    }

    /**
     * Skips adapter entries that are not CalendarEvents and fails the test when no event has that
     * title.
     */
    private int position(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CalendarEvent && title.equals(((CalendarEvent) item).getDescription())) return i;
        }
        throw new AssertionError(title + " not listed");
    }

    private List<String> titles(List<CalendarEvent> events) {
        List<String> titles = new ArrayList<>();
        for (CalendarEvent e : events) titles.add(e.getDescription());
        return titles;
    }

    @Test
    public void calendarListDeletesCheckedTasksAndCopiesThemOnlyWithPro() {
        startOn15March();
        CalendarEvent gym = task(catA, "Gym", -1, march(15), 9, 0, 10, 0);
        task(catB, "Read", -1, march(15), 11, 0, 12, 0);
        task(catA, "Walk", -1, march(20), 8, 0, 9, 0);
        navigate(2);
        // The second header switches the calendar to its list form: five entries for three tasks,
        // so position() is used to skip the entries that are not events.
        activity.findViewById(R.id.llHeader1).performClick();
        ListView list = (ListView) activity.findViewById(R.id.listViewCalendar);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(5, list.getAdapter().getCount());
        menu(R.string.edit);
        assertEquals(View.VISIBLE, activity.getLayoutBottom().getVisibility());

        // Checking Gym's box and confirming the remove dialog deletes its database row
        // (moveToFirst finds nothing) and records it under sync_tasks_to_delete.
        row(list, position(list, "Gym")).findViewById(R.id.checkBoxLayout).performClick();
        activity.findViewById(R.id.botPanelIconRemove).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.getDB().getEventByID(gym.getId()).moveToFirst());
        assertEquals(List.of("Gym"), titles((List<CalendarEvent>) settings().getObject("sync_tasks_to_delete")));
        assertEquals(4, list.getAdapter().getCount());

        row(list, position(list, "Read")).findViewById(R.id.checkBoxLayout).performClick();
        activity.findViewById(R.id.botPanelIconCopy).performClick();
        // Copying without the pro flag shows the upgrade prompt, and declining leaves today
        // without a copy of Read. Copies land on the device's current date, not on the shown 15
        // March.
        AlertDialog purchase = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.inapp_upgrade_prompt), shadowOf(purchase).getMessage().toString());
        press(purchase, AlertDialog.BUTTON_NEGATIVE);
        Calendar today = Calendar.getInstance();
        List<CalendarEvent> todays = activity.getDB().getDayEvents(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), true);
        assertFalse(titles(todays).contains("Read"));

        // Read is still checked from before, so once the flag is set a second click on copy needs
        // no new selection.
        settings().dict.put("UPGRADED_TO_PRO", true);
        activity.findViewById(R.id.botPanelIconCopy).performClick();
        waitFor(() -> titles(activity.getDB().getDayEvents(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), true)).contains("Read"));
    }

    /** Category name to the text beside it, for each row of a chart list. */
    private Map<String, String> rows(int listId, int nameId, int valueId) {
        ListView list = (ListView) activity.findViewById(listId);
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            rows.put(text(row, nameId), text(row, valueId));
        }
        return rows;
    }

    private Map<String, String> legend() {
        return rows(R.id.lvEvents, R.id.tvChartsCategoryName, R.id.tvChartsCategoryPercent);
    }

    private Map<String, String> bars() {
        return rows(R.id.listBarDiagram, R.id.tvChartName, R.id.tvPercents);
    }

    /**
     * Picks a coverage from the dialog by position: 1 gives the week and 2 the month, as the
     * headers asserted after each call show.
     */
    private void coverage(int position) {
        menu(R.string.settings_charts_coverage);
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, position, 0);
    }

    /** Flings across the screen once what is pending has been laid out, as a hand would. */
    private void fling(float fromX, float toX) {
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        float[] xs = {fromX, (fromX * 2 + toX) / 3, (fromX + toX * 2) / 3, toX};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], 200, 0));
        }
    }

    @Test
    public void chartsShowTimePerCategoryForPlannedActualAndEachPeriod() {
        startOn15March();
        // Planned time on the 15th: A has Gym 60 min plus Swim 30, giving 01:30, and B has Read
        // 120, giving 02:00. The second Gym carries the first one's id, so it is Gym's 45-minute
        // actual and appears only on the actual tab.
        CalendarEvent gym = task(catA, "Gym", -1, march(15), 9, 0, 10, 0);
        task(catA, "Swim", -1, march(15), 11, 0, 11, 30);
        task(catB, "Read", -1, march(15), 13, 0, 15, 0);
        task(catA, "Gym", gym.getId(), march(15), 9, 0, 9, 45);
        task(catB, "Walk", -1, march(20), 8, 0, 9, 0);
        task(catB, "Walk", -1, march(31), 8, 0, 9, 0);
        navigate(1);
        assertTrue(activity.getCurrentView() instanceof ChartsView);
        assertTrue(text(activity.getLayoutMiddle(), R.id.tvChartsTopDate).endsWith("15 March 2024"));
        assertEquals(Map.of(catA.name, "01:30", catB.name, "02:00"), legend());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chartsRelativeLayout).getVisibility());

        menu(R.string.menu_bar_chart);
        assertEquals(1, settings().getObject("charts_mode"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llBarChartsSubstrate).getVisibility());
        // The bar percentages come from 90 and 120 of 210 planned minutes.
        assertEquals(Map.of(catA.name, "43 %", catB.name, "57 %"), bars());

        activity.findViewById(R.id.llHeader1).performClick();
        assertEquals(Map.of(catA.name, "00:45"), legend());
        activity.findViewById(R.id.llHeader0).performClick();

        coverage(1);
        // The week of 10 to 16 March adds nothing because the Walks fall on the 20th and 31st; the
        // month takes in both and brings B to 04:00.
        assertEquals("10 - 16 March 2024", text(activity.getLayoutMiddle(), R.id.tvChartsTopDate));
        assertEquals(Map.of(catA.name, "01:30", catB.name, "02:00"), legend());
        coverage(2);
        assertEquals(2, settings().getObject("charts_coverage"));
        assertEquals("March 2024", text(activity.getLayoutMiddle(), R.id.tvChartsTopDate));
        assertEquals(Map.of(catA.name, "01:30", catB.name, "04:00"), legend());

        // A right-to-left fling moves to the next month; April has no tasks, so the legend is
        // empty and both chart layouts are gone.
        fling(300, 60);
        waitFor(() -> "April 2024".equals(text(activity.getLayoutMiddle(), R.id.tvChartsTopDate)));
        assertEquals(0, ((ListView) activity.findViewById(R.id.lvEvents)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.chartsRelativeLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llBarChartsSubstrate).getVisibility());
    }

    @Test
    public void chartsCountOvernightTasksUntilTheNextDayAndLeaveOutTasksWithoutTimes() {
        // Bar mode is stored before start, so the first chart drawn is the bar list.
        settings().dict.put("charts_mode", 1);
        startOn15March();
        // Late runs from 23:00 to 01:00 and counts as 120 minutes, Read as 60. Open is saved again
        // with its end marked invalid and is left out, so the bars share 180 minutes.
        task(catA, "Late", -1, march(15), 23, 0, 1, 0);
        task(catB, "Read", -1, march(15), 13, 0, 14, 0);
        CalendarEvent open = task(catB, "Open", -1, march(15), 15, 0, 18, 0);
        open.setEndValid(false);
        activity.getDB().addOrUpdateEvent(open);
        navigate(1);
        assertEquals(Map.of(catA.name, "66 %", catB.name, "34 %"), bars());
    }

    @Test
    public void chartLegendRowListsThatCategorysTasksAndATapOpensOneForEditing() {
        settings().dict.put("charts_coverage", 2);
        startOn15March();
        task(catA, "Gym", -1, march(15), 9, 0, 10, 0);
        task(catB, "Read", -1, march(15), 11, 0, 12, 0);
        task(catA, "Swim", -1, march(15), 13, 0, 14, 0);
        task(catA, "Run", -1, march(31), 7, 0, 8, 0);
        navigate(1);
        ListView legend = (ListView) activity.findViewById(R.id.lvEvents);
        // The legend's order is not fixed, so A's row is chosen by category id.
        int rowA = ((CalendarEvent) legend.getAdapter().getItem(0)).getCategoryId() == catA.id ? 0 : 1;
        legend.performItemClick(null, rowA, 0);
        assertTrue(activity.getCurrentView() instanceof ChartsCategoryListView);
        ListView tasks = (ListView) activity.findViewById(R.id.lvCategoryList);
        // A's month list holds the 15th's header, Gym, Swim, the 31st's header and Run: five
        // entries, with the day headers as plain strings.
        waitFor(() -> tasks.getAdapter().getCount() == 5);
        assertEquals("15 March 2024", tasks.getAdapter().getItem(0));
        assertEquals("31 March 2024", tasks.getAdapter().getItem(3));
        tasks.performItemClick(null, position(tasks, "Swim"), 0);
        assertTrue(activity.getCurrentView() instanceof TaskEditView);
        assertEquals("Swim", text(activity.getLayoutMiddle(), R.id.taskEditEtTitle));

        // On the tablet the header names the range shown; a custom range moves by its length on a
        // swipe, and its legend row lists the same range.
        task(catA, "Nap", -1, march(16), 9, 0, 10, 0);
        task(catA, "Hike", -1, march(18), 9, 0, 10, 0);
        task(catB, "Sleep", -1, march(14), 0, 0, 23, 59);
        // Extra tasks for the tablet part: Walk is an actual with no plan, and Sleep fills almost
        // all of the 14th for B.
        task(catA, "Walk", Integer.MAX_VALUE, march(17), 9, 0, 10, 0);
        settings().dict.put("charts_coverage", 1);
        startTablet();
        activity.handleMenuItemSelection(2, null);
        waitFor(() -> header().startsWith("Mar 10"));
        assertEquals("Mar 10, 2024 - Mar 16, 2024", header());
        // Planned total for 10 to 16 March: A's Gym, Swim and Nap at one hour each, plus B's Read
        // (1:00) and Sleep (23:59), make 27:59. Hike on the 18th falls outside the week.
        assertEquals(activity.getString(R.string.settings_statistics_planned) + " (27:59)", text(activity.getLayoutMiddle(), R.id.tvPlannedTotalTime));
        settings().dict.put("charts_coverage", 3);
        // Custom range from 14 to 16 March; the 16th's Nap is listed, so the end date includes
        // that whole day.
        settings().dict.put("charts_custom_start_date", march(14).getTime());
        settings().dict.put("charts_custom_end_date", march(16).getTime());
        activity.handleMenuItemSelection(2, null);
        assertEquals(List.of("14 March 2024 - 16 March 2024", "15 March 2024", "16 March 2024"), drillDownA());
        activity.getCurrentView().handleBackBtn();
        // Back to the chart; a forward fling then moves the three-day range to 17 to 19 March,
        // where A has Walk (an actual) and Hike.
        fling(300, 60);
        waitFor(() -> header().startsWith("Mar 17"));
        assertEquals("Mar 17, 2024 - Mar 19, 2024", header());
        assertEquals(List.of("17 March 2024 - 19 March 2024", "17 March 2024", "18 March 2024"), drillDownA());
    }

    private String header() {
        return ((TextView) activity.findViewById(R.id.topPanelLabel)).getText().toString();
    }

    /** Taps category A's row in the tablet legend; returns the list's header and the days it lists. */
    private List<String> drillDownA() {
        ListView legend = (ListView) activity.findViewById(R.id.lvEvents);
        // Waits for the legend to fill, then scans for A's row without a bound, relying on A
        // having time in the range.
        waitFor(() -> legend.getAdapter() != null && legend.getAdapter().getCount() > 0);
        int row = 0;
        while (((CompositeCalendarEvent) legend.getAdapter().getItem(row)).getCategoryId() != catA.id) row++;
        legend.performItemClick(null, row, 0);
        ListView days = (ListView) activity.findViewById(R.id.lvCategoryList);
        waitFor(() -> days.getAdapter().getCount() > 0);
        // Keeps the header and only the String entries, which are the day headers, and drops the
        // task rows.
        List<String> shown = new ArrayList<>(List.of(header()));
        for (int i = 0; i < days.getAdapter().getCount(); i++)
            if (days.getAdapter().getItem(i) instanceof String) shown.add((String) days.getAdapter().getItem(i));
        return shown;
    }

    private Intent tapped(View widget, int id) {
        widget.findViewById(id).performClick();
        // getNextStartedActivity takes the intent off the application's queue, so each tap's
        // intent is read once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void nextTasksWidgetShowsTheThreeComingTasksAndATapOpensTodaysTasks() {
        start();
        categories();
        // Inserted out of start order: the widget has to skip Past, order the rest by start and
        // show three of them, which leaves Fourth out.
        task(catA, "Past", -1, fromToday(-1), 9, 0, 10, 0);
        task(catB, "Fourth", -1, fromToday(3), 9, 0, 10, 0);
        task(catA, "Second", -1, fromToday(1), 11, 0, 12, 0);
        task(catB, "First", -1, fromToday(1), 9, 0, 10, 0);
        task(catA, "Third", -1, fromToday(2), 9, 0, 10, 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget_layout));
        assertEquals("First", text(widget, R.id.tvTaskWidgetFirstName));
        assertEquals(catB.name, text(widget, R.id.tvTaskWidgetFirstCategory));
        assertTrue(text(widget, R.id.tvTaskWidgetFirstFrom).contains("09:00"));
        assertEquals("Second", text(widget, R.id.tvTaskWidgetSecondName));
        assertEquals("Third", text(widget, R.id.tvTaskWidgetThirdName));

        // The new-task button carries key_from_widget 0, and the third row carries 2.
        assertEquals(0, tapped(widget, R.id.ibTaskWidgetNew).getIntExtra("key_from_widget", -1));
        Intent open = tapped(widget, R.id.llTaskWidgetThird);
        assertEquals(2, open.getIntExtra("key_from_widget", -1));

        // The database is closed and a stored date of 15 March is saved before a new activity is
        // built from the third row's intent; it still opens on the device's today, not on the
        // stored date.
        activity.closeDB();
        settings().dict.put("current_date", march(15));
        settings().save();
        activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitFor(() -> activity.getCurrentView() != null);
        Calendar today = Calendar.getInstance();
        int[] shown = ((TasksView) activity.getCurrentView()).getCurrentDate();
        assertEquals(today.get(Calendar.DATE), shown[0]);
        assertEquals(today.get(Calendar.MONTH), shown[1]);
        assertEquals(today.get(Calendar.YEAR), shown[2]);
    }

    /**
     * Native graphics, so the widget bitmaps hold real pixels to sample.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void monthWidgetRendersTheWeekdayHeaderAndTheGridWithCategoryMarks() {
        start();
        categories();
        // Gym runs from 00:00 to 01:00 today, so it lies in today's cell whatever the hour.
        task(catA, "Gym", -1, fromToday(0), 0, 0, 1, 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        View widget = widgets.getViewFor(widgets.createWidget(CalendarWidgetProvider.class, R.layout.calendar_widget_layout));
        Calendar today = Calendar.getInstance();
        // The zero-based month indexes the month_names resource directly.
        String month = activity.getResources().getStringArray(R.array.month_names)[today.get(Calendar.MONTH)];
        assertEquals(month + " " + today.get(Calendar.YEAR), text(widget, R.id.tvCalendarWidgetDate));
        Bitmap header = bitmap(widget, R.id.ivCalWidgetHeader), grid = bitmap(widget, R.id.ivCalWidgetCalendar);
        assertEquals(500, header.getWidth());
        assertEquals(50, header.getHeight());
        assertEquals(500, grid.getHeight());
        MonthDisplayHelper helper = new MonthDisplayHelper(today.get(Calendar.YEAR), today.get(Calendar.MONTH));
        int day = today.get(Calendar.DATE);
        // The sampled pixel is placed by today's column and row from MonthDisplayHelper, whose
        // default week starts on Sunday, and must show A's colour.
        assertEquals(catA.color, grid.getPixel(39 + helper.getColumnOf(day) * 58 + 10, 92 + helper.getRowOf(day) * 53 + 5));
        boolean drawn = false;
        // Scans the header's middle row (y 25 of 50) for any non-zero pixel to confirm that
        // something was drawn there.
        for (int x = 0; x < 500 && !drawn; x++) drawn = header.getPixel(x, 25) != 0;
        assertTrue(drawn);
    }

    private static Bitmap bitmap(View widget, int id) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }
}
