/*
 * Displays one text preference from the current vendor's INITIALIZE store, styled with that
 * store's saved colors and font. onCreate reads the colors first, then fills the text through
 * shownKey(), which a subclass overrides to pick another key. It then tints the status bar and
 * toolbar. The back key, system back and the toolbar up arrow all end in onBackPressed, which
 * starts LandingPage as a fresh task.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;

/**
 * Shows the vendor's business description, or in AboutApp the about-this-app text saved at start.
 * Back goes to LandingPage.
 */
public class AboutUs extends AppCompatActivity {

    /**
     * Saved color strings from INITIALIZE. Each must parse with Color.parseColor, which throws on
     * the empty default, so the store must be filled before this screen opens.
     */
    String buttonTextColor;
    String headerColor;
    String textColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        Typeface regular = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The dialog only offers a way out, and onCreate keeps going underneath it, so the rest of
        // the screen is still built while offline.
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

        // SubVendors.subVendorId is part of the store name, so each sub vendor reads its own
        // INITIALIZE store; a missing text key just leaves the view empty.
        SharedPreferences prefs = getSharedPreferences(SubVendors.subVendorId + "INITIALIZE", Context.MODE_PRIVATE);
        buttonTextColor = prefs.getString("buttonTextColor", "");
        headerColor = prefs.getString("headerColor", "");
        textColor = prefs.getString("textColor", "");

        TextView aboutUsText = (TextView) findViewById(R.id.about_us_text);
        // This is a late-bound call, so AboutApp's override of shownKey() makes the same layout
        // show aboutThisApp instead of businessDescription.
        aboutUsText.setText(prefs.getString(shownKey(), ""));
        aboutUsText.setTypeface(regular);
        aboutUsText.setTextColor(Color.parseColor(textColor));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Wraps the current toolbar title in a span running from 0 to text.length(), so the whole
        // title is recolored with buttonTextColor.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
    }

    /** The INITIALIZE preference this screen shows. */
    String shownKey() {
        return "businessDescription";
    }

    /**
     * Counts any active network as available; it does not check that the network can reach the
     * server.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public void onBackPressed() {
        // FLAG_ACTIVITY_CLEAR_TASK together with NEW_TASK empties the back stack, so LandingPage
        // starts alone and nothing returns to this screen.
        Intent i = new Intent(this, LandingPage.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    /**
     * Sends a released back key through onBackPressed and reports the event as unhandled by
     * returning false.
     */
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow, enabled in onCreate, takes the same route as back.
            case android.R.id.home:
                this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
