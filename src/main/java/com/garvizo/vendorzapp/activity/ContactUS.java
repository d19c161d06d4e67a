/*
 * Shows the current sub-vendor's phone, email and shop address, read from that vendor's INITIALIZE
 * preference file, and paints the headings, status bar and action bar in the vendor's stored
 * colors. The connectivity check only warns: the page is still built behind the dialog. The
 * hardware back key, its key-up event and the toolbar up arrow all go through onBackPressed, which
 * restarts LandingPage in a fresh task instead of popping the stack.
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

@SuppressWarnings("ALL")
public class ContactUS extends AppCompatActivity {

    /**
     * Color fields hold strings from preferences, and each one is passed to Color.parseColor. Each
     * must therefore be a color string such as #RRGGBB, or parseColor throws
     * IllegalArgumentException.
     */
    String buttonTextColor;
    String headerColor;
    String textColor;
    String vendorEmail;
    String vendorPhone;
   TextView address, email, phone, addressHeading, emailHeading, phoneHeading;
    String vendorShopAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        Typeface regular = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);


        // With no active network the dialog offers only an exit button and cannot be cancelled.
        // onCreate does not return here, so the rest of the screen is still set up underneath it.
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

        // Preferences are split per sub-vendor: the file name is SubVendors.subVendorId followed
        // by INITIALIZE, so a different subVendorId loads a different vendor's details. Missing
        // keys come back as empty strings.
        SharedPreferences prefs = getSharedPreferences(SubVendors.subVendorId+ "INITIALIZE", Context.MODE_PRIVATE);
  		/*
  		 * Reading data from Shared preferences
  		 */
        buttonTextColor = prefs.getString("buttonTextColor", "");
        headerColor= prefs.getString("headerColor", "");
        textColor= prefs.getString("textColor", "");
        vendorEmail= prefs.getString("vendorEmail", "");
        vendorPhone= prefs.getString("vendorPhone", "");
        vendorShopAddress= prefs.getString("vendorShopAddress", "");


        phone=(TextView) findViewById(R.id.phone);
        phoneHeading=(TextView) findViewById(R.id.phone_heading);
        email=(TextView) findViewById(R.id.email);
        emailHeading=(TextView) findViewById(R.id.email_heading);
        address=(TextView) findViewById(R.id.address);
        addressHeading=(TextView) findViewById(R.id.address_heading);

        phone.setText(vendorPhone);
        email.setText(vendorEmail);
        address.setText(vendorShopAddress);

        phone.setTypeface(regular);
        email.setTypeface(regular);
        address.setTypeface(regular);

        phoneHeading.setTypeface(regular);
        emailHeading.setTypeface(regular);
        addressHeading.setTypeface(regular);

        // Only the headings take the vendor text color; the value fields keep the layout's color.
        phoneHeading.setTextColor(Color.parseColor(textColor));
        emailHeading.setTextColor(Color.parseColor(textColor));
        addressHeading.setTextColor(Color.parseColor(textColor));

        // setStatusBarColor exists only from Lollipop (API 21); older devices keep the theme's
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Wrapping the title in a span recolors it without a custom view. The span covers the
        // whole title, from index 0 to its length.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));



    }
    /**
     * Checks only that an active network exists, returning false when getActiveNetworkInfo gives
     * null.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public void onBackPressed() {

        // NEW_TASK together with CLEAR_TASK empties the back stack and makes LandingPage its root,
        // so going back never returns to earlier screens. The slide animation is set before finish
        // closes this screen.
        Intent i = new Intent(this, LandingPage.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }




    /**
     * A back key-up is routed to onBackPressed; returning false leaves the event reported as
     * unhandled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ContactUS.this.onBackPressed();

        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow, enabled in onCreate, navigates the same way as the back key.
            case android.R.id.home:
                this.onBackPressed();
                break;



        }
        return super.onOptionsItemSelected(item);
    }
}
