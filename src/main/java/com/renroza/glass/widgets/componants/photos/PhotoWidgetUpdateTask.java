/*
 * Applies a prepared photo bitmap and an optional caption to a widget's RemoteViews and pushes
 * them through AppWidgetManager; PhotoBitmapTask posts it to the main looper. run() sets the photo
 * and, for non-empty text, renders a centred, word-wrapped caption bitmap at most 800 px wide into
 * text_overlay; it hides text_overlay when the text is empty. When animation is 0, it first pushes
 * the views with the photo cleared, then again at alpha 0, before the final push at full opacity.
 */
package com.renroza.glass.widgets.componants.photos;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;

import java.util.ArrayList;
import java.util.List;

public final class PhotoWidgetUpdateTask implements Runnable {
    /**
     * All state is set once by the constructor; run() only reads it.
     */
    public final Bitmap photoBitmap;
    public final RemoteViews views;
    public final String text;
    public final int baseWidth;
    public final float textScale;
    public final Context context;
    public final float marginScale;
    public final int animation;
    public final AppWidgetManager widgetManager;
    public final int appWidgetId;

    public PhotoWidgetUpdateTask(
            RemoteViews views,
            Bitmap photoBitmap,
            String text,
            int baseWidth,
            float textScale,
            Context context,
            float marginScale,
            int animation,
            AppWidgetManager widgetManager,
            int appWidgetId) {

        this.views    = views;
        this.photoBitmap = photoBitmap;
        this.text     = text;
        this.baseWidth = baseWidth;
        this.textScale = textScale;
        this.context   = context;
        this.marginScale = marginScale;
        this.animation = animation;
        this.widgetManager = widgetManager;
        this.appWidgetId   = appWidgetId;
    }

    @Override
    public final void run() {
        views.setImageViewBitmap(R.id.photo_png, photoBitmap);

        if (!text.isEmpty()) {
            // The caption size starts as baseWidth * textScale and then gets the same density and
            // screen-width multipliers as the name text in PhotoWidgetName.
            float fontSize = baseWidth * textScale;

            DisplayMetrics d    = context.getResources().getDisplayMetrics();
            float density       = d.density;
            int   dpi           = d.densityDpi;
            int   screenWidth   = (int)(d.widthPixels / density);

            float dpiMf = dpi <= DisplayMetrics.DENSITY_LOW    ? .75f :
                    dpi <= DisplayMetrics.DENSITY_MEDIUM ? .80f :
                            dpi <= DisplayMetrics.DENSITY_HIGH   ? .90f :
                                    dpi <= DisplayMetrics.DENSITY_XHIGH ? 1.10f :
                                            dpi <= DisplayMetrics.DENSITY_XXHIGH? 1.10f : 1.20f;
            float swf = screenWidth <= 320  ? .85f :
                    screenWidth <= 480  ? .95f :
                            screenWidth <= 720  ? 1.0f : 1.1f;

            // The caption bitmap is 90% of the screen width in pixels, capped at 800; a 1080 px
            // screen gives min(800, 972) = 800.
            int bitmapWidth = (int) Math.min(800, d.widthPixels * 0.90);

            Paint paint = new Paint();
            paint.setTextSize(fontSize * density * dpiMf * swf);
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setLinearText(true);
            paint.setColor(context.getColor(android.R.color.white));

            Typeface bold = Typeface.create(
                    Typeface.createFromAsset(context.getAssets(), "fonts/kingdom.ttf"),
                    Typeface.BOLD
            );
            paint.setTypeface(bold);

            // Greedy word wrap into lines that fit the padded bitmap width
            List<String> lines = new ArrayList<>();
            StringBuilder currentLine = new StringBuilder();
            int padding = (int) (16 * density);

            for (String word : text.split(" ")) {
                // testLine starts with a space when currentLine is empty, so the first word of
                // each line is measured with that space included.
                String testLine = currentLine + " " + word;
                if (paint.measureText(testLine) <= bitmapWidth - 2 * padding) {
                    if (currentLine.length() > 0) currentLine.append(" ");
                    currentLine.append(word);
                } else {
                    if (currentLine.length() > 0) {
                        lines.add(currentLine.toString());
                        currentLine = new StringBuilder(word);
                    } else {
                        // A word too wide to fit on an empty line is added as a line of its own,
                        // and currentLine stays empty.
                        lines.add(word);
                    }
                }
            }
            if (currentLine.length() > 0) lines.add(currentLine.toString());

            Paint.FontMetrics fm = paint.getFontMetrics();
            int textHeight  = (int)(fm.descent - fm.ascent);
            int lineSpacing = (int)(density * 8);
            int totalHeight = lines.size() * (textHeight + lineSpacing) + 2 * padding;

            Bitmap bmp = Bitmap.createBitmap(bitmapWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            float y = padding - fm.ascent;
            for (String line : lines) {
                float w = paint.measureText(line);
                // Each line is centred horizontally within the bitmap width.
                canvas.drawText(line, (bitmapWidth - w) / 2, y, paint);
                y += textHeight + lineSpacing;
            }
            bmp.setDensity(dpi);

            views.setImageViewBitmap(R.id.text_overlay, bmp);
            views.setViewVisibility(R.id.text_overlay, View.VISIBLE);
            views.setViewLayoutMargin(R.id.text_overlay, 1, 0f, 1);
            views.setViewLayoutMargin(R.id.text_overlay, 3, 0f, 1);
            // Margin type 1 is top and type 3 is bottom, in dp; this second top call replaces the
            // zero, leaving a top inset of baseWidth * marginScale.
            views.setViewLayoutMargin(R.id.text_overlay, 1,
                    baseWidth * marginScale, 1);
        } else {
            views.setViewVisibility(R.id.text_overlay, View.GONE);
        }

        if (animation != 0) {
            try {
                views.setImageViewBitmap(R.id.photo_png, photoBitmap);
            } catch (Exception e) {
                views.setImageViewBitmap(R.id.photo_png, photoBitmap);
            }
        } else {
            try {
                // Clear the image first, then push it again fully transparent before restoring opacity
                views.setImageViewResource(R.id.photo_png, android.R.color.transparent);
                widgetManager.updateAppWidget(appWidgetId, views);

                views.setImageViewBitmap(R.id.photo_png, photoBitmap);
                views.setInt(R.id.photo_png, "setAlpha", 0);
                widgetManager.updateAppWidget(appWidgetId, views);
                // Alpha 255 is only recorded here; it reaches the widget with the final push
                // below.
                views.setInt(R.id.photo_png, "setAlpha", 255);

            } catch (Exception e) {
                // If any step of the fade sequence throws, the photo is set directly and the final
                // push still runs.
                views.setImageViewBitmap(R.id.photo_png, photoBitmap);
            }
        }
        // Every path ends with this push, which sends the photo, caption and alpha state built up
        // above.
        widgetManager.updateAppWidget(appWidgetId, views);
    }
}
