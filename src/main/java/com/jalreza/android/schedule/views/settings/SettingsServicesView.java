/*
 * Runs the services part of settings, which has four panels: a main menu, Google calendar sync,
 * backup to Dropbox or Google Drive, and a list for choosing which calendars to sync. All panels
 * sit in one inflated layout. setupState hides the current panel, fills and shows the new one, and
 * records its index in mState, which the back button and saveState read. Login state for each
 * service is cached in Boolean fields and refreshed when an auth dialog closes or a logout runs.
 * The backup service choice and backup options persist in the Settings singleton under string
 * keys, and network work runs in AsyncTasks that show the activity's global progress bar.
 */
package com.jalreza.android.schedule.views.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.flurry.android.FlurryAgent;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.jalreza.android.schedule.GoogleAuthDialog;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.alarmservice.DPService;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.helpers.ListViewInScrollViewUtility;
import com.jalreza.android.schedule.helpers.TabletAlertDialog;
import com.jalreza.android.schedule.service.CalendarSynchronizer;
import com.jalreza.android.schedule.service.DownloadData;
import com.jalreza.android.schedule.service.DropBoxAccountInfo;
import com.jalreza.android.schedule.service.DropBoxAuthSession;
import com.jalreza.android.schedule.service.GoogleDriveHelper;
import com.jalreza.android.schedule.service.UploadData;
import com.jalreza.android.schedule.views.MiddleViewTemplate;
import com.jalreza.android.schedulelib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Fields such as mActivity, savedState, screen, topPanelLabel and topPanelButtonRight, and methods
 * such as layoutTopPanel and showPreviousView, are not declared here, so they come from
 * MiddleViewTemplate.
 */
public class SettingsServicesView extends MiddleViewTemplate {

    // state
    public final static int STATE_SERVICES_MAIN = 0;
    /**
     * The state values are also indexes into llMain, and a state is what the constructor's mode
     * argument and saveState's GLOBAL_KEY_MODE carry.
     */
    public final static int STATE_SERVICES_SYNC = 1;
    public final static int STATE_SERVICES_BACKUP = 2;
    public static final int STATE_SERVICES_SYNC_CAL = 3;
    /**
     * Index of the panel on screen, or -1 before the first setupState. setupState returns early
     * when asked for this value, and disposePreviousState hides nothing while it is negative.
     */
    private int mState;

    // Generic
    private LinearLayout[] llMain;
    /**
     * Short month names indexed by Calendar.MONTH, where 0 is the first month, used to format the
     * sync start date.
     */
    private String[] months;
    /**
     * The stored settings_backup_auto integer indexes this array, and the auto-backup dialog lists
     * its entries in the same order, so a dialog position and a stored value mean the same thing.
     */
    private String[] autoBackupCaptions;

    // Low level
    private LayoutInflater inflater;

    // Google sync
    private Button btnSettingsSyncAccount;
    private Button btnSettingsSyncCalendar;
    private Button btnSettingsSyncRange;
    private TextView tvSettingsSyncAccount;
    private TextView tvSettingsSyncCalendar;
    private TextView tvSettingsSyncRange;
    private TextView tvSettingsSyncPrimaryCal;

    /**
     * Cached login flags that the handlers read instead of asking the helpers each time.
     * loginToGoogle and the Drive branch of logoutFromBackupService reset the calendar and Drive
     * flags together.
     */
    private Boolean bCalendarLoggedIn = false;
    private Boolean bDropboxLoggedIn = false;
    private Boolean bDriveLoggedIn = false;

    /**
     * Calendar in the default time zone. updateSyncInfo moves it to the stored sync start only
     * when one exists, so with no stored value it shows the time it last held, which is the
     * construction time at first.
     */
    private Calendar calendar;
    /**
     * The start date last picked in updateDate, also stored in settings as epoch milliseconds.
     */
    private Date fromDate = null;

    /**
     * Calendars of the Google account, assigned on a background thread by GoogleCalendarsTask or
     * by the calendar button's task. It is read on the UI thread when the calendar list panel is
     * built, and it is null until a load assigns it.
     */
    private ArrayList<CalendarListEntry> calendarListEntries;
    /**
     * onGone cancels whichever instance is current. showGoogleSyncAuth replaces it before each
     * run.
     */
    private GoogleCalendarsTask calsTask = new GoogleCalendarsTask();

    private ListView mListView;

    // Backup
    private AndroidAuthSession authSession;
    /**
     * Wrapper that builds the Dropbox session and stores, clears and flags its token pair. The
     * constructor gives it dropboxApi so the wrapper and this view share one API object from the
     * start.
     */
    private DropBoxAuthSession dropboxSession;
    /**
     * API handle whose session checkDropboxAuthSession and startBackupServiceLogin inspect. It is
     * also passed to the upload, download and account-info tasks.
     */
    private DropboxAPI<AndroidAuthSession> dropboxApi;

    private Button btnBackup;
    private Button btnRestore;
    private Button btnBackupAuto;
    /**
     * Index into autoBackupCaptions. It stays 0 when nothing is stored, and the backup panel then
     * saves that 0 so later reads find the key.
     */
    private Integer autoBackup = 0;
    /**
     * Spinner holding the backup service code saved under settings_backup_service. The adapter
     * below fixes which position means which service.
     */
    private IcsSpinner icssBackupService;
    private TextView tvBackupAccount;
    private TextView tvBackupAuto;
    private ToggleButton tbBackupWifi;


