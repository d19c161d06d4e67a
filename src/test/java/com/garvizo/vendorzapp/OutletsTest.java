/*
 * Robolectric tests for the multi-outlet start and the access-code gate. Before serving, vendor
 * "1" in the served data is replaced by a copy of another vendor, so the app starts on that
 * vendor's outlet grid or code screen. Location comes from a shadowed LocationManager, and the
 * permission answer is fed back to SplashScreen by hand. Each outlet's basket is its own
 * SharedPreferences file named by outlet id plus "CART_ITEMS". The tests fill it and check whether
 * picking an outlet cleared cartItemsString.
 */
package com.garvizo.vendorzapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.garvizo.vendorzapp.activity.LandingPage;
import com.garvizo.vendorzapp.activity.SplashScreen;
import com.garvizo.vendorzapp.activity.SubVendors;
import com.garvizo.vendorzapp.activity.UserOrderDetails;
import com.garvizo.vendorzapp.activity.UserProfile;
import com.garvizo.vendorzapp.activity.ValidateUser;
import com.garvizo.vendorzapp.common.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-17: outlets (the app's vendor "1" made a multi-outlet parent) and the access code. */
@RunWith(RobolectricTestRunner.class)
public class OutletsTest extends ShopTestBase {

    /** Makes the app's vendor "1" a copy of the data's vendor `id`. */
    private void vendorAs(String id) {
        // Every test calls this before serve(), so the app is given the copy.
        data.getAsJsonObject("vendors").add("1", vendor(data, id).deepCopy());
    }

    /** Starts SplashScreen without the location permission, which it asks for; answers it. */
    private static void startAsked(boolean grant) {
        SplashScreen splash = open(SplashScreen.class);
        // The assertion checks that SplashScreen asked for coarse location first.
        assertEquals(ACCESS_COARSE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Taking the prompt off the queue keeps later getNextStartedActivity checks from seeing
        // it.
        shadowOf(app()).getNextStartedActivity(); // the system's permission prompt
        // The grant goes into the shadow app before the callback, so the activity finds the
        // permission granted when it checks.
        if (grant) shadowOf(app()).grantPermissions(ACCESS_COARSE_LOCATION);
        splash.onRequestPermissionsResult(10, new String[]{ACCESS_COARSE_LOCATION},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    /** A last known location 1.2 km from outlet 21 and 5.2 km from outlet 22. */
    private static void locate() {
        // Only GPS is enabled, with a last known fix and no location updates.
        LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static void tapOutlet(SubVendors outlets, int position) {
        GridView grid = outlets.findViewById(R.id.subvendor_gridview);
        // Uses the grid's laid-out child at position, then idle() so any dialog or started screen
        // is in place.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    private static String row(SubVendors outlets, int position) {
        // E.g. "[name, Nearest 1.2 km, away]" for the closest outlet, or just "[name]" without a
        // location.
        return texts(((GridView) outlets.findViewById(R.id.subvendor_gridview)).getChildAt(position)).toString();
    }

    private static SharedPreferences basket(String outlet) {
        return app().getSharedPreferences(outlet + "CART_ITEMS", 0);
    }

    private static void fillBasket(String outlet) {
        // A one-entry basket with quantity "5", so a pick can be seen clearing cartItemsString.
        basket(outlet).edit().putString("cartItemsString", "{\"x\":{\"item_qty\":\"5\"}}").commit();
    }

    private static void drawer(SubVendors outlets, int item) {
        ((NavigationView) outlets.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void outletsStartWithLocationPickFarOutletBrowseAndGoBack() {
        vendorAs("2");
        serve();
        locate();
        startAsked(true);
        SubVendors outlets = follow(SubVendors.class);
        // Only the closest outlet carries the "Nearest" label.
        assertEquals("[City Fresh MG Road, Nearest 1.2 km, away]", row(outlets, 0));
        assertEquals("[City Fresh Koramangala, 5.2 km, away]", row(outlets, 1));

        fillBasket("22");
        // Row 1 is outlet 22, which is not the nearest, so picking it asks first. Confirming
        // clears its basket and opens its catalogue.
        tapOutlet(outlets, 1);
        assertEquals("This outlet is not the nearest outlet. If you proceed to order, they may not deliver to your current location.",
                dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(basket("22").contains("cartItemsString"));
        LandingPage landing = follow(LandingPage.class);
        List<String> shown = texts(landing);
        // Bread without Tomato shows the catalogue belongs to the picked outlet.
        assertTrue(shown.toString(), shown.contains("Bread") && !shown.contains("Tomato"));
        click(landing, R.id.landing_page_increase);
        click(landing, R.id.landing_page_increase);
        click(landing, R.id.landing_page_decrease);
        // +, +, − leaves a quantity of 1.
        assertEquals("1", ((TextView) landing.findViewById(R.id.landing_page_item_qty)).getText().toString());

        landing.onBackPressed();
        idle();
        assertEquals("Going back Will clear your basket. Are you sure you want to go back?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        follow(SubVendors.class);
    }

    @Test
    public void grantedStartSendsTheKnownLocationAndWarnsAtMinDistanceNotBelow() {
        vendorAs("2");
        // A min_distance of 5.2 equals outlet 22's distance, so the warning still shows at exactly
        // that distance. Outlet 21 at 1.2 km opens straight away.
        vendor(data, "1").addProperty("min_distance", "5.2");
        serve();
        locate();
        launch();
        SubVendors outlets = follow(SubVendors.class);
        assertEquals("[City Fresh MG Road, Nearest 1.2 km, away]", row(outlets, 0));
        fillBasket("21");
        fillBasket("22");

        tapOutlet(outlets, 1);
        assertEquals("Continue", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Declining keeps the basket and starts nothing.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(basket("22").contains("cartItemsString"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The nearer outlet opens without a dialog but still clears its basket.
        tapOutlet(outlets, 0);
        assertFalse(basket("21").contains("cartItemsString"));
        assertEquals(LandingPage.class.getName(), nextIntent().getComponent().getClassName());
    }

    /** A pick whose catalogue or settings can't be had shows the error on the outlets and saves nothing. */
    @Test
    public void pickThatCannotLoadShowsTheErrorAndStays() {
        vendorAs("2");
        // With its first item's name removed, outlet 21's catalogue is expected not to load.
        vendor(data, "21").getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject()
                .remove("item_name");
        serve();
        launch();
        SubVendors outlets = follow(SubVendors.class);
        tapOutlet(outlets, 0);
        // No dialog stays up, the error text shows on the grid, and nothing is cached under
        // 21CAT_ITEMS.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertTrue(texts(outlets).contains(app().getString(R.string.exception_msg)));
        assertFalse(app().getSharedPreferences("21CAT_ITEMS", 0).contains("individualItemString"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // With the server down, the failure shows as a dialog instead, and 22INITIALIZE stays
        // unsaved.
        server.stop();
        tapOutlet(outlets, 1);
        assertEquals(app().getString(R.string.exception_msg), dialogMessage());
        assertFalse(app().getSharedPreferences("22INITIALIZE", 0).contains("buttonTextColor"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void grantedAtThePromptWithoutAFixStillStarts() {
        vendorAs("2");
        serve();
        startAsked(true);
        // Granted but with no fix set, rows carry no distance.
        assertEquals("[City Fresh MG Road]", row(follow(SubVendors.class), 0));
    }

    @Test
    public void locationDeniedShowsTheAlertThenOutletsWithoutDistance() {
        vendorAs("2");
        serve();
        startAsked(false);
        assertEquals("We need your location to search what's near you. Please go to settings and enable location.", dialogMessage());
        // Dismissing the alert still goes on to the outlets, without distances.
        press(DialogInterface.BUTTON_NEGATIVE);
        SubVendors outlets = follow(SubVendors.class);
        assertEquals("[City Fresh MG Road]", row(outlets, 0));
        assertEquals("[City Fresh Koramangala]", row(outlets, 1));
    }

    @Test
    public void outletsDrawer() {
        vendorAs("2");
        serve();
        launch();
        SubVendors outlets = follow(SubVendors.class);

        drawer(outlets, R.id.spread_the_word);
        assertEquals(Intent.ACTION_CHOOSER, nextIntent().getAction());
        drawer(outlets, R.id.about_us);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("About Us"));
        assertEquals("City Fresh outlets across Bengaluru.", dialogMessage());
        drawer(outlets, R.id.my_orders);
        assertEquals("No orders found.", dialogMessage());

        // Only name and email are saved, which is enough for the profile to open and for My Orders
        // to open the list.
        app().getSharedPreferences(Properties.USER_DATA, 0).edit().putString("name", "Asha").putString("email", "asha@example.com").commit();
        drawer(outlets, R.id.my_profile);
        assertTrue(texts(follow(UserProfile.class)).contains("Name: Asha"));
        drawer(outlets, R.id.my_orders);
        follow(UserOrderDetails.class);
        drawer(outlets, R.id.exit);
        assertEquals("Are you sure you want to exit?", dialogMessage());
        // Confirming exit finishes the outlet screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(outlets.isFinishing());
    }

    @Test
    public void restrictedVendorAsksTheCodeOnceThenStartsStraightThrough() {
        vendorAs("3");
        serve();
        launch();
        ValidateUser validate = follow(ValidateUser.class);
        ((EditText) validate.findViewById(R.id.access_code)).setText("4321");
        click(validate, R.id.validate_access_code);
        assertTrue(texts(follow(LandingPage.class)).contains("Olive Oil 1 l"));

        // The second launch goes straight to the landing page, so the accepted code persists
        // across launches.
        launch();
        follow(LandingPage.class);
    }

    @Test
    public void emptyOrWrongAccessCodeIsRefused() {
        vendorAs("3");
        serve();
        launch();
        ValidateUser validate = follow(ValidateUser.class);
        // An empty field is refused with a prompt, a wrong code with "Invalid access code.", and
        // neither starts a screen.
        click(validate, R.id.validate_access_code);
        assertTrue(texts(validate).contains("Please enter access code."));

        ((EditText) validate.findViewById(R.id.access_code)).setText("1111");
        click(validate, R.id.validate_access_code);
        assertTrue(texts(validate).contains("Invalid access code."));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
