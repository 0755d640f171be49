/*
 * Renders a string as up to two lines in a transparent ARGB_8888 bitmap drawn in one color.
 * createTextBitmap replaces null or blank text with a single space, scales the font size by
 * display density, dpi bucket, dp width and orientation, and builds a Paint whose color and asset
 * typeface are fixed once from their type indices. formatTextWithLineBreak splits the text at its
 * first space and shortens the remainder. calculateMultiLineTextDimensions sizes the bitmap from
 * the non-empty lines, and createMultiLineBitmap draws them from the top. The color follows night
 * mode and a shared preference read when the Paint is built.
 */
package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.renroza.glass.widgets.R;

public class TextBitmapCreatorB {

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
     * Applied when the dp width exceeds the dp height; equal sides count as portrait.
     */
    private static final float LANDSCAPE_ADJUSTMENT = 0.85f;
    private static final float PORTRAIT_ADJUSTMENT = 1.0f;


    private static int countNonEmptyLines(String[] text) {
        int count = 0;
        for (String line : text) {
            if (line != null && !line.isEmpty()) {
                count++;
            }
        }
        // Ensure at least 1 line to prevent zero dimensions
        return Math.max(1, count);
    }

    private static Point calculateTextDimensions(Paint paint, String text, float density) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float width = paint.measureText(text);
        float height = Math.max(bounds.height(), Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent));

        int horizontalPadding = (int)(8 * density);
        int verticalPadding = (int)(12 * density);

        int bitmapWidth = (int)Math.ceil(width + (2 * horizontalPadding));
        int bitmapHeight = (int)Math.ceil(height + (2 * verticalPadding));

        return new Point(bitmapWidth, bitmapHeight);
    }

    /**
     * Only non-empty lines count. Width is the widest line plus twice the side padding, and height
     * is one line height per line plus one spacing between neighbors plus top and bottom padding.
     * At density 2.75 the padding is 11 and (int)16.5 = 16 and the spacing (int)5.5 = 5, so two
     * lines of height 52 give 2 × 52 + 5 + 32 = 141 px.
     */
    private static Point calculateMultiLineTextDimensions(Paint paint, String[] lines, float density) {
        int horizontalPadding = (int) (4 * density);
        int verticalPadding = (int) (6 * density);
        int lineSpacing = (int) (2 * density);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float singleLineHeight = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent);

        int maxWidth = 0;
        for (String line : lines) {
            if (line != null && !line.isEmpty()) {
                int lineWidth = (int) Math.ceil(paint.measureText(line) + (2 * horizontalPadding));
                maxWidth = Math.max(maxWidth, lineWidth);
            }
        }

        int lineCount = 0;
        for (String line : lines) {
            if (line != null && !line.isEmpty()) {
                lineCount++;
            }
        }

        // With no non-empty line the count is 0, so the spacing term turns negative: 2 × 16 − 5 =
        // 27 at density 2.75. maxWidth stays 0 and is clamped by the caller.
        int totalHeight = (int) Math.ceil(singleLineHeight * lineCount + (lineSpacing * (lineCount - 1)) + (2 * verticalPadding));

        return new Point(maxWidth, totalHeight);
    }


    private static Bitmap createFinalBitmap(Paint paint, String text, Point dimensions, int densityDpi) {
        Bitmap bitmap = Bitmap.createBitmap(dimensions.x, dimensions.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float width = paint.measureText(text);
        float height = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent);

        float x = (dimensions.x - width) / 2;
        float y = ((float) dimensions.y + height) / 2 - fontMetrics.descent;

        canvas.drawText(text, x, y, paint);
        bitmap.setDensity(densityDpi);
        return bitmap;
    }

    /**
     * Layout differs from the measurement. The first baseline sits at ascent plus 10% of the
     * bitmap height, x is 5% of the width but no more than the side padding, and each line steps
     * by 1.15 line heights. Empty lines
     * are skipped without leaving a gap.
     */
    private static Bitmap createMultiLineBitmap(Paint paint, String[] lines, Point dimensions, int densityDpi) {
        Bitmap bitmap = Bitmap.createBitmap(dimensions.x, dimensions.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float singleLineHeight = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent);
        float lineSpacing = singleLineHeight * 0.15f;

        // Example: bitmap height 141 and ascent −40 put the first baseline at 40 + 14.1 = 54.1,
        // and the second at 54.1 + 52 × 1.15 = 113.9.
        float startY = Math.abs(fontMetrics.ascent) + (dimensions.y * 0.1f);
        float maxLineWidth = 0f;
        for (String line : lines) {
            if (line != null && !line.isEmpty()) {
                maxLineWidth = Math.max(maxLineWidth, paint.measureText(line));
            }
        }
        // Example: a 200 px bitmap for a 178 px widest line gives min(10, 11) = 10. With a width
        // of 1 and no text, it gives min(0.05, 0.5) = 0.05 and nothing is drawn.
        float startX = Math.min(dimensions.x * 0.05f, Math.max(0f, (dimensions.x - maxLineWidth) / 2));

        for (String line : lines) {
            if (line != null && !line.isEmpty()) {
                canvas.drawText(line, startX, startY, paint);
                startY += singleLineHeight + lineSpacing;
            }
        }

        bitmap.setDensity(densityDpi);
        return bitmap;
    }

    /**
     * A null, empty or whitespace-only string becomes one space, which splits into two empty
     * lines. The measured width is then 0 and the height 27 at density 2.75, so the clamps below
     * yield a fully transparent 1 by 27 bitmap. Example: base size 14 at density 2.75 (440 dpi) on
     * a display 392 dp wide in portrait gives 14 × 2.75 × 1.1 × 0.95 ≈ 40.23 px.
     */
    public static Bitmap createTextBitmap(Context context, String text, float baseFontSize, int fontType, int colorType, boolean isFontBold) {
        String safeText = (text == null || text.trim().isEmpty()) ? " " : text;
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
        Paint paint = initializePaint(context, adjustedFontSize, fontType, colorType, isFontBold);
        String[] formattedText = formatTextWithLineBreak(safeText);
        Point dimensions = calculateMultiLineTextDimensions(paint, formattedText, density);
        // Bitmap.createBitmap throws IllegalArgumentException for a side of 0 or less, which the
        // all-empty case above produces for the width.
        dimensions.x = Math.max(1, dimensions.x);
        dimensions.y = Math.max(1, dimensions.y);
        return createMultiLineBitmap(paint, formattedText, dimensions, densityDpi);
    }

    /**
     * Always returns two entries: the text before the first space, and everything after it, cut to
     * 10 characters plus "..." when longer. Only the first space splits, so "Hello wonderful
     * world" gives "Hello" and "wonderful ...", whose tenth kept character is the space. With no
     * space the second entry is empty; with a leading space the first one is.
     */
    private static String[] formatTextWithLineBreak(String text) {
        String[] lines = new String[2];
        int firstSpaceIndex = text.indexOf(' ');
        if (firstSpaceIndex != -1) {
            lines[0] = text.substring(0, firstSpaceIndex);
            String remainingText = text.substring(firstSpaceIndex + 1);
            lines[1] = remainingText.length() > 10 ? remainingText.substring(0, 10) + "..." : remainingText;
        } else {
            lines[0] = text;
            lines[1] = "";
        }
        return lines;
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
     * Color and typeface are both fixed here, so every line in the bitmap is drawn in the one
     * color chosen by colorType.
     */
    private static Paint initializePaint(Context context, float fontSize, int fontType, int colorType, boolean isFontBold) {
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
        setPaintColor(context, paint, colorType);
        setPaintTypeface(context, paint, fontType);

        return paint;
    }

    /**
     * Resolves colorType from the night-mode bits of the current configuration and the boolean
     * "material_you" preference, false when absent. Indices 0 to 4 vary with those two flags, 5
     * and 17 are fixed, 6 to 8 use literal resource ids, and every other value, including 9 to 16,
     * takes the default.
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
            case 5: // Rose color
                colorResId = R.color.rose_500;
                break;
            case 6:
                colorResId = 2131099699;
                break;
            case 7:
                colorResId = 2131099807;
                break;
            case 8:
                colorResId = 2131099808;
                break;
            case 17:
                colorResId= R.color.material_you_primary;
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
     * Indices 0 to 16 map to asset paths, and unknown values reuse the index-1 file. The file is
     * loaded on every call, and Typeface.createFromAsset throws a RuntimeException if it is
     * missing from assets.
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
                fontPath = "fonts/layer_1.ttf";
                break;
            case 14:
                fontPath = "fonts/layer_2.ttf";
                break;
            case 15:
                fontPath = "fonts/product_med.ttf";
                break;
            case 16:
                fontPath = "fonts/modak.ttf";
                break;
            default:
                fontPath = "fonts/poppins_medium.ttf";
                break;
        }
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
    }
}
