package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the music widgets' progress ring: a faint full track and, over it, an arc in the given
 * colour from the top clockwise, percent of the way round.
 */
public class CircularProgressCreator {
    public static Bitmap getSolidCircularProgressBitmap(Context context, int percent, int size, int color) {
        int px = Math.round(size * context.getResources().getDisplayMetrics().density);
        if (px <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float stroke = px / 12f;
        RectF bounds = new RectF(stroke / 2, stroke / 2, px - stroke / 2, px - stroke / 2);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) / 4);
        canvas.drawOval(bounds, paint);
        paint.setColor(color);
        canvas.drawArc(bounds, -90, 360f * percent / 100, false, paint);
        return bitmap;
    }
}
