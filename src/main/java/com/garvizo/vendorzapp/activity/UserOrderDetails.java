/*
 * Shows the signed-in customer's orders with this vendor and lets the customer confirm that an
 * order was received. onCreate applies the stored theme colors. When the user-data preferences
 * hold an email, it starts GetOrderDetails, which posts a JSON request off the main thread and
 * parses the reply into index-aligned lists plus a per-order-code item map. Its onPostExecute then
 * binds one list row per order. A row's confirm button stores that order's id, code and button
 * text in activity fields, then runs UpdateOrderStatus, which posts them and reloads this screen
 * on success. Most navigation away starts the target activity in a fresh task and finishes this
 * one, and the "history" extra decides where back leads.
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
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.Properties;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity fields are shared state: the row click listener writes the selected-order fields and
 * the theme colors are read on every row bind, while the two AsyncTask subclasses read and write
 * these fields from their callbacks.
 */
public class UserOrderDetails extends AppCompatActivity {

    /**
     * Stays empty unless the launching intent carries a "history" extra. onBackPressed compares it
     * with "LandingPage", and it is handed on unchanged to OrderItems and to the reloaded copy of
     * this screen.
     */
    String intentHistory = "";

    ListView ordersList;

    /**
     * The color strings are passed to Color.parseColor wherever they are used, so they must hold a
     * color string that method accepts. It throws IllegalArgumentException on an empty or
     * unrecognised value.
     */
    String userEmail,vendorEmail,vendorPhone,headerColor,buttonTextColor,textColor;
    /**
     * Filled from the tapped row's displayed id and code text just before UpdateOrderStatus
     * starts, whose doInBackground sends them to the server.
     */
    String selectedOrderId,selectedOrderCode;
    String businessDescription;
    String subVendorExist = "0";

