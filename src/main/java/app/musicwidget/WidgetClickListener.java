/*
 * Handles list-row and dialog clicks for several widget configuration screens through one
 * listener, choosing the handler by an integer action id. The target and payload are untyped and
 * are cast by that id, so whoever builds a listener must pair the id with objects of the right
 * types or the click throws a ClassCastException. The contact handlers share a pattern: write the
 * picked contact into the "widget_prefs" preferences under keys ending in the widget id, redraw
 * the widget through its provider, then finish the picker. The music handler saves the chosen app,
 * marks it in the list and returns the widget id as the configuration result.
 */
package app.musicwidget;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.tasks.ActionDispatcher;

import com.renroza.glass.widgets.activities.ContactItem2R;
import com.renroza.glass.widgets.activities.ContactItem3;
import com.renroza.glass.widgets.activities.ContactItem3R;
import com.renroza.glass.widgets.activities.ContactItem4;
import com.renroza.glass.widgets.activities.ContactListAdapter;
import com.renroza.glass.widgets.activities.ContactSelectionActivity2R;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3R;
import com.renroza.glass.widgets.activities.ContactSelectionActivity4;
import com.renroza.glass.widgets.activities.ThreeContactItemR;
import com.renroza.glass.widgets.activities.ThreeContactSelectionActivityR;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider2R;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider3;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider3R;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider4;
import com.renroza.glass.widgets.componants.creative.ThreeContactWidgetR;
import com.renroza.glass.widgets.componants.music_res.MusicOvalConfigActivity;
import com.renroza.glass.widgets.helper.WidgetCategory;

import musicres.MusicOvalAppEntry;

import java.util.ArrayList;
import java.util.Iterator;

import utils.WidgetUtils;

/**
 * A single class serves every case so each row or button only needs an id and two objects, not its
 * own listener type.
 */
public final class WidgetClickListener implements View.OnClickListener {
    // Selects which of the click handlers below runs
    public final int actionId;
    /**
     * Owner of the clicked view: a WidgetListAdapter for case 6 and the default, a
     * SharedPreferences for case 9, and a ContactListAdapter for cases 15 to 18 and 25.
     */
    public final Object target;
    /**
     * Item behind the click: a MusicOvalAppEntry, a Dialog, one of the contact item types, or a
     * WidgetCategory, matching the action id.
     */
    public final Object payload;

