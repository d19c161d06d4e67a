/*
 * Gates a restricted vendor behind an access code. onCreate reads the colors and two routing flags
 * from the vendor's INITIALIZE store. The button rejects a blank code locally and otherwise runs
 * ValidateAccessCode, which posts the code, vendor id and app version name to the server off the
 * main thread. Status code 0 is the only path that stores the verified flag and leaves this
 * screen. Every other outcome, including a network or parse failure, shows a message in a red
 * snackbar and leaves the user here to retry.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.Properties;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks for the restricted vendor's access code and checks it with the server
 * (validateAccessCode). Once verified, it is saved for this vendor and the first screen opens as
 * in SplashScreen. Back asks to exit, as on LandingPage.
 */
public class ValidateUser extends AppCompatActivity {

    String buttonTextColor;
    String headerColor;
    String textColor;
    /**
     * availableOffers and superCategoryEnabled are read once in onCreate and used after
     * verification to pick the next screen; only "1" counts as set.
     */
    String availableOffers;
    String superCategoryEnabled;
    /**
     * A field so the click handler and ValidateAccessCode can both read the typed code.
     */
    EditText accessCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_user);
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
        availableOffers = prefs.getString("availableOffers", "");
        superCategoryEnabled = prefs.getString("superCategoryEnabled", "");

        accessCode = (EditText) findViewById(R.id.access_code);
        accessCode.setTypeface(regular);
        accessCode.setTextColor(Color.parseColor(textColor));

        Button validate = (Button) findViewById(R.id.validate_access_code);
        validate.setTypeface(regular);
        validate.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        validate.setTextColor(Color.parseColor(buttonTextColor));
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A code of only spaces counts as empty, so no request is sent for it.
                if (accessCode.getText().toString().trim().equals("")) {
                    showSnackBar("Please enter access code.");
                } else {
                    // A fresh instance per click, since an AsyncTask can be executed only once.
                    new ValidateAccessCode().execute();
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));
        }

        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
    }

    /**
     * The UI-thread steps, onPreExecute and onPostExecute, show and dismiss the progress dialog
     * and act on the result. doInBackground only makes the network call and fills statusCode and
     * statusMsg for them.
     */
    private class ValidateAccessCode extends AsyncTask<String, Void, Void> {

        /** Starts at 2, so a failure before status_code is read is not taken for success. */
        int statusCode = 2;
        /**
         * Starts as the app's generic error text and is replaced only when the server response is
         * parsed.
         */
        private String statusMsg = getResources().getString(R.string.exception_msg);
        /**
         * Field initializers run when the task is created on the UI thread, so the code is read
         * there at click time, not from the background thread.
         */
        private String code = accessCode.getText().toString().trim();
        /**
         * Not cancelable, so the user cannot leave while the request is pending; onPostExecute
         * dismisses it on every outcome.
         */
        private ProgressDialog loadingDialog = new ProgressDialog(ValidateUser.this);

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Stays empty if the package lookup fails, and the request is still sent with it.
            String versionName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try {
                JSONObject jsonObject = new JSONObject();
                // The request body is action validateAccessCode plus vendor_id, access_code and
                // app_version, written as one JSON string.
                jsonObject.put("action", "validateAccessCode");
                jsonObject.put("vendor_id", SubVendors.subVendorId);
                jsonObject.put("access_code", code);
                jsonObject.put("app_version", versionName);

                HttpURLConnection connection = (HttpURLConnection) new URL(Properties.SERVER_URL).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // The body is fully written and the stream closed before getInputStream is called,
                // which is when the response is read.
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                // Lines are rejoined with '\r', which the JSON parser treats as whitespace between
                // tokens.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                // Expects a top-level "response" object. A missing key, a non-JSON body or an HTTP
                // error status all throw and fall into the catch.
                JSONObject responseObject = new JSONObject(response.toString()).getJSONObject("response");
                // status_msg is read before status_code, so a response lacking only the code shows
                // the server's message while statusCode is still 2.
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");
            } catch (Exception e) {
                // statusCode stays 2 and the generic message is shown.
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            // Only 0 counts as success; any other server code, or the untouched 2, shows
            // statusMsg.
            if (statusCode == 0) {
                // Stored as the string "true" in this vendor's own ACCESS_CODE_VERIFIED store;
                // commit() writes it before the next screen starts.
                SharedPreferences verified = getSharedPreferences(SubVendors.subVendorId + "ACCESS_CODE_VERIFIED", MODE_PRIVATE);
                verified.edit().putString("verified", "true").commit();

                // The same first screen as SplashScreen's verified branch.
                Intent intent;
                // Offers takes priority over super categories. Offers is opened with no "history"
                // extra, so its own back then goes on to SuperCategory when that flag is "1".
                if (availableOffers.equals("1")) {
                    intent = new Intent(ValidateUser.this, Offers.class);
                } else if (superCategoryEnabled.equals("1")) {
                    SharedPreferences preferences = getSharedPreferences(SubVendors.subVendorId + Properties.SELECTED_SUPER_CAT, MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Blanks any earlier super category choice for this vendor before the picker
                    // opens.
                    editor.putString("super_cat_id", "");
                    editor.putString("super_cat_name", "");
                    editor.commit();
                    intent = new Intent(ValidateUser.this, SuperCategory.class);
                } else {
                    intent = new Intent(ValidateUser.this, LandingPage.class);
                }
                // Clears the task so this screen cannot be returned to once the code is verified.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
            } else {
                showSnackBar(statusMsg);
            }
        }
    }

    /**
     * Used both for the local blank-code check and for server or network failures; the red
     * background marks every message as an error.
     */
    void showSnackBar(String msg) {
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackBar.getView().setBackgroundColor(Color.RED);
        snackBar.show();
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
        // Only its buttons dismiss the dialog: ok finishes this activity, and cancel just closes
        // the dialog.
        AlertDialog.Builder exit = new AlertDialog.Builder(ValidateUser.this, R.style.AppCompatAlertDialogStyle);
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
     * A released back key also opens the exit dialog, and the method returns false.
     */
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ValidateUser.this.onBackPressed();
        }
        return false;
    }
}
