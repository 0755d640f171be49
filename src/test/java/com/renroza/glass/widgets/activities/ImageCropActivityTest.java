/*
 * Drives ImageCropActivity end to end with the striped 300x200 test picture and checks the image
 * file the crop writes. Each test builds the screen's intent through crop, which borrows
 * PhotoActivitiesTest's picture helpers and its runStarted, so every activity the screen launches
 * for a result runs and answers before the result code is read.
 */
package com.renroza.glass.widgets.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropActivityTest {

    @Test
    public void squareCropKeepsTheMiddleSquare() throws Exception {
        // The picture's green middle spans x 50 to 249, so a 200x200 square taken from the middle
        // has green at both corners.
        Bitmap crop = crop(true);
        assertEquals(200, crop.getWidth());
        assertEquals(200, crop.getHeight());
        assertEquals(Color.GREEN, crop.getPixel(0, 0));
        assertEquals(Color.GREEN, crop.getPixel(199, 199));
    }

    @Test
    public void freeCropKeepsTheWholeImage() throws Exception {
        // A free crop keeps the full width: pixel (0,0) lies in the red band and (299,199) in the
        // blue one.
        Bitmap crop = crop(false);
        assertEquals(300, crop.getWidth());
        assertEquals(Color.RED, crop.getPixel(0, 0));
        assertEquals(Color.BLUE, crop.getPixel(299, 199));
    }

    private static Bitmap crop(boolean square) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class)
                .putExtra("imageUri", PhotoActivitiesTest.picture(PhotoActivitiesTest.stripes()).toString())
                .putExtra("isSquare", square);
        Activity screen = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();
        PhotoActivitiesTest.runStarted(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return BitmapFactory.decodeFile(UCrop.getOutput(shadowOf(screen).getResultIntent()).getPath());
    }
}