    /**
     * Stores the three values unchecked; mismatched types only surface when onClick casts them.
     */
    public WidgetClickListener(int actionId, Object target, Object payload) {
        this.actionId = actionId;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        Object data = this.payload;
        Object owner = this.target;
        // Any id without its own case, not just one value, falls to the default branch and is
        // treated as a category click.
        switch (this.actionId) {
            case 6:
                WidgetListAdapter widgetListAdapter7 = (WidgetListAdapter) owner;
                MusicOvalConfigActivity musicOvalConfigActivity = (MusicOvalConfigActivity) widgetListAdapter7.host;
                SharedPreferences.Editor edit7 = musicOvalConfigActivity.prefs.edit();
                MusicOvalAppEntry musicOvalAppEntry = (MusicOvalAppEntry) data;
                // A null package name removes the key so the widget has no saved app; otherwise
                // widget 12, for example, stores the package under "music_app_12".
                if (musicOvalAppEntry.packageName == null) {
                    edit7.remove("music_app_" + musicOvalConfigActivity.appWidgetId);
                } else {
                    edit7.putString("music_app_" + musicOvalConfigActivity.appWidgetId, musicOvalAppEntry.packageName);
                }
                // apply writes to disk in the background, but the in-memory preferences already
                // hold the new value for any read that follows.
                edit7.apply();
                // The adapter's items must be an ArrayList, since the list is cast to one before
                // iterating.
                Iterator it7 = ((ArrayList) widgetListAdapter7.items).iterator();
                while (it7.hasNext()) {
                    MusicOvalAppEntry musicOvalAppEntry2 = (MusicOvalAppEntry) it7.next();
                    // Reference equality, so only the exact clicked entry gets the indicator and
                    // every other entry has it cleared, even one with the same package.
                    musicOvalAppEntry2.showIndicator = musicOvalAppEntry2 == musicOvalAppEntry;
                }
                widgetListAdapter7.notifyDataSetChanged();
                Intent intent7 = new Intent();
                // The extra key "appWidgetId" is the value of AppWidgetManager.EXTRA_APPWIDGET_ID,
                // and -1 is RESULT_OK, which together tell the widget host that configuration
                // succeeded.
                intent7.putExtra("appWidgetId", musicOvalConfigActivity.appWidgetId);
                musicOvalConfigActivity.setResult(-1, intent7);
                musicOvalConfigActivity.finish();
                return;
            case 9:
                // Clearing "is_first_time" before dismissing means the dialog tied to that flag is
                // not treated as a first run again.
                SharedPreferences.Editor edit10 = ((SharedPreferences) owner).edit();
                edit10.putBoolean("is_first_time", false);
                edit10.apply();
                ((Dialog) data).dismiss();
                return;
            case 15:
                // Unlike cases 16 to 18, this stores only name and phone, with no photo or contact
                // id, and grants no URI permission.
                ContactSelectionActivity2R contactSelectionActivity2R = (ContactSelectionActivity2R) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit12 = contactSelectionActivity2R.getSharedPreferences("widget_prefs", 0).edit();
                ContactItem2R item2 = (ContactItem2R) data;
                edit12.putString("contact_name_" + contactSelectionActivity2R.appWidgetId, item2.displayName).apply();
                // A second editor with its own apply; both values land in the same "widget_prefs"
                // file under keys ending in the widget id.
                contactSelectionActivity2R.getSharedPreferences("widget_prefs", 0).edit().putString("contact_phone_" + contactSelectionActivity2R.appWidgetId, item2.phoneNumber).apply();
                // The widget's current options are passed so the provider can lay out for its
                // present size.
                AppWidgetManager appWidgetManager3 = AppWidgetManager.getInstance(contactSelectionActivity2R);
                ContactWidgetProvider2R.updateWidget(contactSelectionActivity2R, appWidgetManager3, contactSelectionActivity2R.appWidgetId, appWidgetManager3.getAppWidgetOptions(contactSelectionActivity2R.appWidgetId));
                // Finishes without setResult, so the caller gets the activity's default result.
                contactSelectionActivity2R.finish();
                return;
            case 16:
                ContactSelectionActivity3 contactSelectionActivity3 = (ContactSelectionActivity3) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit13 = contactSelectionActivity3.getSharedPreferences("widget_prefs", 0).edit();
                ContactItem3 item3 = (ContactItem3) data;
                // All four keys go into one editor and one apply, so name, phone, photo and id are
                // written together.
                SharedPreferences.Editor putLong = edit13.putString("contact_name_" + contactSelectionActivity3.appWidgetId, item3.displayName).putString("contact_phone_" + contactSelectionActivity3.appWidgetId, item3.phoneNumber).putString("contact_photo_" + contactSelectionActivity3.appWidgetId, item3.photoUri).putLong("contact_id_" + contactSelectionActivity3.appWidgetId, item3.contactId);
                String photoUri3 = item3.photoUri;
                putLong.apply();
                // Contacts without a photo skip the grant; the photo key then holds null.
                if (photoUri3 != null) {
                    try {
                        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, granted to this app's
                        // own package for the photo URI.
                        contactSelectionActivity3.grantUriPermission(contactSelectionActivity3.getPackageName(), Uri.parse(photoUri3), 1);
                    } catch (Exception e) {
                        // A failed grant is only logged; the widget update and finish below still
                        // run.
                        Log.e("ContactSelectionActivity3", "Error granting URI permission", e);
                    }
                }
                AppWidgetManager appWidgetManager4 = AppWidgetManager.getInstance(contactSelectionActivity3);
                // Preferences are applied before this call, so the provider reads the new contact
                // from memory when it redraws.
                ContactWidgetProvider3.updateWidget(contactSelectionActivity3, appWidgetManager4, contactSelectionActivity3.appWidgetId, appWidgetManager4.getAppWidgetOptions(contactSelectionActivity3.appWidgetId));
                // -1 is RESULT_OK, telling the caller a contact was chosen.
                contactSelectionActivity3.setResult(-1);
                contactSelectionActivity3.finish();
                return;
            case 17:
                ContactSelectionActivity3R contactSelectionActivity3R = (ContactSelectionActivity3R) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit14 = contactSelectionActivity3R.getSharedPreferences("widget_prefs", 0).edit();
                ContactItem3R item3r = (ContactItem3R) data;
                // Same four keys as case 16, but in the preferences of this picker's activity and
                // redrawn by its own provider.
                SharedPreferences.Editor putLong2 = edit14.putString("contact_name_" + contactSelectionActivity3R.appWidgetId, item3r.displayName).putString("contact_phone_" + contactSelectionActivity3R.appWidgetId, item3r.phoneNumber).putString("contact_photo_" + contactSelectionActivity3R.appWidgetId, item3r.photoUri).putLong("contact_id_" + contactSelectionActivity3R.appWidgetId, item3r.contactId);
                String photoUri3R = item3r.photoUri;
                putLong2.apply();
                if (photoUri3R != null) {
                    try {
                        // Same read grant and logged failure as case 16.
                        contactSelectionActivity3R.grantUriPermission(contactSelectionActivity3R.getPackageName(), Uri.parse(photoUri3R), 1);
                    } catch (Exception e) {
                        Log.e("ContactSelectionActivity3R", "Error granting URI permission", e);
                    }
                }
                AppWidgetManager appWidgetManager5 = AppWidgetManager.getInstance(contactSelectionActivity3R);
                // Redraws with the widget's current options, as in the cases above.
                ContactWidgetProvider3R.updateWidget(contactSelectionActivity3R, appWidgetManager5, contactSelectionActivity3R.appWidgetId, appWidgetManager5.getAppWidgetOptions(contactSelectionActivity3R.appWidgetId));
                contactSelectionActivity3R.setResult(-1);
                contactSelectionActivity3R.finish();
                return;
            case 18:
                ContactSelectionActivity4 contactSelectionActivity4 = (ContactSelectionActivity4) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit15 = contactSelectionActivity4.getSharedPreferences("widget_prefs", 0).edit();
                ContactItem4 item4 = (ContactItem4) data;
                // Same four keys as case 16, but redrawn by the four-contact provider.
                SharedPreferences.Editor putLong3 = edit15.putString("contact_name_" + contactSelectionActivity4.appWidgetId, item4.displayName).putString("contact_phone_" + contactSelectionActivity4.appWidgetId, item4.phoneNumber).putString("contact_photo_" + contactSelectionActivity4.appWidgetId, item4.photoUri).putLong("contact_id_" + contactSelectionActivity4.appWidgetId, item4.contactId);
                String photoUri4 = item4.photoUri;
                putLong3.apply();
                if (photoUri4 != null) {
                    try {
                        // Same read grant and logged failure as case 16.
                        contactSelectionActivity4.grantUriPermission(contactSelectionActivity4.getPackageName(), Uri.parse(photoUri4), 1);
                    } catch (Exception e) {
                        Log.e("ContactSelectionActivity4", "Error granting URI permission", e);
                    }
                }
                AppWidgetManager appWidgetManager6 = AppWidgetManager.getInstance(contactSelectionActivity4);
                // Redraws with the widget's current options before the activity finishes.
                ContactWidgetProvider4.updateWidget(contactSelectionActivity4, appWidgetManager6, contactSelectionActivity4.appWidgetId, appWidgetManager6.getAppWidgetOptions(contactSelectionActivity4.appWidgetId));
                contactSelectionActivity4.setResult(-1);
                contactSelectionActivity4.finish();
                return;
            case 25:
                ThreeContactSelectionActivityR threeContactSelectionActivityR = (ThreeContactSelectionActivityR) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit21 = threeContactSelectionActivityR.getSharedPreferences("widget_prefs", 0).edit();
                ThreeContactItemR threeContactItemR = (ThreeContactItemR) data;
                // Keys add the slot after the widget id, so widget 7 slot 2 writes
                // "contact_name_7_2"; each slot of one widget keeps its own contact.
                SharedPreferences.Editor putLong7 = edit21.putString("contact_name_" + threeContactSelectionActivityR.appWidgetId + "_" + threeContactSelectionActivityR.slot, threeContactItemR.displayName).putString("contact_phone_" + threeContactSelectionActivityR.appWidgetId + "_" + threeContactSelectionActivityR.slot, threeContactItemR.phoneNumber).putString("contact_photo_" + threeContactSelectionActivityR.appWidgetId + "_" + threeContactSelectionActivityR.slot, threeContactItemR.photoUri).putLong("contact_id_" + threeContactSelectionActivityR.appWidgetId + "_" + threeContactSelectionActivityR.slot, threeContactItemR.contactId);
                String threePhotoUriR = threeContactItemR.photoUri;
                putLong7.apply();
                if (threePhotoUriR != null) {
                    try {
                        // Same read grant as the single-contact cases; a failure is logged and the
                        // update still runs.
                        threeContactSelectionActivityR.grantUriPermission(threeContactSelectionActivityR.getPackageName(), Uri.parse(threePhotoUriR), 1);
                    } catch (Exception e) {
                        Log.e("ThreeContactSelectionActivityR", "Error granting URI permission", e);
                    }
                }
                AppWidgetManager appWidgetManager11 = AppWidgetManager.getInstance(threeContactSelectionActivityR);
                // The whole widget is redrawn, not just the changed slot, so every slot reads its
                // stored keys again.
                ThreeContactWidgetR.updateWidget(threeContactSelectionActivityR, appWidgetManager11, threeContactSelectionActivityR.appWidgetId, appWidgetManager11.getAppWidgetOptions(threeContactSelectionActivityR.appWidgetId));
                threeContactSelectionActivityR.setResult(-1);
                threeContactSelectionActivityR.finish();
                return;
            default:
                // The adapter's host may be null, in which case the click does nothing.
                ActionDispatcher actionDispatcher = (ActionDispatcher) ((WidgetListAdapter) owner).host;
                if (actionDispatcher != null) {
                    // Only a WidgetCategory payload works here; the dispatcher decides what the
                    // category click does.
                    actionDispatcher.onItemClick((WidgetCategory) data);
                    return;
                }
                return;
        }
    }
}
