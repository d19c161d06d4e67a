/*
 * Reuses AboutUs unchanged except for which saved preference key the screen displays.
 */
package com.garvizo.vendorzapp.activity;

/**
 * Shows the about-this-app text that SplashScreen or SubVendors saved at start. Back goes to
 * LandingPage.
 */
public class AboutApp extends AboutUs {

    @Override
    String shownKey() {
        return "aboutThisApp";
    }
}
