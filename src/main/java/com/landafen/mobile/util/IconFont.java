/*
 * Gives a TextView the app's icon font. The typeface is kept in one static field shared by all
 * views and is created from the first caller's assets.
 */
package com.landafen.mobile.util;

import android.graphics.Typeface;
import android.widget.TextView;

public class IconFont {

    private static Typeface typeface;

    /**
     * Sets the typeface of assets/fonts/icons.ttf, loaded once.
     */
    public static void applyIconFont(TextView view) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/icons.ttf");
        }
        view.setTypeface(typeface);
    }
}
