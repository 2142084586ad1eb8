/*
 * Decodes a resource on the calling thread and shows the resulting bitmap in the view.
 */
package com.ixtero.aghani.halaturk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Sets a drawable resource's bitmap on an image view.
 */
final class ImageLoader {

    /**
     * A resource that does not decode leaves the view as it was.
     */
    static void load(ImageView view, Resources res, int resId) {
        // decodeResource returns null for a resource it cannot decode, which the check below
        // catches.
        final Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
