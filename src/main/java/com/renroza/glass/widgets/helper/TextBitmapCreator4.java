/*
 * Renders a string into a transparent ARGB_8888 bitmap, coloring each character separately from an
 * index array. createTextBitmap scales the base font size by display density, a dpi bucket factor,
 * a dp-width factor and an orientation factor, then builds a Paint with an asset typeface and
 * optional fake bold. calculateTextDimensions sizes the bitmap from that Paint with density-scaled
 * padding. createFinalBitmap centers the text and draws it one character at a time, resolving each
 * color through setPaintColor, which reads the night mode and a shared preference on every call.
 */
package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.renroza.glass.widgets.R;

public class TextBitmapCreator4 {

    /**
     * Upper dpi limits of the buckets that getDensityAdjustment tests in ascending order.
     */
    private static final int LDPI = 120;
    private static final int MDPI = 160;
    private static final int HDPI = 240;
    private static final int XHDPI = 320;
    private static final int XXHDPI = 480;
    private static final int XXXHDPI = 640;

    /**
     * Limits in dp, compared with the display width after pixels are divided by density.
     */
    private static final int SMALL_SCREEN = 320;
    private static final int NORMAL_SCREEN = 480;
    private static final int LARGE_SCREEN = 720;
    private static final int XLARGE_SCREEN = 960;


    /**
     * Applied when the dp width exceeds the dp height; a square display counts as portrait.
     */
    private static final float LANDSCAPE_ADJUSTMENT = 0.85f;
    private static final float PORTRAIT_ADJUSTMENT = 1.0f;

    /**
     * Width is the sum of per-character advances, matching how createFinalBitmap steps x character
     * by character, so the drawn run fits the computed width. Height is ascent plus descent,
     * whatever glyphs appear. At density 2.75 the padding is 22 and 33, so a 100.4 px run with 52
     * px of line height gives ceil(144.4) = 145 by 118. Empty text still gives a bitmap 44 px
     * wide; null text throws NullPointerException at toCharArray.
     */
    private static Point calculateTextDimensions(Paint paint, String text, float density) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float width = 0;

