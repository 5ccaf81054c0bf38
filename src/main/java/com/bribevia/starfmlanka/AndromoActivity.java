package com.bribevia.starfmlanka;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the screen's layout, its toolbar and title, hands the
 * toolbar's colours to the screen and gives it one delayed ad load after start-up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Delay of the single onDelayedAdLoad call after the screen is created. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler delayedAdHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent screen to go up to: one of the classes its
     * getParentClassNamesArray names exists in the app and is not the screen itself.
     */
    public static class ParentChecker {
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String theme) {
            if (reachable == null) {
                boolean found = false;
                String[] classNames = activity.getParentClassNamesArray();
                if (classNames != null) {
                    for (String className : classNames) {
                        if (className == null || className.isEmpty() || className.equals(activity.getClass().getName())) continue;
                        try {
                            if (Activity.class.isAssignableFrom(Class.forName(className))) {
                                found = true;
                                break;
                            }
                        } catch (ClassNotFoundException e) {
                            // not part of this app
                        }
                    }
                }
                reachable = found;
            }
            return reachable;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        if (savedInstanceState == null) delayedAdHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own views exist now, so it can colour them like the toolbar.
        onToolbarSwatchReady(ThemeUtils.getPrimaryColor(this), ThemeUtils.getToolbarTitleColor(this));
    }

    @Override
    protected void onDestroy() {
        delayedAdHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(titleResId);
    }

    /**
     * Called once the toolbar's colours are known; -1 stands for a colour the theme does not give.
     */
    protected void onToolbarSwatchReady(int colorPrimary, int titleTextColor) {
    }

    /** Called once, a moment after the screen was first created. */
    public void onDelayedAdLoad() {
    }

    /** The options menu of a screen that inflated its own items into menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