    /**
     * The confirm button's visible label, sent as order_next_action, so the server receives
     * whatever text it supplied for that button.
     */
    String orderNextAction;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_details);

        //Application Exception Handling
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            // Installed as the process-wide default handler, so an uncaught exception on any
            // thread without its own handler relaunches SplashScreen in a new task and then ends
            // the process. The launch is requested before System.exit so it is queued before the
            // process dies.
            @Override
            public void uncaughtException(Thread thread, Throwable e) {

                Intent intent1 = new Intent(UserOrderDetails.this, SplashScreen.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
                UserOrderDetails.this.finish();

                System.exit(0);
            }
        });


        // The getSupportActionBar calls below depend on this toolbar being installed as the action
        // bar first.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //checking net connectivity

        if (!isNetworkAvailable()) {

            // show does not block, so onCreate carries on after this dialog appears and still
            // reaches the order request below. The dialog cannot be cancelled, which leaves exit
            // as the only way to dismiss it.
            final AlertDialog.Builder alert = new AlertDialog.Builder(UserOrderDetails.this, R.style.AppCompatAlertDialogStyle);
            alert.setMessage("Please check your data connection. Please restart the app.");
            alert.setCancelable(false);
            alert.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    UserOrderDetails.this.finish();
                }
            });
            alert.show();
        }


        // Both checks are needed: getStringExtra alone cannot tell a missing extras bundle from a
        // missing key, and the up arrow is enabled only when a history value exists.
        if ((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("history")) {
            intentHistory = getIntent().getStringExtra("history");

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //color initialization
        SharedPreferences colorData = getSharedPreferences(Properties.APP_INITIALIZE, Context.MODE_PRIVATE);
        // The presence of buttonTextColor in the app-level file decides the source for all three
        // colors. Otherwise they come from a per-sub-vendor file whose name is
        // SubVendors.subVendorId followed by "INITIALIZE", so an id of 12 reads "12INITIALIZE".
        if (colorData.contains("buttonTextColor")) {
            buttonTextColor = colorData.getString("buttonTextColor", "");
            headerColor = colorData.getString("headerColor", "");
            textColor = colorData.getString("textColor", "");
        } else {
            colorData = getSharedPreferences(SubVendors.subVendorId + "INITIALIZE", Context.MODE_PRIVATE);
            buttonTextColor = colorData.getString("buttonTextColor", "");
            headerColor = colorData.getString("headerColor", "");
            textColor = colorData.getString("textColor", "");
        }

        //status bar and toolbar colors
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }

        // The title is wrapped in a Spannable so one ForegroundColorSpan covering index 0 to its
        // length recolors the whole title.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor(headerColor)));


        // A stored email is the only sign used here that the customer has ordered before. Without
        // it no request is made, and OK on the dialog leaves through onBackPressed.
        SharedPreferences sp = getSharedPreferences(Properties.USER_DATA, Context.MODE_PRIVATE);

        if (sp.contains("email")) {
            userEmail = sp.getString("email", "");

            // execute creates and shows the progress dialog on the main thread in onPreExecute,
            // then runs the request in doInBackground.
            new GetOrderDetails().execute();
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(UserOrderDetails.this, R.style.AppCompatAlertDialogStyle);
            alert.setMessage("No orders found.");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    onBackPressed();
                }
            });
            alert.show();
        }


    }

    /**
     * Besides the home arrow, handles numeric item ids 1 to 6. Every case breaks out, and the
     * return value always comes from super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                break;

            case 1:

                // Leaves for Offers with history "UserOrderDetailsPage", clearing the task and
                // finishing this screen so back from there does not return here through the stack.
                Intent intent1 = new Intent(UserOrderDetails.this, Offers.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.putExtra("history", "UserOrderDetailsPage");
                startActivity(intent1);
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
                UserOrderDetails.this.finish();
                break;
            case 2:

                // The share chooser is started without finishing this activity, so the user comes
                // back to the same list.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, Properties.SHARE_APP_TEXT);
                startActivity(Intent.createChooser(shareIntent, "Share Via"));
                break;
            case 3:



                // The message is businessDescription as held in the field at the time of the tap.
                final AlertDialog.Builder aboutPopUp = new AlertDialog.Builder(UserOrderDetails.this, R.style.AppCompatAlertDialogStyle);
                aboutPopUp.setTitle("About Us");
                aboutPopUp.setMessage(businessDescription);
                aboutPopUp.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                aboutPopUp.show();
                break;

            case 4:

                final AlertDialog.Builder contactUsPopUp = new AlertDialog.Builder(UserOrderDetails.this, R.style.AppCompatAlertDialogStyle);
                contactUsPopUp.setTitle("Contact Us");
                // Shop name, vendor email and vendor phone are joined with a blank line between
                // each.
                contactUsPopUp.setMessage(Properties.SHOP_NAME + "\n\n" + vendorEmail + "\n\n" + vendorPhone);
                contactUsPopUp.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                contactUsPopUp.show();

                break;
            case 5:

                SharedPreferences sp = getSharedPreferences(Properties.USER_DATA, Context.MODE_PRIVATE);

                // A stored "name" is taken as proof a profile exists; otherwise only an
                // explanatory dialog is shown and the screen stays.
                if (sp.contains("name")) {
                    Intent intent = new Intent(UserOrderDetails.this, UserProfile.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("history", "UserOrderDetailsPage");
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);
                    UserOrderDetails.this.finish();
                } else {

                    AlertDialog.Builder alert = new AlertDialog.Builder(UserOrderDetails.this, R.style.AppCompatAlertDialogStyle);
                    alert.setMessage("Hey!!! It seems you don't have a profile yet. Go ahead and fill your basket. Your profile will automatically get created when you place your first order.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                        }
                    });
                    alert.show();
                }

                break;

            case 6:

                // Not cancellable, so the user must choose ok, which finishes this activity, or
                // cancel.
                final AlertDialog.Builder alert = new AlertDialog.Builder(UserOrderDetails.this, R.style.AppCompatAlertDialogStyle);
                alert.setMessage("Are you sure you want to exit?");
                alert.setCancelable(false);
                alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        UserOrderDetails.this.finish();
                    }
                });
                alert.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alert.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does not call super. It replaces the whole task with LandingPage when the history is exactly
     * "LandingPage", and with SubVendors for any other value, including the empty default.
     */
    @Override
    public void onBackPressed() {


        if (intentHistory.equals("LandingPage")) {
            Intent intent = new Intent(UserOrderDetails.this, LandingPage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            UserOrderDetails.this.finish();
        } else {
            Intent intent = new Intent(UserOrderDetails.this, SubVendors.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            UserOrderDetails.this.finish();
        }

    }

    //pressing Physical back button

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Routes the back key's release to onBackPressed. Every key, back included, returns false
        // here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            onBackPressed();
        }
        return false;
    }

    //checking that network available or not

    private boolean isNetworkAvailable() {

        // True exactly when getActiveNetworkInfo returns a non-null record.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        super.onMenuOpened(featureId, menu);
        return false;
    }

    /**
     * Anchored to the activity's content view, with a red background and long duration, for
     * failure messages.
     */
    void showSnackBar(String msg) {
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackBar.getView().setBackgroundColor(Color.RED);
        snackBar.show();
    }

    /**
     * Fetches this customer's orders. Each order appends exactly one entry to every list below in
     * reply order, so index i across all lists describes the same order. The onPostExecute step
     * relies on that alignment.
     */
    private class GetOrderDetails extends AsyncTask<String,Void,Void> {

        private String statusMsg;
        /**
         * 0 means success. Starting at 0 lets the catch block tell a failure before any status was
         * read from a non-zero status the server sent.
         */
        int statusCode=0;
        /**
         * Built with the activity as context when the task object is created, which happens on the
         * main thread in onCreate.
         */
        private ProgressDialog loadingDialog = new ProgressDialog(UserOrderDetails.this);

        JSONArray itemArray;
        JSONArray orderArray;
        JSONObject responseObject;
        JSONObject dataObject;
        JSONObject orderObject;
        JSONObject itemObject;

        ArrayList<String> orderDate = new ArrayList<>();
        ArrayList<String>orderStatus = new ArrayList<>();
        ArrayList<String>totalAmt = new ArrayList<>();
        ArrayList<String>orderId = new ArrayList<>();
        ArrayList<String>orderCode = new ArrayList<>();
        ArrayList<String>deliveryType = new ArrayList<>();
        ArrayList<String>deliveryAddress = new ArrayList<>();
        ArrayList<String>pickupPoint = new ArrayList<>();
        ArrayList<String>deliveryTime = new ArrayList<>();
        ArrayList<String>deliveryDate = new ArrayList<>();
        ArrayList<String>cancellationReason = new ArrayList<>();
        ArrayList<String>specifIinstruction = new ArrayList<>();
        ArrayList<String>receviedButton = new ArrayList<>();
        ArrayList<String>outletName = new ArrayList<>();
        ArrayList<String>tranctionType = new ArrayList<>();
        ArrayList<String>tranctionId = new ArrayList<>();
        /**
         * Holds "date  start - end" with two spaces after the date, while isTimeSlotAvailable
         * keeps the raw requested date only to decide whether that text is shown.
         */
        ArrayList<String> selectedTimeSlot=new ArrayList<>();
        ArrayList<String> isTimeSlotAvailable=new ArrayList<>();

        /**
         * Maps each order_code to six item-field names, each naming a list with one entry per
         * item. A repeated order code overwrites the earlier order's items.
         */
        Map<String, Map<String, ArrayList<String>>> items = new HashMap<>();


        URL url;


        @Override
        protected void onPreExecute() {

            loadingDialog.setMessage("Loading...");
            // setCancelable(false) is applied after show; the dialog still cannot be dismissed by
            // back or by a touch outside it.
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            // Sent as app_version; it stays empty if the package lookup fails.
            String newVersion = "";
            try {
                PackageInfo pInfo = UserOrderDetails.this.getPackageManager().getPackageInfo(UserOrderDetails.this.getPackageName(), 0);
                newVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String postReceiverUrl = Properties.SERVER_URL;
            JSONObject jsonObject = new JSONObject();

            try {

                // The request body carries four keys: the action name, the vendor id, the
                // customer's email and the app version.
                jsonObject.put("action", "getCustOrders");

                jsonObject.put("vendor_id", Properties.VENDOR_ID);

                jsonObject.put("customer_email", userEmail);

                jsonObject.put("app_version", newVersion);


            } catch (JSONException e) {

                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            try
            {


                // Posts to Properties.SERVER_URL; any connection, I/O or parse failure from here
                // on is handled by the single catch at the end.
                url = new URL(postReceiverUrl);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");

                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                // writeBytes keeps only the low eight bits of each char of the JSON text.
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                //Get Response

                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                // readLine strips line endings and '\r' is put back between lines. JSON parsing
                // treats it as whitespace, so the parsed result is the same.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                //converting response to JSON object

                JSONObject rootObj = new JSONObject(response.toString());

                // Expects response.status_msg, response.status_code and response.data.orders. Any
                // missing key or wrong type throws JSONException, which lands in the catch below.
                responseObject = rootObj.getJSONObject("response");

                statusMsg = responseObject.getString("status_msg");

                statusCode = responseObject.getInt("status_code");

                dataObject = responseObject.getJSONObject("data");

                orderArray = dataObject.getJSONArray("orders");

                if(statusCode == 0) {

                    // getString throws if an order lacks any listed key. The lists can then end up
                    // unequal in length, which is why the catch moves statusCode off 0 so they are
                    // never used.
                    for(int j = 0; j < orderArray.length(); j ++) {

                        orderObject = orderArray.getJSONObject(j);
                        orderDate.add(orderObject.getString("order_date"));
                        orderStatus.add(orderObject.getString("order_status"));
                        totalAmt.add(orderObject.getString("total_amt"));
                        orderId.add(orderObject.getString("order_id"));
                        orderCode.add(orderObject.getString("order_code"));
                        deliveryDate.add(orderObject.getString("order_delivery_date"));
                        deliveryTime.add(orderObject.getString("order_delivery_time"));
                        deliveryType.add(orderObject.getString("delivery_option_type"));
                        pickupPoint.add(orderObject.getString("pickup_point_name"));
                        cancellationReason.add(orderObject.getString("cancel_reason"));
                        specifIinstruction.add(orderObject.getString("special_instructions"));
                        deliveryAddress.add(orderObject.getString("cust_address"));
                        receviedButton.add(orderObject.getString("order_confirm_button"));
                        outletName.add(orderObject.getString("shop_name"));
                        tranctionType.add(orderObject.getString("transaction_type"));
                        tranctionId.add(orderObject.getString("transaction_id"));
                        isTimeSlotAvailable.add(orderObject.getString("requested_delivery_date"));
                        // For a requested date D, start S and end E this yields "D  S - E".
                        selectedTimeSlot.add(orderObject.getString("requested_delivery_date")+"  "+orderObject.getString("start_tms")
                                +" - "+orderObject.getString("end_tms"));


                        // Fresh lists per order, so each order's map holds only that order's
                        // items.
                        ArrayList<String> itemName = new ArrayList<>();
                        ArrayList<String> itemRegularPrice = new ArrayList<>();
                        ArrayList<String> itemOfferPrice = new ArrayList<>();
                        ArrayList<String> qty = new ArrayList<>();
                        ArrayList<String> itemUnit = new ArrayList<>();
                        ArrayList<String> itemTotalPrice = new ArrayList<>();

                        itemArray = orderObject.getJSONArray("items");
                        for (int i = 0; i < itemArray.length(); i++) {

                            itemObject = itemArray.getJSONObject(i);
                            itemName.add(itemObject.getString("item_name"));
                            itemRegularPrice.add(itemObject.getString("item_reg_price"));
                            itemOfferPrice.add(itemObject.getString("item_offer_price"));
                            qty.add(itemObject.getString("item_qty"));
                            itemUnit.add(itemObject.getString("item_unit"));
                            itemTotalPrice.add(itemObject.getString("item_total_price"));
                        }

                        // The six keys repeat the item JSON field names, so the map serialised
                        // later keeps those names.
                        Map<String, ArrayList<String>> ItemDeeails = new HashMap<>();

                        ItemDeeails.put("item_name", itemName);
                        ItemDeeails.put("item_reg_price", itemRegularPrice);
                        ItemDeeails.put("item_offer_price", itemOfferPrice);
                        ItemDeeails.put("item_qty", qty);
                        ItemDeeails.put("item_unit", itemUnit);
                        ItemDeeails.put("item_total_price", itemTotalPrice);

                        // The same order_code text is bound to the row's code view, and the row
                        // click reads it back from there, so the key and the displayed text must
                        // stay identical.
                        items.put(orderObject.getString("order_code"),ItemDeeails);
                    }
                }

            }
            catch (Exception e) {

                // A reply that fails before or after a status 0 is read does not take the success
                // path with partly filled lists; a non-zero status keeps its own message.
                if (statusCode == 0) {
                    statusCode = 2;
                    statusMsg = getResources().getString(R.string.exception_msg);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Dismissed before branching so both the success and failure paths clear it.
            loadingDialog.dismiss();


            if(statusCode == 0) {

        //one row map per order for the list adapter

                List<HashMap<String, String>> list = new ArrayList<>();
                // Uses orderId's size as the row count; on the success path all lists were filled
                // together and have that same size.
                for(int i = 0; i < orderId.size(); i ++) {
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("order_date", orderDate.get(i));
                    hm.put("order_status", orderStatus.get(i));
                    // A total_amt of "250" is shown as "Rs. 250".
                    hm.put("total_amt", "Rs. "+totalAmt.get(i));
                    hm.put("order_id", orderId.get(i));
                    hm.put("order_code", orderCode.get(i));

                    hm.put("payment_mode", "Payment Mode : "+tranctionType.get(i));

                    // The transaction line is filled only for an exact "Online Payment" match. Any
                    // other type gets an empty string, which getView turns into a hidden view.
                    if(tranctionType.get(i).equals("Online Payment")) {
                        hm.put("transaction_id", "Transaction id : " + tranctionId.get(i));
                    }
                    else
                    {
                        hm.put("transaction_id", "");
                    }


                    hm.put("delivery_type", "Order Type: "+ deliveryType.get(i));
                    // Only an exact "Delivery" shows the customer address; any other order type
                    // shows the pickup point name instead.
                    if(deliveryType.get(i).equals("Delivery")) {
                        hm.put("pickup_point", "Address: " + deliveryAddress.get(i));
                    }else{
                        hm.put("pickup_point", "Pickup Point: " + pickupPoint.get(i));

                    }

                    // An empty instruction maps to an empty string so getView hides the view,
                    // rather than showing a bare label.
                    if(specifIinstruction.get(i).equals("")){
                        hm.put("specific_instruction", "");
                    }else{
                        hm.put("specific_instruction", "Specific Instruction: "+specifIinstruction.get(i));

                    }

                    // The button label comes straight from the server, and an empty one hides the
                    // button. The same label becomes order_next_action when the button is tapped.
                    if(receviedButton.get(i).equals("")){
                        hm.put("confirm_button", "");
                    }else{
                        hm.put("confirm_button",receviedButton.get(i));

                    }


                    // The literal text "null" is checked as well as the empty string, since a JSON
                    // null read through getString arrives as that text.
                    if(deliveryTime.get(i).equals("null") || deliveryTime.get(i).equals("")) {
                        hm.put("delivery_time","");
                    }
                    else {

                        // The order type chooses only the label prefix; both labels show the
                        // delivery date followed by the time.
                        if(deliveryType.get(i).equals("Delivery")) {
                            hm.put("delivery_time", "Excepted Delivery Time: " + deliveryDate.get(i) + " " + deliveryTime.get(i));
                        }else{
                            hm.put("delivery_time", "Excepted Pickup Time: " + deliveryDate.get(i) + " " + deliveryTime.get(i));

                        }



                    }

                    // Same rule as the delivery time: "null" or empty leaves an empty string, so
                    // the row hides the reason.
                    if(cancellationReason.get(i).equals("null") || cancellationReason.get(i).equals("")){
                        hm.put("cancellation_reason", "");
                    }else{
                        hm.put("cancellation_reason", "Cancellation Reason: "+cancellationReason.get(i));
                    }

                    hm.put("outlet_name", "Outlet: "+outletName.get(i));

                    // The slot line depends on the requested date alone. When that is present, the
                    // start and end times are shown with it even if they are empty.
                    if(isTimeSlotAvailable.get(i).equals("null") || isTimeSlotAvailable.get(i).equals(""))
                    {
                        hm.put("selectedTimeSlot", "");

                    }
                    else {
                        hm.put("selectedTimeSlot","Requested time slot: "+selectedTimeSlot.get(i));
                    }

                    list.add(hm);
                }


                // from and the id array below are paired by position, 15 entries each. A new field
                // must be added to both at the same index, or its text lands in the wrong view.
                String[] from = {"order_date", "order_status", "total_amt", "order_id", "order_code","payment_mode"
                        ,"transaction_id", "delivery_type", "pickup_point", "delivery_time","cancellation_reason","specific_instruction","confirm_button","outlet_name","selectedTimeSlot"};
                ordersList = (ListView) findViewById(R.id.orders_list);
                ordersList.setAdapter(new SimpleAdapter(UserOrderDetails.this, list, R.layout.user_order_details_list_item, from,
                        new int[]{R.id.order_date, R.id.user_order_details_order_status, R.id.user_order_details_total_amt, R.id.user_order_details_order_id,
                                R.id.user_order_details_order_code,R.id.payment_mode,R.id.transaction_id,R.id.user_order_details_delivery_type, R.id.user_order_details_pickup_point, R.id.user_order_details_delivery_time,R.id.cancellation_reason,R.id.specific_instruction,R.id.confirm_button,R.id.outlet_name,R.id.time_slot}) {


                    // super.getView binds the mapped text first, so every visibility test below
                    // reads this row's own text. The views are looked up and styled again on each
                    // call.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {

                        View row = super.getView(position, convertView, parent);

                        final ViewHolder holder = new ViewHolder();


                        // The font is loaded from assets each time a row is bound.
                        Typeface openSansRegularFont = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");

                        holder.orderDate = (TextView) row.findViewById(R.id.order_date);
                        holder.orderStatus= (TextView) row.findViewById(R.id.user_order_details_order_status);
                        holder.orderTotalAmt = (TextView) row.findViewById(R.id.user_order_details_total_amt);
                        holder.orderId = (TextView) row.findViewById(R.id.user_order_details_order_id);
                        holder.orderCode = (TextView) row.findViewById(R.id.user_order_details_order_code);
                        holder.deliveryType= (TextView) row.findViewById(R.id.user_order_details_delivery_type);
                        holder.pickupPoint = (TextView) row.findViewById(R.id.user_order_details_pickup_point);
                        holder.deliveryTime = (TextView) row.findViewById(R.id.user_order_details_delivery_time);
                        holder.cancellationReason = (TextView) row.findViewById(R.id.cancellation_reason);
                        holder.specificInstruction= (TextView) row.findViewById(R.id.specific_instruction);
                        holder.outletName= (TextView) row.findViewById(R.id.outlet_name);
                        holder.confirmButton= (Button) row.findViewById(R.id.confirm_button);
                        holder.paymentmode=(TextView)row.findViewById(R.id.payment_mode);
                        holder.transactionId=(TextView)row.findViewById(R.id.transaction_id);
holder.timeSlot=(TextView)row.findViewById(R.id.time_slot);


                        holder.orderTotalAmt.setTypeface(openSansRegularFont);
                        holder.orderStatus.setTypeface(openSansRegularFont);
                        holder.orderDate.setTypeface(openSansRegularFont);
                        holder.orderCode.setTypeface(openSansRegularFont);
                        holder.deliveryType.setTypeface(openSansRegularFont);
                        holder.pickupPoint.setTypeface(openSansRegularFont);
                        holder.deliveryTime.setTypeface(openSansRegularFont);
                        holder.cancellationReason.setTypeface(openSansRegularFont);
                        holder.specificInstruction .setTypeface(openSansRegularFont);
                        holder.confirmButton.setTypeface(openSansRegularFont);
                        holder.outletName.setTypeface(openSansRegularFont);
                        holder.paymentmode.setTypeface(openSansRegularFont);
                        holder.transactionId.setTypeface(openSansRegularFont);
                        holder.transactionId.setTypeface(openSansRegularFont);
                        holder.timeSlot.setTypeface(openSansRegularFont);


                        // Only these four text views and the button are recolored; the other
                        // fields keep their layout colors.
                        holder.orderTotalAmt.setTextColor(Color.parseColor(textColor));
                        holder.orderStatus.setTextColor(Color.parseColor(textColor));
                        holder.orderDate.setTextColor(Color.parseColor(textColor));
                        holder.orderCode.setTextColor(Color.parseColor(textColor));
                        holder.confirmButton.setTextColor(Color.parseColor(buttonTextColor));
                        holder.confirmButton.setBackgroundColor(Color.parseColor(headerColor));
                        // Each view gets its visibility set in both branches because rows are
                        // recycled; a row that was hidden for an earlier order would otherwise
                        // stay hidden.
                        if(holder.transactionId.getText().toString().equals("")){
                            holder.transactionId.setVisibility(View.GONE);
                        }else{
                            holder.transactionId.setVisibility(View.VISIBLE);

                        }
if(holder.timeSlot.getText().toString().equals(""))
{
    holder.timeSlot.setVisibility(View.GONE);
}
else
    holder.timeSlot.setVisibility(View.VISIBLE);


                        if(holder.pickupPoint.getText().toString().equals("")) {
                            holder.pickupPoint.setVisibility(View.GONE);
                        } else {
                            holder.pickupPoint.setVisibility(View.VISIBLE);
                        }

                        if(holder.confirmButton.getText().toString().equals("")){
                            holder.confirmButton.setVisibility(View.GONE);
                        }
                        else {
                            holder.confirmButton.setVisibility(View.VISIBLE);
                        }


                        if(holder.specificInstruction .getText().toString().equals("")) {
                            holder.specificInstruction.setVisibility(View.GONE);
                        } else {
                            holder.specificInstruction.setVisibility(View.VISIBLE);
                        }

                        if(holder.deliveryTime .getText().toString().equals("")) {
                            holder.deliveryTime.setVisibility(View.GONE);
                        } else {
                            holder.deliveryTime.setVisibility(View.VISIBLE);
                        }

                        if(holder.cancellationReason .getText().toString().equals("")) {
                            holder.cancellationReason.setVisibility(View.GONE);
                        } else {
                            holder.cancellationReason.setVisibility(View.VISIBLE);
                        }


                        // A new listener is attached on every bind and captures this row's holder,
                        // so a tap reads the id, code and label currently shown in this row.
                        holder.confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override

                            public void onClick(View arg0) {

                                    // order_id and order_code are bound without a prefix, so the
                                    // displayed text equals the server's values.
                                    selectedOrderId = holder.orderId.getText().toString();

                                orderNextAction = holder.confirmButton.getText().toString();

                                selectedOrderCode=holder.orderCode.getText().toString();

                                final AlertDialog.Builder alert = new AlertDialog.Builder(UserOrderDetails.this, R.style.AppCompatAlertDialogStyle);
                                    alert.setMessage("Are you sure you have received order?");
                                    alert.setCancelable(false);
                                    alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            // Started only on ok, after the three selected-order
                                            // fields above have been set, since the task reads
                                            // them when it runs.
                                            new UpdateOrderStatus().execute();


                                        }
                                    });
                                    alert.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                                    alert.show();

                            }
                        });

                        // The holder is stored on the row as its tag.
                        row.setTag(holder);

                        return row;
                    }
                });



                // A tap anywhere on a row other than the confirm button opens that order's items.
                ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        TextView tv = (TextView) view.findViewById(R.id.user_order_details_order_code);

                        String selectedValue = tv.getText().toString();

                        Gson gson = new Gson();

                        // The whole item map for every order is serialised, not only the tapped
                        // one; the selected code is passed alongside it.
                        String allItemsString = gson.toJson(items);



                        Intent intent = new Intent(UserOrderDetails.this, OrderItems.class);
                        // The new task replaces this screen, and passing intentHistory on keeps
                        // the same back route from the items screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("order_code", selectedValue);
                        intent.putExtra("history", intentHistory);
                        intent.putExtra("allItemsString",allItemsString);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        UserOrderDetails.this.finish();
                    }
                });
            }
            else
            {
                // Shows the server's status_msg for a non-zero status, or the generic exception
                // text set in the catch, and leaves the list empty.
                showSnackBar(statusMsg);
            }
        }
    }


    /**
     * Sends a receipt confirmation for the order picked by the confirm button. It reads
     * selectedOrderId, selectedOrderCode and orderNextAction, so those must be set before execute.
     */
    private class UpdateOrderStatus extends AsyncTask<String,Void,Void> {

        private ProgressDialog loadingDialog = new ProgressDialog(UserOrderDetails.this);
        private String statusMsg;
        /**
         * 0 means success; the catch always overwrites it with 2, so an exception never leaves it
         * at 0.
         */
        int statusCode=0;


        JSONObject responseObject;

        URL url;


        @Override
        protected void onPreExecute() {

            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            String newVersion = "";
            try {
                PackageInfo pInfo = UserOrderDetails.this.getPackageManager().getPackageInfo(UserOrderDetails.this.getPackageName(), 0);
                newVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String postReceiverUrl = Properties.SERVER_URL;
            JSONObject jsonObject = new JSONObject();

            try {

                // The body carries the action name, vendor id, order id, the button label as next
                // action, order code and app version.
                jsonObject.put("action", "custOrderReceived");

                jsonObject.put("vendor_id", Properties.VENDOR_ID);

                jsonObject.put("order_id",selectedOrderId);

                jsonObject.put("order_next_action",orderNextAction);

                jsonObject.put("order_code",selectedOrderCode);


                jsonObject.put("app_version", newVersion);


            } catch (JSONException e) {

                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            try
            {


                // Same POST exchange as GetOrderDetails; any failure in it is caught below.
                url = new URL(postReceiverUrl);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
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

                InputStream is1 = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is1));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                //converting response to JSON object

                JSONObject rootObj = new JSONObject(response.toString());

                // Only the status message and code are read; the reply needs no data object here.
                responseObject = rootObj.getJSONObject("response");

                statusMsg = responseObject.getString("status_msg");

                statusCode = responseObject.getInt("status_code");


            }
            catch (Exception e) {

                // Not 0, so a failed request is not shown as a confirmed one.
                statusCode = 2;
                statusMsg = getResources().getString(R.string.exception_msg);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Dismissed first so the progress dialog never stays over the result dialog or
            // snackbar.
            loadingDialog.dismiss();


            // On success, OK restarts this screen in a fresh task so the list is fetched again. The
            // history extra is handed on, so back from the new screen takes the same route.
            if(statusCode == 0)
            {
                // The server's status message is shown, and the dialog cannot be cancelled, so ok
                // and the reload below always follow.
                final AlertDialog.Builder alert = new AlertDialog.Builder(UserOrderDetails.this, R.style.AppCompatAlertDialogStyle);
                alert.setMessage(statusMsg);
                alert.setCancelable(false);
                alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();


                        Intent intent1 = new Intent(UserOrderDetails.this, UserOrderDetails.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent1.putExtra("history", intentHistory);
                        startActivity(intent1);
                        overridePendingTransition(android.R.anim.slide_in_left,
                                android.R.anim.slide_out_right);
                        UserOrderDetails.this.finish();

                    }
                });
                alert.show();


            } else
            {
        // On failure the list stays as it was and only the message is shown.
        showSnackBar(statusMsg);
        }
    }
    }

    /**
     * Per-row references to the bound views, filled in getView. confirmButton is a Button, which
     * the SimpleAdapter still fills with text because Button is a kind of TextView.
     */
    private class ViewHolder {

        TextView orderDate;
        TextView orderStatus;
        TextView orderTotalAmt;
        TextView orderId;       TextView orderCode;
        TextView deliveryType;
        TextView pickupPoint;
        TextView deliveryTime;
        TextView cancellationReason;
        TextView specificInstruction;
        Button confirmButton;
        TextView outletName;
        TextView paymentmode;
        TextView transactionId;
        TextView timeSlot;

    }
}
