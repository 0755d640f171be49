/*
 * Fragment that builds a screen of switches backed by stored preferences or system state, a
 * minimum-height slider, colour pickers for widget icon and background, and link and help buttons,
 * all using the default SharedPreferences. onCreate must run first: it loads prefs and creates the
 * help, tutorial, welcome-offer and billing helpers, and onCreateView then reads prefs to restore
 * each control before attaching its listener. Clicks and toggles go through ToolbarClickListener
 * and AppInfoItem, each given this fragment and an integer code for the control. Lifecycle
 * callbacks toggle the resumed flag that showTutorialIfNeeded checks, start and stop the shimmers,
 * and clear mainHandler's queue.
 */
package app.wallpapers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renroza.glass.widgets.activities.SliderChangeListener;
import com.renroza.glass.widgets.helper.BillingManager;
import com.renroza.glass.widgets.helper.HelpFaqHandler;
import com.renroza.glass.widgets.helper.TutorialHandler;
import com.renroza.glass.widgets.helper.WelcomeOfferHandler;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.DynamicColorsOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar;

import java.util.ArrayList;

public class WallpapersFragment extends Fragment {

    // Default colors
    public static final int DEFAULT_ICON_COLOR = Color.parseColor("#000000");
    /**
     * Fallback for widget_bg_color when it is not stored, as DEFAULT_ICON_COLOR is for
     * widget_icon_color; a six-digit hex string parses to an opaque colour, so the picker's hex
     * field shows F5CA00 for this one.
     */
    public static final int DEFAULT_BG_COLOR = Color.parseColor("#f5ca00");

    static {
        Color.parseColor("#000000");
    }

    /**
     * Assigned only in onCreateView; showTutorialIfNeeded looks up the info button through it, so
     * that method needs the view to exist.
     */
    public View rootView;
    /**
     * Set in onCreate and read throughout onCreateView, which relies on onCreate having run first.
     */
    public SharedPreferences prefs;
    // Set to false while a switch is updated programmatically
    public boolean ignoreSwitchChanges = true;

    /**
     * Bound to the main looper, so posted work runs on the UI thread; onPause and onDestroyView
     * empty its queue.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public BillingManager billingManager;
    /**
     * Rebuilt on each onCreateView; entries can be null when an id is not in the layout, and the
     * hiding loop skips them.
     */
    public ArrayList<View> animatedViews;

    /**
     * Shimmer effects run only while the fragment is resumed: started in onResume, stopped in
     * onPause.
     */
    public ShimmerFrameLayout loadingShimmer1, loadingShimmer2, loadingShimmer3, loadingShimmer4, loadingShimmer5;
    public MaterialButton primaryButton, secondaryButton;

    // Helper handlers
    public HelpFaqHandler helpFaqHandler;
    public TutorialHandler tutorialHandler;

    // Welcome offer handler
    public WelcomeOfferHandler welcomeOfferHandler;

