package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.graphics.Bitmap;

/** Like TextBitmapCreator4: character i takes the colour colorMap[i] names (TextBitmapCreator's tables). */
public class TextBitmapCreatorT {

    public static Bitmap createTextBitmap(Context context, String text, float baseFontSize, int fontType, int[] colorMap, boolean isFontBold) {
        return TextBitmapCreator.draw(context, text.split("(?!^)"), baseFontSize, fontType, colorMap, isFontBold, true);
    }
}
