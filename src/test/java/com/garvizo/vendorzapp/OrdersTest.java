/*
 * Robolectric tests for the customer's screens after ordering: the order list, the order-received
 * confirmation, one order's items and the profile. Orders are placed by posting JSON straight to
 * Properties.SERVER_URL, shaped as the app's checkout screens send it. The tests then relaunch,
 * open the list from the landing page's drawer and compare each row's visible text with exact
 * strings. The drawer opens the list only once a profile is saved, so openMyOrders saves one
 * first. Rows are read by flattening visible TextViews in layout order, with the varying timestamp
 * line removed.
 */
package com.garvizo.vendorzapp;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garvizo.vendorzapp.activity.LandingPage;
import com.garvizo.vendorzapp.activity.OrderItems;
import com.garvizo.vendorzapp.activity.UserOrderDetails;
import com.garvizo.vendorzapp.activity.UserProfile;
import com.garvizo.vendorzapp.common.Properties;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-15: my orders, order received, order items, my profile (orders placed through the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends ShopTestBase {

    /**
     * Tomorrow's date in yyyy-MM-dd form (LocalDate.toString). It is sent as delivery_date and
     * expected back in both time lines of a delivery row.
     */
    private static final String SLOT_DATE = LocalDate.now().plusDays(1).toString();

    @Test
    public void myOrdersListsEachOrderWithTheLinesItHas() throws Exception {
        serve();
        String delivery = placeDeliveryOrder("Ring twice");
        String pickup = placePaidPickupOrder();
        // An empty instruction string gives no "Specific Instruction" line. Cancelling this third
        // order on the server gives its row a status and reason instead of the received button.
        String cancelled = placeDeliveryOrder("");
        server.cancel(cancelled, "Out of stock");
        UserOrderDetails list = openMyOrders();

        // Rows come newest first: the cancelled order placed last is row 0, the paid pickup is row
        // 1 and the first delivery is row 2.
        assertEquals(3, list(list).getAdapter().getCount());
        String address = "Address: 4 Lake View, Whitefield, Bengaluru";
        // Label wording and the double space before the slot range are matched character for
        // character, as the rows show them.
        String expected = "Excepted Delivery Time: " + SLOT_DATE + " 09:00 - 12:00";
        String slot = "Requested time slot: " + SLOT_DATE + "  09:00 - 12:00";
        // The cancelled row ends with the reason and has no "Order Received" line.
        assertEquals(Arrays.asList(cancelled, "Cancelled", "Rs. 326", "Outlet: Green Basket", "Order Type: Delivery",
                address, expected, slot, "Payment Mode : Cash on Delivery", "Cancellation Reason: Out of stock"),
                orderLines(list, 0));
        // The server generates the transaction id, so index 7 is checked only for its form and the
        // lines on either side are compared exactly.
        List<String> online = orderLines(list, 1);
        assertEquals(Arrays.asList(pickup, "Confirmed", "Rs. 216", "Outlet: Green Basket", "Order Type: Pickup",
                "Pickup Point: Main Store, 12 MG Road", "Payment Mode : Online Payment"), online.subList(0, 7));
        assertTrue(online.get(7), online.get(7).matches("Transaction id : TXN\\w+"));
        assertEquals(Arrays.asList("Order Received"), online.subList(8, online.size()));
        assertEquals(Arrays.asList(delivery, "Confirmed", "Rs. 326", "Outlet: Green Basket", "Order Type: Delivery",
                address, expected, slot, "Payment Mode : Cash on Delivery", "Specific Instruction: Ring twice",
                "Order Received"), orderLines(list, 2));
    }

    @Test
    public void orderReceivedAsksSendsAndTheReloadedListHasNoButtonAndGoesBackToLandingPage() throws Exception {
        serve();
        placePaidPickupOrder();
        String code = placeDeliveryOrder("");
        // Row 0 is this delivery order, because it was placed after the pickup.
        row(openMyOrders(), 0).findViewById(R.id.confirm_button).performClick();
        assertEquals("Are you sure you have received order?", dialogMessage());
        // The first positive press answers the question. A second dialog then names the order
        // code, and its positive press reloads the list.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogMessage(), dialogMessage().contains(code));
        press(DialogInterface.BUTTON_POSITIVE);

        UserOrderDetails reloaded = follow(UserOrderDetails.class);
        // Only the confirmed order loses its button line; the older pickup row keeps it.
        assertEquals(Arrays.asList(code, "Received"), orderLines(reloaded, 0).subList(0, 2));
        assertFalse(orderLines(reloaded, 0).contains("Order Received"));
        assertTrue(orderLines(reloaded, 1).contains("Order Received"));
        reloaded.onBackPressed();
        follow(LandingPage.class);
    }

    @Test
    public void withTheServerGoneOrderReceivedAndTheListShowTheErrorOnly() throws Exception {
        serve();
        placeDeliveryOrder("");
        UserOrderDetails list = openMyOrders();
        // The server stops after the list has loaded, so the rows are shown but the confirm
        // request fails.
        server.stop();
        row(list, 0).findViewById(R.id.confirm_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // No dialog stays up and no screen starts; the error string appears on the list screen
        // instead.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(list).contains(app().getString(R.string.exception_msg)));
        assertNull(shadowOf(app()).getNextStartedActivity());

        list.onBackPressed();
        UserOrderDetails again = drawer(follow(LandingPage.class), R.id.my_orders, UserOrderDetails.class);
        // Reopening with the server down leaves the ListView without an adapter and shows only the
        // error text.
        assertNull(list(again).getAdapter());
        assertTrue(texts(again).contains(app().getString(R.string.exception_msg)));
    }

    @Test
    public void tappedOrderShowsItsItemsByPriceCaseAndBackReturnsToTheList() throws Exception {
        // Two catalogue items are added to the first category of vendor "1" before serving: one
        // with regular price "0" and one with an empty regular price. Both are copied from the
        // second fruit, so their other fields match it.
        JsonArray fruits = vendor(data, "1").getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("items");
        JsonObject bag = fruits.get(1).getAsJsonObject().deepCopy();
        bag.addProperty("item_id", "104");
        bag.addProperty("item_name", "Carry Bag");
        bag.addProperty("item_reg_price", "0");
        bag.addProperty("item_unit", "piece");
        fruits.add(bag);
        JsonObject wrap = bag.deepCopy();
        wrap.addProperty("item_id", "105");
        wrap.addProperty("item_name", "Gift Wrap");
        wrap.addProperty("item_reg_price", "");
        fruits.add(wrap);
        serve();
        // Each item is (id, qty, reg, offer, total). For 101, 2 × offer 108 = 216 against regular
        // 120. Item 102 has offer 0 and total 40. The two added items total 0.
        String code = placeDeliveryOrder("", item("101", "2", "120", "108", "216"), item("102", "1", "40", "0", "40"),
                item("104", "1", "0", "0", "0"), item("105", "1", "", "0", "0"));
        placePaidPickupOrder();
        UserOrderDetails list = openMyOrders();
        // This order is row 1, since the pickup placed after it is row 0.
        list(list).performItemClick(row(list, 1), 1, 1);
        OrderItems items = follow(OrderItems.class);

        ListView itemList = items.findViewById(R.id.order_items_list);
        // Four item rows plus a trailing note row make five.
        assertEquals(5, itemList.getAdapter().getCount());
        View apple = itemList.getAdapter().getView(0, null, itemList);
        // With an offer, the regular price is struck through before the offer. Banana's offer of 0
        // leaves that field empty and shows 40. The "Qty 2" and "Qty: 1" forms are matched
        // exactly.
        assertEquals(Arrays.asList("Apple", "Rs.", "120", "108", " / kg", "Qty 2", "Rs. 216.0"), lines(apple));
        TextView struck = apple.findViewById(R.id.order_item_reg_price);
        assertTrue((struck.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(Arrays.asList("Banana", "Rs.", "", "40", " / dozen", "Qty: 1", "Rs. 40.0"),
                lines(itemList.getAdapter().getView(1, null, itemList)));
        // Zero-priced items show only their name and 0.
        assertEquals(Arrays.asList("Carry Bag", "0"), lines(itemList.getAdapter().getView(2, null, itemList)));
        assertEquals(Arrays.asList("Gift Wrap", "0"), lines(itemList.getAdapter().getView(3, null, itemList)));
        List<String> note = lines(itemList.getAdapter().getView(4, null, itemList));
        assertEquals(1, note.size());
        assertTrue(note.get(0), note.get(0).startsWith("Note: This is an order summary and NOT an invoice."));
        // Scrolling hands a row's view on to another row.
        List<String> appleLines = lines(apple);
        // Reusing the note's or a zero-priced row's view for the apple row must still give the
        // full apple lines. Reusing the apple view for the note must give only the note, so
        // neither layout leaks into the other.
        assertEquals(appleLines, lines(itemList.getAdapter().getView(0, itemList.getAdapter().getView(4, null, itemList), itemList)));
        assertEquals(appleLines, lines(itemList.getAdapter().getView(0, itemList.getAdapter().getView(2, null, itemList), itemList)));
        assertEquals(note, lines(itemList.getAdapter().getView(4, itemList.getAdapter().getView(0, null, itemList), itemList)));

        items.onBackPressed();
        UserOrderDetails back = follow(UserOrderDetails.class);
        // Back returns to the list with the same order still in row 1.
        assertEquals(code, lines(row(back, 1)).get(0));
        back.onBackPressed();
        follow(LandingPage.class);
    }

    @Test
    public void myProfileShowsTheSavedDataAndBackReturnsToLandingPage() {
        saveProfile();
        serve();
        launch();
        UserProfile profile = drawer(follow(LandingPage.class), R.id.my_profile, UserProfile.class);
        List<String> shown = texts(profile);
        // containsAll rather than equality, since the screen may show other text as well.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Name: Asha", "Mobile: 9876543210",
                "Email: asha@example.com", "City: Bengaluru", "Area: Whitefield", "Address: 4 Lake View")));
        profile.onBackPressed();
        follow(LandingPage.class);
    }

    @Test
    public void withoutASavedProfileTheDrawerShowsDialogsInstead() {
        serve();
        launch();
        LandingPage landing = follow(LandingPage.class);
        select(landing, R.id.my_orders);
        // With no profile saved, both drawer items answer with a dialog and start no screen.
        assertEquals("No orders found.", dialogMessage());
        select(landing, R.id.my_profile);
        assertTrue(dialogMessage().startsWith("Hey!!! It seems you don't have a profile yet."));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // ---- helpers ----

    /** The profile UserDetails saves with a delivery order. */
    private static void saveProfile() {
        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so screens opened right after
        // read these values.
        app().getSharedPreferences(Properties.USER_DATA, 0).edit().putString("name", "Asha")
                .putString("mobile", "9876543210").putString("email", "asha@example.com").putString("city", "Bengaluru")
                .putString("area", "Whitefield").putString("address", "4 Lake View").commit();
    }

    private UserOrderDetails openMyOrders() {
        // The profile is saved before launch() so the drawer will open the list rather than the
        // no-orders dialog.
        saveProfile();
        launch();
        return drawer(follow(LandingPage.class), R.id.my_orders, UserOrderDetails.class);
    }

    /**
     * Opens the drawer without animation, then fires the menu item as if tapped. idle() then runs
     * pending work so the resulting dialog or started screen is in place.
     */
    private static void select(LandingPage landing, int item) {
        ((DrawerLayout) landing.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ((NavigationView) landing.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * select() and then follow() the screen of class cls that the item started.
     */
    private static <T extends android.app.Activity> T drawer(LandingPage landing, int item, Class<T> cls) {
        select(landing, item);
        return follow(cls);
    }

    private static ListView list(UserOrderDetails screen) {
        return screen.findViewById(R.id.orders_list);
    }

    /**
     * Gets a fresh view (no convertView) from the adapter, so it reflects the adapter's data
     * rather than what is laid out on screen.
     */
    private static View row(UserOrderDetails screen, int position) {
        ListView list = list(screen);
        return list.getAdapter().getView(position, null, list);
    }

    /** An order row's shown lines without its date (checked for form). */
    private static List<String> orderLines(UserOrderDetails screen, int position) {
        List<String> shown = lines(row(screen, position));
        assertTrue(shown.get(1), shown.remove(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        return shown;
    }

    /** The texts of a list row's views that are not hidden, in layout order. */
    private static List<String> lines(View v) {
        // Depth-first. A view that is INVISIBLE or GONE is skipped with its whole subtree.
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(lines(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** An order_items element as the app sends it. */
    private static JsonObject item(String id, String qty, String reg, String offer, String total) {
        // Every value is a string. order() parses item_total_price with Float.parseFloat, so an
        // empty total would throw there.
        JsonObject o = new JsonObject();
        o.addProperty("item_id", id);
        o.addProperty("item_qty", qty);
        o.addProperty("item_reg_price", reg);
        o.addProperty("item_offer_price", offer);
        o.addProperty("item_total_price", total);
        return o;
    }

    /** Cash on delivery to Whitefield in the first slot, as UserDetails sends it; returns the order code. */
    private String placeDeliveryOrder(String instructions, JsonObject... items) throws Exception {
        // With no items given, it uses 101 (2 × 108 = 216) and 102 (40), making total_amt 256.0.
        JsonObject req = order("saveOrderDetails", items.length > 0 ? items
                : new JsonObject[]{item("101", "2", "120", "108", "216"), item("102", "1", "40", "0", "40")});
        req.addProperty("customer_city", "Bengaluru");
        req.addProperty("customer_area_id", "2");
        req.addProperty("customer_address", "4 Lake View, Whitefield");
        req.addProperty("delivery_option_type", "delivery");
        req.addProperty("special_instructions", instructions);
        req.addProperty("delivery_date", SLOT_DATE);
        // Slot id "1" is the one the rows show as 09:00 - 12:00.
        req.addProperty("id_delivery_timeslot", "1");
        return post(req).get("order_code").getAsString();
    }

    /** Online payment, picked up at the main store, as PickupPoints sends it, then paid; returns the order code. */
    private String placePaidPickupOrder() throws Exception {
        // The reply's session_id is handed to server.markPaid. The row then shows online payment
        // with a transaction id.
        JsonObject req = order("pgCheckOrderDetails", new JsonObject[]{item("101", "2", "120", "108", "216")});
        req.addProperty("customer_city", "");
        req.addProperty("customer_address", "");
        req.addProperty("delivery_option_type", "pickup");
        req.addProperty("pickup_point", "1");
        req.addProperty("special_instructions", "");
        JsonObject r = post(req);
        server.markPaid(r.get("session_id").getAsString());
        return r.get("order_code").getAsString();
    }

    /**
     * Fields shared by both order kinds. total_amt is the float sum of the item_total_price
     * strings, e.g. 216 + 40 = 256.0. It stays 0 when items is empty.
     */
    private static JsonObject order(String action, JsonObject[] items) {
        JsonObject req = new JsonObject();
        req.addProperty("action", action);
        req.addProperty("vendor_id", Properties.VENDOR_ID);
        req.addProperty("app_version", "1.0");
        req.addProperty("customer_name", "Asha");
        req.addProperty("customer_phone", "9876543210");
        req.addProperty("customer_email", "asha@example.com");
        JsonArray list = new JsonArray();
        float total = 0;
        for (JsonObject i : items) {
            list.add(i);
            total += Float.parseFloat(i.get("item_total_price").getAsString());
        }
        req.add("order_items", list);
        req.addProperty("total_amt", total);
        return req;
    }

    /** Posts a request the way the app does (raw JSON under a form content type); returns "response". */
    private static JsonObject post(JsonObject req) throws Exception {
        // Posts the raw JSON body under a form content type. Scanner with the \A delimiter returns
        // the whole reply as one token, which then fails on an empty body.
        HttpURLConnection c = (HttpURLConnection) new URL(Properties.SERVER_URL).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setDoOutput(true);
        // Closing the output stream ends the request body before the reply is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(req.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JsonObject r = JsonParser.parseString(s.next()).getAsJsonObject().getAsJsonObject("response");
            // The test fails unless status_code is 0; the message carries the whole response.
            assertEquals(r.toString(), 0, r.get("status_code").getAsInt());
            return r;
        }
    }
}
