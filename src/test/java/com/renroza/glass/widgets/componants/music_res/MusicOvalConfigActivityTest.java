/*
 * Checks the music-app picker for the oval music widget. A fake player is registered for the main
 * launch of the music category, and pick opens the screen for widget 9, lays out its list and taps
 * a row. Choosing the player saves its package under "music_app_9", returns RESULT_OK with the
 * widget id and finishes the screen. Choosing "System Default" in row 0 removes that saved entry
 * again.
 */
package com.renroza.glass.widgets.componants.music_res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.glass.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicOvalConfigActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void pickingAPlayerStoresItAndPickingDefaultClearsIt() {
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "com.example.player.Main";
        player.nonLocalizedLabel = "Player";
        // Registers the player for a main-launch intent in the music category, so the picker lists
        // it after the default row.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC), player);

        MusicOvalConfigActivity screen = pick(1, "Player");
        // The package is stored under a key ending in the widget id, 9.
        assertEquals("com.example.player", context.getSharedPreferences("music_widget_prefs", 0).getString("music_app_9", null));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(9, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(screen.isFinishing());

        // A second screen for the same widget; picking the default row removes the saved package.
        pick(0, "System Default");
        assertNull(context.getSharedPreferences("music_widget_prefs", 0).getString("music_app_9", null));
    }

    private MusicOvalConfigActivity pick(int row, String title) {
        MusicOvalConfigActivity screen = Robolectric.buildActivity(MusicOvalConfigActivity.class,
                new Intent(context, MusicOvalConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewApps);
        // The RecyclerView is measured and laid out by hand so that its rows are bound; without
        // this findViewHolderForAdapterPosition finds no holder.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        View card = list.findViewHolderForAdapterPosition(row).itemView;
        // Checks that the row shows the expected title before tapping it, so the right entry is
        // picked.
        assertEquals(title, ((TextView) card.findViewById(R.id.music_app_name)).getText().toString());
        card.performClick();
        // Runs the work posted by the tap, such as saving and finishing, before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
