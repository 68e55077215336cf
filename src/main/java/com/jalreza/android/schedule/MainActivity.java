/*
 * Hosts every screen of the planner and switches between them. At startup it measures the display
 * to choose a phone or tablet layout and theme. It then exposes that layout's header, top, middle
 * and bottom containers through getters, and keeps one MiddleViewTemplate as the current screen,
 * replacing it through handleMenuItemSelection by integer screen codes. Input from the action-bar
 * spinner, header buttons, tablet side panel, back key and home button is forwarded to the current
 * screen; on phones onCreateOptionsMenu rebuilds the action bar for each screen type. It also owns
 * state shared by screens: the lazily opened DbWork database, the date and time fields that feed
 * the picker dialogs, and a collection held for copying. Order matters at startup: the theme is
 * picked before setContentView, the database opens on a background thread, and the first screen is
 * posted back to the UI thread.
 */
package com.jalreza.android.schedule;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.flurry.android.FlurryAgent;
import com.jalreza.android.schedule.alarmservice.DPService;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.CompositeCalendarEvent;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.helpers.DateInputDialog;
import com.jalreza.android.schedule.helpers.InputPasswordDialog;
import com.jalreza.android.schedule.helpers.LinearLayoutThatDetectsSoftKeyboard;
import com.jalreza.android.schedule.helpers.TabletAlertDialog;
import com.jalreza.android.schedule.helpers.TabletInputPasswordDialog;
import com.jalreza.android.schedule.helpers.TimeInputDialog;
import com.jalreza.android.schedule.service.in_app_purchases.PlannerPurchaseHelperGoogle;
import com.jalreza.android.schedule.views.CalendarView;
import com.jalreza.android.schedule.views.ChartsCategoryListView;
import com.jalreza.android.schedule.views.ChartsView;
import com.jalreza.android.schedule.views.FeedbackFormView;
import com.jalreza.android.schedule.views.HelpDialog;
import com.jalreza.android.schedule.views.MiddleViewTemplate;
import com.jalreza.android.schedule.views.NotesView;
import com.jalreza.android.schedule.views.TaskEditView;
import com.jalreza.android.schedule.views.TaskRepeatTypeView;
import com.jalreza.android.schedule.views.TasksView;
import com.jalreza.android.schedule.views.settings.SettingsGeneralView;
import com.jalreza.android.schedule.views.settings.SettingsInAppView;
import com.jalreza.android.schedule.views.settings.SettingsInfoView;
import com.jalreza.android.schedule.views.settings.SettingsMainView;
import com.jalreza.android.schedule.views.settings.SettingsServicesView;
import com.jalreza.android.schedulelib.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * Registered in onCreate as the listener of the keyboard-detecting root layout, when that layout
 * exists; the callback at the end of the class has an empty body.
 */
public class MainActivity extends SherlockActivity implements LinearLayoutThatDetectsSoftKeyboard.Listener {

	protected  LinearLayout llBottomLayout;
	/**
	 * The screen currently shown. It is null until the first handleMenuItemSelection posted by
	 * loadDBInThread runs, which is why most callbacks check it before use.
	 */
	protected MiddleViewTemplate mMiddleView;

	/**
	 * Created with the activity on the UI thread, so runnables posted here run on the main thread;
	 * getDB and loadDBInThread use it to get back from the loader thread.
	 */
	final public Handler mHandler = new Handler();
	/**
	 * Static, so getLayoutID can read it without an instance and the value outlives a single
	 * activity. setTheme first sets it from display metrics, then setupScreen overwrites it
	 * according to whether the inflated layout contains the tablet side panel.
	 */
	public static boolean is_large_screen = false;
    public static boolean is_new_task = false;
	/**
	 * Size bucket from 1 to 5 chosen by setTheme from the longer and shorter screen sides; it
	 * stays 0 when the shorter side is under 600 pixels.
	 */
	public int screenSize = 0;

    private IcsSpinner naviSpinner;
    private TextView naviTitle;
    private EditText etSearch;
    /**
     * Style resource chosen in setTheme; getThemeAttribute and getThemeDimension read attributes
     * from it even on phones, where it is never applied to the activity itself.
     */
    public int themeID;

    //for large screens only
    private View[] naviPanelItems;
    private LinearLayout llLargePanel;


    /**
     * Passes the clicked button's tag to the current screen. setupScreen sets each tag to the
     * button's resource id, so on tablets handleTabBtn receives view ids, while the phone spinner
     * passes positions 0 to 4.
     */
    View.OnClickListener tabsClickClickListener = new View.OnClickListener() {
        public void onClick(View v) {
          if (mMiddleView != null) {
              mMiddleView.handleTabBtn((Integer) v.getTag());
          }
        }
    };

    /**
     * Static flag set by setTheme when Theme2 was chosen, so other code can test the theme without
     * an activity reference.
     */
    public static boolean is_theme_2 = false;
	//for normal screens only
	private View[] headersLayouts;

	private ImageView imgHeaderBottomLine;
	private LinearLayout llTopLayout;
	private LinearLayout llMiddleContent;
	private LinearLayout llHeadersContent;

	private InputMethodManager mInputMethodManager;

	private LinearLayout llGlobalProgress;

