/*
 * Draws a string as a vertical column, one character per row, each row centred horizontally, into
 * a transparent bitmap tagged with the display dpi. createVerticalTextBitmap scales the sp size
 * with the same density, screen-width and orientation factors as TextBitmapCreatorTD. It builds a
 * fixed-font, fixed-colour TextPaint, sizes the bitmap, then draws. No validation or exception
 * handling is done here, so the context and text must be non-null and any error reaches the
 * caller.
 */
package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;

/**
 * Mirrors the scaling tables of TextBitmapCreatorTD so vertical and horizontal text end up at
 * matching sizes.
 */
public class TextBitmapCreatorVertical {
    private static final int LDPI = 120;
    private static final int MDPI = 160;
    private static final int HDPI = 240;
    private static final int XHDPI = 320;
    private static final int XXHDPI = 480;
    private static final int XXXHDPI = 640;

    private static final int SMALL_SCREEN = 320;
    private static final int NORMAL_SCREEN = 480;
    private static final int LARGE_SCREEN = 720;
    private static final int XLARGE_SCREEN = 960;

    private static final float PORTRAIT_ADJUSTMENT = 1.0f;
    private static final float LANDSCAPE_ADJUSTMENT = 0.85f;

    /**
     * Width is the widest single character plus 8 dp of padding per side; height is one 0.8-line
     * step per character plus 12 dp per side. E.g. 3 chars with 40 px line height and 33 px
     * padding gives ceil(96 + 66) = 162.
     */
    private static Point calculateVerticalTextDimensions(TextPaint paint, String text, float density) {
        int horizontalPadding = (int)(8 * density);
        int verticalPadding = (int)(12 * density);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float charHeight = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent);
        // Rows overlap by 20% of the line height, so glyphs stack closer than normal line spacing.
        float verticalSpacing = charHeight * 0.8f; // Slightly tighter vertical spacing

        float maxWidth = 0;
        // Measured one char at a time because each is drawn alone; with an empty string the size
        // comes from padding alone.
        for (int i = 0; i < text.length(); i++) {
            String singleChar = String.valueOf(text.charAt(i));
            maxWidth = Math.max(maxWidth, paint.measureText(singleChar));
        }

        int width = (int) Math.ceil(maxWidth + horizontalPadding * 2);
        int height = (int) Math.ceil(verticalSpacing * text.length() + verticalPadding * 2);

        return new Point(width, height);
    }

    private static Bitmap createVerticalBitmap(TextPaint paint, String text, Point dimensions, int densityDpi) {
        Bitmap bitmap = Bitmap.createBitmap(dimensions.x, dimensions.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT); // Set transparent background

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float charHeight = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent);
        float verticalSpacing = charHeight * 0.8f;

        float totalTextHeight = charHeight + (verticalSpacing * (text.length() - 1));
        // Centres the whole column: 3 chars with 40 px height and 32 px spacing span 104 px, so in
        // a 162 px bitmap the first baseline is 29 px plus the ascent.
        float verticalPosition = (dimensions.y - totalTextHeight) / 2 + Math.abs(fontMetrics.ascent);

        for (int i = 0; i < text.length(); i++) {
            String singleChar = String.valueOf(text.charAt(i));
            // Each character is centred on its own advance, so narrow and wide glyphs line up on
            // the column's axis.
            float horizontalPosition = (dimensions.x - paint.measureText(singleChar)) / 2;
            canvas.drawText(singleChar, horizontalPosition, verticalPosition, paint);
            verticalPosition += verticalSpacing;
        }

        bitmap.setDensity(densityDpi);
        return bitmap;
    }

    /**
     * Same adjusted-size formula as TextBitmapCreatorTD, but without the zero-density or
     * minimum-size guards.
     */
    public static Bitmap createVerticalTextBitmap(Context context, String text, float textSizeSp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int densityDpi = displayMetrics.densityDpi;

        int widthDp = (int) (displayMetrics.widthPixels / density);
        int heightDp = (int) (displayMetrics.heightPixels / density);
        boolean isLandscape = widthDp > heightDp;

        float adjustedTextSize = textSizeSp * density *
                getDensityAdjustment(densityDpi) *
                getScreenSizeAdjustment(widthDp) *
                (isLandscape ? LANDSCAPE_ADJUSTMENT : PORTRAIT_ADJUSTMENT);

        TextPaint paint = initializeTextPaint(context, adjustedTextSize);
        Point dimensions = calculateVerticalTextDimensions(paint, text, density);

        return createVerticalBitmap(paint, text, dimensions, densityDpi);
    }

    private static float getDensityAdjustment(int densityDpi) {
        if (densityDpi <= LDPI) return 0.75f;
        if (densityDpi <= MDPI) return 0.80f;
        if (densityDpi <= HDPI) return 0.90f;
        if (densityDpi <= XHDPI) return 1.10f;
        if (densityDpi <= XXHDPI) return 1.10f;
        return 1.20f;
    }

    private static float getScreenSizeAdjustment(int widthDp) {
        if (widthDp <= SMALL_SCREEN) return 0.85f;
        if (widthDp <= NORMAL_SCREEN) return 0.95f;
        if (widthDp <= LARGE_SCREEN) return 1.0f;
        return 1.10f;
    }

    /**
     * Always uses the same asset font; a missing asset makes createFromAsset throw out of this
     * method.
     */
    private static TextPaint initializeTextPaint(Context context, float textSize) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setSubpixelText(true);
        paint.setLinearText(true);
        setPaintColor(context, paint);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/product_med.ttf"));
        return paint;
    }

    /**
     * Applies the same colour resource that TextBitmapCreatorTD uses for colorStyle 16.
     */
    private static void setPaintColor(Context context, TextPaint paint) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int nightMode = context.getResources().getConfiguration().uiMode;
        boolean materialYou = prefs.getBoolean("material_you", false);

        // Color resource id; the same color is used regardless of mode
        paint.setColor(context.getColor(2131100896));
    }
}
