/*
 * Robolectric tests that drive LandingPage rows, the item page and MyBasket, then check both what
 * the screens show and the basket stored in shared preferences. The @Before method writes vendor
 * 1's settings and a three-category catalogue into data before each test calls serve() and
 * launch(). Tests that change settings or items afterwards therefore call launch() again so the
 * app reads the change. The private helpers find a list row by the item name it shows, tap its
 * buttons, call idle() and read back quantities, price lines, the spinner's redeemable maximum and
 * the next started intent.
 */
package com.garvizo.vendorzapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.activity.ItemDescription;
import com.garvizo.vendorzapp.activity.LandingPage;
import com.garvizo.vendorzapp.activity.MyBasket;
import com.garvizo.vendorzapp.activity.UserDetails;
import com.garvizo.vendorzapp.common.Properties;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-9: the basket rules on LandingPage's rows, and the basket page (MyBasket). */
@RunWith(RobolectricTestRunner.class)
public class BasketTest extends ShopTestBase {

    /**
     * The refusal shown when a second pre-book category is added; Sweets (42) and Cakes (43) below
     * are both pre-book.
     */
    private static final String ONE_PRE_BOOK = "You can add products from only one pre-book category in one order.";

    /**
     * Kept so basketTakesTodaysPricesOffersAndStock can change these two items after the basket is
     * filled; the change reaches the catalogue because these same objects sit in the categories
     * array.
     */
    private JsonObject spinach, okra;

    /** Vendor 1's basket settings and catalogue for these tests: an ordinary category and two pre-book ones. */
    @Before
    public void catalogue() {
        // Key and value pairs. The amounts trace through the tests: an order under 100 needs
        // pick-up, 30 is charged below 500, points can be redeemed above 50, and at most 100 are
        // redeemed.
        String[] settings = {"min_order_amt", "100", "delivery_charge", "30", "free_delivery_min_amt", "500",
                "pickup_points_enabled", "1", "available_item_qty_enabled", "1",
                "loyalty_points_enabled", "1", "loyalty_redeem_threshold", "50", "max_redemption_allowed", "100"};
        // Steps by two, so settings[i] is a key and settings[i + 1] is its value; an odd-length
        // array would throw.
        for (int i = 0; i < settings.length; i += 2) setting("1", settings[i], settings[i + 1]);
        // Spinach costs 40 with no offer, minimum 0.5, step 0.25 and 2 in stock. Okra costs 60
        // with an offer of 50, minimum 2, step 0 and 3 in stock.
        spinach = item("411", "Spinach", "40", "0", "0.5", "0.25", "2");
        okra = item("412", "Okra", "60", "50", "2", "0", "3");
        JsonArray cats = new JsonArray();
        cats.add(category("41", "Greens", "0", spinach, okra));
        // Ladoo has an empty step and Barfi a step of 1; both are in pre-book category 42, so
        // either may join the other in one basket.
        cats.add(category("42", "Sweets", "1",
                item("421", "Ladoo", "300", "0", "1", "", "10"),
                item("422", "Barfi", "250", "0", "1", "1", "10")));
        cats.add(category("43", "Cakes", "1", item("431", "Plum Cake", "400", "0", "1", "1", "10")));
        vendor(data, "1").add("categories", cats);
    }

    @Test
    public void rowButtonsFillTheBasketFromTheList() {
        serve();
        launch();
        LandingPage landing = follow(LandingPage.class);
        // Tapping the total with an empty basket only shows a message, and no activity starts.
        click(landing, R.id.landing_total_text);
        assertTrue(texts(landing).contains("Your basket is empty. Please add some items."));
        assertNull(shadowOf(app()).getNextStartedActivity());

        plus(landing, "Spinach");
        plus(landing, "Okra");
        // The label counts distinct entries, not quantities: one Spinach and one Okra entry give
        // 2.
        assertEquals("Basket 2", text(landing, R.id.landing_total_text));
        JsonObject entry = cart().getAsJsonObject("411");
        // A first tap sets the minimum quantity, 0.5, not one step.
        assertEquals("0.5", entry.get("item_qty").getAsString());
        assertEquals("41", entry.get("cat_id").getAsString());
        // An ordinary category leaves unique_cat_id empty; a pre-book item carries its category id
        // there, as the pre-book test checks.
        assertEquals("", entry.get("unique_cat_id").getAsString());
        click(landing, R.id.landing_total_text);
        follow(MyBasket.class);
    }

