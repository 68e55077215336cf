package com.jalreza.android.schedule.alarmservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.jalreza.android.schedule.data.Settings;

/**
 * Started on every launch. It schedules the reminder broadcast that RepeatingAlarmService checks
 * once a minute and the automatic backup at the interval chosen in "settings_backup_auto", and
 * cancels both when it is destroyed. Both are set in onCreate, so a second start sets nothing.
 */
public class DPService extends Service {

    private static final long MINUTE = 60 * 1000;

    /**
     * Backup interval for each entry of R.array.auto_backup_captions: off, daily, weekly, monthly.
     */
    private static final long[] BACKUP_INTERVALS = {0, AlarmManager.INTERVAL_DAY, 7 * AlarmManager.INTERVAL_DAY, 30 * AlarmManager.INTERVAL_DAY};

    private PendingIntent mReminderIntent;
    private PendingIntent mBackupIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The receiver has no intent filter, so the broadcast names it by class.
        Intent reminder = new Intent(this, RepeatingAlarmService.class).setAction(RepeatingAlarmService.CUSTOM_INTENT);
        mReminderIntent = PendingIntent.getBroadcast(this, 0, reminder, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextStart(MINUTE), MINUTE, mReminderIntent);

        int autoBackup = (Integer) Settings.getInstance(this).getObject("settings_backup_auto", 0);
        if (autoBackup > 0 && autoBackup < BACKUP_INTERVALS.length) {
            long interval = BACKUP_INTERVALS[autoBackup];
            mBackupIntent = PendingIntent.getService(this, 0, new Intent(this, AutoBackupService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextStart(interval), interval, mBackupIntent);
        }
    }

    /**
     * The next whole multiple of the period, so a restart keeps the times of the schedule instead
     * of putting the next backup off by a whole period.
     */
    private static long nextStart(long period) {
        return (System.currentTimeMillis() / period + 1) * period;
    }

    @Override
    public void onDestroy() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mReminderIntent);
        if (mBackupIntent != null) {
            alarmManager.cancel(mBackupIntent);
        }
        super.onDestroy();
    }
}
