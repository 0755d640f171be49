package app.wallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.slider.Slider;
import com.renroza.glass.widgets.helper.BillingManager;

/**
 * The settings tab's buttons, by code: 0 add a widget and 5 remove widgets (both go to the home
 * screen, where the launcher does it, with a hint), 1 about, 2 chat group, 3 Twitter, 4 Telegram,
 * 6 tutorial, 7 and 8 the welcome offer, 9 coffee, 10 pizza, 11 dinner and 26 rate the app (Play
 * Billing; its answers show as toasts), 12 privacy policy, 13 email, 14 and 15 step the padding
 * slider, 16 the padding info, 17 help, 22 and 24 the icon colour, 23 and 25 the background colour.
 */
public final class ToolbarClickListener implements View.OnClickListener, BillingManager.BillingCallback {
    public final WallpapersFragment fragment;
    public final int code;
    private Activity activity;

    public ToolbarClickListener(WallpapersFragment fragment, int code) {
        this.fragment = fragment;
        this.code = code;
    }

    @Override
    public void onClick(View view) {
        WallpapersFragment f = fragment;
        switch (code) {
            case 0 -> goHome("Long-press an empty spot, tap Widgets and pick Glass Widgets");
            case 5 -> goHome("Long-press a widget and tap Remove");
            case 1 -> f.getParentFragmentManager().beginTransaction().replace(f.getId(), new AboutUsFragment()).addToBackStack(null).commit();
            case 2 -> open("https://t.me/example_group");
            case 3 -> f.openTwitter(view);
            case 4 -> f.openTelegram();
            case 6 -> f.tutorialHandler.showTutorial();
            case 7, 8 -> f.welcomeOfferHandler.showWelcomeOffer();
            case 9 -> donate("d_coffee");
            case 10 -> donate("d_pizza");
            case 11 -> donate("dd_dinner");
            case 26 -> donate("rate_app");
            case 12 -> open("https://example.com/privacy");
            case 13 -> f.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:developer@example.com")));
            case 14, 15 -> step(f.minHeightSlider, code == 14 ? 1 : -1);
            case 16 -> WallpapersFragment.showInfoDialog(f.requireActivity());
            case 17 -> f.helpFaqHandler.showHelpFaq();
            case 22, 24 -> f.showColorPickerDialog(true);
            case 23, 25 -> f.showColorPickerDialog(false);
        }
    }

    private void step(Slider slider, int direction) {
        float value = slider.getValue() + direction * slider.getStepSize();
        slider.setValue(Math.max(slider.getValueFrom(), Math.min(slider.getValueTo(), value)));
    }

    private void open(String url) {
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void goHome(String hint) {
        Toast.makeText(fragment.requireContext(), hint, Toast.LENGTH_LONG).show();
        fragment.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }

    private void donate(String productId) {
        activity = fragment.requireActivity();
        fragment.billingManager.setBillingCallback(this);
        fragment.billingManager.launchBillingFlow(activity, productId);
    }

    @Override
    public void onPurchaseComplete() {
        Toast.makeText(activity, "Thank you for your support!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseError(String error) {
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }
}
