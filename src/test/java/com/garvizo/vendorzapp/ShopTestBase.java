/*
 * Gives the app's Robolectric tests a shared harness. Before each test it makes AsyncTasks run
 * inline, points SplashScreen.context at the test application and loads the vendor data. A test
 * edits data (for example through setting), then calls serve(), which starts a VendorServer over
 * that same object on the port of R.string.server_url; tearDown stops it. Screens are opened with
 * open or launch, and follow() waits for the next started activity and opens it, so a test walks
 * the app screen by screen. dialog, press, click, text and texts read or drive what is shown, and
 * every action idles the main looper so posted work has run.
 */
package com.garvizo.vendorzapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvizo.vendorzapp.activity.SplashScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import vendorserver.VendorServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens under Robolectric against the vendor server stand-in: each test gets a
 * fresh copy of stubs/vendor-data.json in {@link #data} to change before {@link #serve()}.
 */
public abstract class ShopTestBase {

    /**
     * Parsed anew before every test, so edits never leak between tests. serve() hands this same
     * object to VendorServer, so edits made after serve() reach later requests.
     */
    protected JsonObject data;
    /**
     * Stays null in tests that never call serve(), which tearDownShop allows for.
     */
    protected VendorServer server;

    @Before
    public void setUpShop() throws IOException {
        // AsyncTask bodies run on the calling thread at once, so their results are already posted
        // to the main looper when open() or idle() runs it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Set in every test because each test gets a new application, and this static field would
        // otherwise keep the previous one.
        SplashScreen.context = RuntimeEnvironment.getApplication();
        // A relative path resolved against the working directory, so tests must run from the
        // folder that holds stubs/.
        try (Reader reader = new FileReader("stubs/vendor-data.json")) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @After
    public void tearDownShop() {
        // Frees the fixed port so the next test's serve() can bind it again.
        if (server != null) server.stop();
    }

    /** Starts the stand-in where the app's server_url points. */
    protected void serve() {
        server = new VendorServer(data);
        // Only the port of server_url is used, and the server listens on 127.0.0.1. A URL without
        // an explicit port gives -1, which the socket address rejects.
        server.start(Uri.parse(app().getString(R.string.server_url)).getPort());
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static JsonObject vendor(JsonObject data, String id) {
        return data.getAsJsonObject("vendors").getAsJsonObject(id);
    }

    /** Sets a settings field of a vendor in the data. */
    protected void setting(String vendorId, String key, String value) {
        // An unknown vendor id gives null here and a NullPointerException on the next line.
        JsonObject v = vendor(data, vendorId);
        if (!v.has("settings")) v.add("settings", new JsonObject());
        v.getAsJsonObject("settings").addProperty(key, value);
    }

    /** Creates and shows an activity, then lets its tasks finish. */
    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // The explicit class replaces whatever component the intent named, so follow() can reopen
        // the app's own intent with its extras.
        intent.setClass(app(), cls);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // The screens install a handler that calls System.exit(0) on any uncaught exception.
        Thread.setDefaultUncaughtExceptionHandler(null);
        idle();
        return activity;
    }

    protected static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent());
    }

    /** Starts the app as its launcher does, with the location permission already granted. */
    protected SplashScreen launch() {
        // Granted before SplashScreen is built, so a permission check made while it starts already
        // sees the permission held.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return open(SplashScreen.class);
    }

    protected static void idle() {
        // Runs only the tasks already due on the paused main looper; delayed posts wait until the
        // clock moves.
        shadowOf(getMainLooper()).idle();
    }

    /** The intent of the next activity the app started, or null (waits for started threads). */
    protected static Intent nextIntent() {
        // Polls up to 60 times with 100 ms sleeps, about six seconds, because work on plain
        // threads is not covered by the inline executor. Each round idles first, so whatever those
        // threads post to the main looper is run.
        for (int i = 0; i < 60; i++) {
            idle();
            // The returned intent is taken off the recorded list, so each start is reported once.
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null) return intent;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /** Opens the activity the app started last, and checks it is of the given class. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Class<T> expected) {
        Intent intent = nextIntent();
        org.junit.Assert.assertNotNull("no activity was started", intent);
        // The intent's component holds only a class name, so names are compared. The intent
        // itself, extras included, is what is opened.
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent);
    }

    protected static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The instanceof check also fails when no dialog exists (null), or when the latest one is
        // not an AppCompat AlertDialog.
        org.junit.Assert.assertTrue("no dialog shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    protected static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void press(int whichButton) {
        dialog().getButton(whichButton).performClick();
        idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The text of the TextView with this id in a view tree. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Every text shown in a view tree, snackbars included. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Walked depth first in child order. A hidden container is still walked, but isShown is
        // false below it, so nothing hidden is listed.
        if (root instanceof TextView && root.isShown()) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