	/**
	 * Forwards a header tap only when the screen reports a non-negative mode that differs from the
	 * tapped tag, so re-tapping the active header does nothing. Example: with mode 0, tapping
	 * header 0 is ignored and tapping header 1 calls handleHeaderBtn(1).
	 */
	View.OnClickListener headersClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int selectedTag = (Integer) v.getTag();
			if (mMiddleView != null) {
				if (mMiddleView.getMode() >= 0 && mMiddleView.getMode() != selectedTag) {
					mMiddleView.handleHeaderBtn(selectedTag);
				}
			}
		}
	};

	/**
	 * Created lazily by getDB, possibly on the loader thread, and set back to null by closeDB in
	 * onDestroy.
	 */
	private DbWork dbWork;

    //date time picker stuff
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    /**
     * Holds the dialog most recently built by showYesNoDialog; its default cancel handler and the
     * OK handler in showBackConfirmDialog dismiss whatever this field points to at click time.
     */
    public AlertDialog alert;

    /**
     * Supplied by screens through setGestureDetector; dispatchTouchEvent feeds it single-pointer
     * events only.
     */
    private GestureDetector gestureDetector;

	/**
	 * Used by dialog id 0; stores the picked day, then asks the screen to apply it with
	 * updateDate(true).
	 */
	private DatePickerDialog.OnDateSetListener mFromDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
		 public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		     mYear = year;
		     mMonth = monthOfYear;
		     mDay = dayOfMonth;
		     mMiddleView.updateDate(true);
		 }
	};

	/**
	 * Used by dialog id 1; same as the listener above but signals updateDate(false).
	 */
	private DatePickerDialog.OnDateSetListener mToDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
		 public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		     mYear = year;
		     mMonth = monthOfYear;
		     mDay = dayOfMonth;
		     mMiddleView.updateDate(false);
		 }
	};

	/**
	 * Used by dialog ids 2 and 3; stores hour and minute, then the screen pulls them through
	 * getTime in updateTime.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		    mHour = hourOfDay;
		    mMinute = minute;
		    mMiddleView.updateTime();
		}
	};

	/**
	 * Formats with the user's medium date format from system settings, taken from the application
	 * context; if formatting throws, the stack trace is printed and an empty string is returned.
	 */
	public static String SystemformatDate(Context context, Date date)
	{
		String formatted_date = "";
		try
		{
			java.text.DateFormat df = android.text.format.DateFormat.getMediumDateFormat(context.getApplicationContext());
			formatted_date = df.format(date);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return formatted_date;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Settings settings = Settings.getInstance(this);

        // Must run before setContentView: it sets is_large_screen, which getLayoutID reads, and
        // applies the tablet theme, which must be set before any view is inflated.
        setTheme();

        // Window features can only be requested before content is set, so the tablet title bar is
        // removed here.
        if (is_large_screen)
		{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(getLayoutID(R.layout.main_template, R.layout.tablet_main_template));

		llHeadersContent = (LinearLayout) findViewById(R.id.MainTemplateHeaders);
		imgHeaderBottomLine = (ImageView) findViewById(R.id.imgHeaderBottomLine);
		llTopLayout = (LinearLayout) findViewById(R.id.MainTemplateTop);
		llMiddleContent = (LinearLayout) findViewById(R.id.MainTemplateMiddle);
		llBottomLayout = (LinearLayout) findViewById(R.id.MainTemplateBottom);
        llGlobalProgress = (LinearLayout) findViewById(R.id.MainTemplateLlGlobalProgressBar);
		
		// The keyboard-detecting root may be missing from a layout, so the listener is attached
		// only when it is found.
		LinearLayoutThatDetectsSoftKeyboard layoutThatDetectsSoftKeyboard = (LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.llMainGlobal);
        if (layoutThatDetectsSoftKeyboard != null) {
        	layoutThatDetectsSoftKeyboard.setListener(this);
        }

		// Uses the orientation at creation time; onConfigurationChanged repeats this call when the
		// orientation changes later.
		if (is_large_screen) {
			scaleNaviPanel(getResources().getConfiguration().orientation);
        }
		//init views
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Runs after the container lookups because the phone branch reads llHeadersContent; it
		// also sets is_large_screen again from the actual layout.
		setupScreen();

		// A widget launch opens the tasks screen on today's date. The extra is removed from the
		// activity's intent so that later reads of getIntent() do not see it again; 2 is the
		// fallback when the extra holds no int.
		if (getIntent().hasExtra("key_from_widget")) {
			final int alarmType = getIntent().getIntExtra("key_from_widget", 2);
			getIntent().removeExtra("key_from_widget");

			//launch tasks screen for today from widget
			Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);

			HashMap<String, Object> savedState = new HashMap<String, Object>();
            savedState.put("TASKS_KEY_YEAR", year);
        	savedState.put("TASKS_KEY_MONTH", month);
        	savedState.put("TASKS_KEY_DAY", day);

	        savedState.put("key_from_widget", alarmType);

			// Screen 0 is the tasks screen; it is created only after the database opens on the
			// background thread.
			loadDBInThread(0, savedState);
		} else {
			loadDBInThread(0, null);
		}

		// Clears any notifications for the alarm id carried by the launching intent.
		ensureNotificationsCanceled();
		//date picker staff
		Calendar c = Calendar.getInstance();
		// Seeds the picker fields with the current date and time; the go-to-today checks in
		// onCreateOptionsMenu compare against these values.
		mYear = c.get(Calendar.YEAR);
	    mMonth = c.get(Calendar.MONTH);
	    mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		// The alarm service is started on every activity creation.
		startService(new Intent(this, DPService.class));

		// The alert extra is only removed here; onNewIntent opens the tasks screen when an alert
		// reaches an already running activity.
		if (getIntent().hasExtra("key_from_alert")) {
			System.out.println("On create, has extra");
			getIntent().removeExtra("key_from_alert");
		}

        // The help dialog opens when the counter key is absent or its stored value is above zero.
        if (!settings.containsKey("SETTINGS_HELP_COUNTER") || (Integer)settings.getObject("SETTINGS_HELP_COUNTER") > 0) {
            HelpDialog help_dialog = new HelpDialog(this, true);
            help_dialog.show();
        }

		// When the system auto-rotate setting reads 0 (1 is assumed if it is missing), the
		// activity stops following the rotation sensor.
		if(android.provider.Settings.System.getInt(this.getContentResolver(), 
                android.provider.Settings.System.ACCELEROMETER_ROTATION, 1) == 0) { 
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR); 
        }


        // Store variant read from settings, 0 when absent; onStart and loadMarketPage read the
        // same key.
        int market_version = 0;
        if (settings.containsKey("market_version")) {
            market_version = (Integer) Settings.getInstance(this).getObject("market_version");
        }
        // The counter is reset to 1 when missing and on every start with market_version 2, so the
        // review prompt in the else branch is never reached for that variant.
        if (!settings.containsKey("WRITE_REVIEW_DIALOG_COUNTER") || market_version == 2) {

		settings.dict.put("WRITE_REVIEW_DIALOG_COUNTER", 1);
		settings.save();
        } else {
        	
        	// Trace: counter 2 read offline stays 2 with no prompt; online it becomes 3 and the
        	// prompt shows. Counters 5 and 7 wait for a connection in the same way, which puts the
        	// prompts at 6 and 8. From 9 upward the counter keeps rising and no prompt matches.
        	int review_counter = (Integer) settings.getObject("WRITE_REVIEW_DIALOG_COUNTER");
        	//the counter only passes the review steps while online
        	if ((review_counter != 2 && review_counter != 5 && review_counter != 7) || isOnline()) {
                review_counter++;
                settings.dict.put("WRITE_REVIEW_DIALOG_COUNTER", review_counter);
                settings.save();
        	}
        	// The test uses the value after the increment, so the prompt appears on the launch
        	// that moves the counter onto 3, 6 or 8.
        	if (review_counter == 3 || review_counter == 6 || review_counter == 8) {
				// Tablets use the custom dialog class; phones use a standard AlertDialog. In both,
				// only the yes button opens the store page.
				if (is_large_screen) {
					TabletAlertDialog dialog = new TabletAlertDialog(this, R.string.dlg_write_review);
					dialog.setPositiveButton(R.string.dlg_yes_btn);
					dialog.setNegativeButton(R.string.dlg_no_btn);
					dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
						@Override
						public void onClick(boolean value) {
							if (value) {
								loadMarketPage();
							}
						}
					});
					dialog.show();
				} else {
					AlertDialog.Builder confirmation = new AlertDialog.Builder(this);
					confirmation.create();

					confirmation.setMessage(getString(R.string.dlg_write_review));
					confirmation.setPositiveButton(getString(R.string.dlg_yes_btn), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							loadMarketPage();
						}
					});
					confirmation.setNegativeButton(getString(R.string.dlg_no_btn), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					confirmation.show();
				}
        	}
        }

		if(android.provider.Settings.System.getInt(this.getContentResolver(),
                android.provider.Settings.System.ACCELEROMETER_ROTATION, 1) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

		// Phones replace the action bar title with a custom view holding a navigation spinner and
		// a title text; onCreateOptionsMenu later hides or shows the spinner and sets the title
		// for each screen.
		if (!is_large_screen) {
			supportInvalidateOptionsMenu();
			ActionBar bar = getSupportActionBar();
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowCustomEnabled(true);
			bar.setIcon(R.drawable.icn_app);
			bar.show();

			invalidateOptionsMenu();

			View mActionBarNavi = getLayoutInflater().inflate(R.layout.action_bar_navigation, null);
			bar.setCustomView(mActionBarNavi);

			naviSpinner = (IcsSpinner) mActionBarNavi.findViewById(R.id.sActionBarNavi);
			String[] naviItems = getResources().getStringArray(R.array.ab_navi_array);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					getSupportActionBar().getThemedContext(), R.layout.sherlock_spinner_item, naviItems);
			arrayAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
			naviSpinner.setAdapter(arrayAdapter);
			// The spinner position is passed straight to handleTabBtn, so positions 0 to 4 are
			// what the screens receive from phones.
			naviSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
					if (mMiddleView != null) {
						mMiddleView.handleTabBtn(position);
					}
				}

				@Override
				public void onNothingSelected(IcsAdapterView<?> parent) {
				}
			});

			naviTitle = (TextView) mActionBarNavi.findViewById(R.id.tvActionBarTitle);
		} else {
			// Tablets navigate through the side panel, so the action bar is hidden; any exception
			// from hiding it is ignored.
			try {
				getSupportActionBar().hide();
			} catch (Exception ignored) {
			}
		}

	}

    /**
     * Runs on each start, including returns from the background. It opens the analytics session
     * paired with onStop, refreshes the tablet panel labels, and shows the password dialog when
     * protection is on.
     */
    @Override
	protected void onStart() {
		super.onStart();
        Settings settings = Settings.getInstance(this);
        int market_version = 0;
        if (settings.containsKey("market_version")) {
            market_version = (Integer) settings.getObject("market_version");
        }

		FlurryAgent.onStartSession(this,  "YOUR_FLURRY_API_KEY");
		FlurryAgent.setGender(is_large_screen ? (byte) 0 : (byte) 1);
		FlurryAgent.setAge(market_version == 2 ? 15 : market_version == 1 ? 35 : 60);

        // Protection is off when the key is missing, because false is the default.
        boolean bProtected = (Boolean) settings.getObject("password_enabled", false);

        // Panel labels appear only in landscape; portrait shows blank buttons.
        if (is_large_screen) {
            boolean bPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            showLargeButtonsText(!bPortrait);

            if (!bProtected) {
                return;
            }
            final TabletInputPasswordDialog dlg = new TabletInputPasswordDialog(this);
            // Cancelling the password dialog shows it again and asks whether to quit, so the app
            // cannot be reached by dismissing it; only a yes in the quit dialog leaves.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dlg.show();
                    showQuitDialog();
                }
            });
            dlg.show();
        } else {

            if (!bProtected) {
                return;
            }
            final InputPasswordDialog dlg = new InputPasswordDialog(this);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dlg.show();
                    showQuitDialog();
                }
            });
            dlg.show();
        }
	}

    /**
     * Yes finishes the activity; no closes the dialog and leaves the password dialog showing when
     * called from onStart.
     */
    public void showQuitDialog() {
        if (is_large_screen) {
            TabletAlertDialog dialog = new TabletAlertDialog(this, R.string.quit_msg);
            dialog.setPositiveButton(R.string.dlg_yes_btn);
            dialog.setNegativeButton(R.string.dlg_no_btn);
            dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
                @Override
                public void onClick(boolean value) {
                    if (value) {
                        finish();
                    }
                }
            });
            dialog.show();
        } else {
            AlertDialog.Builder confirmation = new AlertDialog.Builder(MainActivity.this);
            confirmation.create();

            confirmation.setMessage(getString(R.string.quit_msg));
            confirmation.setPositiveButton(getString(R.string.dlg_yes_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            confirmation.setNegativeButton(getString(R.string.dlg_no_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            confirmation.show();
        }
    }

	/**
	 * Closes the analytics session opened in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Swaps the current screen without calling onGone on the old one and without refreshing the
	 * options menu, unlike handleMenuItemSelection.
	 */
	public void setMiddleView(MiddleViewTemplate middleView) {
       	this.mMiddleView = middleView;
	}

	/**
	 * setIntent comes first so ensureNotificationsCanceled and the getIntent() read below see the
	 * new extras. An alert opens the tasks screen with no saved state; a widget opens it on
	 * today's date, as in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		ensureNotificationsCanceled();
		if (intent.hasExtra("key_from_alert")) {
			intent.removeExtra("key_from_alert");
			handleMenuItemSelection(0, null);
		} else if (intent.hasExtra("key_from_widget")) {
			final int alarmType = getIntent().getIntExtra("key_from_widget", 2);
			intent.removeExtra("key_from_widget");
			
			//launch tasks screen for today from widget
			Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);
	        
			HashMap<String, Object> savedState = new HashMap<String, Object>();
            savedState.put("TASKS_KEY_YEAR", year);
        	savedState.put("TASKS_KEY_MONTH", month);
        	savedState.put("TASKS_KEY_DAY", day);
	        
	        savedState.put("key_from_widget", alarmType);
	        
	        handleMenuItemSelection(0, savedState);
		}
	}

	/**
	 * Does nothing unless the current intent carries a non-negative alarm id; the -1 default skips
	 * the loop when the key holds no int.
	 */
	private void ensureNotificationsCanceled() {
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("key_alarm_id")) {
			int alarmID = extras.getInt("key_alarm_id", -1);

			if (alarmID >= 0) {
				NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				//each alarm owns four consecutive notification ids, one per notification type
				for (int i = 0; i < 4; i++) {
					// Alarm ids map to disjoint quadruples. For example, alarm 2 cancels the base
					// id plus 8, 9, 10 and 11.
					mNotificationManager.cancel(17301659 + alarmID*4 + i);
				}
			}
		}
	}

	/**
	 * Gives the current screen a chance to finish an external authorization started before the
	 * activity was paused.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    //for activity launched from dropbox authorization
		if (mMiddleView != null) {
			mMiddleView.checkDropboxAuthSession();
		}
	}

	/**
	 * Releases the purchase helper's static state and closes the database; closeDB copes with a
	 * database that was never opened.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PlannerPurchaseHelperGoogle.onDestroy();
		closeDB();
	}

	/**
	 * Handles orientation and other configuration changes in place. Screens with
	 * orientation-dependent layouts relayout themselves, and the in-app screen is rebuilt instead.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mMiddleView instanceof ChartsView) {
			((ChartsView)mMiddleView).updateLayout();
		}
		if (mMiddleView instanceof CalendarView) {
			((CalendarView)mMiddleView).updateLayout();
		}
		if (mMiddleView instanceof TaskRepeatTypeView) {
			((TaskRepeatTypeView)mMiddleView).updateLayout();
		}
		if (mMiddleView instanceof SettingsInAppView) {
			// A copy of the old state is taken before the rebuild and reassigned afterwards, so
			// the new view ends up with the entries as they were before its constructor ran.
			HashMap<String, Object> hashMap = new HashMap<String, Object>(mMiddleView.savedState);
			mMiddleView = new SettingsInAppView(this, mMiddleView.savedState);
			mMiddleView.savedState = hashMap;
		}
		if (mMiddleView instanceof SettingsGeneralView) {
			((SettingsGeneralView)mMiddleView).updateLayout();
		}
		// Tablet only: panel weights, labels and highlight follow the new orientation. The reports
		// screen is a SettingsGeneralView in state 4 (created by code 19), so it is mapped to 19
		// to light the reports slot instead of its own screen id.
		if (mMiddleView != null && is_large_screen) {
			scaleNaviPanel(newConfig.orientation);

            showLargeButtonsText(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT);
            if (mMiddleView instanceof SettingsGeneralView && ((SettingsGeneralView)mMiddleView).getState() == 4) {
                updateNaviPanelHL(19);
            } else {
                updateNaviPanelHL(mMiddleView.getScreenID());
            }

            updateTopPanelBackground();
            updateBotPanelBackground();
		}
	}

	/**
	 * Sets layout weights for the main area and the side panel, 0.1 and 0.9 in portrait and 0.15
	 * and 0.75 in landscape. Both views must exist, which holds because it is called only when
	 * is_large_screen is true.
	 */
	private void scaleNaviPanel(int orientation) {
		LinearLayoutThatDetectsSoftKeyboard llMain = (LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.llMainGlobal);
		LinearLayout llNaviPanel = (LinearLayout) findViewById(R.id.linearLayoutLargeScreenPanel);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            llMain.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f));
            llNaviPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.9f));
        } else {
            llMain.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.15f));
            llNaviPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.75f));
        }
	}

	/**
	 * Tablets get no action-bar items. On phones the menu is rebuilt for the current screen type:
	 * each branch clears it, sets home-as-up, shows the spinner at the screen's position or hides
	 * it behind a title, and adds that screen's buttons.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (is_large_screen) {
			return true;
		}
		final Settings settings = Settings.getInstance(this);
		ActionBar bar = getSupportActionBar();
		// Feedback and in-app purchase screens run without the action bar.
		if (mMiddleView instanceof FeedbackFormView || mMiddleView instanceof SettingsInAppView) {
			bar.hide();
		} else {
			bar.show();
		}
		// Tasks screen: the spinner is set to position 0, with edit and done buttons that swap
		// visibility locally without rebuilding the menu.
		if (mMiddleView instanceof TasksView) {
			bar.setDisplayHomeAsUpEnabled(false);
			menu.clear();
			naviSpinner.setVisibility(View.VISIBLE);
			naviSpinner.setSelection(0);
			naviTitle.setText("");

			//goto today
			MenuItem menuToday = menu.add(R.string.goToToday);
			menuToday.setIcon(R.drawable.btn_gototoday);
			menuToday.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuToday.setVisible(((TasksView)mMiddleView).isInEditMode());
			menuToday.setVisible(false);
			menuToday.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					if (mMiddleView != null) {
						mMiddleView.handleGoToTaskMenuItem();
					}
					return false;
				}
			});
			//edit, done
			final MenuItem menuEdit = menu.add(R.string.edit);
			menuEdit.setIcon(R.drawable.btn_edit);
			menuEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuEdit.setVisible(!((TasksView)mMiddleView).isInEditMode());

			final MenuItem menuDone = menu.add(R.string.done);
			menuDone.setIcon(R.drawable.btn_done);
			menuDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuDone.setVisible(((TasksView) mMiddleView).isInEditMode());
			//show go to today only when another date is displayed
			int[] date = ((TasksView)mMiddleView).getCurrentDate();
			if (mDay != date[0] || mMonth != date[1] || mYear != date[2]) {
				menuToday.setVisible(true);
			}

			menuEdit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					((TasksView)mMiddleView).handleEditActionClick();
					menuEdit.setVisible(false);
					menuDone.setVisible(true);
					return false;
				}
			});

			menuDone.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					((TasksView)mMiddleView).handleEditActionClick();
					menuDone.setVisible(false);
					menuEdit.setVisible(true);
					return false;
				}
			});

		} else if (mMiddleView instanceof TaskEditView) {
			bar.setDisplayHomeAsUpEnabled(true);
			menu.clear();
			naviSpinner.setVisibility(View.GONE);
			naviTitle.setText(R.string.addTask);

			//done
			MenuItem menuDone = menu.add(R.string.done);
			menuDone.setIcon(R.drawable.btn_done);
			menuDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuDone.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					((TaskEditView)mMiddleView).saveTask();
					return false;
				}
			});
		} else if (mMiddleView instanceof NotesView) {
			bar.setDisplayHomeAsUpEnabled(true);
			menu.clear();
			naviSpinner.setVisibility(View.GONE);
			naviTitle.setText(R.string.Notes);

			//done
			MenuItem menuDone = menu.add(R.string.done);
			menuDone.setIcon(R.drawable.btn_done);
			menuDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuDone.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					((NotesView)mMiddleView).saveTextAndGoBack();
					return false;
				}
			});
		} else if (mMiddleView instanceof TaskRepeatTypeView) {
			bar.setDisplayHomeAsUpEnabled(true);
			menu.clear();
			naviSpinner.setVisibility(View.GONE);
			naviTitle.setText(R.string.Repeat);

			MenuItem menuDone = menu.add(R.string.done);
			menuDone.setIcon(R.drawable.btn_done);
			menuDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuDone.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					((TaskRepeatTypeView)mMiddleView).saveRepeat();
					return false;
				}
			});
		} else if (mMiddleView instanceof ChartsView) {
			bar.setDisplayHomeAsUpEnabled(false);
			menu.clear();
			naviSpinner.setVisibility(View.VISIBLE);
			naviSpinner.setSelection(1);
			naviTitle.setText("");

			int charts_mode = 0;
			if (settings.containsKey("charts_mode")) {
				charts_mode = (Integer)settings.dict.get("charts_mode");
			}
			MenuItem menuBar = menu.add(R.string.menu_bar_chart);
			menuBar.setIcon(R.drawable.btn_chart);
			menuBar.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuBar.setVisible(charts_mode == 0);
			menuBar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                	((ChartsView)mMiddleView).updateChartsMode(1);
                	invalidateOptionsMenu();
                    return false;
                }
            });

			MenuItem menuPie = menu.add(R.string.menu_pie_chart);
			menuPie.setIcon(R.drawable.btn_pie);
			menuPie.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuPie.setVisible(charts_mode == 1);
			menuPie.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                	((ChartsView)mMiddleView).updateChartsMode(0);
                	invalidateOptionsMenu();
                    return false;
                }
            });

			//chart coverage
			MenuItem menuCoverage = menu.add(R.string.settings_charts_coverage);
			menuCoverage.setIcon(R.drawable.btn_calendar);
			menuCoverage.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuCoverage.setVisible(true);

			menuCoverage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					int coverage = 0;
					if (settings.containsKey("charts_coverage")) {
						coverage = (Integer)settings.dict.get("charts_coverage");
					}
					((ChartsView)mMiddleView).showChartsCoveragePopup(R.string.settings_charts_coverage, new int[]{R.string.settings_charts_day, R.string.settings_charts_week, R.string.settings_charts_month, R.string.custom}, new int[]{0, 1, 2, 3}, coverage);
					return false;
				}
			});

			// When the chart is off today or not at position 0, the coverage button is hidden and
			// a submenu offering coverage and go to today is shown instead.
			SubMenu optionsSubMenu = menu.addSubMenu(R.string.settings_charts);
			MenuItem optionsMenu = optionsSubMenu.getItem();
			optionsMenu.setIcon(R.drawable.btn_menu);
			optionsMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			optionsMenu.setVisible(false);

			int[] date = ((ChartsView)mMiddleView).getCurrentDate();
			if (mDay != date[0] || mMonth != date[1] || mYear != date[2] || ((ChartsView)mMiddleView).getCurrentPosition() != 0) {
				menuCoverage.setVisible(false);
				optionsMenu.setVisible(true);
				MenuItem menuItem = optionsSubMenu.add(R.string.settings_charts_coverage);
				menuItem .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						int coverage = 0;
						if (settings.containsKey("charts_coverage")) {
							coverage = (Integer)settings.dict.get("charts_coverage");
						}
						((ChartsView)mMiddleView).showChartsCoveragePopup(R.string.settings_charts_coverage, new int[]{R.string.settings_charts_day, R.string.settings_charts_week, R.string.settings_charts_month, R.string.custom}, new int[]{0, 1, 2, 3}, coverage);
						return false;
					}
				});

				MenuItem menuItem1 = optionsSubMenu.add(R.string.goToToday);
				menuItem1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						if (mMiddleView != null) {
							mMiddleView.handleGoToTaskMenuItem();
						}
						return false;
					}
				});
			}

		} else if (mMiddleView instanceof CalendarView) {
			bar.setDisplayHomeAsUpEnabled(false);
			menu.clear();
			naviSpinner.setVisibility(View.VISIBLE);
			naviSpinner.setSelection(2);
			naviTitle.setText("");

			int month = ((CalendarView)mMiddleView).getCurrentMonth();
			int year = ((CalendarView)mMiddleView).getCurrentYear();

			if (mMonth != month || mYear != year) {
				MenuItem menuGototoday = menu.add(R.string.goToToday);
				menuGototoday.setIcon(R.drawable.btn_gototoday);
				menuGototoday.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuGototoday.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						if (mMiddleView != null) {
							mMiddleView.handleGoToTaskMenuItem();
						}
						return false;
					}
				});
			}

			//edit, done
			final MenuItem menuEdit = menu.add(R.string.edit);
			menuEdit.setIcon(R.drawable.btn_edit);
			menuEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuEdit.setVisible(((CalendarView)mMiddleView).isInEditMode() == false && ((CalendarView)mMiddleView).isInListMode());

			menuEdit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					((CalendarView)mMiddleView).handleEditActionClick();
					invalidateOptionsMenu();
					return false;
				}
			});

			final MenuItem menuDone = menu.add(R.string.done);
			menuDone.setIcon(R.drawable.btn_done);
			menuDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuDone.setVisible(((CalendarView)mMiddleView).isInEditMode() && ((CalendarView)mMiddleView).isInListMode());

			menuDone.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					((CalendarView)mMiddleView).handleEditActionClick();
					invalidateOptionsMenu();
					return false;
				}
			});
		} else if (mMiddleView instanceof SettingsMainView) {
			bar.setDisplayHomeAsUpEnabled(false);
			menu.clear();
			naviSpinner.setVisibility(View.VISIBLE);
			naviSpinner.setSelection(4);
			naviTitle.setText("");
		} else if (mMiddleView instanceof SettingsGeneralView) {
			bar.setDisplayHomeAsUpEnabled(true);
			menu.clear();
			naviSpinner.setVisibility(View.GONE);

			int state = ((SettingsGeneralView)mMiddleView).getCurrentState();
			if (state == 0) {
				bar.setDisplayHomeAsUpEnabled(true);
				menu.clear();
				naviSpinner.setVisibility(View.GONE);
				naviTitle.setText(R.string.settings_general);
			} else if (state == 1) {
				naviTitle.setText(R.string.settings_categories);
				//done
				final MenuItem menuDone = menu.add(R.string.done);
				menuDone.setIcon(R.drawable.btn_done);
				menuDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuDone.setVisible(false);
				//edit
				final MenuItem menuEdit = menu.add(R.string.edit);
				menuEdit.setIcon(R.drawable.btn_edit);
				menuEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				menuEdit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						((SettingsGeneralView)mMiddleView).startCategoriesEditing();
						menuEdit.setVisible(false);
						menuDone.setVisible(true);
						return false;
					}
				});
				menuDone.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						((SettingsGeneralView)mMiddleView).endCategoriesEditing();
						menuDone.setVisible(false);
						menuEdit.setVisible(true);
						return false;
					}
				});
			} else if (state == 3) {
				bar.setDisplayHomeAsUpEnabled(true);
				menu.clear();
				naviSpinner.setVisibility(View.GONE);
				naviTitle.setText(R.string.settings_notifications);
			} else if (state == 4) {
				bar.setDisplayHomeAsUpEnabled(false);
				menu.clear();
				naviSpinner.setVisibility(View.VISIBLE);
				naviSpinner.setSelection(3);
				naviTitle.setText("");

				MenuItem menuPrint = menu.add(R.string.export_data_print);
				menuPrint.setIcon(R.drawable.btn_print);
				menuPrint.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuPrint.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						((SettingsGeneralView)mMiddleView).printStatistics();
						return false;
					}
				});

				MenuItem menuSend = menu.add(R.string.settings_statistics_send);
				menuSend.setIcon(R.drawable.btn_send);
				menuSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuSend.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						((SettingsGeneralView)mMiddleView).sendStatistics();
						return false;
					}
				});
			} else if (state == 5) {
				bar.setDisplayHomeAsUpEnabled(true);
				menu.clear();
				naviSpinner.setVisibility(View.GONE);
				naviTitle.setText(R.string.settings_password);
			}
        } else if (mMiddleView instanceof SettingsServicesView) {
        	bar.setDisplayHomeAsUpEnabled(true);
			menu.clear();
			naviSpinner.setVisibility(View.GONE);

			int state = ((SettingsServicesView)mMiddleView).getCurrentState();
			if (state == 1) {
				naviTitle.setText(R.string.sync);
				MenuItem menuLogin = menu.add(R.string.settings_login);
				if (((SettingsServicesView)mMiddleView).isCalendarLoggedIn()) {
					menuLogin.setIcon(R.drawable.btn_logout);
				} else {
					menuLogin.setIcon(R.drawable.btn_login);
				}
				menuLogin.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuLogin.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                    	((SettingsServicesView) mMiddleView).loginToGoogle();
                    	invalidateOptionsMenu();
                        return false;
                    }
                });
			} else if (state == 2) {
				naviTitle.setText(R.string.settings_backup);
				MenuItem menuLogin = menu.add(R.string.settings_logout);
				menuLogin.setIcon(R.drawable.btn_logout);
				menuLogin.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuLogin.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                    	((SettingsServicesView) mMiddleView).logoutFromBackupService();
                        return false;
                    }
                });
			} else if (state == 3) {
				menu.clear();
				naviSpinner.setVisibility(View.GONE);
				naviTitle.setText(R.string.settings_sync_cal);
			}
		} else if (mMiddleView instanceof SettingsInfoView) {
        	bar.setDisplayHomeAsUpEnabled(true);
			menu.clear();
			naviSpinner.setVisibility(View.GONE);
			naviTitle.setText(R.string.settings_info);
		}  else if (mMiddleView instanceof ChartsCategoryListView) {
			bar.setDisplayHomeAsUpEnabled(true);
			menu.clear();
			naviSpinner.setVisibility(View.GONE);
			naviTitle.setText(((ChartsCategoryListView)mMiddleView).getDateText());
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only the home button is handled. It acts like the back key, including the unsaved-data check
	 * on tablet edit screens; every item, handled or not, is reported consumed.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				if (mMiddleView != null) {
					if (is_large_screen && mMiddleView instanceof TaskEditView && ((TaskEditView)mMiddleView).bDataNotSaved) {
						showBackConfirmDialog();
						break;
					}
					mMiddleView.handleBackBtn();
				}
				break;
			}
			default:
				break;
		}
		return true;
	}


	/**
	 * Both keyboard helpers depend on etSearch, which exists only after SearchActionProvider has
	 * built its view; before that they do nothing.
	 */
	private void hideSoftKeyboard() {
		if (mInputMethodManager != null && etSearch != null) {
			mInputMethodManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		}
	}

	private void showSoftKeyboard() {
		if (mInputMethodManager != null && etSearch != null) {
			mInputMethodManager.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Back is always consumed and routed to the screen, or to the discard confirmation on a tablet
	 * edit screen with unsaved data. The menu key on screen id 0 closes the tasks popup and still
	 * falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if (mMiddleView != null) {
                if (is_large_screen && mMiddleView instanceof TaskEditView && ((TaskEditView)mMiddleView).bDataNotSaved) {
                    showBackConfirmDialog();
                } else {
                    mMiddleView.handleBackBtn();
                }
	        }
	    	return true;
	    } else
	        if (keyCode == KeyEvent.KEYCODE_MENU) {
	        	System.out.println("menu pressed");
                if (mMiddleView != null && mMiddleView.getScreenID() == 0) {
                   ((TasksView)mMiddleView).closePopup();
                }
	        }
	    	return super.onKeyDown(keyCode, event);
	}

	public MiddleViewTemplate getCurrentView() {
		return mMiddleView;
	}

	/**
	 * Confirms leaving an edit screen with unsaved changes; yes calls handleBackBtn, no keeps
	 * editing.
	 */
	private void showBackConfirmDialog() {
		if (is_large_screen) {
			TabletAlertDialog dialog = new TabletAlertDialog(this, R.string.tasks_edit_message_confirm);
			dialog.setPositiveButton(R.string.dlg_yes_btn);
			dialog.setNegativeButton(R.string.dlg_no_btn);
			dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
				@Override
				public void onClick(boolean value) {
					if (value) {
						mMiddleView.handleBackBtn();
					}
				}
			});
			dialog.show();
		} else {
			// The custom dialog's buttons do not close it by themselves, so this OK handler
			// dismisses it through the alert field after going back.
			View.OnClickListener okListener = new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mMiddleView.handleBackBtn();
					alert.dismiss();
				}
			};
			alert = showYesNoDialog(R.string.tasks_edit_message_confirm, R.string.dlg_yes_btn, R.string.dlg_no_btn, okListener, null);
		}
	}

	/**
	 * Builds a confirmation dialog from a custom layout, shows it, stores it in alert and returns
	 * it. A negative cancelCaption hides the cancel button, and a null cancelListener gets a
	 * default that only dismisses. The OK listener is attached as given, so callers must dismiss
	 * the dialog themselves.
	 */
	public AlertDialog showYesNoDialog(int message, int okCaption, int cancelCaption, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.tablet_dialog_confirm, null);

		((TextView) v.findViewById(R.id.tvDialogMessage)).setText(message);

		TextView btnOk = (TextView) v.findViewById(R.id.btnDialogOK);
		TextView btnCancel = (TextView) v.findViewById(R.id.btnDialogCancel);

		btnOk.setText(okCaption);
		btnOk.setOnClickListener(okListener);

		if (cancelCaption >= 0) {
			btnCancel.setText(cancelCaption);
			if (cancelListener != null) {
				btnCancel.setOnClickListener(cancelListener);
			} else {
				btnCancel.setOnClickListener(new View.OnClickListener()
                {
                     @Override
		             public void onClick (View arg0) {
                          alert.dismiss();
                     }
                });
			}
		} else {
			btnCancel.setVisibility(View.GONE);
		}
		aBuilder.setView(v);
		alert = aBuilder.show();
		return alert;
	}
    /**
     * Decides the device class from the layout that was inflated: finding the tablet panel means
     * tablet, whatever setTheme computed. Tablets wire the five panel buttons, tagging each with
     * its own resource id; phones wire two header tabs tagged 0 and 1, which requires
     * llHeadersContent to be found first.
     */
    public void setupScreen() {
        llLargePanel = (LinearLayout)findViewById(R.id.linearLayoutLargeScreenPanel);
        if (llLargePanel != null) {
            //find 5 main panels
            is_large_screen = true;

            int[] ids = {R.id.naviPanelTasks, R.id.naviPanelCharts, R.id.naviPanelCalendar, R.id.naviPanelReports, R.id.naviPanelSettings};
            int numItems = ids.length;
            naviPanelItems = new View[numItems];

            for (int i = 0; i < numItems; i++) {
                naviPanelItems[i] = llLargePanel.findViewById(ids[i]);
                naviPanelItems[i].setTag(ids[i]);
                naviPanelItems[i].setOnClickListener(tabsClickClickListener);
            }
        } else {
            is_large_screen = false;
            //setup 2 headers
            int numHeaders = 2;

            headersLayouts = new View[numHeaders];
            headersLayouts[0] = llHeadersContent.findViewById(R.id.llHeader0);
            headersLayouts[0].setTag(0);
            headersLayouts[0].setOnClickListener(headersClickListener);

            headersLayouts[1] = llHeadersContent.findViewById(R.id.llHeader1);
            headersLayouts[1].setTag(1);
            headersLayouts[1].setOnClickListener(headersClickListener);
        }
    }
	public ViewGroup getLayoutHeaders() {
		return llHeadersContent;
	}
	public ImageView getImgHeaderBottom() {
		return imgHeaderBottomLine;
	}
	public ViewGroup getLayoutTop() {
		return llTopLayout;
	}
	public ViewGroup getLayoutMiddle() {
		return llMiddleContent;
	}
	public ViewGroup getLayoutBottom() {
		return llBottomLayout;
	}

	/**
	 * Phones only: the active header gets the active background and loses focusability, while the
	 * other header requests focus. With two headers, exactly one other header takes focus.
	 */
	public void highlightHeader(int headerPos) {
		if (!is_large_screen) {
			for (int i=0; i<headersLayouts.length; i++) {
			    headersLayouts[i].setBackgroundResource(i == headerPos ? R.drawable.header_active : R.drawable.header);
			    headersLayouts[i].setFocusable(i != headerPos);
			    if (i != headerPos) {
			    	headersLayouts[i].requestFocus();
			    }
			}
		}
	}

	/**
	 * Phones only. A null array hides the whole header strip and its bottom line. Otherwise each
	 * header with a text is shown and the rest are hidden; example: a one-element array shows
	 * header 0 and hides header 1. Texts beyond the header count are ignored.
	 */
	public void updateHeadersText(int[] text) {
		if (!is_large_screen) {
			if (text != null) {
				int numHeaders = text.length;
				for (int i=0; i<headersLayouts.length; i++) {
					if (i < numHeaders) {
						headersLayouts[i].setVisibility(View.VISIBLE);
						((TextView) headersLayouts[i].findViewById(R.id.textView)).setText(text[i]);
					} else {
						headersLayouts[i].setVisibility(View.GONE);
					}
				}
				getLayoutHeaders().setVisibility(View.VISIBLE);
				getImgHeaderBottom().setVisibility(View.VISIBLE);
			} else {
				getLayoutHeaders().setVisibility(View.GONE);
				getImgHeaderBottom().setVisibility(View.GONE);
			}
		}
	}

    /**
     * Maps a screen code to a panel slot: task screens to 0, charts to 1, calendar to 2, reports
     * (19) to 3 and settings screens to 4. Codes not listed, such as 14, 20 and 22, leave -1, so
     * no slot is highlighted. The highlight background comes from an orientation-specific theme
     * attribute, and resource 0 clears the others.
     */
    public void updateNaviPanelHL(int screen) {
        int posToHL = -1;
        switch (screen) {
            case 0:
            case 1:
            case 10:
            case 11:
            case 18:
                posToHL = 0;
                break;
            case 2:
                posToHL = 1;
                break;
            case 3:
                posToHL = 2;
                break;
            case 19:
                posToHL = 3;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
                posToHL = 4;
                break;
        }
		int backID = getThemeAttribute(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.attr.bg_mainmenu_active_portscr : R.attr.bg_mainmenu_active_landscr);
		for (int i=0; i<naviPanelItems.length; i++) {
			naviPanelItems[i].setBackgroundResource(i ==posToHL ? backID : 0);
		}
	}

    /**
     * Reads the top bar background from the theme; does nothing when the current top content has
     * no such bar.
     */
    public void updateTopPanelBackground() {
        View v = llTopLayout.findViewById(R.id.topBarGlobalPanel);
        if (v != null) {
            int background = getThemeAttribute(R.attr.tabbar_top_p);
            v.setBackgroundResource(background);
        }
    }

    public void updateBotPanelBackground() {
        updateBotPanelBackground(null);
    }
    /**
     * With null, looks up the default bottom bar in the bottom container; does nothing if none is
     * found.
     */
    public void updateBotPanelBackground(View v) {
        if (v == null) {
            v = llBottomLayout.findViewById(R.id.botBarGlobalPanel);
        }
        if (v != null) {
            int background = getThemeAttribute(R.attr.tabbar_bottom_p);
            v.setBackgroundResource(background);
        }
    }

    /**
     * Requires naviPanelItems, so it is tablet only, and a string array with at least as many
     * entries as panel buttons; a single space blanks a label.
     */
    public void showLargeButtonsText(boolean bShow) {
        String[] buttons = getResources().getStringArray(R.array.large_panel_buttons);
        for (int i=0; i<naviPanelItems.length; i++) {
            ((Button)naviPanelItems[i]).setText(bShow ? buttons[i] : " ");
        }
    }

    public void showGlobalProgressBar() {
        llGlobalProgress.setVisibility(View.VISIBLE);
    }
    public void hideGlobalProgressBar() {
        llGlobalProgress.setVisibility(View.GONE);
    }
    public boolean isGlobalProgressVisible() {
        return llGlobalProgress.getVisibility() == View.VISIBLE;
    }

	/**
	 * Opens the database on first use. If the constructor throws, a non-cancelable dialog that
	 * finishes the activity is posted through the handler, because this can run on the loader
	 * thread, and null is returned.
	 */
	public DbWork getDB() {
    	if (dbWork == null) {
    		try {
				dbWork = new DbWork(this);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.post(new Runnable() {
					public void run() {
						AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
						alert.setMessage(getString(R.string.dlg_check_msg));
						alert.setCancelable(false);
						alert.setButton(getString(R.string.dlg_ok_btn), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.this.finish();
							}
						});
						alert.show();
					}
				});
			}
    	}
    	return dbWork;
    }

	/**
	 * Always leaves dbWork null. If it was already null, the resulting NullPointerException is
	 * caught and printed along with any close failure.
	 */
	public void closeDB() {
        try {
        	dbWork.closeDB();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        dbWork = null;
	}

	/**
	 * Keeps database opening off the UI thread. On success the screen switch is posted to the main
	 * thread; on failure nothing is posted and the dialog from getDB takes over.
	 */
	private void loadDBInThread(final int id_start, final HashMap<String, Object> savedState) {
		new Thread() {
			public void run() {
				dbWork = getDB();
				if (dbWork != null) {
					mHandler.post(new Runnable() {
						public void run() {
							handleMenuItemSelection(id_start, savedState);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Calls onGone on the old screen, then builds the screen for the code. Most cases also rebuild
	 * the options menu; cases 5 and 17 do not. A code with no case, such as 11, 18 or 21, leaves
	 * the old screen in place after its onGone.
	 */
	public void handleMenuItemSelection(int itemType, HashMap<String, Object> savedState) {
		if (mMiddleView != null) {
			mMiddleView.onGone();
		}
		switch (itemType) {
	        case 0:
                FlurryAgent.onEvent("SCREEN_TASKS");
				mMiddleView = new TasksView(this, savedState);
				invalidateOptionsMenu();
	            break;
	        case 1:
                FlurryAgent.onEvent("SCREEN_TASKS_ADD_NEW");
				mMiddleView = new TaskEditView(this, savedState);
				invalidateOptionsMenu();
	            break;
	        case 2: 
                FlurryAgent.onEvent("SCREEN_CHARTS");
				mMiddleView = new ChartsView(this, savedState);
				invalidateOptionsMenu();
	            break;
	        case 3: 
				FlurryAgent.onEvent("SCREEN_CALENDAR");
				mMiddleView = new CalendarView(this, savedState);
				invalidateOptionsMenu();
	            break;
	        case 4: 
				FlurryAgent.onEvent("SCREEN_SETTINGS_MAIN");
				mMiddleView = new SettingsMainView(this, savedState);
				invalidateOptionsMenu();
	            break;
	        case 5: 
        		FlurryAgent.onEvent("SCREEN_SETTINGS_SERVICES");
				mMiddleView = new SettingsServicesView(this, savedState, 0);
	            break;
	        case 6: 
				FlurryAgent.onEvent("SCREEN_SETTINGS_GENERAL");
				mMiddleView = new SettingsGeneralView(this, savedState, 0);
				invalidateOptionsMenu();
	            break;
	        case 7: 
				FlurryAgent.onEvent("SCREEN_SETTINGS_INFO");
				mMiddleView = new SettingsInfoView(this, savedState, 0);
				invalidateOptionsMenu();
	            break;
	        case 8: 
				FlurryAgent.onEvent("SCREEN_SETTINGS_INAPP");
				mMiddleView = new SettingsInAppView(this, savedState);
				invalidateOptionsMenu();
	            break;
	        case 9: 
				FlurryAgent.onEvent("SCREEN_FEEDBACK");
				mMiddleView = new FeedbackFormView(this, savedState);
				invalidateOptionsMenu();
	            break;
	        case 10: 
	        	FlurryAgent.onEvent("SCREEN_TASKS_NOTES");
				mMiddleView = new NotesView(this, savedState);
				invalidateOptionsMenu();
	        	break;
	        case 12:
				FlurryAgent.onEvent("SCREEN_SETTINGS_GENERAL_CATEGORIES");
				mMiddleView = new SettingsGeneralView(this, savedState, 1);
				invalidateOptionsMenu();
	        	break;
	        case 13: 
				FlurryAgent.onEvent("SCREEN_SETTINGS_GENERAL_NOTIFICATIONS");
				mMiddleView = new SettingsGeneralView(this, savedState, 3);
				invalidateOptionsMenu();
	        	break;
	        case 14: 
				FlurryAgent.onEvent("SCREEN_SETTINGS_GENERAL_PASSWORD");
				mMiddleView = new SettingsGeneralView(this, savedState, 5);
				invalidateOptionsMenu();
	        	break;
	        case 15: 
	        	FlurryAgent.onEvent("SCREEN_SETTINGS_SERVICES_GOOGLE");
				mMiddleView = new SettingsServicesView(this, savedState, 1);
				invalidateOptionsMenu();
	        	break;
	        case 16: 
	        	FlurryAgent.onEvent("SCREEN_SETTINGS_SERVICES_DROPBOX");
				mMiddleView = new SettingsServicesView(this, savedState, 2);
				invalidateOptionsMenu();
	        	break;
	        case 17: 
	        	FlurryAgent.onEvent("SCREEN_SETTINGS_INFO_ABOUT");
				mMiddleView = new SettingsInfoView(this, savedState, 2);
	        	break;
	        case 19:
				FlurryAgent.onEvent("SCREEN_REPORTS");
				mMiddleView = new SettingsGeneralView(this, savedState, 4);
				invalidateOptionsMenu();
	            break;
	        case 20:
	        	FlurryAgent.onEvent("SCREEN_TASKS_REPEAT");
				mMiddleView = new TaskRepeatTypeView(this, savedState);
				invalidateOptionsMenu();
	        	break;
	        case 22:
				mMiddleView = new ChartsCategoryListView(this, savedState);
				invalidateOptionsMenu();
	            break;
		}
	}

	/**
	 * The caller's bundle, when given, is nested under PREVIOUS_BUNDLE so the tasks screen can
	 * carry the state it was reached from.
	 */
	public void showTaskScreen(int year, int month, int day, HashMap<String, Object> prevBundle) {
		HashMap<String, Object> bundle = new HashMap<String, Object>(3);

        bundle.put("TASKS_KEY_YEAR", year);
    	bundle.put("TASKS_KEY_MONTH", month);
    	bundle.put("TASKS_KEY_DAY", day);
    	if (prevBundle != null) {
    		bundle.put("PREVIOUS_BUNDLE", prevBundle);
    	}

        handleMenuItemSelection(0, bundle);
	}
	
	/**
	 * Saves the current screen first so its savedState is up to date before it is nested as
	 * PREVIOUS_BUNDLE. A composite event is split into its planned and actual parts; any other
	 * object type adds no event entry.
	 */
	public void showEditScreen(int year, int month, int day, Object event) {
		mMiddleView.saveState();
		HashMap<String, Object> bundle = new HashMap<String, Object>();
		bundle.put("PREVIOUS_BUNDLE", mMiddleView.savedState);
        bundle.put("TASKS_EDIT_KEY_YEAR", year);
    	bundle.put("TASKS_EDIT_KEY_MONTH", month);
    	bundle.put("TASKS_EDIT_KEY_DAY", day);
		if (event instanceof CalendarEvent) {
	        bundle.put("TASKS_EDIT_KEY_EVENT", event);
		} else if (event instanceof CompositeCalendarEvent) {
			CompositeCalendarEvent composite = (CompositeCalendarEvent)event;
			bundle.put("TASKS_EDIT_KEY_EVENT", composite.planned);
			bundle.put("TASKS_EDIT_KEY_EVENT_ACTUAL", composite.actual);
		}
    	handleMenuItemSelection(1, bundle);
	}

	public void setTimeForPickers(int hour, int minute) {
		mHour = hour;
		mMinute = minute;
	}

	/**
	 * Managed dialogs: 0 and 1 pick from and to dates, 2 picks a time (tablets add a clear button
	 * that stores -1), 3 is a 24-hour time picker, and other ids give null. Android creates each
	 * id once and reuses it, so only id 2 is refreshed in onPrepareDialog; the others keep the
	 * values they were created with.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case 0:
	    	if (is_large_screen) {
	    		return new DateInputDialog(this, mFromDateSetListener, mYear, mMonth, mDay);
	    	} else {
	    		return new DatePickerDialog(this, mFromDateSetListener, mYear, mMonth, mDay);
	    	}
	    case 1:
	    	if (is_large_screen) {
	    		return new DateInputDialog(this, mToDateSetListener, mYear, mMonth, mDay);
	    	} else {
	    		return new DatePickerDialog(this, mToDateSetListener, mYear, mMonth, mDay);
	    	}
	    case 2:
	    	if (is_large_screen) {
                TimeInputDialog dialog = new TimeInputDialog(this, mTimeSetListener, mHour, mMinute, android.text.format.DateFormat.is24HourFormat(this));
                dialog.setClearListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHour = -1;
                        mMinute = -1;
                        mMiddleView.updateTime();
                    }
                });
	    		return dialog;
	    	} else {
	    		return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, android.text.format.DateFormat.is24HourFormat(this));
	    	}
	    case 3:
	        return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
	    }
	    return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Refreshes the reused time dialog with the current fields before each show; the cast
		// matches the class created for this device type in onCreateDialog.
		if (id == 2) {
	    	if (is_large_screen) {
	    		((TimeInputDialog)dialog).updateTime(mHour, mMinute);
	    	} else {
				((TimePickerDialog)dialog).updateTime(mHour, mMinute);
	    	}
	    }
	}

	/**
	 * Returns year, month (zero-based), day, in that order.
	 */
	public int[] getDate() {
		return new int[] {mYear, mMonth, mDay};
	}
	
	public int[] getTime() {
		return new int[] {mHour, mMinute};
	}
	
	/**
	 * Holds objects passed between screens for a copy action; the setter keeps the reference it is
	 * given.
	 */
	private Collection<? extends Object> calendarsToCopy;
	
	public void setCalendarsToCopy(Collection<? extends Object> objects) {
		calendarsToCopy = objects;
	}
	
	public Collection<? extends Object> getCalendarsToCopy() {
		return calendarsToCopy;
	}

	/**
	 * Reads the static flag, so its answer depends on whether setTheme or setupScreen ran last.
	 */
	public static int getLayoutID(int layout_id, int large_layout_id) {
		return is_large_screen ? large_layout_id : layout_id;
	}

    /**
     * Works on the longer side as width and the shorter side as height, with the diagonal in
     * inches taken from pixels and dpi. Trace for an 800 x 1280 portrait report on SDK 11 or
     * later: the sides swap to 1280 x 800, portrait adds 60 to the width giving 1340, height 800
     * selects bucket 4 and Theme4, and the device counts as large if the diagonal exceeds 5.2
     * inches.
     */
    private void setTheme() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int my_screen_width = metrics.widthPixels;
        int my_screen_height = metrics.heightPixels;
        boolean portrait_mode = false;
        double screen_size_inch = Math.sqrt( (Math.pow(metrics.widthPixels/metrics.xdpi, 2)) + (Math.pow(metrics.heightPixels/metrics.ydpi, 2)) );

        if (my_screen_width < my_screen_height) {
            my_screen_width = my_screen_height;
            my_screen_height = metrics.widthPixels;
            portrait_mode = true;
        }

        if (Build.VERSION.SDK_INT >= 11) {
            my_screen_width += portrait_mode ? 60 : 0;
            my_screen_height += portrait_mode ? 0 : 60;
        }

        is_large_screen = (my_screen_height >= 600) && (my_screen_width >= 800) && (screen_size_inch > 5.2f);
        themeID = R.style.Theme4;
        // A height of 724 to 799 selects Theme2. At 600 to 723 the bucket depends on the width, 2
        // from 1024 or 1 from 800, both with Theme2; below 600, Theme4 and the old bucket remain.
        if (my_screen_height >= 1200) {
            screenSize = 5;
        } else if (my_screen_height >= 800) {
            screenSize = 4;
            themeID = R.style.Theme4;
        } else if (my_screen_height >= 724) {
            screenSize = 3;
            themeID = R.style.Theme2;
        } else if (my_screen_height >= 600) {
            if (my_screen_width >= 1024) {
                screenSize = 2;
                themeID = R.style.Theme2;
            } else if (my_screen_width >= 800) {
                screenSize = 1;
                themeID = R.style.Theme2;
            }
        }
        is_theme_2 = themeID == R.style.Theme2;
        // The chosen theme is applied only on tablets; phones keep their default theme but still
        // read attributes from themeID.
        if (is_large_screen) {
            setTheme(themeID);
        }
    }
	/**
	 * Resolves an attribute against themeID rather than the applied theme and returns 0 when the
	 * style has no such resource. The TypedArray must be recycled after reading.
	 */
	public int getThemeAttribute(int id) {
		TypedArray a = getTheme().obtainStyledAttributes(themeID, new int[] { id });
		int background = a.getResourceId(0, 0);
		a.recycle();
		return  background;
	}

    public float getThemeDimension(int id, float defValue) {
        TypedArray a = getTheme().obtainStyledAttributes(themeID, new int[] { id });
        float dimension = a.getDimension(0, defValue);
        a.recycle();
        return dimension;
    }

    /**
     * Marks the time as unset with -1 in both fields, then tells the current screen to reread it,
     * which requires mMiddleView to be non-null.
     */
    public void clearTime() {
        mHour = -1;
        mMinute = -1;
        mMiddleView.updateTime();
    }

    /**
     * Resets the picker date to today without notifying the screen.
     */
    public void clearDate() {
        //date picker staff
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * True only when the mobile or Wi-Fi network reports CONNECTED; every other combination,
     * including missing network info, returns false.
     */
    public final boolean isOnline() {
        ConnectivityManager conManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) || (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {
            return true;
        } else if ((mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.DISCONNECTED) || (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.DISCONNECTED)) {
            return false;
        }
        return false;
    }

    /**
     * Multi-touch events skip the gesture detector, so pinches do not trigger swipes; every event
     * still goes to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            if (ev.getPointerCount() < 2) {
                gestureDetector.onTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent( ev ); }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
    /**
     * Picks the listing to open. For market_version 0 the choice depends on UPGRADED_TO_PRO, and 1
     * selects the other store's free or pro page. Any other value keeps the default free listing
     * set at the start.
     */
    private void loadMarketPage() {
        FlurryAgent.onEvent("WRITE REVIEW SELECTED");

        String url = "https://play.google.com/store/apps/details?id=com.jalreza.android.schedule";

        int market_version = 0;
        if (Settings.getInstance(this).containsKey("market_version")) {
            market_version = (Integer) Settings.getInstance(this).getObject("market_version");
        }

        boolean isProVersion = Settings.getInstance(this).containsKey("UPGRADED_TO_PRO") && (Boolean) Settings.getInstance(this).getObject("UPGRADED_TO_PRO");

        if (market_version == 0) {

            if (isProVersion) {
                url = "https://play.google.com/store/apps/details?id=com.jalreza.android.schedulepro";
            } else {
                url = "https://play.google.com/store/apps/details?id=com.jalreza.android.schedule";
            }

        } else if (market_version == 1) {

            if (isProVersion) {
                url = "http://www.amazon.com/JALREZA-Schedule-Planner-PRO/dp/B007ZF4GU8";
            } else {
                url = "http://www.amazon.com/JALREZA-Schedule-Planner/dp/B00824BM76";
            }
        }
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));    }

    @Override
	public void onSoftKeyboardShown(boolean isShowing) {

	}

    /**
     * Supplies the collapsible search field and stores it in etSearch for the keyboard helpers.
     * Each text change is sent to the current screen cast as a CalendarView, so typing assumes the
     * calendar is shown.
     */
    public class SearchActionProvider extends ActionProvider {

        private final Context mContext;

        public SearchActionProvider(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            etSearch = (EditText) layoutInflater.inflate(R.layout.collapsible_edittext, null);
            etSearch.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {
                    ((CalendarView)mMiddleView).handleSearch(s.toString());
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            });
            return etSearch;
        }

        @Override
        public void subUiVisibilityChanged(boolean isVisible) {
            super.subUiVisibilityChanged(isVisible);
        }

        /**
         * Reports the default action as handled, so selecting the item does nothing beyond
         * expanding its view.
         */
        @Override
        public boolean onPerformDefaultAction() {
            return true;
        }
    }

    /**
     * Removes the stored current date and saves settings, only when the key exists.
     */
    public void clearCurrentDate() {
        Settings settings = Settings.getInstance(this);
        if (settings.containsKey("current_date")) {
            settings.dict.remove("current_date");
            settings.save();
        }
    }
}
