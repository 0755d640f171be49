package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * TextBitmapCreator's text drawn tight to its width and font height, without padding, so a
 * device label fills the view it is set on.
 */
public class TextBitmapCreatorC {

    public static Bitmap createTextBitmap(Context context, String text, float baseFontSize, int fontType, int colorType, boolean isFontBold) {
        return TextBitmapCreator.draw(context, new String[]{text}, baseFontSize, fontType, new int[]{colorType}, isFontBold, false);
    }
}
