/*
 * Searches the current vendor's items, held as one JSON map in the CAT_ITEMS store, as the user
 * types. onCreate parses that map once into individualItem and binds the list view to the shared
 * foundItems list through a two-line adapter. It also installs a text watcher that calls search
 * after every edit. search rebuilds foundItems in place and notifies the adapter, and a tap turns
 * a row's item_id into an ItemDescription launch. Colors come from the vendor's INITIALIZE store.
 */
package com.garvizo.vendorzapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garvizo.vendorzapp.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the current items whose name holds the typed text, ignoring case, with their price. A tap
 * opens ItemDescription, whose back returns here. Back goes to LandingPage.
 */
public class SearchItems extends AppCompatActivity {

    String buttonTextColor;
    String headerColor;
    String textColor;
    /**
     * Each value holds one item's string fields. search reads item_name, item_offer_price,
     * item_reg_price and item_id from each value and ignores the outer keys.
     */
    Map<String, Map<String, String>> individualItem;
    /**
     * Declared final so the adapter and search always share this one list. search empties and
     * refills it rather than replacing it, which is what lets notifyDataSetChanged show the new
     * rows.
     */
    final List<Map<String, String>> foundItems = new ArrayList<>();
    /**
     * Kept as a field so search can call notifyDataSetChanged after refilling foundItems.
     */
    SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_items);
        Typeface regular = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (!isNetworkAvailable()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            alertDialogBuilder.setMessage("Please check your data connection. Please restart the app.");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            alertDialogBuilder.show();
        }

        SharedPreferences prefs = getSharedPreferences(SubVendors.subVendorId + "INITIALIZE", Context.MODE_PRIVATE);
        buttonTextColor = prefs.getString("buttonTextColor", "");
        headerColor = prefs.getString("headerColor", "");
        textColor = prefs.getString("textColor", "");

        SharedPreferences catPrefs = getSharedPreferences(SubVendors.subVendorId + "CAT_ITEMS", Context.MODE_PRIVATE);
        // Parsed once per screen, so later typing searches this in-memory copy without reading the
        // store again.
        individualItem = new Gson().fromJson(catPrefs.getString("individualItemString", ""),
                new TypeToken<Map<String, Map<String, String>>>() {}.getType());

        ListView searchList = (ListView) findViewById(R.id.search_items_list);
        // Built over the still-empty foundItems, so the list stays blank until the first edit.
        adapter = new SimpleAdapter(this, foundItems, android.R.layout.simple_list_item_2,
                new String[]{"item_name", "price"}, new int[]{android.R.id.text1, android.R.id.text2});
        searchList.setAdapter(adapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(SearchItems.this, ItemDescription.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // position indexes foundItems directly, which holds because the adapter shows that
                // same list in the same order.
                i.putExtra("itemId", foundItems.get(position).get("item_id"));
                // This screen is finished right after, so its typed query and results do not
                // survive the trip to ItemDescription.
                i.putExtra("history", "SearchItems");
                startActivity(i);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
            }
        });

        EditText searchText = (EditText) findViewById(R.id.search_text);
        searchText.setTypeface(regular);
        searchText.setTextColor(Color.parseColor(textColor));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims and lower-cases the text here, so search compares against an already
                // normalized query; " Tea" becomes "tea".
                search(s.toString().trim().toLowerCase());
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
    }

    /**
     * Refills the list with the items whose name holds the text. The offer price is shown when it
     * is not 0, else the regular price. An empty text lists nothing.
     */
    void search(String query) {
        // Clearing first means an emptied query leaves no stale rows.
        foundItems.clear();
        if (!query.equals("")) {
            // Rows follow the iteration order of the parsed map, not any ranking.
            for (Map<String, String> item : individualItem.values()) {
                // Only the item name is lower-cased here, because the query already arrives
                // lower-cased from the watcher. Example: query "tea" matches "Green Tea" and
                // "TEAPOT".
                if (item.get("item_name").toLowerCase().contains(query)) {
                    String price = item.get("item_offer_price");
                    // The empty check runs before parseFloat, so an absent offer never reaches
                    // parsing. Example: offer "0.00" parses to 0, so regular price "120" gives
                    // "Rs. 120"; offer "99" gives "Rs. 99".
                    if (price.equals("") || Float.parseFloat(price) == 0) {
                        price = item.get("item_reg_price");
                    }
                    Map<String, String> row = new HashMap<>();
                    // item_id is kept in the row, though not displayed, so the click handler can
                    // pass it on.
                    row.put("item_id", item.get("item_id"));
                    row.put("item_name", item.get("item_name"));
                    row.put("price", "Rs. " + price);
                    foundItems.add(row);
                }
            }
        }
        // Called even when nothing matched, so the list empties on screen.
        adapter.notifyDataSetChanged();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public void onBackPressed() {
        // Clears the task so LandingPage starts alone.
        Intent i = new Intent(this, LandingPage.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    /**
     * A released back key routes to onBackPressed, and the method returns false.
     */
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SearchItems.this.onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
