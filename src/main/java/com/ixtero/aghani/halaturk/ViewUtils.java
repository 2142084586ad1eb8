/*
 * Wraps findViewById so that a missing root or an unset id returns null without any lookup.
 */
package com.ixtero.aghani.halaturk;

import android.view.View;

/**
 * View lookups for the ads code.
 */
final class ViewUtils {

    /**
     * The view with the id under root; null for a null root or id 0.
     */
    static View findView(View root, int id) {
        if (root == null || id == 0) {
            return null;
        }
        return root.findViewById(id);
    }
}
