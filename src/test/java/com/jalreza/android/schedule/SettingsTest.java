/*
 * Exercises the category, report, general, notification, password, feedback, help, review and quit
 * flows of MainActivity in Robolectric; most tests start the app with start() and then act on its
 * views. The helpers click, nav, back and button idle the main looper after acting, so posted work
 * has run before the next assertion, while put and type only set text. Results are read from the
 * latest alert or toast, from the Settings dictionary, from direct SQL on the app database, and
 * from ticket and mail files counted before and after an action. Paid features are unlocked by
 * putting UPGRADED_TO_PRO into the settings dictionary.
 */
package com.jalreza.android.schedule;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.helpers.InputPasswordDialog;
import com.jalreza.android.schedule.helpers.PrintDialogActivity;
import com.jalreza.android.schedule.views.FeedbackFormView;
import com.jalreza.android.schedule.views.HelpDialog;
import com.jalreza.android.schedule.views.settings.SettingsInAppView;
import com.jalreza.android.schedulelib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * Static, so it outlives a test; the print test resets it to null just before the call it
         * checks.
         */
        static String printed;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            printed = printJobName;
            return null;
        }
    }

    // ---- jobs ----

    @Test
    public void reportIsMailedAsHtmlAndCsv() throws Exception {
        // Clicking the PDF and CSV toggles and choosing today for both ends of the range leads to
        // a multi-file send; the attachments must come in the order HTML, planned CSV, actual CSV,
        // and the HTML and planned CSV must both mention the Work task.
        openReportsWithTask();
        click(R.id.tbSettingsStatisticsPdf);
        click(R.id.tbSettingsStatisticsCsv);
        pickDates(0, 0);
        clickMenu(R.string.settings_statistics_send);
        Intent send = sentMail();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> names = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            names.add(new File(uri.getPath()).getName());
        }
        assertEquals(List.of("Statistics.html", "Statistics_planned.csv", "Statistics_actual.csv"), names);
        assertTrue(read(report("Statistics.html")).contains("Work"));
        assertTrue(read(report("Statistics_planned.csv")).contains("Work"));
    }

    @Test
    @Config(shadows = ShadowPrintManager.class)
    public void printHandsTheReportPageToPrintManager() {
        openReportsWithTask();
        click(R.id.tbSettingsStatisticsPdf);
        pickDates(0, 0);
        clickMenu(R.string.export_data_print);
        // Printing starts PrintDialogActivity with a text/html intent titled Statistics.html.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("text/html", print.getType());
        assertEquals("Statistics.html", print.getStringExtra("title"));
        // The activity is built from the captured intent, and the first child of its content root
        // must be the WebView.
        PrintDialogActivity printer = Robolectric.buildActivity(PrintDialogActivity.class, print).setup().get();
        WebView page = (WebView) ((ViewGroup) printer.findViewById(android.R.id.content)).getChildAt(0);
        // Cleared first, so the assertion below can pass only if onPageFinished itself calls print
        // with the report title.
        ShadowPrintManager.printed = null;
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertEquals("Statistics.html", ShadowPrintManager.printed);
    }

    @Test
    public void addingACategoryIsProAndSavesIt() {
        openSettings(R.id.btnSettingsMainCategories);
        TextView title = (TextView) v(R.id.tvActionBarTitle);
        IcsSpinner navi = (IcsSpinner) v(R.id.sActionBarNavi);
        assertEquals(activity.getString(R.string.settings_categories), title.getText().toString());
        // The bar title must use the same text colour as the first entry of the navigation
        // spinner.
        assertEquals(((TextView) navi.getAdapter().getView(0, null, navi)).getCurrentTextColor(), title.getCurrentTextColor());
        click(R.id.btnAddNewCategory);
        // Without the pro flag the add button only shows the upgrade prompt, and the seven
        // categories stay as they are.
        assertMessage(R.string.inapp_upgrade_prompt);
        assertEquals(7, categories().size());
        settings().dict.put("UPGRADED_TO_PRO", true);
        click(R.id.btnAddNewCategory);
        AlertDialog colors = alert();
        type(colors, R.id.etDialogCategoryTitle, "Garden");
        button(colors, DialogInterface.BUTTON_POSITIVE);
        // The new category sorts first by sortKey, and the list grows from seven to eight rows.
        assertEquals("Garden", categories().get(0));
        assertEquals(8, ((ListView) v(R.id.dslvSettingsCategories)).getCount());
    }

    @Test
    public void renamingAndRecolouringACategory() {
        settings().dict.put("UPGRADED_TO_PRO", true);
        openSettings(R.id.btnSettingsMainCategories);
        String before = colour("Work");
        row("Work").findViewById(R.id.btnCategoryColor).performClick();
        AlertDialog colors = alert();
        type(colors, R.id.etDialogCategoryTitle, "Job");
        // A touch at (1, 1) in the colour picker must give Job a colour other than Work had;
        // colour() returns red, green and blue as one string.
        colors.findViewById(R.id.colorpicker).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        button(colors, DialogInterface.BUTTON_POSITIVE);
        assertFalse(categories().contains("Work"));
        assertTrue(categories().contains("Job"));
        assertFalse(before.equals(colour("Job")));
    }

    @Test
    public void draggingACategoryReordersThem() {
        openSettings(R.id.btnSettingsMainCategories);
        List<String> before = categories();
        // Edit mode shows the drag handles that the touches below grab.
        clickMenu(R.string.edit);
        ListView list = (ListView) v(R.id.dslvSettingsCategories);
        View handle = list.getChildAt(0).findViewById(R.id.ivCategoryDrag);
        // The handle's drawing rect is moved into the list's coordinates, so its centre is where a
        // finger would press on the list.
        Rect r = new Rect();
        handle.getDrawingRect(r);
        list.offsetDescendantRectToMyCoords(handle, r);
        // The drop point is the vertical middle of the third visible row; after the drop the first
        // category is at index 2 and the old second has moved up to index 0.
        int target = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2;
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY()));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, r.centerX(), target));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, r.centerX(), target));
        // Done leaves edit mode; the new order is then read back by sortKey.
        clickMenu(R.string.done);
        List<String> after = categories();
        assertEquals(before.get(0), after.get(2));
        assertEquals(before.get(1), after.get(0));
    }

    @Test
    public void deletingACategoryDeletesItsTasksButCalendarsStays() {
        openSettings(R.id.btnSettingsMainCategories);
        // The single task added under Work must go with the category, leaving tasks_table2 empty.
        addTask(categoryId("Work"));
        clickMenu(R.string.edit);
        row("Work").findViewById(R.id.btnDeleteCategory).performClick();
        button(alert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(categories().contains("Work"));
        assertEquals(0, rows("select id from tasks_table2").size());
        // The Calendars category refuses deletion: a toast explains why, and the category stays in
        // the table.
        row("Calendars").findViewById(R.id.btnDeleteCategory).performClick();
        idle();
        assertEquals(activity.getString(R.string.delete_calendars_category_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(categories().contains("Calendars"));
    }

    @Test
    public void generalSettingsSetWeekStartAndTheNewTaskDuration() {
        openSettings(R.id.btnSettingsMainGeneral);
        click(R.id.btnSettingsGeneralWeekStart);
        // List item 1 of the week-start dialog is stored as Calendar.MONDAY.
        shadowOf(alert()).clickOnItem(1);
        assertEquals(Calendar.MONDAY, settings().getObject("week_start_day"));
        click(R.id.btnSettingsGeneralTaskDuration);
        // A default duration of 1:15 shows as 01:15.
        setTime(1, 15);
        assertEquals("01:15", text(R.id.tvSettingsGeneralTaskDuration));
        back();
        nav(0);
        click(R.id.botPanelIconNew);
        // Back on the day view, a new task started at 10:00 opens its end picker at 10:00 plus the
        // 1:15 default, which activity.getTime() reports as 11 and 15.
        v(R.id.taskEditTableAll).findViewWithTag("2").performClick();
        setTime(10, 0);
        v(R.id.taskEditTableAll).findViewWithTag("3").performClick();
        assertEquals(11, activity.getTime()[0]);
        assertEquals(15, activity.getTime()[1]);
    }

    @Test
    public void notificationSettingsAreSaved() {
        settings().dict.put("UPGRADED_TO_PRO", true);
        openSettings(R.id.btnSettingsMainNotifications);
        click(R.id.btnSettingsNotificationsSound);
        AlertDialog sounds = alert();
        // The picked list position is stored as the sound index; position 5 shows as Guitar.
        shadowOf(sounds).clickOnItem(5);
        button(sounds, DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, settings().getObject("notification_sound"));
        assertEquals("Guitar", text(R.id.tvSettingsNotificationsSound));
        // One click on each toggle stores false for the task start and task finish notifications.
        click(R.id.tbSettingsNotificationsTaskStart);
        click(R.id.tbSettingsNotificationsTaskFinish);
        assertEquals(false, settings().getObject("task_start"));
        assertEquals(false, settings().getObject("task_finish"));
        click(R.id.btnSettingsNotificationsAdvance);
        AlertDialog advance = alert();
        // In the advance list, position 15 must store 15 minutes and show as 15 min.
        shadowOf(advance).clickOnItem(15);
        button(advance, DialogInterface.BUTTON_POSITIVE);
        assertEquals(15, settings().getObject("notification_advance_time"));
        assertEquals("15 min", text(R.id.tvSettingsNotificationsAdvance));
    }

    @Test
    public void passwordIsAskedOnTheNextStart() {
        openSettings(R.id.btnSettingsMainPassword);
        click(R.id.tbSettingsPassword);
        Dialog form = latestDialog();
        type(form, R.id.etDialogPassword, "s3cret");
        type(form, R.id.etDialogPasswordConfirm, "s3cret");
        type(form, R.id.etDialogEMail, "user@example.com");
        form.findViewById(R.id.btnDlgPasswordSet).performClick();
        assertEquals(true, settings().getObject("password_enabled"));
        assertEquals("s3cret", settings().getObject("password_password"));
        // With the password on, taking the activity through pause, stop, restart and resume must
        // bring up an InputPasswordDialog; the right password closes it.
        controller.pause().stop().restart().resume();
        idle();
        InputPasswordDialog prompt = (InputPasswordDialog) latestDialog();
        type(prompt, R.id.etDialogPassword, "s3cret");
        prompt.findViewById(R.id.ibTabletPasswordDone).performClick();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void unpaidUpgradeIsReportedUnavailable() {
        openSettings(R.id.btnSettingsMainNotifications);
        click(R.id.btnSettingsNotificationsSound);
        assertMessage(R.string.inapp_upgrade_prompt);
        button(alert(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the upgrade prompt switches to the in-app purchase view.
        assertTrue(activity.getCurrentView() instanceof SettingsInAppView);
        click(R.id.btnUpgrade);
        // The test expects the purchase-not-supported message and no pro flag in the settings.
        waitFor(() -> activity.getString(R.string.purchase_not_supported).equals(message()));
        assertFalse(settings().containsKey("UPGRADED_TO_PRO"));
    }

    @Test
    public void feedbackBecomesATicket() throws Exception {
        start();
        nav(4);
        // Runs the form twice, to show that a second send from the Info screen also works; each
        // round counts the tickets folder before sending.
        for (String message : new String[] {"The week view is slow", "And a second one"}) {
            click(R.id.btnSettingsMainInfo);
            click(R.id.btnSettingsInfoFeedback);
            assertTrue(activity.getCurrentView() instanceof FeedbackFormView);
            int before = records("tickets").length;
            click(R.id.btnFeedbackProblem);
            put(R.id.etFeedbackEmail, "user@example.com");
            put(R.id.etFeedbackMessage, message);
            click(R.id.btnFeedbackSend);
            // A send that passes the checks leaves the feedback form at once, before the ticket
            // file shows up.
            assertFalse(activity.getCurrentView() instanceof FeedbackFormView);
            waitFor(() -> records("tickets").length > before);
            String ticket = read(newest("tickets"));
            assertTrue(ticket.contains("description: " + message));
            // The problem button makes the ticket subject 1.
            assertTrue(ticket.contains("subject: 1"));
            assertTrue(ticket.contains("email: user@example.com"));
        }
    }

    @Test
    public void helpShowsOnFirstLaunchesAndFromInfo() {
        // The activity is built directly here, and the help dialog must be the latest dialog once
        // the current view exists.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.getCurrentView() != null);
        assertTrue(latestDialog() instanceof HelpDialog);
        latestDialog().dismiss();
        idle();
        // Dismissing the first-launch help leaves SETTINGS_HELP_COUNTER at 2, and opening help
        // again from Info must not change it.
        assertEquals(2, settings().getObject("SETTINGS_HELP_COUNTER"));
        nav(4);
        click(R.id.btnSettingsMainInfo);
        click(R.id.btnSettingsInfoHelp);
        Dialog help = latestDialog();
        assertTrue(help instanceof HelpDialog && help.isShowing());
        Gallery pages = (Gallery) help.findViewById(R.id.gallery);
        waitFor(() -> pages.getAdapter() != null);
        // The help gallery has eight pages; its adapter is set some time after the dialog shows,
        // hence the wait before counting.
        assertEquals(8, pages.getAdapter().getCount());
        help.dismiss();
        idle();
        assertEquals(2, settings().getObject("SETTINGS_HELP_COUNTER"));
    }

    @Test
    public void thirdOnlineLaunchAsksForAReview() {
        // With the counter preset to 2, this online start asks for a review, and accepting starts
        // an ACTION_VIEW intent for the app's store page.
        settings().dict.put("WRITE_REVIEW_DIALOG_COUNTER", 2);
        start();
        assertMessage(R.string.dlg_write_review);
        button(alert(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.jalreza.android.schedule", store.getDataString());
    }

    @Test
    public void backOnARootScreenOffersToQuit() {
        start();
        // Back on the day view, a root screen, asks whether to quit; yes finishes the activity.
        back();
        assertMessage(R.string.quit_msg);
        button(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    // ---- rules ----

    @Test
    public void reportNeedsAnOrderedDateRange() {
        openReportsWithTask();
        // With no dates picked, sending is refused; a start date one day after the end date is
        // refused for printing too, and no activity is launched.
        clickMenu(R.string.settings_statistics_send);
        assertMessage(R.string.settings_statistics_incorrect_dates);
        pickDates(1, 0);
        clickMenu(R.string.export_data_print);
        assertMessage(R.string.settings_statistics_incorrect_dates);
        // Idling first lets any posted launch happen before checking that none did.
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void passwordPromptRefusesAWrongPasswordAndMailsAReminder() throws Exception {
        settings().dict.put("password_enabled", true);
        settings().dict.put("password_password", "s3cret");
        settings().dict.put("password_email", "j.ortiz+planner@example.com");
        // The refusal and the reminder run once with the phone layout and once with the tablet
        // layout; on tablets the message sits in tvTabletAlertMessage of a custom dialog instead
        // of in an alert message.
        for (boolean tablet : new boolean[] {false, true}) {
            if (tablet) startTablet(); else start();
            Dialog prompt = latestDialog();
            type(prompt, R.id.etDialogPassword, "guess");
            prompt.findViewById(R.id.ibTabletPasswordDone).performClick();
            // A wrong password keeps the prompt open.
            assertTrue(prompt.isShowing());
            assertEquals(activity.getString(R.string.password_incorrect), tablet
                    ? ((TextView) latestDialog().findViewById(R.id.tvTabletAlertMessage)).getText().toString() : message());
            int before = records("outbox").length;
            // The incorrect-password dialog is kept so the wait below can tell when the help
            // button has replaced it.
            Dialog incorrect = latestDialog();
            prompt.findViewById(R.id.ibTabletPasswordHelp).performClick();
            waitFor(() -> records("outbox").length > before && latestDialog() != incorrect);
            String mail = read(newest("outbox"));
            // The reminder mail goes to the stored address and contains the stored password.
            assertTrue(mail.contains("To: j.ortiz+planner@example.com"));
            assertTrue(mail.contains("s3cret"));
        }
    }

    @Test
    public void setPasswordFormRefusesMismatchAndBadEmailAndCancelTurnsItOff() {
        openSettings(R.id.btnSettingsMainPassword);
        click(R.id.tbSettingsPassword);
        Dialog form = latestDialog();
        type(form, R.id.etDialogPassword, "s3cret");
        type(form, R.id.etDialogPasswordConfirm, "secret");
        type(form, R.id.etDialogEMail, "user@example.com");
        form.findViewById(R.id.btnDlgPasswordSet).performClick();
        // A confirm field that differs from the password gets a mismatch toast; once the fields
        // match, an address without @ gets an invalid-email toast, and the form stays open.
        assertEquals(activity.getString(R.string.password_not_match_msg), ShadowToast.getTextOfLatestToast());
        type(form, R.id.etDialogPasswordConfirm, "s3cret");
        type(form, R.id.etDialogEMail, "user.example.com");
        form.findViewById(R.id.btnDlgPasswordSet).performClick();
        assertEquals(activity.getString(R.string.Invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        // Cancel leaves the password off, both in the settings and on the toggle.
        form.findViewById(R.id.btnDlgPasswordCancel).performClick();
        assertEquals(false, settings().getObject("password_enabled"));
        assertFalse(((ToggleButton) v(R.id.tbSettingsPassword)).isChecked());
    }

    @Test
    public void feedbackFormRefusesBadInputAndStaysWhenOffline() {
        openSettings(R.id.btnSettingsMainInfo);
        click(R.id.btnSettingsInfoFeedback);
        int before = records("tickets").length;
        put(R.id.etFeedbackEmail, "not-an-address");
        put(R.id.etFeedbackMessage, "Hello");
        click(R.id.btnFeedbackSend);
        assertMessage(R.string.feedback_email_problem);
        put(R.id.etFeedbackEmail, "user@example.com");
        put(R.id.etFeedbackMessage, "");
        click(R.id.btnFeedbackSend);
        assertMessage(R.string.feedback_message_problem);
        put(R.id.etFeedbackMessage, "Hello");
        // Clearing the active network makes the third, otherwise valid, send fail with a
        // connection toast; the form stays and no ticket is written.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        click(R.id.btnFeedbackSend);
        assertEquals(activity.getString(R.string.feedback_connection_problem), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getCurrentView() instanceof FeedbackFormView);
        assertEquals(before, records("tickets").length);
    }

    @Test
    public void offlineLaunchDoesNotAdvanceTheReviewCounter() {
        settings().dict.put("WRITE_REVIEW_DIALOG_COUNTER", 2);
        // With no mobile or Wi-Fi network info, the start leaves the review counter at 2 and shows
        // no alert.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        start();
        assertEquals(2, settings().getObject("WRITE_REVIEW_DIALOG_COUNTER"));
        assertNull(alert());
    }

    @Test
    public void soundPickerCancelRestoresTheEarlierSound() {
        settings().dict.put("UPGRADED_TO_PRO", true);
        openSettings(R.id.btnSettingsMainNotifications);
        click(R.id.btnSettingsNotificationsSound);
        AlertDialog sounds = alert();
        // Choosing a sound stores it at once; cancel must put back the earlier value, 1 here.
        shadowOf(sounds).clickOnItem(3);
        assertEquals(3, settings().getObject("notification_sound"));
        button(sounds, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, settings().getObject("notification_sound"));
    }

    @Test
    public void settingsSurviveARestart() {
        openSettings(R.id.btnSettingsMainGeneral);
        click(R.id.btnSettingsGeneralWeekStart);
        shadowOf(alert()).clickOnItem(1);
        // After destroy and Settings.clearInstance(), the reopened screen must still hold Monday,
        // both as the stored value and as entry 1 of week_start_days in the label.
        controller.pause().stop().destroy();
        Settings.clearInstance();
        openSettings(R.id.btnSettingsMainGeneral);
        assertEquals(Calendar.MONDAY, settings().getObject("week_start_day"));
        assertEquals(activity.getResources().getStringArray(R.array.week_start_days)[1], text(R.id.tvSettingsGeneralWeekStart));
    }

    // ---- helpers ----

    private static void idle() {
        // Runs everything queued on the main looper, so work posted by a click and any dialogs it
        // opens exist before the next step.
        ShadowLooper.idleMainLooper();
    }

    private View v(int id) {
        return activity.findViewById(id);
    }

    /**
     * Clicks, then idles, so the handlers posted by the click have run.
     */
    private void click(int id) {
        v(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /**
     * Selects a page of the action bar navigation spinner; the tests use 0 for the day view, 3 for
     * reports and 4 for settings.
     */
    private void nav(int position) {
        ((IcsSpinner) activity.getSupportActionBar().getCustomView().findViewById(R.id.sActionBarNavi)).setSelection(position);
        idle();
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void openSettings(int button) {
        start();
        nav(4);
        click(button);
    }

    /**
     * Matches menu items by content description only, as the flag passed asks; it clicks the first
     * match and fails with IndexOutOfBoundsException when nothing matches.
     */
    private void clickMenu(int title) {
        ArrayList<View> items = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(items, activity.getString(title), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        items.get(0).performClick();
        idle();
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Null when no alert has been shown; a shown alert with no message gives the string "null".
     */
    private static String message() {
        return alert() == null ? null : String.valueOf(shadowOf(alert()).getMessage());
    }

    private void assertMessage(int text) {
        assertEquals(activity.getString(text), message());
    }

    /**
     * Sets text without idling; callers click afterwards.
     */
    private void put(int field, String text) {
        ((EditText) v(field)).setText(text);
    }

    private static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    /**
     * Expects the latest dialog to be a TimePickerDialog; it sets the time and presses OK.
     */
    private static void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        picker.updateTime(hour, minute);
        button(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private void pickDates(int fromDays, int toDays) {
        pickDate(R.id.btnSettingsStatisticsFrom, fromDays);
        pickDate(R.id.btnSettingsStatisticsTo, toDays);
    }

    /**
     * days counts from today, so pickDates(1, 0) sets the range from tomorrow to today, a reversed
     * range.
     */
    private void pickDate(int button, int days) {
        click(button);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        button(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Down time and event time are the same instant, with no meta state.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /**
     * Adds a Work task for today and opens the reports page at navigation position 3.
     */
    private void openReportsWithTask() {
        start();
        addTask(categoryId("Work"));
        nav(3);
    }

    private void addTask(int categoryId) {
        // The task starts today at 10:00, keeping the current seconds and milliseconds, and ends
        // 3600000 ms, one hour, later.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        long from = start.getTimeInMillis();
        activity.getDB().addOrUpdateEvent(new CalendarEvent(0, -1, categoryId, "Plan the week", "", from, from + 3600000L,
                from, 0, true, true, false, 0, null, 0, 0, 1, -1, -1, null, null));
    }

    /**
     * The send goes out as ACTION_CHOOSER; the actual send intent is its EXTRA_INTENT.
     */
    private Intent sentMail() {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static File report(String name) {
        // Reports are read from the .Planner folder of external storage.
        return new File(Environment.getExternalStorageDirectory(), ".Planner/" + name);
    }

    /**
     * Collects the first column as strings; try-with-resources closes the cursor even on an
     * exception.
     */
    private List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = activity.getDB().executeQuery(sql, args)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0));
            }
        }
        return rows;
    }

    /**
     * Category names in sortKey order.
     */
    private List<String> categories() {
        return rows("select name from available_tasks_table order by sortKey");
    }

    private int categoryId(String name) {
        return Integer.parseInt(rows("select id from available_tasks_table where name=?", name).get(0));
    }

    /**
     * SQLite's || joins the three channels into one string such as 255,0,0.
     */
    private String colour(String name) {
        return rows("select red||','||green||','||blue from available_tasks_table where name=?", name).get(0);
    }

    /**
     * Looks only at rows the list has laid out as children, matching on the etCategoryName text; a
     * name not on screen fails the test.
     */
    private View row(String name) {
        ListView list = (ListView) v(R.id.dslvSettingsCategories);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.etCategoryName)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A folder that does not exist yet gives an empty array, so a count taken before the first
     * record is 0.
     */
    private static File[] records(String folder) {
        File[] files = new File(standin.StandInServer.dir(), folder).listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Takes the file that sorts last by path name; an empty folder throws
     * ArrayIndexOutOfBoundsException.
     */
    private static File newest(String folder) {
        File[] files = records(folder);
        Arrays.sort(files);
        return files[files.length - 1];
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