        for (char c : text.toCharArray()) {
            width += paint.measureText(String.valueOf(c));
        }
        float height = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent);

        int horizontalPadding = (int)(8 * density);
        int verticalPadding = (int)(12 * density);

        int bitmapWidth = (int)Math.ceil(width + (2 * horizontalPadding));
        int bitmapHeight = (int)Math.ceil(height + (2 * verticalPadding));

        return new Point(bitmapWidth, bitmapHeight);
    }
    /**
     * Recomputes the width and line height from the same Paint, so text size, typeface and bold
     * must match those used for measuring, or the centering drifts.
     */
    private static Bitmap createFinalBitmap(Paint paint, String text, Point dimensions, int densityDpi, Context mContext, int[] colorMap) {
        Bitmap bitmap = Bitmap.createBitmap(dimensions.x, dimensions.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float width = 0;
        for (char c : text.toCharArray()) {
            width += paint.measureText(String.valueOf(c));
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float height = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent );

        // Puts the bottom of the ascent-to-descent box at (bitmap height + line height) / 2 and
        // the baseline descent above it. Example: height 118, ascent −40, descent 12 gives 170 / 2
        // − 12 = 73, leaving 33 px above and below.
        float yPos = ((float) dimensions.y + height) / 2 - fontMetrics.descent;
        float xPos = (float) (dimensions.x - width) / 2 ;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int colorIndex = (i < colorMap.length) ? colorMap[i] : 0; // Default to Primary if out of bounds
            // The color is reset before each character, so colorMap[i] colors the i-th character;
            // a null colorMap throws NullPointerException once any character is drawn.
            setPaintColor(mContext,paint, colorIndex);
            canvas.drawText(String.valueOf(c), xPos, yPos, paint);
            xPos += paint.measureText(String.valueOf(c)); // Update x position for the next character
        }
        // Tags the bitmap with the display density so drawing it at that density does no
        // rescaling.
        bitmap.setDensity(densityDpi);
        return bitmap;
    }

    /**
     * Example: base size 14 on a 1080 × 2340 px display at density 2.75 (440 dpi) is 392 by 850
     * dp, so portrait; 14 × 2.75 = 38.5, × 1.1 for the dpi bucket = 42.35, × 0.95 for the width
     * bucket ≈ 40.23 px.
     */
    public static Bitmap createTextBitmap(Context context, String text, float baseFontSize, int fontType, int[] colorMap ,boolean isFontBold) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        int densityDpi = metrics.densityDpi;
        // The int cast truncates the dp value before the bucket and orientation tests.
        int screenWidth = (int)(metrics.widthPixels / density);
        int screenHeight = (int)(metrics.heightPixels / density);
        boolean isLandscape = screenWidth > screenHeight;
        float adjustedFontSize = baseFontSize * density * getDensityAdjustment(densityDpi);
        adjustedFontSize *= getScreenSizeAdjustment(screenWidth);
        adjustedFontSize *= (isLandscape ? LANDSCAPE_ADJUSTMENT : PORTRAIT_ADJUSTMENT);
        Paint paint = initializePaint(context, adjustedFontSize, fontType, isFontBold);
        Point dimensions = calculateTextDimensions(paint, text, density);
        return createFinalBitmap(paint, text, dimensions, densityDpi, context, colorMap);
    }

    /**
     * The first limit at or above the dpi picks the factor: 121–160 gives 0.8, 241–480 gives 1.1,
     * above 480 gives 1.2.
     */
    private static float getDensityAdjustment(int densityDpi) {
        if (densityDpi <= LDPI) {
            return 0.75f;
        }
        if (densityDpi <= MDPI) {
            return 0.8f;
        }
        if (densityDpi <= HDPI) {
            return 0.9f;
        }
        if (densityDpi <= XHDPI) {
            return 1.1f;
        }
        if (densityDpi <= XXHDPI) {
            return 1.1f;
        }
        return 1.2f;
    }

    /**
     * Up to 320 dp gives 0.85, 321–480 gives 0.95, 481–720 gives 1.0, wider gives 1.1.
     */
    private static float getScreenSizeAdjustment(int screenWidth) {
        if (screenWidth <= SMALL_SCREEN) {
            return 0.85f;
        }
        if (screenWidth <= NORMAL_SCREEN) {
            return 0.95f;
        }
        if (screenWidth <= LARGE_SCREEN) {
            return 1.0f;
        }
        return 1.1f;
    }

    /**
     * No color is set here; createFinalBitmap sets it per character.
     */
    private static Paint initializePaint(Context context, float fontSize, int fontType, boolean isFontBold) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        if(isFontBold){
            paint.setFakeBoldText(true);
        } else {
            paint.setFakeBoldText(false);
        }
        paint.setLinearText(true);
        setPaintTypeface(context, paint, fontType);

        return paint;
    }

    /**
     * Picks a color resource from the night-mode bits of the configuration and the boolean
     * "material_you" preference, false when absent. Indices 0 to 4 depend on both, 5 gives black
     * in dark mode and white in light mode, 6 to 13 are fixed, and any other value takes the
     * default.
     */
    private static void setPaintColor(Context context, Paint paint, int type) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isDarkTheme = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        boolean isMaterialYou = preferences.getBoolean("material_you",false);

        int colorResId;
        switch (type) {
            case 0: // Primary color
                if(isMaterialYou){ colorResId = isDarkTheme ? R.color.dark_theme_primary_material_you : R.color.light_theme_primary_material_you;}
                else { colorResId = isDarkTheme ? R.color.dark_theme_primary : R.color.internid_red_primary; }
                break;
            case 1: // Secondary color
                if(isMaterialYou){
                    colorResId = isDarkTheme ? R.color.dark_theme_secondary_material_you : R.color.light_theme_secondary_material_you ;
                }else {
                    colorResId = isDarkTheme ? R.color.dark_theme_secondary : R.color.light_theme_secondary;
                }
                break;
            case 2: // Neutral color
                if(isMaterialYou) {colorResId = R.color.material_you_neutral;}
                else { colorResId = isDarkTheme ? R.color.dark_rose_white : R.color.light_rose_white;}
                break;
            case 3: // Time color
                if(isMaterialYou) {colorResId = R.color.primary_gray;}
                else{
                    colorResId = isDarkTheme ? R.color.time_color_dark : R.color.time_color_light;
                }
                break;
            case 4: // Default color
                if(isMaterialYou) {colorResId = R.color.primary_gray;}
                else {
                    colorResId = R.color.time_color_dark; }
                break;
            case 5:
                colorResId = isDarkTheme ? R.color.black : R.color.white;
                break;
            case 6: // Rose color
                colorResId = R.color.rose_500;
                break;
            case 7:
                colorResId= R.color.internid_primary_nothing_92;
                break;
            case 8:
                colorResId= R.color.internid_primary_nothing_103;
                break;
            case 9:
                colorResId=R.color.internid_primary_material_3;
                break;
            case 10:
                colorResId=R.color.material_you_primary;
                break;
            case 11:
                colorResId=R.color.material_you_secondary;
                break;
            case 12:
                colorResId=R.color.material_you_tetiary;
                break;
            case 13:
                colorResId=R.color.material_you_tetiary_bright;
                break;
            default:
                colorResId = R.color.internid_red_primary;
                break;
        }
        // Context.getColor resolves against the current theme and throws
        // Resources.NotFoundException for an id with no color.
        paint.setColor(context.getColor(colorResId));
    }

    /**
     * Indices 0 to 16 map to asset paths, and unknown values reuse the index-1 file. The typeface
     * is loaded on every call, and Typeface.createFromAsset throws a RuntimeException if the file
     * is missing from assets.
     */
    private static void setPaintTypeface(Context context, Paint paint, int type) {
        String fontPath;
        switch (type) {
            case 0:
                fontPath = "fonts/popins_bold.ttf";
                break;
            case 1:
                fontPath = "fonts/poppins_medium.ttf";
                break;
            case 2:
                fontPath = "fonts/popins_thin.ttf";
                break;
            case 3:
                fontPath = "fonts/poppins_extra_light.ttf";
                break;
            case 4:
                fontPath = "fonts/nothing_5_7.ttf";
                break;
            case 5:
                fontPath = "fonts/poppins_regular.ttf";
                break;
            case 6:
                fontPath = "fonts/glimmer_of_light.otf";
                break;
            case 7:
                fontPath = "fonts/robot_reg.ttf";
                break;
            case 8:
                fontPath = "fonts/arrow_ns.ttf";
                break;
            case 9:
                fontPath = "fonts/arrow_nr.ttf";
                break;
            case 10:
                fontPath = "fonts/ntype_mono.otf";
                break;
            case 11:
                fontPath = "fonts/ntype_.otf";
                break;
            case 12:
                fontPath = "fonts/arrow_shape_f.ttf";
                break;
            case 13:
                fontPath = "fonts/layer_2.ttf";
                break;
            case 14:
                fontPath = "fonts/layer_1.ttf";
                break;
            case 15:
                fontPath = "fonts/layer_3.ttf";
                break;
            case 16:
                fontPath = "fonts/g1.ttf";
                break;
            default:
                fontPath = "fonts/poppins_medium.ttf";
                break;
        }
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
    }
}
