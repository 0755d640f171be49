package bitmaps;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A memory cache of contact photos keyed by their Uri, sized in kilobytes. The kind told the
 * per-provider copies apart; they behave alike.
 */
public final class BitmapLruCache extends LruCache<String, Bitmap> {
    public BitmapLruCache(int maxKb, int kind) {
        super(maxKb);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
