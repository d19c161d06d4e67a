/*
 * Shows the user's outlets as a grid and loads the chosen outlet's settings and catalogue before
 * opening the next screen. Outlet data is read as JSON from the APP_INITIALIZE preferences, and
 * each row gets a distance label formatted in km. Tapping a row stores its id in the static
 * subVendorId, warns when the outlet lies at or beyond minDistance, and clears that outlet's saved
 * cart. It then runs Initialize, whose onPostExecute starts GetCategoriesWithItems; both post to
 * Properties.SERVER_URL and save what they get into preference files named after the outlet id.
 * The second task reads availableOffers and restrictedAccessEnabled, which the first one set, to
 * choose the next activity.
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
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.GPSTracker;
import com.garvizo.vendorzapp.common.Properties;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state shared between the outlet grid and its two nested tasks. The tasks write into
 * the maps and lists below and into restrictedAccessEnabled, availableOffers and puRl. The
 * categories task then reads the two flag strings when it picks the next screen, so they only hold
 * meaning after Initialize has succeeded.
 */
public class SubVendors extends AppCompatActivity{

    /**
     * Created again on every getView call; only its canGetLocation answer is used, to decide
     * whether the first row gets the "Nearest " prefix.
     */
    GPSTracker gps;
    /**
     * Set from restricted_access_enabled in the initialize response; the categories task compares
     * it with "1" to decide whether the access-code check applies before leaving this screen.
     */
    String restrictedAccessEnabled;
    /**
     * Read from the APP_INITIALIZE preferences in onCreate and passed straight to
     * Color.parseColor, which throws IllegalArgumentException on an empty or malformed string, so
     * each must hold a colour that parser accepts. Initialize declares fields with the same names
     * that shadow these inside the task.
     */
    String buttonTextColor,headerColor,textColor;
    /**
     * Static and set by the grid click handler before either task starts; both tasks read it while
     * running, for the request's vendor_id and to build the per-outlet preference file names, so
     * it must not change until they finish.
     */
    static String subVendorId;
    String selectedSubVendorId;
    /**
     * Written by Initialize from available_offers; "1" sends the user to the offers screen instead
     * of the landing page once the catalogue is saved.
     */
    String availableOffers;

    /**
     * Binds one map per outlet, with keys vendor_id, shop_name and shop_distance, to the three
     * text views of the sub_vendor_list row layout.
     */
    SimpleAdapter simpleAdapter;
    GoogleCloudMessaging gcm;

    //General Settings
    Map<String,String> areaAdditionalChargeMap = new HashMap<>();
    /**
     * Area name to area id across every city together, so an area name found in two cities keeps
     * the id seen last; filled by Initialize and saved as areaNameIdMapString.
     */
    Map<String,String> areaNameIdMap = new HashMap<>();
    //List of Vendors
    Map<String,Map<String,String>> subVendorListMap = new HashMap< String,Map<String,String>>();
    //List of Items
    Map<String,Map<String,ArrayList<String>>> allCatItems = new HashMap< String,Map<String,ArrayList<String>>>();
    //Map to store individual Item in a Category
    Map<String,Map<String,String>> individualItem = new HashMap< String,Map<String,String>>();
    //Array of categories
    ArrayList<String> categoryId = new ArrayList<String>();
    /**
     * Parallel with categoryId by index; the categories task appends to both, and their size
     * becomes cat_list_size in the saved catalogue.
     */
    ArrayList<String> categoryName = new ArrayList<String>();
    //Pieces per unit enabled
    Map<String,String> pcPerUnitEnabled = new HashMap<String,String>();
    //List of city area
    Map<String,Map<String,ArrayList<String>>> allCityAreaMap = new HashMap<String, Map<String,ArrayList<String>>>();
    TextView selectOutletHead;
    GridView gridView;
    ListView subVendorList;
    /**
     * Compared with each tapped outlet's raw shop_distance; both go through Float.parseFloat, so
     * the stored value must be numeric text such as "5".
     */
    String minDistance = "";
    /**
     * Used by the back handling and the home button to open or close the start drawer.
     */
    DrawerLayout drawerLayout;

    /**
     * Filled only when the initialize response has payment_gateway "1"; an empty value tells
     * Initialize.onPostExecute to skip decoding and storing it.
     */
    String puRl = "";

