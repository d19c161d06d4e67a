/*
 * Walks the app from its launcher intent against a VendorServer serving the default data. Each
 * started activity is opened with the intent that started it and its shown texts are printed. The
 * loop ends once nextIntent() finds no further start within its wait. Nothing is asserted, so the
 * run fails only on exceptions.
 */
package com.garvizo.vendorzapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, against the vendor server stand-in, and prints each screen
 * it reaches (see README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ShopTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws ClassNotFoundException {
        serve();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent next = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        while (next != null) {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = open(screen, next);
            System.out.println("Screen: " + screen.getSimpleName() + " " + texts(activity));
            next = nextIntent();
        }
    }
}
