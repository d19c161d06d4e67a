/*
 * Lets the customer pick a pickup point for an order and sends that order to the vendor server.
 * onCreate reads theme colors, the map of pickup-point names to values, and the cached item
 * catalog from per-vendor SharedPreferences. It also reads the order totals from the launching
 * Intent, then lists each pickup point with a select button. Confirming a point runs
 * SaveOrderDetails, which posts the order. Depending on the returned status and payment method, it
 * then opens the payment screen, clears the cart, or rewrites the cart from the server's item
 * list. When the order is refused and the shop status is not 1, GetCategoriesWithItems reloads the
 * catalog into preferences and opens the basket.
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
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupPoints extends AppCompatActivity {
    ListView pickupPointsList;
    /**
     * sessionId and paymentUrl come from the Intent when present, and SaveOrderDetails overwrites
     * them for online payment. pUrl is the payment base address read from the payU preferences;
     * SaveOrderDetails appends ?sid= and the session id to it.
     */
    String sessionId, paymentUrl, pUrl;
    /**
     * Only handed back to UserDetails or PaymentGateway. It is set to the string "0" when the
     * Intent does not carry it.
     */
    String deliveryCharge = "";
    /**
     * Color strings read from the vendor's INITIALIZE preferences and passed to Color.parseColor.
     * Each must be a parseable color such as #RRGGBB, or parseColor throws
     * IllegalArgumentException and the default handler restarts the app.
     */
    String buttonTextColor, headerColor, textColor;

    /**
     * Maps each pickup point's displayed text to the value sent as pickup_point. The list rows
     * show the keys, and SaveOrderDetails looks up the confirmed key.
     */
    Map<String, String> pickupPointsMap = new HashMap<>();

    /**
     * totalAmt is posted as total_amt. subTotal is only passed on to the next screen.
     */
    float totalAmt = 0, subTotal = 0;
    /**
     * action is sent unchanged as the order request's action, and selectedPickupPoint is set from
     * the confirmed row. A selectedPayMentMethod equal to online switches to the payment-gateway
     * path. points, when not empty, is sent as redeem_points.
     */
    String action, selectedPickupPoint, selectedPayMentMethod, points = "";

    /**
     * Maps a category id to a map from field name to that field's values, one list entry per item
     * in the category's order. GetCategoriesWithItems fills it and saves it as allCatItemsString.
     */
    Map<String, Map<String, ArrayList<String>>> allCatItems = new HashMap<>();
    /**
     * Maps an item id to that item's fields. It is loaded in onCreate from the cached catalog,
     * extended by GetCategoriesWithItems, and read by SaveOrderDetails to restore names and units
     * of cart items.
     */
    Map<String, Map<String, String>> individualItem = new HashMap<>();
    /**
     * categoryId and categoryName grow in step, one entry per category. Their indexes become the
     * numbered cat_id_ and cat_name_ preference keys.
     */
    ArrayList<String> categoryId = new ArrayList<>();
    ArrayList<String> categoryName = new ArrayList<>();
    /**
     * Maps a category id to that category's pieces_per_unit_enabled value, saved as
     * pcPerUnitEnabledString.
     */
    Map<String, String> pcPerUnitEnabled = new HashMap<>();
    /**
     * Set from shop_status in the order response. A value of 1 makes a refused order end with only
     * an exit button.
     */
    int shopStatus;
    String paymentGatewayStatus;


    /**
     * Loads everything the screen and the order request need before any row can be clicked:
     * colors, the payment base address, Intent extras, the pickup-point map and the item catalog.
     * The catalog has to be loaded here because SaveOrderDetails reads individualItem when the
     * server returns revised items.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_points);

        // Replaces the process-wide handler. Any uncaught exception on any thread, such as a parse
        // error from a color setting, restarts the app at SplashScreen in a fresh task and then
        // ends the process with System.exit(0).
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                Intent i = new Intent(PickupPoints.this, SplashScreen.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                System.exit(0);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The dialog cannot be cancelled, but onCreate keeps running after it is shown. The
        // activity closes only when exit is pressed.
        if (!isNetworkAvailable()) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("Please check your data connection. Please restart the app.");
            builder.setCancelable(false);

            builder.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();

                }
            });

            android.support.v7.app.AlertDialog alert = builder.create();
            alert.show();

        }

        // pUrl becomes the prefix of the payment URL built in SaveOrderDetails.
        SharedPreferences payUSharedPreferences = getSharedPreferences("payU", Context.MODE_PRIVATE);
        pUrl = payUSharedPreferences.getString("pu", "");


        // Preference file names are prefixed with SubVendors.subVendorId, so each vendor keeps its
        // own theme, pickup points and payment gateway status.
        final SharedPreferences sharedPreferences = getSharedPreferences(SubVendors.subVendorId + "INITIALIZE", Context.MODE_PRIVATE);
        buttonTextColor = sharedPreferences.getString("buttonTextColor", "");
        headerColor = sharedPreferences.getString("headerColor", "");
        textColor = sharedPreferences.getString("textColor", "");
        paymentGatewayStatus = sharedPreferences.getString("paymentGatewayStatus", "");

        // Coloring the status bar needs API 21; older devices keep the default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));
        }


        // total_amount and action are read only when total_amount is present. Otherwise totalAmt
        // stays 0 and action stays null.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("total_amount")) {
            totalAmt = getIntent().getFloatExtra("total_amount", 0);
            action = getIntent().getStringExtra("action");

        }

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("selectedPayMentMethod")) {
            selectedPayMentMethod = getIntent().getStringExtra("selectedPayMentMethod");

        }

        // Both values are replaced later if the order takes the online route.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("sessionId")) {
            sessionId = getIntent().getStringExtra("sessionId");
            paymentUrl = getIntent().getStringExtra("paymentUrl");
        }

        // hasExtra guards each optional value, so a missing key keeps its default: deliveryCharge
        // becomes "0", subTotal stays 0 and points stays empty.
        if (getIntent().hasExtra("deliveryCharge")) {
            deliveryCharge = getIntent().getStringExtra("deliveryCharge");
        } else {
            deliveryCharge = "0";
        }

        if (getIntent().hasExtra("subTotal")) {
            subTotal = getIntent().getFloatExtra("subTotal", 0);
        }
        if (getIntent().hasExtra("points")) {
            points = getIntent().getStringExtra("points");
        }


        // Recolors the toolbar title by wrapping it in a buttonTextColor span across its full
        // length, then paints the bar with headerColor.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));


        Gson gson = new Gson();

        // Stored as JSON and parsed with a TypeToken, because Gson needs the full generic type
        // Map<String, String> to build the map. Display names become the keys.
        String pickupPointsMapString = sharedPreferences.getString("pickupPointsMapString", "");
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        pickupPointsMap = gson.fromJson(pickupPointsMapString, type);

        // Each pickup point becomes a one-entry row map under pickup_points, the key that
        // SimpleAdapter binds to the row's text view through from and to.
        List<HashMap<String, String>> list = new ArrayList<>();
        for (String pickupPoint : pickupPointsMap.keySet()) {
            HashMap<String, String> hm = new HashMap<>();
            hm.put("pickup_points", pickupPoint);
            list.add(hm);
        }

        String[] from = {"pickup_points"};
        int[] to = {R.id.selecte_pickup_points};

        pickupPointsList = (ListView) findViewById(R.id.pickup_points_list);
        // getView lets SimpleAdapter fill in the text, then styles the row and wires its button.
        // The holder is built again on every call rather than read back from the tag.
        pickupPointsList.setAdapter(new SimpleAdapter(this, list, R.layout.pickup_points_listitems, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                final ViewHolder holder = new ViewHolder();
                Typeface regularFont = Typeface.createFromAsset(PickupPoints.this.getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");
                holder.pickupPoints = (TextView) row.findViewById(R.id.selecte_pickup_points);
                holder.select = (Button) row.findViewById(R.id.selected_pickup_points);

                holder.pickupPoints.setTypeface(regularFont);
                holder.select.setTypeface(regularFont);

                holder.pickupPoints.setTextColor(Color.parseColor(textColor));
                holder.select.setTextColor(Color.parseColor(buttonTextColor));

                Drawable buttonShape;

                buttonShape = new ColorDrawable(Color.parseColor(headerColor));

                holder.select.setBackground(buttonShape);
                row.setTag(holder);


                // The listener captures this row's holder, so the name read on confirmation is the
                // text the row shows when clicked.
                holder.select.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(PickupPoints.this, R.style.AppCompatAlertDialogStyle);
                        builder.setMessage("Pickup point selected as " + holder.pickupPoints.getText().toString() + ". Are you sure you want to proceed?");
                        builder.setCancelable(false);

                        // Only yes stores the choice and starts the request. Cancel leaves
                        // selectedPickupPoint unchanged.
                        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                selectedPickupPoint = holder.pickupPoints.getText().toString();

                                // An AsyncTask instance can execute only once, so each
                                // confirmation creates a new task.
                                new SaveOrderDetails().execute();


                            }
                        });
                        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.cancel();

                            }
                        });
                        android.support.v7.app.AlertDialog alert = builder.create();
                        alert.show();
                    }
                });


                return row;
            }
        });


        // Read from the CAT_ITEMS file that GetCategoriesWithItems writes, so it holds the last
        // catalog saved for this vendor.
        String individualItemString = getSharedPreferences(SubVendors.subVendorId + "CAT_ITEMS", Context.MODE_PRIVATE).getString("individualItemString", "");
        Type individualItemType = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        individualItem = gson.fromJson(individualItemString, individualItemType);
    }


    /**
     * Returns to UserDetails in a new, cleared task and hands back the subTotal, points and
     * deliveryCharge this screen received. totalAmt and the pickup choice are not passed back.
     */
    @Override
    public void onBackPressed() {


        Intent i = new Intent(PickupPoints.this, UserDetails.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("subTotal", subTotal);
        i.putExtra("points", points);
        i.putExtra("deliveryCharge", deliveryCharge);
        startActivity(i);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    /**
     * Back-key releases go through onBackPressed. super.onKeyUp is not called, so the Activity
     * default back handling in onKeyUp does not run as well.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    /**
     * The toolbar up arrow behaves like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true whenever the system reports an active network. It does not check
     * NetworkInfo.isConnected, so a network that is still connecting also counts.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /*Show SnackBar*/
    void showSnackBar(String msg) {
        // Anchored to the content root so it spans the screen. The red background is used for the
        // error messages passed in.
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackBar.getView().setBackgroundColor(Color.RED);
        snackBar.show();
    }

    /**
     * Holds one row's text view and select button; the click listener reads the displayed name
     * through it.
     */
    private class ViewHolder {
        Button select;
        TextView pickupPoints;

    }


    /**
     * Reloads the vendor's full catalog, stores it in the CAT_ITEMS preferences and opens
     * MyBasket. Per-category lists live on the task. categoryId, categoryName, pcPerUnitEnabled,
     * individualItem and allCatItems are activity fields that doInBackground appends to and
     * onPostExecute serializes.
     */
    private class GetCategoriesWithItems extends AsyncTask<String, Void, Void> {

        private ProgressDialog loadingDialog = new ProgressDialog(PickupPoints.this);
        private String statusMsg;
        int statusCode = 0;
        /**
         * offers, catNote and isPreBook are parallel to categoryId: index i in each describes the
         * same category.
         */
        ArrayList<String> offers = new ArrayList<>();
        ArrayList<String> catNote = new ArrayList<>();
        ArrayList<String> isPreBook = new ArrayList<>();
        /**
         * Maps an item id to a single-key map, item_images, that holds the item's extra image URLs
         * in the order the response lists them.
         */
        Map<String, Map<String, ArrayList<String>>> allItemImages = new LinkedHashMap<>();

        /**
         * Not cancelable by back or by outside touches, so the screen cannot be used until the
         * reload finishes.
         */
        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... urls) {

            // Sent as app_version; left empty if the package lookup fails.
            String versionName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                 versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Same endpoint as the order request; the action field selects the operation.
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
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");

                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(
                        urlConnection.getOutputStream());
                // writeBytes sends only the low byte of each char of the JSON text.
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                //Get Response
                InputStream is = urlConnection.getInputStream();
                // Lines are joined again with carriage returns, which JSON treats as whitespace
                // between tokens.
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();


                // Expects an object whose response member holds status_msg and status_code. A
                // missing member throws and lands in the catch.
                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");


                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");


                // Only status 0 carries a data object with categories.
                if (statusCode == 0) {

                    JSONObject dataObject = responseObject.getJSONObject("data");

                    JSONArray catArray = dataObject.getJSONArray("categories");
                    // Every field read for a category or item must be present, because getString
                    // throws on a missing one and the whole reload then counts as failed.
                    for (int i = 0; i < catArray.length(); i++) {
                        JSONObject catObject = catArray.getJSONObject(i);
                        categoryId.add(catObject.getString("category_id"));
                        categoryName.add(catObject.getString("category_name"));
                        offers.add(catObject.getString("offer_title"));
                        catNote.add(catObject.getString("category_note"));
                        isPreBook.add(catObject.getString("pre_book"));
                        pcPerUnitEnabled.put(catObject.getString("category_id"),catObject.getString("pieces_per_unit_enabled"));

                        // The per-category lists stay index-aligned: position j in each list holds
                        // item j of this category.
                        JSONArray itemArray = catObject.getJSONArray("items");
                        ArrayList<String> itemId = new ArrayList<>();
                        ArrayList<String> itemName = new ArrayList<>();
                        ArrayList<String> itemDescription = new ArrayList<>();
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


                            // A flat record per item, tagged with its category id, so the item can
                            // be found by its id alone.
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

                            // A repeated item id overwrites the earlier record.
                            individualItem.put(itemObject.getString("item_id"), items);

                            // Each object in item_additional_images contributes its additional_img
                            // value.
                            ArrayList<String> itemImages = new ArrayList<>();
                            JSONArray itemImagesArray = itemObject.getJSONArray("item_additional_images");
                            for (int l = 0; l < itemImagesArray.length(); l++) {
                                JSONObject object = itemImagesArray.getJSONObject(l);
                                itemImages.add(object.getString("additional_img"));
                            }
                            Map<String, ArrayList<String>> itemImageMap = new HashMap<>();
                            itemImageMap.put("item_images", itemImages);
                            allItemImages.put(itemObject.getString("item_id"), itemImageMap);
                        }

                        // Keys match the server's field names, so code reading allCatItemsString
                        // uses the same names.
                        Map<String, ArrayList<String>> catItems = new HashMap<>();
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
                statusMsg = PickupPoints.this.getResources().getString(R.string.exception_msg);


            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            // Nothing is written unless the whole response parsed with status 0.
            if (statusCode == 0) {
                SharedPreferences catNameSharedPreferences = getSharedPreferences(SubVendors.subVendorId + "CAT_ITEMS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = catNameSharedPreferences.edit();

                Gson gson1 = new Gson();


                // Gson turns each map into a JSON string. Readers must parse it back with a
                // matching TypeToken, as onCreate does for individualItemString.
                String allCatItemsString = gson1.toJson(allCatItems);
                String individualItemString = gson1.toJson(individualItem);
                String allItemImagesString = gson1.toJson(allItemImages);
                String pcPerUnitEnabledString = gson1.toJson(pcPerUnitEnabled);

                // Each of these four writes uses its own editor and apply(), which updates memory
                // at once and saves to disk in the background. The editor above is used only for
                // the numbered category keys.
                catNameSharedPreferences.edit().putString("allCatItemsString", allCatItemsString).apply();
                catNameSharedPreferences.edit().putString("individualItemString", individualItemString).apply();
                catNameSharedPreferences.edit().putString("allItemImagesString", allItemImagesString).apply();
                catNameSharedPreferences.edit().putString("pcPerUnitEnabledString", pcPerUnitEnabledString).apply();

                // Categories are stored as a count plus numbered keys. For example, two categories
                // give cat_list_size 2 and keys cat_id_0, cat_name_0, cat_id_1 and cat_name_1, and
                // likewise for offers_, cat_note_ and pre_book_.
                editor.putInt("cat_list_size", categoryId.size());
                for (int i = 0; i < categoryId.size(); i++) {
                    editor.putString("cat_id_" + i, categoryId.get(i));
                    editor.putString("cat_name_" + i, categoryName.get(i));
                    editor.putString("offers_" + i, offers.get(i));
                    editor.putString("cat_note_" + i, catNote.get(i));
                    editor.putString("pre_book_" + i, isPreBook.get(i));

                }
                // commit writes the count and numbered keys to disk before MyBasket is started.
                editor.commit();
                try {

                    // Clearing the task leaves MyBasket as the only screen in it.
                    Intent i = new Intent(PickupPoints.this, MyBasket.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();


                } catch (Exception ex) {
                    showSnackBar("Something went wrong. Please try again later.");

                }
            } else {
                // The message comes either from the server or from the catch block in
                // doInBackground.
                showSnackBar(statusMsg);
            }
        }

    }

    /**
     * Posts the order for the chosen pickup point and picks the next screen from status_code,
     * shop_status and the payment method. doInBackground writes the activity fields shopStatus,
     * sessionId and paymentUrl, which onPostExecute then reads. On status 1 with returned items,
     * it also rewrites the stored cart.
     */
    private class SaveOrderDetails extends AsyncTask<String, Void, Void> {
        private ProgressDialog loadingDialog = new ProgressDialog(PickupPoints.this);
        private String statusMsg;
        /**
         * Starts at 2, not 0, so a request that fails before a status arrives does not land in the
         * success branch of onPostExecute.
         */
        int statusCode = 2;

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... params) {

            String postReceiverUrl = Properties.SERVER_URL;
            JSONObject jsonObject = new JSONObject();
            String versionName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
             // Customer name, phone and email come from the shared user-data preferences, and each
             // defaults to empty.
             SharedPreferences userData = getSharedPreferences(Properties.USER_DATA, Context.MODE_PRIVATE);

            try {
                // action is the value passed in the Intent, so the launching screen chooses the
                // server operation.
                jsonObject.put("action", action);
                jsonObject.put("vendor_id", SubVendors.subVendorId);
                jsonObject.put("customer_name", userData.getString("name", ""));
                jsonObject.put("customer_phone", userData.getString("mobile", ""));
                jsonObject.put("customer_email", userData.getString("email", ""));
                jsonObject.put("customer_city", "");
                jsonObject.put("customer_address", "");
                // UserDetails.itemL is a static collection that becomes the order_items array.
                // onPostExecute clears it after an order that is not online succeeds.
                jsonObject.put("order_items", new JSONArray(UserDetails.itemL));
                jsonObject.put("total_amt", totalAmt);
                // redeem_points is left out of the request entirely when no points were passed.
                if (!points.equals("")) {
                    jsonObject.put("redeem_points", points);
                }
                // The delivery type is fixed to pickup, and city and address above are sent blank.
                jsonObject.put("delivery_option_type", "pickup");
                // Sends the mapped value, not the displayed name. A name absent from the map gives
                // null, and org.json's put then removes the key.
                jsonObject.put("pickup_point", pickupPointsMap.get(selectedPickupPoint));
                jsonObject.put("special_instructions", UserDetails.instructions);
                jsonObject.put("reg_id", SplashScreen.regId);
                jsonObject.put("app_version", versionName);

            } catch (JSONException e) {
                showSnackBar("Something went wrong. Please try again later.");

            }

            try {
                //Connect
                URL url = new URL(postReceiverUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");

                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(
                        urlConnection.getOutputStream());
                // Encoding as UTF-8 bytes keeps non-ASCII names and instructions intact.
                wr.write(jsonObject.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

                //Get Response
                InputStream is = urlConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();


                // Expects the same response envelope as the catalog request, plus shop_status.
                JSONObject rootObject = new JSONObject(response.toString());
                JSONObject responseObject = rootObject.getJSONObject("response");

                // status_msg and status_code are read before shop_status. If shop_status is
                // missing, statusCode already holds the server's value when the exception jumps to
                // the catch.
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");
                shopStatus = responseObject.getInt("shop_status");
                // For online payment the server returns a session id. For example, with pUrl P and
                // session id abc, paymentUrl becomes P?sid=abc.
                if (selectedPayMentMethod.equals("online")) {
                    sessionId = responseObject.getString("session_id");
                    paymentUrl = pUrl + "?sid=" + sessionId;
                }


                // Status 1 with a non-empty order_items means the server sent back the order lines
                // it accepts, and the stored cart is rebuilt to match them. getString returns the
                // array's text, so the checks run before the array itself is read.
                if (statusCode == 1 && !responseObject.getString("order_items").equals("") && !responseObject.getString("order_items").equals(null)) {
                    JSONArray orderItemsArray = responseObject.getJSONArray("order_items");

                    ArrayList<String> itemId = new ArrayList<>();
                    ArrayList<String> itemQty = new ArrayList<>();
                    ArrayList<String> itemRegularPrice = new ArrayList<>();
                    ArrayList<String> itemOfferPrice = new ArrayList<>();
                    Gson gson = new Gson();
                    SharedPreferences sharedPreferences = getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    String cartItemsStringCopy = sharedPreferences.getString("cartItemsString", "");
                    Type type = new TypeToken<Map<String, Map<String, String>>>() {
                    }.getType();
                    Map<String, Map<String, String>> cartItems = new HashMap<>();
                    // An empty stored cart leaves cartItems empty, so the rebuilt cart is empty
                    // too.
                    if (!cartItemsStringCopy.equals("")) {
                        cartItems = gson.fromJson(cartItemsStringCopy, type);

                    }


                    Map<String, Map<String, String>> tempCartOldItems = new HashMap<>();

                    // For each cart id the response is scanned until an entry with the same
                    // item_id is found. items is overwritten on each scanned entry, so after the
                    // break it holds the matching entry's values. Example: a cart {A, B} and a
                    // response listing only A at a new price with quantity 2 give a cart holding
                    // only A, with the returned prices, quantity and total and the old cat_id and
                    // unique_cat_id.
                    for (String id : cartItems.keySet()) {
                        boolean itemAvailability = false;

                        Map<String, String> items = new HashMap<>();
                        for (int j = 0; j < orderItemsArray.length(); j++) {
                            JSONObject itemObject = orderItemsArray.getJSONObject(j);

                            itemId.add(itemObject.getString("item_id"));
                            itemRegularPrice.add(itemObject.getString("item_reg_price"));
                            itemOfferPrice.add(itemObject.getString("item_offer_price"));
                            itemQty.add(itemObject.getString("item_qty"));

                            items.put("item_id", itemObject.getString("item_id"));
                            // The response has no category ids, so they are carried over from the
                            // old cart entry. Names and units come from individualItem and throw
                            // if the id is not in the catalog, which ends in the catch.
                            items.put("cat_id", cartItems.get(id).get("cat_id"));
                            items.put("unique_cat_id", cartItems.get(id).get("unique_cat_id"));
                            items.put("item_reg_price", itemObject.getString("item_reg_price"));
                            items.put("item_offer_price", itemObject.getString("item_offer_price"));
                            items.put("item_qty", itemObject.getString("item_qty"));
                            // The returned item_total_price is stored under the key total.
                            items.put("total", itemObject.getString("item_total_price"));
                            items.put("item_name", individualItem.get(itemObject.getString("item_id")).get("item_name"));
                            items.put("item_unit", individualItem.get(itemObject.getString("item_id")).get("item_unit"));
                            items.put("item_purchase_unit", individualItem.get(itemObject.getString("item_id")).get("item_purchase_unit"));

                            if (id.equals(itemObject.getString("item_id"))) {
                                itemAvailability = true;
                                break;
                            }

                        }
                        // Cart ids the server did not return are dropped.
                        if (itemAvailability)
                            tempCartOldItems.put(id, items);
                    }

                    cartItems = tempCartOldItems;

                    String cartItemsString = gson.toJson(cartItems);
                    // Replaces the whole stored cart with the rebuilt map.
                    sharedPreferences.edit().putString("cartItemsString", cartItemsString).apply();

                    editor.commit();
                }
            } catch (Exception e) {
                // Reached on network, JSON or lookup failures. statusCode keeps whatever value was
                // last assigned to it, starting from 2.
                showSnackBar(PickupPoints.this.getResources().getString(R.string.exception_msg));


            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Routes on statusCode: 0 is success, and any other value shows statusMsg in a dialog.
            loadingDialog.dismiss();
            if (statusCode == 0) {
                // Online orders keep the cart and pass the session, payment URL and totals on to
                // PaymentGateway.
                if (selectedPayMentMethod.equals("online")) {
                    Intent i = new Intent(PickupPoints.this, PaymentGateway.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("sessionId", sessionId);
                    i.putExtra("paymentUrl", paymentUrl);
                    i.putExtra("subTotal", subTotal);
                    i.putExtra("points", points);
                    i.putExtra("deliveryCharge", deliveryCharge);
                    startActivity(i);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();

                } else {
                    // For other payment methods the order is complete, so the stored cart and the
                    // in-memory item list are cleared before the confirmation is shown.
                    SharedPreferences sharedPreferences = getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("cartItemsString");
                    editor.commit();
                    UserDetails.itemL.clear();

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(PickupPoints.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(statusMsg);
                    builder.setCancelable(false);

                    builder.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();

                        }
                    });
                    // continue starts LandingPage in a fresh task, while exit only closes this
                    // screen.
                    builder.setNegativeButton("continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                            Intent i = new Intent(PickupPoints.this, LandingPage.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();

                        }
                    });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                }

            } else {
                // A shop_status of 1 offers only exit. Any other value, including the default 0
                // when no response arrived, offers continue. continue reloads the catalog through
                // GetCategoriesWithItems and then opens MyBasket, which reads the rebuilt cart.
                if (shopStatus == 1) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(PickupPoints.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(statusMsg);
                    builder.setCancelable(false);

                    builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();

                        }
                    });

                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(PickupPoints.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(statusMsg);
                    builder.setCancelable(false);

                    builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            new GetCategoriesWithItems().execute();


                        }
                    });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();

                }
            }

        }

    }


}
