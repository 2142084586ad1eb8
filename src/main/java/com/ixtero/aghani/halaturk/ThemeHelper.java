/*
 * Looks up the application's theme id through ShareHelper and matches a name fragment against that
 * theme's resource entry name. This lets callers test for a theme family without knowing its exact
 * id.
 */
package com.ixtero.aghani.halaturk;

import android.content.Context;

import java.util.Locale;

/**
 * Tells whether the app's theme is a given one, by its resource name.
 */
final class ThemeHelper {

    /**
     * True when the theme's resource entry name contains the name, ignoring case.
     */
    boolean isCurrentTheme(Context context, String name) {
        final int themeId = ShareHelper.getThemeId(context);
        if (themeId == 0) {
            return false;
        }
        return context.getResources().getResourceEntryName(themeId).toLowerCase(Locale.US)
                .contains(name.toLowerCase(Locale.US));
    }
}
