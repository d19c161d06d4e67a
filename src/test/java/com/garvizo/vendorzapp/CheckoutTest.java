/*
 * Robolectric tests that drive checkout screen by screen: items are added on LandingPage, MyBasket
 * checks out to UserDetails, and the order then goes through OTP, PickupPoints or PaymentGateway
 * depending on delivery mode, code verification and payment choice. Each test starts the local
 * server with serve() from the shared base, sometimes after editing vendor settings or catalogue
 * data, then asserts on dialog messages, snackbars, intent extras and the cart saved in shared
 * preferences. The private helpers find views by id across the whole window tree, answer dialogs,
 * and read the server's stored orders over HTTP. Each step assumes the previous screen's dialog or
 * activity has settled before the next one starts.
 */
package com.garvizo.vendorzapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.activity.LandingPage;
import com.garvizo.vendorzapp.activity.MyBasket;
import com.garvizo.vendorzapp.activity.OTP;
import com.garvizo.vendorzapp.activity.PaymentGateway;
import com.garvizo.vendorzapp.activity.PickupPoints;
import com.garvizo.vendorzapp.activity.UserDetails;
import com.garvizo.vendorzapp.common.Properties;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10-13: checkout from the basket: customer details, one-time code, pick-up point, online payment. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends ShopTestBase {

    /**
     * Ten-digit number used as the customer's mobile everywhere; it is also the key the server's
     * otpFor uses to hand back the code to type.
     */
    private static final String MOBILE = "9876543210";

    /** Job 10: delivery with an area surcharge and a time slot; confirming an unverified number leads to OTP with the order. */
    @Test
    public void customerDetailsTakeADeliveryToTheOneTimeCodeAndAreSaved() {
        serve();
        // Two Apples and a Banana give the 148 subtotal asserted below; one of each costs 94 in
        // the pick-up test, which puts Apple at 54 and Banana at 40.
        UserDetails details = checkout("Apple", "Apple", "Banana");
        assertEquals("Next", text(details, R.id.userdetails_placeorder));
        // Switches delivery, pick-up, delivery before filling anything, so every check below holds
        // after the form has left delivery and come back.
        click(details, R.id.delivery);
        click(details, R.id.pickup);
        click(details, R.id.delivery);
        assertEquals(Arrays.asList("Select city", "Bengaluru", "Mysuru"), items(details, R.id.userdetails_city));
        select(details, R.id.userdetails_city, "Bengaluru");
        // The area spinner is only filled once a city is chosen, so the city must be selected
        // first.
        select(details, R.id.userdetails_area, "Whitefield");
        assertTrue(texts(details).contains("Additional delivery charge of Rs. 40 applicable for Whitefield"));
        assertEquals(2, ((Spinner) details.findViewById(R.id.userdetails_date)).getCount());
        // Captured now so it can be compared with the delivery_date extra the OTP screen receives.
        String date = ((Spinner) details.findViewById(R.id.userdetails_date)).getSelectedItem().toString();
        select(details, R.id.userdetails_time, "16:00 - 19:00");
        fill(details, "Asha", MOBILE, "asha@example.com", "4 Lake Road");

        click(details, R.id.userdetails_placeorder);
        // The total is 148 + 30 base delivery + 40 Whitefield surcharge = 218, and it is printed
        // with a decimal.
        assertEquals("Subtotal = Rs. 148\n\nDelivery Charge = Rs. 30\nAdditional delivery charge for Whitefield = Rs. 40"
                + "\n\nTotal amount to be paid = Rs. 218.0", dialogMessage());
        // The first positive answer accepts the total and the second accepts the code notice; only
        // then does OTP open.
        press(BUTTON_POSITIVE);
        assertEquals("A one-time code has been sent to " + MOBILE + ".", dialogMessage());
        press(BUTTON_POSITIVE);
        OTP otp = follow(OTP.class);
        Intent order = otp.getIntent();
        // Both the area id and the timeslot id are the ids the served data gives Whitefield and
        // the 16:00 - 19:00 slot.
        assertEquals("2", order.getStringExtra("customer_area_id"));
        // The street address is sent with the area name appended.
        assertEquals("4 Lake Road, Whitefield", order.getStringExtra("customer_address"));
        assertEquals(date, order.getStringExtra("delivery_date"));
        assertEquals("2", order.getStringExtra("id_delivery_timeslot"));
        assertEquals("saveOrderDetails", order.getStringExtra("action"));
        // total_amt carries the 148 subtotal, not the 218 shown in the dialog.
        assertEquals(148f, order.getFloatExtra("total_amt", 0), 0.001);

        // The saved profile fills the form on the way back.
        otp.onBackPressed();
        // Leaving OTP returns to a fresh UserDetails, which must now be filled from the profile
        // saved on the way out.
        details = follow(UserDetails.class);
        // Delivery is chosen again before the restored city and area are read.
        click(details, R.id.delivery);
        assertEquals("Asha", text(details, R.id.userdetails_username));
        assertEquals(MOBILE, text(details, R.id.userdetails_mobile));
        assertEquals("asha@example.com", text(details, R.id.userdetails_email));
        assertEquals("4 Lake Road", text(details, R.id.userdetails_address));
        assertEquals("Bengaluru", ((Spinner) details.findViewById(R.id.userdetails_city)).getSelectedItem());
        assertEquals("Whitefield", ((Spinner) details.findViewById(R.id.userdetails_area)).getSelectedItem());
    }

    /** Job 11: the code is checked, the order is placed, and the verified number skips the code next time. */
    @Test
    public void oneTimeCodePlacesTheOrderAndAVerifiedNumberSkipsIt() throws IOException {
        serve();
        UserDetails details = deliveryForm("Apple", "Apple", "Banana");
        ((EditText) details.findViewById(R.id.userdetails_specific)).setText("Ring twice");
        click(details, R.id.userdetails_placeorder);
        // Indiranagar has no surcharge, so the total is 148 + 30 = 178.
        assertEquals("Subtotal = Rs. 148\n\nDelivery Charge = Rs. 30\n\nTotal amount to be paid = Rs. 178.0", dialogMessage());
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        OTP otp = follow(OTP.class);
        // An empty code and a wrong code each stay on OTP with their own snackbar; only the
        // server's real code goes through.
        type(otp, "");
        assertEquals("Please enter otp.", snackbar(otp));
        type(otp, "0");
        assertEquals("Invalid one-time code.", snackbar(otp));
        type(otp, server.otpFor(MOBILE));
        assertEquals("Thank you! Your order ORD1001 has been placed.", dialogMessage());
        // Placing the order clears the saved cart to an empty string.
        assertEquals("", cart());
        assertEquals("Ring twice", lastOrder("asha@example.com").get("special_instructions").getAsString());
        press(BUTTON_NEGATIVE);

        LandingPage landing = follow(LandingPage.class);
        // A second order of the same 148 subtotal, in a different item order, from the landing
        // page the first order returned to.
        details = checkout(landing, "Banana", "Banana", "Apple", "Apple");
        deliverTo(details, "Indiranagar");
        click(details, R.id.userdetails_placeorder);
        // One positive answer places the order directly, with no code message, because the number
        // was verified by the first order.
        press(BUTTON_POSITIVE);
        assertEquals("Thank you! Your order ORD1002 has been placed.", dialogMessage());
        assertEquals("", cart());
    }

    /** Job 12: pick-up goes through PickupPoints, where a chosen point places the order (here online: on to the payment page). */
    @Test
    public void pickUpPlacesTheOrderAtTheChosenPoint() throws IOException {
        serve();
        UserDetails details = checkout("Apple", "Banana");
        // Delivery is disabled for this two-item basket, so pick-up is the only way.
        assertFalse(details.findViewById(R.id.delivery).isEnabled());
        // The address may stay empty for pick-up.
        fill(details, "Asha", MOBILE, "asha@example.com", "");
        ((EditText) details.findViewById(R.id.userdetails_specific)).setText("Café door");
        click(details, R.id.online);
        click(details, R.id.userdetails_placeorder);
        // Pick-up shows no delivery lines: 54 + 40 = 94.
        assertEquals("Total amount to be paid = Rs. 94.0", dialogMessage());
        confirmWithCode();
        PickupPoints points = follow(PickupPoints.class);
        assertTrue(texts(points).containsAll(Arrays.asList("Main Store, 12 MG Road", "Indiranagar Kiosk")));
        choosePoint(points, "Indiranagar Kiosk");
        PaymentGateway payment = follow(PaymentGateway.class);
        assertPaysOnline(payment);
        // The order is already stored before any payment has been made.
        JsonObject order = lastOrder("asha@example.com");
        assertEquals("Indiranagar Kiosk", order.get("pickup_point_name").getAsString());
        assertEquals("Café door", order.get("special_instructions").getAsString());

        // With the server stopped, the check that back triggers cannot reach it, so the generic
        // error is shown instead of a paid or unpaid answer.
        server.stop();      // the payment check fails: its error, with Try Again
        payment.onBackPressed();
        idle();
        assertEquals(app().getString(R.string.exception_msg), dialogMessage());
        assertEquals("Try Again", dialog().getButton(BUTTON_POSITIVE).getText().toString());
    }

    /** A pick-up order that never reaches the server leaves the basket as it was. */
    @Test
    public void pickUpWithTheServerGoneKeepsTheBasket() {
        serve();
        PickupPoints points = cashPickUpPoints();
        // The cart is saved before the server stops so it can be compared after the failed order.
        String basket = cart();
        server.stop();
        choosePoint(points, "Indiranagar Kiosk");
        // Guards against an empty cart, which would make the equality below pass trivially.
        assertFalse(basket.isEmpty());
        assertEquals(basket, cart());
    }

    /** Job 13: back on the payment page asks the server; unpaid offers Try Again, paid clears the basket. */
    @Test
    public void onlinePaymentUnpaidOffersTryAgainAndPaidClearsTheBasket() {
        serve();
        UserDetails details = deliveryForm("Apple", "Apple", "Banana");
        click(details, R.id.online);
        click(details, R.id.userdetails_placeorder);
        confirmWithCode();
        PaymentGateway payment = follow(PaymentGateway.class);
        assertPaysOnline(payment);

        // Back on the payment page asks the server about the session; nothing has been paid yet.
        payment.onBackPressed();
        idle();
        assertEquals("Payment not received.", dialogMessage());
        // Try Again reopens UserDetails and passes the base delivery charge back as a string
        // extra.
        press(BUTTON_POSITIVE);
        details = follow(UserDetails.class);
        assertEquals("30", details.getIntent().getStringExtra("deliveryCharge"));
        deliverTo(details, "Indiranagar");
        click(details, R.id.online);
        click(details, R.id.userdetails_placeorder);
        assertTrue(dialogMessage().contains("Delivery Charge = Rs. 30"));
        // One positive is enough here because the number was verified on the first attempt.
        press(BUTTON_POSITIVE);
        payment = follow(PaymentGateway.class);
        // Marks this second session as paid on the server, so the next back press finds it paid.
        server.markPaid(payment.getIntent().getStringExtra("sessionId"));
        payment.onBackPressed();
        idle();
        // The second order is the confirmed one, and the cart is emptied only then.
        assertEquals("Payment received. Your order ORD1002 is confirmed.", dialogMessage());
        assertEquals("", cart());
    }

    /** The form follows the vendor's settings and names the first wrong field, on either way, without saving. */
    @Test
    public void detailsFormFollowsTheSettingsAndNamesTheFirstWrongField() {
        // These vendor settings are written before serve() so the app sees them when it starts.
        setting("1", "pickup_points_enabled", "0");
        setting("1", "payment_gateway", "0");
        setting("1", "timeslot_enabled", "0");
        serve();
        UserDetails details = checkout("Apple", "Apple", "Banana");
        // With these settings the button reads Confirm instead of Next, and time slots and online
        // payment are hidden.
        assertEquals("Confirm", text(details, R.id.userdetails_placeorder));
        assertTrue(details.findViewById(R.id.city_area_card).isShown());
        assertFalse(details.findViewById(R.id.time_slots_card).isShown());
        assertFalse(details.findViewById(R.id.online).isShown());

        // The checks run in a fixed order: all fields empty, then name, city, mobile validity,
        // mobile length, email; each step fixes the field before and breaks the next.
        assertEquals("Fields marked with * are mandatory.", confirm(details));
        fill(details, "", MOBILE, "asha@example.com", "4 Lake Road");
        assertEquals("Please enter name.", confirm(details));
        fill(details, "Asha", MOBILE, "asha@example.com", "4 Lake Road");
        assertEquals("Please select city.", confirm(details));
        select(details, R.id.userdetails_city, "Bengaluru");
        select(details, R.id.userdetails_area, "Indiranagar");
        // This number has ten digits but still fails the validity check, unlike the five-digit one
        // that follows.
        fill(details, "Asha", "1234567890", "asha@example.com", "4 Lake Road");
        assertEquals("Please enter valid mobile number.", confirm(details));
        fill(details, "Asha", "98765", "asha@example.com", "4 Lake Road");
        assertEquals("Please enter valid 10 digit number.", confirm(details));
        fill(details, "Asha", MOBILE, "asha@example", "4 Lake Road");
        assertEquals("Please enter valid email address.", confirm(details));
        // On pick-up the name is still required.
        click(details, R.id.pickup);
        fill(details, "", MOBILE, "asha@example.com", "");
        assertEquals("Please enter name.", confirm(details));
        // None of the failed attempts saved the profile.
        assertFalse(app().getSharedPreferences(Properties.USER_DATA, 0).contains("name"));
    }

    /** Without pick-up points the form starts on delivery and loads its time slots at once. */
    @Test
    public void withoutPickUpTheFormStartsOnDeliveryWithItsTimeSlots() {
        setting("1", "pickup_points_enabled", "0");
        serve();
        UserDetails details = checkout("Apple", "Apple", "Banana");
        assertTrue(details.findViewById(R.id.time_slots_card).isShown());
        // The date spinner is filled as soon as the form opens, with no delivery click.
        assertEquals(2, ((Spinner) details.findViewById(R.id.userdetails_date)).getCount());
    }

    /** The total dialog without delivery charges, then with redeemed points, which reach the server through OTP and PickupPoints. */
    @Test
    public void totalDialogShowsFreeDeliveryAndRedeemedPoints() {
        serve();
        // Nine Apples and a Banana: 9 × 54 + 40 = 526, which the dialog shows as free delivery
        // with no charge lines.
        UserDetails details = deliveryForm("Apple", "Apple", "Apple", "Apple", "Apple", "Apple", "Apple", "Apple", "Apple", "Banana");
        click(details, R.id.userdetails_placeorder);
        assertEquals("Total amount to be paid = Rs. 526\n\nFree Delivery", dialogMessage());
        press(BUTTON_NEGATIVE);

        // Back to the basket to redeem points before checking out again.
        details.onBackPressed();
        MyBasket basket = follow(MyBasket.class);
        select(basket, R.id.loyalty_points, "50");
        click(basket, R.id.mybasket_checkout);
        // Redeeming 50 points takes 50 off: 526 − 50 = 476.
        assertEquals("You have chosen to redeem 50 loyalty points. Your order sub-total post this redemption, is Rs. 476", dialogMessage());
        press(BUTTON_POSITIVE);
        details = follow(UserDetails.class);
        deliverTo(details, "Indiranagar");
        click(details, R.id.userdetails_placeorder);
        assertEquals("Loyalty points redeemed = 50\n\nTotal amount to be paid = Rs. 476\n\nFree Delivery", dialogMessage());
        press(BUTTON_NEGATIVE);
        // Whitefield adds its 40 surcharge to the reduced subtotal (476 + 40 = 516) but still no
        // base delivery charge.
        select(details, R.id.userdetails_area, "Whitefield");
        click(details, R.id.userdetails_placeorder);
        assertEquals("Loyalty points redeemed = 50\n\nSubtotal = Rs. 476\nAdditional delivery charge for Whitefield = Rs. 40"
                + "\n\nTotal amount to be paid = Rs. 516.0", dialogMessage());
        press(BUTTON_NEGATIVE);

        click(details, R.id.pickup);
        click(details, R.id.userdetails_placeorder);
        // Pick-up drops the surcharge, leaving the 476 after redemption.
        assertEquals("Loyalty points redeemed = 50\n\nTotal amount to be paid = Rs. 476.0", dialogMessage());
        confirmWithCode();
        choosePoint(follow(PickupPoints.class), "Main Store, 12 MG Road");
        assertEquals("Thank you! Your order ORD1001 has been placed.", dialogMessage());
        // The customer's loyalty balance stored on the server after this order has redeemed its
        // points.
        assertEquals(70, vendor(data, "1").getAsJsonObject("loyalty_points").get("asha@example.com").getAsInt());
    }

    /** Status 1 rewrites the basket from the server's order_items and goes back to the basket (OTP); shop_status 1 offers only Exit (PickupPoints). */
    @Test
    public void orderRepliesRewriteTheBasketOrOfferOnlyExit() {
        serve();
        UserDetails details = deliveryForm("Apple", "Apple", "Banana");
        // Apple (the first item) has only 0.5 kg left.
        vendor(data, "1").getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject()
                .addProperty("available_item_quantity", "0.5");
        // Stock is cut after the form is filled, so the server answers the order with a
        // changed-basket reply.
        click(details, R.id.userdetails_placeorder);
        confirmWithCode();
        assertEquals("Some items in your basket have changed in price or stock. Please check your basket.", dialogMessage());
        JsonObject cart = JsonParser.parseString(cart()).getAsJsonObject();
        // The server's order_items rewrite the cart: Apple is cut to the 0.5 left, Banana stays at
        // 1, and each entry keeps its unique_cat_id.
        assertEquals("0.5", cart.getAsJsonObject("101").get("item_qty").getAsString());
        assertEquals("1", cart.getAsJsonObject("102").get("item_qty").getAsString());
        assertTrue(cart.getAsJsonObject("101").has("unique_cat_id"));
        press(BUTTON_POSITIVE);
        MyBasket basket = follow(MyBasket.class);
        // The reopened basket shows the rewritten cart.
        assertTrue(texts(basket).contains("Rs. 94"));

        // The shop is closed on the server, so the next order gets the shop_status reply.
        vendor(data, "1").addProperty("shop_open", false);
        click(basket, R.id.mybasket_checkout);
        // Accepts whatever prompt the basket checkout shows before UserDetails opens.
        press(BUTTON_POSITIVE);
        click(follow(UserDetails.class), R.id.userdetails_placeorder);
        // A single positive reaches PickupPoints because this number is already verified.
        press(BUTTON_POSITIVE);
        PickupPoints points = follow(PickupPoints.class);
        choosePoint(points, "Indiranagar Kiosk");
        assertEquals("The shop is closed now. Please order later.", dialogMessage());
        assertEquals("Exit", dialog().getButton(BUTTON_POSITIVE).getText().toString());
        // Only Exit is offered; the negative button is hidden.
        assertFalse(dialog().getButton(BUTTON_NEGATIVE).isShown());
        press(BUTTON_POSITIVE);
        // Exit finishes PickupPoints.
        assertTrue(points.isFinishing());
    }

    /** A changed order's catalogue reload with the server gone stays on OTP, UserDetails or PickupPoints with the error and saves nothing. */
    @Test
    public void catalogueReloadWithTheServerGoneStaysWithTheError() {
        serve();
        UserDetails details = deliveryForm("Apple", "Apple", "Banana");
        appleLeft("0.5");
        click(details, R.id.userdetails_placeorder);
        // Here the changed-order dialog is shown over OTP.
        reloadWithTheServerGone(confirmWithCode());
    }

    @Test
    public void catalogueReloadFromVerifiedDetailsWithTheServerGoneStaysWithTheError() {
        // Marks the number verified ahead of time, so accepting the total places the order with no
        // code and the dialog appears over UserDetails.
        app().getSharedPreferences("1VERIFIED_NO", 0).edit().putString("is_verified", "1").putString("mobile", MOBILE).commit();
        serve();
        UserDetails details = deliveryForm("Apple", "Apple", "Banana");
        appleLeft("0.5");
        click(details, R.id.userdetails_placeorder);
        press(BUTTON_POSITIVE);
        reloadWithTheServerGone(details);
    }

    @Test
    public void catalogueReloadFromPickUpWithTheServerGoneStaysWithTheError() {
        serve();
        PickupPoints points = cashPickUpPoints();
        // No Apple is left at all, and the order comes from the pick-up screen.
        appleLeft("0");
        choosePoint(points, "Indiranagar Kiosk");
        reloadWithTheServerGone(points);
    }

    /** An order whose items have all sold out comes back to a basket that is emptied, and goes on to LandingPage. */
    @Test
    public void soldOutOrderEmptiesTheBasket() {
        serve();
        UserDetails details = deliveryForm("Apple", "Apple", "Banana");
        // Every item of the first category is sold out, so the server's reply leaves nothing in
        // the basket.
        for (JsonElement item : vendor(data, "1").getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("items")) {
            item.getAsJsonObject().addProperty("available_item_quantity", "0");
        }
        click(details, R.id.userdetails_placeorder);
        confirmWithCode();
        // The dialog's button returns to MyBasket, which finds the basket empty and sends on to
        // LandingPage.
        press(BUTTON_POSITIVE);
        follow(MyBasket.class);
        assertEquals("Your basket is empty. Please add some items.", dialogMessage());
        press(BUTTON_POSITIVE);
        follow(LandingPage.class);
        assertEquals("", cart());
    }

    // ---- helpers ----

    /** Starts the app, adds the named rows with +, opens the basket from the footer and checks out to UserDetails. */
    private UserDetails checkout(String... items) {
        // Starts the app, then hands the landing page to the overload below.
        launch();
        return checkout(follow(LandingPage.class), items);
    }

    /** Checks Apple and Banana out for Asha's cash pick-up and confirms the code, on to the pick-up points. */
    private PickupPoints cashPickUpPoints() {
        // Apple and Banana make a basket for which delivery is disabled, so pick-up is already
        // chosen and the address is left empty.
        UserDetails details = checkout("Apple", "Banana");
        fill(details, "Asha", MOBILE, "asha@example.com", "");
        click(details, R.id.userdetails_placeorder);
        confirmWithCode();
        return follow(PickupPoints.class);
    }

    /** Checks the items out and fills the form for Asha's delivery to Indiranagar. */
    private UserDetails deliveryForm(String... items) {
        // Every caller then confirms a 30 delivery charge with no surcharge, because Indiranagar
        // is chosen.
        UserDetails details = checkout(items);
        deliverTo(details, "Indiranagar");
        fill(details, "Asha", MOBILE, "asha@example.com", "4 Lake Road");
        return details;
    }

    private UserDetails checkout(LandingPage landing, String... items) {
        // One tap on a row's + adds one unit, so repeated names add that item several times.
        for (String item : items) tapRow(landing, R.id.landing_page_increase, R.id.landing_page_item_name, item);
        click(landing, R.id.landing_total_price);
        MyBasket basket = follow(MyBasket.class);
        // After checkout, every showing dialog, such as the loyalty redemption prompt, is answered
        // positively until none is left, and only then is UserDetails expected.
        click(basket, R.id.mybasket_checkout);
        while (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) press(BUTTON_POSITIVE);
        return follow(UserDetails.class);
    }

    private static void deliverTo(UserDetails details, String area) {
        // Delivery must be chosen before the city and area spinners are set.
        click(details, R.id.delivery);
        select(details, R.id.userdetails_city, "Bengaluru");
        select(details, R.id.userdetails_area, area);
    }

    /**
     * Sets all four fields every time, so an empty argument clears that field.
     */
    private static void fill(Activity details, String name, String mobile, String email, String address) {
        ((EditText) details.findViewById(R.id.userdetails_username)).setText(name);
        ((EditText) details.findViewById(R.id.userdetails_mobile)).setText(mobile);
        ((EditText) details.findViewById(R.id.userdetails_email)).setText(email);
        ((EditText) details.findViewById(R.id.userdetails_address)).setText(address);
    }

    /** Confirms the total, then the code's message, and enters on OTP the code the stand-in made. */
    private OTP confirmWithCode() {
        // The first positive accepts the total and the second accepts the code message.
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        OTP otp = follow(OTP.class);
        // The code is taken from the server for MOBILE, so it only works for orders placed with
        // that number.
        type(otp, server.otpFor(MOBILE));
        return otp;
    }

    /** Apple (the first item) has only this much left. */
    private void appleLeft(String quantity) {
        // Changes the server's vendor data directly, so the effect shows on the next order
        // request, not on screens already open.
        vendor(data, "1").getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject()
                .addProperty("available_item_quantity", quantity);
    }

    /** The changed-order dialog is showing; its button reloads the catalogue with the server gone. */
    private void reloadWithTheServerGone(Activity screen) {
        assertEquals("Some items in your basket have changed in price or stock. Please check your basket.", dialogMessage());
        // Read before the server stops so it can be compared after the failed reload.
        String catalogue = app().getSharedPreferences("1CAT_ITEMS", 0).getString("individualItemString", "");
        server.stop();
        press(BUTTON_POSITIVE);
        // The failed reload starts no activity and leaves the saved catalogue unchanged.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(catalogue, app().getSharedPreferences("1CAT_ITEMS", 0).getString("individualItemString", ""));
        // The error goes to the given screen as a snackbar, not as a dialog.
        assertEquals(app().getString(R.string.exception_msg), snackbar(screen));
    }

    /** The payment page loads pu + "?sid=" + the session the order opened. */
    private void assertPaysOnline(PaymentGateway payment) {
        // The session id comes from the PaymentGateway intent and the port from the running
        // server.
        assertEquals("http://127.0.0.1:" + server.port() + "/pay?sid=" + payment.getIntent().getStringExtra("sessionId"),
                shadowOf((WebView) payment.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Types the code and taps Verify (the field has the focus, as its layout asks; Robolectric must be told). */
    private static void type(OTP otp, String code) {
        // Verify reads the code from this field.
        EditText field = otp.findViewById(R.id.otp);
        field.setText(code);
        shadowOf(otp).setCurrentFocus(field);
        click(otp, R.id.verify_otp);
    }

    private static void choosePoint(PickupPoints points, String name) {
        // The point's button and its label use two different ids.
        tapRow(points, R.id.selected_pickup_points, R.id.selecte_pickup_points, name);
        // Selecting a point always asks for confirmation first; the positive answer then places
        // the order.
        assertEquals("Pickup point selected as " + name + ". Are you sure you want to proceed?", dialogMessage());
        press(BUTTON_POSITIVE);
    }

    /** Taps the shown button (buttonId) in the list row whose label (labelId) reads the given text. */
    private static void tapRow(Activity activity, int buttonId, int labelId, String label) {
        // Searches the whole window, including list rows, for every view with the button id.
        for (View button : views(activity.getWindow().getDecorView(), buttonId)) {
            // Climbs from each button to the nearest ancestor that holds the label view, so the
            // label read belongs to the same row.
            View row = button;
            while (row.findViewById(labelId) == null) row = (View) row.getParent();
            // Hidden buttons are skipped; the first shown button whose row label matches exactly
            // is tapped.
            if (button.isShown() && label.equals(text(row, labelId))) {
                button.performClick();
                // Lets the tap's follow-up work run before the caller's next step.
                idle();
                return;
            }
        }
        // Reached only when no shown row matched, naming the label that was looked for.
        throw new AssertionError("no row " + label);
    }

    private static void select(Activity activity, int id, String value) {
        Spinner spinner = activity.findViewById(id);
        // Matches the item's text exactly; a missing value fails with "no" and the value rather
        // than selecting position −1.
        int position = items(activity, id).indexOf(value);
        assertTrue("no " + value, position >= 0);
        spinner.setSelection(position);
        // Lets listeners on the selection run, for example filling the area spinner after a city
        // is chosen.
        idle();
    }

    private static List<String> items(Activity activity, int id) {
        Spinner spinner = activity.findViewById(id);
        List<String> out = new ArrayList<>();
        // Items are read through toString, so any adapter item type compares as its text.
        for (int i = 0; i < spinner.getCount(); i++) out.add(spinner.getItemAtPosition(i).toString());
        return out;
    }

    /** The newest snackbar's text. */
    private static String snackbar(Activity activity) {
        // The last match in the depth-first walk is taken as the newest; with no snackbar shown,
        // the get fails on index −1.
        List<View> bars = views(activity.getWindow().getDecorView(), R.id.snackbar_text);
        return ((TextView) bars.get(bars.size() - 1)).getText().toString();
    }

    private static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        // Preorder walk: the root is added before its children, and the search goes into any
        // ViewGroup, so every match in the tree is returned.
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), id));
        }
        return out;
    }

    /** Taps Confirm and answers the snackbar it shows (no dialog may open). */
    private static String confirm(UserDetails details) {
        click(details, R.id.userdetails_placeorder);
        Dialog shown = ShadowDialog.getLatestDialog();
        // Fails if a total dialog opened, which would mean validation passed when it should not
        // have.
        assertFalse(shown != null && shown.isShowing());
        return snackbar(details);
    }

    /** The customer's latest order as the stand-in stored it (its getCustOrders answer). */
    private static JsonObject lastOrder(String email) throws IOException {
        // POSTs a JSON body to the app's server URL and reads the same envelope the app parses:
        // response, then data, then orders.
        HttpURLConnection c = (HttpURLConnection) new URL(app().getString(R.string.server_url)).openConnection();
        c.setDoOutput(true);
        // The email is placed into the JSON text as it is given.
        c.getOutputStream().write(("{\"action\":\"getCustOrders\",\"vendor_id\":\"1\",\"customer_email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8));
        try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            // The first element of orders is taken as the latest one.
            return JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("response").getAsJsonObject("data")
                    .getAsJsonArray("orders").get(0).getAsJsonObject();
        }
    }

    /** The stored basket ("" when emptied). */
    private static String cart() {
        // The preference file name is the vendor id followed by CART_ITEMS; a missing or cleared
        // cart reads as an empty string.
        return app().getSharedPreferences(app().getString(R.string.vendor_id) + "CART_ITEMS", 0).getString("cartItemsString", "");
    }
}
