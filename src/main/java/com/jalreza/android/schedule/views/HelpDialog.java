/*
 * Shows a full-screen, swipeable help slideshow whose pages are HTML assets, picking the tablet or
 * phone set and orientation from MainActivity.is_large_screen. The constructor loads the header
 * strings, layout and placeholder tables, then starts getHtmls, which reads and rewrites every
 * page on a background thread. Only when that finishes does initLayout attach the Gallery and its
 * WebViewAdapter, so the adapter always sees a filled htmls array. Swipes on each WebView step the
 * Gallery selection. Cancel restores sensor orientation, and dismissal, when registered, updates a
 * persisted help counter.
 */
package com.jalreza.android.schedule.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.jalreza.android.schedule.Constants;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedulelib.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpDialog extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

	/**
	 * Fixed at 8 slots; this length drives both the asset loop in getHtmls and the adapter's page
	 * count.
	 */
	private String[] htmls = new String[8];
	private String[] headers;
	private Gallery gallery;
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	private Context mActivity;
	private TextView tvHeader;
	
	/**
	 * Placeholder tokens searched for in each page; destinations holds the matching replacement
	 * strings at the same indexes.
	 */
	private String[] sources;
	private CharSequence[] destinations;
	
	/**
	 * Larger of the display's height and width, used to size tablet pages.
	 */
	int size;
	
	private boolean started = false;
	
	/**
	 * whenStartApp decides whether dismissal updates the stored help counter, because onDismiss is
	 * registered only when it is true.
	 */
	public HelpDialog(Context context, boolean whenStartApp) {
		super(context, R.style.Theme_Dialog_Translucent);
		mActivity = context;
		
		Resources res = mActivity.getResources();
		headers = res.getStringArray(R.array.help_headers);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MainActivity.getLayoutID(R.layout.help_dialog, R.layout.tablet_help_dialog));
		setCancelable(true);
		// Large screens lock to landscape and use the tablet tables, which have 31 replacement
		// strings; phones lock to portrait and use 18.
		if (MainActivity.is_large_screen) {
			((MainActivity)mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			sources = Constants.TABLET_HELP_STRING_SOURCES;
			destinations = new CharSequence[] { 
					mActivity.getString(R.string.spa_tablet_help_0),
					mActivity.getString(R.string.spa_tablet_help_1),
					mActivity.getString(R.string.spa_tablet_help_2),
					mActivity.getString(R.string.spa_tablet_help_3),
					mActivity.getString(R.string.spa_tablet_help_4),
					mActivity.getString(R.string.spa_tablet_help_5),
					mActivity.getString(R.string.spa_tablet_help_6),
					mActivity.getString(R.string.spa_tablet_help_7), 
					mActivity.getString(R.string.spa_tablet_help_8),
					mActivity.getString(R.string.spa_tablet_help_9),
					mActivity.getString(R.string.spa_tablet_help_10),
					mActivity.getString(R.string.spa_tablet_help_11),
					mActivity.getString(R.string.spa_tablet_help_12),
					mActivity.getString(R.string.spa_tablet_help_13),
					mActivity.getString(R.string.spa_tablet_help_14),
					mActivity.getString(R.string.spa_tablet_help_15),
					mActivity.getString(R.string.spa_tablet_help_16),
					mActivity.getString(R.string.spa_tablet_help_17), 
					mActivity.getString(R.string.spa_tablet_help_18),
					mActivity.getString(R.string.spa_tablet_help_19),
					mActivity.getString(R.string.spa_tablet_help_20),
					mActivity.getString(R.string.spa_tablet_help_21),
					mActivity.getString(R.string.spa_tablet_help_22),
					mActivity.getString(R.string.spa_tablet_help_23),
					mActivity.getString(R.string.spa_tablet_help_24),
					mActivity.getString(R.string.spa_tablet_help_25), 
					mActivity.getString(R.string.spa_tablet_help_26),
					mActivity.getString(R.string.spa_tablet_help_27),
					mActivity.getString(R.string.spa_tablet_help_28),
					mActivity.getString(R.string.spa_tablet_help_29),
					mActivity.getString(R.string.spa_tablet_help_30)};
		} else {
			((MainActivity)mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			sources = Constants.HELP_STRING_SOURCES;
			destinations = new CharSequence[] { 
					mActivity.getString(R.string.spa_help_0),
					mActivity.getString(R.string.spa_help_1),
					mActivity.getString(R.string.spa_help_2),
					mActivity.getString(R.string.spa_help_3),
					mActivity.getString(R.string.spa_help_4),
					mActivity.getString(R.string.spa_help_5),
					mActivity.getString(R.string.spa_help_6),
					mActivity.getString(R.string.spa_help_7), 
					mActivity.getString(R.string.spa_help_8),
					mActivity.getString(R.string.spa_help_9),
					mActivity.getString(R.string.spa_help_10),
					mActivity.getString(R.string.spa_help_11),
					mActivity.getString(R.string.spa_help_12),
					mActivity.getString(R.string.spa_help_13),
					mActivity.getString(R.string.spa_help_14),
					mActivity.getString(R.string.spa_help_15),
					mActivity.getString(R.string.spa_help_16),
					mActivity.getString(R.string.spa_help_17)};
		}
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		int screenHeight = display.getHeight();
		int screenWidth = display.getWidth();
		// For a 800x1280 display size is 1280, giving tablet pages of 1280x980 in getView.
		size = screenHeight>screenWidth?screenHeight:screenWidth;
		// Runs asynchronously; the gallery is not created until the load completes.
		getHtmls();
		setOnCancelListener(this);
		if (whenStartApp) setOnDismissListener(this);
	}

	/**
	 * Called from onPostExecute on the UI thread, so the views are touched only after every page
	 * has been read.
	 */
	private void initLayout() {
		tvHeader = (TextView)findViewById(R.id.tvHelpDialogHeader);
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new WebViewAdapter(mActivity));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Keeps the title above the gallery in step with the page shown; headers must have
				// an entry for every gallery position.
				tvHeader.setText(headers[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
	}

	/**
	 * Reads each help page, for i from 0 to 7, from help/tablet_help-i.html or help/help-i.html
	 * and stores the rewritten text in htmls[i].
	 */
	private void getHtmls() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				for (int i = 0; i < htmls.length; i++) {
					InputStream is = null;
					try {
						if (MainActivity.is_large_screen) {
							is = mActivity.getAssets().open("help/tablet_help-"+i+".html");
						} else {
							is = mActivity.getAssets().open("help/help-"+i+".html");
						}
					} catch (IOException e) {
						// On a failed open is stays null; the reader built below then throws, the
						// general catch absorbs it, and htmls[i] stays null.
						e.printStackTrace();
					}
					StringBuilder total = new StringBuilder();
					BufferedReader r;
					try {
						r = new BufferedReader(new InputStreamReader(is));
						String line;

						while ((line = r.readLine()) != null) {
							// readLine drops line terminators, so the stored HTML has its lines
							// joined with no separators.
							total.append(line);
						}
						String data = total.toString();
						// TextUtils.replace swaps each occurrence of sources[k] with
						// destinations[k] across the page.
						htmls[i] = TextUtils.replace(data, sources, destinations).toString();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				initLayout();
			}

		}.execute((Void[]) null);
	}

	/**
	 * Works only after initLayout has assigned gallery, which happens once the background load has
	 * finished.
	 */
	public void setCurrent(int position) {
		gallery.setSelection(position);
	}
	
	/**
	 * Persists a countdown under SETTINGS_HELP_COUNTER: a missing key starts at 3, then the same
	 * call lowers it, so the first dismissal saves 2. When started is true the counter is set to 0
	 * instead.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		Settings settings = Settings.getInstance(mActivity);
		if (!settings.containsKey("SETTINGS_HELP_COUNTER"))
			settings.dict.put("SETTINGS_HELP_COUNTER", 3);
		if (started) {
			settings.dict.put("SETTINGS_HELP_COUNTER", 0);
		} else {
			int last = (Integer)settings.getObject("SETTINGS_HELP_COUNTER");
			settings.dict.put("SETTINGS_HELP_COUNTER", last - 1);
		}
		settings.save();
	}

	private class WebViewAdapter extends BaseAdapter {
		// Fields
		private Context mContext;

		// Ctor
		public WebViewAdapter(Context c) {
			mContext = c;
		}

		// Implement BaseAdapter
		public int getCount() {
			// One Gallery item per entry in htmls, so the page count follows that array's length.
			return htmls.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * WebView settings and the swipe listener are applied only when a view is first created.
		 * Each call, reused or not, reloads the page and installs a new WebViewClient.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new WebView(mContext);
				((WebView) convertView).setBackgroundColor(0); // transparent
				((WebView) convertView).getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				((WebView) convertView).getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				((WebView) convertView).getSettings().setLoadWithOverviewMode(true);
				((WebView) convertView).getSettings().setUseWideViewPort(true);
				setupGestureListeners(convertView);
			}
			if (MainActivity.is_large_screen) {
				// The base URL points at the tablet image folder, so relative image paths in the
				// page resolve to assets there.
				convertView.setLayoutParams(new Gallery.LayoutParams(size, size-300));
				((WebView) convertView).loadDataWithBaseURL("file:///android_asset/help/tablet_images/",
						htmls[position], "text/html", "utf-8", null);
			} else {
				// Phone pages use a fixed 600x600 item size rather than the display size.
				convertView.setLayoutParams(new Gallery.LayoutParams(600, 600));
				((WebView) convertView).loadDataWithBaseURL("file:///android_asset/help/images/",
						htmls[position], "text/html", "utf-8", null);
			}
			
			((WebView) convertView).setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// On API 11 and later the page is drawn on a software layer; older versions
					// get a transparent background colour instead.
					if (android.os.Build.VERSION.SDK_INT >= 11)    
						view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					else
				    	view.setBackgroundColor(0x00000000);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
				}
			});			
			
			return convertView;
		}

	}

	/**
	 * Restores sensor-driven orientation, undoing the lock applied in the constructor.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		((MainActivity)mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	/**
	 * Each call builds a new detector and stores it in the shared gestureDetector field, so every
	 * attached WebView ends up feeding the most recently created one.
	 */
	private void setupGestureListeners(View v) {
		// gesture detector
		gestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					private static final int SWIPE_MIN_DISTANCE = 120;
					private static final int SWIPE_MAX_OFF_PATH = 250;
					private static final int SWIPE_THRESHOLD_VELOCITY = 200;

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						try {
							// A fling that drifts more than 250 px vertically is not treated as a
							// horizontal swipe.
							if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
								return false;

							// right to left swipe
							if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
									&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								int currentPosition = gallery.getSelectedItemPosition();
								if (currentPosition < htmls.length - 1)
									gallery.setSelection(currentPosition + 1);

							} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
									&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								int currentPosition = gallery.getSelectedItemPosition();
								if (currentPosition > 0)
									gallery.setSelection(currentPosition - 1);
							}
						} catch (Exception e) {
						}
						// Returning false leaves the touch unconsumed, so the WebView still
						// handles it.
						return false;
					}
				});
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		v.setOnTouchListener(gestureListener);
	}
	
}
