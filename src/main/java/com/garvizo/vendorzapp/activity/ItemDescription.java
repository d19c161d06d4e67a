/*
 * Shows one catalog item's details and lets the user change its cart quantity in place. onCreate
 * reads the item id, return page and history flag from the intent, then loads the vendor colors
 * plus the serialized catalog and cart maps from per-sub-vendor preference files. It fills the
 * views from these, with an optional swipeable image gallery. The plus and minus buttons work out
 * the new quantity from the displayed value, min_qty and step_increment, rewrite this item's entry
 * in the stored cart JSON and ask LandingPage to recount. Back navigation restarts either
 * SearchItems or LandingPage and passes the saved page.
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
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ALL")
public class ItemDescription extends AppCompatActivity implements View.OnClickListener {

    TextView heading, descriptionText, rsText, pcPerunit, itemIdView, itemName, itemPrice, itemOfferPrice, itemUnit, itemPurchaseUnit, itemQty, imageUrl;
    ImageView itemImage, soldOutImg;
    ImageView vegNonVegImg;
    Button increase, decrease;
    String headerColor;
    String textColor;
    /**
     * Non-empty only when the launching intent carried a history extra; onBackPressed uses it to
     * choose SearchItems over LandingPage.
     */
    String intentHistory = "";
    /**
     * Static so that the nested static ImageFragment can reach a Context for Picasso. Each
     * onCreate sets it, so it holds the most recently created instance.
     */
    static Context context;
    String buttonTextColor;
    String itemId;
    /**
     * Cart and catalog maps are keyed by item id, and each value maps a field name to a string, as
     * decoded from JSON by Gson.
     */
    Map<String, Map<String, String>> cartItems;
    Map<String, Map<String, String>> individualItem;
    /**
     * For each item id, a map whose item_images key lists the image URLs shown in the gallery.
     */
    Map<String, Map<String, ArrayList<String>>> allItemImages;
    TabsAdapter mTabsAdapter;
    ViewPager mViewPager;
    String itemImageStatus;
    /**
     * Page index handed back to the previous screen on back; it stays 0 when the intent has no
     * page extra.
     */
    int currentPage = 0;
    String availableQuantity = "";
    /**
     * Flag read from preferences; only the string "1" turns on the sold-out check against
     * availableQuantity.
     */
    String availableQuantityEnabled= "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_description);
        context = this;

        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Same non-blocking connectivity warning as the other screens: the exit button finishes
        // the activity, but the setup below runs either way.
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
        Typeface icon = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        // itemId must be supplied, because every later lookup in individualItem and allItemImages
        // is keyed by it.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("itemId")) {
                itemId = getIntent().getStringExtra("itemId");
            }
        }

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("page")) {
                currentPage = getIntent().getIntExtra("page", 0);
            }
        }

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("history")) {
                intentHistory = getIntent().getStringExtra("history");
            }
        }



        // Vendor settings come from the INITIALIZE file. Colors must be parseable by
        // Color.parseColor, while itemImageStatus and availableQuantityEnabled are compared as
        // plain strings.
        SharedPreferences prefs = getSharedPreferences(SubVendors.subVendorId+ "INITIALIZE", Context.MODE_PRIVATE);
  		/*
  		 * Reading data from Shared preferences
  		 */
        buttonTextColor = prefs.getString("buttonTextColor", "");
        headerColor = prefs.getString("headerColor", "");
        textColor = prefs.getString("textColor", "");
        itemImageStatus = prefs.getString("itemImageStatus", "");
        availableQuantityEnabled = prefs.getString("availableQuantityEnabled", "");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(headerColor));

        }

        Gson gson = new Gson();
        // The catalog file stores every item as one JSON object keyed by item id. The same
        // TypeToken type is reused below to decode the cart.
        prefs = getSharedPreferences(SubVendors.subVendorId + "CAT_ITEMS", Context.MODE_PRIVATE);
        String individualItemString = prefs.getString("individualItemString", "");
        Type type = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        individualItem = gson.fromJson(individualItemString, type);

        // Only the exact string true enables the gallery; otherwise both the pager and its tab
        // strip are hidden.
        if (itemImageStatus.equals("true")) {
            String allItemImagesString = prefs.getString("allItemImagesString", "");
            Type allItemImagesStringType = new TypeToken<Map<String, Map<String, ArrayList<String>>>>() {
            }.getType();
            allItemImages = gson.fromJson(allItemImagesString, allItemImagesStringType);

            ArrayList<String> itemsImages = new ArrayList<>();

      // Copies this item's image URLs into a new list for the adapter; for example, three URLs
      // give three pages.
      for (int i = 0; i < allItemImages.get(itemId).get("item_images").size(); i++) {
                itemsImages.add(allItemImages.get(itemId).get("item_images").get(i));
                 }
                    mViewPager = (ViewPager) findViewById(R.id.viewpager);
                    mTabsAdapter = new TabsAdapter(getSupportFragmentManager(), itemsImages);
                    mViewPager.setAdapter(mTabsAdapter);
                    // The tab strip serves as a dot indicator and is connected to the pager only
                    // when there is more than one image.
                    if(itemsImages.size()>1) {
                        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
                        tabLayout.setTabTextColors(Color.parseColor("#AAAAAA"), Color.parseColor(headerColor));
                        tabLayout.setupWithViewPager(mViewPager);
                    }

        }
        else{

            mViewPager = (ViewPager) findViewById(R.id.viewpager);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
            mViewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }

        heading = (TextView) findViewById(R.id.description_heading);
        descriptionText = (TextView) findViewById(R.id.item_description);
        itemName = (TextView) findViewById(R.id.item_description_item_name);
        itemImage = (ImageView) findViewById(R.id.description_item_image);
        soldOutImg = (ImageView) findViewById(R.id.sold_out_image);

        heading.setTextColor(Color.parseColor(textColor));
        heading.setTypeface(regular);
        descriptionText.setTypeface(regular);
        itemName.setTextColor(Color.parseColor(textColor));
        itemName.setTypeface(regular);
        // The description and the available quantity both come from the catalog entry for itemId.
        descriptionText.setText(individualItem.get(itemId).get("item_description"));
        availableQuantity= individualItem.get(itemId).get("available_item_quantity");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
        increase = (Button) findViewById(R.id.item_description_increase);
        decrease = (Button) findViewById(R.id.item_description_decrease);
        increase.setTypeface(icon);
        decrease.setTypeface(icon);

        increase.setOnClickListener(this);
        decrease.setOnClickListener(this);

        // The cart JSON lives in its own CART_ITEMS file. An empty stored string makes Gson return
        // null, which the quantity display below treats as an empty cart.
        prefs = getSharedPreferences(SubVendors.subVendorId+ "CART_ITEMS", Context.MODE_PRIVATE);
        String cartItemsString = prefs.getString("cartItemsString", "");

        cartItems = gson.fromJson(cartItemsString, type);

        itemPrice = (TextView) findViewById(R.id.item_description_item_price);
        itemOfferPrice = (TextView) findViewById(R.id.item_description_offer_price);
        itemUnit = (TextView) findViewById(R.id.item_description_item_unit);
        itemQty = (TextView) findViewById(R.id.item_description_item_qty);
        itemPurchaseUnit = (TextView) findViewById(R.id.item_description_purchase_unit);
        rsText = (TextView) findViewById(R.id.rs_text);
        pcPerunit = (TextView) findViewById(R.id.item_description_pc_per_unit);

        vegNonVegImg = (ImageView) findViewById(R.id.veg_non_veg_img);

        String vegNonVegStatus = individualItem.get(itemId).get("veg_non_veg_status");
        // veg_non_veg_status selects the badge: 1 is veg, 2 non-veg and 3 egg; 0 or any other
        // value hides it.
        if (vegNonVegStatus.equals("0")) {
            vegNonVegImg.setVisibility(View.GONE);
        } else if (vegNonVegStatus.equals("1")) {
            vegNonVegImg.setVisibility(View.VISIBLE);
            vegNonVegImg.setImageResource(R.drawable.veg_icon);
        } else if (vegNonVegStatus.equals("2")) {
            vegNonVegImg.setVisibility(View.VISIBLE);
            vegNonVegImg.setImageResource(R.drawable.non_veg_icon);
        } else if (vegNonVegStatus.equals("3")) {
            vegNonVegImg.setVisibility(View.VISIBLE);
            vegNonVegImg.setImageResource(R.drawable.egg_icon);
        } else {
            vegNonVegImg.setVisibility(View.GONE);
        }




        itemUnit.setText("/ " + individualItem.get(itemId).get("item_unit"));
        itemName.setText(individualItem.get(itemId).get("item_name"));
        itemPurchaseUnit.setText(individualItem.get(itemId).get("item_purchase_unit"));
        // An offer price counts only if it is non-empty and not "0"; in that case the regular
        // price is struck through and the offer is shown. Otherwise the regular price goes into
        // the offer field. Either way itemOfferPrice holds the unit price that onClick multiplies
        // for totals.
        if (!individualItem.get(itemId).get("item_offer_price").equals("") && !individualItem.get(itemId).get("item_offer_price").equals("0")) {
            itemPrice.setPaintFlags(itemPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            itemPrice.setText(individualItem.get(itemId).get("item_reg_price"));
            itemOfferPrice.setText(individualItem.get(itemId).get("item_offer_price"));

        } else {

            itemOfferPrice.setText(individualItem.get(itemId).get("item_reg_price"));
            itemPrice.setText("");
        }
        // When a cart exists, the quantity is set only for items already in it, and other items
        // keep the layout's text. When there is no cart at all, the quantity is set to 0.
        if (cartItems != null) {
            if (cartItems.containsKey(itemId)) {
                itemQty.setText(cartItems.get(itemId).get("item_qty"));
            }
        } else {
            itemQty.setText("0");

        }


        itemName.setTypeface(regular);
        itemPrice.setTypeface(regular);
        itemUnit.setTypeface(regular);
        itemQty.setTypeface(regular);
        itemPurchaseUnit.setTypeface(regular);
        itemOfferPrice.setTypeface(regular);
        rsText.setTypeface(regular);
        pcPerunit.setTypeface(regular);

        itemName.setTextColor(Color.parseColor(textColor));

        // The sold-out state applies only when the flag is "1" and the item's available quantity
        // is exactly "0". It hides the quantity controls and shows the sold-out image.
        if(availableQuantityEnabled.equals("1")) {

            if (availableQuantity.equals("0")) {
                itemQty.setVisibility(View.GONE);
                itemPurchaseUnit.setVisibility(View.GONE);
                increase.setVisibility(View.GONE);
                decrease.setVisibility(View.GONE);
                soldOutImg.setVisibility(View.VISIBLE);
            } else {
                itemQty.setVisibility(View.VISIBLE);
                itemPurchaseUnit.setVisibility(View.VISIBLE);
                increase.setVisibility(View.VISIBLE);
                decrease.setVisibility(View.VISIBLE);
                soldOutImg.setVisibility(View.GONE);
            }
        }
        else {
            itemQty.setVisibility(View.VISIBLE);
            itemPurchaseUnit.setVisibility(View.VISIBLE);
            increase.setVisibility(View.VISIBLE);
            decrease.setVisibility(View.VISIBLE);
            soldOutImg.setVisibility(View.GONE);

        }



    }

    /**
     * Displays one gallery image, whose URL arrives in the item_image argument set by
     * TabsAdapter.getItem. It loads through Picasso using the activity's static context and shows
     * the bg drawable until loading finishes. Exceptions from the load call are printed, and the
     * view is returned anyway.
     */
    public static class ImageFragment extends Fragment {
        ImageView imageView;
        String itemImgUrl;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            itemImgUrl = this.getArguments().getString("item_image");
            View rootView = inflater.inflate(
                    R.layout.item_description_multiple_iamge_fragment, container, false);
            imageView = (ImageView) rootView.findViewById(R.id.item_image);
            try {
                Picasso.with(context).load(itemImgUrl).placeholder(R.drawable.bg).into(imageView);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return rootView;
        }
    }


    /**
     * Creates a new ImageFragment for each position from the URL list. The URL travels in the
     * fragment arguments, so a fragment the state adapter recreates can still read it.
     */
    private class TabsAdapter extends FragmentStatePagerAdapter {

        ArrayList<String> list;

        public TabsAdapter(FragmentManager fm, ArrayList<String> list) {
            super(fm);
            this.list= list;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle=new Bundle();
            bundle.putString("item_image", list.get(position));

            ImageFragment imageFragment=new ImageFragment();
            imageFragment.setArguments(bundle);

            return imageFragment;
        }




        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every tab gets the same enlarged dot as its title, so the tab strip reads as a row
            // of page dots.
            return Html.fromHtml("<big>.</big>");
        }
    }




    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public void onBackPressed() {
        // A non-empty history extra sends the user back to SearchItems, and otherwise to
        // LandingPage. Both targets receive currentPage and start in a cleared task.
        if (!intentHistory.equals("")) {
            Intent i = new Intent(this, SearchItems.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("page", currentPage);
            startActivity(i);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            finish();
        } else {
            Intent i = new Intent(this, LandingPage.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("page", currentPage);
            startActivity(i);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            finish();
        }
    }


    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ItemDescription.this.onBackPressed();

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

    /**
     * Both buttons share this handler; any view other than the increase button is handled as a
     * decrease.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_description_increase) {

            // This local cart map hides the field and starts empty, so the first item can be added
            // when no cart JSON has been stored yet.
            Map<String, Map<String, String>> cartItems = new HashMap<>();
            String step = individualItem.get(itemId).get("step_increment");
            String minQ = individualItem.get(itemId).get("min_qty");


            // A step of "0" or an empty step falls back to 1, so the quantity still changes.
            if (step.equals("0") || step.equals("")) {
                step = "1";
            }
            float newQTy;
            // The current quantity is read back from the displayed text, so the view carries the
            // quantity from one click to the next.
            float currentQty = Float.parseFloat(itemQty.getText().toString());

                // From zero, the first press jumps straight to min_qty, and later presses add
                // step. Example: with min_qty 2 and step 0.5 the quantity goes 0, 2, 2.5, 3.
                if (currentQty == 0) {
                    itemQty.setVisibility(View.VISIBLE);
                    newQTy = Float.parseFloat(minQ);
                } else {
                    newQTy = currentQty + Float.parseFloat(step);

                }

            // The line total uses the displayed unit price: the offer price when one applies,
            // otherwise the regular price. Example: 2.5 at 40 gives 100, formatted as "100",
            // because 0.## drops trailing zeros and keeps at most two decimals.
            float total = newQTy * (Float.parseFloat(itemOfferPrice.getText().toString()));
            DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
            itemQty.setText(REAL_FORMATTER.format(newQTy));

            SharedPreferences prefs = getSharedPreferences(SubVendors.subVendorId+ "CART_ITEMS", Context.MODE_PRIVATE);

    		/*
    		 * Editing the preferences
    		 */
            SharedPreferences.Editor editor = prefs.edit();

    		/*
    		 * Extracting from Shared preferences
    		 */
            Gson gson = new Gson();

            // The cart is read again from preferences instead of from the field, so it includes
            // changes stored after onCreate ran.
            String cartItemsString = prefs.getString("cartItemsString", "");

            Type type = new TypeToken<Map<String, Map<String, String>>>() {
            }.getType();
            if (!cartItemsString.equals("")) {
                cartItems = gson.fromJson(cartItemsString, type);
            }
            Map<String, String> cartItem = new HashMap<>();
            cartItem.put("item_name", itemName.getText().toString());
            cartItem.put("item_id", itemId);
            cartItem.put("cat_id", individualItem.get(itemId).get("cat_id"));
            // unique_cat_id repeats cat_id only when LandingPage.catPreBookMap maps that category
            // to "1", and is empty otherwise. Putting the literal first makes a missing mapping
            // compare as false.
            cartItem.put("unique_cat_id", "1".equals(LandingPage.catPreBookMap.get(cartItem.get("cat_id"))) ? cartItem.get("cat_id") : "");
            cartItem.put("item_qty", itemQty.getText().toString());
            cartItem.put("item_offer_price", individualItem.get(itemId).get("item_offer_price"));
            cartItem.put("item_reg_price", individualItem.get(itemId).get("item_reg_price"));
            cartItem.put("item_unit", individualItem.get(itemId).get("item_unit"));
            cartItem.put("item_purchase_unit", individualItem.get(itemId).get("item_purchase_unit"));
            cartItem.put("total", REAL_FORMATTER.format(total));
            // put replaces any earlier entry for this item, so the cart holds at most one entry
            // per item id.
            cartItems.put(itemId, cartItem);
            String cartItemsString1 = gson.toJson(cartItems);
            // The whole cart is serialized again and written back as a single JSON string.
            prefs.edit().putString("cartItemsString", cartItemsString1).apply();
            editor.commit();

            // After saving, LandingPage recounts the cart so that its item count reflects this
            // change.
            LandingPage.setItemCount();

        } else {

            Map<String, Map<String, String>> cartItems = new HashMap<>();
            String step = individualItem.get(itemId).get("step_increment");
            String minQ = individualItem.get(itemId).get("min_qty");

            if (step.equals("0") || step.equals("")) {
                step = "1";
            }
            float newQTy = 0;
            float currentQty = Float.parseFloat(itemQty.getText().toString());

            // A decrease does nothing at zero. At exactly min_qty the item drops to zero in one
            // step; otherwise step is subtracted, and any result at or below zero is set to 0.
            // Example: with min_qty 2 and step 0.5 the quantity goes 3, 2.5, 2, 0.
            if (currentQty != 0) {
                if (currentQty == Float.parseFloat(minQ)) {
                    newQTy = currentQty - Float.parseFloat(minQ);
                } else {
                    newQTy = currentQty - Float.parseFloat(step);
                }

                if (newQTy < 0 || newQTy == 0) {
                    newQTy = 0;
                }
            }

            float total = newQTy * (Float.parseFloat(itemOfferPrice.getText().toString()));
            // A decrease formats with up to three decimals, unlike the two used when increasing.
            DecimalFormat REAL_FORMATTER = new DecimalFormat("0.###");
            itemQty.setText(REAL_FORMATTER.format(newQTy));

            SharedPreferences prefs = getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);

    		/*
    		 * Editing the preferences
    		 */
            SharedPreferences.Editor editor = prefs.edit();

    		/*
    		 * Extracting from Shared preferences
    		 */
            Gson gson = new Gson();

            String cartItemsString = prefs.getString("cartItemsString", "");

            Type type = new TypeToken<Map<String, Map<String, String>>>() {
            }.getType();
            if (!cartItemsString.equals("")) {
                cartItems = gson.fromJson(cartItemsString, type);
            }

            // A nonzero quantity rewrites the entry, while zero removes the item from the cart
            // before saving.
            if (newQTy != 0) {
                Map<String, String> cartItem = new HashMap<String, String>();
                cartItem.put("item_name", itemName.getText().toString());
                cartItem.put("item_id", itemId);
                cartItem.put("cat_id", individualItem.get(itemId).get("cat_id"));
                cartItem.put("unique_cat_id", "1".equals(LandingPage.catPreBookMap.get(cartItem.get("cat_id"))) ? cartItem.get("cat_id") : "");
                cartItem.put("item_qty", itemQty.getText().toString());
                cartItem.put("item_offer_price", individualItem.get(itemId).get("item_offer_price"));
                cartItem.put("item_reg_price", individualItem.get(itemId).get("item_reg_price"));
                cartItem.put("item_unit", individualItem.get(itemId).get("item_unit"));
                cartItem.put("item_purchase_unit", individualItem.get(itemId).get("item_purchase_unit"));
                cartItem.put("total", REAL_FORMATTER.format(total));
                cartItems.put(itemId, cartItem);
                String cartItemsString1 = gson.toJson(cartItems);
                prefs.edit().putString("cartItemsString", cartItemsString1).apply();
                editor.commit();
            } else {
                cartItems.remove(itemId);
                String cartItemsString1 = gson.toJson(cartItems);
                prefs.edit().putString("cartItemsString", cartItemsString1).apply();
                editor.commit();
            }
            // LandingPage recounts after both the update and the removal paths.
            LandingPage.setItemCount();

        }


    }
}
