/*
 * Displays the saved customer details as label-value lines, one per field. onCreate first captures
 * the "history" extra, picks a color store, then loads USER_DATA into a field and calls showField
 * for each detail. showField depends on userData, regular and textColor all being set first, so
 * its calls must stay after them. The toolbar and status bar are themed last, and all exits route
 * through onBackPressed.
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
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.Properties;

/**
 * Shows the customer details saved with the last order (USER_DATA). City, area and address are
 * saved on delivery orders only, so they show only when present. Back as UserOrderDetails:
 * history "LandingPage" goes to LandingPage, anything else to SubVendors.
 */
public class UserProfile extends AppCompatActivity {

    String buttonTextColor;
    String headerColor;
    String textColor;
    /**
     * Defaults to empty, so a missing extra takes the SubVendors route in onBackPressed.
     */
    String intentHistory = "";
    /**
     * Shared with showField and must be assigned before any showField call.
     */
    SharedPreferences userData;
    /**
     * Kept as a field rather than a local, so showField can apply it.
     */
    Typeface regular;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        regular = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");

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

        // As in UserOrderDetails: SubVendors opens this screen before any outlet is chosen, so the
        // app-wide colors are used when present, else the current outlet's.
        SharedPreferences colorData = getSharedPreferences(Properties.APP_INITIALIZE, Context.MODE_PRIVATE);
        // The presence of buttonTextColor alone decides the store for all three colors. A store
        // holding that key must therefore hold headerColor and textColor too, or parseColor fails
        // on the empty default.
        if (!colorData.contains("buttonTextColor")) {
            colorData = getSharedPreferences(SubVendors.subVendorId + "INITIALIZE", Context.MODE_PRIVATE);
        }
        buttonTextColor = colorData.getString("buttonTextColor", "");
        headerColor = colorData.getString("headerColor", "");
        textColor = colorData.getString("textColor", "");

        userData = getSharedPreferences(Properties.USER_DATA, Context.MODE_PRIVATE);
        // The call order does not matter, since each call finds its own view by id.
        showField(R.id.profile_name, "Name", "name");
        showField(R.id.profile_mobile, "Mobile", "mobile");
        showField(R.id.profile_email, "Email", "email");
        // City, area and address follow the same rule, so absent keys simply collapse their rows.
        showField(R.id.profile_city, "City", "city");
        showField(R.id.profile_area, "Area", "area");
        showField(R.id.profile_address, "Address", "address");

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

    /** Shows "label: value" for a saved key, or hides the view when the key is absent. */
    void showField(int viewId, String label, String key) {
        TextView view = (TextView) findViewById(viewId);
        // contains tests the key, not the value, so a saved empty string still shows, as "Email:
        // ". Example: with no "city" key, the city row is hidden entirely.
        if (userData.contains(key)) {
            view.setText(label + ": " + userData.getString(key, ""));
            view.setTypeface(regular);
            view.setTextColor(Color.parseColor(textColor));
        } else {
            // GONE removes the view from the layout, so the remaining lines close up without a
            // gap.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Any active network counts as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public void onBackPressed() {
        Intent i;
        // Example: history "LandingPage" returns there. An empty history, as when no extra is
        // passed, or any other value goes to SubVendors.
        if (intentHistory.equals("LandingPage")) {
            i = new Intent(this, LandingPage.class);
        } else {
            i = new Intent(this, SubVendors.class);
        }
        // Clears the task so the target screen starts as the only one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    /**
     * A released back key takes the same route; returning false marks the event unhandled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            UserProfile.this.onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate uses the same history-based route.
            case android.R.id.home:
                this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
