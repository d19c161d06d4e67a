/*
 * Shows the shopper's basket for the current sub-vendor and lets them change quantities, pick
 * loyalty points to redeem and go on to checkout. onCreate reads the catalogue map and the cart
 * map, both stored as Gson JSON in SharedPreferences whose names start with
 * SubVendors.subVendorId. It reprices each cart entry from the catalogue, writes the cart back and
 * fills a ListView through a SimpleAdapter over itemL. The grand total lives only as text on the
 * totalPrice button, in the form "<rupee icon text> <amount>", and every calculation reads it back
 * as the substring after the first space. Row plus and minus buttons rewrite the stored cart,
 * replace their row in itemL, call setItemTotal and rebuild the redemption spinner.
 */
package com.garvizo.vendorzapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.Properties;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the checkout button and its own item-selected
 * listener for the redemption spinner, so onClick and onItemSelected below serve those two views
 * only.
 */
public class MyBasket extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * These settings are copied as strings from the sub-vendor's INITIALIZE preferences in
	 * onCreate. The colours go straight to Color.parseColor, and the amounts are parsed with
	 * Float.parseFloat at checkout, so each must hold text in a form those methods accept.
	 */
	String buttonTextColor, headerColor, textColor, minOrderAmount, deliveryCharge, freeDeliveryAmount, customerEmail;
	TextView redeemText, redeemMsg;
	Button checkOut, totalPrice, rupeeIcon;
	/**
	 * loyaltyPoints stays "" until the loyalty request returns status 0. The row buttons test for
	 * "" to decide whether the redemption spinner must be rebuilt after a quantity change.
	 */
	String itemImageStatus, loyaltyPoints = "";
	/**
	 * The static context is set to the current instance in onCreate before the adapter exists.
	 * Picasso, the row listeners and setItemTotal all use it for SharedPreferences lookups, so it
	 * must be set before any row is drawn.
	 */
	static Context context;
	/**
	 * The "0.##" pattern prints at most two decimals and drops trailing zeros: 12.5f becomes
	 * "12.5", 12.0f becomes "12" and 3.456f becomes "3.46".
	 */
	DecimalFormat REAL_FORMATTER;
	/**
	 * cartItems holds the cart as item id to field map, read back from preferences after the
	 * repricing pass in onCreate.
	 */
	Map<String, Map<String, String>> cartItems;
	String vendorEmail, vendorPhone, businessDescription, vendorAltPhone, vendorShopAddress;
	Spinner redeemAmount;
	/**
	 * Each flag is compared with "1". All four default to "" when the preference is absent, so an
	 * absent flag counts as off.
	 */
	String pickupPointsEnable, isLoyaltyPointsEnable = "", redemptionThreshold, maxRedemptionAllowed;
	/**
	 * When this is "1", cart quantities are capped at the catalogue's available_item_quantity,
	 * both on load and when the plus button is pressed.
	 */
	String availableQuantityEnabled ="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_basket);
		// Any uncaught crash restarts the app from the splash screen.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
				Intent intent = new Intent(MyBasket.this, SplashScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				finish();
				System.exit(0);
			}
		});

		// OpenSans is used for the ordinary text on the buttons and rows. The FontAwesome face
		// loaded below is set on the buttons that show icon glyphs.
		Typeface myTypeFaceGeneral = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");
		// context must be assigned before setAdapter, because getView and the row listeners call
		// through it.
		context = this;

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// When no network is reported, the dialog can only be closed with "exit", which finishes
		// the activity. The rest of onCreate still runs below while the dialog is shown.
		if (!isNetworkAvailable()) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
			builder1.setMessage("Please check your data connection. Please restart the app.");
			builder1.setCancelable(false);
			builder1.setPositiveButton(
					"exit",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							MyBasket.this.finish();
						}
					});
			builder1.show();
		}

		LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.mybasket_page_bottom_layout);
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

		LandingPage.setItemCount();

		checkOut = (Button) findViewById(R.id.mybasket_checkout);
		totalPrice = (Button) findViewById(R.id.mybasket_total_price);
		rupeeIcon = (Button) findViewById(R.id.rupee_icon_text);
		totalPrice.setTypeface(myTypeface);
		redeemText = (TextView) findViewById(R.id.redeem_text);
		redeemMsg = (TextView) findViewById(R.id.loyalty_points_msg);
		redeemAmount = (Spinner) findViewById(R.id.loyalty_points);

		Gson gson = new Gson();
		// The catalogue map is keyed by item id. Its entries supply the current prices and the
		// fields step_increment, min_qty, available_item_quantity, veg_non_veg_status and
		// item_img_url that later steps read.
		SharedPreferences individualItemData = getSharedPreferences(SubVendors.subVendorId + "CAT_ITEMS", Context.MODE_PRIVATE);
		String individualItemString = individualItemData.getString("individualItemString", "");
		Type individualItemType = new TypeToken<Map<String, Map<String, String>>>() {
		}.getType();
		// This replaces the empty map the field was created with. Every later price lookup goes
		// through individualItem rather than through the prices saved in the cart.
		individualItem = gson.fromJson(individualItemString, individualItemType);


		// Theme colours, order limits, vendor contact details and feature flags are all read from
		// this one per-sub-vendor file, and each defaults to "".
		SharedPreferences prefs = getSharedPreferences(SubVendors.subVendorId + "INITIALIZE", Context.MODE_PRIVATE);
		buttonTextColor = prefs.getString("buttonTextColor", "");
		headerColor = prefs.getString("headerColor", "");
		textColor = prefs.getString("textColor", "");
		minOrderAmount = prefs.getString("minOrderAmount", "");
		deliveryCharge = prefs.getString("deliveryCharge", "");
		freeDeliveryAmount = prefs.getString("freeDeliveryAmount", "");
		vendorEmail = prefs.getString("vendorEmail", "");
		vendorPhone = prefs.getString("vendorPhone", "");
		businessDescription = prefs.getString("businessDescription", "");
		vendorAltPhone = prefs.getString("vendorAltPhone", "");
		vendorShopAddress = prefs.getString("vendorShopAddress", "");
		pickupPointsEnable = prefs.getString("pickupPointsEnable", "");
		itemImageStatus = prefs.getString("itemImageStatus", "");
		redemptionThreshold = prefs.getString("redemptionThreshold", "");
		maxRedemptionAllowed = prefs.getString("maxRedemptionAllowed", "");
		isLoyaltyPointsEnable = prefs.getString("isLoyaltyPointsEnable", "");
		availableQuantityEnabled = prefs.getString("availableQuantityEnabled","");

		// Status-bar colouring needs API 21 or later, so older devices keep their default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor(headerColor));
		}

		checkOut.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
		checkOut.setTextColor(Color.parseColor(buttonTextColor));
		checkOut.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		checkOut.setTypeface(myTypeFaceGeneral);

		totalPrice.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
		totalPrice.setTextColor(Color.parseColor(buttonTextColor));
		totalPrice.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		bottomLayout.setBackgroundColor(Color.parseColor(headerColor));
		redeemText.setTextColor(Color.parseColor(textColor));
		redeemMsg.setTextColor(Color.parseColor(textColor));
		redeemText.setTypeface(myTypeFaceGeneral);
		redeemMsg.setTypeface(myTypeFaceGeneral);

		// prefs is reused for the user data file. The presence of "name" is taken to mean a
		// profile exists, and only then, with loyalty enabled, are points fetched for the stored
		// email.
		prefs = getSharedPreferences(Properties.USER_DATA, Context.MODE_PRIVATE);
		if(prefs.contains("name") && isLoyaltyPointsEnable.equals("1")) {
			customerEmail = prefs.getString("email", "");
			// The task's onPostExecute runs on the main thread, so it can only run after onCreate
			// returns. By then totalPrice holds the total built further down, which the spinner
			// range depends on.
			new GetCustomersLoyaltyPoints().execute();
		}
		else {
			redeemMsg.setVisibility(View.GONE);
			redeemText.setVisibility(View.GONE);
			redeemAmount.setVisibility(View.GONE);
		}


		// The whole title is wrapped in one colour span, from 0 to its length, so it shows in
		// buttonTextColor on the headerColor bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Spannable text = new SpannableString(getSupportActionBar().getTitle());
		text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		getSupportActionBar().setTitle(text);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

		checkOut.setOnClickListener(this);

		// The formatter has to exist before the two pricing loops below and before any
		// setItemTotal call, since all of them format through it.
		REAL_FORMATTER = new DecimalFormat("0.##");
		SharedPreferences itemsAddedToCart = getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = itemsAddedToCart.edit();
		String tempCartItemsStringCopy = itemsAddedToCart.getString("cartItemsString", "");
		Type CartItemsType = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
		Map<String, Map<String, String>> newCartItems = new HashMap<String, Map<String, String>>();
		// The old cart is parsed only so it can be rebuilt: names, categories and units come from
		// it, while prices come from the catalogue.
		Map<String, Map<String, String>> oldCartItems = gson.fromJson(tempCartItemsStringCopy, CartItemsType);

		// Starting from "0" makes the first parse work: "0" contains no space, so indexOf returns
		// -1, the substring starts at 0 and parses as 0.
		totalPrice.setText("0");

		// Refresh the stored cart with current prices, capping quantities at the available stock.
		Iterator<String> it = oldCartItems.keySet().iterator();
		while (it.hasNext()) {
			String item_id = it.next();

			// Each rebuilt entry carries both catalogue prices, so a price that changed since the
			// item was added shows up here.
			HashMap<String, String> hm = new HashMap<>();
			hm.put("item_name", oldCartItems.get(item_id).get("item_name"));
			hm.put("item_id", item_id);
			hm.put("cat_id", oldCartItems.get(item_id).get("cat_id"));
			hm.put("unique_cat_id", oldCartItems.get(item_id).get("unique_cat_id"));
			hm.put("item_reg_price", individualItem.get(item_id).get("item_reg_price"));
			hm.put("item_unit", oldCartItems.get(item_id).get("item_unit"));
			hm.put("item_purchase_unit", oldCartItems.get(item_id).get("item_purchase_unit"));
			hm.put("item_offer_price", individualItem.get(item_id).get("item_offer_price"));

			// Worked cap: with 5 ordered and 3 available the stored quantity becomes "3". With 2
			// ordered it stays "2".
			if (availableQuantityEnabled.equals("1")) {
				float availableQty;
				float orderedQty;

				orderedQty = Float.parseFloat(oldCartItems.get(item_id).get("item_qty"));
				availableQty = Float.parseFloat(individualItem.get(item_id).get("available_item_quantity"));

				if (orderedQty > availableQty) {
					hm.put("item_qty", individualItem.get(item_id).get("available_item_quantity"));
				} else {
					hm.put("item_qty", oldCartItems.get(item_id).get("item_qty"));
				}
			}
			else {
				hm.put("item_qty", oldCartItems.get(item_id).get("item_qty"));
			}


			// This pass totals at the regular price only. The total it leaves on the button is
			// overwritten at the reset below, so it matters only as an intermediate value.
			float itemTotal = Float.parseFloat(individualItem.get(item_id).get("item_reg_price")) * Float.parseFloat(hm.get("item_qty"));
			hm.put("total", REAL_FORMATTER.format(Float.parseFloat(individualItem.get(item_id).get("item_reg_price")) * Float.parseFloat(hm.get("item_qty"))));

			// The running total is read back from the button: from "<icon> 120" the text after the
			// first space is "120", the item's total is added to it and the result is written back
			// with the icon prefix.
			String tempTotal = totalPrice.getText().toString();
			String temp = tempTotal.substring(tempTotal.indexOf(' ') + 1);
			float previousItemTotal = Float.parseFloat(temp);
			totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(previousItemTotal + itemTotal));

			hm.put("item_img_url", individualItem.get(item_id).get("item_img_url"));

			// Entries whose quantity ends up at 0 are left out of the rebuilt cart, for example an
			// item capped to an available quantity of 0.
			if (Float.parseFloat(hm.get("item_qty")) > 0)
				newCartItems.put(item_id, hm);
		}

		// When nothing is left, the stored cart key is removed and the method returns before the
		// list is built. Only the dialog's OK button leads away, to LandingPage.
		if (newCartItems.size() == 0) {
			editor.remove("cartItemsString");
			editor.commit();
			AlertDialog.Builder builder1 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
			builder1.setMessage("Your basket is empty. Please add some items.");
			builder1.setCancelable(false);
			builder1.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Intent intent = new Intent(MyBasket.this, LandingPage.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
							finish();
						}
					});
			builder1.show();
			return;
		} else {
			// The repriced, capped cart replaces the stored JSON, so the reload just below sees
			// exactly what was kept.
			String tempCartItemsString = gson.toJson(newCartItems);
			itemsAddedToCart.edit().putString("cartItemsString", tempCartItemsString).apply();
			editor.commit();
		}


		// The cart is read back from preferences rather than reusing newCartItems, so cartItems
		// matches what is stored.
		SharedPreferences cartItemsData = getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
		String cartItemsString = cartItemsData.getString("cartItemsString", "");
		Type type = new TypeToken<Map<String, Map<String, String>>>() {
		}.getType();
		cartItems = gson
				.fromJson(cartItemsString, type);

		// The total is rebuilt from zero here because the first pass summed regular prices, while
		// this pass uses the offer price when there is one.
		totalPrice.setText("0");
		it = cartItems.keySet().iterator();
		while (it.hasNext()) {
			String item_id = it.next();
			HashMap<String, String> hm = new HashMap<>();

			// An offer price of 0 means there is no offer. The regular price goes into the offer
			// column and item_reg_price is left blank, so no struck-through price shows. Example:
			// regular 50, offer 0, quantity 2 gives an offer column of "50" and a total of "100".
			if (Float.parseFloat(cartItems.get(item_id).get("item_offer_price")) == 0.0f) {
				hm.put("item_name", cartItems.get(item_id).get("item_name"));
				hm.put("item_id", item_id);
				hm.put("cat_id", cartItems.get(item_id).get("cat_id"));
				hm.put("item_reg_price", "");
				// The "/ " prefix is only for display. The stored cart keeps the unit without it.
				hm.put("item_unit", "/ " + cartItems.get(item_id).get("item_unit"));
				hm.put("item_purchase_unit", cartItems.get(item_id).get("item_purchase_unit"));
				hm.put("item_offer_price", individualItem.get(item_id).get("item_reg_price"));
				hm.put("item_qty", cartItems.get(item_id).get("item_qty"));
				float itemPrice = Float.parseFloat(individualItem.get(item_id).get("item_reg_price"));
				Float itemTotal = itemPrice * Float.parseFloat(cartItems.get(item_id).get("item_qty"));
				hm.put("total", REAL_FORMATTER.format(itemTotal));

				String tempTotal = totalPrice.getText().toString();
				String temp = tempTotal.substring(tempTotal.indexOf(' ') + 1);
				float previousItemTotal = Float.parseFloat(temp);
				totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(previousItemTotal + itemTotal));

				hm.put("item_img_url", individualItem.get(item_id).get("item_img_url"));

				// Rows are added in the cart map's iteration order. Each row's index in itemL
				// becomes the position tag its buttons use later.
				itemL.add(hm);
			} else {
				// With an offer, the regular price is shown struck through and the offer price
				// drives the total. Example: regular 60, offer 45, quantity 2 gives a row total of
				// "90" and adds 90 to the grand total.
				hm.put("item_name", cartItems.get(item_id).get("item_name"));
				hm.put("item_id", item_id);
				hm.put("cat_id", cartItems.get(item_id).get("cat_id"));
				hm.put("item_reg_price", individualItem.get(item_id).get("item_reg_price"));
				hm.put("item_unit", "/ " + cartItems.get(item_id).get("item_unit"));
				hm.put("item_purchase_unit", cartItems.get(item_id).get("item_purchase_unit"));
				hm.put("item_offer_price", individualItem.get(item_id).get("item_offer_price"));
				hm.put("item_qty", cartItems.get(item_id).get("item_qty"));
				float itemPrice = Float.parseFloat(individualItem.get(item_id).get("item_offer_price"));
				Float itemTotal = itemPrice * Float.parseFloat(cartItems.get(item_id).get("item_qty"));
				hm.put("total", REAL_FORMATTER.format(Float.parseFloat(individualItem.get(item_id).get("item_offer_price")) * Float.parseFloat(cartItems.get(item_id).get("item_qty"))));

				String tempTotal = totalPrice.getText().toString();
				String temp = tempTotal.substring(tempTotal.indexOf(' ') + 1);
				float previousItemTotal = Float.parseFloat(temp);
				totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(previousItemTotal + itemTotal));

				hm.put("item_img_url", individualItem.get(item_id).get("item_img_url"));

				itemL.add(hm);
			}

		}

		// Trailing note row; an empty item_id marks it as not being a cart item.
		HashMap<String, String> hm = new HashMap<>();
		// The note row has no price or quantity keys, so the adapter leaves those fields empty for
		// it.
		hm.put("item_name", "Note: This is an order summary and NOT an invoice. Final invoice, showing the split of applicable taxes collected, if any, will be provided at the time of delivery. Please ensure you collect it from the delivery person.");
		hm.put("item_id", "");
		itemL.add(hm);

		ListView theListView = (ListView) findViewById(R.id.mybasket_list);

		// item_qty and item_offer_price are each bound twice: to the quantity and price next to
		// the buttons, and to the "qty × price = total" calculation line. item_id is bound to a
		// hidden TextView that the listeners read back to find the item.
		String[] from = {"item_name", "item_reg_price", "item_unit", "item_purchase_unit", "item_offer_price", "item_qty", "item_id", "item_qty", "item_offer_price", "total", "item_img_url"};
		int[] to = {R.id.mybasket_item_name, R.id.mybasket_item_price, R.id.mybasket_item_unit,  R.id.mybasket_item_purchase_unit, R.id.mybasket_item_offer_price,
				R.id.mybasket_item_qty, R.id.mybasket_item_id,  R.id.mybasket_qty, R.id.mybasket_price, R.id.mybasket_total,R.id.mybasket_image_url};
		// The SimpleAdapter binds the text, and the getView override adds the per-row styling,
		// visibility rules and button listeners on top.
		SimpleAdapter fill = new SimpleAdapter(this, itemL, R.layout.mybasket_listview_item, from, to) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// super.getView has already bound this row's text, so the reads of itemId,
				// imageUrl and itemPrice below return this position's data even when convertView
				// was recycled.
				final View row = super.getView(position, convertView, parent);
				// A fresh holder is filled on every call. The tag set on the row later is not read
				// back anywhere in this method.
				final ViewHolder holder = new ViewHolder();

				Typeface myTypeFaceGeneral = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/OpenSans-Regular.ttf");
				Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

				holder.increase = (Button) row.findViewById(R.id.mybasket_increase);
				holder.increase.setTypeface(myTypeface);
				holder.decrease = (Button) row.findViewById(R.id.mybasket_decrease);
				holder.decrease.setTypeface(myTypeface);
				holder.vegNonVegImg = (ImageView) row.findViewById(R.id.veg_non_veg_img);

				holder.itemImage = (ImageView) row.findViewById(R.id.description_item_image);
				holder.itemName = (TextView) row.findViewById(R.id.mybasket_item_name);
				holder.itemId = (TextView) row.findViewById(R.id.mybasket_item_id);
				holder.itemPrice = (TextView) row.findViewById(R.id.mybasket_item_price);
				holder.itemOfferPrice = (TextView) row.findViewById(R.id.mybasket_item_offer_price);
				holder.itemUnit = (TextView) row.findViewById(R.id.mybasket_item_unit);
				holder.itemQty = (TextView) row.findViewById(R.id.mybasket_item_qty);
				holder.itemPurchaseUnit = (TextView) row.findViewById(R.id.mybasket_item_purchase_unit);

				holder.rsText = (TextView) row.findViewById(R.id.rs_text);
				holder.multiplyText = (TextView) row.findViewById(R.id.mybasket_multiply_text);
				holder.equalToText = (TextView) row.findViewById(R.id.mybasket_equalto_text);
				holder.itemCalQty = (TextView) row.findViewById(R.id.mybasket_qty);
				holder.itemCalPrice = (TextView) row.findViewById(R.id.mybasket_price);
				holder.totalPrice = (TextView) row.findViewById(R.id.mybasket_total);
				holder.imageUrl = (TextView) row.findViewById(R.id.mybasket_image_url);


				// The id TextView stays in the layout but is hidden. It acts as the row's key for
				// catalogue and cart lookups.
				holder.itemId.setVisibility(View.INVISIBLE);

				// Images load only when the sub-vendor's itemImageStatus is "true". An empty URL
				// skips Picasso, and while loading the launcher icon is shown.
				if (itemImageStatus.equals("true")) {

					if (!holder.imageUrl.getText().toString().equals("")) {
						try {
							Picasso.with(context).load(holder.imageUrl.getText().toString()).placeholder(R.mipmap.ic_launcher).into(holder.itemImage);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					holder.itemImage.setVisibility(View.GONE);
				}

				// No-offer rows carry a blank regular price, so it is hidden rather than shown as
				// an empty struck-through field.
				if (holder.itemPrice.getText().toString().equals(""))
					holder.itemPrice.setVisibility(View.INVISIBLE);

				holder.itemName.setTypeface(myTypeFaceGeneral);
				holder.itemPrice.setTypeface(myTypeFaceGeneral);
				holder.itemUnit.setTypeface(myTypeFaceGeneral);
				holder.itemQty.setTypeface(myTypeFaceGeneral);
				holder.itemPurchaseUnit.setTypeface(myTypeFaceGeneral);
				holder.itemOfferPrice.setTypeface(myTypeFaceGeneral);

				holder.rsText.setTypeface(myTypeFaceGeneral);
				holder.multiplyText.setTypeface(myTypeFaceGeneral);
				holder.equalToText.setTypeface(myTypeFaceGeneral);
				holder.itemCalQty.setTypeface(myTypeFaceGeneral);
				holder.itemCalPrice.setTypeface(myTypeFaceGeneral);
				holder.totalPrice.setTypeface(myTypeFaceGeneral);

				// The strike-through flag is OR'd onto the existing paint flags, so the other text
				// flags are kept.
				holder.itemPrice.setPaintFlags(holder.itemPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.itemName.setTextColor(Color.parseColor(textColor));

				// An empty item id marks the note row: everything except the note text is hidden,
				// including both buttons, so its listeners cannot be reached.
				if (holder.itemId.getText().toString().equals("")) {
					holder.increase.setVisibility(View.GONE);
					holder.decrease.setVisibility(View.GONE);
					holder.rsText.setVisibility(View.GONE);
					holder.multiplyText.setVisibility(View.GONE);
					holder.equalToText.setVisibility(View.GONE);
					holder.itemPrice.setVisibility(View.GONE);
					holder.itemUnit.setVisibility(View.GONE);
					holder.itemQty.setVisibility(View.GONE);
					holder.itemPurchaseUnit.setVisibility(View.GONE);
					holder.itemOfferPrice.setVisibility(View.GONE);

					holder.itemCalQty.setVisibility(View.GONE);
					holder.itemCalPrice.setVisibility(View.GONE);
					holder.totalPrice.setVisibility(View.GONE);
					holder.itemImage.setVisibility(View.GONE);
					holder.vegNonVegImg.setVisibility(View.GONE);
				} else {
					// Everything is made visible again explicitly because convertView may be a
					// recycled note row with these views hidden.
					holder.increase.setVisibility(View.VISIBLE);
					holder.decrease.setVisibility(View.VISIBLE);
					holder.rsText.setVisibility(View.VISIBLE);
					holder.multiplyText.setVisibility(View.VISIBLE);
					holder.equalToText.setVisibility(View.VISIBLE);
					holder.itemPrice.setVisibility(View.VISIBLE);
					holder.itemUnit.setVisibility(View.VISIBLE);
					holder.itemQty.setVisibility(View.VISIBLE);
					holder.itemPurchaseUnit.setVisibility(View.VISIBLE);
					holder.itemOfferPrice.setVisibility(View.VISIBLE);

					holder.itemCalQty.setVisibility(View.VISIBLE);
					holder.itemCalPrice.setVisibility(View.VISIBLE);
					holder.totalPrice.setVisibility(View.VISIBLE);
					holder.itemImage.setVisibility(View.VISIBLE);
					// The diet marker is hidden first and then chosen from veg_non_veg_status: "1"
					// veg, "2" non-veg, "3" egg. "0" and any other value leave it hidden.
					holder.vegNonVegImg.setVisibility(View.GONE);
					String vegNonVegStatus = individualItem.get(holder.itemId.getText().toString()).get("veg_non_veg_status");
					if(vegNonVegStatus.equals("0")){
						holder.vegNonVegImg.setVisibility(View.GONE);
					}
					else if(vegNonVegStatus.equals("1")){
						holder.vegNonVegImg.setVisibility(View.VISIBLE);
						holder.vegNonVegImg.setImageResource(R.drawable.veg_icon);
					}
					else if(vegNonVegStatus.equals("2")){
						holder.vegNonVegImg.setVisibility(View.VISIBLE);
						holder.vegNonVegImg.setImageResource(R.drawable.non_veg_icon);
					}
					else if(vegNonVegStatus.equals("3")){
						holder.vegNonVegImg.setVisibility(View.VISIBLE);
						holder.vegNonVegImg.setImageResource(R.drawable.egg_icon);
					}
					else{
						holder.vegNonVegImg.setVisibility(View.GONE);
					}
				}


				row.setTag(holder);


				// The list position is stored on both buttons so the listeners know which itemL
				// entry to replace or remove.
				holder.increase.setTag(position);
				holder.decrease.setTag(position);


				holder.increase.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// This local map shadows the cartItems field. It is replaced by the stored
						// cart whenever the stored JSON is not empty.
						Map<String, Map<String, String>> cartItems = new HashMap<>();

						String step_increment = individualItem.get(holder.itemId.getText().toString()).get("step_increment");
						String min_qty = individualItem.get(holder.itemId.getText().toString()).get("min_qty");
						float available_qty = Float.parseFloat(individualItem.get(holder.itemId.getText().toString()).get("available_item_quantity"));

						// A step of "0" or "" falls back to 1, so a press always moves the
						// quantity.
						if (step_increment.equals("0") || step_increment.equals("")) {
							step_increment = "1";
						}

						float tempCalQty = Float.parseFloat(holder.itemQty.getText().toString());

						// From zero the quantity jumps straight to min_qty; otherwise it grows by
						// one step. Example: quantity 1.5 with step 0.5 becomes 2.
						if (tempCalQty == 0) {
							tempCalQty = Float.parseFloat(min_qty);
						} else {
							tempCalQty = tempCalQty + Float.parseFloat(step_increment);
						}

						if(availableQuantityEnabled.equals("1")) {
							// Worked cap: with 2 available, quantity 2 and step 0.5, the next
							// value 2.5 is over the limit, so nothing changes and the snackbar
							// reports the limit.
							if (tempCalQty <= available_qty) {
								// The offer-price TextView holds the regular price on no-offer
								// rows, so this product is the row total in both layouts.
								float tempCalPrice = tempCalQty * Float.parseFloat(holder.itemOfferPrice.getText().toString());
								DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
								holder.itemQty.setText(REAL_FORMATTER.format(tempCalQty));
								holder.itemCalQty.setText(REAL_FORMATTER.format(tempCalQty));
								holder.totalPrice.setText(REAL_FORMATTER.format(tempCalPrice));

								// This adds to the button's current text. setItemTotal below
								// recomputes the whole total from the stored cart and replaces it.
								String tempTotal = totalPrice.getText().toString();
								String temp = tempTotal.substring(tempTotal.indexOf(' ') + 1);
								float previousItemTotal = Float.parseFloat(temp);
								float currentItemTotal = previousItemTotal + (Float.parseFloat(holder.itemOfferPrice.getText().toString()) * tempCalQty);
								totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(currentItemTotal));

								SharedPreferences itemsAddedToCart = context.getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = itemsAddedToCart.edit();
								Gson gson = new Gson();
								String cartItemsStringCopy = itemsAddedToCart.getString("cartItemsString", "");
								Type CartItemsType1 = new TypeToken<Map<String, Map<String, String>>>() {
								}.getType();
								if (!cartItemsStringCopy.equals("")) {
									cartItems = gson.fromJson(cartItemsStringCopy, CartItemsType1);
								}

								// The entry is rebuilt with the new quantity: category ids come
								// from the stored cart, prices and units from the catalogue.
								Map<String, String> hm = new HashMap<>();
								hm.put("item_name", holder.itemName.getText().toString());
								hm.put("item_id", holder.itemId.getText().toString());
								hm.put("cat_id", cartItems.get(holder.itemId.getText().toString()).get("cat_id"));
								hm.put("unique_cat_id", cartItems.get(holder.itemId.getText().toString()).get("unique_cat_id"));
								hm.put("item_qty", holder.itemQty.getText().toString());
								hm.put("item_offer_price", individualItem.get(holder.itemId.getText().toString()).get("item_offer_price"));
								hm.put("item_reg_price", individualItem.get(holder.itemId.getText().toString()).get("item_reg_price"));
								hm.put("item_unit", individualItem.get(holder.itemId.getText().toString()).get("item_unit"));
								hm.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
								hm.put("total", holder.totalPrice.getText().toString());

								cartItems.put(holder.itemId.getText().toString(), hm);

								// The change is saved before the display row is rebuilt, because
								// the row below reads its values back from this updated map.
								String tempCartItemsString = gson.toJson(cartItems);
								itemsAddedToCart.edit().putString("cartItemsString", tempCartItemsString).apply();
								editor.commit();


								String item_id = holder.itemId.getText().toString();

								HashMap<String, String> hm1 = new HashMap<String, String>();
								// The display row uses the same two layouts as onCreate. A
								// non-empty offer price other than "0" shows the struck regular
								// price; otherwise the regular price fills the offer column.
								if (!cartItems.get(item_id).get("item_offer_price").equals("") && !cartItems.get(item_id).get("item_offer_price").equals("0")) {
									hm1.put("item_name", cartItems.get(item_id).get("item_name"));
									hm1.put("item_id", item_id);
									hm1.put("item_reg_price", cartItems.get(item_id).get("item_reg_price"));
									hm1.put("item_unit", "/ " + cartItems.get(item_id).get("item_unit"));
									hm1.put("item_purchase_unit", cartItems.get(item_id).get("item_purchase_unit"));
									hm1.put("item_offer_price", cartItems.get(item_id).get("item_offer_price"));
									hm1.put("item_qty", cartItems.get(item_id).get("item_qty"));
									hm1.put("total", holder.totalPrice.getText().toString());

								} else {
									hm1.put("item_name", cartItems.get(item_id).get("item_name"));
									hm1.put("item_id", item_id);
									hm1.put("item_reg_price", "");
									hm1.put("item_unit", "/ " + cartItems.get(item_id).get("item_unit"));
									hm1.put("item_purchase_unit", cartItems.get(item_id).get("item_purchase_unit"));
									hm1.put("item_offer_price", cartItems.get(item_id).get("item_reg_price"));
									hm1.put("item_qty", cartItems.get(item_id).get("item_qty"));
									hm1.put("total", holder.totalPrice.getText().toString());
								}
								LandingPage.setItemCount();
								int position = (Integer) v.getTag();

								hm1.put("item_img_url", individualItem.get(item_id).get("item_img_url"));
								// Replacing the entry at the tagged position and calling
								// notifyDataSetChanged re-runs getView, which rebinds the new
								// quantity and totals.
								itemL.set(position, hm1);
								notifyDataSetChanged();

								// The total is recomputed before the loyalty range below, because
								// that range reads the total from the button.
								setItemTotal();
								if (!loyaltyPoints.equals("")) {
									// Only the integer part of the total is used: for "245.75" the
									// dot is at index 3, so currentOrderAmount is 245.
									String str = totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(' ') + 1).substring(0);
									int index = str.indexOf(".");
									int currentOrderAmount = 0;
									if (index != -1) {
										currentOrderAmount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(' ') + 1).substring(0, index));
									} else {
										currentOrderAmount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(' ') + 1));
									}

									ArrayList<Integer> amount = new ArrayList<>();

									// The offered range is 0 up to the smallest of the points
									// balance, maxRedemptionAllowed and the whole-number order
									// amount. Example: 300 points, a maximum of 100 and an amount
									// of 80 give choices 0 to 80.
									if(Integer.parseInt(loyaltyPoints) > Integer.parseInt(maxRedemptionAllowed)) {
										if(Integer.parseInt(maxRedemptionAllowed) > currentOrderAmount) {
											for (int i = 0; i <= currentOrderAmount; i++) {
												amount.add(i);
											}
										}
										else{
											for (int i = 0; i <= Integer.parseInt(maxRedemptionAllowed); i++) {
												amount.add(i);
											}
										}

									}
									else{
										if(Integer.parseInt(loyaltyPoints) > currentOrderAmount) {
											for (int i = 0; i <= currentOrderAmount; i++) {
												amount.add(i);
											}
										}
										else{
											for (int i = 0; i <= Integer.parseInt(loyaltyPoints); i++) {
												amount.add(i);
											}
										}
									}

									// A new adapter puts the spinner back on its first entry, 0,
									// which onItemSelected turns into no redemption. The shopper
									// must choose again after every quantity change.
									ArrayAdapter<Integer> amountAdapter = new ArrayAdapter<Integer>(MyBasket.this, android.R.layout.simple_spinner_item, amount);
									redeemAmount.setAdapter(amountAdapter);
									amountAdapter.notifyDataSetChanged();


									redeemAmount.setOnItemSelectedListener(MyBasket.this);
								}
							}
							else{
								Snackbar.make(findViewById(android.R.id.content), "You have reached max limit available for this item.", Snackbar.LENGTH_LONG).show();
							}
						}
						else {
							// Without the availability flag, the same update runs with no upper
							// limit on the quantity.
							float tempCalPrice = tempCalQty * Float.parseFloat(holder.itemOfferPrice.getText().toString());
							DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
							holder.itemQty.setText(REAL_FORMATTER.format(tempCalQty));
							holder.itemCalQty.setText(REAL_FORMATTER.format(tempCalQty));
							holder.totalPrice.setText(REAL_FORMATTER.format(tempCalPrice));

							String tempTotal = totalPrice.getText().toString();
							String temp = tempTotal.substring(tempTotal.indexOf(' ') + 1);
							float previousItemTotal = Float.parseFloat(temp);
							float currentItemTotal = previousItemTotal + (Float.parseFloat(holder.itemOfferPrice.getText().toString()) * tempCalQty);
							totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(currentItemTotal));

							SharedPreferences itemsAddedToCart = context.getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = itemsAddedToCart.edit();
							Gson gson = new Gson();
							String cartItemsStringCopy = itemsAddedToCart.getString("cartItemsString", "");
							Type CartItemsType1 = new TypeToken<Map<String, Map<String, String>>>() {
							}.getType();
							if (!cartItemsStringCopy.equals("")) {
								cartItems = gson.fromJson(cartItemsStringCopy, CartItemsType1);
							}

							Map<String, String> hm = new HashMap<>();
							hm.put("item_name", holder.itemName.getText().toString());
							hm.put("item_id", holder.itemId.getText().toString());
							hm.put("cat_id", cartItems.get(holder.itemId.getText().toString()).get("cat_id"));
							hm.put("unique_cat_id", cartItems.get(holder.itemId.getText().toString()).get("unique_cat_id"));
							hm.put("item_qty", holder.itemQty.getText().toString());
							hm.put("item_offer_price", individualItem.get(holder.itemId.getText().toString()).get("item_offer_price"));
							hm.put("item_reg_price", individualItem.get(holder.itemId.getText().toString()).get("item_reg_price"));
							hm.put("item_unit", individualItem.get(holder.itemId.getText().toString()).get("item_unit"));
							hm.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
							hm.put("total", holder.totalPrice.getText().toString());

							cartItems.put(holder.itemId.getText().toString(), hm);

							String tempCartItemsString = gson.toJson(cartItems);
							itemsAddedToCart.edit().putString("cartItemsString", tempCartItemsString).apply();
							editor.commit();


							String item_id = holder.itemId.getText().toString();

							HashMap<String, String> hm1 = new HashMap<String, String>();
							if (!cartItems.get(item_id).get("item_offer_price").equals("") && !cartItems.get(item_id).get("item_offer_price").equals("0")) {
								hm1.put("item_name", cartItems.get(item_id).get("item_name"));
								hm1.put("item_id", item_id);
								hm1.put("item_reg_price", cartItems.get(item_id).get("item_reg_price"));
								hm1.put("item_unit", "/ " + cartItems.get(item_id).get("item_unit"));
								hm1.put("item_purchase_unit", cartItems.get(item_id).get("item_purchase_unit"));
								hm1.put("item_offer_price", cartItems.get(item_id).get("item_offer_price"));
								hm1.put("item_qty", cartItems.get(item_id).get("item_qty"));
								hm1.put("total", holder.totalPrice.getText().toString());

							} else {
								hm1.put("item_name", cartItems.get(item_id).get("item_name"));
								hm1.put("item_id", item_id);
								hm1.put("item_reg_price", "");
								hm1.put("item_unit", "/ " + cartItems.get(item_id).get("item_unit"));
								hm1.put("item_purchase_unit", cartItems.get(item_id).get("item_purchase_unit"));
								hm1.put("item_offer_price", cartItems.get(item_id).get("item_reg_price"));
								hm1.put("item_qty", cartItems.get(item_id).get("item_qty"));
								hm1.put("total", holder.totalPrice.getText().toString());
							}
							LandingPage.setItemCount();
							int position = (Integer) v.getTag();

							hm1.put("item_img_url", individualItem.get(item_id).get("item_img_url"));
							itemL.set(position, hm1);
							notifyDataSetChanged();

							setItemTotal();
							if (!loyaltyPoints.equals("")) {
								String str = totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(' ') + 1).substring(0);
								int index = str.indexOf(".");
								int currentOrderAmount = 0;
								if (index != -1) {
									currentOrderAmount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(' ') + 1).substring(0, index));
								} else {
									currentOrderAmount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(' ') + 1));
								}

								ArrayList<Integer> amount = new ArrayList<>();

								if (Integer.parseInt(loyaltyPoints) > Integer.parseInt(maxRedemptionAllowed)) {
									if (Integer.parseInt(maxRedemptionAllowed) > currentOrderAmount) {
										for (int i = 0; i <= currentOrderAmount; i++) {
											amount.add(i);
										}
									} else {
										for (int i = 0; i <= Integer.parseInt(maxRedemptionAllowed); i++) {
											amount.add(i);
										}
									}

								} else {
									if (Integer.parseInt(loyaltyPoints) > currentOrderAmount) {
										for (int i = 0; i <= currentOrderAmount; i++) {
											amount.add(i);
										}
									} else {
										for (int i = 0; i <= Integer.parseInt(loyaltyPoints); i++) {
											amount.add(i);
										}
									}
								}

								ArrayAdapter<Integer> amountAdapter = new ArrayAdapter<Integer>(MyBasket.this, android.R.layout.simple_spinner_item, amount);
								redeemAmount.setAdapter(amountAdapter);
								amountAdapter.notifyDataSetChanged();


								redeemAmount.setOnItemSelectedListener(MyBasket.this);
							}
						}

					}
				});

				// The minus button mirrors the plus button. When the quantity reaches zero, the
				// item is removed from both the stored cart and the list instead.
				holder.decrease.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						Map<String, Map<String, String>> cartItems = new HashMap<>();

						// step_increment gets the same "0" or "" fallback to 1 as the plus button,
						// so a decrease never subtracts zero.
						String step_increment = individualItem.get(holder.itemId.getText().toString()).get("step_increment");
						String min_qty = individualItem.get(holder.itemId.getText().toString()).get("min_qty");

						if (step_increment.equals("0") || step_increment.equals("")) {
							step_increment = "1";
						}

						float tempCalQty = 0;
						tempCalQty = Float.parseFloat(holder.itemQty.getText().toString());

						// At exactly min_qty the quantity drops to 0; otherwise one step is
						// subtracted and any result at or below 0 becomes 0. Example: min 1, step
						// 0.5: 1.5 becomes 1, then 1 becomes 0.
						if (tempCalQty != 0) {
							if (tempCalQty == Float.parseFloat(min_qty)) {
								tempCalQty = tempCalQty - Float.parseFloat(min_qty);
							} else {
								tempCalQty = tempCalQty - Float.parseFloat(step_increment);
							}
							if (tempCalQty < 0 || tempCalQty == 0) {
								tempCalQty = 0;
							}
						}

						float tempCalPrice = tempCalQty * Float.parseFloat(holder.itemOfferPrice.getText().toString());
						// This formatter allows three decimals, unlike the two used elsewhere, so
						// quantities and totals set here can show one more digit.
						DecimalFormat REAL_FORMATTER = new DecimalFormat("0.###");
						holder.itemQty.setText(REAL_FORMATTER.format(tempCalQty));
						holder.itemCalQty.setText(REAL_FORMATTER.format(tempCalQty));
						holder.totalPrice.setText(REAL_FORMATTER.format(tempCalPrice));

						SharedPreferences itemsAddedToCart = context.getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = itemsAddedToCart.edit();
						Gson gson = new Gson();
						String cartItemsStringCopy = itemsAddedToCart.getString("cartItemsString", "");
						Type CartItemsType1 = new TypeToken<Map<String, Map<String, String>>>() {
						}.getType();
						if (!cartItemsStringCopy.equals("")) {
							cartItems = gson.fromJson(cartItemsStringCopy, CartItemsType1);
						}

						// A quantity still above zero updates the stored entry and the row in
						// place. Zero takes the removal branch.
						if (tempCalQty != 0) {

							Map<String, String> hm = new HashMap<>();
							hm.put("item_name", holder.itemName.getText().toString());
							hm.put("item_id", holder.itemId.getText().toString());
							hm.put("cat_id", cartItems.get(holder.itemId.getText().toString()).get("cat_id"));
							hm.put("unique_cat_id", cartItems.get(holder.itemId.getText().toString()).get("unique_cat_id"));
							hm.put("item_qty", holder.itemQty.getText().toString());
							hm.put("item_offer_price", individualItem.get(holder.itemId.getText().toString()).get("item_offer_price"));
							hm.put("item_reg_price", individualItem.get(holder.itemId.getText().toString()).get("item_reg_price"));
							hm.put("item_unit", individualItem.get(holder.itemId.getText().toString()).get("item_unit"));
							hm.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
							hm.put("total", holder.totalPrice.getText().toString());

							cartItems.put(holder.itemId.getText().toString(), hm);

							String tempCartItemsString = gson.toJson(cartItems);
							itemsAddedToCart.edit().putString("cartItemsString", tempCartItemsString).apply();
							editor.commit();


							String item_id = holder.itemId.getText().toString();

							HashMap<String, String> hm1 = new HashMap<String, String>();
							if (!cartItems.get(item_id).get("item_offer_price").equals("") && !cartItems.get(item_id).get("item_offer_price").equals("0")) {
								hm1.put("item_name", cartItems.get(item_id).get("item_name"));
								hm1.put("item_id", item_id);
								hm1.put("item_reg_price", cartItems.get(item_id).get("item_reg_price"));
								hm1.put("item_unit", "/ " + cartItems.get(item_id).get("item_unit"));
								hm1.put("item_purchase_unit", cartItems.get(item_id).get("item_purchase_unit"));
								hm1.put("item_offer_price", cartItems.get(item_id).get("item_offer_price"));
								hm1.put("item_qty", cartItems.get(item_id).get("item_qty"));
								hm1.put("total", holder.totalPrice.getText().toString());

							} else {
								hm1.put("item_name", cartItems.get(item_id).get("item_name"));
								hm1.put("item_id", item_id);
								hm1.put("item_reg_price", "");
								hm1.put("item_unit", "/ " + cartItems.get(item_id).get("item_unit"));
								hm1.put("item_purchase_unit", cartItems.get(item_id).get("item_purchase_unit"));
								hm1.put("item_offer_price", cartItems.get(item_id).get("item_reg_price"));
								hm1.put("item_qty", cartItems.get(item_id).get("item_qty"));
								hm1.put("total", holder.totalPrice.getText().toString());
							}
							int position = (Integer) v.getTag();


							hm1.put("item_img_url", individualItem.get(item_id).get("item_img_url"));
							itemL.set(position, hm1);
							notifyDataSetChanged();

						} else {
							// The item is dropped from the stored cart before the row is removed,
							// so the setItemTotal call after this branch no longer counts it.
							cartItems.remove(holder.itemId.getText().toString());
							String tempCartItemsString = gson.toJson(cartItems);
							itemsAddedToCart.edit().putString("cartItemsString", tempCartItemsString).apply();
							editor.commit();

							int position = (Integer) v.getTag();
							// Removing a row shifts every later row's index down by one.
							// notifyDataSetChanged re-runs getView, which sets fresh position tags
							// on the buttons.
							itemL.remove(position);
							notifyDataSetChanged();

							// Only the note row is left.
							if (itemL.size() == 1) {
								// The key is removed so an empty cart is stored as no cart at all,
								// matching the empty-basket branch in onCreate.
								editor.remove("cartItemsString");
								editor.commit();
								AlertDialog.Builder builder1 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
								builder1.setMessage("Your basket is empty. Please add some items.");
								builder1.setCancelable(false);
								builder1.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
												Intent intent = new Intent(MyBasket.this, LandingPage.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent);
												overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
												finish();
											}
										});
								builder1.show();
							}
						}

						// Both paths, update and removal, end with the item count refresh, the
						// total recompute and the spinner rebuild.
						LandingPage.setItemCount();

						setItemTotal();
						if (!loyaltyPoints.equals("")) {
							String str = totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(' ') + 1).substring(0);
							int index = str.indexOf(".");
							int currentOrderAmount = 0;
							if (index != -1) {
								currentOrderAmount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(' ') + 1).substring(0, index));
							} else {
								currentOrderAmount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(' ') + 1));
							}

							ArrayList<Integer> amount = new ArrayList<>();

							if (Integer.parseInt(loyaltyPoints) > Integer.parseInt(maxRedemptionAllowed)) {
								if (Integer.parseInt(maxRedemptionAllowed) > currentOrderAmount) {
									for (int i = 0; i <= currentOrderAmount; i++) {
										amount.add(i);
									}
								} else {
									for (int i = 0; i <= Integer.parseInt(maxRedemptionAllowed); i++) {
										amount.add(i);
									}
								}

							} else {
								if (Integer.parseInt(loyaltyPoints) > currentOrderAmount) {
									for (int i = 0; i <= currentOrderAmount; i++) {
										amount.add(i);
									}
								} else {
									for (int i = 0; i <= Integer.parseInt(loyaltyPoints); i++) {
										amount.add(i);
									}
								}
							}

							ArrayAdapter<Integer> amountAdapter = new ArrayAdapter<Integer>(MyBasket.this, android.R.layout.simple_spinner_item, amount);
							redeemAmount.setAdapter(amountAdapter);
							amountAdapter.notifyDataSetChanged();


							redeemAmount.setOnItemSelectedListener(MyBasket.this);
						}

					}
				});

				return row;
			}
		};
		theListView.setAdapter(fill);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The chosen entry is an Integer from the spinner's adapter. "0" is stored as "", which
		// checkout treats as no redemption.
		redemtionPoints = parent.getItemAtPosition(position).toString();
		if(redemtionPoints.equals("0"))
			redemtionPoints = "";
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View view) {
		// The total is read back from the button text once. Every branch below parses the part
		// after the first space.
		final String totalPriceText = totalPrice.getText().toString();
		// Below the minimum order, delivery is refused. The shopper may still go on only when
		// pickup points are enabled.
		if (Float.parseFloat(totalPriceText.substring(totalPriceText.indexOf(' ') + 1)) < Float.parseFloat(minOrderAmount)) {

			if(pickupPointsEnable.equals("1")) {
				AlertDialog.Builder builder1 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
				builder1.setMessage("Your order amount is below the minimum amount of Rs " + minOrderAmount + "/- required for delivery. \nIf you wish to pick-up your order yourself, you may proceed. If you need it delivered, please add more items.");
				builder1.setCancelable(false);
				builder1.setPositiveButton(
						"ok, Pick-up",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								if(!redemtionPoints.equals("")){
									// The redeemed points come straight off the total: 180.5 with
									// 50 points gives a subTotal of 130.5, shown in the
									// confirmation dialog.
									final float subTotal = Float.parseFloat(totalPriceText.substring(totalPriceText.indexOf(' ') + 1)) - Float.parseFloat(redemtionPoints);
									AlertDialog.Builder builder1 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
									builder1.setMessage("You have chosen to redeem " + redemtionPoints + " loyalty points. Your order sub-total post this redemption, is Rs. "+ REAL_FORMATTER.format(subTotal));
									builder1.setCancelable(false);
									builder1.setPositiveButton(
											"Proceed",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
													Intent intent = new Intent(MyBasket.this, UserDetails.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
													// UserDetails gets subTotal as a float extra, the
													// points as a string and the delivery charge as a
													// string.
													intent.putExtra("subTotal", subTotal);
													intent.putExtra("points", redemtionPoints);
													intent.putExtra("deliveryCharge", deliveryCharge);
													startActivity(intent);
													overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
													finish();
												}
											});
									builder1.setNegativeButton(
											"Go back",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											});
									builder1.show();
								}
								else {
									// Without a redemption, only the delivery charge extra is
									// passed on.
									Intent intent = new Intent(MyBasket.this, UserDetails.class);
									intent.putExtra("deliveryCharge", deliveryCharge);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
									finish();
								}
							}
						});
				builder1.setNegativeButton(
						"Add more items",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								Intent intent = new Intent(MyBasket.this, LandingPage.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
								finish();
							}
						});
				builder1.show();
			}
			else {
				// With pickup disabled, an order below the minimum cannot proceed, and the
				// snackbar states the minimum amount.
				Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Minimum order amount is " + minOrderAmount + ".", Snackbar.LENGTH_LONG).setAction("hide", snackbarActionClickListner);

				snackbar.setActionTextColor(Color.RED);
				snackbar.show();

				snackbarActionClickListner = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						snackbar.dismiss();
					}
				};
				snackbar.setAction("hide", snackbarActionClickListner);
			}

		} else if (Float.parseFloat(totalPriceText.substring(totalPriceText.indexOf(' ') + 1)) < Float.parseFloat(freeDeliveryAmount)) {
			// From the minimum up to the free-delivery amount, the shopper must accept the
			// delivery charge before going on. The same redemption confirmation follows.
			AlertDialog.Builder builder1 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
			builder1.setCancelable(false);
			builder1.setMessage("Delivery charge of " + deliveryCharge + " will be added to your total if your order is below Rs " + freeDeliveryAmount);
			builder1.setPositiveButton(
					"continue",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							if(!redemtionPoints.equals("")){
								final float subTotal = Float.parseFloat(totalPriceText.substring(totalPriceText.indexOf(' ') + 1)) - Float.parseFloat(redemtionPoints);
								AlertDialog.Builder builder1 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
								builder1.setMessage("You have chosen to redeem " + redemtionPoints + " loyalty points. Your order sub-total post this redemption, is Rs. "+ REAL_FORMATTER.format(subTotal));
								builder1.setCancelable(false);
								builder1.setPositiveButton(
										"Proceed",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
												Intent intent = new Intent(MyBasket.this, UserDetails.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
												intent.putExtra("subTotal", subTotal);
												intent.putExtra("points", redemtionPoints);
												intent.putExtra("deliveryCharge",deliveryCharge);
												startActivity(intent);
												overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
												finish();
											}
										});
								builder1.setNegativeButton(
										"Go back",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
								builder1.show();
							}
							else {
								Intent intent = new Intent(MyBasket.this, UserDetails.class);
								intent.putExtra("deliveryCharge",deliveryCharge);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
								finish();
							}
						}
					});
			builder1.setNegativeButton(
					"Add more Items",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Intent landingPage = new Intent(MyBasket.this, LandingPage.class);
							landingPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(landingPage);
							overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
							finish();
						}
					});
			builder1.show();
		} else {
			// At or above the free-delivery amount, no deliveryCharge extra is passed, only the
			// redemption extras when points were chosen.
			if(!redemtionPoints.equals("")){
				final float subTotal = Float.parseFloat(totalPriceText.substring(totalPriceText.indexOf(' ') + 1)) - Float.parseFloat(redemtionPoints);
				AlertDialog.Builder builder1 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
				builder1.setMessage("You have chosen to redeem " + redemtionPoints + " loyalty points. Your order sub-total post this redemption, is Rs. "+ REAL_FORMATTER.format(subTotal));
				builder1.setCancelable(false);
				builder1.setPositiveButton(
						"Proceed",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								Intent intent = new Intent(MyBasket.this, UserDetails.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("subTotal",subTotal);
								intent.putExtra("points", redemtionPoints);
								startActivity(intent);
								overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
								finish();
							}
						});
				builder1.setNegativeButton(
						"Go back",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder1.show();
			}
			else {
				Intent placeOrder = new Intent(MyBasket.this, UserDetails.class);
				placeOrder.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(placeOrder);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back always goes to LandingPage with the task cleared, so this screen is never left on
		// the back stack.
		Intent intent = new Intent(MyBasket.this, LandingPage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Handling back on key-up as well routes it through the same onBackPressed navigation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MyBasket.this.onBackPressed();
		}
		return false;
	}

	/**
	 * redemtionPoints is "" when nothing is to be redeemed. Only onItemSelected sets it to a
	 * number.
	 */
	String redemtionPoints = "";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added to the menu here, but returning true still lets the menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The numeric cases match menu item ids 1 to 7. R.id.mybasket_placeorder repeats the
		// minimum-order and delivery checks without the loyalty steps.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.mybasket_placeorder:
				if (Float.parseFloat(totalPrice.getText().toString()) < Float.parseFloat(minOrderAmount)) {
					Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Minimum order amount is " + minOrderAmount + ".", Snackbar.LENGTH_LONG).setAction("hide", snackbarActionClickListner);
					snackbar.setActionTextColor(Color.RED);
					snackbar.show();
					snackbarActionClickListner = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							snackbar.dismiss();
						}
					};
					snackbar.setAction("hide", snackbarActionClickListner);
				} else if (Float.parseFloat(totalPrice.getText().toString()) < Float.parseFloat(freeDeliveryAmount)) {

					AlertDialog.Builder builder1 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
					builder1.setCancelable(false);
					builder1.setMessage("Delivery charge of " + deliveryCharge + " will be added to your total if your order is below Rs " + freeDeliveryAmount);
					builder1.setPositiveButton(
							"continue",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									Intent placeOrder = new Intent(MyBasket.this, UserDetails.class);
									placeOrder.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(placeOrder);
									overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
									finish();
								}
							});
					builder1.setNegativeButton(
							"Add more Items",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									Intent landingPage = new Intent(MyBasket.this, LandingPage.class);
									landingPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(landingPage);
									overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
									finish();
								}
							});
					builder1.show();
				} else {
					Intent placeOrder = new Intent(MyBasket.this, UserDetails.class);
					placeOrder.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(placeOrder);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					finish();
				}
				break;

			case 1:
				Intent offers = new Intent(MyBasket.this, Offers.class);
				offers.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				// The history extra tells Offers which page opened it.
				offers.putExtra("history","MyBasketPage");
				startActivity(offers);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				finish();
				break;

			case 2:
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, Properties.SHARE_APP_TEXT);
				startActivity(Intent.createChooser(shareIntent, "Share Via"));
				break;

			case 3:
				AlertDialog.Builder builder4 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
				builder4.setTitle("About Us");
				builder4.setMessage(businessDescription);
				builder4.setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder4.show();
				break;

			case 4:
				AlertDialog.Builder builder5 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
				builder5.setTitle("Contact Us");
				builder5.setMessage(Properties.SHOP_NAME + "\n\n" + vendorEmail + "\n\n" + vendorPhone);
				builder5.setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder5.show();
				break;

			case 5:
				SharedPreferences prefs = getSharedPreferences(Properties.USER_DATA, Context.MODE_PRIVATE);
				// The profile opens only when a name is stored. Otherwise a dialog explains that
				// the profile is created with the first order.
				if (prefs.contains("name")) {
					Intent userProfile = new Intent(MyBasket.this, UserProfile.class);
					userProfile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
					userProfile.putExtra("history","MyBasketPage");
					startActivity(userProfile);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					finish();
				} else {
					AlertDialog.Builder builder3 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
					builder3.setMessage("Hey!!! It seems you don't have a profile yet. Go ahead and fill your basket. Your profile will automatically get created when you place your first order.");
					builder3.setPositiveButton(
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					builder3.show();
				}
				break;

			case 6:

				prefs = getSharedPreferences(Properties.USER_DATA, Context.MODE_PRIVATE);
				// Order history needs a stored email. Without one, the dialog's OK also leaves
				// this screen through onBackPressed.
				if (prefs.contains("email")) {
					Intent userOrderDetails = new Intent(MyBasket.this, UserOrderDetails.class);
					userOrderDetails.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
					userOrderDetails.putExtra("history","LandingPage");
					startActivity(userOrderDetails);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					finish();
				} else {
					AlertDialog.Builder builder2 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
					builder2.setMessage("No orders found.");
					builder2.setPositiveButton(
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									MyBasket.this.onBackPressed();
								}
							});
					builder2.show();
				}
				break;

			case 7:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(MyBasket.this, R.style.AppCompatAlertDialogStyle);
				builder1.setMessage("Are you sure you want to exit?");
				builder1.setCancelable(false);
				builder1.setPositiveButton(
						"ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Exiting finishes only this activity.
								MyBasket.this.finish();
							}
						});
				builder1.setNegativeButton(
						"cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder1.show();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This checks only that the system reports an active network, not that requests will succeed.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}
	
	/**
	 * The holder groups the views of one row: the two buttons, the bound text fields, the image
	 * views and the "qty × price = total" line.
	 */
	private class ViewHolder {
		Button increase;
		Button decrease;
		TextView itemName;
		TextView itemId;
		TextView itemPrice;
		TextView itemUnit;
		TextView itemQty;
		TextView itemOfferPrice;
		TextView itemPurchaseUnit;
		TextView imageUrl;
		ImageView itemImage;
		ImageView vegNonVegImg;

		TextView rsText;
		TextView multiplyText;
		TextView equalToText;
		TextView itemCalQty;
		TextView itemCalPrice;
		TextView totalPrice;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		super.onMenuOpened(featureId, menu);
		return false;
	}

	View.OnClickListener snackbarActionClickListner;

	/**
	 * The red snackbar is used to report failures from the loyalty request.
	 */
	void showSnackBar(String msg) {
		Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
		View sbView = snackBar.getView();
		sbView.setBackgroundColor(Color.parseColor("#ff0000"));
		snackBar.show();
	}

	/**
	 * Both fields start empty: individualItem is replaced in onCreate, and itemL is filled there
	 * with one map per cart item plus the trailing note row.
	 */
	Map<String, Map<String, String>> individualItem = new HashMap<>();
	List<HashMap<String, String>> itemL = new ArrayList<HashMap<String, String>>();

	// Recomputes the grand total from the stored cart.
	void setItemTotal() {
		// The sum starts from "0", which parses as 0 through the same substring-after-space rule,
		// so the total shown is rebuilt from scratch on each call.
		totalPrice.setText("0");
		SharedPreferences itemsAddedToCart = context.getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = itemsAddedToCart.edit();
		Gson gson = new Gson();
		String cartItemsStringCopy = itemsAddedToCart.getString("cartItemsString", "");
		Type CartItemsType1 = new TypeToken<Map<String, Map<String, String>>>() {
		}.getType();
		// An empty stored string leaves the empty map in place, so the loop is skipped and the
		// total stays "0".
		Map<String, Map<String, String>> cartData = new LinkedHashMap<String, Map<String, String>>();
		if (!cartItemsStringCopy.equals(""))
			cartData = gson.fromJson(cartItemsStringCopy, CartItemsType1);

		Iterator<String> it = cartData.keySet().iterator();
		while (it.hasNext()) {
			String itemId = it.next();
			// As in onCreate, an offer price of 0 means the regular price is used. Prices come
			// from the catalogue and quantities from the stored cart.
			if (Float.parseFloat(cartData.get(itemId).get("item_offer_price")) == 0.0f) {
				String tempTotal = totalPrice.getText().toString();
				String temp = tempTotal.substring(tempTotal.indexOf(' ') + 1);
				float previousTotal = Float.parseFloat(temp);

				float itemPrice = Float.parseFloat(individualItem.get(itemId).get("item_reg_price"));
				Float total = itemPrice * Float.parseFloat(cartData.get(itemId).get("item_qty"));

				totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(previousTotal + total));

			} else {
				String tempTotal = totalPrice.getText().toString();
				String temp = tempTotal.substring(tempTotal.indexOf(' ') + 1);
				float previousTotal = Float.parseFloat(temp);

				float itemPrice = Float.parseFloat(individualItem.get(itemId).get("item_offer_price"));
				Float total = itemPrice * Float.parseFloat(cartData.get(itemId).get("item_qty"));

				totalPrice.setText(rupeeIcon.getText() + " " + REAL_FORMATTER.format(previousTotal + total));

			}
		}
	}


	/**
	 * The task fetches the signed-in customer's points balance. A reply with status 0 sets
	 * loyaltyPoints and shows the redemption controls; any other outcome hides them.
	 */
	private class GetCustomersLoyaltyPoints extends AsyncTask<String, Void, Void> {

		/**
		 * The dialog is built with the activity, and it is non-cancelable while the request runs.
		 */
		private ProgressDialog loadingDialog = new ProgressDialog(MyBasket.this);
		private String statusMsg;
		int statusCode = 0;

		@Override
		protected void onPreExecute() {
			loadingDialog.setMessage("Loading...");
			loadingDialog.show();
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Void doInBackground(String... urls) {

			// The app's versionName goes into the request. If the package lookup fails it stays
			// "".
			String appVersion = "";
			try {
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The request body is the JSON text itself, posted to Properties.SERVER_URL even
			// though the Content-Type header says form-encoded.
			String postReceiverUrl = Properties.SERVER_URL;
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("action", "getCustomerLoyaltyPoints");
				jsonObject.put("vendor_id", SubVendors.subVendorId);
				jsonObject.put("customerEmail", customerEmail);
				jsonObject.put("app_version", appVersion);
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

				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(jsonObject.toString());
				wr.flush();
				wr.close();

				InputStream is = connection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				String line;
				StringBuffer result = new StringBuffer();
				// Reply lines are joined with '\r', which JSON parsing treats as whitespace
				// between tokens.
				while ((line = rd.readLine()) != null) {
					result.append(line);
					result.append('\r');
				}
				rd.close();

				// The reply is expected to wrap status_msg, status_code and, on success,
				// customer_loyalty_points inside a "response" object.
				JSONObject jRespone = new JSONObject(result.toString());
				JSONObject jInnerResponse = jRespone.getJSONObject("response");
				statusMsg = jInnerResponse.getString("status_msg");
				statusCode = jInnerResponse.getInt("status_code");


				// Points are stored only when status_code is 0; any other code leaves
				// loyaltyPoints as "".
				if (statusCode == 0) {
					loyaltyPoints = jInnerResponse.getString("customer_loyalty_points");
				}


			} catch (Exception e) {
				// Not 0, so a failed request or a reply without points hides the points instead of
				// parsing an empty loyaltyPoints.
				statusCode = 2;
				statusMsg = getResources().getString(R.string.exception_msg);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed before the result is checked, on both the success and
			// failure paths.
			loadingDialog.dismiss();

			if (statusCode == 0) {


				// Below the redemption threshold, only the balance message is shown, and the
				// spinner stays hidden.
				if (Integer.parseInt(loyaltyPoints) < Integer.parseInt(redemptionThreshold)) {
					redeemMsg.setText("You currently have " + loyaltyPoints + " loyalty points in your account. You can redeem some or all of your loyalty points once you collect more than " + redemptionThreshold + " points.");
					redeemText.setVisibility(View.GONE);
					redeemAmount.setVisibility(View.GONE);
					redeemMsg.setVisibility(View.VISIBLE);
				} else if (Integer.parseInt(loyaltyPoints) > Integer.parseInt(redemptionThreshold)) {
					// Above the threshold, the spinner is filled with the same 0-to-minimum range
					// the row buttons build.
					redeemMsg.setText("You currently have " + loyaltyPoints + " loyalty points in your account. You can redeem some or all of your loyalty points against this order (maximum redemption allowed is " + maxRedemptionAllowed + ").");
					redeemText.setVisibility(View.VISIBLE);
					redeemAmount.setVisibility(View.VISIBLE);
					redeemMsg.setVisibility(View.VISIBLE);

					// The integer part of the current total is taken the same way as in the row
					// listeners: "245.75" gives 245.
					String str = totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(' ') + 1).substring(0);
					int index = str.indexOf(".");
					int currentOrderAmount = 0;
					if (index != -1) {
						currentOrderAmount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(' ') + 1).substring(0, index));
					} else {
						currentOrderAmount = Integer.parseInt(totalPrice.getText().toString().substring(totalPrice.getText().toString().indexOf(' ') + 1));
					}

					ArrayList<Integer> amount = new ArrayList<>();

					// The choices run from 0 to the smallest of the balance, maxRedemptionAllowed
					// and the whole-number order amount. Example: 40 points, a maximum of 100 and
					// an amount of 245 give 0 to 40.
					if(Integer.parseInt(loyaltyPoints) > Integer.parseInt(maxRedemptionAllowed)) {
						if(Integer.parseInt(maxRedemptionAllowed) > currentOrderAmount) {
							for (int i = 0; i <= currentOrderAmount; i++) {
								amount.add(i);
							}
						}
						else{
							for (int i = 0; i <= Integer.parseInt(maxRedemptionAllowed); i++) {
								amount.add(i);
							}
						}

					}
					else{
						if(Integer.parseInt(loyaltyPoints) > currentOrderAmount) {
							for (int i = 0; i <= currentOrderAmount; i++) {
								amount.add(i);
							}
						}
						else{
							for (int i = 0; i <= Integer.parseInt(loyaltyPoints); i++) {
								amount.add(i);
							}
						}
					}

					ArrayAdapter<Integer> amountAdapter = new ArrayAdapter<Integer>(MyBasket.this, android.R.layout.simple_spinner_item, amount);
					redeemAmount.setAdapter(amountAdapter);

					redeemAmount.setOnItemSelectedListener(MyBasket.this);
				}
			}
			else {
				// Any other status hides all three loyalty views and shows the server's message,
				// or the exception text set in the catch block.
				redeemMsg.setVisibility(View.GONE);
				redeemText.setVisibility(View.GONE);
				redeemAmount.setVisibility(View.GONE);
				showSnackBar(statusMsg);
			}
		}
	}

}
