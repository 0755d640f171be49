/*
 * Drives the settings tab inside a bare AppCompatActivity and checks what each control leaves
 * behind: a value in the default SharedPreferences, a started activity, a dialog, a toast or a
 * fragment swap. openTab attaches a fresh WallpapersFragment before every test and drains the main
 * looper, and click drains it again after every tap, so work the listeners post has run before
 * anything is asserted. The assertions read preferences by the exact key strings written here, so
 * renaming a key on the fragment side fails these tests.
 */
package app.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renroza.glass.widgets.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.getkeepsafe.taptargetview.TapTargetView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WallpapersFragmentTest {
    private AppCompatActivity activity;
    private WallpapersFragment tab;
    private SharedPreferences prefs;

    @Before
    public void openTab() {
        // setup() takes the activity through create, start and resume, so the fragment transaction
        // below has a live host.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        tab = new WallpapersFragment();
        // commitNow attaches the fragment synchronously, so its views exist before any test looks
        // them up by id.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        idle();
        // The activity's default preferences are the file every assertion below reads.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void idle() {
        // Runs every task already queued on the paused main looper; without it, posted handlers
        // would not have run when the assertions execute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void switchesWriteThePreferencesTheWidgetsRead() {
        // ids and keys are parallel arrays: clicking the switch at index i must set the boolean at
        // keys[i] to true, e.g. index 1 clicks switch_fahrenheit and expects show_temp_fahrenheit.
        // Adding a switch means extending both arrays in step.
        int[] ids = {R.id.switch_24_hour, R.id.switch_fahrenheit, R.id.switch_material_you, R.id.switch_black_white, R.id.switch_improve_visibility};
        String[] keys = {"enable_24_hour_clock", "show_temp_fahrenheit", "material_you", "black_white_mode", "improve_visibility"};
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            // The key doubles as the failure message, so a failure names the preference that was
            // not written.
            assertTrue(keys[i], prefs.getBoolean(keys[i], false));
        }
        // The battery switch is checked through the intent it starts, the system request to ignore
        // battery optimisations for this package.
        click(R.id.switch_battery);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + activity.getPackageName(), request.getDataString());
    }

    @Test
    public void sliderSavesTheHeightAndTheButtonsStopAtItsBounds() {
        // No control has been touched yet, so the 200 stored for the width must be written when
        // the fragment is created.
        assertEquals(200, prefs.getInt("widget_max_width_for_scaling", 0));
        tab.minHeightSlider.setValue(160);
        assertEquals(160, prefs.getInt("widget_min_height_threshold", 0));
        assertEquals("160", tab.minHeightText.getText().toString());
        // One minus step from 160 lands on 155, a step of 5.
        click(R.id.btn_height_minus);
        assertEquals(155, prefs.getInt("widget_min_height_threshold", 0));
        // Twelve plus steps of 5 from 155 would reach 215; the expected 200 means the buttons stop
        // at the upper bound.
        for (int i = 0; i < 12; i++) click(R.id.btn_height_plus);
        assertEquals(200, prefs.getInt("widget_min_height_threshold", 0));
    }

    @Test
    public void hexFieldPicksTheBackgroundColour() {
        click(R.id.btn_pick_bg_color);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Select Widget Background Color", ((TextView) dialog.findViewById(R.id.color_dialog_title)).getText().toString());
        assertEquals("F5CA00", ((EditText) dialog.findViewById(R.id.color_hex)).getText().toString());
        ((EditText) dialog.findViewById(R.id.color_hex)).setText("#FF0000");
        // Confirming must accept the typed '#FF0000' with its leading '#', store it as the opaque
        // int 0xFFFF0000 and close the dialog.
        dialog.findViewById(R.id.color_confirm).performClick();
        idle();
        assertEquals(0xFFFF0000, prefs.getInt("widget_bg_color", 0));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void donationWithBillingUnavailableShowsTheError() {
        // With no billing connection available in the test environment, the donation button is
        // expected to show this toast.
        click(R.id.btn_coffee);
        assertEquals("Billing service not connected. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the title of the latest alert dialog through the AppCompat alertTitle id.
     */
    private String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void buttonsOpenTheTutorialHelpOfferLinksAndAbout() {
        // Advancing the clock two seconds lets the delayed tutorial overlay appear; it is then the
        // last child of the decor view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TapTargetView target = (TapTargetView) decor.getChildAt(decor.getChildCount() - 1);
        // Calls the dismiss listener's target-click path directly, built with 1 and the fragment;
        // it must record the info-button tutorial as shown and leave a dialog open.
        new TutorialDismissListener(1, tab).onTargetClick(target);
        assertTrue(prefs.getBoolean("info_button_tutorial_shown", false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        click(R.id.btn_tutorial);
        assertEquals("Tutorial", dialogTitle());
        click(R.id.row_help);
        assertEquals("Help & FAQ", dialogTitle());
        click(R.id.card_offer);
        assertEquals("Welcome offer", dialogTitle());
        click(R.id.row_twitter);
        // The link row starts its activity only after a short delay, so the clock is advanced
        // before the intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("https://twitter.com/example_channel", shadowOf(activity).getNextStartedActivity().getDataString());
        // The about row puts AboutUsFragment into android.R.id.content, and its version label is
        // read from the activity.
        click(R.id.row_about);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AboutUsFragment);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
    }
}
