/*
 * Shows the line items of one order as a list. onCreate reads an order code and a JSON map of all
 * orders from the launching intent, and parses it with Gson into a map from order code to column
 * name to a list of per-item strings. Each index of those parallel lists becomes one row map, and
 * a footer row with a fixed note goes last. A SimpleAdapter binds the row maps to the row layout,
 * and its getView override hides cells by reading back the text just bound. Back, the back key and
 * the Up button all return to UserOrderDetails with the history extra passed on.
 */
package com.garvizo.vendorzapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.Properties;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderItems extends AppCompatActivity{
    /**
     * Color strings read from shared preferences in onCreate and parsed with Color.parseColor;
     * textColor must be set before the adapter draws rows, because getView parses it for every
     * row.
     */
    String buttonTextColor,textColor, headerColor;
    ListView orderItemsList;
    /**
     * Keyed by order code, then by column name (item_name, item_reg_price, item_offer_price,
     * item_qty, item_unit, item_total_price). The lists are parallel, so index i in each list
     * belongs to the same item. onCreate replaces this map with the Gson result.
     */
    Map<String,Map<String,ArrayList<String>>> items = new HashMap<String, Map<String,ArrayList<String>>>();
    /**
     * intentHistory is held only to hand back to UserOrderDetails in onBackPressed; orderCode
     * picks which entry of items is listed.
     */
    String intentHistory,userEmail,orderCode,itemImageStatus;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_items);

        // This replaces the default handler for every thread of the process: any uncaught
        // exception reopens SplashScreen in a cleared task and then ends the process with
        // System.exit(0).
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                Intent intent = new Intent(OrderItems.this, SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                System.exit(0);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The dialog does not stop onCreate, so the list below still renders from the intent data;
        // its only button finishes this activity.
        if(!isNetworkAvailable()){
            AlertDialog.Builder dialog = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
            dialog.setMessage("Please check your data connection. Please restart the app.");
            dialog.setCancelable(false);
            dialog.setPositiveButton("exit",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });

            dialog.show();
        }

        // Colors come from the app-wide initialize prefs when they hold buttonTextColor, otherwise
        // from the per-sub-vendor file named SubVendors.subVendorId + "INITIALIZE". The stored
        // values must be strings Color.parseColor accepts, such as "#FF5722", since they are
        // parsed below.
        SharedPreferences initPrefs = getSharedPreferences(Properties.APP_INITIALIZE, Context.MODE_PRIVATE);
        if(initPrefs.contains("buttonTextColor")){
            buttonTextColor = initPrefs.getString("buttonTextColor", "");
            headerColor = initPrefs.getString("headerColor", "");
            textColor = initPrefs.getString("textColor", "");
        }
        else{
            initPrefs = getSharedPreferences(SubVendors.subVendorId+"INITIALIZE", Context.MODE_PRIVATE);
            buttonTextColor = initPrefs.getString("buttonTextColor", "");
            headerColor = initPrefs.getString("headerColor", "");
            textColor = initPrefs.getString("textColor", "");
        }

        // setStatusBarColor needs API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
        // the color to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Recolors the existing title by wrapping it in a span that covers the whole text, then
        // setting it back.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        Gson gson = new Gson();
        intentHistory = getIntent().getStringExtra("history");
        String allItemsString = getIntent().getStringExtra("allItemsString");
        orderCode = getIntent().getStringExtra("order_code");

        // The anonymous TypeToken subclass keeps the nested generic type at runtime, so Gson
        // builds maps of ArrayList<String> rather than losing the type parameters to erasure.
        Type collectionType = new TypeToken<Map<String,Map<String,ArrayList<String>>> >() {
        }.getType();
        items = gson.fromJson(allItemsString, collectionType);
        List<HashMap<String,String>> aList = new ArrayList<>();

        // The row count comes from the item_name list; every other column is read at the same
        // index, so each list must be at least this long, and items must contain orderCode.
        int size = items.get(orderCode).get("item_name").size();
        for (int i=0;i<size;i++){
            HashMap<String,String> hm = new HashMap<String,String>();
            // There are three row kinds. If neither price is set ("" or "0"), only the name and
            // the server total are shown. With no offer price, the regular price goes in the offer
            // column. Otherwise the regular price is shown struck through next to the offer price.
            if((items.get(orderCode).get("item_offer_price").get(i).equals("") ||
                items.get(orderCode).get("item_offer_price").get(i).equals("0")) &&
               (items.get(orderCode).get("item_reg_price").get(i).equals("") ||
                items.get(orderCode).get("item_reg_price").get(i).equals("0"))){
                // Qty and unit stay empty, which getView takes as the sign to hide the price,
                // quantity, unit and Rs. cells, leaving the name and the server-supplied total.
                hm.put("item_name", items.get(orderCode).get("item_name").get(i));
                hm.put("item_reg_price", "");
                hm.put("item_offer_price", "");
                hm.put("item_qty", "");
                hm.put("item_unit", "");
                hm.put("total", items.get(orderCode).get("item_total_price").get(i));
                hm.put("note", "");
                aList.add(hm);
            }
           else if(items.get(orderCode).get("item_offer_price").get(i).equals("") ||
                   items.get(orderCode).get("item_offer_price").get(i).equals("0")){
                hm.put("item_name", items.get(orderCode).get("item_name").get(i));
                hm.put("item_reg_price", "");
                // The regular price goes into the offer column so it shows without strike-through;
                // the struck regular-price column is left empty.
                hm.put("item_offer_price", items.get(orderCode).get("item_reg_price").get(i));
                hm.put("item_qty", "Qty: "+items.get(orderCode).get("item_qty").get(i));
                hm.put("item_unit", " / "+items.get(orderCode).get("item_unit").get(i));
                // Example: qty "2" and regular price "45.5" give 2 × 45.5 = 91.0, shown as "Rs.
                // 91.0". Both strings must parse as floats or Float.parseFloat throws
                // NumberFormatException.
                float qty = Float.parseFloat(items.get(orderCode).get("item_qty").get(i));
                Float total = qty * Float.parseFloat(items.get(orderCode).get("item_reg_price").get(i));
                hm.put("total", "Rs. "+total);
                hm.put("note", "");
                aList.add(hm);
            } else {
                hm.put("item_name", items.get(orderCode).get("item_name").get(i));
                hm.put("item_reg_price", items.get(orderCode).get("item_reg_price").get(i));
                hm.put("item_offer_price", items.get(orderCode).get("item_offer_price").get(i));
                hm.put("item_qty", "Qty " + items.get(orderCode).get("item_qty").get(i));
                hm.put("item_unit", " / "+items.get(orderCode).get("item_unit").get(i));
                float qty = Float.parseFloat(items.get(orderCode).get("item_qty").get(i));
                // Example: qty "3" and offer price "20" give 60.0, shown as "Rs. 60.0", with the
                // regular price struck through beside it.
                Float total = qty * Float.parseFloat(items.get(orderCode).get("item_offer_price").get(i));
                hm.put("total", "Rs. "+total);
                hm.put("note", "");
                aList.add(hm);
            }
        }
        // The footer row holds only the note and an empty item_name. SimpleAdapter binds absent
        // keys as empty text, and the empty name makes getView hide every item cell.
        HashMap<String,String> hm1 = new HashMap<String,String>();
        hm1.put("note",
                "Note: This is an order summary and NOT an invoice. Final invoice, showing the split of applicable taxes collected, if any, will be provided at the time of delivery. " +
                "Please ensure you collect it from the delivery person.");
        hm1.put("item_name", "");
        aList.add(hm1);

        // from and the id array are matched by position, so reordering one without the other puts
        // values in the wrong cells. order_items_rs_text is not mapped and keeps its layout text.
        String[] from = { "item_name", "item_reg_price", "item_offer_price", "item_qty", "item_unit", "total","note"};
        orderItemsList = (ListView) findViewById(R.id.order_items_list);
        orderItemsList.setAdapter(new SimpleAdapter(this, aList, R.layout.order_items_listview, from, new int[] { R.id.order_items_item_name, R.id.order_item_reg_price,R.id.order_item_offer_price, R.id.order_item_qty, R.id.order_item_unit, R.id.order_items_total, R.id.note}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView binds the row map's text first, so the checks below read this
                // row's values, not a recycled row's.
                View v = super.getView(position, convertView, parent);
                ViewHolder holder = new ViewHolder();
                Typeface regularFont = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");

                holder.itemName = (TextView) v.findViewById(R.id.order_items_item_name);
                holder.itemPrice = (TextView) v.findViewById(R.id.order_item_reg_price);
                holder.itemOfferPrice = (TextView) v.findViewById(R.id.order_item_offer_price);
                holder.itemUnit = (TextView) v.findViewById(R.id.order_item_unit);
                holder.itemQty = (TextView) v.findViewById(R.id.order_item_qty);
                holder.rsText = (TextView) v.findViewById(R.id.order_items_rs_text);
                holder.itemTotal = (TextView) v.findViewById(R.id.order_items_total);
                holder.note = (TextView) v.findViewById(R.id.note);

                // A recycled row may have been a footer or name-and-total row, so every cell starts
                // visible and the checks below hide what this row lacks.
                for (TextView cell : new TextView[] {holder.itemName, holder.itemPrice, holder.itemOfferPrice, holder.itemUnit, holder.itemQty, holder.rsText, holder.itemTotal, holder.note}) {
                    cell.setVisibility(View.VISIBLE);
                }

                // Only the footer row carries note text, so item rows drop the note cell.
                if(holder.note.getText().toString().equals("")){
                    holder.note.setVisibility(View.GONE);
                }

                // An empty quantity marks the name-and-total row kind.
                if(holder.itemQty.getText().toString().equals("") || holder.itemQty.getText().toString().equals("0")){
                    holder.itemPrice.setVisibility(View.GONE);
                    holder.itemOfferPrice.setVisibility(View.GONE);
                    holder.itemUnit.setVisibility(View.GONE);
                    holder.itemQty.setVisibility(View.GONE);
                    holder.rsText.setVisibility(View.GONE);
                }

                holder.itemName.setTypeface(regularFont);
                holder.itemPrice.setTypeface(regularFont);
                holder.itemUnit.setTypeface(regularFont);
                holder.itemQty.setTypeface(regularFont);
                holder.itemTotal.setTypeface(regularFont);
                holder.itemOfferPrice.setTypeface(regularFont);
                holder.rsText.setTypeface(regularFont);
                holder.note.setTypeface(regularFont);

                // Strike-through is set on every row's regular-price cell; rows without an offer
                // leave that cell empty or hidden, so nothing visible is struck. OR-ing the flag
                // keeps repeated calls on a recycled view harmless.
                holder.itemPrice.setPaintFlags(holder.itemPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.itemName.setTextColor(Color.parseColor(textColor));
                holder.itemPrice.setTextColor(Color.parseColor(textColor));

                // An empty name marks the footer row; everything but the note is hidden.
                if(holder.itemName.getText().toString().equals("")){
                    holder.itemPrice.setVisibility(View.GONE);
                    holder.itemName.setVisibility(View.GONE);
                    holder.itemOfferPrice.setVisibility(View.GONE);
                    holder.itemUnit.setVisibility(View.GONE);
                    holder.itemQty.setVisibility(View.GONE);
                    holder.rsText.setVisibility(View.GONE);
                    holder.itemTotal.setVisibility(View.GONE);
                }

                v.setTag(holder);
                return v;
            }
        });
    }

    /**
     * Holds the row's cells; a fresh one is filled on each getView call and attached as the row
     * view's tag.
     */
    private class ViewHolder {
        TextView itemName;
        TextView itemPrice;
        TextView itemOfferPrice;
        TextView itemUnit;
        TextView itemQty;
        TextView rsText;
        TextView itemTotal;
        TextView note;
    }

    @Override
    public void onBackPressed() {
        // Opens UserOrderDetails in a cleared new task, so this screen is not left on the back
        // stack, and passes the history extra it was started with.
        Intent intent = new Intent(OrderItems.this, UserOrderDetails.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("history",intentHistory);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Sends the back key release down the same return path as onBackPressed.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar Up arrow takes the same return path as Back.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true whenever the system reports an active network; its connected state is not
     * checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

}
