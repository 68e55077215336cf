/*
 * Stores repeating tasks directly in the started activity's database, then checks on which
 * calendar days getPlannedTasks returns each one. cal() and day() turn "yyyy-MM-dd" into
 * local-midnight times. task() saves one 10:00-11:00 task with the given repeat fields. days()
 * walks the returned per-day buckets, building each task's space-joined list of dates. Each test
 * gets the database from its own start() call in @Before. The last two tests also cover the Google
 * recurrence mapping and repeat exceptions.
 */
package com.jalreza.android.schedule;

import com.google.api.services.calendar.model.Event;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.service.ICalendarHelper;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Which days the SQL repeat expansion of DbWork.getTasksByDays gives each repeat code, with the
 * fields encoded as the repeat editor saves them (active_from at local midnight of the first day,
 * parent = interval, active_to at local midnight of the last day).
 */
public class RepeatRulesTest extends AppTestBase {
    private static final long HOUR = 3600000L;
    private DbWork db;

    @Before
    public void open() {
        start();
        db = activity.getDB();
    }

    /**
     * Months in the string are 1-based. For example, "2023-01-03" becomes January 3, 2023 at 00:00
     * local time.
     */
    private static GregorianCalendar cal(String ymd) {
        String[] p = ymd.split("-");
        return new GregorianCalendar(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
    }

    private static long day(String ymd) {
        return cal(ymd).getTimeInMillis();
    }

    /** Stores a planned 10:00-11:00 task on start; from/to null means -1 (unset). */
    private CalendarEvent task(String name, int repeat, int mask, int interval, String start, String from, String to) {
        CalendarEvent e = new CalendarEvent();
        e.setIsPlanned(-1);
        e.setCategoryId(1);
        e.setDescription(name);
        e.setStartDate(day(start) + 10 * HOUR);
        e.setEndDate(day(start) + 11 * HOUR);
        e.setStartValid(true);
        e.setEndValid(true);
        e.setRepeat(repeat);
        e.setRepeatMask(mask);
        e.setInterval(interval);
        e.setActive_from(from == null ? -1 : day(from));
        e.setActive_to(to == null ? -1 : day(to));
        // Keeps the id returned by the store on the object, so a test can change the task and save
        // it again.
        e.setId(db.addOrUpdateEvent(e));
        return e;
    }

    /** For each task name, the days of [first, last] it occurs on, space separated. */
    private Map<String, String> days(String first, String last) {
        GregorianCalendar c = cal(first);
        // Returns one bucket per day from first onwards. The end bound is midnight after last, so
        // last is included. Tasks with no occurrence are missing from the map, so get() returns
        // null for them.
        Vector<CalendarEvent>[] byDay = db.getPlannedTasks(c.getTime(), new Date(day(last) + 24 * HOUR));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, String> found = new HashMap<>();
        for (Vector<CalendarEvent> events : byDay) {
            for (CalendarEvent e : events) {
                // c moves forward one day per bucket. A task seen on January 3 and January 4 maps
                // to "2023-01-03 2023-01-04".
                found.merge(e.getDescription(), f.format(c.getTime()), (a, b) -> a + " " + b);
            }
            c.add(Calendar.DATE, 1);
        }
        return found;
    }

    @Test
    public void onceAndDaily() {
        task("once", 0, 0, 0, "2023-01-03", "2023-01-03", null);
        task("daily", 1, 0, 0, "2023-01-03", "2023-01-03", "2023-01-05");
        task("noFrom", 1, 0, 0, "2023-01-08", null, null);
        // Interval 3 starting Monday January 2 gives January 2, 5 and 8. With "noFrom", unset
        // bounds mean the task runs from its start date on.
        task("every3", 1, 0, 3, "2023-01-02", "2023-01-02", null);
        Map<String, String> d = days("2023-01-01", "2023-01-10");
        assertEquals("2023-01-03", d.get("once"));
        assertEquals("2023-01-03 2023-01-04 2023-01-05", d.get("daily"));
        assertEquals("2023-01-08 2023-01-09 2023-01-10", d.get("noFrom"));
        assertEquals("2023-01-02 2023-01-05 2023-01-08", d.get("every3"));
    }

    @Test
    public void weeklyOnStartDayAndOnMaskDays() {
        task("w7", 7, 0, 0, "2023-01-03", "2023-01-03", null);
        task("w7every2", 7, 0, 2, "2023-01-03", "2023-01-03", "2023-01-24");
        // In the day mask, bit 0 is Sunday, so 2, 8 and 32 are Monday, Wednesday and Friday.
        // January 1, 2023 was a Sunday.
        task("monWedFri", 8, 2 | 8 | 32, 0, "2023-01-04", "2023-01-04", "2023-01-13");
        // Week counting starts in the week of January 1. The weeks of January 1, 15 and 29 are
        // active, giving Mondays and Thursdays 2, 5, 16, 19 and 30.
        task("monThuEvery2", 8, 2 | 16, 2, "2023-01-02", "2023-01-01", null);
        Map<String, String> d = days("2023-01-01", "2023-01-31");
        assertEquals("2023-01-03 2023-01-10 2023-01-17 2023-01-24 2023-01-31", d.get("w7"));
        assertEquals("2023-01-03 2023-01-17", d.get("w7every2"));
        assertEquals("2023-01-04 2023-01-06 2023-01-09 2023-01-11 2023-01-13", d.get("monWedFri"));
        assertEquals("2023-01-02 2023-01-05 2023-01-16 2023-01-19 2023-01-30", d.get("monThuEvery2"));
    }

    @Test
    public void monthlyByDateSkipsShortMonthsAndMovesThe29thToMarch1() {
        // Code 30 repeats on the same date each month. The 31st skips February and April, and June
        // lies past its 30 days.
        task("d31", 30, 0, 0, "2023-01-31", "2023-01-31", null);
        task("d30", 30, 0, 0, "2023-01-30", "2023-01-30", null);
        // A 29th that February 2023 lacks moves to March 1, alongside the March 29 occurrence. In
        // leap year 2024, February 29 occurs and no extra March 1 is added.
        task("d29", 30, 0, 0, "2023-01-29", "2023-01-29", null);
        task("d29every2", 30, 0, 2, "2022-12-29", "2022-12-29", null);
        task("d15noFrom", 30, 0, 0, "2023-02-15", null, "2023-04-15");
        Map<String, String> d = days("2023-01-01", "2023-06-30");
        assertEquals("2023-01-31 2023-03-31 2023-05-31", d.get("d31"));
        assertEquals("2023-01-30 2023-03-30 2023-04-30 2023-05-30 2023-06-30", d.get("d30"));
        assertEquals("2023-01-29 2023-03-01 2023-03-29 2023-04-29 2023-05-29 2023-06-29", d.get("d29"));
        assertEquals("2023-03-01 2023-04-29 2023-06-29", d.get("d29every2"));
        assertEquals("2023-02-15 2023-03-15 2023-04-15", d.get("d15noFrom"));
        assertEquals("2024-02-29 2024-03-29", days("2024-02-01", "2024-03-31").get("d29"));
    }

    @Test
    public void monthlyByNthWeekday() {
        // January 10, 2023 is the second Tuesday, so each month repeats on its second Tuesday.
        task("second", 31, 0, 0, "2023-01-10", "2023-01-10", null);
        task("secondUntil", 31, 0, 0, "2023-01-10", "2023-01-10", "2023-04-30");
        task("secondEvery2", 31, 0, 2, "2023-01-10", "2023-01-10", "2023-06-01");
        // January 31 is the fifth Tuesday. Between February and June, only May has a fifth
        // Tuesday, on May 30.
        task("fifth", 31, 0, 0, "2023-01-31", "2023-01-31", null);
        Map<String, String> d = days("2023-01-01", "2023-06-30");
        assertEquals("2023-01-10 2023-02-14 2023-03-14 2023-04-11 2023-05-09 2023-06-13", d.get("second"));
        assertEquals("2023-01-10 2023-02-14 2023-03-14 2023-04-11", d.get("secondUntil"));
        assertEquals("2023-01-10 2023-03-14 2023-05-09", d.get("secondEvery2"));
        assertEquals("2023-01-31 2023-05-30", d.get("fifth"));
    }

    @Test
    public void specificDaysOfMonth() throws Exception {
        // Bit n-1 marks day n of the month, so this mask selects days 1, 15 and 31. Months without
        // a 31st simply skip it.
        int mask = 1 | 1 << 14 | 1 << 30;
        task("days", 32, mask, 0, "2023-01-10", "2023-01-10", null);
        // With interval 2 counted from January, only January and March are active until March 31.
        task("every2", 32, mask, 2, "2023-01-10", "2023-01-10", "2023-03-31");
        Map<String, String> d = days("2023-01-01", "2023-04-30");
        assertEquals("2023-01-15 2023-01-31 2023-02-01 2023-02-15 2023-03-01 2023-03-15 2023-03-31 2023-04-01 2023-04-15",
                d.get("days"));
        assertEquals("2023-01-15 2023-01-31 2023-03-01 2023-03-15 2023-03-31", d.get("every2"));
        // Google's month days are read into and written from the same stored mask.
        CalendarEvent synced = new CalendarEvent(new Event().setRecurrence(Collections.singletonList("RRULE:FREQ=MONTHLY;BYMONTHDAY=1,15,31")));
        assertEquals(mask, synced.getRepeatMask());
        assertTrue(ICalendarHelper.createRecurence(synced).contains("BYMONTHDAY=1,15,31;"));
    }

    @Test
    public void yearlyAndFeb29() {
        // Code 365 is yearly. In the 2023-2025 window, until2024 gives the 2023 and 2024 dates,
        // while interval 2 from 2022 leaves only 2024.
        task("until2024", 365, 0, 0, "2022-03-15", "2022-03-15", "2024-12-31");
        task("every2", 365, 0, 2, "2022-03-15", "2022-03-15", null);
        task("feb29", 365, 0, 0, "2024-02-29", "2024-02-29", null);
        Map<String, String> d = days("2023-01-01", "2025-06-30");
        assertEquals("2023-03-15 2024-03-15", d.get("until2024"));
        assertEquals("2024-03-15", d.get("every2"));
        // February 29 moves to March 1 in the non-leap year 2025.
        assertEquals("2024-02-29 2025-03-01", d.get("feb29"));
    }

    @Test
    public void repeatExceptionHidesOnlyThatDay() {
        int daily = task("daily", 1, 0, 0, "2023-01-02", "2023-01-02", null).getId();
        CalendarEvent google = task("google", 7, 0, 0, "2023-01-03", "2023-01-03", null);
        google.setGoogleId("g1");
        db.addOrUpdateEvent(google);
        // as "edit only this occurrence" records them: 00:00 of the next day
        db.addRepeatException(null, daily, day("2023-01-05"));
        // The id 9999 matches no task, so this exception applies to the task through its Google id
        // "g1". A midnight of January 11 hides the Tuesday, January 10 occurrence.
        db.addRepeatException("g1", 9999, day("2023-01-11"));
        Map<String, String> d = days("2023-01-01", "2023-01-10");
        assertEquals("2023-01-02 2023-01-03 2023-01-05 2023-01-06 2023-01-07 2023-01-08 2023-01-09 2023-01-10", d.get("daily"));
        assertEquals("2023-01-03", d.get("google"));
        // January 4 (month 0 here) has no other task, so hiding daily's occurrence on that day
        // leaves it empty.
        assertTrue(db.getDayEvents(2023, 0, 4, true).isEmpty());
    }
}
