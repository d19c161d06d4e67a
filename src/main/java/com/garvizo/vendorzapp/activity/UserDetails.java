/*
 * Runs the checkout step for a shopping cart. It totals the saved cart, collects the customer's
 * contact details, the pickup or delivery choice, city and area, an optional delivery slot and the
 * payment method, and then submits the order. State passes between methods through fields:
 * onCreate loads vendor settings and the cart from SharedPreferences, the spinner and radio
 * listeners set selectedCity, selectedArea, selectedDate, selectedTime, deliveryOption and
 * selectedPayMentMethod, and onClick reads them. A confirmed order with an already verified number
 * goes to SaveOrderDetails, or to PickupPoints for pickup; any other number goes through
 * VerifyMobile and the OTP screen. SaveOrderDetails results lead to the payment gateway, a success
 * dialog, or a catalogue reload through GetCategoriesWithItems.
 */
package com.garvizo.vendorzapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.Properties;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.garvizo.vendorzapp.common.Properties.SHARE_APP_SUBJECT;
import static com.garvizo.vendorzapp.common.Properties.SHARE_APP_TEXT;
import static com.garvizo.vendorzapp.common.Properties.SHOP_NAME;
import static com.garvizo.vendorzapp.common.Properties.USER_DATA;

/**
 * Acts as its own click listener and as the city spinner's selection listener, while the area,
 * date and time spinners get anonymous listeners. onClick ignores which view was clicked and
 * always runs the full order validation.
 */
