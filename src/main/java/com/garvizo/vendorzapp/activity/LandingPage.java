/*
 * Shows a vendor's catalogue as one swipeable tab per category and lets the user build a basket
 * that is stored as JSON in SharedPreferences. onCreate reads theme colours, delivery rules and
 * the serialized catalogue maps from per-sub-vendor preference files into static fields. It then
 * builds the category lists, filtered by the chosen super category when that feature is on, and
 * hands them to TabsAdapter. Each ItemListView tab prunes the stored basket against the catalogue,
 * turns its category into Data rows and gives them to MyAdapter, whose plus and minus buttons
 * rewrite the basket JSON and call setItemCount to refresh the footer counter. The statics must be
 * filled by onCreate before any fragment, adapter or setItemCount runs, because those read them
 * directly.
 */
package com.garvizo.vendorzapp.activity;

import android.app.Activity;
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
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.common.Properties;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for any view that registers it. onClick treats a view with id hide
 * specially and sends every other view to the basket check. The nested fragment, adapter and row
 * types are static, so they reach the activity's data only through the static fields set in
 * onCreate.
 */
public class LandingPage extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Keyed by category id, then by a column name such as "item_id", "item_name" or
     * "item_offer_price", mapping to a list. Index i in every column of one category describes the
     * same item: for example, item_name.get(3) and item_reg_price.get(3) belong to one row. The
     * columns must therefore have equal lengths.
     */
    public static Map<String, Map<String, ArrayList<String>>> allCatItems;
    static Map<String, Map<String, ArrayList<String>>> vendorItems;
    /**
     * Keyed by item id, then by field name (step_increment, min_qty, available_item_quantity,
     * item_description, prices, units), mapping to a value. The plus and minus handlers and the
     * description taps look items up here by id instead of scanning allCatItems, so every item id
     * shown in a row must have an entry.
     */
    static Map<String, Map<String, String>> individualItem;
    /**
     * Keyed by category id. A value of "1" makes every row of that category show a pieces label
     * such as "6pc / kg". Any other value leaves the label empty, which hides it. Each shown
     * category id needs an entry, because the value is compared with equals.
     */
    static Map<String, String> pcPerUnitEnabled;
    /**
     * offers, catNote and isPreBook run parallel to the tab id list: entry i belongs to tab i.
     * TabsAdapter.getItem reads all three by tab position, so they must be appended in exactly the
     * same order as catIdList.
     */
    ArrayList<String> offers;
    ArrayList<String> catNote;
    ArrayList<String> isPreBook;
    /**
     * Either "grid" or "list". onCreate overwrites it from defaultItemView. ItemListView picks a
     * two-column grid only for "grid" and otherwise stores "list", so an empty preference ends up
     * as "list" before MyAdapter inflates any row layout.
     */
    static String itemView = "list";
    /**
     * When "1", stock limits apply. Shown quantities are clamped to available_item_quantity, rows
     * with zero or less stock show a sold-out image instead of controls, and increase refuses to
     * go past the stock.
     */
    static String availableQuantityEnabled = "";
    /**
     * When "1", the super-category spinner is shown and only categories listed for the selected
     * super category become tabs.
     */
    static String superCategoryEnabled;
    /**
     * Static so that the static setItemCount can update the counter. The text of basketIcon is
     * used as a glyph prefix in front of the count.
     */
    static Button basketIcon, itemCounter, proceedButton;
    /**
     * Holds the dismiss listener for the latest "added to your basket" snackbar. Each new snackbar
     * is first built with the previous listener and then given a fresh one that dismisses that
     * snackbar itself.
     */
    static View.OnClickListener snackbarActionClickListner;
    DrawerLayout drawerLayout;
    AppBarLayout appbar;
    FloatingActionButton actionButton;
    /**
     * The selected super category. It is restored from the SELECTED_SUPER_CAT preferences and
     * falls back to the first entry of the stored list when nothing has been saved yet.
     */
    String superCatId;
    String superCatName;
    View footer;
    TabsAdapter mTabsAdapter;
    /**
     * Maps a super-category id to the list of category ids that belong to it. It is used to decide
     * which stored categories become tabs.
     */
    HashMap<String, List<String>> superCatData;
    Spinner superCatSpinner;
    /**
     * Read from the INITIALIZE preferences. The navigation menu and onBackPressed decide instead
     * on SplashScreen.subVendorExist.
     */
    String subVendorExist = "0";
    /**
     * Stays false until the spinner is touched. This lets onItemSelected ignore the selection
     * event raised by the programmatic setSelection during setup.
     */
    boolean userSelect = false;
    /**
     * Static so that the tab listener and the restore at the end of onCreate share one pager.
     */
    static ViewPager mViewPager;
    RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // super.onCreate must run before setContentView and before any view lookup below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_landing_page);

        // On any crash restart the app from the splash screen
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable)
            {
                Intent intent = new Intent(LandingPage.this, SplashScreen.class);

                // NEW_TASK together with CLEAR_TASK throws away the whole back stack, so the
                // splash screen starts a fresh task. System.exit then ends the crashed process so
                // that no stale static state survives into the restart.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                System.exit(0);
            }
        });

        SharedPreferences preferences;

        // Loaded once here and used for the minimum-order message and the proceed button.
        Typeface regular = Typeface.createFromAsset(getBaseContext().getAssets(),
                "fonts/OpenSans-Regular.ttf");

        // The static context is what setItemCount, MyAdapter and its click handlers use. It must
        // be assigned before setItemCount runs a few lines below, or that call would fail.
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appbar = (AppBarLayout) findViewById(R.id.appbar);
        // Static so the adapter's snackbars, shown from row buttons, can anchor to the activity's
        // coordinator layout.
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);

        footer = findViewById(R.id.footer);

        // Shows a non-cancelable dialog when no active network exists, but onCreate carries on and
        // builds the screen behind it. Only the exit button finishes the activity.
        if (!isNetworkAvailable())
        {
            AlertDialog.Builder exit = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Please check your data connection. Please restart the app.");
            exit.setCancelable(false);
            exit.setPositiveButton("exit", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    finish();
                }
            });

            exit.show();
        }

        // The optional "page" extra picks the tab shown at the end of onCreate. Without extras, or
        // without that key, the first tab is shown. currentPage is static, so it also keeps the
        // value for the item-description intents.
        if (getIntent().getExtras() != null)
        {
            if (getIntent().getExtras().containsKey("page"))
            {
                currentPage = getIntent().getIntExtra("page", 0);
            } else
            {
                currentPage = 0;
            }
        } else
        {
            currentPage = 0;
        }

        // Settings live in a file named after SubVendors.subVendorId plus "INITIALIZE", so each
        // sub vendor has its own set. Every read below defaults to an empty string.
        preferences = getSharedPreferences(SubVendors.subVendorId + "INITIALIZE", Context.MODE_PRIVATE);

        // The colour strings are later passed to Color.parseColor, which throws on an empty or
        // malformed value. The INITIALIZE file must therefore already hold valid colours before
        // this screen opens.
        buttonTextColor = preferences.getString("buttonTextColor", "");
        headerColor = preferences.getString("headerColor", "");
        textColor = preferences.getString("textColor", "");
        itemImageStatus = preferences.getString("itemImageStatus", "");
        vendorEmail = preferences.getString("vendorEmail", "");
        vendorPhone = preferences.getString("vendorPhone", "");
        businessDescription = preferences.getString("businessDescription", "");
        vendorAltPhone = preferences.getString("vendorAltPhone", "");
        vendorShopAddress = preferences.getString("vendorShopAddress", "");
        // Fills LandingPage's own subVendorId field. File names throughout this class use
        // SubVendors.subVendorId instead.
        subVendorId = preferences.getString("subVendorId", "");
        subVendorExist = preferences.getString("subVendorExist", "");
        vegNonVegDisplayEnabled = preferences.getString("vegNonVegDisplayEnabled", "");
        // These three amounts stay strings. The banner logic below compares them as text and
        // parses them with Integer.parseInt, so they must be whole numbers, because parseInt
        // throws on "", decimals or other text.
        minOrderAmount = preferences.getString("minOrderAmount", "");
        deliveryCharge = preferences.getString("deliveryCharge", "");
        freeDeliveryAmount = preferences.getString("freeDeliveryAmount", "");


        // Sets the static itemView before any tab fragment is created, so the fragments see the
        // vendor's default layout.
        itemView = preferences.getString("defaultItemView", "");
        availableQuantityEnabled = preferences.getString("availableQuantityEnabled", "");
        superCategoryEnabled = preferences.getString("superCategoryEnabled", "");

        LinearLayout layout = (LinearLayout) findViewById(R.id.landing_page_bottom_layout);

        // itemCounter and basketIcon must be found before setItemCount, which writes into
        // itemCounter using basketIcon's text.
        itemCounter = (Button) findViewById(R.id.landing_total_text);
        basketIcon = (Button) findViewById(R.id.basket_icon_text);
        proceedButton = (Button) findViewById(R.id.landing_total_price);
        minOrderCard = (CardView) findViewById(R.id.min_order_card);
        superCatCard = (CardView) findViewById(R.id.super_cat_card);
        superCatSpinner = (Spinner) findViewById(R.id.super_cat_dropdown);
        // Shows the current basket size as soon as the footer exists, before any tab has pruned
        // the basket.
        setItemCount();


        Gson gson = new Gson();
        // Reuses the preferences variable for the CAT_ITEMS file. Everything from here through the
        // category loops reads from it, including cat_list_size, the cat_*_i keys and both
        // super-category strings.
        preferences = getSharedPreferences(SubVendors.subVendorId + "CAT_ITEMS", Context.MODE_PRIVATE);
        String allCatItemsString = preferences.getString("allCatItemsString", "");
        String individualItemString = preferences.getString("individualItemString", "");
        // Each TypeToken anonymous subclass keeps the full generic type, so Gson builds nested
        // maps and lists instead of raw structures.
        Type allCatItemType = new TypeToken<Map<String, Map<String, ArrayList<String>>>>()
        {

        }.getType();
        Type individualItemType = new TypeToken<Map<String, Map<String, String>>>()
        {

        }.getType();

        // Gson.fromJson returns null for an empty string. If the keys are missing, allCatItems and
        // individualItem stay null, and the fragments that index them fail.
        allCatItems = gson.fromJson(allCatItemsString, allCatItemType);
        individualItem = gson.fromJson(individualItemString, individualItemType);

        String pcPerUnitEnabledString = preferences.getString("pcPerUnitEnabledString", "");
        Type pcPerUnitEnabledType = new TypeToken<Map<String, String>>()
        {
        }.getType();
        pcPerUnitEnabled = gson.fromJson(pcPerUnitEnabledString, pcPerUnitEnabledType);

        // The number of stored categories. Category i is spread over the keys cat_name_i,
        // cat_id_i, offers_i, cat_note_i and pre_book_i for i from 0 to size minus one.
        int size = preferences.getInt("cat_list_size", 0);
        final ArrayList<String> catNameList = new ArrayList<>();
        final ArrayList<String> catIdList = new ArrayList<>();
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The tab indicator takes the button text colour and the tab strip takes the header
        // colour.
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(buttonTextColor));
        tabLayout.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        offers = new ArrayList<>();
        catNote = new ArrayList<>();
        isPreBook = new ArrayList<>();

        // Picks the category source. With super categories on, only categories listed for the
        // selected super category become tabs. Otherwise every stored category does.
        if (superCategoryEnabled.equals("1"))
        {
            superCatCard.setVisibility(View.VISIBLE);
            //Super cat data
            SharedPreferences pref = getSharedPreferences(SubVendors.subVendorId + Properties.SELECTED_SUPER_CAT, Context.MODE_PRIVATE);
            // Empty when the user has never chosen a super category, which triggers the fallback
            // to the first entry below.
            superCatId = pref.getString("super_cat_id", "");
            superCatName = pref.getString("super_cat_name", "");

            // Both strings come from the CAT_ITEMS file (preferences), not from the selection file
            // (pref) opened just above.
            String superCatDataString = preferences.getString("superCatDataString", "");
            String superCatListString = preferences.getString("superCatListString", "");

            //get the super cat Id list
            final List<HashMap<String, String>> superCatList = gson.fromJson(superCatListString, new TypeToken<List<HashMap<String, String>>>()
            {
            }.getType());

            //convert it to string list to set adapter for spinner
            List<String> name = new ArrayList<>();
            ArrayList<String> superCatIdList = new ArrayList<>();
            // Builds spinner labels and ids in the same order, so a spinner position equals an
            // index into superCatList.
            for (int i = 0; i < superCatList.size(); i++)
            {
                name.add(superCatList.get(i).get("super_cat_name"));
                superCatIdList.add(superCatList.get(i).get("super_cat_id"));
            }

            // On first use nothing is saved, so the first super category is taken. This needs
            // superCatList to hold at least one entry.
            if (superCatId.equals(""))
            {
                superCatId = superCatList.get(0).get("super_cat_id");
                superCatName = superCatList.get(0).get("super_cat_name");
            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.spinner_item, name);

            superCatSpinner.setAdapter(adapter);
            // Selection is by name, so if two super categories share a name the first one found is
            // selected.
            superCatSpinner.setSelection(adapter.getPosition(superCatName), true);

            final SharedPreferences finalPreferences = preferences;
            // Only react to selections made by the user, not to the initial selection
            superCatSpinner.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Returns false so the spinner still handles the touch and opens its dropdown.
                    // The touch only arms the flag.
                    userSelect = true;
                    return false;
                }
            });
            superCatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // The selection callback also fires for the programmatic selection made during
                    // setup. The flag keeps that first event from saving the choice and restarting
                    // the activity.
                    if (userSelect)
                    {
                        // The position maps straight into superCatList because the adapter labels
                        // were built from it in order.
                        String selectedSuperCatId = superCatList.get(position).get("super_cat_id");
                        String selectedSuperCatName = superCatList.get(position).get("super_cat_name");

                        // Collects the categories of the newly chosen super category into the same
                        // lists, using the same nested match as the setup loop further down.
                        for (int i = 0; i < size; i++)
                        {
                            String catId = finalPreferences.getString("cat_id_" + i, "");
                            for (int j = 0; j < superCatData.get(selectedSuperCatId).size(); j++)
                            {
                                if (catId.equals(superCatData.get(selectedSuperCatId).get(j)))
                                {
                                    catNameList.add(finalPreferences.getString("cat_name_" + i, ""));
                                    catIdList.add(catId);
                                    offers.add(finalPreferences.getString("offers_" + i, ""));
                                    catNote.add(finalPreferences.getString("cat_note_" + i, ""));
                                    isPreBook.add(finalPreferences.getString("pre_book_" + i, ""));
                                    catPreBookMap.put(finalPreferences.getString("cat_id_" + i, ""), finalPreferences.getString("pre_book_" + i, ""));
                                }
                            }
                        }

                        // Saves the choice so that the restarted activity reads it back as
                        // superCatId and superCatName.
                        SharedPreferences preferences = getSharedPreferences(SubVendors.subVendorId + Properties.SELECTED_SUPER_CAT, Context.MODE_PRIVATE);
                        final SharedPreferences.Editor edit = preferences.edit();
                        edit.putString("super_cat_id", selectedSuperCatId);
                        edit.putString("super_cat_name", selectedSuperCatName);
                        edit.commit();

                        // Restarts LandingPage so the tabs are rebuilt from the saved super
                        // category. CLEAR_TASK together with finish removes the current instance.
                        Intent intent = new Intent(LandingPage.this, LandingPage.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

            // Parsed after the listener is registered. The listener reads the field only when the
            // user picks, which can happen only after onCreate returns.
            superCatData = gson.fromJson(superCatDataString, new TypeToken<HashMap<String, List<String>>>()
            {
            }.getType());
            // Keeps the stored order of categories. For example, if super category "S1" lists
            // ["c5", "c2"] and the stored ids are c1 to c5, the tabs become c2 then c5, because
            // the outer loop walks the stored order. superCatData must have an entry for
            // superCatId.
            for (int i = 0; i < size; i++)
            {
                String catId = preferences.getString("cat_id_" + i, "");
                for (int j = 0; j < superCatData.get(superCatId).size(); j++)
                {
                    if (catId.equals(superCatData.get(superCatId).get(j)))
                    {
                        catNameList.add(preferences.getString("cat_name_" + i, ""));
                        catIdList.add(catId);
                        offers.add(preferences.getString("offers_" + i, ""));
                        catNote.add(preferences.getString("cat_note_" + i, ""));
                        isPreBook.add(preferences.getString("pre_book_" + i, ""));
                        // catPreBookMap is static and keyed by category id, so a later put for the
                        // same id overwrites the earlier one. Entries from earlier instances
                        // remain in the map.
                        catPreBookMap.put(preferences.getString("cat_id_" + i, ""), preferences.getString("pre_book_" + i, ""));
                    }
                }
            }
        } else
        {
            superCatCard.setVisibility(View.GONE);
            // Without super categories, every stored category becomes a tab in stored order.
            for (int i = 0; i < size; i++)
            {
                catNameList.add(preferences.getString("cat_name_" + i, ""));
                catIdList.add(preferences.getString("cat_id_" + i, ""));
                offers.add(preferences.getString("offers_" + i, ""));
                catNote.add(preferences.getString("cat_note_" + i, ""));
                isPreBook.add(preferences.getString("pre_book_" + i, ""));
                catPreBookMap.put(preferences.getString("cat_id_" + i, ""), preferences.getString("pre_book_" + i, ""));
            }
        }

        // The adapter keeps references to the id and name lists. The offers, notes and pre-book
        // flags are read through the activity fields by tab index.
        mTabsAdapter = new TabsAdapter(getSupportFragmentManager(), catIdList, catNameList);
        mViewPager.setAdapter(mTabsAdapter);

        if (superCategoryEnabled.equals("1"))
        {
            // The spinner label takes the header colour only when the super-category card is
            // visible.
            TextView superCatNameTextView = (TextView) findViewById(R.id.spinner_textview);
            superCatNameTextView.setTextColor(Color.parseColor(headerColor));
        }


        // The status bar colour can be set only from Lollipop on. On older versions only the
        // card's own background method is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(headerColor));
            minOrderCard.setBackgroundColor(Color.parseColor(headerColor));
        } else
        {
            minOrderCard.setCardBackgroundColor(Color.parseColor(headerColor));
        }

        minOrderMsg = (TextView) findViewById(R.id.landing_page_min_order_amt);
        minOrderMsg.setTypeface(regular);

        // Chooses the delivery banner. Min 0 and free 0 gives the all-free text. Min 0 and free
        // 500 gives the nominal-charge text for orders below 500. Min 200 and free 200 gives
        // "above 200 for free". Min 200 and free 500 gives the charge text for orders above 200.
        // Min 500 and free 200 falls to the last branch and hides the card.
        if (minOrderAmount.equals("0") && freeDeliveryAmount.equals("0"))
        {
            minOrderMsg.setText("We deliver all orders for free regardless of the order amount");
        } else if (minOrderAmount.equals("0") && Integer.parseInt(freeDeliveryAmount) > Integer.parseInt(minOrderAmount))
        {
            minOrderMsg.setText("We deliver orders below " + freeDeliveryAmount + " for a nominal delivery charge of Rs. " + deliveryCharge + ". " +
                    "Orders above " + freeDeliveryAmount + " are delivered for free");
        } else if (freeDeliveryAmount.equals(minOrderAmount))
        {
            minOrderMsg.setText("We deliver all orders above " + freeDeliveryAmount + " for free");
        } else if (Integer.parseInt(minOrderAmount) > 0 && Integer.parseInt(freeDeliveryAmount) > Integer.parseInt(minOrderAmount))
        {
            minOrderMsg.setText("We deliver orders above " + minOrderAmount + " for a nominal delivery charge of Rs. " + deliveryCharge + ". " +
                    "Orders above " + freeDeliveryAmount + " are delivered for free");
        } else
        {
            minOrderCard.setVisibility(View.GONE);
        }

        // The footer and bottom bar share the header colour so that the counter and proceed
        // buttons blend in.
        footer.setBackgroundColor(Color.parseColor(headerColor));
        // The up indicator is replaced by a menu icon. Tapping it reaches the android.R.id.home
        // case in onOptionsItemSelected, which toggles the drawer.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation);

        // The Home entry leads to SubVendors, so it is hidden when the app has no sub vendors.
        if (SplashScreen.subVendorExist.equals("0"))
        {
            navigationView.getMenu().findItem(R.id.home).setVisible(false);
        }

        // Most destinations start their activity with NEW_TASK and CLEAR_TASK and finish this one,
        // so Back there does not return here. Several pass "history" = "LandingPage" to the
        // target.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem)
            {
                switch (menuItem.getItemId())
                {
                    case R.id.home:
                    {
                        Intent home = new Intent(LandingPage.this, SubVendors.class);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(home);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                        drawerLayout.closeDrawers();
                        break;
                    }
                    case R.id.about_this_app:
                    {
                        Intent aboutApp = new Intent(LandingPage.this, AboutApp.class);
                        aboutApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(aboutApp);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                        break;
                    }
                    case R.id.offers:
                    {
                        Intent intent = new Intent(LandingPage.this, Offers.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("history", "LandingPage");
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                        break;
                    }
                    // Sharing only opens a chooser for the text in SHARE_APP_TEXT. This activity
                    // stays open and the drawer closes.
                    case R.id.spread_the_word:
                    {
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Properties.SHARE_APP_TEXT);
                        startActivity(Intent.createChooser(shareIntent, "Share Via"));
                        drawerLayout.closeDrawers();
                        break;
                    }
                    case R.id.about_us:
                    {
                        Intent aboutUs = new Intent(LandingPage.this, AboutUs.class);
                        aboutUs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        aboutUs.putExtra("history", "LandingPage");
                        startActivity(aboutUs);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                        drawerLayout.closeDrawers();
                        break;
                    }
                    case R.id.contact_us:
                    {
                        Intent contactUs = new Intent(LandingPage.this, ContactUS.class);
                        contactUs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        contactUs.putExtra("history", "LandingPage");
                        startActivity(contactUs);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                        drawerLayout.closeDrawers();

                        break;
                    }
                    case R.id.my_profile:
                    {

                        // A profile is assumed to exist only when USER_DATA holds a "name" key.
                        // Otherwise a dialog explains and the drawer closes.
                        SharedPreferences preferences = getSharedPreferences(Properties.USER_DATA, Context.MODE_PRIVATE);
                        if (!preferences.contains("name"))
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LandingPage.this, R.style.AppCompatAlertDialogStyle);
                            builder.setMessage("Hey!!! It seems you don't have a profile yet. " +
                                    "Go ahead and fill your basket. Your profile will automatically get created " +
                                    "when you place your first order.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // User clicked OK button
                                    dialog.cancel();
                                }
                            });

                            builder.show();
                            drawerLayout.closeDrawers();
                        } else
                        {
                            Intent intent = new Intent(LandingPage.this, UserProfile.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("history", "LandingPage");
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        }
                        break;
                    }
                    case R.id.my_orders:
                    {

                        // Orders are opened only when USER_DATA holds an "email" key. Otherwise
                        // the user is told that there are no orders.
                        SharedPreferences preferences = getSharedPreferences(Properties.USER_DATA, Context.MODE_PRIVATE);

                        if (!preferences.contains("email"))
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LandingPage.this, R.style.AppCompatAlertDialogStyle);
                            builder.setMessage("No orders found.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // User clicked OK button
                                    dialog.cancel();
                                }
                            });

                            builder.show();
                            drawerLayout.closeDrawers();
                        } else
                        {
                            Intent intent = new Intent(LandingPage.this, UserOrderDetails.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("history", "LandingPage");
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                            drawerLayout.closeDrawers();
                        }
                        break;
                    }
                    case R.id.exit:
                    {
                        // Exit asks for confirmation and then finishes only this activity.
                        AlertDialog.Builder exit = new AlertDialog.Builder(LandingPage.this, R.style.AppCompatAlertDialogStyle);
                        exit.setMessage("Are you sure you want to exit?");
                        exit.setCancelable(false);
                        exit.setPositiveButton("ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                                finish();
                            }
                        });
                        exit.setNegativeButton("cancel", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });

                        exit.show();
                        drawerLayout.closeDrawers();
                        break;
                    }
                }
                // Returning true marks the tapped item as the selected one.
                return true;
            }
        });


        // Creates one tab per adapter page, using getPageTitle as the label.
        tabLayout.setupWithViewPager(mViewPager);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Records the tab in the static currentPage, which the row taps pass on as the
                // "page" extra, and moves the pager to it.
                currentPage = tab.getPosition();
                mViewPager.setCurrentItem(currentPage);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });

        // The counter and proceed buttons share the header colour, with text in the button text
        // colour.
        itemCounter.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        itemCounter.setTextColor(Color.parseColor(buttonTextColor));
        itemCounter.setGravity(Gravity.CENTER);
        proceedButton.setBackground(new ColorDrawable(Color.parseColor(headerColor)));
        proceedButton.setTextColor(Color.parseColor(buttonTextColor));
        proceedButton.setGravity(Gravity.CENTER);
        proceedButton.setTypeface(regular);

        // Recolours the whole title by spanning from 0 to its length with the button text colour.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor(buttonTextColor)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
        getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));
        getSupportActionBar().setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor(headerColor)));

        layout.setBackgroundColor(Color.parseColor(headerColor));
        // Restores the requested tab after the adapter is attached, because setting it earlier
        // would have no pages to select.
        mViewPager.setCurrentItem(currentPage);
    }

    @Override
    public void onClick(View view)
    {

        // A view with id hide dismisses the minimum-order card. Any other view registered with
        // this listener goes through the basket check.
        int id = view.getId();

        if (id == R.id.hide)
        {
            minOrderCard.setVisibility(View.GONE);
        } else
        {
            try
            {
              /*check if the user input cart items*/
                Gson gson = new Gson();
                SharedPreferences preferences = LandingPage.this.getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
                String data = preferences.getString("cartItemsString", "");
                Type type = new TypeToken<Map<String, Map<String, String>>>()
                {
                }.getType();
                // An empty or missing basket string makes Gson return null, so size() throws. The
                // catch below then shows the same empty-basket message, which covers both "" and a
                // missing key.
                Map<String, Map<String, String>> cartOldItems = gson.fromJson(data, type);
                if (cartOldItems.size() == 0)
                {
                    showSnackBar("Your basket is empty. Please add some items.");
                } else
                {
                    // A non-empty basket opens MyBasket and finishes this screen.
                    Intent intent = new Intent(LandingPage.this, MyBasket.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();
                }
            } catch (Exception e)
            {
                showSnackBar("Your basket is empty. Please add some items.");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {


        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // The home button toggles the start drawer open or closed.
                if (drawerLayout.isDrawerOpen(Gravity.START))
                {
                    drawerLayout.closeDrawers();
                } else
                {
                    drawerLayout.openDrawer(Gravity.START);
                }
                break;
            }
            case R.id.menu_item_search:
            {
                // Search replaces this screen with SearchItems in a cleared task.
                Intent search = new Intent(this, SearchItems.class);
                search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(search);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
                break;
            }
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer. With sub vendors it returns to SubVendors, and without
        // them it asks to exit.
        if (drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawers();
        } else if (SplashScreen.subVendorExist.equals("1"))
        {


            try
            {
              /*check if the user input cart items*/
                Gson gson = new Gson();
                // The basket file belongs to the current sub vendor, so leaving for SubVendors
                // offers to clear it.
                SharedPreferences preferences = LandingPage.this.getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
                final SharedPreferences.Editor edit = preferences.edit();
                String data = preferences.getString("cartItemsString", "");
                Type type = new TypeToken<Map<String, Map<String, String>>>()
                {
                }.getType();
                // If the basket string is empty or missing, Gson returns null and size() throws.
                // The catch then navigates without any dialog.
                Map<String, Map<String, String>> cartOldItems = gson.fromJson(data, type);
                if (cartOldItems.size() != 0)
                {

                    AlertDialog.Builder exit = new AlertDialog.Builder(LandingPage.this, R.style.AppCompatAlertDialogStyle);
                    exit.setMessage("Going back Will clear your basket. Are you sure you want to go back?");
                    exit.setCancelable(false);
                    exit.setPositiveButton("ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            // Confirming removes only the cartItemsString key and then leaves for
                            // SubVendors.
                            edit.remove("cartItemsString");
                            edit.commit();

                            Intent intent = new Intent(LandingPage.this, SubVendors.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        }
                    });
                    exit.setNegativeButton("cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });

                    exit.show();

                } else
                {
                    Intent intent = new Intent(LandingPage.this, SubVendors.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    finish();
                }
            } catch (Exception e)
            {
                Intent intent = new Intent(LandingPage.this, SubVendors.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
            }
        } else
        {

            // Without sub vendors there is nothing to go back to, so Back asks whether to close
            // the app.
            AlertDialog.Builder exit = new AlertDialog.Builder(LandingPage.this, R.style.AppCompatAlertDialogStyle);
            exit.setMessage("Are you sure you want to exit?");
            exit.setCancelable(false);
            exit.setPositiveButton("ok", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    finish();
                }
            });
            exit.setNegativeButton("cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            exit.show();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Routes the back key's release to onBackPressed and reports the event as not consumed by
        // returning false.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBackPressed();
        }
        return false;
    }

    private boolean isNetworkAvailable()
    {
        // Returns true whenever the system reports an active network. A null NetworkInfo means
        // that there is none.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * FragmentStatePagerAdapter creates pages on demand and may destroy off-screen ones. getItem
     * therefore builds a new ItemListView with arguments each time a page is needed.
     */
    private class TabsAdapter extends FragmentStatePagerAdapter
    {
        ArrayList<String> list;
        ArrayList<String> catName;

        public TabsAdapter(FragmentManager fm, ArrayList<String> list, ArrayList<String> catName)
        {
            super(fm);


            this.list = list;
            this.catName = catName;
        }

        @Override
        public Fragment getItem(int index)
        {
            // Uses one tab index across four lists. This relies on offers, catNote and isPreBook
            // having been appended in step with the id list.
            Bundle bundle = new Bundle();
            bundle.putString("cat_id", list.get(index));
            bundle.putString("offerText", offers.get(index));
            bundle.putString("catNote", catNote.get(index));
            bundle.putString("pre_book", isPreBook.get(index));
            ItemListView itemListView = new ItemListView();
            itemListView.setArguments(bundle);
            return itemListView;
        }

        @Override
        public int getCount()
        {
            // The page count follows the id list, so every other list must be at least this long.
            return list.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return catName.get(position);
        }

    }


    /**
     * A static fragment configured only through arguments, so the framework can recreate it.
     * Everything else comes from the activity's statics.
     */
    public static class ItemListView extends Fragment
    {
        String catId;
        String offerText;
        String catNote;
        String preBook;
        CardView offerCard, catNoteCard;
        RecyclerView mRecyclerView;
        RecyclerView.Adapter mAdapter;
        RecyclerView.LayoutManager mLayoutManager;
        ImageButton gridListToggle;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // getArguments must be non-null. TabsAdapter.getItem always sets the four keys read
            // here.
            catId = getArguments().getString("cat_id");
            offerText = getArguments().getString("offerText");
            catNote = getArguments().getString("catNote");
            preBook = getArguments().getString("pre_book");

            View root = inflater.inflate(R.layout.landing_page_fragment, container, false);
            ArrayList<Map<String, String>> list = new ArrayList<>();
            TextView offerHead = (TextView) root.findViewById(R.id.offer_heading);
            TextView note = (TextView) root.findViewById(R.id.cat_note);
            offerCard = (CardView) root.findViewById(R.id.offer_card);
            catNoteCard = (CardView) root.findViewById(R.id.cat_note_card);
            gridListToggle = (ImageButton) root.findViewById(R.id.grid_list_toggle);
            gridListToggle.setVisibility(View.GONE);
            offerHead.setText(offerText);
            note.setText(catNote);
            // Empty offer or note strings, which is also the default for a missing preference,
            // hide their cards.
            if (offerText.equals(""))
            {
                offerCard.setVisibility(View.GONE);
            }
            if (catNote.equals(""))
            {
                catNoteCard.setVisibility(View.GONE);
            }

            // Before showing rows, the stored basket is pruned. An entry survives only if its item
            // id is still in some category and, with stock limits on, its clamped quantity is not
            // 0. For example, qty 5 with stock 3 is kept, qty 2 with stock 0 is dropped, and an id
            // no longer in the catalogue is dropped.
            Gson gson = new Gson();
            SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
            String cartItemsString = prefs.getString("cartItemsString", "");
            Type type = new TypeToken<Map<String, Map<String, String>>>()
            {
            }.getType();
            Map<String, Map<String, String>> cartOldItems = gson.fromJson(cartItemsString, type);
            Map<String, Map<String, String>> tempCartOldItems = new HashMap<>();

            // Drop cart entries whose items no longer exist or are out of stock
            if (cartOldItems != null)
            {
                for (String itemId : cartOldItems.keySet())
                {
                    // Reset for every basket entry. itemQty carries over between categories of the
                    // same entry, and cartItemExists is set only when stock limits are off.
                    boolean cartItemExists = false;
                    String itemQty = "0";
                    for (String categoryId : allCatItems.keySet())
                    {
                        for (String itemIdInAllCat : allCatItems.get(categoryId).get("item_id"))
                        {
                            if (itemIdInAllCat.equals(itemId))
                            {
                                if (availableQuantityEnabled.equals("1"))
                                {
                                    if (Float.parseFloat(cartOldItems.get(itemId).get("item_qty")) >
                                            Float.parseFloat(individualItem.get(itemId).get("available_item_quantity")))
                                    {
                                        // Clamps to stock only for the keep-or-drop decision. A
                                        // kept entry is written back with its original quantity.
                                        itemQty = individualItem.get(itemId).get("available_item_quantity");
                                    } else
                                    {
                                        itemQty = cartOldItems.get(itemId).get("item_qty");
                                    }
                                } else
                                {
                                    cartItemExists = true;
                                }

                                // Leaves the inner id loop once the item is found. The check below
                                // then decides whether to keep it and stop scanning categories.
                                break;
                            }
                        }
                        if (cartItemExists || Float.parseFloat(itemQty) != 0)
                        {
                            tempCartOldItems.put(itemId, cartOldItems.get(itemId));
                            break;
                        }

                    }
                }
                // The pruned map replaces the stored basket even when nothing was removed. apply
                // writes it asynchronously.
                cartOldItems = tempCartOldItems;
                String cartOldItemsString = gson.toJson(cartOldItems);
                prefs.edit().putString("cartItemsString", cartOldItemsString).apply();
            }

            // Refreshes the footer count, because pruning may have removed entries.
            setItemCount();

            // The row count comes from the item_name column. The other columns are indexed with
            // the same i.
            int size = allCatItems.get(catId).get("item_name").size();

            List<Data> data = new ArrayList<>();

            // Declared outside the loop. When the basket is null every row keeps "0", and
            // otherwise it is reset per row.
            String itemQty = "0";
            for (int i = 0; i < size; i++)
            {
                Map<String, String> map = new HashMap<>();

                // The shown quantity is the basket quantity, clamped to stock when limits are on.
                // For example, basket 5 with stock 3 shows 3 while the stored value stays 5.
                if (cartOldItems != null)
                {
                    if (cartOldItems.get(allCatItems.get(catId).get("item_id").get(i)) != null)
                    {
                        if (availableQuantityEnabled.equals("1"))
                        {
                            if (Float.parseFloat(cartOldItems.get(allCatItems.get(catId).get("item_id").get(i)).get("item_qty")) >
                                    Float.parseFloat(individualItem.get(allCatItems.get(catId).get("item_id").get(i)).get("available_item_quantity")))
                            {
                                itemQty = individualItem.get(allCatItems.get(catId).get("item_id").get(i)).get("available_item_quantity");
                            } else
                            {
                                itemQty = cartOldItems.get(allCatItems.get(catId).get("item_id").get(i)).get("item_qty");
                            }
                        } else
                        {
                            itemQty = cartOldItems.get(allCatItems.get(catId).get("item_id").get(i)).get("item_qty");
                        }
                    } else
                    {
                        itemQty = "0";
                    }
                }

                // An offer price of 0 means no offer. The row then gets an empty struck-through
                // price and the regular price in the offer slot, so the offer slot always holds
                // the price charged. With an offer, the regular price goes to the struck-through
                // slot.
                if (Float.parseFloat(allCatItems.get(catId).get("item_offer_price").get(i)) == 0.0f)
                {

                    String pcPerUnit;
                    // With pieces enabled for this category, 6 pieces and unit "kg" build "6pc /
                    // kg".
                    if (pcPerUnitEnabled.get(catId).equals("1"))
                    {
                        pcPerUnit = "" + allCatItems.get(catId).get("pieces_per_unit").get(i) +
                                "pc / " + allCatItems.get(catId).get("item_unit").get(i);
                    } else
                    {
                        pcPerUnit = "";
                    }

                    //item_reg_price
                    data.add(new Data(allCatItems.get(catId).get("item_name").get(i),
                            "",
                            "/ " + allCatItems.get(catId).get("item_unit").get(i),
                            itemQty,
                            allCatItems.get(catId).get("item_purchase_unit").get(i),
                            allCatItems.get(catId).get("item_reg_price").get(i),
                            allCatItems.get(catId).get("item_id").get(i),
                            allCatItems.get(catId).get("item_img_url").get(i),
                            pcPerUnit, catId, allCatItems.get(catId).get("veg_non_veg_status").get(i),
                            allCatItems.get(catId).get("available_item_quantity").get(i)));
                } else
                {
                    String pcPerUnit;
                    if (pcPerUnitEnabled.get(catId).equals("1"))
                    {
                        pcPerUnit = "" + allCatItems.get(catId).get("pieces_per_unit").get(i) +
                                "pc / " + allCatItems.get(catId).get("item_unit").get(i);
                    } else
                    {
                        pcPerUnit = "";
                    }

                    data.add(new Data(allCatItems.get(catId).get("item_name").get(i),
                            allCatItems.get(catId).get("item_reg_price").get(i),
                            "/ " + allCatItems.get(catId).get("item_unit").get(i),
                            itemQty,
                            allCatItems.get(catId).get("item_purchase_unit").get(i),
                            allCatItems.get(catId).get("item_offer_price").get(i),
                            allCatItems.get(catId).get("item_id").get(i),
                            allCatItems.get(catId).get("item_img_url").get(i),
                            pcPerUnit, catId, allCatItems.get(catId).get("veg_non_veg_status").get(i),
                            allCatItems.get(catId).get("available_item_quantity").get(i)));
                }

            }

            // Rows are handed over in catalogue order, so the adapter position matches index i in
            // allCatItems for this category.
            mAdapter = new MyAdapter(data);
            mRecyclerView = (RecyclerView) root.findViewById(R.id.my_recycler_view);

            mRecyclerView.setHasFixedSize(true);
            // "grid" gives two staggered vertical columns. Anything else gives a vertical list.
            if (itemView.equals("grid"))
            {

                mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                // Normalises itemView to the chosen layout manager. MyAdapter inflates holders
                // later, during layout, and reads this value to pick the grid or list row layout.
                itemView = "grid";
            } else
            {
                mLayoutManager = new LinearLayoutManager(context);
                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                itemView = "list";
            }

            return root;
        }
    }

    /**
     * One row of a tab. itemPrice holds the struck-through regular price or "". itemOfferPrice
     * holds the price charged. itemQty holds the basket quantity as text, and availableQuantity
     * holds the stock as text.
     */
    public static class Data
    {
        public String itemName;
        public String itemPrice;
        public String itemUnit;
        public String itemQty;
        public String itemPurchaseUnit;
        public String itemOfferPrice;
        public String itemId;
        public String imageUrl;
        public String pcPerunit;
        public String catId;
        public String vegNonVeg;
        public String availableQuantity;

        public Data(String itemName, String itemPrice, String itemUnit, String itemQty, String itemPurchaseUnit,
                    String itemOfferPrice, String itemId, String imageUrl, String pcPerunit, String catId, String vegNonVeg,
                    String availableQuantity)
        {
            this.itemName = itemName;
            this.itemPrice = itemPrice;
            this.itemUnit = itemUnit;
            this.itemQty = itemQty;
            this.itemPurchaseUnit = itemPurchaseUnit;
            this.itemOfferPrice = itemOfferPrice;
            this.itemId = itemId;
            this.imageUrl = imageUrl;
            this.pcPerunit = pcPerunit;
            this.catId = catId;
            this.vegNonVeg = vegNonVeg;
            this.availableQuantity = availableQuantity;
        }
    }


    /**
     * Binds Data rows into holders and owns the plus and minus logic that rewrites the stored
     * basket. It reads the activity statics for colours, stock mode and lookups.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>
    {


        private List<Data> mDataset;

        /**
         * Inserts at the given index and notifies only that position, so other rows are not
         * rebound.
         */
        public void add(int position, Data item)
        {
            mDataset.add(position, item);
            notifyItemInserted(position);
        }

        public void remove(String item)
        {
            int position = mDataset.indexOf(item);
            mDataset.remove(position);
            notifyItemRemoved(position);
        }


        /**
         * Besides the visible views, the holder keeps the row's item id, category id and image URL
         * in TextViews. The click handlers read these back from the holder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {

            ImageView soldOutImg, itemImage, vegNonVegImg;
            Button increase, decrease;
            TextView itemName, itemPrice, itemOfferPrice, itemUnit, itemQty, itemPurchaseUnit;
            TextView rsText;
            TextView itemId;
            TextView catId;
            TextView imageUrl;
            TextView pcPerUnit;

            public ViewHolder(View v)
            {
                super(v);
                // The icon font gives the plus and minus buttons their glyphs.
                Typeface icon = Typeface.createFromAsset(context.getAssets(),
                        "fonts/fontawesome-webfont.ttf");

                itemImage = (ImageView) v.findViewById(R.id.description_item_image);
                vegNonVegImg = (ImageView) v.findViewById(R.id.veg_non_veg_img);
                soldOutImg = (ImageView) v.findViewById(R.id.sold_out_image);
                increase = (Button) v.findViewById(R.id.landing_page_increase);
                increase.setTypeface(icon);
                decrease = (Button) v.findViewById(R.id.landing_page_decrease);
                decrease.setTypeface(icon);
                itemName = (TextView) v.findViewById(R.id.landing_page_item_name);
                itemPrice = (TextView) v.findViewById(R.id.landing_page_item_price);
                itemOfferPrice = (TextView) v.findViewById(R.id.landing_page_item_offer_price);
                itemUnit = (TextView) v.findViewById(R.id.landing_page_item_unit);
                itemQty = (TextView) v.findViewById(R.id.landing_page_item_qty);
                itemPurchaseUnit = (TextView) v.findViewById(R.id.landing_page_item_purchase_unit);
                rsText = (TextView) v.findViewById(R.id.rs_text);
                itemId = (TextView) v.findViewById(R.id.landing_page_item_id);
                catId = (TextView) v.findViewById(R.id.landing_page_cat_id);
                imageUrl = (TextView) v.findViewById(R.id.landing_page_image_url);
                pcPerUnit = (TextView) v.findViewById(R.id.landing_page_pc_per_unit);

            }
        }

        public MyAdapter(List<Data> myDataset)
        {
            mDataset = myDataset;
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType)
        {
            View v;
            ViewHolder vh = null;

            // The list and grid layouts share one holder class, so both must contain every id
            // looked up in the holder's constructor.
            if (itemView.equals("list"))
            {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.landing_page_listitem, parent, false);

                vh = new ViewHolder(v);
            } else
            {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_list_item, parent, false);

                vh = new ViewHolder(v);
            }


            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position)
        {

            // The regular font is reloaded from assets on each bind.
            Typeface regularFont = Typeface.createFromAsset(context.getAssets(),
                    "fonts/OpenSans-Regular.ttf");

            // INVISIBLE keeps the id text readable for the click handlers while leaving its space
            // in the layout.
            holder.itemId.setVisibility(View.INVISIBLE);
            holder.itemName.setText(mDataset.get(position).itemName);
            holder.itemPrice.setText(mDataset.get(position).itemPrice);
            holder.itemUnit.setText(mDataset.get(position).itemUnit);
            holder.itemQty.setText(mDataset.get(position).itemQty);
            holder.itemPurchaseUnit.setText(mDataset.get(position).itemPurchaseUnit);
            holder.itemOfferPrice.setText(mDataset.get(position).itemOfferPrice);
            holder.itemId.setText(mDataset.get(position).itemId);
            holder.imageUrl.setText(mDataset.get(position).imageUrl);
            holder.pcPerUnit.setText(mDataset.get(position).pcPerunit);
            holder.catId.setText(mDataset.get(position).catId);

            // Veg status "1" shows the veg icon, "2" the non-veg icon and "3" the egg icon. "0"
            // and any other value hide the image.
            if (mDataset.get(position).vegNonVeg.equals("0"))
            {
                holder.vegNonVegImg.setVisibility(View.GONE);
            } else if (mDataset.get(position).vegNonVeg.equals("1"))
            {
                holder.vegNonVegImg.setVisibility(View.VISIBLE);
                holder.vegNonVegImg.setImageResource(R.drawable.veg_icon);
            } else if (mDataset.get(position).vegNonVeg.equals("2"))
            {
                holder.vegNonVegImg.setVisibility(View.VISIBLE);
                holder.vegNonVegImg.setImageResource(R.drawable.non_veg_icon);
            } else if (mDataset.get(position).vegNonVeg.equals("3"))
            {
                holder.vegNonVegImg.setVisibility(View.VISIBLE);
                holder.vegNonVegImg.setImageResource(R.drawable.egg_icon);
            } else
            {
                holder.vegNonVegImg.setVisibility(View.GONE);
            }

            // The explicit VISIBLE branch matters because holders are reused. A row that once had
            // no regular price would otherwise stay hidden.
            if (holder.itemPrice.getText().toString().equals(""))
            {
                holder.itemPrice.setVisibility(View.GONE);
            } else
            {
                holder.itemPrice.setVisibility(View.VISIBLE);
            }

            // Pictures are shown only when itemImageStatus is "true". Picasso shows the launcher
            // icon while loading.
            if (itemImageStatus.equals("true"))
            {
                if (!holder.imageUrl.getText().toString().equals(""))
                {
                    try
                    {
                        Picasso.with(context)
                                .load(holder.imageUrl.getText().toString())
                                .placeholder(R.mipmap.ic_launcher)
                                .into(holder.itemImage);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    // A recycled holder keeps the previous item's picture and pending load.
                    Picasso.with(context).cancelRequest(holder.itemImage);
                    holder.itemImage.setImageDrawable(null);
                }
            } else
            {
                holder.itemImage.setVisibility(View.GONE);
            }
            // An empty pieces label, which happens when the feature is off for the category, is
            // hidden.
            if (holder.pcPerUnit.getText().toString().equals(""))
            {
                holder.pcPerUnit.setVisibility(View.GONE);
            }
            // A row with an empty name hides all text and both buttons, leaving only the image
            // area.
            if (holder.itemName.getText().toString().equals(""))
            {
                holder.itemName.setVisibility(View.GONE);
                holder.itemPrice.setVisibility(View.GONE);
                holder.itemUnit.setVisibility(View.GONE);
                holder.itemQty.setVisibility(View.GONE);
                holder.itemPurchaseUnit.setVisibility(View.GONE);
                holder.itemOfferPrice.setVisibility(View.GONE);
                holder.rsText.setVisibility(View.GONE);
                holder.pcPerUnit.setVisibility(View.GONE);
                holder.increase.setVisibility(View.GONE);
                holder.decrease.setVisibility(View.GONE);
            } else
            {
                // A recycled holder may come from an empty-name row.
                holder.itemName.setVisibility(View.VISIBLE);
                holder.itemUnit.setVisibility(View.VISIBLE);
                holder.itemOfferPrice.setVisibility(View.VISIBLE);
                holder.rsText.setVisibility(View.VISIBLE);
            }

            holder.itemName.setTypeface(regularFont);
            holder.itemPrice.setTypeface(regularFont);
            holder.itemUnit.setTypeface(regularFont);
            holder.itemQty.setTypeface(regularFont);
            holder.itemPurchaseUnit.setTypeface(regularFont);
            holder.itemOfferPrice.setTypeface(regularFont);
            holder.rsText.setTypeface(regularFont);
            holder.pcPerUnit.setTypeface(regularFont);

            // ORs in the strike-through flag while keeping the existing paint flags.
            holder.itemPrice.setPaintFlags(holder.itemPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            holder.itemName.setTextColor(Color.parseColor(textColor));

            // With stock limits on, stock of 0 or less, such as "0" or "-1", replaces the quantity
            // controls with the sold-out image. Both branches set every view explicitly because
            // holders are reused.
            if (availableQuantityEnabled.equals("1"))
            {

                if (Float.parseFloat(mDataset.get(position).availableQuantity) <= 0)
                {
                    holder.itemQty.setVisibility(View.GONE);
                    holder.itemPurchaseUnit.setVisibility(View.GONE);
                    holder.increase.setVisibility(View.GONE);
                    holder.decrease.setVisibility(View.GONE);
                    holder.soldOutImg.setVisibility(View.VISIBLE);
                } else
                {
                    holder.itemQty.setVisibility(View.VISIBLE);
                    holder.itemPurchaseUnit.setVisibility(View.VISIBLE);
                    holder.increase.setVisibility(View.VISIBLE);
                    holder.decrease.setVisibility(View.VISIBLE);
                    holder.soldOutImg.setVisibility(View.GONE);
                }
            } else
            {
                holder.itemQty.setVisibility(View.VISIBLE);
                holder.itemPurchaseUnit.setVisibility(View.VISIBLE);
                holder.increase.setVisibility(View.VISIBLE);
                holder.decrease.setVisibility(View.VISIBLE);
                holder.soldOutImg.setVisibility(View.GONE);
            }

            // Tapping the image opens ItemDescription only if the item has a non-empty
            // description. It passes the item id and the current tab, then finishes this activity.
            // individualItem must hold the id.
            holder.itemImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String des = individualItem.get(holder.itemId.getText().toString()).get("item_description");

                    if ((des != null) && (!des.equals("")))
                    {
                        Intent intent = new Intent(context, ItemDescription.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("itemId", holder.itemId.getText().toString());
                        intent.putExtra("page", currentPage);

                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        ((Activity) context).finish();
                    }

                }
            });

            // Same rule as the image tap, applied to the offer price.
            holder.itemOfferPrice.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String des = individualItem.get(holder.itemId.getText().toString()).get("item_description");

                    if ((des != null) && (!des.equals("")))
                    {
                        Intent intent = new Intent(context, ItemDescription.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("itemId", holder.itemId.getText().toString());
                        intent.putExtra("page", currentPage);

                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        ((Activity) context).finish();
                    }
                }
            });

            // Same rule as the image tap, applied to the struck-through price.
            holder.itemPrice.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String des = individualItem.get(holder.itemId.getText().toString()).get("item_description");

                    if ((des != null) && (!des.equals("")))
                    {
                        Intent intent = new Intent(context, ItemDescription.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("itemId", holder.itemId.getText().toString());
                        intent.putExtra("page", currentPage);

                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        ((Activity) context).finish();
                    }
                }
            });

            // Same rule as the image tap, applied to the item name.
            holder.itemName.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String des = individualItem.get(holder.itemId.getText().toString()).get("item_description");

                    if ((des != null) && (!des.equals("")))
                    {
                        Intent intent = new Intent(context, ItemDescription.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("itemId", holder.itemId.getText().toString());
                        intent.putExtra("page", currentPage);

                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        ((Activity) context).finish();
                    }
                }
            });

            // Raising a quantity starts from 0 by jumping to min_qty and then adds step_increment,
            // with an empty or "0" step treated as 1. For example, with step "0.5" and min "1" the
            // quantity goes 0, 1, 1.5, 2. The new entry is then merged into the stored basket.
            holder.increase.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Map<String, Map<String, String>> cartItems = new HashMap<>();
                    SharedPreferences preferences = context.getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);

                    final SharedPreferences.Editor edit = preferences.edit();
                    // Stock is taken from the row's Data, so it reflects the catalogue at the time
                    // the row was built.
                    float availableQty = Float.parseFloat(mDataset.get(position).availableQuantity);

                    String msg = "You have reached max limit available for this item.";

                    Gson gson = new Gson();
                    String cartItemsStringCopy = preferences.getString("cartItemsString", "");
                    Type type = new TypeToken<Map<String, Map<String, String>>>()
                    {
                    }.getType();


                    String step = individualItem.get(holder.itemId.getText().toString()).get("step_increment");
                    String minQ = individualItem.get(holder.itemId.getText().toString()).get("min_qty");
                    // The current quantity is read from the shown text, which the bind step filled
                    // from the basket and clamped to stock.
                    float currentQty = Float.parseFloat(holder.itemQty.getText().toString());
                    float newQTy;

                    if ((step.equals("0")) || (step.equals("")))
                    {
                        step = "1";
                    }

                    if (currentQty == 0)
                    {
                        newQTy = Float.parseFloat(minQ);
                    } else
                    {
                        newQTy = currentQty + Float.parseFloat(step);
                    }

                    //now add to the map


                    if (!cartItemsStringCopy.equals(""))
                    {
                        // The pre-book rule is checked only when the basket already has entries
                        // and the tapped category is marked "1" in catPreBookMap.
                        cartItems = gson.fromJson(cartItemsStringCopy, type);
                        if (catPreBookMap.get(holder.catId.getText().toString()).equals("1"))
                        {
                            // A basket may hold items from only one pre-book category
                            boolean containPreBookCat = false;
                            boolean containsOnlyNonPreBookCategories = true;
                            boolean containsAnotherPreBookCat = false;
                            // The first entry with a non-empty unique_cat_id decides the outcome:
                            // the same category allows the add, and another category refuses it.
                            // Entries with an empty unique_cat_id, which are non-pre-book items,
                            // are skipped and never block.
                            for (String itemId : cartItems.keySet())
                            {
                                if (!cartItems.get(itemId).get("unique_cat_id").equals("") &&
                                        cartItems.get(itemId).get("unique_cat_id").equals(holder.catId.getText().toString()))
                                {
                                    containPreBookCat = true;
                                    containsOnlyNonPreBookCategories = false;
                                    break;
                                } else if (!cartItems.get(itemId).get("unique_cat_id").equals("") &&
                                        !cartItems.get(itemId).get("unique_cat_id").equals(holder.catId.getText().toString()))
                                {
                                    containsAnotherPreBookCat = true;
                                    break;
                                }
                            }

                            // (containPreBookCat || containsOnlyNonPreBookCategories) is true on
                            // every path, so this test refuses the add exactly when another
                            // pre-book category is already in the basket.
                            if (!((containPreBookCat || containsOnlyNonPreBookCategories) && !containsAnotherPreBookCat))
                            {
                                Snackbar.make(coordinatorLayout, "You can add products from only one pre-book category in one order.", Snackbar.LENGTH_LONG).show();
                                return;
                            }

                            // A pre-book add that passed the rule, with stock limits on, succeeds
                            // only while the new quantity does not exceed stock.
                            if (availableQuantityEnabled.equals("1"))
                            {
                                if (newQTy <= availableQty)
                                {
                                    // Only the first add of an item, from 0, shows the "added to
                                    // your basket" snackbar.
                                    if (currentQty == 0)
                                    {
                                        holder.itemQty.setVisibility(View.VISIBLE);
                                        final Snackbar snackbar = Snackbar
                                                .make(coordinatorLayout, holder.itemName.getText() + " added to your basket.", Snackbar.LENGTH_LONG)
                                                .setAction("hide", snackbarActionClickListner);
                                        snackbar.setActionTextColor(Color.RED);
                                        // After showing, the layout behavior is set to null to
                                        // drop swipe-to-dismiss, so the hide action set below is
                                        // how the user closes the snackbar.
                                        snackbar.show();

                                        ((CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams())
                                                .setBehavior(null);

                                        snackbarActionClickListner = new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                snackbar.dismiss();
                                            }
                                        };
                                        snackbar.setAction("hide", snackbarActionClickListner);
                                    }

                                    // total is the quantity times the shown charged price. For
                                    // example, 1.5 × 40 gives 60, which "0.##" formats as "60",
                                    // and 1.333 would format as "1.33".
                                    float total = newQTy * Float.parseFloat(holder.itemOfferPrice.getText().toString());
                                    DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                                    // The quantity text is set before the entry is built, so
                                    // item_qty stores the formatted string.
                                    holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                                    Map<String, String> currentItem = new HashMap<>();
                                    currentItem.put("item_name", holder.itemName.getText().toString());
                                    currentItem.put("item_id", holder.itemId.getText().toString());
                                    currentItem.put("cat_id", holder.catId.getText().toString());
                                    // unique_cat_id carries the category id only for pre-book
                                    // categories and "" otherwise. It is the tag that the pre-book
                                    // scan above looks for.
                                    if (catPreBookMap.get(holder.catId.getText().toString()).equals("1"))
                                    {
                                        currentItem.put("unique_cat_id", holder.catId.getText().toString());
                                    } else
                                    {
                                        currentItem.put("unique_cat_id", "");
                                    }
                                    currentItem.put("item_qty", holder.itemQty.getText().toString());
                                    // Prices and units are copied from individualItem rather than
                                    // from the row text, so the basket keeps the catalogue's raw
                                    // values.
                                    currentItem.put("item_offer_price", individualItem.get(holder.itemId.getText().toString()).get("item_offer_price"));
                                    currentItem.put("item_reg_price", individualItem.get(holder.itemId.getText().toString()).get("item_reg_price"));
                                    currentItem.put("item_unit", individualItem.get(holder.itemId.getText().toString()).get("item_unit"));
                                    currentItem.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
                                    currentItem.put("total", REAL_FORMATTER.format(total));

                                    cartItems.put(holder.itemId.getText().toString(), currentItem);

                                    String cartItemsString = gson.toJson(cartItems);

                                    preferences.edit().putString("cartItemsString", cartItemsString).apply();

                                    edit.commit();

                                    // Refreshes the footer count, which changes only when a new
                                    // item id enters the basket.
                                    setItemCount();
                                } else
                                {
                                    // Past stock, nothing is stored and the shown quantity stays
                                    // unchanged.
                                    Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG).show();
                                }
                            } else
                            {
                                // A pre-book add with stock limits off has no cap. It follows the
                                // same steps as the capped branch.
                                if (currentQty == 0)
                                {
                                    holder.itemQty.setVisibility(View.VISIBLE);
                                    final Snackbar snackbar = Snackbar
                                            .make(coordinatorLayout, holder.itemName.getText() + " added to your basket.", Snackbar.LENGTH_LONG)
                                            .setAction("hide", snackbarActionClickListner);
                                    snackbar.setActionTextColor(Color.RED);
                                    snackbar.show();

                                    ((CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams())
                                            .setBehavior(null);

                                    snackbarActionClickListner = new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            snackbar.dismiss();
                                        }
                                    };
                                    snackbar.setAction("hide", snackbarActionClickListner);
                                }
                                float total = newQTy * Float.parseFloat(holder.itemOfferPrice.getText().toString());
                                DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                                holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                                Map<String, String> currentItem = new HashMap<>();
                                currentItem.put("item_name", holder.itemName.getText().toString());
                                currentItem.put("item_id", holder.itemId.getText().toString());
                                currentItem.put("cat_id", holder.catId.getText().toString());

                                if (catPreBookMap.get(holder.catId.getText().toString()).equals("1"))
                                {
                                    currentItem.put("unique_cat_id", holder.catId.getText().toString());
                                } else
                                {
                                    currentItem.put("unique_cat_id", "");
                                }
                                currentItem.put("item_qty", holder.itemQty.getText().toString());
                                currentItem.put("item_offer_price", individualItem.get(holder.itemId.getText().toString()).get("item_offer_price"));
                                currentItem.put("item_reg_price", individualItem.get(holder.itemId.getText().toString()).get("item_reg_price"));
                                currentItem.put("item_unit", individualItem.get(holder.itemId.getText().toString()).get("item_unit"));
                                currentItem.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
                                currentItem.put("total", REAL_FORMATTER.format(total));

                                cartItems.put(holder.itemId.getText().toString(), currentItem);

                                String cartItemsString = gson.toJson(cartItems);

                                preferences.edit().putString("cartItemsString", cartItemsString).apply();

                                edit.commit();

                                setItemCount();
                            }

                        } else
                        {
                            // Same stock check and basket update as in the pre-book branch.
                            if (availableQuantityEnabled.equals("1"))
                            {
                                if (newQTy <= availableQty)
                                {
                                    if (currentQty == 0)
                                    {
                                        holder.itemQty.setVisibility(View.VISIBLE);
                                        final Snackbar snackbar = Snackbar
                                                .make(coordinatorLayout, holder.itemName.getText() + " added to your basket.", Snackbar.LENGTH_LONG)
                                                .setAction("hide", snackbarActionClickListner);
                                        snackbar.setActionTextColor(Color.RED);
                                        snackbar.show();

                                        ((CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams())
                                                .setBehavior(null);

                                        snackbarActionClickListner = new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                snackbar.dismiss();
                                            }
                                        };
                                        snackbar.setAction("hide", snackbarActionClickListner);
                                    }

                                    float total = newQTy * Float.parseFloat(holder.itemOfferPrice.getText().toString());
                                    DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                                    holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                                    Map<String, String> currentItem = new HashMap<>();
                                    currentItem.put("item_name", holder.itemName.getText().toString());
                                    currentItem.put("item_id", holder.itemId.getText().toString());
                                    currentItem.put("cat_id", holder.catId.getText().toString());

                                    if (catPreBookMap.get(holder.catId.getText().toString()).equals("1"))
                                    {
                                        currentItem.put("unique_cat_id", holder.catId.getText().toString());
                                    } else
                                    {
                                        currentItem.put("unique_cat_id", "");
                                    }

                                    currentItem.put("item_qty", holder.itemQty.getText().toString());
                                    currentItem.put("item_offer_price", individualItem.get(holder.itemId.getText().toString()).get("item_offer_price"));
                                    currentItem.put("item_reg_price", individualItem.get(holder.itemId.getText().toString()).get("item_reg_price"));
                                    currentItem.put("item_unit", individualItem.get(holder.itemId.getText().toString()).get("item_unit"));
                                    currentItem.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
                                    currentItem.put("total", REAL_FORMATTER.format(total));

                                    cartItems.put(holder.itemId.getText().toString(), currentItem);

                                    String cartItemsString = gson.toJson(cartItems);

                                    preferences.edit().putString("cartItemsString", cartItemsString).apply();

                                    edit.commit();

                                    setItemCount();
                                } else
                                {
                                    Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG).show();
                                }
                            } else
                            {
                                // Non-pre-book add with stock limits off, with no cap.
                                if (currentQty == 0)
                                {
                                    holder.itemQty.setVisibility(View.VISIBLE);
                                    final Snackbar snackbar = Snackbar
                                            .make(coordinatorLayout, holder.itemName.getText() + " added to your basket.", Snackbar.LENGTH_LONG)
                                            .setAction("hide", snackbarActionClickListner);
                                    snackbar.setActionTextColor(Color.RED);
                                    snackbar.show();

                                    ((CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams())
                                            .setBehavior(null);

                                    snackbarActionClickListner = new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            snackbar.dismiss();
                                        }
                                    };
                                    snackbar.setAction("hide", snackbarActionClickListner);
                                }
                                float total = newQTy * Float.parseFloat(holder.itemOfferPrice.getText().toString());
                                DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                                holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                                Map<String, String> currentItem = new HashMap<>();
                                currentItem.put("item_name", holder.itemName.getText().toString());
                                currentItem.put("item_id", holder.itemId.getText().toString());
                                currentItem.put("cat_id", holder.catId.getText().toString());

                                if (catPreBookMap.get(holder.catId.getText().toString()).equals("1"))
                                {
                                    currentItem.put("unique_cat_id", holder.catId.getText().toString());
                                } else
                                {
                                    currentItem.put("unique_cat_id", "");
                                }

                                currentItem.put("item_qty", holder.itemQty.getText().toString());
                                currentItem.put("item_offer_price", individualItem.get(holder.itemId.getText().toString()).get("item_offer_price"));
                                currentItem.put("item_reg_price", individualItem.get(holder.itemId.getText().toString()).get("item_reg_price"));
                                currentItem.put("item_unit", individualItem.get(holder.itemId.getText().toString()).get("item_unit"));
                                currentItem.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
                                currentItem.put("total", REAL_FORMATTER.format(total));

                                cartItems.put(holder.itemId.getText().toString(), currentItem);

                                String cartItemsString = gson.toJson(cartItems);

                                preferences.edit().putString("cartItemsString", cartItemsString).apply();

                                edit.commit();

                                setItemCount();
                            }
                        }


                    } else
                    {
                        // First item of a new basket, with the stock check when limits are on.
                        if (availableQuantityEnabled.equals("1"))
                        {
                            if (newQTy <= availableQty)
                            {
                                if (currentQty == 0)
                                {
                                    holder.itemQty.setVisibility(View.VISIBLE);
                                    final Snackbar snackbar = Snackbar
                                            .make(coordinatorLayout, holder.itemName.getText() + " added to your basket.", Snackbar.LENGTH_LONG)
                                            .setAction("hide", snackbarActionClickListner);
                                    snackbar.setActionTextColor(Color.RED);
                                    snackbar.show();

                                    ((CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams())
                                            .setBehavior(null);

                                    snackbarActionClickListner = new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            snackbar.dismiss();
                                        }
                                    };
                                    snackbar.setAction("hide", snackbarActionClickListner);
                                }

                                float total = newQTy * Float.parseFloat(holder.itemOfferPrice.getText().toString());
                                DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                                holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                                Map<String, String> currentItem = new HashMap<>();
                                currentItem.put("item_name", holder.itemName.getText().toString());
                                currentItem.put("item_id", holder.itemId.getText().toString());
                                currentItem.put("cat_id", holder.catId.getText().toString());

                                if (catPreBookMap.get(holder.catId.getText().toString()).equals("1"))
                                {
                                    currentItem.put("unique_cat_id", holder.catId.getText().toString());
                                } else
                                {
                                    currentItem.put("unique_cat_id", "");
                                }

                                currentItem.put("item_qty", holder.itemQty.getText().toString());
                                currentItem.put("item_offer_price", individualItem.get(holder.itemId.getText().toString()).get("item_offer_price"));
                                currentItem.put("item_reg_price", individualItem.get(holder.itemId.getText().toString()).get("item_reg_price"));
                                currentItem.put("item_unit", individualItem.get(holder.itemId.getText().toString()).get("item_unit"));
                                currentItem.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
                                currentItem.put("total", REAL_FORMATTER.format(total));

                                cartItems.put(holder.itemId.getText().toString(), currentItem);

                                String cartItemsString = gson.toJson(cartItems);

                                preferences.edit().putString("cartItemsString", cartItemsString).apply();

                                edit.commit();

                                setItemCount();
                            } else
                            {
                                Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG).show();
                            }
                        } else
                        {
                            // First item of a new basket with stock limits off.
                            if (currentQty == 0)
                            {
                                holder.itemQty.setVisibility(View.VISIBLE);
                                final Snackbar snackbar = Snackbar
                                        .make(coordinatorLayout, holder.itemName.getText() + " added to your basket.", Snackbar.LENGTH_LONG)
                                        .setAction("hide", snackbarActionClickListner);
                                snackbar.setActionTextColor(Color.RED);
                                snackbar.show();

                                ((CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams())
                                        .setBehavior(null);

                                snackbarActionClickListner = new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        snackbar.dismiss();
                                    }
                                };
                                snackbar.setAction("hide", snackbarActionClickListner);
                            }
                            float total = newQTy * Float.parseFloat(holder.itemOfferPrice.getText().toString());
                            DecimalFormat REAL_FORMATTER = new DecimalFormat("0.##");
                            holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                            Map<String, String> currentItem = new HashMap<>();
                            currentItem.put("item_name", holder.itemName.getText().toString());
                            currentItem.put("item_id", holder.itemId.getText().toString());
                            currentItem.put("cat_id", holder.catId.getText().toString());

                            if (catPreBookMap.get(holder.catId.getText().toString()).equals("1"))
                            {
                                currentItem.put("unique_cat_id", holder.catId.getText().toString());
                            } else
                            {
                                currentItem.put("unique_cat_id", "");
                            }

                            currentItem.put("item_qty", holder.itemQty.getText().toString());
                            currentItem.put("item_offer_price", individualItem.get(holder.itemId.getText().toString()).get("item_offer_price"));
                            currentItem.put("item_reg_price", individualItem.get(holder.itemId.getText().toString()).get("item_reg_price"));
                            currentItem.put("item_unit", individualItem.get(holder.itemId.getText().toString()).get("item_unit"));
                            currentItem.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
                            currentItem.put("total", REAL_FORMATTER.format(total));

                            cartItems.put(holder.itemId.getText().toString(), currentItem);

                            String cartItemsString = gson.toJson(cartItems);

                            preferences.edit().putString("cartItemsString", cartItemsString).apply();

                            edit.commit();

                            setItemCount();
                        }

                    }
                }
            });

            // Lowering a quantity that equals min_qty drops it straight to 0. Otherwise one step
            // is subtracted and anything at or below 0 becomes 0. For example, with min 2 and step
            // 0.5 the quantity goes 3, 2.5, 2, 0. A quantity already at 0 stays 0.
            holder.decrease.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Map<String, Map<String, String>> cartItems = new HashMap<>();

                    String step = individualItem.get(holder.itemId.getText().toString()).get("step_increment");
                    String minQ = individualItem.get(holder.itemId.getText().toString()).get("min_qty");
                    if ((step.equals("0")) || (step.equals("")))
                    {
                        step = "1";
                    }

                    float newQTy = 0;
                    float currentQty = Float.parseFloat(holder.itemQty.getText().toString());


                    if (currentQty != 0)
                    {
                        if (currentQty == Float.parseFloat(minQ))
                        {
                            newQTy = currentQty - Float.parseFloat(minQ);
                        } else
                        {
                            newQTy = currentQty - Float.parseFloat(step);
                        }
                        if ((newQTy < 0) || (newQTy == 0))
                        {
                            newQTy = 0;
                        }
                    }
                    float total = newQTy * Float.parseFloat(holder.itemOfferPrice.getText().toString());

                    // The quantity here is formatted with up to three decimals, while increase
                    // uses two.
                    DecimalFormat REAL_FORMATTER = new DecimalFormat("0.###");

                    // The new quantity is shown before the basket is read, and item_qty below
                    // stores this text.
                    holder.itemQty.setText(REAL_FORMATTER.format(newQTy));

                    SharedPreferences preferences = context.getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor edit = preferences.edit();

                    Gson gson = new Gson();
                    String cartItemsStringCopy = preferences.getString("cartItemsString", "");
                    Type type = new TypeToken<Map<String, Map<String, String>>>()
                    {
                    }.getType();
                    // An empty stored string leaves the fresh empty map in place.
                    if (!cartItemsStringCopy.equals(""))
                    {
                        cartItems = gson.fromJson(cartItemsStringCopy, type);
                    }

                    //now add to the map
                    if (newQTy != 0)
                    {
                        Map<String, String> currentItem = new HashMap<>();
                        currentItem.put("item_name", holder.itemName.getText().toString());
                        currentItem.put("item_id", holder.itemId.getText().toString());
                        currentItem.put("cat_id", holder.catId.getText().toString());

                        if (catPreBookMap.get(holder.catId.getText().toString()).equals("1"))
                        {
                            currentItem.put("unique_cat_id", holder.catId.getText().toString());
                        } else
                        {
                            currentItem.put("unique_cat_id", "");
                        }


                        currentItem.put("item_qty", holder.itemQty.getText().toString());
                        currentItem.put("item_offer_price", individualItem.get(holder.itemId.getText().toString()).get("item_offer_price"));
                        currentItem.put("item_reg_price", individualItem.get(holder.itemId.getText().toString()).get("item_reg_price"));
                        currentItem.put("item_unit", individualItem.get(holder.itemId.getText().toString()).get("item_unit"));
                        currentItem.put("item_purchase_unit", individualItem.get(holder.itemId.getText().toString()).get("item_purchase_unit"));
                        currentItem.put("total", REAL_FORMATTER.format(total));

                        cartItems.put(holder.itemId.getText().toString(), currentItem);
                        String cartItemsString = gson.toJson(cartItems);

                        preferences.edit().putString("cartItemsString", cartItemsString).apply();

                        edit.commit();
                    } else
                    {
                        // At 0 the entry is removed. An emptied basket is stored as "" rather than
                        // "{}", which setItemCount treats as empty, and which makes the basket and
                        // back checks take their empty-basket path.
                        cartItems.remove(holder.itemId.getText().toString());
                        String cartItemsString = gson.toJson(cartItems);
                        if (cartItems.size() == 0)
                        {
                            cartItemsString = "";
                        }
                        preferences.edit().putString("cartItemsString", cartItemsString).apply();
                        edit.commit();
                    }

                    setItemCount();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return mDataset.size();
        }
    }

    /**
     * Counts distinct item ids in the stored basket, not quantities: a basket holding A with qty 3
     * and B with qty 1 shows 2. Because it is static, it needs context, itemCounter and basketIcon
     * to have been set by onCreate.
     */
    static void setItemCount()
    {
        Typeface icon = Typeface.createFromAsset(context.getAssets(),
                "fonts/fontawesome-webfont.ttf");
        SharedPreferences preferences = context.getSharedPreferences(SubVendors.subVendorId + "CART_ITEMS", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String cartItemsString = preferences.getString("cartItemsString", "");
        Type type = new TypeToken<Map<String, Map<String, String>>>()
        {
        }.getType();
        Map<String, Map<String, String>> cartItems = new HashMap<>();
        if (!cartItemsString.equals(""))
        {
            cartItems = gson.fromJson(cartItemsString, type);
        }

        // Keeps the latest count in a static field alongside the displayed text.
        ITEM_COUNTER_DEFAULT_VALUE = String.valueOf(cartItems.size());

        itemCounter.setTypeface(icon);
        // The counter text is the basket glyph from basketIcon, a space and the count, drawn in
        // the icon font.
        itemCounter.setText(basketIcon.getText() + " " + ITEM_COUNTER_DEFAULT_VALUE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_landing_page, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        super.onMenuOpened(featureId, menu);
        return false;
    }

    /**
     * Anchors to the activity's content view rather than the static coordinator layout. onClick
     * uses it for the empty-basket message.
     */
    void showSnackBar(String msg)
    {
        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content),
                msg,
                Snackbar.LENGTH_LONG);
        snackBar.show();
    }


    /**
     * The most recently created LandingPage. The static and nested members use it for preferences,
     * assets, snackbars and starting activities.
     */
    static Context context;
    static CoordinatorLayout coordinatorLayout;
    static String buttonTextColor;
    static String headerColor;
    static String textColor;
    static String itemImageStatus;
    private static final String SHOWCASE_ID = "sequence";
    static String vendorEmail;
    static String vendorPhone;
    static String businessDescription;
    static String vendorAltPhone;
    static String vendorShopAddress;
    static String subVendorId;
    static String subVendorShopName;
    static String vegNonVegDisplayEnabled;
    static String minOrderAmount, deliveryCharge, freeDeliveryAmount;
    CardView minOrderCard, superCatCard;
    TextView minOrderMsg;

    static String ITEM_COUNTER_DEFAULT_VALUE = "0";

    /**
     * Static so that the tab listener, the "page" extra and the row click handlers share the same
     * tab index.
     */
    static int currentPage = 0;

    //PreBook
    static Map<String, String> catPreBookMap = new LinkedHashMap<>();

}
