package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.renroza.glass.widgets.R;

/**
 * Renders text into a transparent bitmap, sized like TextBitmapCreator4: the size is in dp,
 * scaled by the dpi bucket, the screen width and the orientation. Fonts and colours are picked
 * by index from the tables below; TextBitmapCreatorC, TextBitmapCreatorT and
 * TextBitmapCreatorColor draw through the same tables.
 */
public class TextBitmapCreator {

    /** Longer text keeps this many characters plus "...", as the music widgets cut titles. */
    private static final int DOT_LENGTH = 15;

    public static Bitmap createTextBitmap(Context context, String text, float baseFontSize, int fontType, int colorType, boolean isFontBold) {
        return draw(context, new String[]{text}, baseFontSize, fontType, new int[]{colorType}, isFontBold, true);
    }

    public static Bitmap createTextBitmapDot(Context context, String text, float baseFontSize, int fontType, int colorType, boolean isFontBold) {
        if (text.length() > DOT_LENGTH) text = text.substring(0, DOT_LENGTH) + "...";
        return createTextBitmap(context, text, baseFontSize, fontType, colorType, isFontBold);
    }

    /**
     * Draws the parts side by side, part i in the colour colorMap[i] names (parts past the map's
     * end take its last colour). Padding is 8 dp each side horizontally and 12 dp vertically, or
     * none when padded is false.
     */
    static Bitmap draw(Context context, String[] parts, float baseFontSize, int fontType, int[] colorMap, boolean isFontBold, boolean padded) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        int screenWidth = (int) (metrics.widthPixels / density);
        int screenHeight = (int) (metrics.heightPixels / density);
        Paint paint = new Paint();
        paint.setTextSize(baseFontSize * density * getDensityAdjustment(metrics.densityDpi)
                * getScreenSizeAdjustment(screenWidth) * (screenWidth > screenHeight ? 0.85f : 1.0f));
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setFakeBoldText(isFontBold);
        paint.setLinearText(true);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath(fontType)));

        float width = 0;
        for (String part : parts) width += paint.measureText(part);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float height = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent);
        int horizontalPadding = padded ? (int) (8 * density) : 0;
        int verticalPadding = padded ? (int) (12 * density) : 0;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(width + 2 * horizontalPadding)),
                Math.max(1, (int) Math.ceil(height + 2 * verticalPadding)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float x = horizontalPadding;
        float y = (bitmap.getHeight() + height) / 2 - fontMetrics.descent;
        for (int i = 0; i < parts.length; i++) {
            paint.setColor(context.getColor(colorRes(context, colorMap[Math.min(i, colorMap.length - 1)])));
            canvas.drawText(parts[i], x, y, paint);
            x += paint.measureText(parts[i]);
        }
        bitmap.setDensity(metrics.densityDpi);
        return bitmap;
    }

    private static float getDensityAdjustment(int densityDpi) {
        if (densityDpi <= 120) return 0.75f;
        if (densityDpi <= 160) return 0.8f;
        if (densityDpi <= 240) return 0.9f;
        if (densityDpi <= 480) return 1.1f;
        return 1.2f;
    }

    /** screenWidth is in dp. */
    private static float getScreenSizeAdjustment(int screenWidth) {
        if (screenWidth <= 320) return 0.85f;
        if (screenWidth <= 480) return 0.95f;
        if (screenWidth <= 720) return 1.0f;
        return 1.1f;
    }

    /**
     * Indices as the callers use them; those TextBitmapCreatorTD also names keep its files. 46 is
     * the clock digits of the day-time clocks and the watch widgets.
     */
    static String fontPath(int type) {
        switch (type) {
            case 10: return "fonts/ntype_mono.otf";
            case 13: return "fonts/layer_1.ttf";
            case 14: return "fonts/layer_2.ttf";
            case 15: return "fonts/product_med.ttf";
            case 16: return "fonts/prod_sans_reg.ttf";
            case 18: return "fonts/e2.ttf";
            case 23: return "fonts/product_sans_bold.ttf";
            case 46: return "fonts/clock_digits.ttf";
            default: return "fonts/poppins_medium.ttf";
        }
    }

    /**
     * 17 is body text and 18 the accent (temperatures, counts, first word of a place); both follow
     * night mode and the "material_you" preference, as does 3, the analog clock's hour (the time
     * colour of TextBitmapCreator4). 5 and 7 are the weather placeholders, 9 the watch's device
     * label, 10 the weather status line, 11-14 the layered clock, 15 forecast ranges, 19 the
     * clock's neighbouring minutes, 30 text on the yellow earbuds card, 31 the watch's time.
     */
    static int colorRes(Context context, int type) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isDarkTheme = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        boolean isMaterialYou = preferences.getBoolean("material_you", false);
        switch (type) {
            case 3:
                if (isMaterialYou) return R.color.primary_gray;
                return isDarkTheme ? R.color.time_color_dark : R.color.time_color_light;
            case 5: return R.color.text_placeholder;
            case 7: return R.color.text_placeholder_faint;
            case 9: return R.color.text_device_label;
            case 10: return R.color.text_status;
            case 11: return R.color.material_you_secondary;
            case 12: return R.color.material_you_tetiary;
            case 13: return R.color.material_you_tetiary_bright;
            case 14: return R.color.material_you_primary;
            case 15: return R.color.text_forecast_range;
            case 17:
                if (isMaterialYou) return isDarkTheme ? R.color.dark_theme_secondary_material_you : R.color.light_theme_secondary_material_you;
                return isDarkTheme ? R.color.time_color_dark : R.color.time_color_light;
            case 18:
                if (isMaterialYou) return isDarkTheme ? R.color.dark_theme_primary_material_you : R.color.light_theme_primary_material_you;
                return isDarkTheme ? R.color.dark_theme_primary : R.color.internid_red_primary;
            case 19: return R.color.text_minute_strip;
            case 30: return R.color.black;
            case 31: return R.color.white;
            default: return R.color.internid_red_primary;
        }
    }
}