public class UserDetails extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    Spinner city, area, dateSpinner, timeSpinner;
    Button placeOrderButton;
    EditText username, userMobile, userEmail, userAddress, instruction;
    RadioButton pickup, delivery, online;
    RadioGroup deliveryOptionType, payMentMethod;
    TextView pickupInstructionText, paymentOptionsText, additonalDeliveryChargeText, selectCityAreaLabel, selectTimeSlotLabel, selectPaymnetMethodLabel;
    /**
     * deliveryOption is either pickup or delivery and decides which validation and which confirm
     * path onClick takes. selectedCity and selectedArea start empty, and onClick treats empty the
     * same as the Select city and Select area placeholders, meaning nothing was chosen.
     */
    String deliveryOption, selectedCity = "", selectedArea = "";
    CardView cityAreaCard, timSlotCard;
    /**
     * Vendor settings are read as strings from the vendor's INITIALIZE preferences and compared as
     * text, for example timeSlotEnable against 1. points comes from the intent. Its empty default
     * means no loyalty points were redeemed, and onBackPressed also treats 0 that way.
     */
    String vendorPhone, vendorEmail, vendorAltPhone, vendorShopAddress, deliveryCharge, businessDescription, minOrderAmount, timeSlotEnable,
            headerColor, buttonTextColor, textColor, pickupPointsEnable, paymentGatewayStatus, points = "";
    /**
     * totalAmt is the cart total computed in onCreate from the saved cart. subTotal comes from the
     * intent and stays 0 when the extra is absent; a value above 0 switches the confirmation
     * messages to the points-adjusted amount.
     */
    float totalAmt = 0, subTotal = 0;
    /**
     * Formats with at most two decimals and no trailing zeros: 12.0 prints as 12, 12.5 as 12.5 and
     * 3.456 as 3.46.
     */
    DecimalFormat REAL_FORMATTER;
    /**
     * pUrl is the payment base URL from the payU preferences. action is chosen when an order is
     * confirmed and sent as the request action by SaveOrderDetails. selectedPayMentMethod holds
     * cod or online.
     */
    String pUrl, action, selectedPayMentMethod;
    /**
     * Set by VerifyMobile when its request fails. Its onPostExecute uses this flag to tell a
     * failed request apart from a server reply with status 0.
     */
    boolean exception = false;
    /**
     * shop_status from the last SaveOrderDetails reply. A value of 1 makes the failure dialog
     * offer only Exit; any other value offers a catalogue reload.
     */
    int shopStatus;
    /**
     * Maps an area name to its extra delivery charge as numeric text. onClick parses the selected
     * area's entry, so every selectable area needs one.
     */
    Map<String, String> areaAdditionalChargeMap = new HashMap<String, String>();
    /**
     * Maps an area name to the area id that SaveOrderDetails and the OTP intent send.
     */
    Map<String, String> areaNameIdMap = new HashMap<String, String>();
    /**
     * Maps a category id to its pieces-per-unit flag; filled by GetCategoriesWithItems and saved
     * with the catalogue.
     */
    Map<String, String> pcPerUnitEnabled = new HashMap<String, String>();
    /**
     * Maps a category id to field name to one list per field, where index i of every list
     * describes the category's i-th item; filled by GetCategoriesWithItems.
     */
    Map<String, Map<String, ArrayList<String>>> allCatItems = new HashMap<String, Map<String, ArrayList<String>>>();
    /**
     * Maps each date to two parallel lists: time holds slot labels and id holds slot ids at the
     * same indices, so a spinner position maps straight to an id.
     */
    Map<String, Map<String, ArrayList<String>>> dateTimeSlotsMap = new HashMap<String, Map<String, ArrayList<String>>>();
    /**
     * Maps an item id to its catalogue fields. It is loaded from saved preferences at the end of
     * onCreate and refreshed by GetCategoriesWithItems; SaveOrderDetails looks up names and units
     * here when it rebuilds the cart.
     */
    Map<String, Map<String, String>> individualItem = new HashMap<String, Map<String, String>>();
    /**
     * Parallel lists of category ids and names, appended in server order by GetCategoriesWithItems
     * and written back as indexed preference keys.
     */
    ArrayList<String> categoryId = new ArrayList<String>(), categoryName = new ArrayList<String>();
    /**
     * The order lines sent as order_items. Being static, the list belongs to the class rather than
     * to one screen instance, so onCreate clears it before rebuilding and a completed cash order
     * clears it again.
     */
    static List<JSONObject> itemL = new ArrayList<JSONObject>();
    /**
     * Class-level copies of the form values. The pickup path fills all five before moving on; the
     * delivery path sets only instructions.
     */
    static String name, mobile, email, address, instructions;
    /**
     * Maps a city name to a map whose area_name entry lists that city's areas; its keys fill the
     * city spinner.
     */
    Map<String, Map<String, ArrayList<String>>> allCityAreaMap = new HashMap<String, Map<String, ArrayList<String>>>();
    /**
     * The saved cart: item id to fields such as cat_id, item_qty, item_reg_price and
     * item_offer_price.
     */
    Map<String, Map<String, String>> cartItems = new HashMap<String, Map<String, String>>();
    Map<String, String> pickupPointsMap = new HashMap<String, String>();
    /**
     * Distinct category ids of the cart items in first-seen order, sent to the server when time
     * slots are fetched.
     */
    List<String> catList = new ArrayList<>();
    /**
     * Slot dates in server order. This list backs the date spinner and is cleared before each
     * time-slot fetch fills it.
     */
    ArrayList<String> date = new ArrayList<>();
    /**
     * Both stay empty until the user picks a slot and are sent as empty strings otherwise.
     * selectedTime holds the slot id, not the label shown.
     */
    String selectedDate = "", selectedTime = "";

    /**
     * Builds the whole screen from stored data: vendor settings and theme colours, the city list,
     * the cart total and order lines, saved profile values, the payment choice and the starting
     * pickup or delivery layout. The order of steps matters: colours are read before they are
     * applied, and the cart is totalled before the delivery option is checked against the minimum
     * order amount.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        // Installs a handler for uncaught exceptions on every thread of the process. The handler
        // starts SplashScreen in a cleared new task and then ends the process with System.exit.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                Intent intent = new Intent(UserDetails.this, SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                System.exit(0);
            }
        });

        REAL_FORMATTER = new DecimalFormat("0.##");

        // Loaded once here and applied to the labels and the button further down.
        Typeface regular = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");
        //tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // With no active network, a dialog with no cancel path appears, and its exit button
        // finishes the screen. There is no return here, so the setup below still runs while the
        // dialog is up.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Please check your data connection. Please restart the app.");
            exit.setCancelable(false);
            exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            exit.show();
        }

        // Without the extra, the delivery charge is the text 0. The confirmation messages compare
        // against that text to drop the delivery line.
        if (getIntent().hasExtra("deliveryCharge"))
            deliveryCharge = getIntent().getStringExtra("deliveryCharge");
        else
            deliveryCharge = "0";

        // subTotal is left at 0 when the extra is absent, and onClick reads 0 as no
        // points-adjusted total.
        if (getIntent().hasExtra("subTotal"))
            subTotal = getIntent().getFloatExtra("subTotal", 0);

        // points keeps its empty default when the extra is absent, which leaves redeem_points out
        // of the order request.
        if (getIntent().hasExtra("points"))
            points = getIntent().getStringExtra("points");

        cityAreaCard = (CardView) findViewById(R.id.city_area_card);
        timSlotCard = (CardView) findViewById(R.id.time_slots_card);
        city = (Spinner) findViewById(R.id.userdetails_city);
        area = (Spinner) findViewById(R.id.userdetails_area);
        dateSpinner = (Spinner) findViewById(R.id.userdetails_date);
        timeSpinner = (Spinner) findViewById(R.id.userdetails_time);
        placeOrderButton = (Button) findViewById(R.id.userdetails_placeorder);
        username = (EditText) findViewById(R.id.userdetails_username);
        userMobile = (EditText) findViewById(R.id.userdetails_mobile);
        userAddress = (EditText) findViewById(R.id.userdetails_address);
        userEmail = (EditText) findViewById(R.id.userdetails_email);
        instruction = (EditText) findViewById(R.id.userdetails_specific);
        pickup = (RadioButton) findViewById(R.id.pickup);
        delivery = (RadioButton) findViewById(R.id.delivery);
        pickupInstructionText = (TextView) findViewById(R.id.pickup_instruction);
        paymentOptionsText = (TextView) findViewById(R.id.more_payment_option_text);
        additonalDeliveryChargeText = (TextView) findViewById(R.id.additional_delivery_charge_text);
        selectCityAreaLabel = (TextView) findViewById(R.id.select_city_and_area_label);
        selectTimeSlotLabel = (TextView) findViewById(R.id.select_time_slot_label);
        selectPaymnetMethodLabel = (TextView) findViewById(R.id.select_payment_method_label);

        // The payment base URL; it is empty if it was never stored.
        SharedPreferences payUPrefs = getSharedPreferences("payU", Context.MODE_PRIVATE);
        pUrl = payUPrefs.getString("pu", "");

        // Reads the vendor-specific preference file named by the current sub-vendor id plus
        // INITIALIZE. Each setting defaults to an empty string. headerColor, textColor and
        // buttonTextColor must hold colour strings that Color.parseColor accepts, and
        // minOrderAmount must parse as a float, because the code below uses them without checks.
        SharedPreferences vendorPrefs = getSharedPreferences(SubVendors.subVendorId + "INITIALIZE", Context.MODE_PRIVATE);
        buttonTextColor = vendorPrefs.getString("buttonTextColor", "");
        headerColor = vendorPrefs.getString("headerColor", "");
        textColor = vendorPrefs.getString("textColor", "");
        vendorEmail = vendorPrefs.getString("vendorEmail", "");
        vendorPhone = vendorPrefs.getString("vendorPhone", "");
        businessDescription = vendorPrefs.getString("businessDescription", "");
        vendorAltPhone = vendorPrefs.getString("vendorAltPhone", "");
        vendorShopAddress = vendorPrefs.getString("vendorShopAddress", "");
        pickupPointsEnable = vendorPrefs.getString("pickupPointsEnable", "");
        paymentGatewayStatus = vendorPrefs.getString("paymentGatewayStatus", "");
        minOrderAmount = vendorPrefs.getString("minOrderAmount", "");
        timeSlotEnable = vendorPrefs.getString("timeSlotEnable", "");

        // Status bar colouring needs API 21 or later; older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }

        // Gson restores maps that were stored as JSON strings. Each TypeToken captures a generic
        // map type that a plain Class object cannot express.
        Gson gson = new Gson();
        ArrayList<String> cityList = new ArrayList<>();

        String allCityAreaString = vendorPrefs.getString("allCityAreaString", "");
        String pickupPointsMapString = vendorPrefs.getString("pickupPointsMapString", "");
        String areaAdditionalChargeMapString = vendorPrefs.getString("areaAdditionalChargeMapString", "");
        String areaNameIdMapString = vendorPrefs.getString("areaNameIdMapString", "");

        Type cityAreaType = new TypeToken<Map<String, Map<String, ArrayList<String>>>>() {
        }.getType();
        Type pickupPointsMapType = new TypeToken<Map<String, String>>() {
        }.getType();
        Type areaAdditionalChargeMapType = new TypeToken<Map<String, String>>() {
        }.getType();
        Type areaNameIdMapType = new TypeToken<Map<String, String>>() {
        }.getType();

        // Gson returns null for an empty string, so allCityAreaString and the cart string must
        // have been saved earlier: the city loop and the cart loop below dereference these maps
        // directly.
        allCityAreaMap = gson.fromJson(allCityAreaString, cityAreaType);
        pickupPointsMap = gson.fromJson(pickupPointsMapString, pickupPointsMapType);
        areaAdditionalChargeMap = gson.fromJson(areaAdditionalChargeMapString, areaAdditionalChargeMapType);
        areaNameIdMap = gson.fromJson(areaNameIdMapString, areaNameIdMapType);

        // Index 0 is the placeholder, so a city's spinner position is one more than its place
        // among the map's keys.
        cityList.add("Select city");
        for (String cityName : allCityAreaMap.keySet()) {
            cityList.add(cityName);
        }

        // A list holding only the placeholder means there are no delivery cities, so the spinner
        // is disabled. The same size test further down disables the delivery option.
        if (cityList.size() == 1)
            city.setEnabled(false);

        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(UserDetails.this, android.R.layout.simple_dropdown_item_1line, cityList);
        city.setAdapter(cityAdapter);
        // With this activity as listener, city choices reach onItemSelected, which rebuilds the
        // area spinner. The spinner also reports its initial selection there.
        city.setOnItemSelectedListener(this);

        // The cart is stored per sub-vendor as one JSON string under cartItemsString.
        SharedPreferences prefs1 = getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
        String cartItemsString = prefs1.getString("cartItemsString", "");

        Type getCartItemsType = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        // itemL is static, so entries from an earlier visit would otherwise be sent again.
        itemL.clear();
        cartItems = gson.fromJson(cartItemsString, getCartItemsType);

        // For each cart item, this records the item's category once, builds one order line with
        // quantity and prices, and adds the line total to totalAmt. Prices and quantities are
        // parsed as floats, so each must be numeric text.
        for (String itemId : cartItems.keySet()) {
            float itemTotal;
            if (!catList.contains(cartItems.get(itemId).get("cat_id")))
                catList.add(cartItems.get(itemId).get("cat_id"));

            HashMap<String, String> hm = new HashMap<>();
            hm.put("item_id", itemId);
            hm.put("item_qty", cartItems.get(itemId).get("item_qty"));
            hm.put("item_reg_price", cartItems.get(itemId).get("item_reg_price"));
            hm.put("item_offer_price", cartItems.get(itemId).get("item_offer_price"));

            // An offer price of 0 means no offer, and the regular price applies. Example: regular
            // 50, offer 0 and quantity 2 give 100; regular 50, offer 40 and quantity 2 give 80.
            if (Float.parseFloat(cartItems.get(itemId).get("item_offer_price")) == 0) {
                itemTotal = (Float.parseFloat(cartItems.get(itemId).get("item_reg_price")) * Float.parseFloat(cartItems.get(itemId).get("item_qty")));
            } else {
                itemTotal = (Float.parseFloat(cartItems.get(itemId).get("item_offer_price")) * Float.parseFloat(cartItems.get(itemId).get("item_qty")));
            }
            // Stored as formatted text, for example 80 rather than 80.0.
            hm.put("item_total_price", REAL_FORMATTER.format(itemTotal));
            // The running total is rounded to two decimals after every item by formatting it and
            // parsing it back. Example: a total of 19.5 plus an item total of 3.333 gives 22.833,
            // which is stored as 22.83.
            totalAmt = (Float.parseFloat(REAL_FORMATTER.format((totalAmt + itemTotal))));
            // Each line holds string values only: item_id, item_qty, item_reg_price,
            // item_offer_price and item_total_price.
            itemL.add(new JSONObject(hm));
        }

        // Theme colours from the vendor settings go onto the instruction text, the order button
        // and the three section labels.
        pickupInstructionText.setTextColor(Color.parseColor(textColor));
        pickupInstructionText.setTypeface(regular);
        placeOrderButton.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        placeOrderButton.setTextColor(Color.parseColor(buttonTextColor));
        placeOrderButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        placeOrderButton.setTypeface(regular);
        selectCityAreaLabel.setTextColor(Color.parseColor(textColor));
        selectCityAreaLabel.setTypeface(regular);
        selectPaymnetMethodLabel.setTextColor(Color.parseColor(textColor));
        selectPaymnetMethodLabel.setTypeface(regular);
        selectTimeSlotLabel.setTextColor(Color.parseColor(textColor));
        selectTimeSlotLabel.setTypeface(regular);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title text is set again through a colour span over its full length so it takes
        // buttonTextColor; the bar background takes headerColor.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        // A saved name marks an existing profile, so the form is prefilled from it. The city is
        // restored by adapter position, which in turn lets onItemSelected restore the saved area.
        SharedPreferences saveUserDetails = getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
        if (saveUserDetails.contains("name")) {
            username.setText(saveUserDetails.getString("name", ""));
            userMobile.setText(saveUserDetails.getString("mobile", ""));
            userEmail.setText(saveUserDetails.getString("email", ""));
            int cityPosition = cityAdapter.getPosition(saveUserDetails.getString("city", ""));
            city.setSelection(cityPosition);
            userAddress.setText(saveUserDetails.getString("address", ""));
        }

        payMentMethod = (RadioGroup) findViewById(R.id.payment_method);
        online = (RadioButton) findViewById(R.id.online);

        // Cash on delivery is the starting method. The listener below sets online for any checked
        // id other than the cod button.
        selectedPayMentMethod = "cod";

        payMentMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.cod) {
                    selectedPayMentMethod = "cod";
                } else {
                    selectedPayMentMethod = "online";
                }
            }
        });

        // The online option appears only when the vendor's gateway status is 1; otherwise a text
        // about more payment options is shown in its place.
        if (paymentGatewayStatus.equals("1")) {
            online.setVisibility(View.VISIBLE);
            paymentOptionsText.setVisibility(View.GONE);
        } else {
            online.setVisibility(View.GONE);
            paymentOptionsText.setVisibility(View.VISIBLE);
        }

        // The city and area card starts hidden and is shown further down when pickup points are
        // off.
        cityAreaCard.setVisibility(View.GONE);
        deliveryOptionType = (RadioGroup) findViewById(R.id.delivery_options);
        // A provisional value, set to delivery further down when pickup points are off.
        deliveryOption = "pickup";

        // The screen starts in pick-up mode exactly when pickup points are enabled (see below).
        if (timeSlotEnable.equals("1")) {
            // Time slots are fetched at once only when the screen opens in delivery mode. In
            // pickup mode the card stays hidden until the user switches to delivery, and that
            // switch triggers the fetch in the listener below.
            if (pickupPointsEnable.equals("1"))
                timSlotCard.setVisibility(View.GONE);
            else
                new GetTimeSlots().execute();
        } else {
            timSlotCard.setVisibility(View.GONE);
        }

        // The list always holds the "Select city" placeholder.
        if (cityList.size() == 1) {
            // Delivery is blocked in two cases: there are no cities at all, or the cart total is
            // below the vendor minimum. Example: with a minimum of 500 and a total of 420, the
            // option reads Delivery (Above Rs. 500) and stays disabled. The comparison uses the
            // full cart total, not the points-adjusted subTotal.
            delivery.setEnabled(false);
            delivery.setText("Delivery (Coming soon)");
        } else if (totalAmt < Float.parseFloat(minOrderAmount)) {
            delivery.setEnabled(false);
            delivery.setText("Delivery (Above Rs. " + minOrderAmount + ")");
        } else {
            delivery.setEnabled(true);
        }

        // Switching modes toggles the address, city, area, pickup instruction text and cards
        // together, so the visible fields match what onClick validates in that mode.
        deliveryOptionType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.delivery) {
                    deliveryOption = "delivery";
                    userAddress.setVisibility(View.VISIBLE);
                    city.setVisibility(View.VISIBLE);
                    area.setVisibility(View.VISIBLE);
                    // The button reads Confirm here and Next for pickup, because a confirmed
                    // pickup continues to the PickupPoints screen.
                    placeOrderButton.setText("Confirm");
                    pickupInstructionText.setVisibility(View.GONE);
                    cityAreaCard.setVisibility(View.VISIBLE);
                    additonalDeliveryChargeText.setVisibility(View.VISIBLE);

                    // Each switch to delivery starts a new time-slot request when slots are
                    // enabled, and the date list is replaced when it returns.
                    if (timeSlotEnable.equals("1"))
                        new GetTimeSlots().execute();
                } else {
                    additonalDeliveryChargeText.setVisibility(View.GONE);
                    deliveryOption = "pickup";
                    pickupInstructionText.setVisibility(View.VISIBLE);
                    cityAreaCard.setVisibility(View.GONE);
                    userAddress.setVisibility(View.GONE);
                    city.setVisibility(View.GONE);
                    area.setVisibility(View.GONE);
                    placeOrderButton.setText("Next");
                    // The slot card is hidden in pickup mode.
                    timSlotCard.setVisibility(View.GONE);
                }
            }
        });

        // Applies the starting layout: pickup mode when pickup points are enabled, otherwise
        // delivery mode with the city and area card visible.
        if (pickupPointsEnable.equals("1")) {
            placeOrderButton.setText("Next");
            pickupInstructionText.setVisibility(View.VISIBLE);
            userAddress.setVisibility(View.GONE);
            city.setVisibility(View.GONE);
            area.setVisibility(View.GONE);
        } else {
            cityAreaCard.setVisibility(View.VISIBLE);
            deliveryOption = "delivery";
        }
        // Item details cached by an earlier catalogue load; SaveOrderDetails reads them when the
        // server returns a revised item list.
        SharedPreferences prefs11 = getSharedPreferences(SubVendors.subVendorId + "CAT_ITEMS", Context.MODE_PRIVATE);
        String individualItemString = prefs11.getString("individualItemString", "");
        Type getIndividualItemType = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        individualItem = gson.fromJson(individualItemString, getIndividualItemType);
    }

    /**
     * Handles the toolbar's up arrow and the menu ids 1 to 7. The navigating cases start their
     * target activity in a cleared task and finish this screen; the dialog cases stay here. Every
     * case still reaches the superclass call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like back, including the loyalty points warning.
            case android.R.id.home:
                onBackPressed();
                break;

            // Opens Offers with a history extra naming this page.
            case 1:
                Intent intent2 = new Intent(UserDetails.this, Offers.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.putExtra("history", "UserDetailsPage");
                startActivity(intent2);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                break;

            case 2:
                // Opens a plain-text share chooser with the subject and text constants.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, SHARE_APP_SUBJECT);
                share.putExtra(Intent.EXTRA_TEXT, SHARE_APP_TEXT);
                startActivity(Intent.createChooser(share, "Share Via"));
                break;

            case 3:
                // About Us shows the vendor's business description from the preferences.
                AlertDialog.Builder builder = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle("About Us");
                builder.setMessage(businessDescription);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
                break;

            case 4:
                // Contact Us shows the shop name, vendor email and phone, separated by blank
                // lines.
                AlertDialog.Builder contact = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                contact.setTitle("Contact Us");
                contact.setMessage(SHOP_NAME + "\n\n" + vendorEmail + "\n\n" + vendorPhone);
                contact.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                contact.show();
                break;

            case 5:
                // A saved name marks an existing profile, as in onCreate. Without one, a dialog
                // explains that the profile is created with the first order.
                SharedPreferences userDetailsPrefs = getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
                if (userDetailsPrefs.contains("name")) {
                    Intent intent3 = new Intent(UserDetails.this, UserProfile.class);
                    intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent3.putExtra("history", "UserDetailsPage");
                    startActivity(intent3);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();
                } else {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                    builder1.setMessage("Hey!!! It seems you don't have a profile yet. Go ahead and fill your basket. Your profile will automatically get created when you place your first order.");
                    builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder1.show();
                }
                break;

            case 6:
                // A saved email is taken as the sign that past orders can be shown. Otherwise a
                // dialog says none were found, and its OK button also leaves through
                // onBackPressed.
                SharedPreferences saveUserOrder = getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
                if (saveUserOrder.contains("email")) {
                    Intent intent4 = new Intent(UserDetails.this, UserOrderDetails.class);
                    intent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent4.putExtra("history", "UserDetailsPage");
                    startActivity(intent4);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();
                } else {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                    builder1.setMessage("No orders found.");
                    builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onBackPressed();
                        }
                    });
                    builder1.show();
                }
                break;

            case 7:
                // Exit asks for confirmation first; ok finishes this screen.
                AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                exit.setMessage("Are you sure you want to exit?");
                exit.setCancelable(false);
                exit.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
                exit.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                exit.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns to MyBasket in a cleared new task. When loyalty points were redeemed (points neither
     * empty nor 0), a warning comes first, because the basket opens without the points extra and
     * the redemption must be chosen again. Cancel stays on this screen.
     */
    @Override
    public void onBackPressed() {
        if (!points.equals("") && !points.equals("0")) {
            AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Going back will reset your loyalty points on the basket. Please review your basket and select points for redemption again before proceeding.");
            exit.setCancelable(false);
            exit.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Intent intent = new Intent(UserDetails.this, MyBasket.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();
                }
            });
            exit.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            exit.show();
        } else {
            Intent intent = new Intent(UserDetails.this, MyBasket.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            finish();
        }
    }

    /**
     * Sends a released back key to onBackPressed and reports every key event as unhandled. The
     * superclass key-up handling is not called.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    /**
     * Validates the form for the current mode, saves the profile, builds a price summary and asks
     * for confirmation. Checks run in a fixed order and stop at the first failure with a red
     * snackbar. On confirm the mobile number decides the route: if it equals the stored verified
     * number, delivery submits at once and pickup goes to PickupPoints; otherwise VerifyMobile
     * starts the OTP flow.
     */
    @Override
    public void onClick(View view) {
        if (deliveryOption.equals("delivery")) {
            // When all four fields are empty, a single general message is shown before any of the
            // per-field checks.
            if (username.getText().toString().equals("") && userMobile.getText().toString().equals("") && userEmail.getText().toString().equals("")
                    && userAddress.getText().toString().equals("")) {
                showSnackBar("Fields marked with * are mandatory.");
            } else if (username.getText().toString().equals("")) {
                showSnackBar("Please enter name.");
            } else if (userMobile.getText().toString().equals("")) {
                showSnackBar("Please enter mobile number.");
            } else if (userEmail.getText().toString().equals("")) {
                showSnackBar("Please enter email.");
            } else if (userAddress.getText().toString().equals("")) {
                showSnackBar("Please enter address.");
            } else if (selectedCity.equals("") || selectedCity.equals("Select city")) {
                showSnackBar("Please select city.");
            } else if (selectedArea.equals("") || selectedArea.equals("Select area")) {
                showSnackBar("Please select area.");
            } else if (userMobile.getText().toString().charAt(0) != '7' && userMobile.getText().toString().charAt(0) != '8' && userMobile.getText().toString().charAt(0) != '9') {
                showSnackBar("Please enter valid mobile number.");
            } else if (userMobile.getText().toString().length() < 10) {
                showSnackBar("Please enter valid 10 digit number.");
            } else if (!emailValidator(userEmail.getText().toString().trim())) {
                showSnackBar("Please enter valid email address.");
            } else {
                // The profile is written synchronously with commit, so it is stored before the
                // confirmation dialog appears. City and area are saved only on this delivery path.
                SharedPreferences saveUserDetails = getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
                SharedPreferences.Editor deleteEdit = saveUserDetails.edit();
                deleteEdit.remove(USER_DATA);
                deleteEdit.putString("name", username.getText().toString());
                deleteEdit.putString("mobile", userMobile.getText().toString());
                deleteEdit.putString("email", userEmail.getText().toString().trim());
                deleteEdit.putString("city", selectedCity);
                deleteEdit.putString("area", selectedArea);
                deleteEdit.putString("address", userAddress.getText().toString());
                deleteEdit.commit();
                // instructions is a class-level copy; SaveOrderDetails reads the text field itself
                // when it is created.
                instructions = instruction.getText().toString();
                String msg;
                // With points applied (subTotal above 0), the grand total is subTotal plus the
                // delivery charge plus the selected area's extra charge. That area must have an
                // entry in areaAdditionalChargeMap that parses as a number. The message variants
                // are tested in turn and each match overwrites the last, so the case where both
                // charges are 0 wins and shows Free Delivery.
                if (subTotal > 0) {
                    float gTotal = (subTotal + Float.parseFloat(deliveryCharge) + Float.parseFloat(areaAdditionalChargeMap.get(selectedArea)));
                    msg = "Loyalty points redeemed = " + points + "\n\nSubtotal = Rs. " + REAL_FORMATTER.format(subTotal) + "\n\nDelivery Charge = Rs. " + deliveryCharge +
                            "\nAdditional delivery charge for " + selectedArea + " = Rs. " + areaAdditionalChargeMap.get(selectedArea) + "\n\nTotal amount to be paid = Rs. " + gTotal;

                    if (areaAdditionalChargeMap.get(selectedArea).equals("0"))
                        msg = "Loyalty points redeemed = " + points + "\n\nSubtotal = Rs. " + REAL_FORMATTER.format(subTotal) + "\nDelivery Charge = Rs. "
                                + deliveryCharge + "\n\nTotal amount to be paid = Rs. " + gTotal;

                    if (deliveryCharge.equals("0"))
                        msg = "Loyalty points redeemed = " + points + "\n\nSubtotal = Rs. " + REAL_FORMATTER.format(subTotal) + "\nAdditional delivery charge for "
                                + selectedArea + " = Rs. " + areaAdditionalChargeMap.get(selectedArea) + "\n\nTotal amount to be paid = Rs. " + gTotal;

                    if (areaAdditionalChargeMap.get(selectedArea).equals("0") && deliveryCharge.equals("0"))
                        msg = "Loyalty points redeemed = " + points + "\n\nTotal amount to be paid = Rs. " + REAL_FORMATTER.format(subTotal) + "\n\nFree Delivery";
                } else {
                    // Without points, the same rules use totalAmt. Example: totalAmt 450, delivery
                    // charge 30 and area charge 20 give a grand total of 500, printed by plain
                    // concatenation as 500.0. When both charges are 0, the last test replaces the
                    // message with 450 and Free Delivery.
                    float gTotal = (totalAmt + Float.parseFloat(deliveryCharge) + Float.parseFloat(areaAdditionalChargeMap.get(selectedArea)));
                    msg = "Subtotal = Rs. " + REAL_FORMATTER.format(totalAmt) + "\n\nDelivery Charge = Rs. " + deliveryCharge +
                            "\nAdditional delivery charge for " + selectedArea + " = Rs. " + areaAdditionalChargeMap.get(selectedArea) + "\n\nTotal amount to be paid = Rs. " + gTotal;

                    if (areaAdditionalChargeMap.get(selectedArea).equals("0"))
                        msg = "Subtotal = Rs. " + REAL_FORMATTER.format(totalAmt) + "\n\nDelivery Charge = Rs. " + deliveryCharge + "\n\nTotal amount to be paid = Rs. " + gTotal;

                    if (deliveryCharge.equals("0"))
                        msg = "Subtotal = Rs. " + REAL_FORMATTER.format(totalAmt) + "\n\nAdditional delivery charge for " + selectedArea + " = Rs. "
                                + areaAdditionalChargeMap.get(selectedArea) + "\n\nTotal amount to be paid = Rs. " + gTotal;

                    if (areaAdditionalChargeMap.get(selectedArea).equals("0") && deliveryCharge.equals("0"))
                        msg = "Total amount to be paid = Rs. " + REAL_FORMATTER.format(totalAmt) + "\n\nFree Delivery";
                }
                AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                exit.setMessage(msg);
                exit.setCancelable(false);
                // The payment method sets the server action: pgCheckOrderDetails for online,
                // saveOrderDetails otherwise. A number that matches the stored verified mobile,
                // with is_verified 1, submits straight away. Any other number goes through
                // VerifyMobile first, which opens the OTP screen with the order data on a status-0
                // reply.
                exit.setPositiveButton("confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        SharedPreferences verifiedNoPrefs = getSharedPreferences(SubVendors.subVendorId + "VERIFIED_NO", Context.MODE_PRIVATE);

                        if (selectedPayMentMethod.equals("online"))
                            action = "pgCheckOrderDetails";
                        else
                            action = "saveOrderDetails";

                        if (userMobile.getText().toString().equals(verifiedNoPrefs.getString("mobile", "")) && verifiedNoPrefs.getString("is_verified", "").equals("1"))
                            new SaveOrderDetails().execute();
                        else
                            new VerifyMobile().execute();
                    }
                });
                exit.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                exit.show();
            }
        } else {
            // Pickup validation drops the address, city and area checks but keeps the same order
            // of checks and the same number and email rules.
            if (username.getText().toString().equals("") && userMobile.getText().toString().equals("") && userEmail.getText().toString().equals("")) {
                showSnackBar("Fields marked with * are mandatory.");
            } else if (username.getText().toString().equals("")) {
                showSnackBar("Please enter name.");
            } else if (userMobile.getText().toString().equals("")) {
                showSnackBar("Please enter mobile number.");
            } else if (userEmail.getText().toString().equals("")) {
                showSnackBar("Please enter email.");
            } else if (userMobile.getText().toString().charAt(0) != '7' && userMobile.getText().toString().charAt(0) != '8' && userMobile.getText().toString().charAt(0) != '9') {
                showSnackBar("Please enter valid mobile number.");
            } else if (userMobile.getText().toString().length() < 10) {
                showSnackBar("Please enter valid 10 digit number.");
            } else if (!emailValidator(userEmail.getText().toString().trim())) {
                showSnackBar("Please enter valid email address.");
            } else {
                // Only name, mobile and email are saved on this path.
                SharedPreferences saveUserDetails = getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
                SharedPreferences.Editor deleteEdit = saveUserDetails.edit();
                deleteEdit.remove(USER_DATA);
                deleteEdit.putString("name", username.getText().toString());
                deleteEdit.putString("mobile", userMobile.getText().toString());
                deleteEdit.putString("email", userEmail.getText().toString().trim());
                deleteEdit.commit();
                // These class-level copies carry the form values for the pickup flow. The address
                // is copied as well, although its field is hidden in pickup mode.
                name = username.getText().toString();
                mobile = userMobile.getText().toString();
                email = userEmail.getText().toString();
                address = userAddress.getText().toString();
                instructions = instruction.getText().toString();
                String msg;

                // Pickup adds no delivery charges, so the amount is subTotal when points were
                // applied and totalAmt otherwise, shown by plain concatenation (for example
                // 450.0).
                if (subTotal > 0)
                    msg = "Loyalty points redeemed = " + points + "\n\nTotal amount to be paid = Rs. " + subTotal;
                else
                    msg = "Total amount to be paid = Rs. " + totalAmt;

                AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                exit.setMessage(msg);
                exit.setCancelable(false);
                exit.setPositiveButton("confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        SharedPreferences verifiedNoPrefs = getSharedPreferences(SubVendors.subVendorId + "VERIFIED_NO", Context.MODE_PRIVATE);

                        if (selectedPayMentMethod.equals("online"))
                            action = "pgCheckOrderDetails";
                        else
                            action = "saveOrderDetails";

                        // For a verified number, the pickup flow continues on PickupPoints with
                        // the totals, action, points, delivery charge and payment method as
                        // extras. Any other number runs VerifyMobile, which on success opens the
                        // OTP screen with the same extras it uses for delivery.
                        if (userMobile.getText().toString().equals(verifiedNoPrefs.getString("mobile", "")) && verifiedNoPrefs.getString("is_verified", "").equals("1")) {
                            Intent intent = new Intent(UserDetails.this, PickupPoints.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("total_amount", totalAmt);
                            intent.putExtra("action", action);
                            intent.putExtra("subTotal", subTotal);
                            intent.putExtra("points", points);
                            intent.putExtra("deliveryCharge", deliveryCharge);
                            intent.putExtra("selectedPayMentMethod", selectedPayMentMethod);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        } else {
                            new VerifyMobile().execute();
                        }
                    }
                });
                exit.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                exit.show();
            }
        }
    }

    /**
     * Runs for each city spinner selection, including the initial one. A real city gets its area
     * list from allCityAreaMap, with the saved area restored, plus an area listener that shows the
     * extra charge note. The placeholder gets a one-item list holding Select area, so onClick
     * keeps asking for a city and an area.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        selectedCity = adapterView.getItemAtPosition(i).toString();
        if (!selectedCity.equals("") && !selectedCity.equals("Select city")) {
            ArrayList<String> areaList = allCityAreaMap.get(selectedCity).get("area_name");
            ArrayAdapter<String> areaAdapter = new ArrayAdapter<>(UserDetails.this, android.R.layout.simple_dropdown_item_1line, areaList);
            area.setAdapter(areaAdapter);

            // Restores the saved area by its position in the new list.
            SharedPreferences saveUserDetails = getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
            int areaPosition = areaAdapter.getPosition(saveUserDetails.getString("area", ""));
            area.setSelection(areaPosition);

            area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedArea = adapterView.getItemAtPosition(i).toString();
                    if (!selectedArea.equals("") || !selectedArea.equals("Select area")) {
                        additonalDeliveryChargeText.setVisibility(View.GONE);
                        // Each area in the list needs an entry in areaAdditionalChargeMap. A
                        // charge other than the text 0 shows a note such as Additional delivery
                        // charge of Rs. 20 applicable for the chosen area; a charge of 0 hides the
                        // note.
                        if (!areaAdditionalChargeMap.get(selectedArea).equals("0")) {
                            additonalDeliveryChargeText.setText("Additional delivery charge of Rs. " + areaAdditionalChargeMap.get(selectedArea) + " applicable for " + selectedArea);
                            additonalDeliveryChargeText.setVisibility(View.VISIBLE);
                        } else {
                            additonalDeliveryChargeText.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            // The placeholder list keeps selectedArea at Select area, which onClick rejects.
            ArrayList<String> areaList = new ArrayList<>();
            areaList.add("Select area");
            ArrayAdapter<String> areaAdapter = new ArrayAdapter<>(UserDetails.this, android.R.layout.simple_dropdown_item_1line, areaList);
            area.setAdapter(areaAdapter);

            area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedArea = adapterView.getItemAtPosition(i).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }

    /**
     * Nothing happens when the city spinner loses its selection, so selectedCity keeps its last
     * value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    //Email validation
    public static boolean emailValidator(String mailAddress) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(mailAddress);
        return matcher.matches();
    }

    /**
     * Returns true whenever the system reports an active network, that is, a non-null NetworkInfo;
     * the network's connected state is not checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        super.onMenuOpened(featureId, menu);
        return false;
    }

    /**
     * Shows msg for the long duration on a red background, attached to the activity's content
     * view. It is used for validation errors and for request failures.
     */
    void showSnackBar(String msg) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.RED);
        snackbar.show();
    }

    /**
     * Asks the server to validate the entered mobile number with action
     * validateCustomerMobileNumber. A reply with status 0 shows the server message and then opens
     * the OTP screen with all the order data as extras. Any other status shows the message as a
     * snackbar, and a failed request offers a restart or an exit.
     */
    private class VerifyMobile extends AsyncTask<String, Void, Void> {

        /**
         * Created together with the task on the UI thread, so the dialog belongs to this activity.
         */
        private ProgressDialog loadingDialog = new ProgressDialog(UserDetails.this);
        /**
         * Stays 0 when the request fails, which is why onPostExecute also checks the exception
         * flag.
         */
        int statusCode = 0;
        private String statusMsg, versionName = "";
        /**
         * The number is captured when the task object is created, before any background work
         * starts.
         */
        private String mobile = userMobile.getText().toString();

        /**
         * A progress dialog that cannot be cancelled or touched away blocks input until
         * onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            this.loadingDialog.setMessage("Loading...");
            this.loadingDialog.show();
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // The app's version name goes with each request as app_version; if the lookup
                // fails it stays empty.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String postReceiverUrl = Properties.SERVER_URL;

            JSONObject jsonObject = new JSONObject();
            try {
                // The request body is the JSON text itself, posted with a form-encoded
                // Content-Type header.
                jsonObject.put("action", "validateCustomerMobileNumber");
                jsonObject.put("vendor_id", SubVendors.subVendorId);
                jsonObject.put("mobile_no", mobile);
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // writeBytes keeps only the low eight bits of each character, whereas
                // SaveOrderDetails writes UTF-8 bytes.
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                InputStream is = conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                // Lines are joined again with carriage returns, which the JSON parser treats as
                // whitespace.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                String jsonData = response.toString();
                JSONObject rootObject = new JSONObject(jsonData);
                // Replies are wrapped in a response object holding status_code and status_msg. A
                // missing field throws and is handled as a failed request.
                JSONObject responseObject = rootObject.getJSONObject("response");

                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");

            } catch (Exception e) {
                // Any network or parsing failure lands here and sets the shared exception flag.
                showSnackBar(getResources().getString(R.string.exception_msg));
                exception = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            if (statusCode == 0) {
                if (exception) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("Something went wrong. Please try again later.");
                    builder.setCancelable(false);
                    // Restart App reopens SplashScreen in a cleared task; Exit finishes this
                    // screen.
                    builder.setPositiveButton("Restart App", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(UserDetails.this, SplashScreen.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        }
                    });
                    builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(statusMsg);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // The OTP screen gets everything SaveOrderDetails would send: the area
                            // id, the address joined to the area name with a comma, the slot id as
                            // id_delivery_timeslot, the totals, action, payment method, delivery
                            // mode, delivery charge and points. For pickup, city and area carry
                            // whatever values they currently hold.
                            Intent intent = new Intent(UserDetails.this, OTP.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("customer_city", selectedCity);
                            intent.putExtra("customer_area_id", areaNameIdMap.get(selectedArea));
                            intent.putExtra("customer_address", userAddress.getText().toString() + ", " + selectedArea);
                            intent.putExtra("total_amt", totalAmt);
                            intent.putExtra("delivery_date", selectedDate);
                            intent.putExtra("id_delivery_timeslot", selectedTime);
                            intent.putExtra("action", action);
                            intent.putExtra("selectedPayMentMethod", selectedPayMentMethod);
                            intent.putExtra("deliveryOption", deliveryOption);
                            intent.putExtra("deliveryCharge", deliveryCharge);
                            intent.putExtra("points", points);
                            intent.putExtra("subTotal", subTotal);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        }
                    });
                    builder.show();
                }
            } else {
                showSnackBar(statusMsg);
            }
        }
    }

    /**
     * Fetches delivery slots for the cart's categories with action getTimeSlots and fills date and
     * dateTimeSlotsMap. On success the slot card is shown with a date spinner whose choice
     * rebuilds the time spinner. On a failure or a non-zero status the card is hidden.
     */
    private class GetTimeSlots extends AsyncTask<String, Void, Void> {

        private ProgressDialog loadingDialog = new ProgressDialog(UserDetails.this);
        int statusCode = 0;
        private String statusMsg, versionName = "";

        /**
         * Blocks the screen with a progress dialog while the slots load.
         */
        @Override
        protected void onPreExecute() {
            this.loadingDialog.setMessage("Loading...");
            this.loadingDialog.show();
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String postReceiverUrl = Properties.SERVER_URL;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "getTimeSlots");
                jsonObject.put("vendor_id", SubVendors.subVendorId);
                // catList is sent as a JSON array of category id strings.
                jsonObject.put("category_ids", new JSONArray(catList));
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                InputStream is = conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                String jsonData = response.toString();
                JSONObject rootObject = new JSONObject(jsonData);
                JSONObject responseObject = rootObject.getJSONObject("response");

                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");

                if (statusCode == 0) {
                    JSONObject dataObject = responseObject.getJSONObject("data");
                    // Expected shape: data.time_slots is an array of objects with date and slots,
                    // and each slot has start_tms, end_tms and id_vendor_timeslot.
                    JSONArray timeSlotsArray = dataObject.getJSONArray("time_slots");
                    // Only the date list is cleared; map entries are replaced one date at a time.
                    date.clear();

                    for (int i = 0; i < timeSlotsArray.length(); i++) {
                        JSONObject object = timeSlotsArray.getJSONObject(i);
                        date.add(object.getString("date"));
                        JSONArray timeArray = object.getJSONArray("slots");
                        ArrayList<String> time = new ArrayList<>(), id = new ArrayList<>();

                        for (int j = 0; j < timeArray.length(); j++) {
                            JSONObject object1 = timeArray.getJSONObject(j);
                            // The label and the id are added at the same index. Example: a slot
                            // from 10:00 to 12:00 with id 7 gives the label 10:00 - 12:00, and
                            // choosing it sets selectedTime to 7.
                            time.add(object1.getString("start_tms") + " - " + object1.getString("end_tms"));
                            id.add(object1.getString("id_vendor_timeslot"));
                        }
                        Map<String, ArrayList<String>> temp = new HashMap<>();
                        temp.put("time", time);
                        temp.put("id", id);
                        dateTimeSlotsMap.put(object.getString("date"), temp);
                    }
                }
            } catch (Exception e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
                // Any value other than 0 makes onPostExecute hide the slot card.
                statusCode = 2;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            if (statusCode == 0) {
                timSlotCard.setVisibility(View.VISIBLE);
                // When the list is not empty, setting the adapter selects the first date. That
                // selection fills the time spinner, whose own first selection sets selectedTime.
                ArrayAdapter<String> dateAdapter = new ArrayAdapter<>(UserDetails.this, android.R.layout.simple_dropdown_item_1line, date);
                dateSpinner.setAdapter(dateAdapter);
                dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        selectedDate = parent.getItemAtPosition(position).toString();

                        // Each date choice builds a new time adapter and a new listener from that
                        // date's lists.
                        ArrayAdapter<String> timeAdapter = new ArrayAdapter<>(UserDetails.this, android.R.layout.simple_dropdown_item_1line, dateTimeSlotsMap.get(selectedDate).get("time"));
                        timeSpinner.setAdapter(timeAdapter);
                        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                // The position indexes the parallel id list, so selectedTime gets
                                // the slot id.
                                selectedTime = dateTimeSlotsMap.get(selectedDate).get("id").get(i);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                timSlotCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reloads the vendor's full catalogue with action getCategoriesWithItems; it runs from the
     * continue button of the order-failure dialog. It fills the shared category and item maps,
     * saves them to the sub-vendor's CAT_ITEMS preferences and then opens MyBasket in a cleared
     * task. A failure shows the message and stays on this screen.
     */
    private class GetCategoriesWithItems extends AsyncTask<String, Void, Void> {

        private ProgressDialog loadingDialog = new ProgressDialog(UserDetails.this);
        int statusCode = 0;
        private String statusMsg, versionName = "";
        /**
         * Per-category lists kept only inside this task and saved by index. allItemImages keeps
         * items in insertion order.
         */
        ArrayList<String> offers = new ArrayList<String>(), catNote = new ArrayList<String>(), isPreBook = new ArrayList<String>();
        Map<String, Map<String, ArrayList<String>>> allItemImages = new LinkedHashMap<String, Map<String, ArrayList<String>>>();

        @Override
        protected void onPreExecute() {
            this.loadingDialog.setMessage("Loading...");
            this.loadingDialog.show();
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String postReceiverUrl = Properties.SERVER_URL;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "getCategoriesWithItems");
                jsonObject.put("vendor_id", SubVendors.subVendorId);
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                InputStream is = conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                String jsonData = response.toString();
                JSONObject rootObject = new JSONObject(jsonData);
                JSONObject responseObject = rootObject.getJSONObject("response");

                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");

                if (statusCode == 0) {
                    JSONObject dataObject = responseObject.getJSONObject("data");

                    JSONArray catArray = dataObject.getJSONArray("categories");

                    // Each category adds one entry to every category list, so index i refers to
                    // the same category in all of them.
                    for (int i = 0; i < catArray.length(); i++) {
                        JSONObject catObject = catArray.getJSONObject(i);
                        categoryId.add(catObject.getString("category_id"));
                        categoryName.add(catObject.getString("category_name"));
                        offers.add(catObject.getString("offer_title"));
                        catNote.add(catObject.getString("category_note"));
                        isPreBook.add(catObject.getString("pre_book"));
                        pcPerUnitEnabled.put(catObject.getString("category_id"), catObject.getString("pieces_per_unit_enabled"));

                        JSONArray itemArray = catObject.getJSONArray("items");
                        ArrayList<String> itemId = new ArrayList<String>(), itemName = new ArrayList<String>(), itemDescription = new ArrayList<String>(),
                                itemRegularPrice = new ArrayList<String>(), itemOfferPrice = new ArrayList<String>(), itemUnit = new ArrayList<String>(),
                                itemPurchaseUnit = new ArrayList<String>(), minQty = new ArrayList<String>(), stepIncrement = new ArrayList<String>(),
                                itemImageUrl = new ArrayList<String>(), pcPerUnit = new ArrayList<String>(), vegNonVegStatus = new ArrayList<String>(), availableQuantity = new ArrayList<String>();

                        // Each item is stored twice: as index j in its category's per-field lists,
                        // and as a keyed map in individualItem that also records its category id.
                        for (int j = 0; j < itemArray.length(); j++) {
                            JSONObject itemObject = itemArray.getJSONObject(j);
                            itemId.add(itemObject.getString("item_id"));
                            itemName.add(itemObject.getString("item_name"));
                            itemDescription.add(itemObject.getString("item_description"));
                            itemRegularPrice.add(itemObject.getString("item_reg_price"));
                            itemOfferPrice.add(itemObject.getString("item_offer_price"));
                            itemUnit.add(itemObject.getString("item_unit"));
                            itemPurchaseUnit.add(itemObject.getString("item_purchase_unit"));
                            minQty.add(itemObject.getString("min_qty"));
                            stepIncrement.add(itemObject.getString("step_increment"));
                            itemImageUrl.add(itemObject.getString("item_img_url"));
                            pcPerUnit.add(itemObject.getString("pieces_per_unit"));
                            vegNonVegStatus.add(itemObject.getString("veg_non_veg_status"));
                            availableQuantity.add(itemObject.getString("available_item_quantity"));

                            Map<String, String> items = new HashMap<String, String>();
                            items.put("item_id", itemObject.getString("item_id"));
                            items.put("cat_id", catObject.getString("category_id"));
                            items.put("item_name", itemObject.getString("item_name"));
                            items.put("item_description", itemObject.getString("item_description"));
                            items.put("item_reg_price", itemObject.getString("item_reg_price"));
                            items.put("item_offer_price", itemObject.getString("item_offer_price"));
                            items.put("item_unit", itemObject.getString("item_unit"));
                            items.put("item_purchase_unit", itemObject.getString("item_purchase_unit"));
                            items.put("min_qty", itemObject.getString("min_qty"));
                            items.put("step_increment", itemObject.getString("step_increment"));
                            items.put("item_img_url", itemObject.getString("item_img_url"));
                            items.put("pieces_per_unit", itemObject.getString("pieces_per_unit"));
                            items.put("veg_non_veg_status", itemObject.getString("veg_non_veg_status"));
                            items.put("available_item_quantity", itemObject.getString("available_item_quantity"));
                            individualItem.put(itemObject.getString("item_id"), items);

                            ArrayList<String> itemImages = new ArrayList<String>();
                            JSONArray itemImagesArray = itemObject.getJSONArray("item_additional_images");

                            // Collects the extra image URLs, kept per item under item_images.
                            for (int l = 0; l < itemImagesArray.length(); l++) {
                                JSONObject object = itemImagesArray.getJSONObject(l);
                                itemImages.add(object.getString("additional_img"));
                            }
                            Map<String, ArrayList<String>> itemImageMap = new HashMap<String, ArrayList<String>>();
                            itemImageMap.put("item_images", itemImages);
                            allItemImages.put(itemObject.getString("item_id"), itemImageMap);
                        }

                        Map<String, ArrayList<String>> catItems = new HashMap<String, ArrayList<String>>();
                        catItems.put("item_name", itemName);
                        catItems.put("item_id", itemId);
                        catItems.put("item_reg_price", itemRegularPrice);
                        catItems.put("item_unit", itemUnit);
                        catItems.put("item_purchase_unit", itemPurchaseUnit);
                        catItems.put("item_offer_price", itemOfferPrice);
                        catItems.put("item_img_url", itemImageUrl);
                        catItems.put("pieces_per_unit", pcPerUnit);
                        catItems.put("veg_non_veg_status", vegNonVegStatus);
                        catItems.put("available_item_quantity", availableQuantity);
                        allCatItems.put(catObject.getString("category_id"), catItems);
                    }
                }
            } catch (Exception e) {
                // Not 0, so a failed reload saves nothing and stays here with the message.
                statusCode = 2;
                statusMsg = getResources().getString(R.string.exception_msg);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            // Only a status of 0 saves anything, and the saving happens on the UI thread after the
            // background work.
            if (statusCode == 0) {
                SharedPreferences offPrefs = getSharedPreferences(SubVendors.subVendorId + "CAT_ITEMS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = offPrefs.edit();

                Gson gson = new Gson();

                String allCatItemsString = gson.toJson(allCatItems);
                String individualItemString = gson.toJson(individualItem);
                String allItemImagesString = gson.toJson(allItemImages);
                String pcPerUnitEnabledString = gson.toJson(pcPerUnitEnabled);

                // The four maps are written as JSON strings through separate editors with apply.
                // The category keys go through the editor below and are written with commit.
                offPrefs.edit().putString("allCatItemsString", allCatItemsString).apply();
                offPrefs.edit().putString("individualItemString", individualItemString).apply();
                offPrefs.edit().putString("allItemImagesString", allItemImagesString).apply();
                offPrefs.edit().putString("pcPerUnitEnabledString", pcPerUnitEnabledString).apply();

                // Stored as cat_list_size plus indexed keys; for i = 0 these are cat_id_0,
                // cat_name_0, offers_0, cat_note_0 and pre_book_0.
                editor.putInt("cat_list_size", categoryId.size());

                for (int i = 0; i < categoryId.size(); i++) {
                    editor.putString("cat_id_" + i, categoryId.get(i));
                    editor.putString("cat_name_" + i, categoryName.get(i));
                    editor.putString("offers_" + i, offers.get(i));
                    editor.putString("cat_note_" + i, catNote.get(i));
                    editor.putString("pre_book_" + i, isPreBook.get(i));
                }
                editor.commit();

                // MyBasket opens in a cleared task, and this screen finishes.
                try {
                    Intent intent = new Intent(UserDetails.this, MyBasket.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();
                } catch (Exception e) {
                    showSnackBar("Something went wrong. Please try again later.");
                }

            } else {
                showSnackBar(statusMsg);
            }
        }
    }

    /**
     * Posts the order with the action chosen at confirmation. status_code 0 leads on: an online
     * payment goes to PaymentGateway with the session, and a cash order clears the cart and shows
     * the server message. status_code 1 carries a revised item list, and the stored cart is
     * rebuilt from it. Any outcome other than 0 shows the failure dialog, whose buttons depend on
     * shop_status.
     */
    private class SaveOrderDetails extends AsyncTask<String, Void, Void> {

        private ProgressDialog loadingDialog = new ProgressDialog(UserDetails.this);

        /**
         * Starts at 2, so a request that fails before any status is parsed never takes the
         * status-0 branch.
         */
        int statusCode = 2;
        private String statusMsg, sessionId, paymentUrl;
        /**
         * The form values are captured when the task is created on the UI thread.
         */
        String name = username.getText().toString();
        String mobile = userMobile.getText().toString();
        String email = userEmail.getText().toString();
        String address = userAddress.getText().toString();
        String instructionText = instruction.getText().toString();

        /**
         * Shows the same blocking progress dialog as the other tasks.
         */
        @Override
        protected void onPreExecute() {
            this.loadingDialog.setMessage("Loading...");
            this.loadingDialog.show();
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... params) {
            String versionName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String postReceiverUrl = Properties.SERVER_URL;

            JSONObject jsonObject = new JSONObject();
            try {
                // customer_address is the address text, a comma and a space, then the area name.
                // delivery_date and id_delivery_timeslot are empty strings when no slot was
                // chosen.
                jsonObject.put("action", action);
                jsonObject.put("vendor_id", SubVendors.subVendorId);
                jsonObject.put("customer_name", name);
                jsonObject.put("customer_phone", mobile);
                jsonObject.put("customer_email", email);
                jsonObject.put("customer_city", selectedCity);
                jsonObject.put("customer_area_id", areaNameIdMap.get(selectedArea));
                jsonObject.put("customer_address", address + ", " + selectedArea);
                jsonObject.put("order_items", new JSONArray(itemL));
                jsonObject.put("total_amt", totalAmt);
                // redeem_points is sent only when points came with the intent.
                if (!points.equals(""))
                    jsonObject.put("redeem_points", points);

                jsonObject.put("delivery_option_type", deliveryOption);
                jsonObject.put("special_instructions", instructionText);
                // reg_id comes from a static field on SplashScreen.
                jsonObject.put("reg_id", SplashScreen.regId);
                jsonObject.put("delivery_date", selectedDate);
                jsonObject.put("id_delivery_timeslot", selectedTime);
                jsonObject.put("app_version", versionName);

            } catch (JSONException e) {
                showSnackBar("Something went wrong. Please try again later.");
            }

            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // The body is sent as UTF-8 bytes, so names and instructions outside ASCII keep
                // their characters.
                wr.write(jsonObject.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

                InputStream is = conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                String jsonData = response.toString();
                JSONObject rootObject = new JSONObject(jsonData);
                JSONObject responseObject = rootObject.getJSONObject("response");

                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");
                // Every reply must carry shop_status. If it is missing, the exception is caught
                // below and the dialog uses whatever status was parsed before it.
                shopStatus = responseObject.getInt("shop_status");

                if (statusCode == 1) {
                    // The cart is rebuilt from the server's order_items only when that field is
                    // not empty text.
                    if (!responseObject.getString("order_items").equals("") && !responseObject.getString("order_items").equals(null)) {
                        JSONArray orderItemsArray = responseObject.getJSONArray("order_items");

                        ArrayList<String> itemId = new ArrayList<String>(),
                                itemQty = new ArrayList<String>(),
                                itemRegularPrice = new ArrayList<String>(),
                                itemOfferPrice = new ArrayList<String>();

                        Gson gson = new Gson();
                        // Reads the stored cart again rather than the field, so the rebuild starts
                        // from what was saved.
                        SharedPreferences cartPrefs = getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = cartPrefs.edit();

                        String cartItemsStringCopy = cartPrefs.getString("cartItemsString", "");

                        Type cartItemsCopyType = new TypeToken<Map<String, Map<String, String>>>() {
                        }.getType();

                        Map<String, Map<String, String>> cartItems = new HashMap<String, Map<String, String>>();

                        if (!cartItemsStringCopy.equals("")) {
                            cartItems = gson.fromJson(cartItemsStringCopy, cartItemsCopyType);
                        }

                        Map<String, Map<String, String>> tempCartOldItems = new HashMap<String, Map<String, String>>();

                        boolean itemAvailability;
                        // For each cart item, the server list is scanned until the same id
                        // appears. The map built during the scan then holds that item's server
                        // prices, quantity and total, its category ids from the old cart, and its
                        // name and units from individualItem. Items the server did not list are
                        // dropped. Example: a cart with A and B where only A comes back leaves a
                        // cart holding A at the server's figures.
                        for (String id : cartItems.keySet()) {
                            itemAvailability = false;
                            Map<String, String> items = new HashMap<String, String>();
                            for (int j = 0; j < orderItemsArray.length(); j++) {
                                JSONObject itemObject = orderItemsArray.getJSONObject(j);
                                itemId.add(itemObject.getString("item_id"));
                                itemRegularPrice.add(itemObject.getString("item_reg_price"));
                                itemOfferPrice.add(itemObject.getString("item_offer_price"));
                                itemQty.add(itemObject.getString("item_qty"));

                                items.put("item_id", itemObject.getString("item_id"));
                                items.put("cat_id", cartItems.get(id).get("cat_id"));
                                items.put("unique_cat_id", cartItems.get(id).get("unique_cat_id"));
                                items.put("item_reg_price", itemObject.getString("item_reg_price"));
                                items.put("item_offer_price", itemObject.getString("item_offer_price"));
                                items.put("item_qty", itemObject.getString("item_qty"));
                                items.put("total", itemObject.getString("item_total_price"));
                                // Every scanned server item must exist in individualItem, because
                                // its fields are read before the id match is tested.
                                items.put("item_name", individualItem.get(itemObject.getString("item_id")).get("item_name"));
                                items.put("item_unit", individualItem.get(itemObject.getString("item_id")).get("item_unit"));
                                items.put("item_purchase_unit", individualItem.get(itemObject.getString("item_id")).get("item_purchase_unit"));

                                if (id.equals(itemObject.getString("item_id"))) {
                                    itemAvailability = true;
                                    break;
                                }
                            }
                            if (itemAvailability)
                                tempCartOldItems.put(id, items);
                        }
                        cartItems = tempCartOldItems;
                        String cartItemsString = gson.toJson(cartItems);
                        // The pruned cart replaces the stored one.
                        cartPrefs.edit().putString("cartItemsString", cartItemsString).apply();
                        editor.commit();
                    }
                } else {
                    // For any status other than 1 with online payment, the reply must carry
                    // session_id. The payment URL is the stored base URL followed by ?sid= and
                    // that id.
                    if (selectedPayMentMethod.equals("online")) {
                        sessionId = responseObject.getString("session_id");
                        paymentUrl = pUrl + "?sid=" + sessionId;
                    }
                }
            } catch (Exception e) {
                // A failure leaves statusCode at its last value, which is 2 if nothing was parsed.
                showSnackBar("Something went wrong. Please try again later.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            if (statusCode == 0) {
                // The cart is not cleared on the online path. PaymentGateway receives the session,
                // URL, points, delivery charge and subTotal.
                if (selectedPayMentMethod.equals("online")) {
                    Intent intent = new Intent(UserDetails.this, PaymentGateway.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("sessionId", sessionId);
                    intent.putExtra("paymentUrl", paymentUrl);
                    intent.putExtra("points", points);
                    intent.putExtra("deliveryCharge", deliveryCharge);
                    intent.putExtra("subTotal", subTotal);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();
                } else {
                    // A completed cash order removes the stored cart and the static order lines,
                    // then shows the server message with a choice of exit or continue to
                    // LandingPage.
                    SharedPreferences cartPrefs = getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = cartPrefs.edit();
                    editor.remove("cartItemsString");
                    editor.commit();
                    itemL.clear();
                    AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    exit.setNegativeButton("continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(UserDetails.this, LandingPage.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        }
                    });
                    exit.show();
                }
            } else {
                // shop_status 1 offers only Exit. Any other value offers continue, which reloads
                // the catalogue and then opens MyBasket with the cart as stored, including any
                // pruning done above.
                if (shopStatus == 1) {
                    AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    exit.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    exit.show();
                } else {
                    AlertDialog.Builder exit = new AlertDialog.Builder(UserDetails.this, R.style.AppCompatAlertDialogStyle);
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    exit.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            new GetCategoriesWithItems().execute();
                        }
                    });
                    exit.show();
                }
            }
        }
    }
}
