/*
 * End-to-end tests of reminders and backups built on AppTestBase. Each test starts MainActivity,
 * works the settings screens by clicking views and selecting spinner items, then checks results
 * through Robolectric's shadows of services, alarms, notifications and toasts. The test server
 * keeps its Dropbox and Drive copies as files under target/standin. A backup is checked by
 * comparing their bytes with the database file, and a restore by counting events. The helpers read
 * views and the database through the activity field, so they need start to have run.
 */
package com.jalreza.android.schedule;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.jalreza.android.schedule.alarmservice.AutoBackupService;
import com.jalreza.android.schedule.alarmservice.DPService;
import com.jalreza.android.schedule.alarmservice.RepeatingAlarmService;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.views.TasksView;
import com.jalreza.android.schedulelib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupReminderTest extends AppTestBase {
    /**
     * The test server keeps the uploaded Dropbox backup in this file; tests delete it first, so a
     * byte match proves the upload happened in this run.
     */
    private static final File DROPBOX_FILE = new File("target/standin/dropbox/sandbox/Data/android_database");

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A service can be started more than once, so this takes the last matching start intent, and
     * fails if there is none.
     */
    private Intent lastStarted(Class<?> type) {
        return shadowOf(app()).getAllStartedServices().stream().filter(i -> type.getName().equals(i.getComponent().getClassName()))
                .reduce((a, b) -> b).orElseThrow(() -> new AssertionError(type.getSimpleName() + " not started"));
    }

    private Intent nextStopped() {
        // The one-element array keeps the first intent the lambda polls. Without it, every retry
        // would pop and discard the next stopped service from the queue.
        Intent[] stopped = new Intent[1];
        waitFor(() -> stopped[0] != null || (stopped[0] = shadowOf(app()).getNextStoppedService()) != null);
        return stopped[0];
    }

    /**
     * Matches an alarm to the class named in its PendingIntent's saved intent; the first match
     * wins.
     */
    private ScheduledAlarm alarmFor(Class<?> target) {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())) {
                return a;
            }
        }
        throw new AssertionError("no alarm for " + target.getSimpleName());
    }

    private int addTask(String title, long start) {
        // The event lasts one hour: a start of t gives an end of t + 3600000 ms. The id the
        // database returns is passed back.
        CalendarEvent e = new CalendarEvent(-1, -1, 1, title, "", start, start + 3600000, start, start, true, true, false,
                0, null, 0, 0, 1, -1, -1, null, null);
        return activity.getDB().addOrUpdateEvent(e);
    }

    private int taskCount() {
        Cursor c = activity.getDB().getAllEvents();
        int n = c.getCount();
        // The cursor is closed so that nothing is left open when closeApp closes the database.
        c.close();
        return n;
    }

    private void openBackup() {
        start();
        // Navigation item 4 shows the view holding the backup button.
        select(R.id.sActionBarNavi, 4);
        click(R.id.btnSettingsMainBackup);
    }

    private void select(int spinnerId, int position) {
        ((IcsSpinner) activity.findViewById(spinnerId)).setSelection(position);
        // The spinner's selection callback is posted, so the main looper is advanced 100 ms to let
        // it reach the app before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void selectService(int position) {
        select(R.id.icssSettingsBackupService, position);
        // Position 0 is Dropbox and 1 is Drive, as these tests use them; the check proves the
        // choice reached the settings store.
        assertEquals(position, settings().getObject("settings_backup_service"));
    }

    private void dropboxLogin() {
        selectService(0);
        // Choosing Dropbox starts AuthActivity. Running it, then pausing and resuming
        // MainActivity, completes sign-in the way returning from the auth screen would.
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        Robolectric.buildActivity(AuthActivity.class, auth).setup();
        controller.pause().resume();
        waitFor(() -> standin.StandInServer.ACCOUNT_NAME.equals(settings().getObject("DROPBOX_ACCOUNT_NAME", "")));
        assertEquals(true, settings().getObject("dropbox_logged_in"));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void confirmRestore() {
        click(R.id.btnSettingsServicesRestore);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is checked by its message, so the positive button confirms the expected
        // warning and not some other dialog.
        assertEquals(activity.getString(R.string.dropbox_warning_msg), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void waitForToast(int id) {
        String text = activity.getString(id);
        // Waits on the text, because ShadowToast only reports the latest toast's text.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reminderAlarmPostsNotificationThatOpensTheDayAndIsCanceled() throws Exception {
        start();
        // Creating DPService schedules the app's alarms, among them the repeating one every 60000
        // ms.
        Robolectric.buildService(DPService.class, lastStarted(DPService.class)).create();
        ScheduledAlarm minute = alarmFor(RepeatingAlarmService.class);
        assertEquals(60000, minute.interval);
        // Waits out the last seconds of a minute, so that adding the task and running the alarm
        // happen within the same minute.
        while (Calendar.getInstance().get(Calendar.SECOND) > 55) {
            Thread.sleep(200);
        }
        int id = addTask("Call Bob", System.currentTimeMillis());
        // Calls the receiver directly with the alarm's saved intent instead of waiting for the
        // alarm to fire.
        new RepeatingAlarmService().onReceive(app(), shadowOf(minute.operation).getSavedIntent());

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The notification is looked up by an id built from the task's id.
        Notification n = shadowOf(nm).getNotification(17301659 + id * 4);
        assertTrue(shadowOf(n).getContentText().toString().startsWith("Call Bob"));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("key_from_alert", false));

        // Leaving the tasks view first proves that handling the tap intent is what brings it back;
        // the notification is cleared then.
        select(R.id.sActionBarNavi, 4);
        assertFalse(activity.getCurrentView() instanceof TasksView);
        controller.newIntent(tap);
        waitFor(() -> activity.getCurrentView() instanceof TasksView);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void dropboxBackupAndRestoreBringsTheOldDataBack() throws Exception {
        openBackup();
        dropboxLogin();
        addTask("Kept", System.currentTimeMillis());
        DROPBOX_FILE.delete();
        click(R.id.btnSettingsServicesBackup);
        waitForToast(R.string.dropbox_upload_success);
        assertArrayEquals(Files.readAllBytes(DB.toPath()), Files.readAllBytes(DROPBOX_FILE.toPath()));

        // A task added after the backup has to disappear when that backup is restored, taking the
        // count from 2 to 1.
        addTask("Lost", System.currentTimeMillis());
        assertEquals(2, taskCount());
        confirmRestore();
        waitForToast(R.string.dropbox_download_success);
        assertEquals(1, taskCount());
    }

    @Test
    public void driveSignInBackupAndRestoreRoundTrip() throws Exception {
        openBackup();
        selectService(1);
        googleSignIn(null);
        // The Drive account name is stored under the same settings key that Dropbox uses.
        waitFor(() -> standin.StandInServer.ACCOUNT_NAME.equals(settings().getObject("DROPBOX_ACCOUNT_NAME", "")));

        addTask("Kept", System.currentTimeMillis());
        click(R.id.btnSettingsServicesBackup);
        waitForToast(R.string.dropbox_upload_success);
        String fileId = (String) settings().getObject("settings_drive_file_id");
        // The Drive copy is stored under the file id that the app saved after the upload.
        assertArrayEquals(Files.readAllBytes(DB.toPath()), Files.readAllBytes(new File("target/standin/drive", fileId).toPath()));

        addTask("Lost", System.currentTimeMillis());
        // Unlike the Dropbox path, the Drive restore here is run with no warning dialog to
        // confirm.
        click(R.id.btnSettingsServicesRestore);
        waitForToast(R.string.dropbox_download_success);
        assertEquals(1, taskCount());

        // a download whose connection is reset halfway leaves the database as it was
        ServerSocket broken = new ServerSocket(0);
        // One-shot server: it accepts one connection and closes the listening socket. It answers
        // with a head promising 4096 bytes but sends only 100. Closing with linger 0 then resets
        // the connection.
        new Thread(() -> {
            try (Socket socket = broken.accept()) {
                broken.close();
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!request.readLine().isEmpty()) {
                    // reads the request's head
                }
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n".getBytes());
                socket.getOutputStream().write(new byte[100]);
                Thread.sleep(500);
                socket.setSoLinger(true, 0);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        // The Drive restore reads its download address from this settings key.
        settings().dict.put("settings_drive_restore_url", "http://localhost:" + broken.getLocalPort() + "/");
        click(R.id.btnSettingsServicesRestore);
        waitForToast(R.string.drive_download_fail);
        assertEquals(1, taskCount());
        // A failed download leaves no partial .download file next to the database.
        assertFalse(new File(DB.getPath() + ".download").exists());
    }

    @Test
    public void autoBackupRunsOnTheChosenIntervalAndSkipsWithoutWifi() throws Exception {
        openBackup();
        dropboxLogin();
        click(R.id.btnSettingsBackupAuto);
        // Item 1 stores 1, which gives a one-day interval. DPService is stopped, and the restarted
        // service is created to schedule the backup alarm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, settings().getObject("settings_backup_auto"));
        assertEquals(DPService.class.getName(), nextStopped().getComponent().getClassName());
        Robolectric.buildService(DPService.class, lastStarted(DPService.class)).create();
        ScheduledAlarm backup = alarmFor(AutoBackupService.class);
        assertEquals(AlarmManager.INTERVAL_DAY, backup.interval);

        DROPBOX_FILE.delete();
        // Runs the backup service as the alarm would, with start id 1. It stops itself when done,
        // and its copy has to match the database.
        Robolectric.buildService(AutoBackupService.class, shadowOf(backup.operation).getSavedIntent()).create().startCommand(0, 1);
        assertEquals(AutoBackupService.class.getName(), nextStopped().getComponent().getClassName());
        assertArrayEquals(Files.readAllBytes(DB.toPath()), Files.readAllBytes(DROPBOX_FILE.toPath()));

        click(R.id.tbSettingsBackupWifi);
        assertEquals(true, settings().getObject("settings_backup_wifi"));
        // With Wi-Fi-only now on, this run is expected to stop itself without backing up.
        AutoBackupService skipped = Robolectric.buildService(AutoBackupService.class).create().startCommand(0, 2).get();
        assertTrue(shadowOf(skipped).isStoppedBySelf());
    }

    @Test
    public void backupErrorsAreReportedAndLeaveTheDatabase() throws Exception {
        // forgets the Dropbox sign-in of an earlier test in this process
        new AndroidAuthSession(new AppKeyPair("k", "s"), Session.AccessType.APP_FOLDER).unlink();
        // Dropbox is marked signed in while the session holds no keys, so a backup fails with the
        // auth error.
        settings().dict.put("dropbox_logged_in", true);
        settings().dict.put("settings_backup_service", 0);
        openBackup();
        click(R.id.btnSettingsServicesBackup);
        waitForToast(R.string.dropbox_auth_error);

        settings().dict.put("DROPBOX_ACCESS_KEY_NAME", "key");
        settings().dict.put("DROPBOX_ACCESS_SECRET_NAME", "secret");
        AccessTokenResponse expired = new AccessTokenResponse();
        expired.accessToken = "expired";
        expired.refreshToken = "refresh";
        settings().dict.put("settings_drive_access_token", expired);
        // Going back and reopening the backup screen makes it read the changed keys and the
        // expired Drive token.
        activity.getCurrentView().handleBackBtn();
        click(R.id.btnSettingsMainBackup);
        addTask("Kept", System.currentTimeMillis());
        byte[] before = Files.readAllBytes(DB.toPath());
        DROPBOX_FILE.delete();
        confirmRestore();
        // The restore finds no file on the server. Unchanged bytes, an unchanged task count and no
        // .download file show the database was left alone.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not found"));
        assertArrayEquals(before, Files.readAllBytes(DB.toPath()));
        assertFalse(new File(DB.getPath() + ".download").exists());
        assertEquals(1, taskCount());

        selectService(1);
        // With the expired token set above, the Drive upload is expected to report failure.
        click(R.id.btnSettingsServicesBackup);
        waitForToast(R.string.drive_upload_fail);
    }
}
