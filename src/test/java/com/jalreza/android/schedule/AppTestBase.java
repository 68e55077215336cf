package com.jalreza.android.schedule;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.service.CalendarSynchronizer;
import com.jalreza.android.schedule.service.GoogleDriveHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as a user would for each test: a fresh database file and settings store, the
 * stand-in server for the web services, then MainActivity through its whole start. Robolectric's
 * Conscrypt provider can't talk TLS to the stand-in server, so the JDK's own provider is used.
 */
@RunWith(AppTestBase.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
    /**
     * Robolectric with the app's Apache HTTP client whole: android-all holds a few of its classes
     * (among them an SSLSocketFactory that httpclient 4.5 can't use for https), so org.apache.http
     * comes from the class path, where the pom puts httpclient first.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    protected static final File DB = new File("/data/data/com.jalreza.android.schedulelib/databases/time_management");
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() {
        standin.StandInServer.start();
    }

    @Before
    public void freshData() {
        DB.delete();
        Settings.clearInstance();
        CalendarSynchronizer.clearInstance();
        GoogleDriveHelper.clearInstance();
    }

    /**
     * Lets the app's background tasks finish and their results run on the main looper before the
     * database closes, so that nothing of one test is left to run in the next.
     */
    @After
    public void closeApp() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
        if (activity != null) {
            activity.closeDB();
        }
    }

    /** The settings store, as the app holds it. */
    protected Settings settings() {
        return Settings.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity with help already seen, and waits for the day view. */
    protected MainActivity start() {
        settings().dict.put("SETTINGS_HELP_COUNTER", 0);
        settings().save();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.getCurrentView() != null);
        return activity;
    }

    protected MainActivity startTablet() {
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-mdpi");
        return start();
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Signs in through the shown GoogleAuthDialog as its page would: the stand-in's sign-in page
     * redirects to the app's address, or to the given one; waits for the dialog to close.
     */
    protected static Dialog googleSignIn(String redirect) throws Exception {
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof GoogleAuthDialog);
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        if (redirect == null) {
            HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setReadTimeout(10000);
            assertEquals(302, connection.getResponseCode());
            redirect = connection.getHeaderField("Location");
            connection.disconnect();
        }
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        waitFor(() -> !dialog.isShowing());
        return dialog;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