    @Test
    public void quantityStartsAtMinimumMovesByStepAndStopsAtStock() {
        serve();
        launch();
        LandingPage landing = follow(LandingPage.class);
        // 0.5 is Spinach's minimum, and the next tap adds its step of 0.25.
        assertEquals("0.5", plus(landing, "Spinach"));
        assertEquals("0.75", plus(landing, "Spinach"));
        assertEquals("2", plus(landing, "Okra"));
        assertEquals("3", plus(landing, "Okra"));   // step "0" counts as 1
        assertEquals("3", plus(landing, "Okra"));   // 3 in stock
        assertTrue(texts(landing).contains("You have reached max limit available for this item."));
        assertEquals("3", cart().getAsJsonObject("412").get("item_qty").getAsString());
        assertEquals("2", minus(landing, "Okra"));
        assertEquals("0", minus(landing, "Okra"));  // from min_qty straight to 0
        assertFalse(cart().has("412"));
        // Only Spinach remains, so the count drops from 2 to 1.
        assertEquals("Basket 1", text(landing, R.id.landing_total_text));
    }

    @Test
    public void basketHoldsOnePreBookCategoryWhicheverScreenWroteIt() {
        serve();
        launch();
        LandingPage landing = follow(LandingPage.class);
        // Tab 1 is Sweets. The Ladoo entry goes in through the item page, so that page is held to
        // the same rule.
        page(landing, 1);
        row(landing, "Ladoo").findViewById(R.id.landing_page_item_name).performClick();
        ItemDescription description = follow(ItemDescription.class);
        click(description, R.id.item_description_increase);
        description.onBackPressed();
        landing = follow(LandingPage.class);
        // Tab 2 is Cakes, a different pre-book category, so the tap leaves the quantity at 0.
        page(landing, 2);
        assertEquals("0", plus(landing, "Plum Cake"));
        assertTrue(texts(landing).contains(ONE_PRE_BOOK));

        click(landing, R.id.landing_total_text);
        follow(MyBasket.class).onBackPressed();     // the basket page rewrites the stored entries
        landing = follow(LandingPage.class);
        page(landing, 2);
        assertEquals("0", plus(landing, "Plum Cake"));
        assertTrue(texts(landing).contains(ONE_PRE_BOOK));
        // Barfi shares Ladoo's category 42, so it is accepted at its minimum of 1.
        assertEquals("1", plus(landing, "Barfi"));
        // The Ladoo entry still names 42 after the basket page rewrote it, and the second refusal
        // depends on that.
        assertEquals("42", cart().getAsJsonObject("421").get("unique_cat_id").getAsString());
    }