    /**
     * Builds the view and shows the panel for mode at once. The layout must be in the middle
     * container before setupGenericView finds the panels by id through the activity. The login
     * flags and the Dropbox objects must exist before setupState, because the backup panel reads
     * the flags and its spinner handler reaches startBackupServiceLogin, which uses dropboxApi.
     */
    public SettingsServicesView(MainActivity context, HashMap<String, Object> parentSavedState, int mode) {
        super(context, 5);

        // Init generic
        Resources res = context.getResources();
        months = res.getStringArray(R.array.month_names_short);
        autoBackupCaptions = res.getStringArray(R.array.auto_backup_captions);

        TimeZone rightNow = TimeZone.getDefault();
        calendar = Calendar.getInstance(rightNow);

        // The caller's map is changed in place, so the caller also sees the new GLOBAL_KEY_VIEW_ID
        // entry, and then it is nested in this view's own saved state.
        savedState = new HashMap<String, Object>();
        parentSavedState.put("GLOBAL_KEY_VIEW_ID", 4);
        savedState.put("PREVIOUS_BUNDLE", parentSavedState);
        // With -1, the first setupState call never matches mState and there is no earlier panel to
        // hide.
        mState = -1;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Refresh layout
        context.getLayoutMiddle().removeAllViews();
        // Whatever was in the middle container is removed first, so only this layout fills it.
        context.getLayoutMiddle().addView(inflater.inflate(MainActivity.getLayoutID(R.layout.content_settings_services, R.layout.tablet_content_settings_services), null), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // Init google status
        bCalendarLoggedIn = CalendarSynchronizer.getInstance(context).isAccessTokenEnable();
        // Calendar and Drive login come from each helper's token state, not from settings.
        bDriveLoggedIn = GoogleDriveHelper.getInstance(context).isAccessTokenEnable();

        // Init dropbox status
        Settings settings = Settings.getInstance(mActivity);
        // Dropbox login is stored as a Boolean in settings. If the key is missing, the field keeps
        // its false initializer.
        if (settings.containsKey("dropbox_logged_in")) {
            bDropboxLoggedIn = (Boolean) settings.getObject("dropbox_logged_in");
        }
        // The API is built on the session from the wrapper and then given back to the wrapper, so
        // both refer to the same session.
        dropboxSession = new DropBoxAuthSession(context);
        authSession = dropboxSession.buildSession();
        dropboxApi = new DropboxAPI<AndroidAuthSession>(authSession);
        dropboxSession.setDBApi(dropboxApi);

        setupGenericView();
        setupState(mode);
    }

    /**
     * Looks up the layouts of all states.
     */
    private void setupGenericView() {
        // The array has five slots for four states, so index 4 is never filled. States index this
        // array directly in setupState and disposePreviousState.
        llMain = new LinearLayout[5];
        llMain[STATE_SERVICES_MAIN] = (LinearLayout) mActivity.findViewById(R.id.llSettingsServicesMain);
        llMain[STATE_SERVICES_SYNC] = (LinearLayout) mActivity.findViewById(R.id.llSettingsServicesGoogle);
        llMain[STATE_SERVICES_BACKUP] = (LinearLayout) mActivity.findViewById(R.id.llSettingsServicesDropbox);
        llMain[STATE_SERVICES_SYNC_CAL] = (LinearLayout) mActivity.findViewById(R.id.llSettingsServicesSyncCal);

        // On tablets a top panel is laid out once here, and each state then sets its label and
        // right button.
        if (MainActivity.is_large_screen) {
            layoutTopPanel();
        }
    }

    /**
     * Shows needed UI elements according to the parameter.
     */
    private void setupState(int state) {
        // Asking for the current state does nothing. To rebuild the panel that is showing, a
        // caller must first change mState, as the calendar button's task does.
        if (state == mState) {
            System.out.println("Tries to setup for an existing state, so return");
            return;
        }
        // The old panel is hidden before the new one is filled. Without this, two panels would be
        // visible at once.
        disposePreviousState(state);

        Settings settings;

        // Fills the fields according to the app state
        switch (state) {
            case STATE_SERVICES_MAIN:
                FlurryAgent.onEvent("SETTINGS SERVICES MAIN");
                LinearLayout ll = llMain[STATE_SERVICES_MAIN];
                ll.setVisibility(View.VISIBLE);
                break;

            case STATE_SERVICES_SYNC:
                FlurryAgent.onEvent("SETTINGS SERVICES GOOGLE");
                ll = llMain[STATE_SERVICES_SYNC];

                // The sync panel's views are looked up each time this state is entered and kept in
                // fields. updateSyncInfo and updateDate write to those fields, so they depend on
                // this state having been set up first.
                btnSettingsSyncAccount = (Button) ll.findViewById(R.id.btnSettingsSyncAccount);
                btnSettingsSyncCalendar = (Button) ll.findViewById(R.id.btnSettingsSyncCalendar);
                btnSettingsSyncRange = (Button) ll.findViewById(R.id.btnSettingsSyncRange);
                btnSettingsSyncAccount.setOnClickListener(mBtnSyncListener);
                btnSettingsSyncCalendar.setOnClickListener(mBtnSyncListener);
                btnSettingsSyncRange.setOnClickListener(mBtnSyncListener);
                tvSettingsSyncAccount = (TextView) ll.findViewById(R.id.tvSettingsSyncAccount);
                tvSettingsSyncCalendar = (TextView) ll.findViewById(R.id.tvSettingsSyncCalendar);
                tvSettingsSyncRange = (TextView) ll.findViewById(R.id.tvSettingsSyncRange);

                settings = Settings.getInstance(mActivity);
                settings.dict.put("google_autoupload", false);
                settings.save();

                // On tablets the top-right button gets the logout icon, and its handler runs
                // loginToGoogle, which drops the current Google login and starts a new one.
                if (MainActivity.is_large_screen) {
                    topPanelLabel.setVisibility(View.VISIBLE);
                    topPanelLabel.setText(R.string.sync);
                    topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_logout));
                    topPanelButtonRight.setOnClickListener(mBtnGoogleLoginListener);
                    topPanelButtonRight.setVisibility(View.VISIBLE);
                }
                updateSyncInfo();
                ll.setVisibility(View.VISIBLE);
                break;

            case STATE_SERVICES_BACKUP:
                FlurryAgent.onEvent("SETTINGS SERVICES DROPBOX");
                settings = Settings.getInstance(mActivity);

                ll = llMain[STATE_SERVICES_BACKUP];

                if (MainActivity.is_large_screen) {
                    topPanelLabel.setVisibility(View.VISIBLE);
                    topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_logout));
                    topPanelButtonRight.setOnClickListener(mBtnDropboxLoginListener);
                    topPanelButtonRight.setVisibility(View.VISIBLE);
                }

                icssBackupService = (IcsSpinner) ll.findViewById(R.id.icssSettingsBackupService);
                // The adapter holds three entries but reports one fewer. The last entry, the
                // placeholder for no service, is left out of the drop-down list but still sits at
                // position 2 for setSelection. With three items getCount returns 2, so
                // setSelection(adapter.getCount()) selects position 2.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.backup_spinner_item) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        // When the spinner draws its selected view at position 2, position equals
                        // getCount(), so the text is blanked and the placeholder appears as hint
                        // text.
                        if (position == getCount()) {
                            ((TextView) v.findViewById(android.R.id.text1)).setText("");
                            ((TextView) v.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                        }
                        return v;
                    }

                    @Override
                    public int getCount() {
                        return super.getCount() - 1; // you don't display last item. It is used as hint.
                    }
                };
                // The order of these adds sets the stored codes: 0 is Dropbox, 1 is Google Drive
                // and 2 is no service.
                adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
                adapter.add(mActivity.getString(R.string.settings_backup_dropbox));
                adapter.add(mActivity.getString(R.string.settings_backup_google));
                adapter.add(mActivity.getString(R.string.settings_backup_service));
                icssBackupService.setAdapter(adapter);

                final Settings serviceSettings = settings;
                // A choice is saved and then handed to startBackupServiceLogin, which starts a
                // Dropbox or Drive login if that service needs one. Code 2 triggers nothing there.
                icssBackupService.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
                    public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
                        serviceSettings.dict.put("settings_backup_service", position);
                        serviceSettings.save();
                        startBackupServiceLogin();
                    }

                    public void onNothingSelected(IcsAdapterView<?> parent) {
                    }
                });

                // The default is 2 when nothing is stored. A stored service is shown only while
                // its login flag is true. For example, type 1 with bDriveLoggedIn false goes to
                // the else branch, which selects the placeholder and saves 2.
                int type = 2;
                if (settings.containsKey("settings_backup_service")) {
                    type = (Integer) settings.getObject("settings_backup_service");
                }
                if (type == 0 && bDropboxLoggedIn) {
                    icssBackupService.setSelection(type);
                } else if (type == 1 && bDriveLoggedIn) {
                    icssBackupService.setSelection(type);
                } else {
                    icssBackupService.setSelection(adapter.getCount());
                    settings.dict.put("settings_backup_service", 2);
                    settings.save();
                }

                tvBackupAccount = (TextView) ll.findViewById(R.id.tvSettingsDBAccount);
                updateBackupInfo();

                btnBackup = (Button) ll.findViewById(R.id.btnSettingsServicesBackup);
                btnBackup.setOnClickListener(mSwitchBackupListener);
                btnRestore = (Button) ll.findViewById(R.id.btnSettingsServicesRestore);
                btnRestore.setOnClickListener(mSwitchRestoreListener);
                btnBackupAuto = (Button) ll.findViewById(R.id.btnSettingsBackupAuto);
                btnBackupAuto.setOnClickListener(mBtnBackupAutoListener);
                tvBackupAuto = (TextView) ll.findViewById(R.id.tvSettingsBackupAuto);
                // A stored auto-backup index picks its caption. Otherwise the caption for the
                // default 0 is shown and 0 is saved.
                if (settings.containsKey("settings_backup_auto")) {
                    autoBackup = (Integer) settings.getObject("settings_backup_auto");
                    tvBackupAuto.setText(autoBackupCaptions[autoBackup]);
                } else {
                    tvBackupAuto.setText(autoBackupCaptions[autoBackup]);
                    settings.dict.put("settings_backup_auto", autoBackup);
                    settings.save();
                }
                tbBackupWifi = (ToggleButton) ll.findViewById(R.id.tbSettingsBackupWifi);
                tbBackupWifi.setOnClickListener(mSwitchBackupWifiListener);
                // Wi-Fi-only backup defaults to false, and that default is saved when the key is
                // missing.
                if (settings.containsKey("settings_backup_wifi")) {
                    tbBackupWifi.setChecked((Boolean) (settings.getObject("settings_backup_wifi")));
                } else {
                    settings.dict.put("settings_backup_wifi", false);
                    settings.save();
                    tbBackupWifi.setChecked(false);
                }

                updateToggleButtonText(tbBackupWifi);
                ll.setVisibility(View.VISIBLE);
                break;

            case STATE_SERVICES_SYNC_CAL:
                FlurryAgent.onEvent("SETTINGS SERVICES GOOGLE SYNC CAL");
                ll = llMain[STATE_SERVICES_SYNC_CAL];

                if (MainActivity.is_large_screen) {
                    topPanelLabel.setVisibility(View.VISIBLE);
                    topPanelLabel.setText(R.string.settings_sync_cal);
                    topPanelButtonRight.setVisibility(View.GONE);
                }
                // A zero cache color hint makes the list draw with a transparent background while
                // it scrolls.
                mListView = (ListView) ll.findViewById(R.id.listViewCategory);
                mListView.setCacheColorHint(0);

                tvSettingsSyncPrimaryCal = (TextView) ll.findViewById(R.id.tvSettingsSyncPrimaryCal);
                String calName;
                settings = Settings.getInstance(mActivity);
                // Without a Google login the stored calendar name is ignored and the default
                // calendar label is shown.
                if (bCalendarLoggedIn) {
                    calName = (String) settings.getObject("SETTINGS_SERVICES_SYNC_GCAL_CURRENT_NAME", mActivity.getString(R.string.default_cal));
                    mActivity.invalidateOptionsMenu();
                } else {
                    calName = mActivity.getString(R.string.default_cal);
                }
                tvSettingsSyncPrimaryCal.setText(calName);

                // mark as selected calendar, which is stored as default
                uncheckAllCalendars(-1);
                // uncheckAllCalendars(-1) clears every entry because no index equals -1. Entries
                // whose ids are in secondary_calendars, plus the current calendar id, are then
                // marked selected. The loop runs over calendarListEntries, so that list must
                // already be loaded when this state is entered.
                if (settings.containsKey("secondary_calendars")) {
                    HashSet<String> secondaryCalendars = (HashSet<String>) settings.getObject("secondary_calendars");
                    if (secondaryCalendars != null) {

                        // the current calendar is marked as selected as well
                        if (settings.containsKey("SETTINGS_SERVICES_SYNC_GCAL_CURRENT_ID")) {
                            secondaryCalendars.add(settings.getObject("SETTINGS_SERVICES_SYNC_GCAL_CURRENT_ID").toString());
                        }

                        for (CalendarListEntry calendar : calendarListEntries) {
                            if (secondaryCalendars.contains(calendar.getId())) {
                                calendar.setSelected(true);
                            } else {
                                calendar.setSelected(false);
                            }
                        }
                    }
                }

                mListView.setAdapter(new SyncCalendarsAdapter(mActivity, calendarListEntries, tvSettingsSyncPrimaryCal));
                // On phones the helper sizes the list from its rows. Tablets keep the height from
                // the layout.
                if (!MainActivity.is_large_screen) {
                    ListViewInScrollViewUtility.setListViewHeightBasedOnChildren(mListView);
                }

                ll.setVisibility(View.VISIBLE);
                break;
        }
        // mState changes only here, after the old panel was hidden using its previous value. The
        // options menu is then rebuilt for the new state.
        mState = state;
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Clears the selected flag of every entry except the one at position calendarToSkip. Positions
     * come from indexOf, which returns the first equal entry, so duplicate entries share one
     * index.
     */
    private void uncheckAllCalendars(int calendarToSkip) {
        for (CalendarListEntry calendar : calendarListEntries) {
            if (calendarListEntries.indexOf(calendar) != calendarToSkip) {
                calendar.setSelected(false);
            }
        }
    }

    /**
     * Updates screen to display latest sync information - account name,
     * calendar (primary) and sync range.
     */
    private void updateSyncInfo() {
        // Writes the stored account, calendar name and sync start to the sync panel's text views,
        // which the sync state setup must have looked up.
        String calName;
        String account = "";
        Settings settings = Settings.getInstance(mActivity);

        // The start date is stored as epoch milliseconds under SETTINGS_SERVICES_SYNC_RANGE_FROM.
        // A missing value leaves the calendar unchanged.
        Long from = (Long) settings.getObject("SETTINGS_SERVICES_SYNC_RANGE_FROM");
        if (from != null) {
            calendar.setTime(new Date(from));
        }

        // Without a Google login the account text is empty and the default calendar label is
        // shown, whatever is stored.
        if (bCalendarLoggedIn) {
            account = (String) settings.getObject("SETTINGS_SERVICES_SYNC_GCAL_LOGIN", "");
            calName = (String) settings.getObject("SETTINGS_SERVICES_SYNC_GCAL_CURRENT_NAME", mActivity.getString(R.string.default_cal));
            mActivity.invalidateOptionsMenu();
        } else {
            calName = mActivity.getString(R.string.default_cal);
        }
        tvSettingsSyncAccount.setText(account);
        tvSettingsSyncCalendar.setText(calName);
        // Example: Calendar.MONTH 0 and day 9 give months[0], then " 9, ", the year and a trailing
        // space.
        tvSettingsSyncRange.setText(months[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DAY_OF_MONTH)
                + ", " + calendar.get(Calendar.YEAR) + " ");
    }

    /**
     * Opens the Google auth dialog with the calendar scope. When the dialog closes, the token
     * state is read again, and only a successful login starts a calendar load, which opens the
     * calendar list if it returns any entries.
     */
    private void showGoogleSyncAuth() {
        GoogleAuthDialog authDialog = new GoogleAuthDialog(mActivity, "https://www.googleapis.com/auth/calendar");

        authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bCalendarLoggedIn = CalendarSynchronizer.getInstance(mActivity).isAccessTokenEnable();
                if (bCalendarLoggedIn) {
                    // an AsyncTask can only run once, so a new one is needed for every login
                    calsTask = new GoogleCalendarsTask();
                    calsTask.execute();
                }
            }
        });

        authDialog.show();
    }

    /**
     * Starts a Google login from scratch. Both Google tokens and both flags are cleared, all
     * WebView cookies are removed so the web login starts with no stored session, and the helpers'
     * clearInstance is called. The auth dialog then opens if the device is online.
     */
    public void loginToGoogle() {
        CalendarSynchronizer.getInstance(mActivity).clearAccessToken();
        GoogleDriveHelper.getInstance(mActivity).clearAccessToken();

        bCalendarLoggedIn = false;
        bDriveLoggedIn = false;

        // On older platform versions CookieSyncManager.createInstance has to be called before
        // CookieManager is used.
        CookieSyncManager.createInstance(mActivity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        GoogleDriveHelper.clearInstance();
        CalendarSynchronizer.clearInstance();

        // Refreshes the sync panel so it shows no account and the default calendar.
        updateSyncInfo();

        if (mActivity.isOnline()) {
            showGoogleSyncAuth();
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Shows the name stored under DROPBOX_ACCOUNT_NAME. A null or empty name gives an empty label.
     * tvBackupAccount is assigned only in the backup panel setup.
     */
    private void updateBackupInfo() {
        String accName = (String) Settings.getInstance(mActivity).getObject("DROPBOX_ACCOUNT_NAME", "");
        if (accName != null && accName.length() > 0) {
            tvBackupAccount.setText(accName);
        } else {
            tvBackupAccount.setText("");
        }
    }

    /**
     * Acts on the stored service code, which defaults to 2. Code 0 handles Dropbox, code 1 opens
     * the Drive login only when Drive is not logged in, and code 2 does nothing.
     */
    private void startBackupServiceLogin() {
        Settings settings = Settings.getInstance(mActivity);

        int type = 2;
        if (settings.containsKey("settings_backup_service")) {
            type = (Integer) settings.getObject("settings_backup_service");
        }

        if (type == 0) {
            AndroidAuthSession session = dropboxApi.getSession();

            // With the Dropbox SDK, authenticationSuccessful is true after the auth flow
            // completes, and finishAuthentication must be called before the token pair can be
            // read.
            if (session.authenticationSuccessful()) {
                try {
                    // Mandatory call to complete the auth
                    session.finishAuthentication();

                    // Store it locally in our app for later use
                    TokenPair tokens = session.getAccessTokenPair();
                    dropboxSession.storeKeys(tokens.key, tokens.secret);
                    dropboxSession.setLoggedIn(true);
                } catch (IllegalStateException e) {
                    Log.i("Dropbox", "Error authenticating", e);
                }
            }
            // While Dropbox is not logged in, each call builds a new session, starts its login and
            // requests account info. The stored name is then shown through updateBackupInfo.
            if (!bDropboxLoggedIn) {
                // New session for a new login
                dropboxSession = new DropBoxAuthSession(mActivity);
                authSession = dropboxSession.buildSession();
                dropboxSession.setDBApi(new DropboxAPI<AndroidAuthSession>(authSession));
                dropboxSession.startSession();

                DropBoxAccountInfo accountInfo = new DropBoxAccountInfo(mActivity, dropboxApi);
                accountInfo.execute();
            }

            updateBackupInfo();
        } else if (type == 1 && !bDriveLoggedIn) {
            loginToDrive();
        }
    }

    /**
     * getDate's three values are used as year, month and day, with the month zero-based as
     * GregorianCalendar expects. For example, {Y, 0, 9} shows months[0] " 9, Y" and stores local
     * midnight of that day as epoch milliseconds. When bFrom is false, nothing changes but
     * settings are still saved.
     */
    @Override
    public void updateDate(boolean bFrom) {
        int[] date = mActivity.getDate();
        Settings settings = Settings.getInstance(mActivity);
        if (bFrom) {
            tvSettingsSyncRange.setText(months[date[1]] + " " + date[2] + ", " + date[0] + " ");

            GregorianCalendar calendar = new GregorianCalendar(date[0], date[1], date[2]);
            fromDate = calendar.getTime();
            settings.dict.put("SETTINGS_SERVICES_SYNC_RANGE_FROM", fromDate.getTime());
        }
        settings.save();
    }

    /**
     * Hides the panel currently shown. At -1 there is none to hide.
     */
    private void disposePreviousState(int newState) {
        if (mState >= 0) {
            llMain[mState].setVisibility(View.GONE);
        }
    }

    /**
     * Returns -1 until the first panel is shown.
     */
    public int getCurrentState() {
        return mState;
    }

    /**
     * Returns the cached flag, which is refreshed at construction, when an auth dialog closes and
     * on logout, not on every call.
     */
    public boolean isCalendarLoggedIn() {
        return bCalendarLoggedIn;
    }

    /**
     * Handles the account, calendar and range buttons of the sync screen.
     */
    private View.OnClickListener mBtnSyncListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each case matches the id of one of the three sync panel buttons that share this
            // listener.
            switch (v.getId()) {
                case R.id.btnSettingsSyncCalendar:
                    // A list that is already loaded is shown at once, and a new load starts
                    // anyway. If the new load returns entries, the list panel is rebuilt from
                    // them.
                    if (mActivity.isOnline()) {
                        if (calendarListEntries != null) {
                            setupState(STATE_SERVICES_SYNC_CAL);
                        }
                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected void onPreExecute() {
                                mActivity.showGlobalProgressBar();
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                Boolean ret = false;

                                try {
                                    // This writes the shared field from the background thread, as
                                    // GoogleCalendarsTask does.
                                    calendarListEntries = CalendarSynchronizer.getInstance(mActivity).getCalendars();
                                    ret = calendarListEntries != null && !calendarListEntries.isEmpty();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return ret;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                mActivity.hideGlobalProgressBar();
                                // A null or empty list, or an exception, gives false, and the
                                // screen stays as it is.
                                if (result != null && result) {
                                    if (mState == STATE_SERVICES_SYNC_CAL) {
                                        // The cached list is open, so it is rebuilt with the fresh one.
                                        mState = STATE_SERVICES_SYNC;
                                    }
                                    setupState(STATE_SERVICES_SYNC_CAL);
                                }
                            }

                        }.execute();
                    } else {
                        showNoInternetDialog();
                    }
                    break;

                case R.id.btnSettingsSyncRange:
                    // Opens the activity's dialog with id 0. The date handling in updateDate is
                    // what stores a chosen start.
                    mActivity.showDialog(0);
                    break;

                case R.id.btnSettingsSyncAccount:
                    // The account button only logs in. Once logged in it does nothing, and logging
                    // out goes through the tablet top button.
                    if (!bCalendarLoggedIn) {
                        mBtnGoogleLoginListener.onClick(null);
                    }
                    break;
            }
        }
    };

    /**
     * Used as the tablet top button handler and called directly by the account button with a null
     * view. The handler never reads its view.
     */
    private View.OnClickListener mBtnGoogleLoginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loginToGoogle();
        }
    };

    // Backup
    private View.OnClickListener mBtnDropboxLoginListener = new View.OnClickListener() {

        // Logs out of whichever backup service is chosen, Dropbox or Drive.
        @Override
        public void onClick(View v) {
            logoutFromBackupService();
        }
    };

    /**
     * Opens a single-choice list with the current index preselected. Picking an item saves the
     * index, restarts DPService, updates the caption and closes the dialog.
     */
    private View.OnClickListener mBtnBackupAutoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int selection = autoBackup;
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.settings_backup_auto);
            builder.setSingleChoiceItems(autoBackupCaptions, selection, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    autoBackup = item;
                    Settings settings = Settings.getInstance(mActivity);
                    settings.dict.put("settings_backup_auto", autoBackup);
                    settings.save();
                    // Stop comes before start, so DPService is running again once the new value is
                    // stored.
                    mActivity.stopService(new Intent(mActivity, DPService.class));
                    mActivity.startService(new Intent(mActivity, DPService.class));
                    tvBackupAuto.setText(autoBackupCaptions[item]);
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    /**
     * By the time this runs, the click has already flipped the toggle, so isChecked is the new
     * Wi-Fi-only value.
     */
    private View.OnClickListener mSwitchBackupWifiListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Settings settings = Settings.getInstance(mActivity);
            settings.dict.put("settings_backup_wifi", tbBackupWifi.isChecked());
            settings.save();
            updateToggleButtonText(tbBackupWifi);
        }
    };

    /**
     * Shows the Drive auth dialog only when online. Otherwise it shows the no-connection dialog.
     */
    private void loginToDrive() {
        if (mActivity.isOnline()) {
            showDriveBackupAuth();
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Backs up the app's time_management database file to the chosen service. Nothing runs
     * offline.
     */
    View.OnClickListener mSwitchBackupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mActivity.isOnline()) {
                Settings settings = Settings.getInstance(mActivity);

                int type = 2;
                if (settings.containsKey("settings_backup_service")) {
                    type = (Integer) settings.getObject("settings_backup_service");
                }

                // Code 0 uploads with UploadData into the /Data/ folder, and code 1 uses
                // backupToDrive. Code 2, which is also used when the key is missing, only shows a
                // prompt to choose a service.
                if (type == 0) {
                    FlurryAgent.onEvent("SETTINGS SERVICES DROPBOX BACKUP");
                    UploadData upToDropBox = new UploadData(mActivity, dropboxApi, "/Data/", String.format("/data/data/%s/databases/%s", mActivity.getPackageName(), "time_management"), false);
                    upToDropBox.execute();
                } else if (type == 1) {

                    File dbFile = new File(String.format("/data/data/%s/databases/%s", mActivity.getPackageName(), "time_management"));
                    backupToDrive(dbFile);
                } else {
                    Toast toast = Toast.makeText(mActivity, mActivity.getString(R.string.backup_choose_service_msg), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                showNoInternetDialog();
            }
        }
    };

    /**
     * Restores the database from the chosen service, and does nothing but show the no-connection
     * dialog when offline.
     */
    View.OnClickListener mSwitchRestoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mActivity.isOnline()) {
                Settings settings = Settings.getInstance(mActivity);

                int type = 2;
                if (settings.containsKey("settings_backup_service")) {
                    type = (Integer) settings.getObject("settings_backup_service");
                }

                // For Dropbox a yes/no dialog must be confirmed before DownloadData writes the
                // local database path. The tablet and phone branches differ only in their dialog
                // class, and No does nothing.
                if (type == 0) {
                    FlurryAgent.onEvent("SETTINGS SERVICES DROPBOX RESTORE");
                    if (MainActivity.is_large_screen) {
                        TabletAlertDialog dialog = new TabletAlertDialog(mActivity, R.string.dropbox_warning_msg);
                        dialog.setAlertTitle(R.string.dropbox_alert_warning);
                        dialog.setPositiveButton(R.string.dlg_yes_btn);
                        dialog.setNegativeButton(R.string.dlg_no_btn);
                        dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {

                            @Override
                            public void onClick(boolean value) {
                                if (value) {
                                    DownloadData download = new DownloadData(mActivity, dropboxApi, String.format("/data/data/%s/databases/%s", mActivity.getPackageName(), "time_management"));
                                    download.execute();
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                        dialog.create();
                        dialog.setTitle(mActivity.getString(R.string.dropbox_alert_warning));
                        dialog.setMessage(mActivity.getString(R.string.dropbox_warning_msg));
                        dialog.setPositiveButton(mActivity.getString(R.string.dlg_yes_btn), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                DownloadData download = new DownloadData(mActivity, dropboxApi, String.format("/data/data/%s/databases/%s", mActivity.getPackageName(), "time_management"));
                                download.execute();
                            }
                        });
                        dialog.setNegativeButton(mActivity.getString(R.string.dlg_no_btn), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialog.show();
                    }
                } else if (type == 1) {
                    // A Drive restore needs the URL stored under settings_drive_restore_url.
                    // Without that key a message is shown instead.
                    if (settings.containsKey("settings_drive_restore_url")) {
                        String downloadUrl = settings.getObject("settings_drive_restore_url").toString();
                        restoreFromDrive(downloadUrl);
                    } else {
                        Toast toast = Toast.makeText(mActivity, mActivity.getString(R.string.drive_need_backup_msg), Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(mActivity, mActivity.getString(R.string.backup_choose_service_msg), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                showNoInternetDialog();
            }
        }
    };

    /**
     * Uploads the file on a background thread through the Drive helper and reports the boolean
     * result in a toast. The success message reuses the Dropbox string.
     */
    private void backupToDrive(final File file) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                mActivity.showGlobalProgressBar();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = GoogleDriveHelper.getInstance(mActivity).upload(file);

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mActivity.hideGlobalProgressBar();
                Toast toast = Toast.makeText(mActivity, mActivity.getString(result ? R.string.dropbox_upload_success : R.string.drive_upload_fail), Toast.LENGTH_LONG);
                toast.show();
            }
        }.execute();
    }

    /**
     * Downloads from downloadUrl on a background thread and reports the result in a toast. The
     * database is closed only after a successful download.
     */
    private void restoreFromDrive(final String downloadUrl) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                mActivity.showGlobalProgressBar();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = GoogleDriveHelper.getInstance(mActivity).download(downloadUrl);

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mActivity.hideGlobalProgressBar();
                // The open database belongs to the replaced file; the next use opens the new one.
                if (result) mActivity.closeDB();
                Toast toast = Toast.makeText(mActivity, mActivity.getString(result ? R.string.dropbox_download_success : R.string.drive_download_fail), Toast.LENGTH_LONG);
                toast.show();
            }
        }.execute();
    }

    /**
     * Drive counterpart of showGoogleSyncAuth. When the dialog closes, the token state is read
     * again. On success, user info is fetched in the background and the account label is
     * refreshed.
     */
    private void showDriveBackupAuth() {
        GoogleAuthDialog authDialog = new GoogleAuthDialog(mActivity, "https://www.googleapis.com/auth/drive");

        authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bDriveLoggedIn = GoogleDriveHelper.getInstance(mActivity).isAccessTokenEnable();
                if (bDriveLoggedIn) {
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected void onPreExecute() {
                            mActivity.showGlobalProgressBar();
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            Boolean ret = false;

                            try {
                                ret = GoogleDriveHelper.getInstance(mActivity).getUserInfo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return ret;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            mActivity.hideGlobalProgressBar();
                            if (result != null && result) {
                                updateBackupInfo();
                            }
                        }
                    }.execute();
                } else {
                    // A login that did not succeed puts the spinner back on the placeholder,
                    // position 2.
                    icssBackupService.setSelection(2);
                }
            }
        });

        authDialog.show();
    }

    /**
     * When the Dropbox session reports success, this finishes the authentication, stores the
     * tokens, saves the logged-in flag, requests account info and rebuilds the backup panel.
     * Otherwise the spinner goes back to the placeholder.
     */
    @Override
    public void checkDropboxAuthSession() {

        AndroidAuthSession session = dropboxApi.getSession();
        Settings settings = Settings.getInstance(mActivity);

        if (session.authenticationSuccessful()) {
            try {
                // Mandatory call to complete the auth
                bDropboxLoggedIn = true;
                // The cached flag is set before finishAuthentication, so it is already true if
                // that call throws.
                session.finishAuthentication();

                // Store it locally in our app for later use
                TokenPair tokens = session.getAccessTokenPair();
                dropboxSession.storeKeys(tokens.key, tokens.secret);
                dropboxSession.setLoggedIn(true);

                settings.dict.put("dropbox_logged_in", true);
                settings.save();

                DropBoxAccountInfo accountInfo = new DropBoxAccountInfo(mActivity, dropboxApi);
                accountInfo.execute();

                // If the backup panel is already showing, setupState returns early and the panel
                // is not rebuilt.
                setupState(STATE_SERVICES_BACKUP);
            } catch (IllegalStateException e) {
                Log.i("Dropbox", "Error authenticating", e);
            }
        } else {
            icssBackupService.setSelection(2);
        }
    }

    /**
     * Clears the stored and cached Dropbox flags, unlinks the API session and logs the wrapper
     * out.
     */
    private void logOutFromDropbox() {
        FlurryAgent.onEvent("SETTINGS SERVICES DROPBOX LOGOUT");
        Settings.getInstance(mActivity).dict.put("dropbox_logged_in", false);
        Settings.getInstance(mActivity).save();
        bDropboxLoggedIn = false;
        dropboxApi.getSession().unlink();
        dropboxSession.logOut();
        dropboxSession.setLoggedIn(false);
    }

    /**
     * Logs out of the chosen backup service and then clears the stored account name and resets the
     * spinner to the placeholder.
     */
    public void logoutFromBackupService() {
        Settings settings = Settings.getInstance(mActivity);

        int type = 2;
        if (settings.containsKey("settings_backup_service")) {
            type = (Integer) settings.getObject("settings_backup_service");
        }

        // The Dropbox branch runs only for code 0 with a live Dropbox login. Every other case with
        // a Drive login takes the Google branch, which also logs calendar sync out.
        if (type == 0 && bDropboxLoggedIn) {
            // The Dropbox session is unlinked and its keys are dropped, then the persisted flag and
            // the cookies are cleared.
            logOutFromDropbox();
            dropboxSession.setLoggedIn(false);
            dropboxSession.clearKeys();
            settings.dict.put("dropbox_logged_in", false);
            settings.save();

            CookieSyncManager.createInstance(mActivity);
            CookieManager cookieManager = CookieManager.getInstance();
            // removeSessionCookie removes only session cookies, while the Google branch removes
            // all cookies.
            cookieManager.removeSessionCookie();
        } else {
            if (bDriveLoggedIn) {
                CalendarSynchronizer.getInstance(mActivity).clearAccessToken();
                GoogleDriveHelper.getInstance(mActivity).clearAccessToken();

                bCalendarLoggedIn = false;
                bDriveLoggedIn = false;

                CookieSyncManager.createInstance(mActivity);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();

                GoogleDriveHelper.clearInstance();
                CalendarSynchronizer.clearInstance();
            } else {
                // With no login to end, it returns without touching the account name or the
                // spinner.
                return;
            }
        }

        settings.dict.put("DROPBOX_ACCOUNT_NAME", "");
        settings.save();
        updateBackupInfo();
        icssBackupService.setSelection(2);
    }

    /**
     * Clears the top panel and cancels loading of the calendars.
     */
    @Override
    public void onGone() {
        if (MainActivity.is_large_screen) {
            mActivity.getLayoutTop().removeAllViews();
        }
        // Cancelling with true may interrupt the load. AsyncTask then calls onCancelled instead of
        // onPostExecute, and that hides the progress bar.
        calsTask.cancel(true);
    }

    /**
     * Saves current state of UI.
     */
    @Override
    public void saveState() {
        // mState is saved as the mode, the same kind of value the constructor takes to choose its
        // first panel.
        savedState.put("GLOBAL_KEY_VIEW_ID", screen);
        savedState.put("GLOBAL_KEY_MODE", mState);
    }

    @Override
    public void handleBackBtn() {
        // Back from the calendar list goes to the sync panel. From any other state it goes to the
        // previous view.
        if (mState == STATE_SERVICES_SYNC_CAL) {
            setupState(STATE_SERVICES_SYNC);
        } else if (mState == STATE_SERVICES_SYNC ||
                mState == STATE_SERVICES_BACKUP) {
            showPreviousView();
        } else {
            showPreviousView();
        }
    }

    /**
     * Retrieves list of calendars in background task.
     */
    private class GoogleCalendarsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            mActivity.showGlobalProgressBar();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is true only for a non-empty list. Exceptions are printed and count as
            // false.
            Boolean ret = false;

            try {
                calendarListEntries = CalendarSynchronizer.getInstance(mActivity).getCalendars();
                ret = calendarListEntries != null && !calendarListEntries.isEmpty();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        /**
         * This overload receives the result of a cancelled run and only hides the progress bar, so
         * a cancelled load never opens the list.
         */
        @Override
        protected void onCancelled(Boolean result) {
            mActivity.hideGlobalProgressBar();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mActivity.hideGlobalProgressBar();
            // On success the calendar list panel opens. If it is already showing, setupState
            // returns without rebuilding it.
            if (result != null && result) {
                setupState(STATE_SERVICES_SYNC_CAL);
            }
        }
    }

    /**
     * Shows simple 'No Internet Connection' dialog to user.
     */
    private void showNoInternetDialog() {
        // Tablets use TabletAlertDialog and phones a standard AlertDialog. The button listeners in
        // both branches do nothing.
        if (MainActivity.is_large_screen) {
            TabletAlertDialog dialog = new TabletAlertDialog(mActivity, R.string.dlg_no_internet);
            dialog.setPositiveButton(R.string.dlg_ok_btn);
            dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {

                @Override
                public void onClick(boolean value) {

                }
            });
            dialog.show();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.create();
            dialog.setMessage(mActivity.getString(R.string.dlg_no_internet));
            dialog.setNeutralButton(mActivity.getString(R.string.dlg_ok_btn), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog.show();
        }

    }
}
