/*
 * Chooses a cache and a layout by kind and looks the photo Uri up in that cache. On a miss it
 * decodes the photo at 200 by 200 through the matching provider's helper and stores the result. It
 * then sends a partial widget update that carries only the photo view.
 */
package bitmaps;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider3;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider3R;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider4;
import com.renroza.glass.widgets.componants.creative.ThreeContactWidgetR;

/**
 * Loads a contact photo off the main thread through the provider's cache, then shows it on the
 * widget. Kind 0: ContactWidgetProvider3, 1: ContactWidgetProvider3R, 2: ContactWidgetProvider4,
 * 3: a slot of ThreeContactWidgetR. The view is set on the main thread, after the provider's own
 * update that started this task.
 */
public class PhotoLoadTask implements Runnable {
    /**
     * Passed as both the target width and the target height to each provider's decode helper.
     */
    private static final int PHOTO_SIZE = 200;

    private final AppWidgetManager appWidgetManager;
    private final int appWidgetId;
    private final Context context;
    private final String photoUri;
    private final int viewId;
    private final int kind;

    /**
     * The target view defaults to R.id.contact_pic; the protected constructor lets a subclass aim
     * at another image view.
     */
    public PhotoLoadTask(AppWidgetManager appWidgetManager, int appWidgetId, Context context, String photoUri, int kind) {
        this(appWidgetManager, appWidgetId, context, photoUri, R.id.contact_pic, kind);
    }

    protected PhotoLoadTask(AppWidgetManager appWidgetManager, int appWidgetId, Context context, String photoUri, int viewId, int kind) {
        this.appWidgetManager = appWidgetManager;
        this.appWidgetId = appWidgetId;
        this.context = context;
        this.photoUri = photoUri;
        this.viewId = viewId;
        this.kind = kind;
    }

    @Override
    public void run() {
        BitmapLruCache cache;
        int layout;
        // Any kind other than 0, 1 or 2 takes the default branch and uses ThreeContactWidgetR's
        // cache and layout, both here and in the decode switch below.
        switch (kind) {
            case 0:
                cache = ContactWidgetProvider3.photoCache;
                layout = R.layout.widget_contact_3;
                break;
            case 1:
                cache = ContactWidgetProvider3R.bitmapCache;
                layout = R.layout.contact_widget_3r;
                break;
            case 2:
                cache = ContactWidgetProvider4.bitmapCache;
                layout = R.layout.contact_widget_4;
                break;
            default:
                cache = ThreeContactWidgetR.bitmapCache;
                layout = R.layout.three_contact_widget_layout;
                break;
        }
        // The cache is keyed by the raw Uri string, so a photo shown twice by one provider is
        // decoded once; each provider has its own cache, so different kinds share no hits.
        Bitmap bitmap = cache.get(photoUri);
        if (bitmap == null) {
            Uri uri = Uri.parse(photoUri);
            switch (kind) {
                case 0:
                    bitmap = ContactWidgetProvider3.loadScaledBitmap(context, uri, PHOTO_SIZE, PHOTO_SIZE);
                    break;
                case 1:
                    bitmap = ContactWidgetProvider3R.decodeSampledBitmap(context, uri, PHOTO_SIZE, PHOTO_SIZE);
                    break;
                case 2:
                    bitmap = ContactWidgetProvider4.decodeSampledBitmap(context, uri, PHOTO_SIZE, PHOTO_SIZE);
                    break;
                default:
                    bitmap = ThreeContactWidgetR.decodeSampledBitmap(context, uri, PHOTO_SIZE, PHOTO_SIZE);
                    break;
            }
            // A failed decode caches nothing and sends no update, so the widget keeps what its
            // provider drew and a later task decodes again.
            if (bitmap == null) {
                return;
            }
            cache.put(photoUri, bitmap);
        }
        // A fresh RemoteViews holding just the image works because a partial update merges into
        // the views the widget already shows rather than replacing them.
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setImageViewBitmap(viewId, bitmap);
        // Only the widget update is handed to the main looper; the bitmap and views are final
        // locals, so the lambda sees the finished values.
        new Handler(Looper.getMainLooper()).post(() -> appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views));
    }
}
