/*
 * Runs the step where a customer enters a one-time code for the stored mobile number and then
 * carries on with the checkout that opened this screen. onCreate applies the per-vendor colours,
 * loads the cached item catalog and copies the order details from the intent extras into fields.
 * Pressing verify runs VerifyOTP. On success it marks the number verified and then either posts
 * the order through SaveOrderDetails or passes the details to PickupPoints. SaveOrderDetails opens
 * the payment page, confirms the order, or shows the server's message; in that last case
 * GetCategoriesWithItems can reload the catalog before opening MyBasket. All three tasks POST JSON
 * to one server URL and share this activity's fields and the preference files named by
 * SubVendors.subVendorId.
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
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick below is the activity's click handler for the verify button. The entered code is read
 * from the OTP field both there and later on VerifyOTP's background thread.
 */
public class OTP extends AppCompatActivity implements View.OnClickListener  {
    Button verifyOTP;
    /**
     * This field has the same name as the class. In expressions such as OTP.getText(), the simple
     * name resolves to this EditText, while OTP.this still names the activity instance.
     */
    EditText OTP;
    String buttonTextColor, headerColor, textColor;
    /**
     * Order details copied from the launching intent in onCreate. Any key absent from the extras
     * leaves its field null. They are forwarded unchanged to PickupPoints or PaymentGateway, or
     * sent in the order request.
     */
    String selectedCity, selectedDate, selectedTime, custAddress, custAreaId, action,
            selectedPayMentMethod, deliveryOption, deliveryCharge;
    /**
     * Received as a float extra and only passed on, to UserDetails, PickupPoints or
     * PaymentGateway; the order request sends totalAmt instead.
     */
    float subTotal = 0;
    /**
     * The empty string means no points. SaveOrderDetails adds redeem_points to the request only
     * when this is non-empty.
     */
    String points = "";
    /**
     * Set by VerifyOTP when sending, reading or parsing fails. Its onPostExecute needs this flag
     * because both a failure and a success leave statusCode at 0. Nothing in this activity sets it
     * back to false.
     */
    boolean exception = false;
    /**
     * Sent as total_amt in the order request and as total_amount to PickupPoints; it stays 0 when
     * the intent does not carry it.
     */
    float totalAmt = 0;
    /**
     * Catalog lookup keyed by item id, where each value maps attribute names such as item_name and
     * item_unit to strings. onCreate replaces this empty map with the copy stored under
     * individualItemString. SaveOrderDetails reads names and units from it, and
     * GetCategoriesWithItems adds or overwrites entries before saving it back.
     */
    Map<String, Map<String, String>> individualItem = new HashMap<String, Map<String, String>>();
    /**
     * Maps a category id to its pieces_per_unit_enabled string. GetCategoriesWithItems fills it
     * and saves it as pcPerUnitEnabledString.
     */
    Map<String, String> pcPerUnitEnabled = new HashMap<String, String>();
    /**
     * Parallel with categoryName: index i of both lists is the same category, in the order the
     * server sent them. They belong to the activity, not to a task, so their entries build up over
     * every catalog load in one activity instance.
     */
    ArrayList<String> categoryId = new ArrayList<String>();
    ArrayList<String> categoryName = new ArrayList<String>();
    /**
     * Maps a category id to a map from attribute name to a list. Each list holds that attribute
     * for every item of the category, and the lists share indices, so index j across all of them
     * describes one item.
     */
    Map<String, Map<String, ArrayList<String>>> allCatItems
            = new HashMap<String, Map<String, ArrayList<String>>>();
    /**
     * Base payment address read from the payU preferences. SaveOrderDetails appends the session id
     * to it to build the URL for online payment.
     */
    String pUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        // Installs a process-wide handler for uncaught exceptions on any thread, not only this
        // screen's. It relaunches SplashScreen as the root of a new task and then ends the process
        // with System.exit(0). The handler stays active after this activity finishes, until
        // something else replaces it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                Intent intent = new Intent(OTP.this, SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                System.exit(0);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only checks that some network is active, not that the server can be reached. The dialog
        // does not stop onCreate: the rest of setup still runs behind it, and the exit button only
        // finishes this activity.
        if(!isNetworkAvailable()){
            AlertDialog.Builder exit = new AlertDialog.Builder(this,
                    R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Please check your data connection. Please restart the app.");
            exit.setCancelable(false);
            exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            exit.show();
        }

        OTP = (EditText) findViewById(R.id.otp);
        verifyOTP = (Button) findViewById(R.id.verify_otp);

        // Theme colours are stored per vendor in a file named after SubVendors.subVendorId
        // followed by INITIALIZE. Color.parseColor accepts strings such as #RRGGBB and throws on
        // text it cannot parse, and any such throw reaches the handler installed above.
        SharedPreferences sharedPreferencesInit = getSharedPreferences(
                SubVendors.subVendorId + "INITIALIZE", Context.MODE_PRIVATE);
        buttonTextColor = sharedPreferencesInit.getString("buttonTextColor", "");
        headerColor = sharedPreferencesInit.getString("headerColor", "");
        textColor = sharedPreferencesInit.getString("textColor", "");

        verifyOTP.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        verifyOTP.setTextColor(Color.parseColor(buttonTextColor));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is wrapped in a Spannable so its colour can be changed. The span runs from 0
        // to the full length, so the whole title is recoloured.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                Color.parseColor(headerColor)));

        SharedPreferences payUPrefs = getSharedPreferences("payU", Context.MODE_PRIVATE);
        pUrl = payUPrefs.getString("pu", "");

        Gson gson = new Gson();
        // The catalog is stored as JSON under individualItemString in the vendor's CAT_ITEMS file.
        // The TypeToken gives Gson the full generic type, so the nested maps come back with String
        // keys and String values.
        SharedPreferences sharedPreferences = getSharedPreferences(
                SubVendors.subVendorId + "CAT_ITEMS", Context.MODE_PRIVATE);
        String individualItemString = sharedPreferences.getString("individualItemString", "");
        Type type = new TypeToken<Map<String, Map<String, String>>>(){}.getType();
        individualItem = gson.fromJson(individualItemString, type);

        // Each extra is copied only when present, so a missing key leaves the field at its
        // declared value: null for the strings, 0 for totalAmt and subTotal, and the empty string
        // for points.
        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("customer_city")){
            selectedCity = getIntent().getStringExtra("customer_city");
        }

        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("customer_area_id")) {
            custAreaId = getIntent().getStringExtra("customer_area_id");
        }

        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("customer_address")) {
            custAddress = getIntent().getStringExtra("customer_address");
        }

        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("total_amt")) {
            totalAmt = getIntent().getFloatExtra("total_amt", 0);
        }

        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("delivery_date")) {
            selectedDate = getIntent().getStringExtra("delivery_date");
        }

        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("id_delivery_timeslot")) {
            selectedTime = getIntent().getStringExtra("id_delivery_timeslot");
        }

        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("action")) {
            action = getIntent().getStringExtra("action");
        }

        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("selectedPayMentMethod")) {
            selectedPayMentMethod = getIntent().getStringExtra("selectedPayMentMethod");
        }

        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("deliveryOption")) {
            deliveryOption = getIntent().getStringExtra("deliveryOption");
        }

        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("deliveryCharge")) {
            deliveryCharge = getIntent().getStringExtra("deliveryCharge");
        }

        // hasExtra returns false when the intent carries no extras at all. That makes it
        // equivalent to the null-checked containsKey tests above.
        if(getIntent().hasExtra("subTotal")){
            subTotal = getIntent().getFloatExtra("subTotal", 0);
        }

        if(getIntent().hasExtra("points")){
            points = getIntent().getStringExtra("points");
        }
    }

    @Override
    public void onClick(View v) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        // Only an empty field is rejected here. Any other check on the code is left to the server,
        // which answers with status_code and status_msg.
        if(OTP.getText().toString().equals("")){
            showSnackBar("Please enter otp.");
        }else{
            new VerifyOTP().execute();
        }
    }

    /**
     * The one error display used by the activity and by all three tasks: a long snackbar with a
     * red background, anchored to the content view.
     */
    void showSnackBar(String msg){
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg,
                Snackbar.LENGTH_LONG);
        snackBar.getView().setBackgroundColor(Color.RED);
        snackBar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow follows the same path as the back key, returning to UserDetails.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Going back starts UserDetails in a cleared task instead of returning through the back
        // stack. So subTotal, points and deliveryCharge are passed again as extras; the address,
        // date, time slot and payment method are not sent back.
        Intent intent = new Intent(OTP.this, UserDetails.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("subTotal", subTotal);
        intent.putExtra("points", points);
        intent.putExtra("deliveryCharge", deliveryCharge);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing the back key goes to onBackPressed. Because super is not called, the default
        // back handling in Activity.onKeyUp does not run here.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            onBackPressed();
        }
        return false;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active. Any non-null result counts
        // as available, even one that is still connecting.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Verifies the code with the server and chooses the next step in onPostExecute. There are
     * three outcomes: statusCode 0 with exception false is a verified code, statusCode 0 with
     * exception true is a failed request, and any other status is a rejection whose status_msg is
     * shown.
     */
    private class VerifyOTP extends AsyncTask<String, Void, Void> {
        private ProgressDialog loadingDialog;
        private String statusMsg;
        /**
         * Starts at 0, the same value the server uses for success. A failed request therefore
         * leaves it at 0, and the activity's exception flag is what tells the two apart.
         */
        int statusCode = 0;
        Map<String, Map<String, String>> FavVendorsMap
                = new LinkedHashMap<String, Map<String, String>>();

        /**
         * The dialog is built in the constructor, which runs on the UI thread because execute is
         * called from onClick.
         */
        public VerifyOTP() {
            loadingDialog = new ProgressDialog(OTP.this);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable, so back presses and outside taps cannot dismiss it
            // while the request runs. onPostExecute dismisses it before anything else.
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... params) {
            // The app's versionName is sent as app_version. If the package lookup fails, it stays
            // the empty string and the request is still sent.
            String versionName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String postReceiverUrl = Properties.SERVER_URL;
            JSONObject jsonObject = new JSONObject();
            String mobile = "";

            try {
                // The mobile number comes from the shared user-data preferences, not from this
                // screen. With no number stored, mobile_no is sent as the empty string.
                SharedPreferences pref = getSharedPreferences(Properties.USER_DATA, Context.MODE_PRIVATE);
                if (pref.contains("mobile")) {
                    mobile = pref.getString("mobile", "");
                }
                // Request fields: action verifyCustomerOTP, vendor_id, mobile_no, otp and
                // app_version. The code is read from the EditText on the background thread at this
                // point.
                jsonObject.put("action", "verifyCustomerOTP");
                jsonObject.put("vendor_id", SubVendors.subVendorId);
                jsonObject.put("mobile_no", mobile);
                jsonObject.put("otp", OTP.getText().toString());
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar(OTP.this.getResources().getString(R.string.exception_msg));
            }

            try {
                // All three tasks post to the same Properties.SERVER_URL, and the action field in
                // the body chooses the operation.
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // The header declares a form encoding, but the body written below is the JSON text
                // itself, not key=value pairs.
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Send request
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                // writeBytes writes only the low eight bits of each char. The body therefore
                // matches the JSON exactly only while every character is at or below U+00FF;
                // SaveOrderDetails writes UTF-8 bytes instead.
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();
                // Get Response
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        is));
                String line;
                StringBuffer response = new StringBuffer();
                // readLine strips line endings, so each line is followed by a carriage return.
                // JSON treats it as whitespace, so parsing is not affected.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                // The reply must contain a response object holding status_msg and status_code. If
                // either is absent, the JSONException is handled like any other failure.
                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");

            } catch (Exception e) {
                // Any failure while connecting, sending, reading or parsing ends here. Setting
                // exception makes onPostExecute show the restart dialog rather than treat the
                // unchanged statusCode of 0 as a verified code.
                showSnackBar(OTP.this.getResources().getString(R.string.exception_msg));
                exception = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            loadingDialog.dismiss();
            if(statusCode == 0) {
                if(exception){
                    AlertDialog.Builder builder = new AlertDialog.Builder(OTP.this,
                            R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("Something went wrong. Please try again later.");
                    builder.setCancelable(false);
                    // Restart App clears the task and starts again at SplashScreen; Exit only
                    // finishes this activity.
                    builder.setPositiveButton("Restart App", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(OTP.this, SplashScreen.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        }
                    });
                    builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }else {
                    // A verified number is recorded per vendor in the VERIFIED_NO file, as
                    // is_verified 1 together with the mobile it applies to. commit writes this
                    // synchronously before the next screen or task starts.
                    SharedPreferences userData = getSharedPreferences(
                            Properties.USER_DATA, Context.MODE_PRIVATE);
                    String mobile = userData.getString("mobile", "");

                    SharedPreferences sharedPreferences = getSharedPreferences(
                            SubVendors.subVendorId + "VERIFIED_NO", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("is_verified", "1");
                    editor.putString("mobile", mobile);
                    editor.commit();
                    // Home delivery places the order at once through SaveOrderDetails. Any other
                    // deliveryOption value opens PickupPoints with the totals, action, payment
                    // method and points, where totalAmt is sent as total_amount.
                    if(deliveryOption.equals("delivery")){
                        new SaveOrderDetails().execute();
                    }else{
                        Intent intent = new Intent(OTP.this, PickupPoints.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("total_amount", totalAmt);
                        intent.putExtra("action", action);
                        intent.putExtra("selectedPayMentMethod", selectedPayMentMethod);
                        intent.putExtra("deliveryCharge", deliveryCharge);
                        intent.putExtra("subTotal", subTotal);
                        intent.putExtra("points", points);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.slide_in_left,
                                android.R.anim.slide_out_right);
                        finish();
                    }
                }
            } else {
                // A rejected code clears this vendor's stored verification, setting is_verified to
                // 0 and mobile to the empty string, and then shows the server's status_msg.
                SharedPreferences verifiedNoPrefs = getSharedPreferences(
                        SubVendors.subVendorId + "VERIFIED_NO", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = verifiedNoPrefs.edit();
                editor.putString("is_verified", "0");
                editor.putString("mobile", "");
                editor.commit();
                showSnackBar(statusMsg);
            }
        }
    }

    /**
     * Posts the whole order and routes the user according to the reply. statusCode starts at 2 and
     * shopStatus at 0, so a request that fails before the reply is read matches neither 0 (order
     * accepted) nor shop_status 1. That case falls through to the last dialog in onPostExecute.
     */
    private class SaveOrderDetails extends AsyncTask<String, Void, Void> {

        private ProgressDialog loadingDialog;
        private String statusMsg;
        int statusCode = 2;
        int shopStatus;
        /**
         * Set only when the payment method is online and the reply's status is anything other than
         * 1.
         */
        private String paymentUrl, sessionId;

        public SaveOrderDetails() {
            loadingDialog = new ProgressDialog(OTP.this);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);

        }

        @Override
        protected Void doInBackground(String... params) {
            String versionName = "";
            try {
                // Same version lookup as in VerifyOTP; an empty versionName does not stop the
                // order request.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String postReceiverUrl = Properties.SERVER_URL;
            JSONObject jsonObject = new JSONObject();

            SharedPreferences userData = getSharedPreferences(Properties.USER_DATA,
                    Context.MODE_PRIVATE);

            try {
                // The action is the one received from the intent, not a fixed value, so the screen
                // that launched this activity decides which server operation places the order.
                jsonObject.put("action", action);
                jsonObject.put("vendor_id", SubVendors.subVendorId);
                jsonObject.put("customer_name", userData.getString("name", ""));
                jsonObject.put("customer_phone", userData.getString("mobile", ""));
                jsonObject.put("customer_email", userData.getString("email", ""));
                jsonObject.put("customer_city", selectedCity);
                jsonObject.put("customer_area_id", custAreaId);
                jsonObject.put("customer_address", custAddress);
                // The items come from the static UserDetails.itemL list and special_instructions
                // from UserDetails.instructions, so both must already be filled before this task
                // runs.
                jsonObject.put("order_items", new JSONArray(UserDetails.itemL));
                jsonObject.put("total_amt", totalAmt);
                if(!points.equals("")){
                    jsonObject.put("redeem_points", points);
                }
                // Always delivery here, because this task only starts after deliveryOption has
                // matched delivery in VerifyOTP.
                jsonObject.put("delivery_option_type", "delivery");
                jsonObject.put("special_instructions", UserDetails.instructions);
                // The registration id is read from the static SplashScreen.regId field.
                jsonObject.put("reg_id", SplashScreen.regId);
                jsonObject.put("delivery_date", selectedDate);
                jsonObject.put("id_delivery_timeslot", selectedTime);
                jsonObject.put("app_version", versionName);
            } catch (JSONException e) {
                showSnackBar("Something went wrong. Please try again later.");
            }

            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                // Unlike the other two requests, the body is encoded as UTF-8 bytes. Names,
                // addresses and instructions outside Latin-1 therefore reach the server unchanged.
                wr.write(jsonObject.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();
                // Get Response
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");
                // shop_status is read for every reply. If it is absent, the throw comes after
                // statusCode and statusMsg are already set, so shopStatus stays 0 and nothing
                // below runs.
                shopStatus = responseObject.getInt("shop_status");

                // Status 1 means the server returned order_items. The stored cart is rebuilt from
                // them here, and onPostExecute then shows the message dialog that offers a catalog
                // reload.
                if(statusCode == 1){
                    if(!responseObject.getString("order_items").equals("")
                            && !responseObject.getString("order_items").equals(null)) {

                        JSONArray orderItemsArray = responseObject.getJSONArray("order_items");

                        ArrayList<String> itemId = new ArrayList<String>();
                        ArrayList<String> itemQty = new ArrayList<String>();
                        ArrayList<String> itemRegularPrice = new ArrayList<String>();
                        ArrayList<String> itemOfferPrice = new ArrayList<String>();

                        Gson gson = new Gson();
                        SharedPreferences sharedPreferences = getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The cart is stored as JSON under cartItemsString and keyed by item id.
                        // If nothing is stored, cartItems stays the empty map and the rebuild
                        // produces an empty cart.
                        String cartItemsStringCopy = sharedPreferences.getString("cartItemsString", "");
                        Type type = new TypeToken<Map<String, Map<String, String>>>() {
                        }.getType();
                        Map<String, Map<String, String>> cartItems = new HashMap<String, Map<String, String>>();
                        if (!cartItemsStringCopy.equals("")) {
                            cartItems = gson.fromJson(cartItemsStringCopy, type);
                        }

                        // For each cart key, the loop scans the server items until one has the
                        // same item_id. Each pass overwrites the same keys in items, so after the
                        // break the map holds the matching server entry's prices, quantity and
                        // total. It also holds cat_id and unique_cat_id from the old cart entry,
                        // and the name and units from individualItem. Example: for cart keys 7 and
                        // 9 and server items 9 and 12, key 7 scans both without a match and is
                        // dropped, while key 9 matches at index 0 and is kept with the server's
                        // values.
                        Map<String, Map<String, String>> tempCartOldItems = new HashMap<String, Map<String, String>>();
                        for (String id : cartItems.keySet()) {
                            boolean itemAvailability = false;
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
                                // Every item_id the server returns must be present in
                                // individualItem. For an absent id, get returns null, the next get
                                // throws, and the task ends in the outer catch.
                                items.put("item_name", individualItem.get(itemObject.getString("item_id"))
                                        .get("item_name"));
                                items.put("item_unit", individualItem.get(itemObject.getString("item_id"))
                                        .get("item_unit"));
                                items.put("item_purchase_unit", individualItem.get(itemObject.getString("item_id"))
                                        .get("item_purchase_unit"));

                                if (id.equals(itemObject.getString("item_id"))) {
                                    itemAvailability = true;
                                    break;
                                }
                            }
                            if (itemAvailability) {
                                tempCartOldItems.put(id, items);
                            }
                        }

                        // Cart entries the server did not return are no longer in the stored cart.
                        cartItems = tempCartOldItems;
                        String cartItemsString = gson.toJson(cartItems);
                        // The rebuilt cart replaces cartItemsString in the vendor's CART_ITEMS
                        // file.
                        sharedPreferences.edit().putString("cartItemsString", cartItemsString)
                                .apply();
                        editor.commit();
                    }

                }else {
                    // Any status other than 1, including 0, reads session_id when paying online,
                    // so such a reply must carry it. Example: if pUrl is P and the session id is
                    // 42, paymentUrl becomes P?sid=42.
                    if(selectedPayMentMethod.equals("online")) {
                        sessionId = responseObject.getString("session_id");
                        paymentUrl = pUrl + "?sid=" + sessionId;
                    }
                }
            } catch (Exception e) {
                showSnackBar("Something went wrong. Please try again later.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            loadingDialog.dismiss();
            // Status 0 means the order was accepted. Online payment continues in PaymentGateway
            // with the session id and URL; any other method clears the cart and shows the server's
            // message.
            if(statusCode == 0) {
                if(selectedPayMentMethod.equals("online")) {

                    Intent intent = new Intent(OTP.this, PaymentGateway.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("sessionId", sessionId);
                    intent.putExtra("paymentUrl", paymentUrl);
                    intent.putExtra("deliveryCharge", deliveryCharge);
                    intent.putExtra("subTotal", subTotal);
                    intent.putExtra("points", points);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);
                    finish();

                }else {
                    // The stored cart is removed only on this non-online path; it stays stored
                    // when PaymentGateway is opened.
                    SharedPreferences sharedPreferences = getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("cartItemsString");
                    editor.commit();

                    // itemL is a static list on UserDetails, so clearing it also empties the items
                    // sent with any later order in this process.
                    UserDetails.itemL.clear();

                    AlertDialog.Builder exit = new AlertDialog.Builder(OTP.this,
                            R.style.AppCompatAlertDialogStyle);
                    exit.setMessage(statusMsg);
                    exit.setCancelable(false);
                    exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    // exit only finishes this activity, while continue starts LandingPage in a
                    // fresh task.
                    exit.setNegativeButton("continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(OTP.this, LandingPage.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left,
                                    android.R.anim.slide_out_right);
                            finish();
                        }
                    });AlertDialog alertDialog = exit.create();
                    alertDialog.show();
                }
            }else if (shopStatus == 1) {
                AlertDialog.Builder exit = new AlertDialog.Builder(OTP.this,
                        R.style.AppCompatAlertDialogStyle);
                exit.setMessage(statusMsg);
                exit.setCancelable(false);
                exit.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });AlertDialog alertDialog = exit.create();
                alertDialog.show();
            }
            else {
                AlertDialog.Builder exit = new AlertDialog.Builder(OTP.this,
                        R.style.AppCompatAlertDialogStyle);
                exit.setMessage(statusMsg);
                exit.setCancelable(false);
                exit.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        new GetCategoriesWithItems().execute();
                    }
                });AlertDialog alertDialog = exit.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Downloads the vendor's full category and item list and merges it into the activity's catalog
     * fields. On success it saves everything to the CAT_ITEMS preferences and opens MyBasket.
     * offers, catNote and isPreBook are indexed in step with the activity's categoryId list, and
     * allItemImages maps each item id to its extra image URLs.
     */
    private class GetCategoriesWithItems extends AsyncTask<String, Void, Void> {
        private ProgressDialog loadingDialog;
        private String statusMsg;
        int statusCode = 0;
        ArrayList<String> offers = new ArrayList<String>();
        ArrayList<String> catNote = new ArrayList<String>();
        ArrayList<String> isPreBook = new ArrayList<String>();
        Map<String, Map<String, ArrayList<String>>> allItemImages =
                new LinkedHashMap<String, Map<String, ArrayList<String>>>();

        public GetCategoriesWithItems() {
            loadingDialog = new ProgressDialog(OTP.this);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... params) {
            String versionName = "";
            try {
                // Same version lookup as in the other two tasks.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String postReceiverUrl = Properties.SERVER_URL;
            JSONObject jsonObject = new JSONObject();

            try {
                // Only action, vendor_id and app_version are sent. The reply carries the whole
                // catalog under response, then data, then categories.
                jsonObject.put("action", "getCategoriesWithItems");
                jsonObject.put("vendor_id", SubVendors.subVendorId);
                jsonObject.put("app_version", versionName);

            } catch (JSONException e) {
                showSnackBar(OTP.this.getResources().getString(R.string.exception_msg));
            }

            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Send request
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();
                // Get Response
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");

                // Only status 0 carries data. Any other status leaves every collection unchanged
                // and onPostExecute shows statusMsg.
                if (statusCode == 0) {

                    JSONObject dataObject = responseObject.getJSONObject("data");
                    JSONArray catArray = dataObject.getJSONArray("categories");

                    for (int i = 0; i < catArray.length(); i++) {

                        JSONObject catObject = catArray.getJSONObject(i);
                        categoryId.add(catObject.getString("category_id"));
                        categoryName.add(catObject.getString("category_name"));
                        offers.add(catObject.getString("offer_title"));
                        catNote.add(catObject.getString("category_note"));
                        isPreBook.add(catObject.getString("pre_book"));
                        // Keyed by category id, so a category id that appears twice keeps its last
                        // value, while the lists gain one entry for each appearance.
                        pcPerUnitEnabled.put(catObject.getString("category_id"),
                                catObject.getString("pieces_per_unit_enabled"));

                        JSONArray itemArray = catObject.getJSONArray("items");


                        // Per-category column lists: index j in every list is the j-th item of
                        // this category, in the order the server sent them.
                        ArrayList<String> itemId = new ArrayList<String>();
                        ArrayList<String> itemName = new ArrayList<String>();
                        ArrayList<String> itemDescription = new ArrayList<String>();
                        ArrayList<String> itemRegularPrice = new ArrayList<String>();
                        ArrayList<String> itemOfferPrice = new ArrayList<String>();
                        ArrayList<String> itemUnit = new ArrayList<String>();
                        ArrayList<String> itemPurchaseUnit = new ArrayList<String>();
                        ArrayList<String> minQty = new ArrayList<String>();
                        ArrayList<String> stepIncrement = new ArrayList<String>();
                        ArrayList<String> itemImageUrl = new ArrayList<String>();
                        ArrayList<String> pcPerUnit = new ArrayList<String>();
                        ArrayList<String> vegNonVegStatus = new ArrayList<String>();
                        ArrayList<String> availableQuantity = new ArrayList<String>();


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

                            // The same item is also stored as one map of all its attributes in
                            // individualItem, under its item_id. An id already present, including
                            // one from the copy loaded in onCreate, is overwritten with the new
                            // values.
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


                            // Extra images come from each entry's additional_img in
                            // item_additional_images and are stored under item_images for this
                            // item id. An empty array gives an empty list.
                            ArrayList<String> itemImages = new ArrayList<String>();
                            JSONArray itemImagesArray = itemObject.getJSONArray("item_additional_images");
                            for (int l = 0; l < itemImagesArray.length(); l++) {
                                JSONObject object = itemImagesArray.getJSONObject(l);
                                itemImages.add(object.getString("additional_img"));
                            }
                            Map<String, ArrayList<String>> itemImageMap = new HashMap<String, ArrayList<String>>();
                            itemImageMap.put("item_images", itemImages);
                            allItemImages.put(itemObject.getString("item_id"), itemImageMap);
                        }

                        // Only ten of the thirteen column lists go into the category map;
                        // description, min_qty and step_increment are kept only in the per-item
                        // map above.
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
                statusMsg = OTP.this.getResources().getString(R.string.exception_msg);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            loadingDialog.dismiss();
            if (statusCode == 0) {
                SharedPreferences sharedPreferences = getSharedPreferences(SubVendors.subVendorId + "CAT_ITEMS",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                Gson gson = new Gson();
                String allCatItemsString = gson.toJson(allCatItems);
                String individualItemString = gson.toJson(individualItem);
                String allItemImagesString = gson.toJson(allItemImages);
                String pcPerUnitEnabledString = gson.toJson(pcPerUnitEnabled);

                // The four JSON strings go through separate editors with apply, while the indexed
                // category keys go through editor and commit. Both end up in the same CAT_ITEMS
                // file.
                sharedPreferences.edit().putString("allCatItemsString", allCatItemsString)
                        .apply();
                sharedPreferences.edit().putString("individualItemString", individualItemString)
                        .apply();
                sharedPreferences.edit().putString("allItemImagesString", allItemImagesString)
                        .apply();
                sharedPreferences.edit().putString("pcPerUnitEnabledString", pcPerUnitEnabledString)
                        .apply();

                // Categories are saved as cat_list_size plus indexed keys. With two categories the
                // keys are cat_id_0, cat_name_0, offers_0, cat_note_0 and pre_book_0, and the same
                // five with suffix 1. The loop reads this task's offers, catNote and isPreBook at
                // the index of the activity's categoryId, so all of them must hold at least as
                // many entries.
                editor.putInt("cat_list_size", categoryId.size());
                for (int i = 0; i < categoryId.size(); i++) {
                    editor.putString("cat_id_" + i, categoryId.get(i));
                    editor.putString("cat_name_" + i, categoryName.get(i));
                    editor.putString("offers_" + i, offers.get(i));
                    editor.putString("cat_note_" + i, catNote.get(i));
                    editor.putString("pre_book_" + i, isPreBook.get(i));
                }
                editor.commit();

                // MyBasket opens in a cleared task once the catalog is saved. If starting it
                // throws, the snackbar is shown and this screen stays open.
                try {
                    Intent intent = new Intent(OTP.this, MyBasket.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);
                    finish();
                } catch (Exception e) {
                    showSnackBar("Something went wrong. Please try again later.");
                }
            } else {
                showSnackBar(statusMsg);
            }
        }
    }
}