    // Launcher whose result refreshes the battery optimization switch
    public final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Refresh battery optimization state when user returns from settings
                refreshBatteryOptimizationSwitch();
            }
    );

    /**
     * Set while a tap target is on screen, so repeated showTutorialIfNeeded calls do not stack a
     * second one.
     */
    public boolean tutorialShowing = false;
    /**
     * True between onResume and onPause; showTutorialIfNeeded does nothing while it is false.
     */
    public boolean resumed = false;

    public MaterialCardView cardButtonView;
    public MaterialSwitch materialYouSwitch;
    public MaterialSwitch batteryOptimizationSwitch;
    public MaterialSwitch clock24HourSwitch;
    public MaterialSwitch fahrenheitSwitch;

    // Widget padding UI
    public Slider minHeightSlider;
    public MaterialTextView minHeightText;

    public View iconColorPreview;
    public View bgColorPreview;
    public MaterialSwitch blackWhiteSwitch;
    public MaterialSwitch improveVisibilitySwitch;
    /**
     * Current colours, loaded from prefs in onCreateView and used as the starting colour of
     * showColorPickerDialog.
     */
    public int iconColor;
    public int bgColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // Initialize handlers
        helpFaqHandler = new HelpFaqHandler(requireContext());
        tutorialHandler = new TutorialHandler(requireContext());
        welcomeOfferHandler = new WelcomeOfferHandler(requireContext());
        // The billing manager takes the activity rather than a context and is released in
        // onDestroy.
        billingManager = new BillingManager(requireActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(2131558800, container, false);

        // Apply theme based on user preferences
        if (prefs.getBoolean("material_you", false)) {
            // Applied, where available, to the whole host activity rather than just this view, on
            // each onCreateView while material_you is stored as true.
            DynamicColors.applyToActivityIfAvailable(requireActivity(), new DynamicColorsOptions.Builder().build());
        }

        // Initialize animated views list
        animatedViews = new ArrayList<>();

        // Initialize shimmer layouts
        loadingShimmer1 = rootView.findViewById(2131363160);
        loadingShimmer2 = rootView.findViewById(2131363153);
        loadingShimmer3 = rootView.findViewById(2131363159);
        loadingShimmer4 = rootView.findViewById(2131363156);
        loadingShimmer5 = rootView.findViewById(2131363158);

        // Initialize MaterialCardView and buttons
        cardButtonView = rootView.findViewById(2131363407);
        primaryButton = rootView.findViewById(2131362721);
        secondaryButton = rootView.findViewById(2131363269);

        // Add touch feedback
        if (cardButtonView != null) {
            // The card gets touch variant 1 and the two buttons variant 0, unlike variant 2 used
            // by applyTouchFeedback; a view keeps only the last touch listener set on it.
            cardButtonView.setOnTouchListener(new IconPackItem(1));
        }
        if (primaryButton != null) {
            primaryButton.setOnTouchListener(new IconPackItem(0));
        }
        if (secondaryButton != null) {
            secondaryButton.setOnTouchListener(new IconPackItem(0));
        }

        // Collect all views to animate
        animatedViews.clear();
        // The first entry is the same view as loadingShimmer1, so that shimmer is also hidden and
        // animated in.
        animatedViews.add(rootView.findViewById(2131363160));
        animatedViews.add(rootView.findViewById(2131361985));
        animatedViews.add(rootView.findViewById(2131362160));
        animatedViews.add(rootView.findViewById(2131362855));
        animatedViews.add(rootView.findViewById(2131363010));
        animatedViews.add(rootView.findViewById(2131362548));
        animatedViews.add(rootView.findViewById(2131363263));
        animatedViews.add(rootView.findViewById(2131363037));
        animatedViews.add(rootView.findViewById(2131363244));
        animatedViews.add(rootView.findViewById(2131362697));
        animatedViews.add(rootView.findViewById(2131363187));

        // Application Actions click listeners
        MaterialButton addWidgetBtn = rootView.findViewById(2131363036);
        applyTouchFeedback(addWidgetBtn);
        // These three buttons, like the theme, privacy and email buttons below, are not
        // null-checked, so the layout must contain them or setOnClickListener throws.
        addWidgetBtn.setOnClickListener(new ToolbarClickListener(this, 0));

        MaterialButton removeWidgetsBtn = rootView.findViewById(2131363150);
        applyTouchFeedback(removeWidgetsBtn);
        removeWidgetsBtn.setOnClickListener(new ToolbarClickListener(this, 5));

        MaterialButton moreSettingsBtn = rootView.findViewById(2131362291);
        applyTouchFeedback(moreSettingsBtn);
        moreSettingsBtn.setOnClickListener(new ToolbarClickListener(this, 6));

        // Set the MaterialCardView button listeners
        if (cardButtonView != null) {
            // The fallback view gets code 8 only when cardButtonView is missing, so at most one of
            // codes 7 and 8 is active.
            cardButtonView.setOnClickListener(new ToolbarClickListener(this, 7));
        } else {
            // Fallback to direct reference if cardButtonView is null
            View cardView = rootView.findViewById(2131363536);
            if (cardView != null) {
                cardView.setOnClickListener(new ToolbarClickListener(this, 8));
            }
        }

        // Set the button listeners
        if (primaryButton != null) {
            primaryButton.setOnClickListener(new ToolbarClickListener(this, 9));
        }

        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(new ToolbarClickListener(this, 10));
        }

        // Feature card click listeners
        MaterialButton themePickerCard = rootView.findViewById(2131363020);
        applyTouchFeedback(themePickerCard);
        // Across this method ToolbarClickListener receives codes 0 to 17 and 22 to 26, each at
        // most once.
        themePickerCard.setOnClickListener(new ToolbarClickListener(this, 11));

        MaterialButton privacyPolicyCard = rootView.findViewById(2131363229);
        applyTouchFeedback(privacyPolicyCard);
        privacyPolicyCard.setOnClickListener(new ToolbarClickListener(this, 12));

        MaterialButton emailDeveloperCard = rootView.findViewById(2131362615);
        applyTouchFeedback(emailDeveloperCard);
        emailDeveloperCard.setOnClickListener(new ToolbarClickListener(this, 13));

        View aboutAppCard = rootView.findViewById(2131362568);
        // From here on, optional views are wired only when found, with touch feedback applied
        // before the click listener.
        if (aboutAppCard != null) {
            applyTouchFeedback(aboutAppCard);
            aboutAppCard.setOnClickListener(new ToolbarClickListener(this, 1));
        }

        View chatGroupCard = rootView.findViewById(2131363401);
        if (chatGroupCard != null) {
            applyTouchFeedback(chatGroupCard);
            chatGroupCard.setOnClickListener(new ToolbarClickListener(this, 2));
        }

        View twitterCard = rootView.findViewById(2131363479);
        if (twitterCard != null) {
            applyTouchFeedback(twitterCard);
            twitterCard.setOnClickListener(new ToolbarClickListener(this, 3));
        }

        MaterialButton telegramCard = rootView.findViewById(2131361806);
        if (telegramCard != null) {
            applyTouchFeedback(telegramCard);
            telegramCard.setOnClickListener(new ToolbarClickListener(this, 4));
        }

        // Initialize material switches and set saved states
        materialYouSwitch = rootView.findViewById(2131362757);
        // The battery switch's checked state comes from PowerManager, not prefs, and is set before
        // its AppInfoItem code 3 listener is attached; activityResultLauncher runs the same
        // refresh when the user returns from another activity.
        batteryOptimizationSwitch = rootView.findViewById(2131362953);

        if (materialYouSwitch != null) {
            materialYouSwitch.setEnabled(true);
            boolean materialYouEnabled = prefs.getBoolean("material_you", false);
            // setChecked runs before setOnCheckedChangeListener, so restoring the saved value does
            // not fire AppInfoItem code 2; every switch below keeps the same order.
            materialYouSwitch.setChecked(materialYouEnabled);
            materialYouSwitch.setOnCheckedChangeListener(new AppInfoItem(this, 2));
        }

        // Initialize battery optimization switch
        if (batteryOptimizationSwitch != null) {
            // Set initial state based on current battery optimization status
            refreshBatteryOptimizationSwitch();

            // Set listener to handle battery optimization permission requests
            batteryOptimizationSwitch.setOnCheckedChangeListener(new AppInfoItem(this, 3));
        }

        // 24-hour clock and Fahrenheit switches
        clock24HourSwitch = rootView.findViewById(2131363405);
        fahrenheitSwitch = rootView.findViewById(2131363272);
        if (clock24HourSwitch != null) {
            boolean enable24Hour = prefs.getBoolean("enable_24_hour_clock", false);
            clock24HourSwitch.setChecked(enable24Hour);
            // Codes 0 and 1 here, 2 and 3 above and 4 and 5 below give each switch its own
            // AppInfoItem code.
            clock24HourSwitch.setOnCheckedChangeListener(new AppInfoItem(this, 0));
        }

        if (fahrenheitSwitch != null) {
            boolean showFahrenheit = prefs.getBoolean("show_temp_fahrenheit", false);
            fahrenheitSwitch.setChecked(showFahrenheit);
            fahrenheitSwitch.setOnCheckedChangeListener(new AppInfoItem(this, 1));
        }

        // Initialize widget padding UI
        minHeightSlider = rootView.findViewById(2131362566);
        minHeightText = rootView.findViewById(2131362567);
        MaterialButton increaseBtn = rootView.findViewById(2131363077);
        MaterialButton decreaseBtn = rootView.findViewById(2131363049);
        View infoIcon = rootView.findViewById(2131362646);

        // The padding controls are wired only when the slider, its label and both step buttons are
        // all found; otherwise none of them gets a listener.
        if (minHeightSlider != null && minHeightText != null && increaseBtn != null && decreaseBtn != null) {
            // 145 is used until a value has been saved; the slider and its label start from the
            // same number.
            int currentHeight = prefs.getInt("widget_min_height_threshold", 145);

            // Set the current value on the slider
            minHeightSlider.setValue(currentHeight);
            minHeightText.setText(String.valueOf(currentHeight));

            SharedPreferences.Editor editor = prefs.edit();
            // Overwritten with 200 each time these controls are set up, whatever was stored
            // before; apply() writes asynchronously.
            editor.putInt("widget_max_width_for_scaling", 200);
            editor.apply();

            // Attached after setValue, so the initial value does not reach SliderChangeListener
            // code 3.
            minHeightSlider.addOnChangeListener(new SliderChangeListener(3, this));

            // Add touch feedback for buttons
            applyTouchFeedback(increaseBtn);
            increaseBtn.setOnClickListener(new ToolbarClickListener(this, 14));

            applyTouchFeedback(decreaseBtn);
            decreaseBtn.setOnClickListener(new ToolbarClickListener(this, 15));
        }

        // Add info icon click listener
        if (infoIcon != null) {
            applyTouchFeedback(infoIcon);
            infoIcon.setOnClickListener(new ToolbarClickListener(this, 16));
        }

        // Initialize UI elements for appearance settings
        iconColorPreview = rootView.findViewById(2131363505);
        bgColorPreview = rootView.findViewById(2131363497);
        blackWhiteSwitch = rootView.findViewById(2131362014);
        improveVisibilitySwitch = rootView.findViewById(2131362637);

        MaterialButton selectIconColorBtn = rootView.findViewById(2131363076);
        MaterialButton selectBgColorBtn = rootView.findViewById(2131363048);

        // Get views for click listeners
        ImageView backgroundPreview = rootView.findViewById(2131362158);
        View iconColorSection = rootView.findViewById(2131363504);
        View bgColorSection = rootView.findViewById(2131363496);

        // Load saved appearance settings
        int savedIconColor = prefs.getInt("widget_icon_color", DEFAULT_ICON_COLOR);
        // Missing keys fall back to the DEFAULT colours and to false for both modes.
        int savedBgColor = prefs.getInt("widget_bg_color", DEFAULT_BG_COLOR);
        boolean savedBlackWhiteMode = prefs.getBoolean("black_white_mode", false);
        boolean savedImproveVisibility = prefs.getBoolean("improve_visibility", false);

        // Store colors in global variables
        iconColor = savedIconColor;
        bgColor = savedBgColor;

        // Apply saved colors to previews
        if (iconColorPreview != null) {
            iconColorPreview.setBackgroundColor(savedIconColor);
        }

        if (bgColorPreview != null) {
            bgColorPreview.setBackgroundColor(savedBgColor);
        }

        // Set switch states
        if (blackWhiteSwitch != null) {
            blackWhiteSwitch.setChecked(savedBlackWhiteMode);
            blackWhiteSwitch.setOnCheckedChangeListener(new AppInfoItem(this, 4));
        }

        if (improveVisibilitySwitch != null) {
            improveVisibilitySwitch.setChecked(savedImproveVisibility);
            improveVisibilitySwitch.setOnCheckedChangeListener(new AppInfoItem(this, 5));
        }

        // Add touch feedback and click listeners for views
        if (iconColorSection != null) {
            applyTouchFeedback(iconColorSection);
            // The colour sections and the select buttons use separate codes 22 to 25, and the
            // background image uses 26.
            iconColorSection.setOnClickListener(new ToolbarClickListener(this, 22));
        }

        if (bgColorSection != null) {
            applyTouchFeedback(bgColorSection);
            bgColorSection.setOnClickListener(new ToolbarClickListener(this, 23));
        }

        if (selectIconColorBtn != null) {
            applyTouchFeedback(selectIconColorBtn);
            selectIconColorBtn.setOnClickListener(new ToolbarClickListener(this, 24));
        }

        if (selectBgColorBtn != null) {
            applyTouchFeedback(selectBgColorBtn);
            selectBgColorBtn.setOnClickListener(new ToolbarClickListener(this, 25));
        }

        if (backgroundPreview != null) {
            applyTouchFeedback(backgroundPreview);
            backgroundPreview.setOnClickListener(new ToolbarClickListener(this, 26));
        }

        View helpButton = rootView.findViewById(2131363264);
        if (helpButton != null) {
            applyTouchFeedback(helpButton);
            helpButton.setOnClickListener(new ToolbarClickListener(this, 17));
        }

        // Initially hide all animated views
        for (View view : animatedViews) {
            // Start state for the entry sequence: transparent, 100 px lower and at 85% scale; null
            // entries from missing ids are skipped.
            if (view != null) {
                view.setAlpha(0f);
                view.setTranslationY(100f);
                view.setScaleX(0.85f);
                view.setScaleY(0.85f);
            }
        }

        // Start the animation sequence
        rootView.post(new WallpaperRunnable(this, 1));

        // Run the delayed task after one second
        mainHandler.postDelayed(new WallpaperRunnable(this, 0), 1000);

        // Before returning, WallpaperRunnable code 1 is queued with rootView.post, which runs on
        // the UI thread once the view is attached, and code 0 is queued on mainHandler for 1000
        // ms; only the latter is removed by onPause and onDestroyView.
        return rootView;
    }

    /**
     * Null-safe, so optional views can be passed directly; it replaces any touch listener already
     * on the view with IconPackItem variant 2.
     */
    public static void applyTouchFeedback(View view) {
        if (view == null) return;

        view.setOnTouchListener(new IconPackItem(2));
    }

    // Helper method to show a Material Design info dialog
    public static void showInfoDialog(FragmentActivity activity) {
        // Create custom info view
        View infoView = LayoutInflater.from(activity).inflate(2131558747, null);

        // Create MaterialAlertDialogBuilder
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 2132018021);
        // The inflated info layout is the dialog's whole content under a fixed theme resource; the
        // positive button uses SessionCallback code 1.
        builder.setView(infoView);
        builder.setPositiveButton("Got it", new SessionCallback(1));

        // Create and configure dialog
        AlertDialog dialog = builder.create();

        // Apply custom styling and animation
        if (dialog.getWindow() != null) {
            // Set window animations
            dialog.getWindow().getAttributes().windowAnimations = 2132017469;

            // Set custom background
            dialog.getWindow().setBackgroundDrawableResource(2131232162);

            // Set width
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Width is 85% of the screen width, truncated: a 1080 px wide display gives 918 px.
            // The window is adjusted before show().
            params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setAttributes(params);
        }

        // Show the dialog
        dialog.show();

        // Apply the text color to the button
        TextView messageText = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Looked up after show(), once the dialog has built its buttons; if none is returned, the
        // default colour stays.
        if (messageText != null) {
            messageText.setTextColor(activity.getColor(2131100896));
        }
    }

    // Telegram redirection method
    public final void openTelegram() {
        // getPackageInfo throws NameNotFoundException when org.telegram.messenger is absent; that
        // skips the app intent, which is discarded, and opens the web address instead.
        try {
            // Try opening in Telegram app first
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=example_channel"));
            requireContext().getPackageManager().getPackageInfo("org.telegram.messenger", 0);
            startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            // If Telegram isn't installed, open in browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
            startActivity(intent);
        }
    }
    // Twitter (X) redirection method
    public final void openTwitter(View view) {
        // First animate the view if provided
        if (view != null) {
            // With a view, this call only dims it to 0.7 alpha over 100 ms, hands off to
            // ToolbarClickListenerR code 1 at the end, and returns; the app-or-browser lookup
            // below runs only when view is null.
            view.animate()
                    .alpha(0.7f)
                    .setDuration(100)
                    .withEndAction(new ToolbarClickListenerR(this, view, 1))
                    .start();
            return;
        }
        // Same check-then-fallback as openTelegram, but the package is checked before the app
        // intent is built.
        try {
            // Try opening in Twitter app
            requireContext().getPackageManager().getPackageInfo("com.twitter.android", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=example_channel"));
            startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            // If Twitter isn't installed, open in browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_channel"));
            startActivity(intent);
        }
    }

    // Method to refresh battery optimization switch state
    public final void refreshBatteryOptimizationSwitch() {
        // Does nothing until onCreateView has bound the switch; called from there and from
        // activityResultLauncher.
        if (batteryOptimizationSwitch != null) {
            // Check battery optimization status
            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            String packageName = getContext().getPackageName();

            ignoreSwitchChanges = false;

            // Get current state and set it
            boolean isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
            // Checked means the package is currently exempt from battery optimizations.
            batteryOptimizationSwitch.setChecked(isIgnoringOptimizations);

            // Re-enable listener
            ignoreSwitchChanges = true;
        }
    }

    // Method to show color picker dialog
    public final void showColorPickerDialog(boolean isIconColor) {
        // isIconColor picks both the starting colour and the title, and is passed on to the
        // confirm listener.
        int initialColor = isIconColor ? iconColor : bgColor;
        String title = isIconColor ? "Select Widget Icon Color" : "Select Widget Background Color";

        // Create the dialog
        View dialogView = LayoutInflater.from(requireContext()).inflate(2131558742, null);
        MaterialTextView titleTxt = dialogView.findViewById(2131362272);
        ColorPickerView colorPickerView = dialogView.findViewById(2131362156);
        BrightnessSlideBar brightnessSlideBar = dialogView.findViewById(2131362026);
        View previewImg = dialogView.findViewById(2131362569);
        TextInputEditText editText = dialogView.findViewById(2131362570);
        MaterialButton cancelButton = dialogView.findViewById(2131362083);
        MaterialButton confirmButton = dialogView.findViewById(2131363118);

        // Set title
        titleTxt.setText(title);

        // Setup dialog using MaterialAlertDialogBuilder
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), 2132017527)
                .setView(dialogView);

        AlertDialog dialog = builder.create();

        // Window setup
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(2131233111);
            // Attributes are copied into a fresh LayoutParams so that only the width changes, to
            // 85% of the screen width.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setAttributes(params);
        }

        // Initialize with current color
        final int[] selectedColor = {initialColor};

        // ColorPickerView setup
        colorPickerView.setInitialColor(initialColor);
        previewImg.setBackgroundColor(initialColor);
        // The hex field shows only the RGB part, zero-padded to six digits: 0xFF000000 becomes
        // 000000.
        editText.setText(String.format("%06X", (0xFFFFFF & initialColor)));
        colorPickerView.attachBrightnessSlider(brightnessSlideBar);

        // Copy the picker's preference name to the slider
        if (colorPickerView.getPreferenceName() != null) {
            // The name is copied only when the picker has one, so the slider then uses the same
            // name.
            brightnessSlideBar.setPreferenceName(colorPickerView.getPreferenceName());
        }

        // Create a TextWatcher for hex input
        final TextWatcher[] textWatcher = new TextWatcher[1];
        // The watcher, the picker's colour listener and the confirm listener
        // (ToolbarClickListenerVertical, which also gets isIconColor and the dialog) share the
        // one-slot selectedColor array. The watcher sits in its own one-slot array, so the colour
        // listener holds the same instance registered on editText. Cancel goes through
        // IconPackItemR code 0 with the dialog.
        textWatcher[0] = new AppInfoItemVertical(this, previewImg, selectedColor, colorPickerView, editText);
        editText.addTextChangedListener(textWatcher[0]);

        // ColorPickerView listener
        colorPickerView.setColorListener(new IconPackItemVertical(selectedColor, previewImg, editText, textWatcher));

        // Cancel button
        cancelButton.setOnClickListener(new IconPackItemR(0, dialog));

        // Confirm button
        confirmButton.setOnClickListener(new ToolbarClickListenerVertical(this, isIconColor, selectedColor, dialog));

        // Show dialog
        dialog.show();
    }

    // Separate method for showing tutorial
    public final void showTutorialIfNeeded() {
        // Returns unless the fragment is attached, resumed and not already showing a target.
        if (!isAdded() || !resumed || tutorialShowing) return;

        boolean tutorialShown = prefs.getBoolean("info_button_tutorial_shown", false);
        ImageView infoButton = rootView.findViewById(2131362646);

        // Shown only while info_button_tutorial_shown is false and the view with the info icon's
        // id exists; otherwise the showing flag is cleared.
        if (!tutorialShown && infoButton != null) {
            tutorialShowing = true;

            FragmentActivity activity = requireActivity();
            TapTarget target = TapTarget.forView(infoButton,
                    "Widget Padding Info",
                    "Tap here to learn more about widget padding and how it affects widget display");

            target.outerCircleColor(2131100846);
            target.targetCircleColor(2131100896);
            target.titleTextSize(22);
            target.descriptionTextSize(16);
            target.titleTextColor(android.R.color.white);
            target.descriptionTextColor(android.R.color.white);
            target.dimColor(android.R.color.black);
            target.drawShadow(true);
            // Not cancelable, so the target stays until it is tapped; TutorialDismissListener code
            // 1 is the listener handed to TapTargetView.
            target.cancelable(false);
            target.tintTarget(true);
            target.targetRadius(35);

            TapTargetView.showFor(activity, target, new TutorialDismissListener(1, this));
        } else {
            tutorialShowing = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the shimmers start, so showTutorialIfNeeded can proceed from here on.
        resumed = true;

        // Start shimmer animations
        if (loadingShimmer1 != null) loadingShimmer1.startShimmer();
        if (loadingShimmer2 != null) loadingShimmer2.startShimmer();
        if (loadingShimmer3 != null) loadingShimmer3.startShimmer();
        if (loadingShimmer4 != null) loadingShimmer4.startShimmer();
        if (loadingShimmer5 != null) loadingShimmer5.startShimmer();
    }

    @Override
    public void onPause() {
        // Cleared first, so tutorial checks stop as soon as pausing begins.
        resumed = false;

        // Stop shimmer animations
        if (loadingShimmer1 != null) loadingShimmer1.stopShimmer();
        if (loadingShimmer2 != null) loadingShimmer2.stopShimmer();
        if (loadingShimmer3 != null) loadingShimmer3.stopShimmer();
        if (loadingShimmer4 != null) loadingShimmer4.stopShimmer();
        if (loadingShimmer5 != null) loadingShimmer5.stopShimmer();

        // Clear any pending callbacks
        mainHandler.removeCallbacksAndMessages(null);
        // A null token removes every pending runnable and message, including the 1000 ms task from
        // onCreateView; onResume does not post it again, so a pause within that second drops it.
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Clear callbacks
        mainHandler.removeCallbacksAndMessages(null);
        // Cleared again here in case anything was posted to mainHandler after onPause.
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the manager created in onCreate.
        if (billingManager != null) {
            billingManager.destroy();
        }
    }

}
