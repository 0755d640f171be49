/*
 * Exercises the photo widget screens in Robolectric with native graphics and the
 * DecodingMediaImages shadow, following a chosen picture from the chooser through the crop screen
 * into saved preferences and the widget's rendered view. The static helpers are shared with
 * ImageCropActivityTest: stripes draws a known picture, picture and register serve bytes under a
 * content Uri, pick answers a screen's chooser, and runStarted plays out the chain of activities
 * started for a result. Tests that save wait on the screen's executor and then idle the main
 * looper, so background work and the UI updates it posts have both run before the assertions.
 */
package com.renroza.glass.widgets.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.componants.photos.PhotoWidgetName;
import com.renroza.glass.widgets.componants.photos.PhotoWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DecodingMediaImages.class)
public class PhotoActivitiesTest {

    @Test
    public void photoTapOpensSquareScreenWhoseCropTheWidgetShowsGrey() throws Exception {
        Start.license(PhotoWidgetProvider.class);
        int id = Start.addWidget(PhotoWidgetProvider.class);
        Start.widgetView(id).findViewById(R.id.photo_image).performClick();
        // Idle the main looper so any work the click posted has run before the started activity is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PhotoActivitySquare screen = Robolectric.buildActivity(PhotoActivitySquare.class, tapped).setup().get();
        screen.selectButton.performClick();
        // Picking runs the square crop, which keeps the green middle of the stripes.
        pick(screen, picture(stripes()));
        screen.blackAndWhiteSwitch.setChecked(true);
        screen.saveButton.performClick();
        // Waiting on an empty task submitted behind the save lets the save queued on the screen's
        // executor run first; the looper is then idled for what that save posted.
        screen.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = screen.getSharedPreferences("WidgetPrefss", 0);
        assertTrue(prefs.getBoolean("bws_" + id, false));
        Bitmap saved = BitmapFactory.decodeFile(prefs.getString("imagesss_" + id, null));
        // The stored file is the square crop, and its corner is still pure green, so the
        // black-and-white choice lives only under its own bws_ key.
        assertEquals(Color.GREEN, saved.getPixel(0, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        int shown = shown(id, R.id.photo_image).getPixel(100, 100);
        // The widget shows the photo grey: equal red, green and blue channels, with green above
        // zero so the pixel did not turn black.
        assertTrue(Color.green(shown) > 0 && Color.red(shown) == Color.green(shown) && Color.blue(shown) == Color.green(shown));
    }

    @Test
    public void gridScreenSavesTheSlotPicked() throws Exception {
        Start.license(PhotoWidgetProvider.class);
        int id = Start.addWidget(PhotoWidgetProvider.class);
        PhotoGridActivity screen = open(PhotoGridActivity.class, id);
        screen.selectButton3.performClick();
        pick(screen, picture(stripes()));
        screen.saveButton.performClick();
        screen.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the third slot was filled, so the first slot's preference stays unset and its view
        // has no drawable, while photo_grid3 shows the crop with green at (199,199).
        assertNull(screen.getSharedPreferences("WidgetPrefss", 0).getString("imagesgrid1_" + id, null));
        assertEquals(Color.GREEN, shown(id, R.id.photo_grid3).getPixel(199, 199));
        assertNull(((ImageView) Start.widgetView(id).findViewById(R.id.photo_grid1)).getDrawable());
    }

    @Test
    public void nameClockScreenSavesThePhotoPhotoWidgetNameShows() throws Exception {
        // Resets the static receiver field before the widget is added, so state left in it by an
        // earlier test does not carry over.
        PhotoWidgetName.timeTickReceiver = null;
        Start.license(PhotoWidgetName.class);
        int id = Start.addWidget(PhotoWidgetName.class);
        PhotoActivityNameClock screen = open(PhotoActivityNameClock.class, id);
        screen.findViewById(R.id.selectButton).performClick();
        pick(screen, picture(stripes()));
        screen.findViewById(R.id.saveButton).performClick();
        // Polls every 10 ms until the save has finished the screen, since this test waits on no
        // executor.
        while (!screen.isFinishing()) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bitmap photo = shown(id, R.id.photo_png);
        // The name-clock widget shows the picture at its full 300-pixel width, so the centre pixel
        // (150,100) is green.
        assertEquals(300, photo.getWidth());
        assertEquals(Color.GREEN, photo.getPixel(150, 100));
    }

    @Test
    public void cropErrorShowsAToast() throws Exception {
        // No widget is added in this test; the id only fills the extra.
        PhotoActivitySquare screen = open(PhotoActivitySquare.class, 7);
        screen.selectButton.performClick();
        // Three bytes that form no image make the crop fail, which the screen reports with a
        // toast.
        pick(screen, register(new byte[]{1, 2, 3}));
        assertEquals("Image cropping failed", ShadowToast.getTextOfLatestToast());
    }

    static <T extends Activity> T open(Class<T> screen, int widgetId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The user picks the image in the chooser the screen opened; the crop then runs. */
    static void pick(Activity screen, Uri image) throws Exception {
        // The chooser is the first activity the screen started for a result; answering it with the
        // image's Uri leads the screen to start the crop, which runStarted then plays out.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        runStarted(screen);
    }

    /** Runs the activity the caller started for a result, as the system does, and answers it. */
    static Activity runStarted(Activity caller) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        // Class.forName needs the started intent to name an explicit component.
        Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(type, next.intent).setup().get();
        // When the started activity has itself started one for a result, that one runs and answers
        // first, so the started activity's result is final before it is read.
        if (shadowOf(started).peekNextStartedActivityForResult() != null) {
            runStarted(started);
        }
        // Hands the started activity's result code and intent back to the caller, keyed by the
        // intent that started it.
        shadowOf(caller).receiveResult(next.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        return started;
    }

    /** 300x200: a red band of 50px, a green square of 200px, a blue band of 50px. */
    static Bitmap stripes() {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GREEN);
        // Clipping out x 50 to 250 leaves the red fill only on x 0 to 49 and 250 to 299; the next
        // clip removes everything left of 250, so blue repaints just x 250 to 299.
        canvas.clipOutRect(50, 0, 250, 200);
        canvas.drawColor(Color.RED);
        canvas.clipOutRect(0, 0, 250, 200);
        canvas.drawColor(Color.BLUE);
        return bitmap;
    }

    /** A content Uri serving the bitmap as a PNG, as a gallery does. */
    static Uri picture(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the served bytes decode back to the exact pure colours the
        // assertions compare.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return register(png.toByteArray());
    }

    static Uri register(byte[] bytes) {
        // The Uri path carries only the byte count of the registered picture.
        Uri uri = Uri.parse("content://gallery.test/picture/" + bytes.length);
        // The supplier builds a fresh stream on each open, so every reader of the Uri starts from
        // the first byte.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    private static Bitmap shown(int widgetId, int viewId) {
        // Casts the ImageView's drawable to BitmapDrawable; an empty view makes this throw, which
        // is why the empty-slot check reads getDrawable directly.
        return ((BitmapDrawable) ((ImageView) Start.widgetView(widgetId).findViewById(viewId)).getDrawable()).getBitmap();
    }
}
