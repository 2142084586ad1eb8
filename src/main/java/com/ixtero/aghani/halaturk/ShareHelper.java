/*
 * Static helpers the activities call to set up the action bar and to handle its home item.
 * applyTheme sets the title from getAppName. applyActionBarStyle then turns on the title display
 * and does nothing for a null bar. getThemeId supplies the theme id these methods take, though
 * none of the results shown here change with it.
 */
package com.ixtero.aghani.halaturk;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * App name, theme and action bar helpers shared by the activities.
 */
final class ShareHelper {

    /**
     * The app's label; it reads the same under every theme.
     */
    static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    /**
     * The theme resource id the application uses, 0 when it sets none.
     */
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The classic theme shows the app icon beside the title; the others show the icon only with
     * the up arrow.
     */
    static void setupActionBar(ActionBar actionBar, boolean showHomeAsUp, boolean classic) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        // Example: classic false and no up arrow hides the home icon, while either one true shows
        // it.
        actionBar.setDisplayShowHomeEnabled(classic || showHomeAsUp);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        actionBar.setTitle(getAppName(activity, themeId));
    }

    /**
     * Makes the bar show the title applyTheme set. A theme without an action bar gives null.
     */
    static void applyActionBarStyle(ActionBar actionBar, int themeId) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Handles the items of the default options menu that the activity leaves: home finishes the
     * activity. Its only other item, refresh, is the activity's own.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            // Returning true marks the item as consumed, so the activity's own handler is not
            // needed for home.
            return true;
        }
        return false;
    }
}