    /**
     * Builds the screen in a fixed order: network check, colours from preferences, action bar,
     * outlet rows, grid click handling, then drawer menu handling. The colour strings must be
     * loaded before the action bar and adapter use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.subvendor_gridview);

        // Loaded from the app's assets; createFromAsset throws if the font file is absent.
        Typeface regular = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");

        //Action Bar Color
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The dialog does not stop the rest of onCreate. It cannot be cancelled, so the only way
        // out is its button, which finishes the activity.
        if(!isNetworkAvailable()){
            AlertDialog.Builder exit = new AlertDialog.Builder(SubVendors.this,R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Please check your data connection. Please restart the app.");
            exit.setCancelable(false);
            exit.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    SubVendors.this.finish();
                }
            });
            exit.show();
        }

        // Each value defaults to an empty string when missing, and the colour strings go to
        // Color.parseColor below without a check.
        SharedPreferences sPref = getSharedPreferences(Properties.APP_INITIALIZE, Context.MODE_PRIVATE);    //Used for Sub Vendor
        buttonTextColor = sPref.getString("buttonTextColor","");
        headerColor = sPref.getString("headerColor","");
        textColor = sPref.getString("textColor","");
        minDistance = sPref.getString("minDistance","");
        // Colouring the status bar needs the window API added in LOLLIPOP; older devices keep the
        // default bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }

        //Title
        selectOutletHead = (TextView)findViewById(R.id.heading);
        selectOutletHead.setTypeface(regular);
        selectOutletHead.setTextColor(Color.parseColor(textColor));

        //Action Bar
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The span covers the whole title, so only its colour changes, to buttonTextColor; the
        // text stays as it was.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        Gson gson = new Gson();
        // The stored value is a JSON object from outlet id to a map of string fields. The
        // TypeToken gives Gson the full nested type, which plain generics lose through erasure, so
        // the values come back as string maps.
        String subVendorListMapString = getSharedPreferences(Properties.APP_INITIALIZE, Context.MODE_PRIVATE).getString("subVendorListMapString", "");
        Type type = new TypeToken<Map<String,Map<String,String>>>(){}.getType();
        subVendorListMap = gson.fromJson(subVendorListMapString, type);

        List<HashMap<String, String>> list = new ArrayList<>();

        // One row per outlet, in the HashMap's key order. Each outlet map must contain shop_name
        // and shop_distance, or the equals call below throws on a null.
        for (String vendorId : subVendorListMap.keySet()) {
            HashMap<String, String> hm = new HashMap<>();
            hm.put("vendor_id", vendorId);
            hm.put("shop_name", subVendorListMap.get(vendorId).get("shop_name"));
            // "0.##" keeps at most two decimals and drops trailing zeros: "3.456" gives "3.46 km"
            // and "2.50" gives "2.5 km".
            DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
            // Only the exact string "0" yields an empty label, which getView turns into hidden
            // distance and nearest views; a value such as "0.0" is formatted as "0 km".
            if (subVendorListMap.get(vendorId).get("shop_distance").equals("0")) {
                hm.put("shop_distance", "");
            } else {
                hm.put("shop_distance", REAL_FORMATTER.format(Float.parseFloat(subVendorListMap.get(vendorId).get("shop_distance")))+" km");
            }
            list.add(hm);
        }
        // Keys in from and ids in the int array pair by index: vendor_id goes to sub_vendor_id,
        // shop_name to sub_vendor_shop_name, and shop_distance to sub_vendor_shop_address.
        String[] from = new String[]{"vendor_id", "shop_name", "shop_distance"};
        subVendorList = (ListView) findViewById(R.id.sub_vendor_list);

        simpleAdapter = new SimpleAdapter(SubVendors.this,list,R.layout.sub_vendor_list,from,
                new int[]{ R.id.sub_vendor_id, R.id.sub_vendor_shop_name, R.id.sub_vendor_shop_address})
        {

            // Lets SimpleAdapter bind the three texts, then sets the font and text colour, hides
            // the distance views for an empty distance, and prefixes the first row. super.getView
            // sets the texts again on every bind, so a recycled row never gets a second "Nearest "
            // prefix.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ViewHolder holder = new ViewHolder();
                Typeface regular = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");

                holder.subVendorId = (TextView) row.findViewById(R.id.sub_vendor_id);
                holder.subVendorShopName = (TextView) row.findViewById(R.id.sub_vendor_shop_name);
                holder.subVendorShopAddress = (TextView) row.findViewById(R.id.sub_vendor_shop_address);
                holder.nearestText = (TextView) row.findViewById(R.id.sub_vendor_nearest);

                holder.subVendorId.setTypeface(regular);
                holder.subVendorShopName.setTypeface(regular);
                holder.subVendorShopAddress.setTypeface(regular);
                holder.nearestText.setTypeface(regular);

                holder.subVendorId.setTextColor(Color.parseColor(textColor));
                holder.subVendorShopName.setTextColor(Color.parseColor(textColor));
                holder.subVendorShopAddress.setTextColor(Color.parseColor(textColor));
                holder.nearestText.setTextColor(Color.parseColor(textColor));

                // An empty text here means shop_distance was "0". Visibility is set in both
                // branches because a recycled row may still carry the other state from a previous
                // position.
                if(holder.subVendorShopAddress.getText().toString().equals("")){
                    holder.subVendorShopAddress.setVisibility(View.GONE);
                    holder.nearestText.setVisibility(View.GONE);
                }else
                {
                    holder.subVendorShopAddress.setVisibility(View.VISIBLE);
                    holder.nearestText.setVisibility(View.VISIBLE);
                }
                gps = new GPSTracker(SubVendors.this);
                // check if GPS enabled
                if(gps.canGetLocation() && position == 0){
                    holder.subVendorShopAddress.setText("Nearest "+holder.subVendorShopAddress.getText().toString());
                }else{
                    holder.subVendorShopAddress.setText(holder.subVendorShopAddress.getText());
                }

                // A new holder is built on every call rather than read back from this tag.
                row.setTag(holder);
                return row;
            }
        };

        gridView = (GridView)findViewById(R.id.subvendor_gridview);
        gridView.setAdapter(simpleAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Reads the outlet id from the clicked row's sub_vendor_id view, not from the
            // position, so that text must match a key of subVendorListMap. An outlet at or beyond
            // minDistance asks for confirmation first, and a nearer one goes straight on. For
            // example, with minDistance "5", a shop_distance of "7.2" shows the dialog and "3"
            // does not. Either path clears the outlet's saved cart and starts Initialize.
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                //Storing Values of clicked item
                TextView vendorId = (TextView) view.findViewById(R.id.sub_vendor_id);
                // Stored in the static field before any task starts, because both tasks read it
                // when they run.
                subVendorId = vendorId.getText().toString();

                // Uses the raw stored distance, not the formatted label, so an outlet stored as
                // "0" parses to 0 and gets no warning unless minDistance is 0 or less.
                Float distance = Float.parseFloat(subVendorListMap.get(subVendorId).get("shop_distance"));
                if(distance >= Float.parseFloat(minDistance))
                {
                    AlertDialog.Builder exit = new AlertDialog.Builder(SubVendors.this,R.style.AppCompatAlertDialogStyle);
                    exit.setMessage("This outlet is not the nearest outlet. If you proceed to order, they may not deliver to your current location.");
                    exit.setCancelable(false);
                    exit.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // The cart lives in a preferences file named after the outlet id.
                            // commit writes synchronously, so the removal is saved before loading
                            // begins.
                            SharedPreferences sharedPreferences = getSharedPreferences(subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.remove("cartItemsString");
                            editor.commit();
                            // A new task object each time, since an AsyncTask instance can be
                            // executed only once.
                            new Initialize().execute();
                        }
                    });
                    // Going back only closes the dialog; the cart is left as it was and nothing is
                    // loaded.
                    exit.setNegativeButton("Go back", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    exit.show();
                }
                else{
                    SharedPreferences sharedPreferences = getSharedPreferences(subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("cartItemsString");
                    editor.commit();
                    new Initialize().execute();
                }
            }
        });
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //NavigationView
        NavigationView view = (NavigationView)findViewById(R.id.navigation);
        // Handles the drawer's menu items; each case ends by returning true, so the tapped item is
        // shown as selected.
        view.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                switch (menuItem.getItemId()){
                    case R.id.spread_the_word: {
                        // Sends the share subject and text from Properties as plain text through
                        // the system chooser.
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, Properties.SHARE_APP_SUBJECT);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, Properties.SHARE_APP_TEXT);
                        startActivity(Intent.createChooser(shareIntent, "Share Via"));
                        break;
                    }
                    case R.id.about_us:
                        AlertDialog.Builder about = new AlertDialog.Builder(SubVendors.this,R.style.AppCompatAlertDialogStyle);
                        about.setTitle("About Us");
                        // Shows businessDescription from the APP_INITIALIZE preferences, not from
                        // the per-outlet file that Initialize writes.
                        about.setMessage(getSharedPreferences(Properties.APP_INITIALIZE, Context.MODE_PRIVATE).getString("businessDescription", ""));
                        about.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        about.show();
                        break;
                    case R.id.my_profile:
                        SharedPreferences sPref = getSharedPreferences(Properties.USER_DATA, Context.MODE_PRIVATE);
                        // A stored name is taken as proof that a profile exists. The new activity
                        // replaces the whole task through CLEAR_TASK and NEW_TASK, and finish()
                        // ends this screen as well.
                        if(sPref.contains("name")){
                            Intent intent = new Intent(SubVendors.this,UserProfile.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(SubVendors.this,R.style.AppCompatAlertDialogStyle);
                            builder.setMessage("Hey!!! It seems you don't have a profile yet. Go ahead and fill your basket. Your profile will automatically get created when you place your first order.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                        break;
                    case R.id.my_orders:
                        SharedPreferences preferences = getSharedPreferences(Properties.USER_DATA, Context.MODE_PRIVATE);
                        // My orders is gated on a stored email, unlike the profile item, which
                        // checks for a stored name.
                        if(preferences.contains("email")){
                            Intent intent = new Intent(SubVendors.this,UserOrderDetails.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(SubVendors.this,R.style.AppCompatAlertDialogStyle);
                            builder.setMessage("No orders found.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                        break;
                    // Same confirmation as the back button: ok finishes this activity and cancel
                    // only closes the dialog.
                    case R.id.exit: AlertDialog.Builder exit = new AlertDialog.Builder(SubVendors.this,R.style.AppCompatAlertDialogStyle);
                        exit.setMessage("Are you sure you want to exit?");
                        exit.setCancelable(false);
                        exit.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                SubVendors.this.finish();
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
                return true;
            }
        });
    }

    /**
     * Back first closes an open start drawer. Otherwise it asks before finishing, with a dialog
     * that cannot be cancelled, so the back key or a touch outside does not dismiss it.
     */
    @Override
    public void onBackPressed() {
        if(drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawers();
        }else{
            AlertDialog.Builder exit = new AlertDialog.Builder(SubVendors.this,R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Are you sure you want to exit?");
            exit.setCancelable(false);
            exit.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    SubVendors.this.finish();
                }
            });
            exit.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            exit.show();
        }

    }

    /**
     * Routes the back key's release to onBackPressed and returns false for every key, so the event
     * is never reported as consumed here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            // The home button shows the menu icon set in onCreate and toggles the start drawer
            // instead of navigating up.
            case android.R.id.home:
                if(drawerLayout.isDrawerOpen(GravityCompat.START)){
                    drawerLayout.closeDrawers();
                }else{
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;
        }
        // super is still called, so items not handled above keep their default handling.
        return super.onOptionsItemSelected(item);
    }

    //Class for Initialize
    private class Initialize extends AsyncTask<String, Void, Void> {

        //Object used for Initialize
        private String vendorShopName, vendorShopAddress, vendorPhone, vendorEmail, businessDescription,vendorAltPhone, pickupPointsEnable, paymentGatewayStatus;
        /**
         * These shadow the activity fields with the same names, so colours from the server go only
         * into the outlet's preferences and do not restyle this screen.
         */
        private String buttonTextColor,headerColor,textColor,itemImageStatus,minOrderAmount,deliveryCharge,freeDeliveryAmount,defaultItemView;
        /**
         * availableQuantityEnabled starts as an empty string and stays that way when the response
         * lacks available_item_qty_enabled; statusMsg is set from the response or by the catch
         * block.
         */
        private String statusMsg,availableQuantityEnabled = "";
        private String maxRedemptionAllowed,redemptionThreshold,isLoyaltyPointsEnable;
        private String aboutThisApp,vegNonVegDisplayEnabled,timeSlotEnable;

        /**
         * 0 means success, matching the server's status_code; the catch block sets 2.
         */
        int statusCode = 0;

        /**
         * pickupPoints is read only when pickup points are enabled, while cityArray is always read
         * from cities.
         */
        JSONArray pickupPoints,cityArray;
        ArrayList<String> cityId = new ArrayList<String>();
        ArrayList<String> cityName = new ArrayList<String>();
        /**
         * Pickup point name to id; a repeated name keeps the last id.
         */
        Map<String,String> pickupPointsMap = new HashMap<String,String>();

        /**
         * Shown in onPreExecute and dismissed in onPostExecute, before the categories task shows its
         * own.
         */
        private ProgressDialog loadingDialog = new ProgressDialog(SubVendors.this);

        /**
         * Runs on the UI thread before the request. The dialog blocks the grid until onPostExecute
         * dismisses it, and setCancelable(false) stops back from dismissing it.
         */
        @Override
        protected void onPreExecute(){
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);

        }
        /**
         * Posts one JSON request and, when status_code is 0, copies the data object's fields into
         * this task's fields and into the activity's area maps, pickup map, availableOffers,
         * restrictedAccessEnabled and puRl. Every getString or getJSONArray on a required key
         * throws when that key is missing. The catch block turns this into status 2, so one absent
         * field rejects the whole response, and fields written before the throw stay as written.
         */
        @Override
        protected Void doInBackground(String... urls) {
            String versionName = "";
            try {
                // The version name is sent as app_version; if the lookup fails it stays empty and
                // the request still goes out.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String postReceiverUrl = Properties.SERVER_URL;

            JSONObject jsonObject = new JSONObject();
            try {
                //Populating request object
                jsonObject.put("action", "initialize");
                jsonObject.put("vendor_id", subVendorId);
                // reg_id is read from SplashScreen's static field, so that screen must already
                // have set it.
                jsonObject.put("reg_id",SplashScreen.regId);
                jsonObject.put("app_version",versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }
            try {
                //URL Connection
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                //Send request
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                // The request body is the JSON text itself, sent as the whole output stream.
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                //Get Response
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                // Lines are joined with '\r'. JSON treats that as whitespace between tokens, so
                // parsing is unaffected.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                JSONObject rootObject = new JSONObject(response.toString());
                // The reply must be an object whose response object holds status_msg and
                // status_code; data is read only on success.
                JSONObject responseObject = rootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");
                if(statusCode == 0){
                    JSONObject dataObject = responseObject.getJSONObject("data");
                    //Initialize Vendor details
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
                    // Written to the activity field, not to a task field, because
                    // GetCategoriesWithItems reads it after this task ends;
                    // restrictedAccessEnabled below is handled the same way.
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

                    // A response without this key leaves the empty string set at the field's
                    // declaration.
                    if(dataObject.has("available_item_qty_enabled")){
                        availableQuantityEnabled = dataObject.getString("available_item_qty_enabled");
                    }

                    // An explicit default_item_view wins: "1" gives grid and any other value gives
                    // list. Without the key, item_img_status decides, so "true" gives grid and,
                    // for example, "false" gives list.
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

                    // Only "1" enables pickup points; then pickup_points must be present, or the
                    // whole response fails.
                    if(pickupPointsEnable.equals("1")){
                        pickupPoints = dataObject.getJSONArray("pickup_points");
                        for(int i = 0;i<pickupPoints.length();i++){
                            JSONObject pickupObject = pickupPoints.getJSONObject(i);
                            pickupPointsMap.put(pickupObject.getString("pickup_point_name"),pickupObject.getString("id_pickup_point"));
                        }
                    }

                    //City area building
                    if (cityArray != null && cityArray.length() > 0) {
                        for (int i = 0; i < cityArray.length(); i++) {
                            JSONObject cityObject = cityArray.getJSONObject(i);
                            cityId.add(cityObject.getString("id_city"));
                            cityName.add(cityObject.getString("city_name"));
                            //Get Area array for a city
                            JSONArray areaArray = cityObject.getJSONArray("areas");
                            //Map to store areaName & ID
                            ArrayList<String> areaId = new ArrayList<String>();
                            ArrayList<String> areaName = new ArrayList<String>();

                            for(int j=0; j<areaArray.length(); j++){
                                JSONObject areaObject = areaArray.getJSONObject(j);
                                areaId.add(areaObject.getString("id_area"));
                                areaName.add(areaObject.getString("area_name"));
                                // The charge is kept as the server's text, keyed by area name, for
                                // example an area "North" mapped to "20"; the same area name in a
                                // later city overwrites it.
                                areaAdditionalChargeMap.put(areaObject.getString("area_name"),areaObject.getString("additional_delivery_charge"));
                                areaNameIdMap.put(areaObject.getString("area_name"),areaObject.getString("id_area"));
                            }
                            Map<String,ArrayList<String>> areaMap = new HashMap<String,ArrayList<String>>();
                            areaMap.put("id_area",areaId);
                            areaMap.put("area_name",areaName);
                            // The two lists go under id_area and area_name, keyed by city name.
                            // For example, a city with areas P (id 1) and Q (id 2) is stored as
                            // {id_area:[1,2], area_name:[P,Q]}.
                            allCityAreaMap.put(cityObject.getString("city_name"),areaMap);
                        }
                    }
                    // The value under pu is read only when the gateway flag is "1"; otherwise puRl
                    // keeps its earlier value.
                    if(dataObject.getString("payment_gateway").equals("1")){
                        puRl = dataObject.getString("pu");
                    }
                }
            } catch (Exception e) {
                // Not 0, so a failed request stores no settings and shows the message.
                statusCode = 2;
                statusMsg = getResources().getString(R.string.exception_msg);
            }
            return null;
        }

        /**
         * On success saves the outlet's settings into the preferences file named subVendorId +
         * "INITIALIZE". Only then does it start GetCategoriesWithItems, so the catalogue request
         * runs after these settings are saved and after availableOffers and
         * restrictedAccessEnabled are set. On failure it shows statusMsg in a dialog and stays on
         * the grid, so the user can tap again.
         */
        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            if(statusCode == 0){

                // The value is decoded from Base64, turned into UTF-8 text and stored in a
                // separate preferences file, replacing any earlier value.
                if(!puRl.equals("")){
                    byte[] data = Base64.decode(puRl, Base64.DEFAULT);
                    String text = null;
                    try {
                        text = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    SharedPreferences sharedPreferences = getSharedPreferences("payU", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("pu",text);
                    editor.commit();
                }

                // One preferences file per outlet id, so settings for different outlets do not
                // overwrite each other.
                SharedPreferences sharedPreferences = getSharedPreferences(subVendorId+"INITIALIZE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                //Storing Vendor details:
                editor.remove(subVendorId+"INITIALIZE");

                editor.putString("buttonTextColor", buttonTextColor);
                editor.putString("headerColor", headerColor);
                editor.putString("textColor", "#000000");
                editor.putString("itemImageStatus", itemImageStatus);
                editor.putString("minOrderAmount", minOrderAmount);
                editor.putString("deliveryCharge", deliveryCharge);
                editor.putString("freeDeliveryAmount",freeDeliveryAmount);
                editor.putString("businessDescription",businessDescription);
                editor.putString("vendorEmail",vendorEmail);
                editor.putString("vendorPhone",vendorPhone);
                editor.putString("vendorAltPhone",vendorAltPhone);
                editor.putString("vendorShopAddress",vendorShopAddress);
                editor.putString("pickupPointsEnable",pickupPointsEnable);
                editor.putString("availableOffers",availableOffers);
                editor.putString("aboutThisApp",aboutThisApp);
                editor.putString("paymentGatewayStatus",paymentGatewayStatus);
                editor.putString("timeSlotEnable",timeSlotEnable);
                editor.putString("vegNonVegDisplayEnabled",vegNonVegDisplayEnabled);
                editor.putString("restrictedAccessEnabled",restrictedAccessEnabled);
                editor.putString("defaultItemView",defaultItemView);
                editor.putString("redemptionThreshold",redemptionThreshold);
                editor.putString("maxRedemptionAllowed",maxRedemptionAllowed);
                editor.putString("isLoyaltyPointsEnable",isLoyaltyPointsEnable);
                editor.putString("availableQuantityEnabled",availableQuantityEnabled);

                //hashmaps to sharedpreferences using gson
                Gson gson = new Gson();
                // Maps are stored as Gson JSON strings because SharedPreferences holds no nested
                // types. Each of these puts uses its own editor with apply, which updates the
                // in-memory values at once and writes to disk in the background, separately from
                // the commit below.
                String allCityAreaString = gson.toJson(allCityAreaMap);
                String pickupPointsMapString = gson.toJson(pickupPointsMap);
                sharedPreferences.edit().putString("allCityAreaString",allCityAreaString).apply();
                sharedPreferences.edit().putString("pickupPointsMapString",pickupPointsMapString).apply();

                String areaAdditionalChargeMapString = gson.toJson(areaAdditionalChargeMap);
                sharedPreferences.edit().putString("areaAdditionalChargeMapString",areaAdditionalChargeMapString).apply();

                String areaNameIdMapString = gson.toJson(areaNameIdMap);
                sharedPreferences.edit().putString("areaNameIdMapString",areaNameIdMapString).apply();

                // commit writes the settings added through editor synchronously before the
                // catalogue request is started.
                editor.commit();

                // Chained here rather than started from the click handler, so the catalogue
                // request never runs ahead of a successful initialize.
                new GetCategoriesWithItems().execute();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(SubVendors.this,R.style.AppCompatAlertDialogStyle);
                builder.setMessage(statusMsg);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        }
    }

    //AsyncTask to get Categories with Items
    private class GetCategoriesWithItems extends AsyncTask<String, Void, Void> {

        private String statusMsg;
        /**
         * One entry per category in response order, at the same index as the category's entry in
         * categoryId and categoryName; saved as offers_i, cat_note_i and pre_book_i.
         */
        ArrayList<String> offers = new ArrayList<String>();
        ArrayList<String> catNote = new ArrayList<String>();
        ArrayList<String> isPreBook = new ArrayList<String>();
        /**
         * LinkedHashMap keeps items in response order. Each value maps the single key item_images
         * to that item's list of additional image URLs.
         */
        Map<String,Map<String,ArrayList<String>>> allItemImages = new LinkedHashMap<String,Map<String,ArrayList<String>>>();
        /**
         * 0 means success; the catch block sets 2, so onPostExecute saves nothing and shows the
         * message.
         */
        int statusCode = 0;

        /**
         * Shown for this request only, after Initialize has dismissed its own dialog.
         */
        private ProgressDialog loadingDialog = new ProgressDialog(SubVendors.this);

        @Override
        protected void onPreExecute(){
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);

        }

        /**
         * Same POST pattern as Initialize, with action getCategoriesWithItems and no reg_id. On
         * status 0 each category adds its id, name, note, offer title and pre_book flag to the
         * parallel lists, and its pieces_per_unit_enabled flag to pcPerUnitEnabled. Its items are
         * stored in two shapes: per-field lists in allCatItems keyed by category id, and one full
         * map per item in individualItem keyed by item id.
         */
        @Override
        protected Void doInBackground(String... urls) {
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
                //Populating request object
                jsonObject.put("action", "getCategoriesWithItems");
                jsonObject.put("vendor_id", subVendorId);
                jsonObject.put("app_version",versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }
            try {
                //URL Connection
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                //Send request
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                //Get Response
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
                if(statusCode == 0){
                    JSONObject dataObject = responseObject.getJSONObject("data");
                    JSONArray catArray = dataObject.getJSONArray("categories");
                    for (int i = 0; i < catArray.length(); i++) {
                        JSONObject catObject = catArray.getJSONObject(i);
                        categoryId.add(catObject.getString("category_id"));
                        categoryName.add(catObject.getString("category_name"));
                        catNote.add(catObject.getString("category_note"));
                        offers.add(catObject.getString("offer_title"));
                        isPreBook.add(catObject.getString("pre_book"));
                        // Keyed by category id, so screens can look up the flag without walking
                        // the parallel lists.
                        pcPerUnitEnabled.put(catObject.getString("category_id"),catObject.getString("pieces_per_unit_enabled"));

                        //Get item array of individual category
                        JSONArray itemArray = catObject.getJSONArray("items");
                        //All getting storage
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

                        // Index j in every list below refers to the same item; for example
                        // itemName.get(1) and itemOfferPrice.get(1) both describe the category's
                        // second item.
                        for (int j = 0; j < itemArray.length(); j++) {
                            JSONObject itemObject = itemArray.getJSONObject(j);
                            //Items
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
                            //pieces per unit
                            pcPerUnit.add(itemObject.getString("pieces_per_unit"));
                            //veg non veg status
                            vegNonVegStatus.add(itemObject.getString("veg_non_veg_status"));
                            availableQuantity.add(itemObject.getString("available_item_quantity"));

                            //Storing individual item data
                            Map<String,String> items = new HashMap<String,String>();
                            items.put("item_id",itemObject.getString("item_id"));
                            items.put("cat_id",catObject.getString("category_id"));
                            items.put("item_name",itemObject.getString("item_name"));
                            items.put("item_description",itemObject.getString("item_description"));
                            items.put("item_reg_price",itemObject.getString("item_reg_price"));
                            items.put("item_offer_price",itemObject.getString("item_offer_price"));
                            items.put("item_unit",itemObject.getString("item_unit"));
                            items.put("item_purchase_unit",itemObject.getString("item_purchase_unit"));
                            items.put("min_qty",itemObject.getString("min_qty"));
                            items.put("step_increment",itemObject.getString("step_increment"));
                            items.put("item_img_url",itemObject.getString("item_img_url"));
                            items.put("pieces_per_unit",itemObject.getString("pieces_per_unit"));
                            items.put("veg_non_veg_status",itemObject.getString("veg_non_veg_status"));
                            items.put("available_item_quantity",itemObject.getString("available_item_quantity"));

                            individualItem.put(itemObject.getString("item_id"),items);

                            ArrayList<String> itemImages = new ArrayList<String>();
                            // Must be present for every item, even as an empty array, which gives
                            // an empty image list.
                            JSONArray itemImagesArray = itemObject.getJSONArray("item_additional_images");

                            for(int l=0;l<itemImagesArray.length();l++) {
                                JSONObject object = itemImagesArray.getJSONObject(l);
                                itemImages.add(object.getString("additional_img"));
                            }
                            Map<String,ArrayList<String>> itemImageMap = new HashMap<String,ArrayList<String>>();
                            itemImageMap.put("item_images",itemImages);
                            allItemImages.put(itemObject.getString("item_id"),itemImageMap);
                        }
                        // Per-category lists keyed by field name, all the same length as the
                        // category's item array.
                        Map<String, ArrayList<String>> catItems = new HashMap<String,ArrayList<String>>();
                        catItems.put("item_name",itemName);
                        catItems.put("item_id",itemId);
                        catItems.put("item_reg_price",itemRegularPrice);
                        catItems.put("item_unit",itemUnit);
                        catItems.put("item_purchase_unit",itemPurchaseUnit);
                        catItems.put("item_offer_price",itemOfferPrice);
                        catItems.put("available_item_quantity",availableQuantity);
                        catItems.put("item_img_url",itemImageUrl);
                        catItems.put("pieces_per_unit",pcPerUnit);
                        catItems.put("veg_non_veg_status",vegNonVegStatus);

                        // Keyed by category id; categoryId keeps the display order, since this
                        // HashMap has none.
                        allCatItems.put(catObject.getString("category_id"),catItems);
                    }
                }
            } catch (Exception e) {
                // Not 0, so a failed or unreadable catalogue saves nothing and shows the message.
                statusCode = 2;
                statusMsg = getResources().getString(R.string.exception_msg);
            }
            return null;
        }

        /**
         * On success saves the catalogue into the file named subVendorId + "CAT_ITEMS" and then
         * replaces this task's screen with the next one. On failure it shows statusMsg in a
         * snackbar and stays on the grid.
         */
        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            if(statusCode == 0){
                SharedPreferences sharedPreferences = getSharedPreferences(subVendorId+"CAT_ITEMS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                //hashmap to string using gson
                Gson gson = new Gson();
                String allCatItemsString = gson.toJson(allCatItems);
                String individualItemString = gson.toJson(individualItem);
                String pcPerUnitEnabledString = gson.toJson(pcPerUnitEnabled);
                String allItemImagesString = gson.toJson(allItemImages);
                //String string to sharedpreference
                sharedPreferences.edit().putString("allCatItemsString",allCatItemsString).apply();
                sharedPreferences.edit().putString("individualItemString",individualItemString).apply();
                sharedPreferences.edit().putString("pcPerUnitEnabledString",pcPerUnitEnabledString).apply();
                sharedPreferences.edit().putString("allItemImagesString",allItemImagesString).apply();

                //putting all category items to preference:
                editor.putInt("cat_list_size",categoryId.size());
                for(int i=0;i<categoryId.size();i++){
                    editor.putString("cat_id_"+i, categoryId.get(i));
                    editor.putString("cat_name_"+i, categoryName.get(i));
                    editor.putString("offers_"+i,offers.get(i));
                    editor.putString("cat_note_"+i,catNote.get(i));
                    editor.putString("pre_book_"+i,isPreBook.get(i));
                }
                editor.commit();
                // Decides the next screen. With restricted access "1", an outlet whose stored
                // verified flag is "true" goes to Offers or LandingPage, and one without it goes
                // to ValidateUser. Without restricted access the access check is skipped. Offers
                // is chosen only when availableOffers is "1"; for example restricted "0" and
                // offers "0" leads to LandingPage.
                if(restrictedAccessEnabled.equals("1")){
                    SharedPreferences preferences = getSharedPreferences(subVendorId+"ACCESS_CODE_VERIFIED", Context.MODE_PRIVATE);
                    // The verification flag lives in a file per outlet, so verifying one outlet
                    // does not unlock another.
                    if(preferences.getString("verified","").equals("true")){
                        if (availableOffers.equals("1")) {
                            Intent intent = new Intent(SubVendors.this, Offers.class);
                            // CLEAR_TASK with NEW_TASK removes this screen from the back stack;
                            // finish() then ends this instance, so back from the next screen does
                            // not return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        } else {
                            Intent intent = new Intent(SubVendors.this, LandingPage.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        }
                    }else{
                        Intent intent = new Intent(SubVendors.this, ValidateUser.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                    }
                }else{
                    if (availableOffers.equals("1")) {
                        Intent intent = new Intent(SubVendors.this, Offers.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                    } else {
                        Intent intent = new Intent(SubVendors.this, LandingPage.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                    }
                }
            }else{
                // Nothing is saved on failure, and the user can tap an outlet again to retry both
                // requests.
                showSnackBar(statusMsg);
            }
        }
    }

    /**
     * Groups the four row text views found in getView; a fresh one is made on each call and left
     * on the row as its tag.
     */
    private class ViewHolder{
        TextView subVendorId,subVendorShopName,subVendorShopAddress,nearestText;
    }

    /**
     * Returns true whenever the system reports an active network; onCreate uses it once to decide
     * whether to show the exit dialog.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
    /**
     * Shows msg for LENGTH_LONG on a red background, anchored on the activity's content root view.
     */
    void showSnackBar(String msg){
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackBar.getView().setBackgroundColor(Color.RED);
        snackBar.show();
    }
}
