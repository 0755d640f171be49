/*
 * Renders text into ARGB_8888 bitmaps: one centred string, or two strings side by side with their
 * own colour, font and weight. Both public entry points scale the sp size by display density, a
 * density-tier factor, a screen-width factor and an orientation factor. They then build Paint
 * objects whose colour comes from a style index, night mode and the "material_you" preference, and
 * whose typeface is loaded from a bundled asset. Every failure path is caught and logged and
 * returns a small placeholder bitmap, so callers always get a non-null Bitmap back.
 */
package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Static helpers only; no state is kept between calls, so resources, preferences and fonts are
 * read again on every call.
 */
public class TextBitmapCreatorTD {

    private static final String TAG = "TextBitmapCreatorTD";
    /**
     * Upper bounds, inclusive, of the dpi tiers tested in order by getDensityAdjustment; any
     * densityDpi above XXHDPI falls into the last tier.
     */
    private static final int LDPI = 120;
    private static final int MDPI = 160;
    private static final int HDPI = 240;
    private static final int XHDPI = 320;
    private static final int XXHDPI = 480;
    private static final int XXXHDPI = 640;

    /**
     * Width limits in dp for getScreenSizeAdjustment, compared against the display width, not the
     * shorter side.
     */
    private static final int SMALL_SCREEN = 320;
    private static final int NORMAL_SCREEN = 480;
    private static final int LARGE_SCREEN = 720;
    private static final int XLARGE_SCREEN = 960;

    /**
     * Extra text-size factor chosen by orientation, which is derived from the dp width and height
     * rather than read from Configuration.
     */
    private static final float PORTRAIT_ADJUSTMENT = 1.0f;
    private static final float LANDSCAPE_ADJUSTMENT = 0.85f;

    /**
     * Floors applied to computed sizes, because Bitmap.createBitmap throws when given a zero width
     * or height.
     */
    private static final int MIN_WIDTH = 1;
    private static final int MIN_HEIGHT = 1;

