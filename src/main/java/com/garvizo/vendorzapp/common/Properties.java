/*
 * Holds app-wide string constants: resource-backed settings such as the server URL and vendor id,
 * plus cache keys built by appending a fixed suffix to the cache_key resource. Every
 * resource-backed field reads SplashScreen.context when the interface is initialized, so that
 * context must be set before any of them is first read.
 */
package com.garvizo.vendorzapp.common;

import com.garvizo.vendorzapp.R;
import com.garvizo.vendorzapp.activity.SplashScreen;

public interface Properties {

    /**
     * Constants
     */

    public static final String GOOGLE_PROJECT_ID = SplashScreen.context.getResources().getString(R.string.google_project_id);
    /**
     * Plain literals like this one are compile-time constants that get inlined, so reading them
     * does not initialize the interface or touch the context.
     */
    public static final String MESSAGE_KEY = "message";
    public static final String TITLE_KEY = "title";



    /**
     * Each cache key is the cache_key resource plus a distinct suffix; with a cache_key of k,
     * CAT_ITEMS below becomes k_items, so different cache_key values keep separate key sets.
     */
    public static final String INITIALIZE = SplashScreen.context.getResources().getString(R.string.cache_key) + "_initialize_data";
    public static final String APP_INITIALIZE = SplashScreen.context.getResources().getString(R.string.cache_key) + "_app_initialize_data";
    public static final String CAT_ITEMS = SplashScreen.context.getResources().getString(R.string.cache_key) + "_items";
    public static final String CART_ITEMS = SplashScreen.context.getResources().getString(R.string.cache_key) + "_cart_items";
    public static final String SUB_VENDORS_LIST = SplashScreen.context.getResources().getString(R.string.cache_key) + "_sub_vendor_list";
    public static final String USER_DATA = SplashScreen.context.getResources().getString(R.string.cache_key) + "_user_data";
    public static final String VENDOR_ID = SplashScreen.context.getResources().getString(R.string.vendor_id);
    /**
     * Unlike the keys above, this key has no cache_key prefix.
     */
    public static final String SELECTED_SUPER_CAT = "selected_super_cat";
    public static final String SHOP_NAME = SplashScreen.context.getResources().getString(R.string.app_name);
    public static final String SHARE_APP_SUBJECT = "Spread the word";
    public static final String SERVER_URL = SplashScreen.context.getResources().getString(R.string.server_url);
    public static final String SHARE_APP_TEXT = SplashScreen.context.getResources().getString(R.string.spread_the_word_msg);

}
