/*
 * Checks the start of the app end to end against a served VendorServer. With the default data, a
 * single-vendor start reaches LandingPage, shows the catalogue's tabs and items, and caches the
 * city areas. An item without a name leaves a second launch on the splash with the error text, and
 * the catalogue cached by the first launch is kept. A raised minimum app version brings the update
 * dialog, and with no server running a generic error dialog appears.
 */
package com.garvizo.vendorzapp;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;

import com.garvizo.vendorzapp.activity.LandingPage;
import com.garvizo.vendorzapp.activity.SplashScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the start, from SplashScreen to the first screen, and its error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ShopTestBase {

    @Test
    public void singleVendorStartOpensLandingPageWithTheCatalogue() {
        serve();
        launch();
        LandingPage landing = follow(LandingPage.class);

        TabLayout tabs = landing.findViewById(R.id.tabLayout);
        // These counts and names come from vendor "1" in stubs/vendor-data.json, so editing that
        // file changes them.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Fruits", tabs.getTabAt(0).getText().toString());
        assertEquals("Dairy and Eggs", tabs.getTabAt(1).getText().toString());
        List<String> shown = texts(landing);
        assertTrue(shown.toString(), shown.contains("Apple"));
        assertTrue(shown.toString(), shown.contains("Banana"));
        // Reads the cities JSON the app cached. additional_charge is compared as JSON text, so an
        // array of two strings is expected, not numbers.
        JsonObject bengaluru = JsonParser.parseString(app().getSharedPreferences("1INITIALIZE", 0).getString("allCityAreaString", ""))
                .getAsJsonObject().getAsJsonObject("Bengaluru");
        assertEquals("[\"0\",\"40\"]", bengaluru.get("additional_charge").toString());
    }

    /** A catalogue that can't be read keeps the start on the splash with the error, and the cached one stays. */
    @Test
    public void unreadableCatalogueStaysOnTheSplashWithTheError() {
        serve();
        launch();
        follow(LandingPage.class);
        String cached = app().getSharedPreferences("1CAT_ITEMS", 0).getString("individualItemString", "");
        // Changed after serve() on the object the server holds, so only the second launch receives
        // the item without item_name.
        vendor(data, "1").getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject()
                .remove("item_name");
        SplashScreen splash = launch();
        // Null means no start was seen within the roughly six-second polling of nextIntent().
        assertNull(nextIntent());
        assertTrue(texts(splash).contains(app().getString(R.string.exception_msg)));
        assertEquals(cached, app().getSharedPreferences("1CAT_ITEMS", 0).getString("individualItemString", ""));
    }

    @Test
    public void oldAppVersionGetsTheUpdateDialog() {
        // Only needs to be above the app's own version; the dotted parts are compared as numbers.
        data.addProperty("min_app_version", "9.0");
        serve();
        launch();
        assertTrue(dialogMessage().length() > 0);
        assertEquals("Update", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(nextIntent());
    }

    @Test
    public void noServerGivesTheRestartDialog() {
        // Without serve() nothing listens on the server_url port, so the app's first request
        // fails.
        launch();
        assertEquals("Something went wrong. Please try again later.", dialogMessage());
    }
}
