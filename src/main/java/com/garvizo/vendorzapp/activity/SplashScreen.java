/*
 * Runs app start-up: it checks the network, obtains a push registration id, settles the location
 * permission and the device position, then asks the server for the vendor's settings and
 * catalogue, stores them in SharedPreferences and opens the next screen. Control runs from
 * onCreate through the permission and location checks into AppInitialize, then either into
 * GetCategoriesWithItems and a short delayed hop to the chosen activity (single vendor), or
 * straight to SubVendors (sub-vendors). The two tasks share activity fields: AppInitialize fills
 * superCategoryEnabled, restrictedAccessEnabled, availableOffers and SubVendors.subVendorId, which
 * GetCategoriesWithItems reads, so the catalogue task must start only after a successful
 * initialize. Server and network failures end in dialogs or snackbars that restart, update or
 * close the app.
 */
package com.garvizo.vendorzapp.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.GPSTracker;
import com.garvizo.vendorzapp.common.Properties;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

/**
 * Splash activity whose fields collect what the two tasks parse; the maps and lists below are
 * filled on worker threads in doInBackground and read in onPostExecute on the UI thread, after the
 * task has finished.
 */
public class SplashScreen extends AppCompatActivity {

    /**
     * Key under which the push registration id is kept in the preferences file named after this
     * class; it is public, so code outside this class can use the same key.
     */
    public static final String REG_ID = "regId";
    /**
     * Key for the versionCode that was current when the id was stored; getRegistrationId discards
     * the stored id when this no longer matches the running app.
     */
    private static final String APP_VERSION = "appVersion";
    /**
     * One request code is shared by the location permission request and the location-settings
     * activity, so onRequestPermissionsResult and onActivityResult both test for this same value.
     */
    final int REQUEST_CODE = 10;
    static final String TAG = "SplashScreen";
    GoogleCloudMessaging gcm;
    LocationManager locationManager;
    GPSTracker gps;
    double latitude,longitude;
    /**
     * Static, so an id found earlier in the same process survives re-creation of this activity and
     * onCreate then skips registration. subVendorExist starts as "0" and is replaced by the
     * server's sub_vendor_exists value once the response is parsed.
     */
    static String regId, subVendorExist="0";
    /**
     * Holds the application context, not the activity; GPSTracker, the permission check and the
     * toasts use it, and being static it outlives any one SplashScreen instance.
     */
    public static Context context;
    /**
     * Server flags where "1" means on; AppInitialize sets them only in its single-vendor branch,
     * and GetCategoriesWithItems and its routing thread read them later.
     */
    String availableOffers, superCategoryEnabled, restrictedAccessEnabled;
    /**
     * City name → {"id_area", "area_name", "additional_charge"} → parallel lists, where index i of
     * each list describes the same area of that city; a city name repeated in the response keeps
     * only the last city's lists.
     */
    Map<String, Map<String, ArrayList<String>>> allCityAreaMap = new HashMap<>();
    /**
     * Area name → additional delivery charge across all cities, so an area name found in two
     * cities keeps the charge of the one parsed last.
     */
    Map<String, String> areaAdditionalChargeMap = new HashMap<>();
    /**
     * Area name → area id, merged across cities the same way as the charge map above.
     */
    Map<String, String> areaNameIdMap = new HashMap<>();
    /**
     * Category id → column name → per-item values in server order, built by GetCategoriesWithItems
     * and stored as JSON.
     */
    Map<String, Map<String, ArrayList<String>>> allCatItems = new HashMap<>();
    /**
     * Item id → every field of one item plus its category id, for lookups by item id.
     */
    Map<String, Map<String, String>> individualItem = new HashMap<>();
    /**
     * Filled in step with categoryName, so index i of both lists belongs to the same category;
     * onPostExecute writes them out by that index.
     */
    ArrayList<String> categoryId = new ArrayList<>();
    ArrayList<String> categoryName = new ArrayList<>();
    /**
     * Category id → that category's pieces_per_unit_enabled flag.
     */
    Map<String, String> pcPerUnitEnabled = new HashMap<>();
    /**
     * Set by AppInitialize when the request or its parsing fails; onPostExecute consults it only
     * while statusCode is still 0.
     */
    boolean exception = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Process-wide handler: an uncaught exception on any thread ends the process with status
        // 0, so no system crash dialog appears.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                System.exit(0);
            }
        });

        // Must run before any menu is built for the change to take effect on this activity.
        makeActionOverflowMenuShown();
        // Full-screen flag lets the splash layout cover the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context = getApplicationContext();
        // Kept in a field because isLocationEnabled queries it on every check.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With no active network the only way on is the exit button; setCancelable(false) stops
        // back or outside taps from closing the dialog, and nothing else is started.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder exit = new AlertDialog.Builder(SplashScreen.this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Please check your data connection. Please restart the app.");
            exit.setCancelable(false);
            exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    SplashScreen.this.finish();
                }
            });
            exit.show();
        } else {
            try {
                // Registration is attempted only while the static id is null or empty; any
                // exception, including the RuntimeException getAppVersion throws, leaves an empty
                // id so start-up carries on.
                if(TextUtils.isEmpty(regId))
                    regId = registerGCM();
            }catch(Exception e){
                regId = "";
            }
            // Initialization is reached by three paths: permission granted with location on
            // (here), the buttons of showAlert, or onRequestPermissionsResult. With permission but
            // location off, checkLocation shows the settings dialog and starts nothing here.
            if (checkPermission()) {
                if (checkLocation()) {
                    // Here the coordinates are read straight away, while the other paths read them
                    // only when canGetLocation reports true.
                    gps = new GPSTracker(context);
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                    new AppInitialize().execute();
                }
            } else {
                requestPermission();
            }
        }
    }
    /*Function for checking network connectivity*/
    private boolean isNetworkAvailable() {
        // Returns true whenever the system reports an active network; whether that network reaches
        // the server is found out only by the request in AppInitialize.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
    /*Async Task for app initialization*/
    private class AppInitialize extends AsyncTask<String, Void, Void> {

        /**
         * Base64 text taken from "pu"; it stays "" unless payment_gateway is "1", and
         * onPostExecute decodes and stores it only when it is non-empty.
         */
        private String puRl = "";
        private String aboutThisApp;
        private String buttonTextColor;
        private String headerColor;
        private String textColor;
        private String itemImageStatus;
        private String minOrderAmount;
        private String minDistance;
        private String deliveryCharge;
        private String freeDeliveryAmount;
        private String businessDescription;
        private String vendorEmail;
        private String vendorAltPhone;
        private String vendorPhone;
        private String vendorShopAddress;
        private String pickupPointsEnable;
        private String isLoyaltyPointsEnable;
        JSONArray cityArray;
        JSONArray pickupPoints;
        private String paymentGatewayStatus;
        private String timeSlotEnable;
        private String vegNonVegDisplayEnabled;
        private String defaultItemView;
        /**
         * Starts as "" so it is stored as an empty string when the optional key is missing.
         */
        private String availableQuantityEnabled = "";
        private String redemptionThreshold;
        private String maxRedemptionAllowed;

        /**
         * Starts at 0, so a failure before the status is parsed still counts as 0 and the
         * exception flag then picks the restart dialog.
         */
        int statusCode = 0;
        private String statusMsg;
        ArrayList<String> cityId = new ArrayList<>();
        ArrayList<String> cityName = new ArrayList<>();
        /**
         * LinkedHashMap keeps the sub-vendors in server order for the list later stored for
         * SubVendors.
         */
        Map<String, Map<String, String>> subVendorListMap = new LinkedHashMap<>();
        /**
         * Pickup point name → pickup point id; a repeated name keeps the last id.
         */
        Map<String, String> pickupPointsMap = new HashMap<>();;
        /**
         * Built with the activity as its window owner, so the task must be created while
         * SplashScreen is alive.
         */
        private ProgressDialog loadingDialog = new ProgressDialog(SplashScreen.this);

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... urls) {

            String versionName = "";
            try
            {
                // versionName is sent as app_version; if the lookup fails it stays "", and
                // onPostExecute handles a status 2 answer with an update prompt.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }

            // One endpoint serves every call; the "action" field in the body selects the
            // operation.
            String postReceiverUrl = Properties.SERVER_URL;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "app_initialize");
                jsonObject.put("vendor_id", Properties.VENDOR_ID);
                // latitude and longitude are 0.0 unless GPSTracker had a fix before this task was
                // started.
                jsonObject.put("lat", latitude);
                jsonObject.put("long", longitude);
                jsonObject.put("reg_id", regId);
                jsonObject.put("app_version",versionName);
                jsonObject.put("request_from", "android");
            }
            catch (JSONException e) {
                // A failure here only shows a message; the request is still sent with whatever
                // fields were put before it.
                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            try {
                // The body is the JSON text itself, written in full before the response is read.
                HttpURLConnection connection = (HttpURLConnection) new URL(postReceiverUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // writeBytes emits the low eight bits of each char of the JSON text, one byte per
                // char.
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                // For an HTTP error status getInputStream throws an IOException, which lands in
                // the catch at the end of this method.
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                // Lines are rejoined with '\r', which the JSON parser treats as whitespace, so
                // splitting the body into lines does not change the parsed result.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                JSONObject rootObject = new JSONObject(response.toString());
                // Envelope fields are read before any data; if status_code was read as, say, 2 and
                // sub_vendor_exists is then missing, statusCode stays 2 and the update dialog
                // shows even though the exception flag is set.
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");
                // Writes the static field, which onPostExecute reads to choose between the
                // single-vendor and sub-vendor paths.
                subVendorExist = responseObject.getString("sub_vendor_exists");
                // Only status 0 carries data; for any other code just the message is kept for the
                // dialog.
                if(statusCode==0){
                    // "0" means a single vendor with full settings; any other value means a list
                    // of sub-vendors to choose from.
                    if(subVendorExist.equals("0")){
                        JSONObject dataObject = responseObject.getJSONObject("data");

                        // The vendor's own id becomes the current sub-vendor id, which prefixes
                        // the preference files written later and is sent as vendor_id by the
                        // catalogue request.
                        SubVendors.subVendorId = Properties.VENDOR_ID;
                        // getString throws JSONException for a missing key, so each key read here
                        // is required; one missing key stops parsing and sets the exception flag.
                        buttonTextColor = dataObject.getString("button_text_color");
                        headerColor = dataObject.getString("header_color");
                        textColor = dataObject.getString("text_color");
                        itemImageStatus = dataObject.getString("item_img_status");
                        minOrderAmount = dataObject.getString("min_order_amt");
                        deliveryCharge = dataObject.getString("delivery_charge");
                        freeDeliveryAmount = dataObject.getString("free_delivery_min_amt");
                        businessDescription = dataObject.getString("business_desc");
                        vendorEmail = dataObject.getString("email");
                        vendorPhone = dataObject.getString("phone");
                        vendorAltPhone = dataObject.getString("alt_phone");
                        vendorShopAddress = dataObject.getString("address");
                        availableOffers = dataObject.getString("available_offers");
                        cityArray = dataObject.getJSONArray("cities");
                        pickupPointsEnable = dataObject.getString("pickup_points_enabled");
                        aboutThisApp = dataObject.getString("about_this_app");
                        paymentGatewayStatus = dataObject.getString("payment_gateway");
                        timeSlotEnable = dataObject.getString("timeslot_enabled");
                        vegNonVegDisplayEnabled = dataObject.getString("veg_non_veg_display");
                        restrictedAccessEnabled = dataObject.getString("restricted_access_enabled");
                        redemptionThreshold = dataObject.getString("loyalty_redeem_threshold");
                        maxRedemptionAllowed = dataObject.getString("max_redemption_allowed");
                        isLoyaltyPointsEnable = dataObject.getString("loyalty_points_enabled");
                        superCategoryEnabled = dataObject.getString("super_category_enabled");
                        // Optional key; when absent the field keeps its initial "".
                        if(dataObject.has("available_item_qty_enabled")){
                            availableQuantityEnabled = dataObject.getString("available_item_qty_enabled");
                        }
                        // Worked cases: default_item_view "1" → grid, "0" → list; key absent with
                        // item_img_status "true" → grid, absent with any other value → list.
                        if(dataObject.has("default_item_view")){
                            if(dataObject.getString("default_item_view").equals("1")){
                                defaultItemView = "grid";
                            }else{
                                defaultItemView = "list";
                            }
                        }else{
                            if(itemImageStatus.equals("true")){
                                defaultItemView = "grid";
                            }else{
                                defaultItemView = "list";
                            }
                        }
                        // The "pu" key is read only when the payment gateway is on, so it may be
                        // missing otherwise without failing the parse.
                        if(dataObject.getString("payment_gateway").equals("1")){
                            puRl = dataObject.getString("pu");
                        }

                        // The pickup_points array is required only when pickup points are enabled
                        // with "1".
                        if(pickupPointsEnable.equals("1")){
                            pickupPoints = dataObject.getJSONArray("pickup_points");
                            for(int i=0;i<pickupPoints.length();i++) {
                                JSONObject pickupObject = pickupPoints.getJSONObject(i);
                                pickupPointsMap.put(pickupObject.getString("pickup_point_name"), pickupObject.getString("id_pickup_point"));
                            }
                        }

                        // Example: city "A" with areas X (charge "10") and Y (charge "0") gives
                        // allCityAreaMap["A"] = {id_area:[idX, idY], area_name:[X, Y],
                        // additional_charge:["10", "0"]} and adds X→"10", Y→"0" to the charge map.
                        if(cityArray != null && cityArray.length() > 0) {
                            for (int i = 0; i < cityArray.length(); i++) {
                                JSONObject cityObject = cityArray.getJSONObject(i);
                                cityId.add(cityObject.getString("id_city"));
                                cityName.add(cityObject.getString("city_name"));
                                // Each city must carry an "areas" array, which may be empty and
                                // then yields three empty lists.
                                JSONArray areaArray = cityObject.getJSONArray("areas");
                                ArrayList<String> areaId = new ArrayList<>();
                                ArrayList<String> areaName = new ArrayList<>();
                                ArrayList<String> additionalCharge = new ArrayList<>();
                                for (int j = 0; j < areaArray.length(); j++) {
                                    JSONObject areaObject = areaArray.getJSONObject(j);
                                    areaId.add(areaObject.getString("id_area"));
                                    areaName.add(areaObject.getString("area_name"));
                                    additionalCharge.add(areaObject.getString("additional_delivery_charge"));
                                    areaNameIdMap.put(areaObject.getString("area_name"), areaObject.getString("id_area"));
                                    areaAdditionalChargeMap.put(areaObject.getString("area_name"), areaObject.getString("additional_delivery_charge"));
                                }
                                Map<String, ArrayList<String>> areaMap = new HashMap<>();
                                areaMap.put("id_area", areaId);
                                areaMap.put("area_name", areaName);
                                areaMap.put("additional_charge", additionalCharge);
                                allCityAreaMap.put(cityObject.getString("city_name"), areaMap);
                            }
                        }
                    }else{
                        // Sub-vendor branch: data must hold min_distance, and the branding fields
                        // are read from the same data object inside the loop, so with an empty
                        // sub_vendors array they stay null.
                        JSONObject dataObject = responseObject.getJSONObject("data");
                        minDistance = dataObject.getString("min_distance");
                        // sub_vendors sits beside data in the response object, not inside it.
                        JSONArray subVendorArray = responseObject.getJSONArray("sub_vendors");
                        for(int i=0;i<subVendorArray.length();i++){

                            JSONObject subVendorObject = subVendorArray.getJSONObject(i);
                            dataObject = responseObject.getJSONObject("data");

                            buttonTextColor = dataObject.getString("button_text_color");
                            headerColor = dataObject.getString("header_color");
                            textColor = dataObject.getString("text_color");
                            businessDescription = dataObject.getString("business_desc");
                            if(dataObject.getString("payment_gateway").equals("1")){
                                puRl = dataObject.getString("pu");
                            }
                            aboutThisApp = dataObject.getString("about_this_app");

                            // One map per sub-vendor keyed by vendor_id; with LinkedHashMap a
                            // repeated id keeps its first position but takes the later values.
                            Map<String, String> subVendor = new HashMap<>();
                            subVendor.put("vendor_id",subVendorObject.getString("vendor_id"));
                            subVendor.put("shop_name",subVendorObject.getString("shop_name"));
                            subVendor.put("shop_address",subVendorObject.getString("shop_address"));
                            subVendor.put("shop_distance",subVendorObject.getString("shop_distance"));
                            subVendorListMap.put(subVendorObject.getString("vendor_id"), subVendor);
                        }
                    }
                }
            }
            catch(Exception e){
                // Any network, HTTP or JSON failure stops parsing at that point; fields already
                // filled keep their values.
                showSnackBar(getResources().getString(R.string.exception_msg));
                // The flag is an activity field, read back in onPostExecute on the UI thread.
                exception = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Outcomes: status 0 with a failure → restart or exit; status 0 without one → store
            // and continue; 2 → update prompt; anything else → message and close.
            if(statusCode == 0) {
                if(exception){
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("Something went wrong. Please try again later.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Restart App", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent newIntent = new Intent(SplashScreen.this, SplashScreen.class);
                            // NEW_TASK with CLEAR_TASK starts a fresh SplashScreen in a new task
                            // and clears the old stack, so onCreate runs again; the static regId
                            // still set in this process skips registration.
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(newIntent);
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
                }else {

                    // Stored only when received; otherwise the value saved by an earlier start
                    // stays in the file.
                    if (!puRl.equals("")) {
                        byte[] data = Base64.decode(puRl, Base64.DEFAULT);
                        String text = null;
                        try {
                            // UTF-8 is a charset every Java platform must support, so this decode
                            // does not reach the catch.
                            text = new String(data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        SharedPreferences sharedpreferences = getSharedPreferences("payU", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("pu", text);
                        editor.commit();
                    }

                    if (subVendorExist.equals("0")) {
                        // One file per vendor id: id "17" gives the file "17INITIALIZE", which
                        // later screens read for these settings.
                        SharedPreferences sharedpreferences = getSharedPreferences(SubVendors.subVendorId + "INITIALIZE", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.remove(SubVendors.subVendorId + "INITIALIZE");
                        editor.putString("buttonTextColor", buttonTextColor);
                        editor.putString("headerColor", headerColor);
                        // textColor is written as the fixed "#000000"; the parsed text_color value
                        // is not stored.
                        editor.putString("textColor", "#000000");
                        editor.putString("itemImageStatus", itemImageStatus);
                        editor.putString("minOrderAmount", minOrderAmount);
                        editor.putString("deliveryCharge", deliveryCharge);
                        editor.putString("freeDeliveryAmount", freeDeliveryAmount);
                        editor.putString("businessDescription", businessDescription);
                        editor.putString("vendorEmail", vendorEmail);
                        editor.putString("vendorPhone", vendorPhone);
                        editor.putString("vendorAltPhone", vendorAltPhone);
                        editor.putString("vendorShopAddress", vendorShopAddress);
                        editor.putString("pickupPointsEnable", pickupPointsEnable);
                        editor.putString("availableOffers", availableOffers);
                        editor.putString("aboutThisApp", aboutThisApp);
                        editor.putString("paymentGatewayStatus", paymentGatewayStatus);
                        editor.putString("subVendorExist", subVendorExist);
                        editor.putString("timeSlotEnable", timeSlotEnable);
                        editor.putString("vegNonVegDisplayEnabled", vegNonVegDisplayEnabled);
                        editor.putString("restrictedAccessEnabled", restrictedAccessEnabled);
                        editor.putString("defaultItemView", defaultItemView);
                        editor.putString("redemptionThreshold", redemptionThreshold);
                        editor.putString("maxRedemptionAllowed", maxRedemptionAllowed);
                        editor.putString("isLoyaltyPointsEnable", isLoyaltyPointsEnable);
                        editor.putString("availableQuantityEnabled", availableQuantityEnabled);
                        editor.putString("superCategoryEnabled", superCategoryEnabled);

                        // Maps become JSON strings because SharedPreferences stores only
                        // primitives, strings and string sets.
                        Gson gson = new Gson();
                        String allCityAreaString = gson.toJson(allCityAreaMap);
                        String pickupPointsMapString = gson.toJson(pickupPointsMap);
                        String areaAdditionalChargeMapString = gson.toJson(areaAdditionalChargeMap);

                        // These go through separate editors applied asynchronously, while the
                        // scalar settings in editor are written by the commit below; both sets
                        // land in the same file.
                        sharedpreferences.edit().putString("allCityAreaString", allCityAreaString).apply();
                        sharedpreferences.edit().putString("pickupPointsMapString", pickupPointsMapString).apply();
                        sharedpreferences.edit().putString("areaAdditionalChargeMapString", areaAdditionalChargeMapString).apply();

                        String areaNameIdMapString = gson.toJson(areaNameIdMap);
                        sharedpreferences.edit().putString("areaNameIdMapString", areaNameIdMapString).apply();

                        editor.commit();
                        // The catalogue fetch starts only on this single-vendor path, which is
                        // where superCategoryEnabled, restrictedAccessEnabled and availableOffers
                        // were set.
                        new GetCategoriesWithItems().execute();
                    }else{
                        // Sub-vendor settings go to the shared Properties.APP_INITIALIZE file,
                        // since no vendor id has been chosen yet to prefix a per-vendor file.
                        SharedPreferences sharedpreferences = getSharedPreferences(Properties.APP_INITIALIZE, MODE_PRIVATE);
                        Gson gson = new Gson();
                        String subVendorListMapString = gson.toJson(subVendorListMap);
                        // The sub-vendor list is applied asynchronously; the branding values below
                        // are written synchronously by commit.
                        sharedpreferences.edit().putString("subVendorListMapString", subVendorListMapString).apply();
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("buttonTextColor", buttonTextColor);
                        editor.putString("headerColor", headerColor);
                        editor.putString("textColor", "#000000");
                        editor.putString("minDistance", minDistance);
                        editor.putString("businessDescription", businessDescription);
                        editor.commit();

                        // A plain thread waits before leaving, so the splash stays visible for the
                        // pause without blocking the UI thread.
                        Thread t1 = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    // Pause of 2000 ms before SubVendors opens.
                                    sleep(2000);
                                } catch (Exception e) {
                                    // navigation still happens in finally
                                } finally {
                                    try {
                                        Intent newIntent = new Intent(SplashScreen.this, SubVendors.class);
                                        // Clearing the task leaves SubVendors as the only screen,
                                        // and finish removes the splash too.
                                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(newIntent);
                                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                        finish();
                                    } catch (Exception e) {
                                        // A failure while starting the next screen only shows the
                                        // generic message; the app stays on the splash.
                                        showSnackBar(getResources().getString(R.string.exception_msg));
                                    }
                                }
                            }
                        };
                        t1.start();
                    }
                }
            }else if(statusCode == 2){
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.AppCompatAlertDialogStyle);
                builder.setMessage(statusMsg);
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        final String appPackageName = getPackageName();
                        try {
                            // Opens the store listing for this package through the market scheme;
                            // when no app handles that, the web listing is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        finish();
                    }
                });
                builder.setNegativeButton("exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        finish();
                    }
                });
                builder.show();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.AppCompatAlertDialogStyle);
                builder.setMessage(statusMsg);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
                builder.show();
            }
        }
    }

    /*Returns the stored GCM registration id, registering in the background when there is none*/
    public String registerGCM() {
        // The instance is made first so registerInBackground has one to use.
        gcm = GoogleCloudMessaging.getInstance(this);
        // Sets the static regId to the stored id or "". Registration runs asynchronously, so the
        // value returned is the one stored at call time; a new id reaches regId only once
        // registerInBackground finishes.
        regId = getRegistrationId(context);
        if(TextUtils.isEmpty(regId))
            registerInBackground();
        return regId;
    }


    /**
     * Example: id stored under versionCode 5 while the app is now at 6 → "", which triggers a new
     * registration; a missing version key reads as Integer.MIN_VALUE.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getSharedPreferences(SplashScreen.class.getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString(REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        int registeredVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }
    /**
     * Reads versionCode; on lookup failure it shows a toast and throws a RuntimeException, which
     * onCreate's catch turns into an empty id.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context,"Error"+e.getMessage(),Toast.LENGTH_LONG).show();
            throw new RuntimeException(e);
        }
    }
    private void registerInBackground() {
        // gcm.register blocks on network I/O, so it runs on the task's worker thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Overwrites the static regId and then stores it alongside the current
                    // versionCode.
                    regId = gcm.register(Properties.GOOGLE_PROJECT_ID);
                    msg = "Device registered, registration ID=" + regId;

                    storeRegistrationId(context, regId);
                } catch (IOException ex) {
                    // Toasts must be shown on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),"Registeration with GCM Server failed!",Toast.LENGTH_LONG).show();
                        }
                    });
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null, null, null);
    }
    /**
     * Uses the same file name and keys that getRegistrationId reads, pairing the id with the
     * versionCode it was obtained under; commit writes synchronously on the calling worker thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getSharedPreferences(
                SplashScreen.class.getSimpleName(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REG_ID, regId);
        editor.putInt(APP_VERSION, appVersion);
        editor.commit();
    }
    /*Function to show the 3 dot options in action bar if device has menu button*/
    private void makeActionOverflowMenuShown() {

        // Uses reflection on ViewConfiguration's private sHasPermanentMenuKey field; setting it
        // false makes the action bar show its overflow menu even on devices with a hardware menu
        // key. getDeclaredField throws NoSuchFieldException when the field is absent, which the
        // catch handles.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            showSnackBar(getResources().getString(R.string.exception_msg));
        }
    }

    //Check location availability
    private boolean checkLocation() {
        // When location is off the alert is shown and false is returned, so the caller starts
        // nothing; the alert's buttons carry start-up forward.
        if(!isLocationEnabled())
            showAlert();
        return isLocationEnabled();
    }

    //Show Alert to enable location
    private void showAlert() {
        // Both buttons continue start-up: Settings waits for onActivityResult, while Cancel starts
        // initialization with the current coordinates, 0.0 unless a fix was read earlier.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Enable Location")
                .setMessage("We need your location to search what's near you. Please go to settings and enable location.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The result comes back to onActivityResult under REQUEST_CODE.
                        startActivityForResult(myIntent,REQUEST_CODE);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        new AppInitialize().execute();
                    }
                });
        dialog.show();
    }
    //Function to check the location availability
    private boolean isLocationEnabled() {
        // Either the GPS or the network provider is enough to count location as enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a RESULT_CANCELED return from the settings screen starts initialization here; other
        // result codes start nothing.
        if (requestCode == REQUEST_CODE && resultCode==RESULT_CANCELED) {
            // A non-null provider list leads to a GPSTracker, and the coordinates are updated only
            // when canGetLocation is true; initialization starts either way.
            String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if(provider!=null) {
                gps = new GPSTracker(context);
                if(gps.canGetLocation()){
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                }
            }
            new AppInitialize().execute();
        }
    }

    /*****---------------------Check Location permission for Android Marshmallow---------------------**********/
    private boolean checkPermission() {
        // Only the coarse location permission is checked and requested.
        int result = ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    private void requestPermission() {
        // When the system says a rationale should be shown, the toast explains and start-up
        // continues without location; no new request is made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_COARSE_LOCATION)) {
            Toast.makeText(context, "We need your location to search what's near you. Please go to settings and enable location.", Toast.LENGTH_LONG).show();
            new AppInitialize().execute();
        } else {
            // The answer arrives in onRequestPermissionsResult under REQUEST_CODE.
            ActivityCompat.requestPermissions(this, new String[]{ACCESS_COARSE_LOCATION}, REQUEST_CODE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                // An empty grantResults array counts as denied.
                boolean locationAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (locationAccepted) {
                    gps = new GPSTracker(context);
                    if(gps.canGetLocation()){
                        latitude = gps.getLatitude();
                        longitude = gps.getLongitude();
                    }
                    new AppInitialize().execute();
                }else{
                    // A denial leads to the location alert, so the user can still open Settings or
                    // start without location via Cancel.
                    showAlert();
                }
        }
    }

    void showSnackBar(String msg){
        // Anchored on the activity's content view with a red background, shown for the long
        // duration.
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        View snackBarView = snackBar.getView();
        snackBarView.setBackgroundColor(Color.RED);
        snackBar.show();
    }

    /**
     * Fetches the catalogue for SubVendors.subVendorId, parses it into the activity's and its own
     * fields, stores it in the "CAT_ITEMS" file for that id and routes to the next screen after a
     * one-second pause.
     */
    private class GetCategoriesWithItems extends AsyncTask<String, Void, Void> {

        int statusCode = 0;
        private String statusMsg;
        /**
         * offers, catNote and isPreBook are filled in step with the activity's categoryId and
         * categoryName, so index i across all five lists is one category.
         */
        ArrayList<String> offers = new ArrayList<>();
        ArrayList<String> catNote = new ArrayList<>();
        ArrayList<String> isPreBook = new ArrayList<>();
        /**
         * Item id → {"item_images" → additional image URLs}; LinkedHashMap keeps items in server
         * order.
         */
        Map<String, Map<String, ArrayList<String>>> allItemImages = new LinkedHashMap<>();
        /**
         * superCatList holds one {super_cat_name, super_cat_id} per super category in order;
         * superCatData maps each super category id to its category ids.
         */
        List<HashMap<String, String>> superCatList = new ArrayList<>();
        HashMap<String, List<String>> superCatData = new LinkedHashMap<>();
        private ProgressDialog loadingDialog = new ProgressDialog(SplashScreen.this);

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... urls) {

            String versionName = "";
            try
            {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }

            String postReceiverUrl = Properties.SERVER_URL;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "getCategoriesWithItems");
                // Uses the id AppInitialize set for the single vendor.
                jsonObject.put("vendor_id", SubVendors.subVendorId);
                jsonObject.put("app_version",versionName);
            }
            catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(postReceiverUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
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
                // Only status 0 carries categories; other codes leave the message for
                // onPostExecute's snackbar.
                if(statusCode==0){
                    JSONObject dataObject = responseObject.getJSONObject("data");
                    JSONArray catArray = dataObject.getJSONArray("categories");

                    // The flag was set by AppInitialize's single-vendor branch, the only path that
                    // starts this task; when it is "1", cat_super_categories is required.
                    if(superCategoryEnabled.equals("1")){
                        JSONArray superCatArray = new JSONArray();
                        // Replaces the empty array created on the line above.
                        superCatArray = dataObject.getJSONArray("cat_super_categories");
                        for(int i=0;i<superCatArray.length();i++){
                            JSONObject obj = superCatArray.getJSONObject(i);
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("super_cat_name", obj.getString("super_cat_name"));
                            hm.put("super_cat_id", obj.getString("id_super_cat"));
                            superCatList.add(hm);

                            JSONArray catIdArray = obj.getJSONArray("cat_ids");
                            List<String> idList = new ArrayList<String>();
                            for (int j=0;j<catIdArray.length();j++){
                                idList.add(catIdArray.getString(j));
                            }
                            // A repeated super category id keeps the last id list here, while
                            // superCatList holds an entry for each occurrence.
                            superCatData.put(obj.getString("id_super_cat"),  idList);
                        }
                    }

                    // Each category adds one index to the five category lists and one catItems
                    // entry keyed by its category_id.
                    for(int i=0;i<catArray.length();i++){
                        JSONObject catObject = catArray.getJSONObject(i);
                        categoryId.add(catObject.getString("category_id"));
                        categoryName.add(catObject.getString("category_name"));
                        offers.add(catObject.getString("offer_title"));
                        catNote.add(catObject.getString("category_note"));
                        isPreBook.add(catObject.getString("pre_book"));
                        pcPerUnitEnabled.put(catObject.getString("category_id"), catObject.getString("pieces_per_unit_enabled"));

                        JSONArray itemArray = catObject.getJSONArray("items");
                        ArrayList<String> itemId = new ArrayList<>();
                        ArrayList<String> itemName = new ArrayList<>();
                        ArrayList<String> itemDescription= new ArrayList<>();
                        ArrayList<String> itemRegularPrice = new ArrayList<>();
                        ArrayList<String> itemOfferPrice = new ArrayList<>();
                        ArrayList<String> itemUnit = new ArrayList<>();
                        ArrayList<String> itemPurchaseUnit = new ArrayList<>();
                        ArrayList<String> minQty = new ArrayList<>();
                        ArrayList<String> stepIncrement = new ArrayList<>();
                        ArrayList<String> itemImageUrl = new ArrayList<>();
                        ArrayList<String> pcPerUnit = new ArrayList<>();
                        ArrayList<String> vegNonVegStatus = new ArrayList<>();
                        ArrayList<String> availableQuantity = new ArrayList<>();

                        // Each item appends one value to every column list, so row j is the same
                        // item in all of them; e.g. the second item sits at index 1 of itemId,
                        // itemName and availableQuantity.
                        for(int j=0;j<itemArray.length();j++){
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

                            Map<String, String> items = new HashMap<>();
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

                            // Flat lookup by item id; an item listed in two categories keeps the
                            // fields and cat_id of the category parsed last.
                            individualItem.put(itemObject.getString("item_id"), items);

                            ArrayList<String> itemImages = new ArrayList<>();
                            // item_additional_images is required for every item but may be an
                            // empty array.
                            JSONArray itemImagesArray = itemObject.getJSONArray("item_additional_images");
                            for(int l=0;l<itemImagesArray.length();l++) {
                                JSONObject object = itemImagesArray.getJSONObject(l);
                                itemImages.add(object.getString("additional_img"));
                            }
                            Map<String, ArrayList<String>> itemImageMap = new HashMap<>();
                            itemImageMap.put("item_images", itemImages);
                            allItemImages.put(itemObject.getString("item_id"), itemImageMap);
                        }
                        // catItems holds ten columns; item_description, min_qty and step_increment
                        // are stored only in individualItem.
                        Map<String, ArrayList<String>> catItems = new HashMap<>();
                        catItems.put("item_name", itemName);
                        catItems.put("item_id", itemId);
                        catItems.put("item_reg_price", itemRegularPrice);
                        catItems.put("item_unit",itemUnit);
                        catItems.put("item_purchase_unit",itemPurchaseUnit);
                        catItems.put("item_offer_price", itemOfferPrice);
                        catItems.put("item_img_url", itemImageUrl);
                        catItems.put("pieces_per_unit", pcPerUnit);
                        catItems.put("veg_non_veg_status", vegNonVegStatus);
                        catItems.put("available_item_quantity", availableQuantity);

                        allCatItems.put(catObject.getString("category_id"), catItems);
                    }
                }
            }
            catch(Exception e){
                // Not 0, so a failed or unreadable catalogue overwrites nothing and the start stays
                // here with the message.
                statusCode = 2;
                statusMsg = getResources().getString(R.string.exception_msg);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only status 0 saves the catalogue and moves on; otherwise a snackbar shows the
            // message and the splash stays.
            if(statusCode == 0) {
                // For vendor id "17" the file is "17CAT_ITEMS".
                SharedPreferences sharedpreferences = getSharedPreferences(SubVendors.subVendorId + "CAT_ITEMS", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();

                Gson gson = new Gson();
                String allCatItemsString = gson.toJson(allCatItems);
                String individualItemString = gson.toJson(individualItem);
                String allItemImagesString = gson.toJson(allItemImages);
                String pcPerUnitEnabledString = gson.toJson(pcPerUnitEnabled);

                // Super category lists are stored only when enabled; otherwise values from an
                // earlier start stay untouched in the file.
                if(superCategoryEnabled.equals("1")){
                    String superCatListString = gson.toJson(superCatList);
                    String superCatDataString = gson.toJson(superCatData);
                    sharedpreferences.edit().putString("superCatListString", superCatListString).apply();
                    sharedpreferences.edit().putString("superCatDataString", superCatDataString).apply();
                }

                sharedpreferences.edit().putString("allCatItemsString", allCatItemsString).apply();
                sharedpreferences.edit().putString("individualItemString", individualItemString).apply();
                sharedpreferences.edit().putString("pcPerUnitEnabledString", pcPerUnitEnabledString).apply();
                sharedpreferences.edit().putString("allItemImagesString", allItemImagesString).apply();
                sharedpreferences.edit().putString("allItemImagesString", allItemImagesString).apply();

                // Categories are stored as indexed keys plus a count: three categories give
                // cat_list_size 3 and cat_id_0 to cat_id_2, and keys left from an earlier longer
                // list lie beyond that count.
                editor.putInt("cat_list_size", categoryId.size());
                for(int i=0;i<categoryId.size();i++) {
                    editor.putString("cat_id_" + i, categoryId.get(i));
                    editor.putString("cat_name_" + i, categoryName.get(i));
                    editor.putString("offers_" + i, offers.get(i));
                    editor.putString("cat_note_" + i, catNote.get(i));
                    editor.putString("pre_book_" + i, isPreBook.get(i));
                }

                // commit writes the indexed keys synchronously, before the routing thread starts.
                editor.commit();

                // A one-second pause on a plain thread, then routing to the first real screen.
                Thread t1 = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            sleep(1000);
                        } catch (Exception e) {
                            // navigation still happens in finally
                        } finally {
                            try {
                                // Routing: restricted "1" and not verified → ValidateUser;
                                // otherwise offers "1" → Offers, else super category "1" →
                                // SuperCategory, else LandingPage. Example: restricted "0", super
                                // "1", offers "0" → SuperCategory.
                                if(restrictedAccessEnabled.equals("1")){
                                    SharedPreferences sharedpreferences = getSharedPreferences(SubVendors.subVendorId + "ACCESS_CODE_VERIFIED", MODE_PRIVATE);
                                    // Verification is read from the vendor's
                                    // "ACCESS_CODE_VERIFIED" file and must equal the string
                                    // "true".
                                    if(sharedpreferences.getString("verified","").equals("true")){
                                        if(superCategoryEnabled.equals("1")){
                                            if(availableOffers.equals("1")){
                                                Intent offers = new Intent(SplashScreen.this, Offers.class);
                                                offers.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(offers);
                                                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                                finish();
                                            }else {
                                                // An empty super category id and name are written
                                                // first, so SuperCategory starts with no super
                                                // category selected.
                                                SharedPreferences preferences = getSharedPreferences(SubVendors.subVendorId + Properties.SELECTED_SUPER_CAT, MODE_PRIVATE);
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("super_cat_id", "");
                                                editor.putString("super_cat_name", "");
                                                editor.commit();
                                                Intent superCategory = new Intent(SplashScreen.this, SuperCategory.class);
                                                superCategory.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(superCategory);
                                                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                                finish();
                                            }
                                        }else{
                                            if(availableOffers.equals("1")){
                                                Intent offers = new Intent(SplashScreen.this, Offers.class);
                                                offers.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(offers);
                                                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                                finish();
                                            }else{
                                                Intent welcome = new Intent(SplashScreen.this, LandingPage.class);
                                                welcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(welcome);
                                                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                                finish();
                                            }
                                        }
                                    }else{
                                        // Unverified users on a restricted vendor go to
                                        // ValidateUser whatever the offer and super category flags
                                        // say.
                                        Intent validateUser = new Intent(SplashScreen.this, ValidateUser.class);
                                        validateUser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(validateUser);
                                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                        finish();
                                    }
                                }else{
                                    if(superCategoryEnabled.equals("1")){
                                        if(availableOffers.equals("1")){
                                            Intent offers = new Intent(SplashScreen.this, Offers.class);
                                            offers.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(offers);
                                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                            finish();
                                        }else {
                                            // Same clearing of the selected super category as on
                                            // the restricted path.
                                            SharedPreferences preferences = getSharedPreferences(SubVendors.subVendorId + Properties.SELECTED_SUPER_CAT, MODE_PRIVATE);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("super_cat_id", "");
                                            editor.putString("super_cat_name", "");
                                            editor.commit();
                                            Intent superCategory = new Intent(SplashScreen.this, SuperCategory.class);
                                            superCategory.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(superCategory);
                                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                            finish();
                                        }
                                    }else{
                                        if(availableOffers.equals("1")){
                                            Intent offers = new Intent(SplashScreen.this, Offers.class);
                                            offers.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(offers);
                                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                            finish();
                                        }else{
                                            Intent welcome = new Intent(SplashScreen.this, LandingPage.class);
                                            welcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(welcome);
                                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                            finish();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while routing only shows the generic message, leaving
                                // the app on the splash.
                                showSnackBar(getResources().getString(R.string.exception_msg));
                            }
                        }
                    }
                };
                t1.start();
            }else{
                // Shows the server's message, or exception_msg when the request or parsing failed.
                showSnackBar(statusMsg);
            }
        }
    }
}
