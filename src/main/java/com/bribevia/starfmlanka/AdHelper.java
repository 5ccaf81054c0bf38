package com.bribevia.starfmlanka;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is part of the app, so every ad slot is kept hidden
 * and nothing is requested.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout, AdConfig.AdType adType) {
        hide(adLayout);
    }

    public static void showAd(Activity activity, LinearLayout adLayout, AdConfig.AdType adType) {
        hide(adLayout);
    }

    public static void refresh() {
    }

    private static void hide(View adLayout) {
        if (adLayout != null) adLayout.setVisibility(View.GONE);
    }
}
