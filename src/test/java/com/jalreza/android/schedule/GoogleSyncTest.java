/*
 * Drives the app's Google Calendar sign-in and sync through its real views under Robolectric, then
 * checks the outcome in two places: the app's settings and database, and the remote calendar read
 * through a Calendar v3 client built from the access token the app saved. Most tests first set the
 * pro flag and write tasks with their own DbWork. Only then do they call start(), so the app loads
 * those tasks. After that they click views, draw stylus strokes and wait on dialogs. Because the
 * remote calendar outlives each test, emptyRemoteCalendar deletes every primary event afterwards.
 */
package com.jalreza.android.schedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.service.CalendarSynchronizer;
import com.jalreza.android.schedule.views.TaskEditView;
import com.jalreza.android.schedule.views.TasksView;
import com.jalreza.android.schedule.views.settings.SettingsMainView;
import com.jalreza.android.schedule.views.settings.SettingsServicesView;
import com.jalreza.android.schedulelib.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Supplier;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoogleSyncTest extends AppTestBase {
    /**
     * The test account's email. The assertions show it is also the id and the displayed name of
     * the first calendar in the list.
     */
    private static final String ACCOUNT = StandInServer.ACCOUNT_EMAIL;
    /**
     * Fixed when the test object is built, so at(), seed() and localSummaries() all work on the
     * same calendar day.
     */
    private final GregorianCalendar today = new GregorianCalendar();

    /** The stand-in keeps its calendar for the whole run: each test leaves it empty. */
    @After
    public void emptyRemoteCalendar() throws Exception {
        // A token exists only if the test signed in. Without one, calendar() would dereference a
        // null token, so tests that never sign in skip the cleanup.
        if (settings().getObject("settings_calendar_access_token") != null) {
            for (Event event : calendar().events().list("primary").execute().getItems()) {
                calendar().events().delete("primary", event.getId()).execute();
            }
        }
    }

    @Test
    public void syncSettingsSignInListsTheCalendarsAndSavesSecondaryOnes() throws Exception {
        pro();
        start();
        SettingsServicesView view = openSyncSettings();
        clickMenu(R.string.settings_login);
        googleSignIn(null);
        // Sign-in is done only once the view has switched to its calendar list state. By then the
        // login email must also be saved.
        waitFor(() -> view.getCurrentState() == SettingsServicesView.STATE_SERVICES_SYNC_CAL);
        assertEquals(ACCOUNT, settings().getObject("SETTINGS_SERVICES_SYNC_GCAL_LOGIN"));

        ListView list = activity.findViewById(R.id.llSettingsServicesSyncCal).findViewById(R.id.listViewCategory);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(((CalendarListEntry) list.getItemAtPosition(i)).getId());
        }
        List<String> remote = new ArrayList<>();
        for (CalendarListEntry entry : calendar().calendarList().list().execute().getItems()) {
            remote.add(entry.getId());
        }
        // Compares the ids the list shows with the server's calendar list, in the same order, not
        // just as the same set.
        assertEquals(remote, shown);
        View row = row(list, 0);
        assertEquals(ACCOUNT, ((TextView) row.findViewById(R.id.tvSyncCalendarsListItem)).getText().toString());
        // Ticking the checkbox stores that calendar's id as the only member of the
        // secondary-calendar set.
        row.findViewById(R.id.cbSyncCalendarsListItem).performClick();
        assertEquals(Collections.singleton(ACCOUNT), settings().getObject("secondary_calendars"));
        // Row 0 is fetched again through row(), which idles the looper first. Tapping the row body
        // then makes that calendar current and leaves its row pressed.
        row(list, 0).findViewById(R.id.rlSyncCalendarsListItem).performClick();
        assertEquals(ACCOUNT, settings().getObject("SETTINGS_SERVICES_SYNC_GCAL_CURRENT_ID"));
        assertTrue(row(list, 0).findViewById(R.id.rlSyncCalendarsListItem).isPressed());
    }

    @Test
    public void taskBoundToAChosenCalendarKeepsItWhenSaved() throws Exception {
        pro();
        // Seeded before start() so the task list shows it as row 0 and the returned id can be read
        // back after saving.
        int id = seed("Dentist", 10);
        start();
        ListView tasks = (ListView) activity.findViewById(R.id.listViewTask);
        tasks.performItemClick(row(tasks, 0), 0, 0);
        waitFor(() -> activity.getCurrentView() instanceof TaskEditView);
        activity.getLayoutMiddle().findViewWithTag("8").performClick();
        Dialog auth = googleSignIn(null);
        // The chooser is the next AlertDialog to appear that is not the sign-in dialog returned
        // above.
        waitFor(() -> latestDialog() != auth && latestDialog() instanceof AlertDialog);
        AlertDialog chooser = (AlertDialog) latestDialog();
        // a tap on a selected calendar's name deselects it, and its row shows that
        ListView shown = chooser.getListView();
        // Row 1 is used for the toggle checks, so the test waits until the chooser has laid out at
        // least two rows.
        waitFor(() -> shown.getChildCount() > 1);
        shown.getChildAt(1).findViewById(R.id.cbCalendarsListItem).performClick();
        waitFor(() -> true);
        shown.getChildAt(1).findViewById(R.id.etCalendarName).performClick();
        waitFor(() -> true);
        assertFalse(((CheckBox) shown.getChildAt(1).findViewById(R.id.cbCalendarsListItem)).isChecked());
        // Row 1 is selected again through row() before confirming, so the dialog closes with that
        // calendar chosen.
        row(chooser.getListView(), 1).findViewById(R.id.cbCalendarsListItem).performClick();
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        clickMenu(R.string.done);
        waitFor(() -> activity.getCurrentView() instanceof TasksView);

        // Reads the saved row straight from the database by the seeded id to confirm that both the
        // calendar id and its name were stored.
        Cursor c = activity.getDB().getEventByID(id);
        assertTrue(c.moveToNext());
        CalendarEvent saved = new CalendarEvent(c);
        c.close();
        assertEquals(ACCOUNT, saved.getCalendarId());
        assertEquals(ACCOUNT, saved.getCalendarName());
    }

    @Test
    public void syncUploadsLocalTasksDownloadsEventsAndDeletesRemoved() throws Exception {
        pro();
        // The sync range starts at 00:00 today, so the 10:00 and 12:00 tasks seeded below fall
        // inside it.
        settings().dict.put("SETTINGS_SERVICES_SYNC_RANGE_FROM", at(0).getValue());
        seed("Local", 10);
        seed("Gone", 12);
        start();
        activity.findViewById(R.id.botPanelIconSync).performClick();
        googleSignIn(null);
        // The first sync uploads both seeded tasks, so it reports 2. The remote list then holds
        // them in the order Local, Gone.
        awaitSyncResult(2);
        assertEquals(Arrays.asList("Local", "Gone"), remoteSummaries());

        // Made on the server only: a 14:00-15:00 event the app has never seen, and the removal of
        // the uploaded "Gone".
        calendar().events().insert("primary", new Event().setSummary("Remote")
                .setStart(new EventDateTime().setDateTime(at(14))).setEnd(new EventDateTime().setDateTime(at(15)))).execute();
        for (Event event : calendar().events().list("primary").execute().getItems()) {
            if (event.getSummary().equals("Gone")) calendar().events().delete("primary", event.getId()).execute();
        }
        clickMenu(R.string.edit);
        ListView tasks = (ListView) activity.findViewById(R.id.listViewTask);
        // Row 0 is "Local", because its 10:00 start sorts before 12:00. The task is ticked in edit
        // mode and removed after the confirm dialog.
        row(tasks, 0).findViewById(R.id.checkBoxLayout).performClick();
        activity.findViewById(R.id.botPanelIconRemove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.botPanelIconSync).performClick();
        // The reported 3 matches the three changes checked below: "Remote" downloaded, "Gone"
        // removed locally, and "Local" removed remotely. Afterwards both sides hold only "Remote".
        awaitSyncResult(3);

        assertEquals(Collections.singletonList("Remote"), remoteSummaries());
        assertEquals(Collections.singletonList("Remote"), localSummaries(true));
    }

    @Test
    public void stylusStrikeOutDeletesCheckMarkMovesToActualAndLoopSyncs() throws Exception {
        pro();
        settings().dict.put("market_version", 2);
        seed("Strike", 9);
        seed("Check", 12);
        startTablet();
        ViewGroup gestures = (ViewGroup) activity.findViewById(R.id.gestureView);
        ListView tasks = (ListView) activity.findViewById(R.id.listViewTask);

        // Row 0 is "Strike" at 9:00. The two strokes below cross inside a square of side h/2 that
        // starts at the row's horizontal centre, forming an X. For example, with h = 100 they run
        // from (x, top+25) to (x+50, top+75) and from (x+50, top+25) to (x, top+75).
        View row = row(tasks, 0);
        int top = row.getTop(), h = row.getHeight(), x = row.getWidth() / 2;
        stroke(gestures, x, top + h / 4, x + h / 2, top + 3 * h / 4);
        stroke(gestures, x + h / 2, top + h / 4, x, top + 3 * h / 4);
        latestDialog().findViewById(R.id.btnTabletAlertOk).performClick();
        // The X, once confirmed, deletes the task, leaving only "Check" among the planned tasks.
        assertEquals(Collections.singletonList("Check"), localSummaries(true));

        idleFor(1000);
        // The list has been laid out again after the deletion, so row 0 is now "Check" and its
        // geometry is read afresh.
        row = row(tasks, 0);
        top = row.getTop();
        h = row.getHeight();
        // Three points going down and then up again form a check mark. Confirming with dialogSet
        // moves the task out of the planned list, which is why the next assert reads the
        // non-planned tasks.
        stroke(gestures, x, top + h / 4, x + h / 4, top + h / 2, x + h / 2, top + h / 4);
        latestDialog().findViewById(R.id.dialogSet).performClick();
        assertEquals(Collections.singletonList("Check"), localSummaries(false));

        idleFor(1000);
        // Nine points on a circle of radius 0.45h centred on (x, top+h/2), from -67.5 to 292.5
        // degrees in 45 degree steps. The first and last points therefore coincide, closing the
        // loop. With h = 100 the first point is (x+17, top+8).
        int[] loop = new int[18];
        for (int i = 0; i < 9; i++) {
            double angle = Math.toRadians(-67.5 + 45 * i);
            loop[2 * i] = x + (int) Math.round(h * 0.45 * Math.cos(angle));
            loop[2 * i + 1] = top + h / 2 + (int) Math.round(h * 0.45 * Math.sin(angle));
        }
        stroke(gestures, loop);
        // A closed loop starts sync, which opens the Google sign-in dialog.
        assertTrue(latestDialog() instanceof GoogleAuthDialog);
    }

    @Test
    public void expiredAccessTokenIsRenewedAndKeptDuringSync() throws Exception {
        pro();
        start();
        activity.findViewById(R.id.botPanelIconSync).performClick();
        googleSignIn(null);
        String noItems = activity.getString(R.string.sync_no_items);
        // With no tasks and an empty calendar, the first sync ends with the no-items message
        // rather than a count.
        awaitSyncResult(noItems);
        AccessTokenResponse token = (AccessTokenResponse) settings().getObject("settings_calendar_access_token");
        String refreshToken = token.refreshToken;
        // Only the access token is spoiled. The refresh token stays, so the next sync must renew
        // the token rather than sign in again.
        token.accessToken = "expired";
        settings().save();

        activity.findViewById(R.id.botPanelIconSync).performClick();
        awaitSyncResult(noItems);
        // Drops the held Settings instance, so the check below reads the token the app saved
        // rather than the object this test edited.
        Settings.clearInstance();
        token = (AccessTokenResponse) settings().getObject("settings_calendar_access_token");
        assertNotEquals("expired", token.accessToken);
        assertEquals(refreshToken, token.refreshToken);
        // calendar() uses the renewed token, so a successful list also shows that the new token is
        // accepted.
        assertEquals(Collections.emptyList(), remoteSummaries());
    }

    @Test
    public void syncWithoutProOffersThePurchaseInstead() {
        // pro() is not called, so both sync entry points must show the upgrade prompt, and the
        // settings screen must stay on its main view.
        start();
        activity.findViewById(R.id.botPanelIconSync).performClick();
        assertPurchaseOffered();
        openSettings();
        activity.findViewById(R.id.btnSettingsMainSync).performClick();
        assertPurchaseOffered();
        assertTrue(activity.getCurrentView() instanceof SettingsMainView);
    }

    @Test
    public void refusedOrFailedSignInStoresNoToken() throws Exception {
        pro();
        start();
        SettingsServicesView view = openSyncSettings();
        // One redirect carries a refusal and the other an authorization code the server does not
        // know. Each must leave no token, no login and the view in its plain sync state.
        for (String redirect : new String[] {"http://localhost?error=access_denied", "http://localhost?code=unknown"}) {
            clickMenu(R.string.settings_login);
            googleSignIn(redirect);
            assertNull(settings().getObject("settings_calendar_access_token"));
            assertFalse(CalendarSynchronizer.getInstance(activity).isAccessTokenEnable());
            assertNull(settings().getObject("SETTINGS_SERVICES_SYNC_GCAL_LOGIN"));
            assertEquals(SettingsServicesView.STATE_SERVICES_SYNC, view.getCurrentState());
        }
    }

    private void pro() {
        // Saved before start() so the app reads the pro flag when it loads its settings.
        settings().dict.put("UPGRADED_TO_PRO", true);
        settings().save();
    }

    private SettingsServicesView openSyncSettings() {
        openSettings();
        activity.findViewById(R.id.btnSettingsMainSync).performClick();
        // Runs the posted view switch so getCurrentView() returns the sync settings view.
        ShadowLooper.idleMainLooper();
        return (SettingsServicesView) activity.getCurrentView();
    }

    private void openSettings() {
        ((IcsSpinner) activity.findViewById(R.id.sActionBarNavi)).setSelection(4);
        waitFor(() -> activity.getCurrentView() instanceof SettingsMainView);
    }

    /** A planned one-hour task today, written before the app starts; returns its id. */
    private int seed(String title, int hour) throws Exception {
        // A separate DbWork on the application, because the activity does not exist yet. It is
        // closed before returning.
        DbWork db = new DbWork(RuntimeEnvironment.getApplication());
        CalendarEvent event = new CalendarEvent();
        event.setIsPlanned(-1);
        // Uses the lowest existing category id. Collections.min throws if the database has no
        // categories.
        event.setCategoryId(Collections.min(db.getAllCategories().keySet()));
        event.setDescription(title);
        event.setStartDate(at(hour).getValue());
        event.setEndDate(at(hour + 1).getValue());
        event.setStartValid(true);
        event.setEndValid(true);
        int id = db.addOrUpdateEvent(event);
        db.closeDB();
        return id;
    }

    /**
     * A DateTime for today at hour:00 local time. GregorianCalendar rolls hours past 23 into the
     * next day, so at(24) is tomorrow at 00:00.
     */
    private DateTime at(int hour) {
        return new DateTime(new GregorianCalendar(today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH),
                today.get(GregorianCalendar.DAY_OF_MONTH), hour, 0).getTime());
    }

    /**
     * When planned is true it lists today's planned tasks. When false it lists the other kind,
     * which the check-mark gesture moves tasks into. The month is 0-based, as
     * GregorianCalendar.MONTH returns it.
     */
    private List<String> localSummaries(boolean planned) {
        List<String> titles = new ArrayList<>();
        for (CalendarEvent event : activity.getDB().getDayEvents(today.get(GregorianCalendar.YEAR),
                today.get(GregorianCalendar.MONTH), today.get(GregorianCalendar.DAY_OF_MONTH), planned)) {
            titles.add(event.getDescription());
        }
        return titles;
    }

    /**
     * Summaries come in the order the server lists the primary calendar's events. Tests compare
     * this list by order.
     */
    private List<String> remoteSummaries() throws Exception {
        List<String> titles = new ArrayList<>();
        for (Event event : calendar().events().list("primary").execute().getItems()) {
            titles.add(event.getSummary());
        }
        return titles;
    }

    /** A Calendar v3 client holding the token the app stored. */
    private com.google.api.services.calendar.Calendar calendar() {
        // Needs a stored token and fails on null, hence the guard in emptyRemoteCalendar.
        AccessTokenResponse token = (AccessTokenResponse) settings().getObject("settings_calendar_access_token");
        Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(token.accessToken);
        return new com.google.api.services.calendar.Calendar.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName("test").build();
    }

    /**
     * Idling before the search lets menus and views settle. Items are matched by visible text or
     * content description, and the first match is clicked. Idling afterwards runs the work the
     * click posts.
     */
    private void clickMenu(int title) {
        ShadowLooper.idleMainLooper();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(title),
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no menu item " + activity.getString(title), found.isEmpty());
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void awaitSyncResult(int count) {
        // For a count of 3, this expects the sync_complete string formatted with 3.
        awaitSyncResult(String.format(activity.getString(R.string.sync_complete), count));
    }

    private void awaitSyncResult(String message) {
        Supplier<AlertDialog> latest = ShadowAlertDialog::getLatestAlertDialog;
        // String.valueOf turns a missing message into "null", which never equals the expected
        // text, so the wait continues. The OK press and idle then close the dialog before the test
        // goes on.
        waitFor(() -> latest.get() != null && latest.get().isShowing()
                && message.equals(String.valueOf(shadowOf(latest.get()).getMessage())));
        latest.get().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertPurchaseOffered() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getText(R.string.inapp_upgrade_prompt).toString(), String.valueOf(shadowOf(dialog).getMessage()));
        // Dismissing matters because getLatestAlertDialog keeps returning this dialog. A second
        // check would then fail on isShowing unless a new prompt appeared.
        dialog.dismiss();
    }

    private static View row(ListView list, int position) {
        ShadowLooper.idleMainLooper();
        // Converts an adapter position into a child index. For example, position 5 with first
        // visible position 3 is child 2. A row scrolled out of view fails the assert.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("row " + position + " not shown", row != null);
        return row;
    }

    /** One pen stroke through the given points (x, y pairs), delivered as a stylus would. */
    private static void stroke(ViewGroup view, int... points) {
        // Every event shares one down time. The first pair becomes DOWN, each later pair a MOVE,
        // and UP repeats the last point. For example, (10,20, 30,40) gives DOWN(10,20),
        // MOVE(30,40), UP(30,40). The point count must be even and non-zero.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(pen(down, action, points[i], points[i + 1]));
        }
        view.dispatchTouchEvent(pen(down, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]));
    }

    private static MotionEvent pen(long down, int action, float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        // A single stylus pointer at full pressure from a stylus source, so the gesture view
        // receives pen input rather than finger touches.
        properties.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 1;
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
    }

    private static void idleFor(long millis) {
        // Waits on the wall clock rather than the looper clock, so the gap between gestures is
        // real time.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
