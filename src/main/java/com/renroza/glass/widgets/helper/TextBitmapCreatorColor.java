package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Word i (with the space after it) takes the colour colorMap[i] names (TextBitmapCreator's
 * tables): {18, 18, 17} draws "feels like 21°" with the words in the accent and the value in
 * body colour.
 */
public class TextBitmapCreatorColor {

    public static Bitmap createTextBitmap(Context context, String text, float baseFontSize, int fontType, int[] colorMap, boolean isFontBold) {
        return TextBitmapCreator.draw(context, text.split("(?<= )"), baseFontSize, fontType, colorMap, isFontBold, true);
    }
}