    /**
     * Calculate optimal dimensions for text bitmap with safety checks
     */
    private static Point calculateTextDimensions(Paint paint, String text, float density) {
        try {
            Rect textBounds = new Rect();
            // Width comes from measureText (the advance), not from these ink bounds; the bounds
            // only feed the height comparison below.
            paint.getTextBounds(text, 0, text.length(), textBounds);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();

            // Padding scales with density and truncates, e.g. density 2.75 gives 22 px horizontal
            // and 33 px vertical.
            int horizontalPadding = (int)(8 * density);
            int verticalPadding = (int)(12 * density);

            // Ensure minimum padding
            horizontalPadding = horizontalPadding < 1 ? 1 : horizontalPadding;
            verticalPadding = verticalPadding < 1 ? 1 : verticalPadding;

            // Takes whichever is taller, the glyph ink box or the font's ascent+descent, so tall
            // glyphs and the full line height both fit.
            float textHeight = Math.max(textBounds.height(),
                    Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent));

            // Ensure textHeight is positive
            textHeight = textHeight <= 0 ? paint.getTextSize() : textHeight;

            // Padding is added on both sides, e.g. an advance of 180.4 px with 22 px padding gives
            // ceil(224.4) = 225.
            int width = (int) Math.ceil(paint.measureText(text) + horizontalPadding * 2);
            int height = (int) Math.ceil(textHeight + verticalPadding * 2);

            // Ensure minimum dimensions
            width = Math.max(width, MIN_WIDTH);
            height = Math.max(height, MIN_HEIGHT);

            return new Point(width, height);
        } catch (Exception e) {
            Log.e(TAG, "Error calculating text dimensions", e);
            // Same 100x50 size that createFallbackBitmap draws, so a sizing failure still yields a
            // usable bitmap.
            return new Point(100, 50); // Return safe fallback dimensions
        }
    }

    /**
     * Create a fallback bitmap in case of errors
     */
    private static Bitmap createFallbackBitmap() {
        // Draws "Error" in 12 px black at x=10 on baseline 30 on a transparent 100x50 bitmap; if
        // even that throws, a blank 1x1 bitmap is returned so the result is never null.
        try {
            int width = 100;
            int height = 50;
            Bitmap fallback = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(fallback);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(12);
            paint.setAntiAlias(true);
            canvas.drawText("Error", 10, 30, paint);
            return fallback;
        } catch (Exception e) {
            Log.e(TAG, "Even fallback bitmap creation failed", e);
            // Create a minimal 1x1 bitmap as absolute fallback
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Create the final bitmap with safety checks
     */
    private static Bitmap createFinalBitmap(Paint paint, String text, Point dimensions, int densityDpi) {
        // Allocates at the size from calculateTextDimensions and centres the text both ways; any
        // failure falls back to the placeholder bitmap.
        try {
            Bitmap bitmap = Bitmap.createBitmap(dimensions.x, dimensions.y, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Uses only the font metrics, not the ink bounds, so the vertical centring is the same
            // for every string at a given paint.
            float textHeight = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent);

            // Centres the ascent-to-descent box: with height 100, ascent -30 and descent 8,
            // textHeight is 38, so baseline = 138/2 - 8 = 61, leaving 31 px above and below.
            float baselineY = (dimensions.y + textHeight) / 2f - fontMetrics.descent;
            float textWidth = paint.measureText(text);
            // The bitmap width is the advance plus twice the padding, so this puts the text start
            // at about the horizontal padding.
            float baselineX = (dimensions.x - textWidth) / 2f;

            canvas.drawText(text, baselineX, baselineY, paint);
            // Tags the bitmap with the display's dpi so it is treated as already device-scaled and
            // not rescaled again when drawn.
            bitmap.setDensity(densityDpi);

            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Error creating final bitmap", e);
            return createFallbackBitmap();
        }
    }

    /**
     * Create a bitmap with two parts of text in different colors
     * with comprehensive error handling
     */
    public static Bitmap createSplitTextBitmap(Context context, String firstPart, String secondPart,
                                               float textSizeSp, int firstTypefaceStyle, int secondTypefaceStyle,
                                               int firstTextColor, int secondTextColor,
                                               boolean firstPartBold, boolean secondPartBold) {
        // Early validation
        if (context == null) {
            Log.e(TAG, "Context is null");
            return createFallbackBitmap();
        }

        // Ensure strings are not null
        firstPart = firstPart == null ? "" : firstPart;
        // Null parts become empty strings, so one side may be missing and the other is still drawn
        // alone.
        secondPart = secondPart == null ? "" : secondPart;

        // Check if both strings are empty
        if (firstPart.trim().isEmpty() && secondPart.trim().isEmpty()) {
            // Whitespace-only on both sides counts as empty; a single non-empty part is enough to
            // continue.
            Log.w(TAG, "Both text strings are empty");
            return createFallbackBitmap();
        }

        try {
            // Get display metrics
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // density is the px-per-dp factor, used for the text size and to convert pixel sizes
            // to dp below.
            float density = displayMetrics.density;
            int densityDpi = displayMetrics.densityDpi;

            // Validate density
            if (density <= 0) {
                Log.w(TAG, "Invalid density: " + density);
                // A zero density would make the dp division below infinite or NaN, so 1.0 is
                // substituted first.
                density = 1.0f; // Use default density
            }

            // Calculate screen metrics
            int widthDp = (int) (displayMetrics.widthPixels / density);
            int heightDp = (int) (displayMetrics.heightPixels / density);
            // Square displays count as portrait.
            boolean isLandscape = widthDp > heightDp;

            // Example: 14 sp, density 2.75, 440 dpi, 1080 px width (392 dp, portrait) gives 14 *
            // 2.75 * 1.10 * 0.95 * 1.0 ≈ 40.23 px.
            float adjustedTextSize = textSizeSp * density *
                    getDensityAdjustment(densityDpi) *
                    getScreenSizeAdjustment(widthDp) *
                    (isLandscape ? LANDSCAPE_ADJUSTMENT : PORTRAIT_ADJUSTMENT);

            // Ensure text size is positive
            if (adjustedTextSize < 1) {
                // Sizes below 1 px, including zero or negative sp inputs, are replaced by 12 px.
                adjustedTextSize = 12; // Use minimum safe size
            }

            // Both paints share the adjusted size; only the typeface, colour and fake-bold flag
            // differ per part.
            Paint firstPartPaint = initializePaint(context, adjustedTextSize,
                    firstTypefaceStyle, firstTextColor, firstPartBold);
            Paint secondPartPaint = initializePaint(context, adjustedTextSize,
                    secondTypefaceStyle, secondTextColor, secondPartBold);

            // Verify paints were properly initialized
            if (firstPartPaint == null || secondPartPaint == null) {
                Log.e(TAG, "Failed to initialize paint objects");
                return createFallbackBitmap();
            }

            // Calculate sizes
            Rect firstPartBounds = new Rect();
            Rect secondPartBounds = new Rect();
            firstPartPaint.getTextBounds(firstPart, 0, firstPart.length(), firstPartBounds);
            secondPartPaint.getTextBounds(secondPart, 0, secondPart.length(), secondPartBounds);

            // An empty part adds no width, and the second part then starts at x=0.
            float firstPartWidth = firstPart.isEmpty() ? 0 : firstPartPaint.measureText(firstPart);
            float secondPartWidth = secondPart.isEmpty() ? 0 : secondPartPaint.measureText(secondPart);

            Paint.FontMetrics firstPartMetrics = firstPartPaint.getFontMetrics();
            Paint.FontMetrics secondPartMetrics = secondPartPaint.getFontMetrics();

            // Each part's line height is ascent+descent of its own font, since the two typefaces
            // can have different metrics.
            float firstPartHeight = Math.abs(firstPartMetrics.ascent) + Math.abs(firstPartMetrics.descent);
            float secondPartHeight = Math.abs(secondPartMetrics.ascent) + Math.abs(secondPartMetrics.descent);
            // The taller font decides the bitmap height, so the shorter part gets extra space
            // above and below.
            float maxHeight = Math.max(firstPartHeight, secondPartHeight);

            // Ensure minimum height
            maxHeight = !(maxHeight <= 0) ? maxHeight : adjustedTextSize;

            // Only vertical padding is added here; the width is exactly the two advances, so the
            // text touches both side edges.
            int verticalPadding = (int)(12 * density);
            verticalPadding = verticalPadding < 1 ? 1 : verticalPadding;

            // Example: advances 120.3 and 85.6 px give ceil(205.9) = 206 px.
            int width = (int) Math.ceil(firstPartWidth + secondPartWidth);
            int height = (int) Math.ceil(maxHeight + verticalPadding * 2);

            // Ensure minimum dimensions
            width = Math.max(width, MIN_WIDTH);
            height = Math.max(height, MIN_HEIGHT);

            // Create bitmap with validated dimensions
            Log.d(TAG, "Creating bitmap with dimensions: " + width + "x" + height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Draw first part if present
            if (!firstPart.isEmpty()) {
                // Each part is centred on its own ascent-to-descent box, using the same formula as
                // createFinalBitmap, so two fonts with different metrics can sit on different
                // baselines.
                canvas.drawText(firstPart, 0, (height + firstPartHeight) / 2f - firstPartMetrics.descent, firstPartPaint);
            }

            // Draw second part right after the first one, if present
            if (!secondPart.isEmpty()) {
                // Starts where the first part's advance ends, which is 0 when the first part is
                // empty.
                canvas.drawText(secondPart, firstPartWidth,
                        (height + secondPartHeight) / 2f - secondPartMetrics.descent, secondPartPaint);
            }

            // Same dpi tagging as createFinalBitmap.
            bitmap.setDensity(densityDpi);
            return bitmap;

        } catch (Exception e) {
            Log.e(TAG, "Error creating split text bitmap", e);
            return createFallbackBitmap();
        }
    }

    /**
     * Create a bitmap with text and appropriate dimensions
     * with comprehensive error handling
     */
    public static Bitmap createTextBitmap(Context context, String text, float textSizeSp,
                                          int typefaceStyle, int textColor, boolean isBold) {
        // Early validation
        if (context == null || text == null || text.trim().isEmpty()) {
            // Unlike the split variant, text that is null or only whitespace is rejected outright.
            Log.w(TAG, "Invalid input parameters for createTextBitmap");
            return createFallbackBitmap();
        }

        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            int densityDpi = displayMetrics.densityDpi;

            // Validate density
            if (density <= 0) {
                Log.w(TAG, "Invalid density: " + density);
                density = 1.0f; // Use default density
            }

            int widthDp = (int) (displayMetrics.widthPixels / density);
            int heightDp = (int) (displayMetrics.heightPixels / density);
            // Square displays count as portrait.
            boolean isLandscape = widthDp > heightDp;

            // Same scaling formula and example as in createSplitTextBitmap.
            float adjustedTextSize = textSizeSp * density *
                    getDensityAdjustment(densityDpi) *
                    getScreenSizeAdjustment(widthDp) *
                    (isLandscape ? LANDSCAPE_ADJUSTMENT : PORTRAIT_ADJUSTMENT);

            // Ensure text size is positive
            if (adjustedTextSize < 1) {
                adjustedTextSize = 12; // Use minimum safe size
            }

            Paint paint = initializePaint(context, adjustedTextSize, typefaceStyle, textColor, isBold);
            // The density passed here is the one already corrected from zero, so the padding is
            // never computed from a zero density.
            Point dimensions = calculateTextDimensions(paint, text, density);

            // Validate dimensions before creating bitmap
            if (dimensions.x <= 0 || dimensions.y <= 0) {
                // Guard before allocation; calculateTextDimensions already floors both sides at 1.
                Log.w(TAG, "Invalid dimensions calculated: " + dimensions.x + "x" + dimensions.y);
                return createFallbackBitmap();
            }

            // Drawing failures are handled inside createFinalBitmap, which returns the placeholder
            // itself.
            return createFinalBitmap(paint, text, dimensions, densityDpi);

        } catch (Exception e) {
            Log.e(TAG, "Error creating text bitmap", e);
            return createFallbackBitmap();
        }
    }

    /**
     * Tiers are checked lowest first with inclusive bounds, e.g. 440 dpi passes 320 and stops at
     * 480, giving 1.10; the 320 and 480 tiers return the same factor.
     */
    private static float getDensityAdjustment(int densityDpi) {
        if (densityDpi <= LDPI) return 0.75f;
        if (densityDpi <= MDPI) return 0.80f;
        if (densityDpi <= HDPI) return 0.90f;
        if (densityDpi <= XHDPI) return 1.10f;
        if (densityDpi <= XXHDPI) return 1.10f;
        return 1.20f;
    }

    /**
     * Takes the width in dp, e.g. 392 dp is above 320 and at most 480, giving 0.95; anything above
     * 720 gets 1.10.
     */
    private static float getScreenSizeAdjustment(int widthDp) {
        if (widthDp <= SMALL_SCREEN) return 0.85f;
        if (widthDp <= NORMAL_SCREEN) return 0.95f;
        if (widthDp <= LARGE_SCREEN) return 1.0f;
        return 1.10f;
    }

    /**
     * Initialize Paint with safe fallbacks for all parameters
     */
    private static Paint initializePaint(Context context, float textSize,
                                         int typefaceStyle, int textColor, boolean isBold) {
        // Builds a fresh Paint per call; colour and typeface are applied by helpers with their own
        // catch blocks, so a failure in one leaves the other's fallback in place.
        try {
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            // Subpixel positioning together with linear text below keeps glyph advances unrounded,
            // so the measured widths match the positions used for drawing.
            paint.setSubpixelText(true);

            if (isBold) {
                // Bold is simulated by stroke thickening on the chosen font, not by picking a bold
                // typeface.
                paint.setFakeBoldText(true);
            } else {
                paint.setFakeBoldText(false);
            }

            paint.setLinearText(true);
            setPaintColor(context, paint, textColor);
            setPaintTypeface(context, paint, typefaceStyle);

            return paint;
        } catch (Exception e) {
            Log.e(TAG, "Error initializing paint", e);
            // Return a basic fallback paint
            Paint fallback = new Paint();
            // Keeps the caller's size when it is positive, otherwise uses 12 px with the default
            // typeface and black.
            fallback.setTextSize(textSize > 0 ? textSize : 12);
            fallback.setAntiAlias(true);
            fallback.setColor(Color.BLACK);
            return fallback;
        }
    }

    /**
     * Set paint color with a fallback on error
     */
    private static void setPaintColor(Context context, Paint paint, int colorStyle) {
        // Picks a colour resource id from colorStyle; styles 0, 1 and 3 also depend on night mode
        // and the "material_you" preference, while 4 depends only on the preference.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Masking isolates the night bits of uiMode; only UI_MODE_NIGHT_YES counts as night,
            // so an undefined setting is treated as day.
            int currentNightMode = context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            boolean isNightMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES;
            // A missing preference reads as false, which selects the non-Material You resources.
            boolean materialYou = prefs.getBoolean("material_you", false);

            // Color resource ids
            int colorRes = 2131099706; // Default fallback color
            // Style indexes outside 0 to 17 match no case and keep the default id set above.
            switch (colorStyle) {
                case 0:
                    colorRes = materialYou ?
                            (isNightMode ? 2131099705 : 2131099707) :
                            (isNightMode ? 2131099704 : 2131099706);
                    break;
                case 1:
                    colorRes = materialYou ?
                            (isNightMode ? 2131099710 : 2131099712) :
                            (isNightMode ? 2131099709 : 2131099711);
                    break;
                case 2:
                    colorRes = 2131099700;
                    break;
                case 3:
                    colorRes = materialYou ? 2131099694 :
                            (isNightMode ? 2131099716 : 2131099714);
                    break;
                case 4:
                    colorRes = materialYou ? 2131099694 : 2131099716;
                    break;
                case 5:
                    colorRes = 2131099806;
                    break;
                case 6:
                    colorRes = 2131099699;
                    break;
                case 7:
                    colorRes = 2131099807;
                    break;
                case 8:
                    colorRes = 2131099808;
                    break;
                case 9:
                    colorRes = 2131099733;
                    break;
                case 10:
                    colorRes = 2131099734;
                    break;
                case 11:
                    colorRes = 2131099809;
                    break;
                case 12:
                    colorRes = 2131099731;
                    break;
                case 13:
                    colorRes = 2131099732;
                    break;
                case 14:
                    colorRes = 2131100778;
                    break;
                case 15:
                    colorRes = 2131100899;
                    break;
                case 16:
                    colorRes = 2131100896;
                    break;
                case 17:
                    colorRes = 2131100901;
                    break;
            }

            // getColor resolves the id against the current theme; if the id is not found it throws
            // and the catch below uses black.
            paint.setColor(context.getColor(colorRes));
        } catch (Exception e) {
            Log.e(TAG, "Error setting paint color", e);
            paint.setColor(Color.BLACK); // Safe fallback
        }
    }

    /**
     * Set paint typeface with comprehensive error handling
     */
    private static void setPaintTypeface(Context context, Paint paint, int typefaceStyle) {
        // Maps indexes 0 to 23 to font asset paths, and any other index to the same path as index
        // 1.
        try {
            String fontPath;
            switch (typefaceStyle) {
                case 0:  fontPath = "fonts/popins_bold.ttf"; break;
                case 1:  fontPath = "fonts/poppins_medium.ttf"; break;
                case 2:  fontPath = "fonts/popins_thin.ttf"; break;
                case 3:  fontPath = "fonts/poppins_extra_light.ttf"; break;
                case 4:  fontPath = "fonts/nothing_5_7.ttf"; break;
                case 5:  fontPath = "fonts/poppins_regular.ttf"; break;
                case 6:  fontPath = "fonts/glimmer_of_light.otf"; break;
                case 7:  fontPath = "fonts/robot_reg.ttf"; break;
                case 8:  fontPath = "fonts/arrow_ns.ttf"; break;
                case 9:  fontPath = "fonts/arrow_nr.ttf"; break;
                case 10: fontPath = "fonts/ntype_mono.otf"; break;
                case 11: fontPath = "fonts/ntype_.otf"; break;
                case 12: fontPath = "fonts/arrow_shape_f.ttf"; break;
                case 13: fontPath = "fonts/layer_1.ttf"; break;
                case 14: fontPath = "fonts/layer_2.ttf"; break;
                case 15: fontPath = "fonts/product_med.ttf"; break;
                case 16: fontPath = "fonts/prod_sans_reg.ttf"; break;
                case 17: fontPath = "fonts/e1.ttf"; break;
                case 18: fontPath = "fonts/e2.ttf"; break;
                case 19: fontPath = "fonts/d1.ttf"; break;
                case 20: fontPath = "fonts/d2.ttf"; break;
                case 21: fontPath = "fonts/g1.ttf"; break;
                case 22: fontPath = "fonts/kingdom.ttf"; break;
                case 23: fontPath = "fonts/product_sans_bold.ttf"; break;
                default: fontPath = "fonts/poppins_medium.ttf";
            }

            // createFromAsset throws when the path is not in the assets, which lands in the catch
            // and falls back to Typeface.DEFAULT.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            paint.setTypeface(typeface);
        } catch (Exception e) {
            Log.e(TAG, "Error setting typeface, using default", e);
            paint.setTypeface(Typeface.DEFAULT); // Fallback to default typeface
        }
    }
}
