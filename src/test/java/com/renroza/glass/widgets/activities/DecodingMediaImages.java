/*
 * Registered as a Robolectric shadow through a test's Config, so code under test that asks
 * MediaStore for a bitmap gets the pixels its content resolver actually serves.
 */
package com.renroza.glass.widgets.activities;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/** MediaStore.Images.Media.getBitmap decoding the Uri's image, as on a device (Robolectric's answers a blank 100x100). */
@Implements(MediaStore.Images.Media.class)
public class DecodingMediaImages {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            // decodeStream answers null rather than throwing when the bytes hold no image, and
            // try-with-resources closes the stream on either outcome.
            return BitmapFactory.decodeStream(in);
        }
    }
}
