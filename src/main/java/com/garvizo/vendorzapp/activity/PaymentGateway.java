/*
 * Hosts a payment page in a WebView and, when the user leaves it, asks the server whether the
 * payment session succeeded. onCreate reads the session id, payment URL and cart figures from the
 * intent, colors the bars from the sub-vendor's preferences and loads the URL. Back, the back key
 * and Up all start CheckOrderStatus, which posts a pgCheckSession request off the main thread. On
 * success it clears the stored cart and offers exit or LandingPage. Otherwise it shows the message
 * and returns to UserDetails with the cart figures.
 */
package com.garvizo.vendorzapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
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
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.Properties;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentGateway extends AppCompatActivity {

    WebView webView;
    /**
     * The delivery charge, points and subTotal are only held to be passed back to UserDetails
     * after a failed check; the "" and 0 defaults stand when the intent lacks them.
     */
    String deliveryCharge= "",points = "",buttonTextColor,headerColor,sessionId,paymentUrl,textColor;
    float subTotal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_gateway);

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {

                Intent intent = new Intent(PaymentGateway.this, SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                System.exit(0);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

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

        // sessionId and paymentUrl are read together, and only when a sessionId extra is present.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("sessionId")) {
            sessionId = getIntent().getStringExtra("sessionId");
            paymentUrl = getIntent().getStringExtra("paymentUrl");
        }

        if(getIntent().hasExtra("deliveryCharge")){
            deliveryCharge = getIntent().getStringExtra("deliveryCharge");
        }

        if(getIntent().hasExtra("subTotal")){
            // getFloatExtra finds the value only if the sender stored it as a float; otherwise the
            // default 0 comes back.
            subTotal = getIntent().getFloatExtra("subTotal",0);
        }

        if(getIntent().hasExtra("points")){
            points = getIntent().getStringExtra("points");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView =(WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on before loadUrl, so scripts and web storage on
        // the payment page work from its first load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.loadUrl(paymentUrl);

        // Colors here come only from the per-sub-vendor file named SubVendors.subVendorId +
        // "INITIALIZE", and must be strings Color.parseColor accepts, since they are parsed below.
        SharedPreferences initPrefs = getSharedPreferences(SubVendors.subVendorId+"INITIALIZE", Context.MODE_PRIVATE);
        buttonTextColor = initPrefs.getString("buttonTextColor", "");
        headerColor = initPrefs.getString("headerColor", "");
        textColor = initPrefs.getString("textColor", "");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        // Each link is loaded into this same WebView and true is returned, so navigation stays
        // inside this screen instead of passing the URL to another app.
        webView.setWebViewClient(new WebViewClient(){

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public void onBackPressed() {
        // Leaving does not close the page directly; the status check decides where the user goes
        // next.
        new CheckOrderStatus().execute();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows msg for a long duration on a red bar anchored to the activity's content view.
     */
    void showSnackBar(String msg) {
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        View snackBarView = snackBar.getView();
        snackBarView.setBackgroundColor(Color.RED);
        snackBar.show();
    }

    /**
     * Runs in three steps: onPreExecute shows a dialog that cannot be cancelled, doInBackground
     * posts the status request and stores the reply, and onPostExecute branches on statusCode on
     * the main thread.
     */
    private class CheckOrderStatus extends AsyncTask<String, Void, Void> {
        /**
         * Starts at 2, not 0, so a failed request or a reply without status_code takes the Try
         * Again branch; only a server status_code of 0 counts as success.
         */
        int statusCode = 2;
        private ProgressDialog loadingDialog = new ProgressDialog(PaymentGateway.this);
        private String statusMsg;

        protected void onPreExecute() {
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        protected Void doInBackground(String... urls) {

            // Sent as app_version; it stays "" if the package lookup fails.
            String versionName="";
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String postReceiverUrl = Properties.SERVER_URL;
            // Request body: action pgCheckSession with the session id, sub-vendor id and app
            // version.
            JSONObject jsonObject = new JSONObject();
            try {
                    jsonObject.put("action", "pgCheckSession");
                    jsonObject.put("session_id", sessionId);
                    jsonObject.put("vendor_id", SubVendors.subVendorId);
                    jsonObject.put("app_version",versionName);
            } catch (JSONException e) {
                showSnackBar(getResources().getString(R.string.exception_msg));
            }

            try {
                URL url = new URL(postReceiverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                //Get Response
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                StringBuffer response = new StringBuffer();
                String line;

                // Reply lines are joined with '\r', which the JSON parser treats as whitespace.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                // Expects {"response": {"status_msg": ..., "status_code": ...}}. Any exception
                // here, from the network, an HTTP error status or a missing key, leaves statusCode
                // unchanged.
                JSONObject jsonRootObject = new JSONObject(response.toString());
                JSONObject responseObject = jsonRootObject.getJSONObject("response");
                statusMsg = responseObject.getString("status_msg");
                statusCode = responseObject.getInt("status_code");
            } catch (Exception e) {
                // Shown by onPostExecute's Try Again dialog, on the main thread.
                statusMsg = getResources().getString(R.string.exception_msg);
            }
            return null;
        }

        protected void onPostExecute(Void param) {
            loadingDialog.dismiss();

            // On success the cart is cleared both in preferences and in the in-memory
            // UserDetails.itemL list, so neither source can bring the paid items back.
            if(statusCode == 0){
                SharedPreferences cartPrefs;
                cartPrefs = getSharedPreferences(SubVendors.subVendorId+"CART_ITEMS", Context.MODE_PRIVATE);
                SharedPreferences.Editor cartEdit = cartPrefs.edit();
                cartEdit.remove("cartItemsString");
                // commit writes at once, so the cart key is gone before either dialog button can
                // be pressed.
                cartEdit.commit();
                UserDetails.itemL.clear();

                AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentGateway.this,R.style.AppCompatAlertDialogStyle);
                dialog.setMessage(statusMsg);
                dialog.setCancelable(false);
                // exit only finishes this activity; continue opens LandingPage in a cleared task.
                dialog.setPositiveButton("exit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });
                dialog.setNegativeButton("continue",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent(PaymentGateway.this, LandingPage.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                finish();
                            }
                        });

                dialog.show();
            }
            else{
                // statusMsg holds either the server's message or the generic error text. Try Again
                // reopens UserDetails in a cleared task with the same subTotal, points and
                // deliveryCharge this activity received.
                AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentGateway.this,R.style.AppCompatAlertDialogStyle);
                dialog.setMessage(statusMsg);
                dialog.setCancelable(false);
                dialog.setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent(PaymentGateway.this, UserDetails.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("subTotal",subTotal);
                                intent.putExtra("points",points);
                                intent.putExtra("deliveryCharge",deliveryCharge);
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                finish();
                            }
                        });

                dialog.show();
            }
        }
    }
}
