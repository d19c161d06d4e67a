/*
 * Robolectric tests on a fixed 360 by 640 dp screen configuration. Each test builds vendor 1's
 * catalogue and settings, starts the app and walks its screens: the landing list, item page,
 * search, offers, super categories and drawer entries. Tests fill data through setting(),
 * catalogue() and vendor() before serve() and launch(); minOrderCard() instead changes settings
 * after serve() and relaunches for every case. Here item() fixes minimum and step at 1 and takes a
 * description and a veg mark. row() and find() match only the landing page's item-name view.
 * Results are read from views, from the stored basket and from the next started intent.
 */
package com.garvizo.vendorzapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvizo.vendorzapp.activity.AboutApp;
import com.garvizo.vendorzapp.activity.AboutUs;
import com.garvizo.vendorzapp.activity.ContactUS;
import com.garvizo.vendorzapp.activity.ItemDescription;
import com.garvizo.vendorzapp.activity.LandingPage;
import com.garvizo.vendorzapp.activity.MyBasket;
import com.garvizo.vendorzapp.activity.Offers;
import com.garvizo.vendorzapp.activity.SearchItems;
import com.garvizo.vendorzapp.activity.SuperCategory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-7: the catalogue, the item page, search, offers, super categories and the drawer's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BrowseTest extends ShopTestBase {

    @Test
    public void landingPageShowsTabsRowsCardAndFooter() {
        // default_item_view 0 gives the list layout; gridViewSettingGivesGridRows checks 1.
        setting("1", "default_item_view", "0");
        // Vegetables (52) comes before Bakery (51), so the tab order checked below follows the
        // array, not the ids. Carrot has an offer, the chicken is out of stock, and the veg marks
        // are 1, 2 and 3.
        catalogue(category("52", "Vegetables", "", "0",
                        item("521", "Carrot", "", "40", "35", "1", "10"),
                        item("522", "Chicken Curry Cut", "", "250", "0", "2", "0"),
                        item("523", "Egg Curry", "", "90", "0", "3", "5")),
                category("51", "Bakery", "", "0", item("511", "Rye Bread", "", "60", "0", "0", "5")));
        serve();
        launch();
        LandingPage landing = follow(LandingPage.class);

        assertEquals(Arrays.asList("Vegetables", "Bakery"), tabs(landing));
        View carrot = row(landing, "Carrot"), chicken = row(landing, "Chicken Curry Cut");
        assertFalse(((RecyclerView) carrot.getParent()).getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) carrot).getOrientation());
        // veg_non_veg_status values 1, 2 and 3 show the veg, non-veg and egg marks in turn.
        assertEquals(R.drawable.veg_icon, mark(carrot));
        assertEquals(R.drawable.non_veg_icon, mark(chicken));
        assertEquals(R.drawable.egg_icon, mark(row(landing, "Egg Curry")));
        TextView regular = carrot.findViewById(R.id.landing_page_item_price);
        // With an offer (40 down to 35), the regular price stays visible but struck through,
        // beside the offer.
        assertTrue(regular.isShown() && (regular.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("40 35", regular.getText() + " " + text(carrot, R.id.landing_page_item_offer_price));
        // With an offer of 0, the regular price is hidden and the offer field shows the regular
        // 250 instead.
        assertFalse(chicken.findViewById(R.id.landing_page_item_price).isShown());
        assertEquals("250", text(chicken, R.id.landing_page_item_offer_price));
        // Stock of 0 shows the sold-out image and hides the + button.
        assertTrue(chicken.findViewById(R.id.sold_out_image).isShown());
        assertFalse(chicken.findViewById(R.id.landing_page_increase).isShown());
        assertFalse(carrot.findViewById(R.id.sold_out_image).isShown());

        assertTrue(landing.findViewById(R.id.min_order_card).isShown());
        // The card's hide button takes it off the screen.
        click(landing, R.id.hide);
        assertFalse(landing.findViewById(R.id.min_order_card).isShown());

        click(landing, R.id.landing_total_text);
        assertTrue(texts(landing).contains("Your basket is empty. Please add some items."));
        carrot.findViewById(R.id.landing_page_item_name).performClick();
        assertNull("no description, no item page", shadowOf(app()).getNextStartedActivity());
        // With one item in the basket, tapping the total price opens the basket page, just as the
        // total text does.
        carrot.findViewById(R.id.landing_page_increase).performClick();
        click(landing, R.id.landing_total_price);
        assertEquals(MyBasket.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void gridViewSettingGivesGridRows() {
        // Setting 1 switches the list to a staggered grid whose rows stack vertically.
        setting("1", "default_item_view", "1");
        catalogue(category("52", "Vegetables", "", "0", item("521", "Carrot", "", "40", "0", "1", "10"),
                item("522", "Beans", "", "60", "0", "1", "10")));
        serve();
        launch();
        View carrot = row(follow(LandingPage.class), "Carrot");
        assertTrue(((RecyclerView) carrot.getParent()).getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) carrot).getOrientation());
    }

    @Test
    public void itemPageShowsTheItemAndChangesTheBasketLikeTheRow() {
        // Veg mark 2 is non-veg. A minimum of 2 and a step of 0.5 replace the helper's 1s, and two
        // image paths fill the gallery.
        JsonObject platter = item("621", "Meat Platter", "Grilled meats for two.", "500", "450", "2", "10");
        platter.addProperty("min_qty", "2");
        platter.addProperty("step_increment", "0.5");
        platter.add("images", JsonParser.parseString("['img/p1.png','img/p2.png']"));
        catalogue(category("61", "Fruits", "", "0", item("611", "Apple", "Crisp.", "120", "0", "1", "20")),
                category("62", "Party Boxes", "", "1", platter, item("622", "Veg Box", "Greens.", "300", "0", "1", "10")));
        serve();
        launch();
        LandingPage landing = follow(LandingPage.class);
        ((TabLayout) landing.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        View row = row(landing, "Meat Platter");
        row.findViewById(R.id.landing_page_increase).performClick();
        row.findViewById(R.id.landing_page_increase).performClick();
        // Two taps give the minimum of 2, then 2 + 0.5 = 2.5. The stored entry is kept to compare
        // with the item page's entry.
        Map<String, String> byRow = cart().get("621");
        assertEquals("2.5", byRow.get("item_qty"));
        row.findViewById(R.id.landing_page_decrease).performClick();
        // 2.5 goes down a step to 2, then from the minimum straight to 0, which removes the entry.
        row.findViewById(R.id.landing_page_decrease).performClick();
        assertTrue(cart().isEmpty());

        row.findViewById(R.id.landing_page_item_name).performClick();
        ItemDescription page = follow(ItemDescription.class);
        List<String> shown = texts(page);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Meat Platter", "Grilled meats for two.", "500", "450")));
        assertTrue((((TextView) page.findViewById(R.id.item_description_item_price)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(R.drawable.non_veg_icon, mark(page.findViewById(android.R.id.content)));
        // One gallery page is made per image path.
        assertEquals(2, ((ViewPager) page.findViewById(R.id.viewpager)).getAdapter().getCount());
        click(page, R.id.item_description_increase);
        click(page, R.id.item_description_increase);
        // Two taps on the item page store the same entry, field for field, as two taps on the row.
        assertEquals(byRow, cart().get("621"));
        click(page, R.id.item_description_decrease);
        click(page, R.id.item_description_decrease);
        assertTrue(cart().isEmpty());

        click(page, R.id.item_description_increase);
        page.onBackPressed();
        landing = follow(LandingPage.class);
        // Back returns to the Party Boxes tab, and its row shows the 2 set on the item page.
        assertEquals(1, ((ViewPager) landing.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("2", text(row(landing, "Meat Platter"), R.id.landing_page_item_qty));
    }

    @Test
    public void searchListsMatchingItemsAndOpensTheItemPage() {
        catalogue(category("71", "Fruits", "", "0", item("711", "Banana", "", "40", "0", "1", "30"),
                        item("712", "Green Apple", "Tart apples.", "120", "99", "1", "20")),
                category("72", "Dairy", "", "0", item("721", "Paneer", "", "90", "0", "1", "5")));
        serve();
        launch();
        LandingPage landing = follow(LandingPage.class);
        shadowOf(landing).clickMenuItem(R.id.menu_item_search);
        SearchItems search = follow(SearchItems.class);
        EditText field = search.findViewById(R.id.search_text);
        ListView list = search.findViewById(R.id.search_items_list);

        // Matching ignores case and looks inside names: "AN" finds Banana and Paneer but not Green
        // Apple.
        field.setText("AN");
        assertEquals(Arrays.asList("Banana Rs. 40", "Paneer Rs. 90"), found(list));
        // A blank query lists nothing, even though Green Apple contains a space.
        field.setText(" ");
        assertEquals(new ArrayList<String>(), found(list));
        field.setText("apple");
        // The listed price is the offer when there is one (99), otherwise the regular price, as
        // with Banana's 40.
        assertEquals(Arrays.asList("Green Apple Rs. 99"), found(list));

        shadowOf(list).performItemClick(0);
        ItemDescription page = follow(ItemDescription.class);
        assertTrue(texts(page).contains("Tart apples."));
        page.onBackPressed();
        follow(SearchItems.class).onBackPressed();
        // Leaving search starts LandingPage as a new activity.
        assertEquals(LandingPage.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void startWithOffersShowsTheOffersThenTheSuperCategories() {
        // With offers on, the app opens on Offers, and with super categories on, continuing leads
        // to SuperCategory.
        setting("1", "available_offers", "1");
        setting("1", "super_category_enabled", "1");
        catalogue(category("71", "Fruits", "Apples at 99", "0", item("711", "Apple", "", "120", "99", "1", "20")),
                category("72", "Dairy", "", "0", item("721", "Paneer", "", "90", "0", "1", "5")),
                category("73", "Bakery", "Three loaves for two", "0", item("731", "Bread", "", "40", "0", "1", "5")));
        serve();
        launch();
        Offers offers = follow(Offers.class);
        List<String> shown = texts(offers);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Fruits", "Apples at 99", "Bakery", "Three loaves for two")));
        // Only categories with a non-empty offer title are listed, so Dairy is absent.
        assertFalse(shown.contains("Dairy"));
        assertFalse(offers.findViewById(R.id.no_offers).isShown());
        click(offers, R.id.offers_continue);
        follow(SuperCategory.class);
    }

    @Test
    public void superCategoryChoiceFiltersTheTabsAndTheSpinnerChangesIt() {
        setting("1", "super_category_enabled", "1");
        catalogue(category("81", "Fruits", "", "0", item("811", "Apple", "", "120", "0", "1", "20")),
                category("82", "Dairy", "", "0", item("821", "Paneer", "", "90", "0", "1", "5")),
                category("83", "Bakery", "", "0", item("831", "Bread", "", "40", "0", "1", "5")),
                category("84", "Snacks", "", "0", item("841", "Chips", "", "20", "0", "1", "5")));
        // The cat_ids list 83 before 81, yet the tabs keep the catalogue order, Fruits before
        // Bakery.
        vendor(data, "1").add("super_categories", JsonParser.parseString("[{id_super_cat:'1',super_cat_name:'Fresh',cat_ids:['83','81']},"
                + "{id_super_cat:'2',super_cat_name:'Pantry',cat_ids:['82','84']}]"));
        serve();
        launch();
        SuperCategory choose = follow(SuperCategory.class);
        assertTrue(texts(choose).containsAll(Arrays.asList("Fresh", "Pantry")));
        choose.onBackPressed();
        // Back on this screen asks to exit, and the negative button keeps it open.
        assertEquals("Are you sure you want to exit?", dialogMessage());
        press(BUTTON_NEGATIVE);
        // Item 1 is Pantry, so only Dairy (82) and Snacks (84) become tabs.
        shadowOf((ListView) choose.findViewById(R.id.super_cat_list)).performItemClick(1);
        LandingPage landing = follow(LandingPage.class);
        assertEquals(Arrays.asList("Dairy", "Snacks"), tabs(landing));

        Spinner spinner = landing.findViewById(R.id.super_cat_dropdown);
        assertEquals("Pantry", spinner.getSelectedItem());
        // A touch is dispatched before the selection, as with a real choice; setSelection(0,
        // false) then picks Fresh without animation.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.setSelection(0, false);
        idle();
        // The choice is stored as super_cat_id 1, and LandingPage opens again with only Fresh's
        // tabs.
        assertEquals("1", app().getSharedPreferences("1selected_super_cat", 0).getString("super_cat_id", ""));
        assertEquals(Arrays.asList("Fruits", "Bakery"), tabs(follow(LandingPage.class)));
    }

    @Test
    public void drawerOpensAboutUsAboutTheAppContactUsAndOffers() {
        // Each screen reached from the drawer shows the matching vendor setting.
        setting("1", "business_desc", "We bake every morning.");
        setting("1", "about_this_app", "Order bread ahead.");
        setting("1", "phone", "9812345678");
        setting("1", "email", "bakes@example.com");
        setting("1", "address", "4 Church Street");
        catalogue(category("91", "Breads", "", "0", item("911", "Rye Bread", "", "60", "0", "1", "5")),
                category("92", "Cakes", "", "0", item("921", "Plum Cake", "", "300", "0", "1", "5")));
        serve();
        launch();
        LandingPage landing = follow(LandingPage.class);

        choose(landing, R.id.about_us);
        AboutUs aboutUs = follow(AboutUs.class);
        assertTrue(texts(aboutUs).contains("We bake every morning."));
        aboutUs.onBackPressed();
        choose(follow(LandingPage.class), R.id.about_this_app);
        AboutApp aboutApp = follow(AboutApp.class);
        assertTrue(texts(aboutApp).contains("Order bread ahead."));
        aboutApp.onBackPressed();
        choose(follow(LandingPage.class), R.id.contact_us);
        ContactUS contact = follow(ContactUS.class);
        assertTrue(texts(contact).containsAll(Arrays.asList("9812345678", "bakes@example.com", "4 Church Street")));
        contact.onBackPressed();
        // No category has an offer title, so Offers shows its empty notice. With super categories
        // off here, continuing returns to LandingPage.
        choose(follow(LandingPage.class), R.id.offers);
        Offers offers = follow(Offers.class);
        assertTrue(offers.findViewById(R.id.no_offers).isShown());
        click(offers, R.id.offers_continue);
        follow(LandingPage.class);
    }

    @Test
    public void drawerSharesAndAsksBeforeProfileOrdersAndExit() {
        catalogue(category("91", "Breads", "", "0", item("911", "Rye Bread", "", "60", "0", "1", "5")),
                category("92", "Cakes", "", "0", item("921", "Plum Cake", "", "300", "0", "1", "5")));
        serve();
        launch();
        LandingPage landing = follow(LandingPage.class);
        NavigationView drawer = landing.findViewById(R.id.navigation);
        // The home entry is hidden while the landing page is showing.
        assertFalse(drawer.getMenu().findItem(R.id.home).isVisible());

        choose(landing, R.id.spread_the_word);
        // The started intent wraps, in EXTRA_INTENT, an ACTION_SEND that carries the app's share
        // message as text.
        Intent share = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app().getString(R.string.spread_the_word_msg), share.getStringExtra(Intent.EXTRA_TEXT));
        // With no saved customer, both profile and orders answer with a dialog.
        choose(landing, R.id.my_profile);
        assertTrue(dialogMessage().contains("It seems you don't have a profile yet."));
        press(BUTTON_POSITIVE);
        choose(landing, R.id.my_orders);
        assertEquals("No orders found.", dialogMessage());
        press(BUTTON_POSITIVE);
        choose(landing, R.id.exit);
        assertEquals("Are you sure you want to exit?", dialogMessage());
        assertFalse(landing.isFinishing());
        // Only the positive answer finishes the activity.
        press(BUTTON_POSITIVE);
        assertTrue(landing.isFinishing());
    }

    @Test
    public void minOrderCardTellsEachDeliveryRule() {
        // serve() runs once; each minOrderCard call changes the two amounts and relaunches.
        serve();
        // With both amounts at 0, every order is delivered free.
        assertEquals("We deliver all orders for free regardless of the order amount", minOrderCard("0", "0"));
        // A minimum of 0 with free delivery from 500: smaller orders pay the charge of 30.
        assertEquals("We deliver orders below 500 for a nominal delivery charge of Rs. 30. Orders above 500 are delivered for free",
                minOrderCard("0", "500"));
        // Equal amounts, 300 and 300, leave only the free-delivery sentence.
        assertEquals("We deliver all orders above 300 for free", minOrderCard("300", "300"));
        // 200 and 500 name both thresholds and the charge between them.
        assertEquals("We deliver orders above 200 for a nominal delivery charge of Rs. 30. Orders above 500 are delivered for free",
                minOrderCard("200", "500"));
        // A minimum above the free-delivery amount hides the card, so the helper gives null.
        assertNull(minOrderCard("500", "200"));
    }

    // ---- helpers ----

    /** Gives vendor 1 these categories, in this order. */
    private void catalogue(JsonObject... categories) {
        // Replaces any categories vendor 1 had with these ones.
        JsonArray cats = new JsonArray();
        for (JsonObject c : categories) cats.add(c);
        vendor(data, "1").add("categories", cats);
    }

    private static JsonObject category(String id, String name, String offer, String preBook, JsonObject... items) {
        // Lenient parsing accepts the single quotes. The note, pieces-per-unit flag and empty
        // items array are fixed here, and the rest is set below.
        JsonObject c = JsonParser.parseString("{category_note:'',pieces_per_unit_enabled:'0',items:[]}").getAsJsonObject();
        c.addProperty("category_id", id);
        c.addProperty("category_name", name);
        c.addProperty("offer_title", offer);
        c.addProperty("pre_book", preBook);
        for (JsonObject i : items) c.getAsJsonArray("items").add(i);
        return c;
    }

    /**
     * min_qty and step_increment are always 1 here; a test that needs other values overwrites them
     * on the returned object, as the platter test does.
     */
    private static JsonObject item(String id, String name, String description, String reg, String offer, String veg, String stock) {
        return JsonParser.parseString(String.format("{item_id:'%s',item_name:'%s',item_description:'%s',item_reg_price:'%s',"
                + "item_offer_price:'%s',item_unit:'kg',item_purchase_unit:'kg',min_qty:'1',step_increment:'1',item_img_url:'',"
                + "pieces_per_unit:'0',veg_non_veg_status:'%s',available_item_quantity:'%s',images:[]}",
                id, name, description, reg, offer, veg, stock)).getAsJsonObject();
    }

    private static List<String> tabs(LandingPage landing) {
        TabLayout tabs = landing.findViewById(R.id.tabLayout);
        List<String> names = new ArrayList<>();
        // Collects the tab texts in the order they are shown.
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(tabs.getTabAt(i).getText().toString());
        return names;
    }

    /** The landing page's row that shows this item name. */
    private static View row(Activity activity, String name) {
        View v = find(activity.getWindow().getDecorView(), name);
        assertNotNull(name + " is not shown", v);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static View find(View v, String name) {
        // Only the item-name view counts, so the same text shown elsewhere, such as a tab, is not
        // taken for the row.
        if (v.getId() == R.id.landing_page_item_name && ((TextView) v).getText().toString().equals(name)) return v;
        // The instanceof test in the loop condition ends the walk at leaf views.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    /** The drawable resource of a shown veg / non-veg / egg mark, or 0. */
    private static int mark(View root) {
        ImageView mark = root.findViewById(R.id.veg_non_veg_img);
        // Gives the resource id the drawable was built from, so tests compare against R.drawable
        // values; a hidden mark gives 0.
        return mark.isShown() ? shadowOf(mark.getDrawable()).getCreatedFromResId() : 0;
    }

    private static Map<String, Map<String, String>> cart() {
        SharedPreferences prefs = app().getSharedPreferences("1CART_ITEMS", 0);
        // Gson returns null for an empty or missing basket string, and that null becomes an empty
        // map below.
        Map<String, Map<String, String>> cart = new Gson().fromJson(prefs.getString("cartItemsString", ""),
                new TypeToken<Map<String, Map<String, String>>>() {}.getType());
        return cart == null ? new HashMap<String, Map<String, String>>() : cart;
    }

    @SuppressWarnings("unchecked")
    private static List<String> found(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each list entry is a map of strings; item_name and price are joined the way they
            // read on screen.
            Map<String, String> row = (Map<String, String>) list.getItemAtPosition(i);
            rows.add(row.get("item_name") + " " + row.get("price"));
        }
        // Sorting keeps the check independent of the order in which the app lists matches.
        Collections.sort(rows);
        return rows;
    }

    /** Chooses a drawer item as a tap does, through the app's listener. */
    private static void choose(LandingPage landing, int id) {
        ((DrawerLayout) landing.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ((NavigationView) landing.findViewById(R.id.navigation)).getMenu().performIdentifierAction(id, 0);
        // idle() lets whatever the listener started or showed settle before the test looks.
        idle();
    }

    /** Starts the app with these amounts and gives the min-order card's text, or null when it is hidden. */
    private String minOrderCard(String minOrder, String freeDelivery) {
        setting("1", "min_order_amt", minOrder);
        setting("1", "free_delivery_min_amt", freeDelivery);
        // launch() runs again so the new amounts are read.
        launch();
        LandingPage landing = follow(LandingPage.class);
        // A hidden card gives null, so a test can tell it apart from any text.
        return landing.findViewById(R.id.min_order_card).isShown() ? text(landing.findViewById(R.id.min_order_card), R.id.landing_page_min_order_amt) : null;
    }
}