    @Test
    public void basketPageListsLinesAndTotalsAndEditsRows() {
        MyBasket basket = basketWith("Spinach", "Okra");
        // Spinach has no offer, so the regular 40 applies: 0.5 x 40 = 20. Okra's offer of 50
        // replaces its 60: 2 x 50 = 100, for a total of 120.
        assertEquals("0.5 x 40 = 20", line(basket, "Spinach"));
        assertEquals("2 x 50 = 100", line(basket, "Okra"));
        assertEquals("Rs. 120", text(basket, R.id.mybasket_total_price));
        assertTrue(texts(basket).toString(), texts(basket).stream().anyMatch(t -> t.startsWith("Note: This is an order summary")));

        tap(basket, "Spinach", R.id.mybasket_increase);
        // One step of 0.25 up gives 0.75 x 40 = 30, which lifts the total to 130.
        assertEquals("0.75 x 40 = 30", line(basket, "Spinach"));
        assertEquals("Rs. 130", text(basket, R.id.mybasket_total_price));
        tap(basket, "Okra", R.id.mybasket_decrease);
        // Okra at its minimum of 2 drops to 0 and its row goes, leaving only Spinach's 30.
        assertNull(find(basket.getWindow().getDecorView(), "Okra"));
        assertEquals("Rs. 30", text(basket, R.id.mybasket_total_price));
        // 0.75 falls to the minimum of 0.5 and then to 0, which empties the basket and brings up
        // the dialog.
        tap(basket, "Spinach", R.id.mybasket_decrease);
        tap(basket, "Spinach", R.id.mybasket_decrease);
        assertEquals("Your basket is empty. Please add some items.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        follow(LandingPage.class);
    }

    @Test
    public void basketTakesTodaysPricesOffersAndStock() {
        // Okra is tapped twice, so it holds 3, its whole stock.
        basketWith("Spinach", "Okra", "Okra");
        spinach.addProperty("item_offer_price", "36");
        okra.addProperty("item_offer_price", "0");
        // An offer of 0 means the regular price applies, and the stock falls to 2, below the
        // stored 3.
        okra.addProperty("available_item_quantity", "2");
        launch();   // the app starts again and loads the changed catalogue; the basket stays
        click(follow(LandingPage.class), R.id.landing_total_text);
        MyBasket basket = follow(MyBasket.class);
        assertEquals("0.5 x 36 = 18", line(basket, "Spinach"));
        // Okra is cut back to the new stock of 2 at the regular 60, and Spinach takes the new
        // offer: 18 + 120 = 138.
        assertEquals("2 x 60 = 120", line(basket, "Okra"));
        assertEquals("Rs. 138", text(basket, R.id.mybasket_total_price));
    }

    @Test
    public void savedCustomerSeesLoyaltyPoints() {
        // 30 points is below the threshold of 50, so only the message shows and the points spinner
        // is hidden.
        customer(30);
        MyBasket basket = basketWith("Spinach", "Okra");
        assertEquals("You currently have 30 loyalty points in your account. You can redeem some or all of your loyalty points"
                + " once you collect more than 50 points.", text(basket, R.id.loyalty_points_msg));
        assertEquals(View.GONE, basket.findViewById(R.id.loyalty_points).getVisibility());

        // 70 passes the threshold; the basket page is opened again so the new points are read.
        customer(70);
        basket.onBackPressed();
        LandingPage landing = follow(LandingPage.class);
        click(landing, R.id.landing_total_text);
        basket = follow(MyBasket.class);
        assertTrue(text(basket, R.id.loyalty_points_msg).startsWith("You currently have 70 loyalty points"));
        // 70 is the least of the points (70), the maximum (100) and the order (120).
        assertEquals(70, redeemable(basket));

        server.stop();      // the points request fails: no points, and the error shows
        basket.onBackPressed();
        click(follow(LandingPage.class), R.id.landing_total_text);
        basket = follow(MyBasket.class);
        assertEquals(View.GONE, basket.findViewById(R.id.loyalty_points_msg).getVisibility());
        assertTrue(texts(basket).contains(app().getString(R.string.exception_msg)));
    }

    @Test
    public void redeemableIsTheLeastOfPointsMaximumAndOrder() {
        // With 120 points the maximum of 100 limits first; after that the order amount limits, as
        // it falls to 20 and rises to 30.
        customer(120);
        MyBasket basket = basketWith("Spinach", "Okra");
        assertEquals(100, redeemable(basket));      // order 120
        // Okra at its minimum of 2 leaves the basket, so the order is Spinach alone: 0.5 x 40 =
        // 20.
        tap(basket, "Okra", R.id.mybasket_decrease);
        assertEquals(20, redeemable(basket));       // order 20
        tap(basket, "Spinach", R.id.mybasket_increase);
        assertEquals(30, redeemable(basket));       // order 30
    }

    @Test
    public void belowMinimumOrderOnlyPickUpGoesOn() {
        // Spinach alone comes to 20, under the minimum of 100. With pick-up off, checkout stops
        // with a message.
        setting("1", "pickup_points_enabled", "0");
        MyBasket basket = basketWith("Spinach");
        click(basket, R.id.mybasket_checkout);
        assertTrue(texts(basket).contains("Minimum order amount is 100."));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // With pick-up on, the same order may go on after the dialog. launch() runs again so the
        // changed setting is read.
        setting("1", "pickup_points_enabled", "1");
        launch();
        click(follow(LandingPage.class), R.id.landing_total_text);
        click(follow(MyBasket.class), R.id.mybasket_checkout);
        assertTrue(dialogMessage().startsWith("Your order amount is below the minimum amount of Rs 100/-"));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent details = userDetails();
        // 20 is under 500, so the delivery charge is handed on; with no points chosen, no subTotal
        // is sent.
        assertEquals("30", details.getStringExtra("deliveryCharge"));
        assertFalse(details.hasExtra("subTotal"));
    }

    @Test
    public void chosenPointsAreConfirmedAndHandedOn() {
        customer(120);
        MyBasket basket = basketWith("Spinach");
        ((Spinner) basket.findViewById(R.id.loyalty_points)).setSelection(10);
        idle();
        click(basket, R.id.mybasket_checkout);
        press(DialogInterface.BUTTON_POSITIVE);   // ok, Pick-up
        // The sub-total is the order of 20 less the 10 points.
        assertEquals("You have chosen to redeem 10 loyalty points. Your order sub-total post this redemption, is Rs. 10", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent details = userDetails();
        // subTotal travels as a float and the points as a string.
        assertEquals(10f, details.getFloatExtra("subTotal", 0), 0);
        assertEquals("10", details.getStringExtra("points"));
        assertEquals("30", details.getStringExtra("deliveryCharge"));
    }

    @Test
    public void belowFreeDeliveryTheChargeIsAnnounced() {
        // The order is 120: above the minimum of 100, so there is no pick-up question, but below
        // 500, so the charge dialog appears.
        click(basketWith("Spinach", "Okra"), R.id.mybasket_checkout);
        assertEquals("Delivery charge of 30 will be added to your total if your order is below Rs 500", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent details = userDetails();
        assertEquals("30", details.getStringExtra("deliveryCharge"));
        assertFalse(details.hasExtra("subTotal"));
    }

    @Test
    public void fromFreeDeliveryCheckoutGoesStraightOn() {
        // Ladoo costs 300 and both taps add to it, so the order reaches the free-delivery 500.
        // Checkout then opens UserDetails with no dialog and no delivery charge.
        click(basketWith("Ladoo", "Ladoo"), R.id.mybasket_checkout);
        Intent details = userDetails();
        assertFalse(details.hasExtra("deliveryCharge"));
        assertFalse(details.hasExtra("subTotal"));
    }

    // ---- helpers ----

    private static JsonObject category(String id, String name, String preBook, JsonObject... items) {
        // The base object is parsed leniently, so single quotes are accepted; the category's own
        // fields and items are filled in afterwards.
        JsonObject c = JsonParser.parseString("{offer_title:'',category_note:'',pieces_per_unit_enabled:'0',items:[]}").getAsJsonObject();
        c.addProperty("category_id", id);
        c.addProperty("category_name", name);
        c.addProperty("pre_book", preBook);
        for (JsonObject i : items) c.getAsJsonArray("items").add(i);
        return c;
    }

    /**
     * Each argument fills one field in order; an empty string leaves that field empty, as Ladoo's
     * step is.
     */
    private static JsonObject item(String id, String name, String reg, String offer, String minQty, String step, String stock) {
        return JsonParser.parseString(String.format("{item_id:'%s',item_name:'%s',item_description:'Fresh.',item_reg_price:'%s',"
                + "item_offer_price:'%s',item_unit:'kg',item_purchase_unit:'kg',min_qty:'%s',step_increment:'%s',item_img_url:'',"
                + "pieces_per_unit:'0',veg_non_veg_status:'1',available_item_quantity:'%s',images:[]}",
                id, name, reg, offer, minQty, step, stock)).getAsJsonObject();
    }

    /** A saved customer (as UserDetails saves one) who has these loyalty points at vendor 1. */
    private void customer(int points) {
        JsonObject all = new JsonObject();
        // The points are keyed by the same e-mail that is saved to preferences below.
        all.addProperty("meera@example.com", points);
        vendor(data, "1").add("loyalty_points", all);
        // commit() writes synchronously, so the next screen that reads USER_DATA already sees the
        // customer.
        app().getSharedPreferences(Properties.USER_DATA, 0).edit().putString("name", "Meera")
                .putString("mobile", "9876543210").putString("email", "meera@example.com").commit();
    }

    /** Starts the app, taps + on each named row (first tab) and opens the basket page. */
    private MyBasket basketWith(String... names) {
        serve();
        launch();
        LandingPage landing = follow(LandingPage.class);
        for (String name : names) plus(landing, name);
        click(landing, R.id.landing_total_text);
        return follow(MyBasket.class);
    }

    /** The stored basket of vendor 1. */
    private static JsonObject cart() {
        // A missing basket reads as "{}", so an empty basket parses to an empty object instead of
        // failing.
        return JsonParser.parseString(app().getSharedPreferences("1CART_ITEMS", 0).getString("cartItemsString", "{}")).getAsJsonObject();
    }

    private static Intent userDetails() {
        Intent intent = nextIntent();
        // Fails unless the next started activity is UserDetails; the intent is returned so its
        // extras can be checked.
        assertEquals(UserDetails.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void page(LandingPage landing, int index) {
        ((ViewPager) landing.findViewById(R.id.viewpager)).setCurrentItem(index);
        // idle() lets the page change settle so the new tab's rows can be found.
        idle();
    }

    /** The highest number of points the basket page lets the customer redeem. */
    private static int redeemable(MyBasket basket) {
        Spinner spinner = basket.findViewById(R.id.loyalty_points);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The last adapter entry is taken as the highest, so this relies on the choices being
        // listed in ascending order.
        return (Integer) spinner.getAdapter().getItem(spinner.getAdapter().getCount() - 1);
    }

    /** A basket row's "qty x price = total" line. */
    private static String line(MyBasket basket, String name) {
        View row = row(basket, name);
        // All three text fields are read inside one row, so the line cannot mix two items.
        return text(row, R.id.mybasket_qty) + " x " + text(row, R.id.mybasket_price) + " = " + text(row, R.id.mybasket_total);
    }

    /** The list row (LandingPage or MyBasket) that shows this item name. */
    private static View row(Activity a, String name) {
        View v = find(a.getWindow().getDecorView(), name);
        assertTrue("no row for " + name, v != null);
        // Climbs from the matching text to the view whose parent is the list, giving the whole row
        // so button lookups stay inside it. RecyclerView covers LandingPage and ListView the
        // basket page.
        while (!(v.getParent() instanceof RecyclerView || v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View find(View root, String text) {
        // Depth-first: the first TextView whose whole text equals the name wins, and null means no
        // view shows it.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps + on the item's LandingPage row and gives the quantity it then shows. */
    private static String plus(LandingPage landing, String name) {
        // tap() has already called idle(), so the quantity read reflects the click.
        return text(tap(landing, name, R.id.landing_page_increase), R.id.landing_page_item_qty);
    }

    private static String minus(LandingPage landing, String name) {
        return text(tap(landing, name, R.id.landing_page_decrease), R.id.landing_page_item_qty);
    }

    /** Taps a button on the item's row and gives the row. */
    private static View tap(Activity a, String name, int button) {
        View row = row(a, name);
        // performClick runs the row's listener directly, and idle() then lets what it set off
        // finish before the row is read.
        row.findViewById(button).performClick();
        idle();
        return row;
    }
}
