/*
 * Builds the vendor's list of offers from its CAT_ITEMS store and themes the screen from its
 * INITIALIZE store. onCreate first records whether a "history" extra arrived, then reads the
 * colors and the superCategoryEnabled flag. It then scans the flat category entries, keeps only
 * those with a non-empty offer title, and feeds them to a two-line SimpleAdapter. The continue
 * button, the back key and the toolbar up arrow all end in onBackPressed, whose target depends on
 * intentHistory and superCategoryEnabled as read here.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the current categories that carry an offer title, or a line saying there is none.
 * Continue and back go to LandingPage; opened at start (no "history" extra) with super categories
 * enabled, they go to SuperCategory instead.
 */
public class Offers extends AppCompatActivity {

    String buttonTextColor;
    String headerColor;
    String textColor;
    /**
     * Holds the raw saved string; only the exact value "1" counts as enabled.
     */
    String superCategoryEnabled;
    /**
     * Defaults to empty, so onBackPressed can compare it without a null check when no extra is
     * passed.
     */
    String intentHistory = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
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

        // Both checks are needed because getExtras() returns null when the intent carries no
        // extras at all.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("history")) {
            intentHistory = getIntent().getStringExtra("history");
        }

        SharedPreferences prefs = getSharedPreferences(SubVendors.subVendorId + "INITIALIZE", Context.MODE_PRIVATE);
        buttonTextColor = prefs.getString("buttonTextColor", "");
        headerColor = prefs.getString("headerColor", "");
        textColor = prefs.getString("textColor", "");
        superCategoryEnabled = prefs.getString("superCategoryEnabled", "");

        // Categories are stored flat as cat_name_i and offers_i; an empty offer title means none.
        SharedPreferences catPrefs = getSharedPreferences(SubVendors.subVendorId + "CAT_ITEMS", Context.MODE_PRIVATE);
        List<Map<String, String>> offerList = new ArrayList<>();
        // cat_list_size is the number of indexed entries. With the default 0 the loop does not run
        // and the empty-state text shows. Example: size 3 with offers_1 empty gives rows for
        // entries 0 and 2 only.
        for (int i = 0; i < catPrefs.getInt("cat_list_size", 0); i++) {
            String offer = catPrefs.getString("offers_" + i, "");
            if (!offer.equals("")) {
                Map<String, String> row = new HashMap<>();
                row.put("cat_name", catPrefs.getString("cat_name_" + i, ""));
                row.put("offer", offer);
                offerList.add(row);
            }
        }

        ListView offersList = (ListView) findViewById(R.id.offers_list);
        // Each row's cat_name goes to text1 and its offer to text2 of the built-in two-line
        // layout, so these keys must match the ones written in the loop.
        offersList.setAdapter(new SimpleAdapter(this, offerList, android.R.layout.simple_list_item_2,
                new String[]{"cat_name", "offer"}, new int[]{android.R.id.text1, android.R.id.text2}));

        TextView noOffers = (TextView) findViewById(R.id.no_offers);
        noOffers.setTypeface(regular);
        noOffers.setTextColor(Color.parseColor(textColor));
        // The message shows only when no entry passed the filter; otherwise GONE removes it from
        // the layout.
        noOffers.setVisibility(offerList.isEmpty() ? View.VISIBLE : View.GONE);

        Button continueButton = (Button) findViewById(R.id.offers_continue);
        continueButton.setTypeface(regular);
        continueButton.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        continueButton.setTextColor(Color.parseColor(buttonTextColor));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue takes the same route as back, so its target also depends on
                // intentHistory.
                onBackPressed();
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
     * True whenever the system reports any active network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public void onBackPressed() {
        Intent i;
        // Example: opened at start with no extra and superCategoryEnabled "1", back opens
        // SuperCategory. Any non-empty history, or a flag other than "1", goes to LandingPage.
        if (intentHistory.equals("") && superCategoryEnabled.equals("1")) {
            i = new Intent(this, SuperCategory.class);
        } else {
            i = new Intent(this, LandingPage.class);
        }
        // Clears the task, so the chosen screen starts alone and this one cannot be returned to.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    /**
     * A released back key goes to onBackPressed; returning false leaves the event marked
     * unhandled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Offers.this.onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate follows the same route as back.
            case android.R.id.home:
                this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
