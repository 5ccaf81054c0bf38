package com.bribevia.starfmlanka;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Looks up what the manifest says of the app and of a screen.
 */
final class ResourceHelper {

    private ResourceHelper() {
    }

    /** The theme of the screen, or the app's theme when the screen names none. */
    static int getDefaultResId(Activity activity) {
        try {
            int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            if (theme != 0) return theme;
        } catch (PackageManager.NameNotFoundException e) {
            // fall back to the app's theme
        }
        return activity.getApplicationInfo().theme;
    }

    /** The app's label; themeResId tells which theme the label is shown in and doesn't change it. */
    static String getLabel(Context context, int themeResId) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(info.loadLabel(context.getPackageManager()));
    }

    /** The id of the screen's page: the resource id of the screen's label. */
    static int getPageId(Activity activity) {
        return getLabelRes(activity);
    }

    /** The id of the screen's host feed: the resource id of the screen's label. */
    static int getHostId(Activity activity) {
        return getLabelRes(activity);
    }

    private static int getLabelRes(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
