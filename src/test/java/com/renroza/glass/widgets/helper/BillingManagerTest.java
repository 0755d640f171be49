/*
 * Runs BillingManager where no Play billing service exists. A donation launch must report errors
 * through the callback, and a "rate_app" launch must open the store listing instead. The callback
 * collects every outcome into one list, so the order of messages and any unexpected completion
 * both show up in a single assertion.
 */
package com.renroza.glass.widgets.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @Test
    public void withoutPlayStoreADonationReportsTheErrorAndRatingOpensTheListing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> errors = new ArrayList<>();
        BillingManager billing = new BillingManager(activity);
        billing.setBillingCallback(new BillingManager.BillingCallback() {
            public void onPurchaseComplete() {
                // A success is recorded as "complete", so a wrong success would make the list
                // comparison fail.
                errors.add("complete");
            }

            public void onPurchaseError(String error) {
                errors.add(error);
            }
        });
        billing.launchBillingFlow(activity, "d_coffee");
        // Idling runs work queued on the main looper before the assertion, so messages delivered
        // there are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Two messages are expected in this order: the failed connection first, then the refusal
        // of the launch itself.
        assertEquals(List.of("Failed to connect to billing service: Billing service unavailable on device.",
                "Billing service not connected. Please try again."), errors);

        billing.launchBillingFlow(activity, "rate_app");
        // The next started activity is the intent fired by the rating launch; its data must be the
        // market URI for this package.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        billing.destroy();
    }
}
