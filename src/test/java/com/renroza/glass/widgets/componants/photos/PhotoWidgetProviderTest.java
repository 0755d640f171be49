/*
 * Checks the photo widget. Without a licence it shows the button of the locked layout. With a
 * licence it loads the photo whose path is saved in preferences and draws it with its colours
 * kept.
 */
package com.renroza.glass.widgets.componants.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoWidgetProviderTest {

    @Test
    public void unlicensedShowsLockedLayout() throws Exception {
        // The apply button is found only in the locked layout.
        assertNotNull(Start.widgetView(Start.addWidget(PhotoWidgetProvider.class)).findViewById(R.id.btn_apply_for_app));
    }

    @Test
    public void licensedShowsTheSavedPhotoInColour() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Start.license(PhotoWidgetProvider.class);
        File file = new File(context.getFilesDir(), "photo.png");
        // A 20 by 20 all-green PNG, so any pixel shows whether the colour survived.
        Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path is saved under the key for widget id 1, the id the widget added below is
        // expected to get.
        context.getSharedPreferences("WidgetPrefss", 0).edit().putString("imagesss_1", file.getPath()).commit();

        ImageView shown = Start.widgetView(Start.addWidget(PhotoWidgetProvider.class)).findViewById(R.id.photo_image);
        // The centre pixel must still be pure green, so the photo is shown in its own colour.
        assertEquals(Color.GREEN, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(10, 10));
    }
}
