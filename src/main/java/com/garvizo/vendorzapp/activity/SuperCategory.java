/*
 * Reads the vendor's super categories, stored as a JSON list of maps in CAT_ITEMS, and shows their
 * names in a plain list. The names are copied into a separate list in the same order, so a tapped
 * position indexes both that list and superCatList. A tap commits the chosen id and name to the
 * SELECTED_SUPER_CAT store before LandingPage starts, so the choice is already written when
 * LandingPage opens. No up arrow is enabled, so a tap is the only way forward.
 */
package com.garvizo.vendorzapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.Properties;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the super categories saved by SplashScreen. A tap saves the choice for LandingPage and
 * opens it. Back asks to exit, as on LandingPage.
 */
public class SuperCategory extends AppCompatActivity {

    /**
     * Color strings from the vendor's INITIALIZE store; this screen uses only these two and no
     * body text color.
     */
    String buttonTextColor;
    String headerColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_category);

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

        SharedPreferences catPrefs = getSharedPreferences(SubVendors.subVendorId + "CAT_ITEMS", Context.MODE_PRIVATE);
        // Declared final so the click listener can read it later; each map must carry super_cat_id
        // and super_cat_name.
        final List<HashMap<String, String>> superCatList = new Gson().fromJson(catPrefs.getString("superCatListString", ""),
                new TypeToken<List<HashMap<String, String>>>() {}.getType());
        List<String> names = new ArrayList<>();
        // Adds one name per entry at the same index, so a position in the list view maps straight
        // back to its entry.
        for (int i = 0; i < superCatList.size(); i++) {
            names.add(superCatList.get(i).get("super_cat_name"));
        }

        ListView superCatListView = (ListView) findViewById(R.id.super_cat_list);
        // simple_list_item_1 shows each name on a single line.
        superCatListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        superCatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The store name is the vendor id plus Properties.SELECTED_SUPER_CAT, so each sub
                // vendor keeps its own choice.
                SharedPreferences preferences = getSharedPreferences(SubVendors.subVendorId + Properties.SELECTED_SUPER_CAT, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("super_cat_id", superCatList.get(position).get("super_cat_id"));
                editor.putString("super_cat_name", superCatList.get(position).get("super_cat_name"));
                // commit() writes synchronously, so the values are stored before LandingPage's
                // onCreate can read them.
                editor.commit();

                Intent i = new Intent(SuperCategory.this, LandingPage.class);
                // Clears the task, so this list is no longer on the back stack once LandingPage
                // opens.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
            }
        });

        // Status bar coloring needs API 21 or later; older devices keep their default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));
        }

        // Recolors the existing title with a span over its whole length.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
    }

    /**
     * Treats any active network as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public void onBackPressed() {
        // Tapping outside or pressing back cannot dismiss the dialog. Only ok, which finishes this
        // activity, or cancel, which just closes the dialog, ends it.
        AlertDialog.Builder exit = new AlertDialog.Builder(SuperCategory.this, R.style.AppCompatAlertDialogStyle);
        exit.setMessage("Are you sure you want to exit?");
        exit.setCancelable(false);
        exit.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        exit.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        exit.show();
    }

    /**
     * A released back key also opens the exit dialog; returning false leaves the event unhandled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SuperCategory.this.onBackPressed();
        }
        return false;
    }
}
