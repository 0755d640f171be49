package app.musicwidget;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.tasks.ActionDispatcher;
import app.widget.tasks.WidgetTaskRunnable;

import com.renroza.glass.widgets.activities.AppChoiceAdapter;
import com.renroza.glass.widgets.activities.AppChoiceItem;
import com.renroza.glass.widgets.activities.AppSelectActivity;
import com.renroza.glass.widgets.activities.CalcAppItem;
import com.renroza.glass.widgets.activities.CalcSelectActivity;
import com.renroza.glass.widgets.activities.CalendarAppItem;
import com.renroza.glass.widgets.activities.CalendarSelectActivity;
import com.renroza.glass.widgets.activities.ContactItem2;
import com.renroza.glass.widgets.activities.ContactItem2R;
import com.renroza.glass.widgets.activities.ContactItem3;
import com.renroza.glass.widgets.activities.ContactItem3R;
import com.renroza.glass.widgets.activities.ContactItem4;
import com.renroza.glass.widgets.activities.ContactItem4R;
import com.renroza.glass.widgets.activities.ContactItemM;
import com.renroza.glass.widgets.activities.ContactListAdapter;
import com.renroza.glass.widgets.activities.ContactSelectionActivity2;
import com.renroza.glass.widgets.activities.ContactSelectionActivity2R;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3R;
import com.renroza.glass.widgets.activities.ContactSelectionActivity4;
import com.renroza.glass.widgets.activities.ContactSelectionActivity4R;
import com.renroza.glass.widgets.activities.ContactSelectionActivityM;
import com.renroza.glass.widgets.activities.GalleryAppItem;
import com.renroza.glass.widgets.activities.GallerySelectActivity;
import com.renroza.glass.widgets.activities.MassageContactItem;
import com.renroza.glass.widgets.activities.MassageSelectAvtivity;
import com.renroza.glass.widgets.activities.MusicDiskAppEntry;
import com.renroza.glass.widgets.activities.MusicDiskConfigActivity;
import com.renroza.glass.widgets.activities.ThreeContactItem;
import com.renroza.glass.widgets.activities.ThreeContactItemR;
import com.renroza.glass.widgets.activities.ThreeContactSelectionActivity;
import com.renroza.glass.widgets.activities.ThreeContactSelectionActivityR;
import com.renroza.glass.widgets.activities.TikTokAppItem;
import com.renroza.glass.widgets.activities.TikTokSelectActivity;
import com.renroza.glass.widgets.activities.WeatherAppItem;
import com.renroza.glass.widgets.activities.WeatherAppSelectActivity;
import com.renroza.glass.widgets.componants.creative.ContactNameWidgetProvider;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider2;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider2R;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider3;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider3R;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider4;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider4R;
import com.renroza.glass.widgets.componants.creative.MassageNameWidgetOvel;
import com.renroza.glass.widgets.componants.creative.ThreeContactWidget4;
import com.renroza.glass.widgets.componants.creative.ThreeContactWidgetR;
import com.renroza.glass.widgets.componants.music.MusicSimple2ConfigActivity;
import com.renroza.glass.widgets.componants.music.MusicSimpleConfigActivity;
import com.renroza.glass.widgets.componants.music.MusicSmallRoundedConfigActivity;
import com.renroza.glass.widgets.componants.music.MusicWidgetConfigActivity;
import com.renroza.glass.widgets.componants.music_res.MusicBarRConfigActivity;
import com.renroza.glass.widgets.componants.music_res.MusicLargeRConfigActivity;
import com.renroza.glass.widgets.componants.music_res.MusicOvalConfigActivity;
import com.renroza.glass.widgets.componants.music_res.MusicSimple2RConfigActivity;
import com.renroza.glass.widgets.componants.music_res.MusicSimpleRConfigActivity;
import com.renroza.glass.widgets.helper.WidgetCategory;
import com.renroza.glass.widgets.helper.WidgetUpdater;

import musicres.MusicBarRAppEntry;
import musicres.MusicLargeRAppEntry;
import musicres.MusicOvalAppEntry;
import musicres.MusicSimple2RAppEntry;
import musicres.MusicSimpleRAppEntry;

import java.util.ArrayList;
import java.util.Iterator;

import utils.WidgetUtils;

/**
 * One listener class serves every clickable row and button in the widget pickers and config
 * screens. actionId picks the handler, and each handler casts target and payload to its own types,
 * so a listener built with a mismatched pair fails with ClassCastException on the first click.
 */
public final class WidgetClickListener implements View.OnClickListener {
    // Selects which of the click handlers below runs
    public final int actionId;
    /**
     * The object a handler acts on: a list adapter, a SharedPreferences instance or a wrapping
     * click target, depending on actionId.
     */
    public final Object target;
    /**
     * The clicked item, or a Dialog or a wrapped listener, depending on actionId. Never copied, so
     * handlers change the caller's own item objects.
     */
    public final Object payload;

    /**
     * Nothing is checked here. A wrong combination only shows up as an exception when onClick
     * runs.
     */
    public WidgetClickListener(int actionId, Object target, Object payload) {
        this.actionId = actionId;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Every case returns right after its own work, so no case falls through into the next one.
     */
    @Override
    public final void onClick(View view) {
        Object data = this.payload;
        Object owner = this.target;
        switch (this.actionId) {
            // Music config screens. Each one stores the chosen player per widget, marks the row,
            // returns RESULT_OK and closes. Cases 1 and 3 to 8 and 23 repeat this with their own
            // activity and entry types.
            case 0:
                WidgetListAdapter widgetListAdapter = (WidgetListAdapter) owner;
                MusicSimple2ConfigActivity musicSimple2ConfigActivity = (MusicSimple2ConfigActivity) widgetListAdapter.host;
                SharedPreferences.Editor edit = musicSimple2ConfigActivity.prefs.edit();
                MusicSimple2AppEntry musicSimple2AppEntry = (MusicSimple2AppEntry) data;
                // A null packageName means "no specific player". The per-widget key is removed
                // instead of being written as null. For appWidgetId 42 the key is "music_app_42".
                if (musicSimple2AppEntry.packageName == null) {
                    edit.remove("music_app_" + musicSimple2ConfigActivity.appWidgetId);
                } else {
                    edit.putString("music_app_" + musicSimple2ConfigActivity.appWidgetId, musicSimple2AppEntry.packageName);
                }
                // apply() updates the in-memory prefs at once and writes to disk in the
                // background, so code that reads the key right after this sees the new value.
                edit.apply();
                // The flag is set by reference identity, so exactly the clicked entry ends up
                // selected. A different entry with the same package stays unselected.
                Iterator it = ((ArrayList) widgetListAdapter.items).iterator();
                while (it.hasNext()) {
                    MusicSimple2AppEntry musicSimple2AppEntry2 = (MusicSimple2AppEntry) it.next();
                    musicSimple2AppEntry2.selected = musicSimple2AppEntry2 == musicSimple2AppEntry;
                }
                // The list is refreshed before finish() so the check mark is right if the screen
                // is still visible while it closes.
                widgetListAdapter.notifyDataSetChanged();
                // "appWidgetId" is the extra that the app-widget configure contract expects back.
                // It goes with RESULT_OK (-1); without that result the launcher drops the widget
                // it was placing.
                Intent intent = new Intent();
                intent.putExtra("appWidgetId", musicSimple2ConfigActivity.appWidgetId);
                musicSimple2ConfigActivity.setResult(-1, intent);
                musicSimple2ConfigActivity.finish();
                return;
            case 1:
                WidgetListAdapter widgetListAdapter2 = (WidgetListAdapter) owner;
                MusicSimpleConfigActivity musicSimpleConfigActivity = (MusicSimpleConfigActivity) widgetListAdapter2.host;
                SharedPreferences.Editor edit2 = musicSimpleConfigActivity.prefs.edit();
                MusicSimpleAppEntry musicSimpleAppEntry = (MusicSimpleAppEntry) data;
                if (musicSimpleAppEntry.packageName == null) {
                    edit2.remove("music_app_" + musicSimpleConfigActivity.appWidgetId);
                } else {
                    edit2.putString("music_app_" + musicSimpleConfigActivity.appWidgetId, musicSimpleAppEntry.packageName);
                }
                edit2.apply();
                Iterator it2 = ((ArrayList) widgetListAdapter2.items).iterator();
                while (it2.hasNext()) {
                    MusicSimpleAppEntry musicSimpleAppEntry2 = (MusicSimpleAppEntry) it2.next();
                    musicSimpleAppEntry2.selected = musicSimpleAppEntry2 == musicSimpleAppEntry;
                }
                widgetListAdapter2.notifyDataSetChanged();
                Intent intent2 = new Intent();
                intent2.putExtra("appWidgetId", musicSimpleConfigActivity.appWidgetId);
                musicSimpleConfigActivity.setResult(-1, intent2);
                musicSimpleConfigActivity.finish();
                return;
            case 2:
                WidgetListAdapter widgetListAdapter3 = (WidgetListAdapter) owner;
                MusicSmallRoundedConfigActivity musicSmallRoundedConfigActivity = (MusicSmallRoundedConfigActivity) widgetListAdapter3.host;
                SharedPreferences.Editor edit3 = musicSmallRoundedConfigActivity.prefs.edit();
                MusicSmallRoundedAppEntry musicSmallRoundedAppEntry = (MusicSmallRoundedAppEntry) data;
                // The package is read once because it is used three times: for the pref, the
                // launch intent and the null check.
                String musicPackage = musicSmallRoundedAppEntry.packageName;
                if (musicPackage == null) {
                    edit3.remove("music_app_" + musicSmallRoundedConfigActivity.appWidgetId);
                } else {
                    edit3.putString("music_app_" + musicSmallRoundedConfigActivity.appWidgetId, musicPackage);
                }
                edit3.apply();
                Iterator it3 = ((ArrayList) widgetListAdapter3.items).iterator();
                while (it3.hasNext()) {
                    MusicSmallRoundedAppEntry musicSmallRoundedAppEntry2 = (MusicSmallRoundedAppEntry) it3.next();
                    musicSmallRoundedAppEntry2.selected = musicSmallRoundedAppEntry2 == musicSmallRoundedAppEntry;
                }
                widgetListAdapter3.notifyDataSetChanged();
                Intent intent3 = new Intent();
                intent3.putExtra("appWidgetId", musicSmallRoundedConfigActivity.appWidgetId);
                musicSmallRoundedConfigActivity.setResult(-1, intent3);
                // With a chosen package, that app's launcher intent is used, which is null if the
                // app has no launchable activity. With no package, a chooser for the music
                // category is built instead.
                Intent launchIntent = musicPackage != null ? musicSmallRoundedConfigActivity.getPackageManager().getLaunchIntentForPackage(musicPackage) : WidgetUtils.createLaunchIntent("android.intent.action.MAIN", "android.intent.category.APP_MUSIC");
                // If no intent could be built, nothing is launched and no delayed task is posted.
                // The prefs, result and widget refresh below still run.
                if (launchIntent != null) {
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK, so the player opens in its own task and
                    // not on top of this config screen.
                    launchIntent.setFlags(268435456);
                    musicSmallRoundedConfigActivity.startActivity(launchIntent);
                    // Posted on the activity's handler 500 ms after the launch. It runs only when
                    // a launch was attempted.
                    musicSmallRoundedConfigActivity.handler.postDelayed(new WidgetTaskRunnable(3, musicSmallRoundedConfigActivity, musicSmallRoundedConfigActivity), 500L);
                }
                // The update covers only this widget id, e.g. {42}, so other placed widgets are
                // not redrawn. It runs before finish() so the widget shows the new choice as soon
                // as the screen closes.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(musicSmallRoundedConfigActivity);
                int[] widgetIds = {musicSmallRoundedConfigActivity.appWidgetId};
                new MusicSmallWidget(0).onUpdate(musicSmallRoundedConfigActivity, appWidgetManager, widgetIds);
                musicSmallRoundedConfigActivity.finish();
                return;
            case 3:
                WidgetListAdapter widgetListAdapter4 = (WidgetListAdapter) owner;
                MusicWidgetConfigActivity musicWidgetConfigActivity = (MusicWidgetConfigActivity) widgetListAdapter4.host;
                SharedPreferences.Editor edit4 = musicWidgetConfigActivity.prefs.edit();
                MusicWidgetAppEntry musicWidgetAppEntry = (MusicWidgetAppEntry) data;
                if (musicWidgetAppEntry.packageName == null) {
                    edit4.remove("music_app_" + musicWidgetConfigActivity.appWidgetId);
                } else {
                    edit4.putString("music_app_" + musicWidgetConfigActivity.appWidgetId, musicWidgetAppEntry.packageName);
                }
                edit4.apply();
                Iterator it4 = ((ArrayList) widgetListAdapter4.items).iterator();
                while (it4.hasNext()) {
                    MusicWidgetAppEntry musicWidgetAppEntry2 = (MusicWidgetAppEntry) it4.next();
                    musicWidgetAppEntry2.selected = musicWidgetAppEntry2 == musicWidgetAppEntry;
                }
                widgetListAdapter4.notifyDataSetChanged();
                Intent intent4 = new Intent();
                intent4.putExtra("appWidgetId", musicWidgetConfigActivity.appWidgetId);
                musicWidgetConfigActivity.setResult(-1, intent4);
                musicWidgetConfigActivity.finish();
                return;
            case 4:
                WidgetListAdapter widgetListAdapter5 = (WidgetListAdapter) owner;
                MusicBarRConfigActivity musicBarRConfigActivity = (MusicBarRConfigActivity) widgetListAdapter5.host;
                SharedPreferences.Editor edit5 = musicBarRConfigActivity.prefs.edit();
                MusicBarRAppEntry musicBarRAppEntry = (MusicBarRAppEntry) data;
                if (musicBarRAppEntry.packageName == null) {
                    edit5.remove("music_app_" + musicBarRConfigActivity.appWidgetId);
                } else {
                    edit5.putString("music_app_" + musicBarRConfigActivity.appWidgetId, musicBarRAppEntry.packageName);
                }
                edit5.apply();
                Iterator it5 = ((ArrayList) widgetListAdapter5.items).iterator();
                while (it5.hasNext()) {
                    MusicBarRAppEntry musicBarRAppEntry2 = (MusicBarRAppEntry) it5.next();
                    musicBarRAppEntry2.selected = musicBarRAppEntry2 == musicBarRAppEntry;
                }
                widgetListAdapter5.notifyDataSetChanged();
                Intent intent5 = new Intent();
                intent5.putExtra("appWidgetId", musicBarRConfigActivity.appWidgetId);
                musicBarRConfigActivity.setResult(-1, intent5);
                musicBarRConfigActivity.finish();
                return;
            case 5:
                WidgetListAdapter widgetListAdapter6 = (WidgetListAdapter) owner;
                MusicLargeRConfigActivity musicLargeRConfigActivity = (MusicLargeRConfigActivity) widgetListAdapter6.host;
                SharedPreferences.Editor edit6 = musicLargeRConfigActivity.prefs.edit();
                MusicLargeRAppEntry musicLargeRAppEntry = (MusicLargeRAppEntry) data;
                if (musicLargeRAppEntry.packageName == null) {
                    edit6.remove("music_app_" + musicLargeRConfigActivity.appWidgetId);
                } else {
                    edit6.putString("music_app_" + musicLargeRConfigActivity.appWidgetId, musicLargeRAppEntry.packageName);
                }
                edit6.apply();
                Iterator it6 = ((ArrayList) widgetListAdapter6.items).iterator();
                while (it6.hasNext()) {
                    MusicLargeRAppEntry musicLargeRAppEntry2 = (MusicLargeRAppEntry) it6.next();
                    musicLargeRAppEntry2.selected = musicLargeRAppEntry2 == musicLargeRAppEntry;
                }
                widgetListAdapter6.notifyDataSetChanged();
                Intent intent6 = new Intent();
                intent6.putExtra("appWidgetId", musicLargeRConfigActivity.appWidgetId);
                musicLargeRConfigActivity.setResult(-1, intent6);
                musicLargeRConfigActivity.finish();
                return;
            case 6:
                WidgetListAdapter widgetListAdapter7 = (WidgetListAdapter) owner;
                MusicOvalConfigActivity musicOvalConfigActivity = (MusicOvalConfigActivity) widgetListAdapter7.host;
                SharedPreferences.Editor edit7 = musicOvalConfigActivity.prefs.edit();
                MusicOvalAppEntry musicOvalAppEntry = (MusicOvalAppEntry) data;
                if (musicOvalAppEntry.packageName == null) {
                    edit7.remove("music_app_" + musicOvalConfigActivity.appWidgetId);
                } else {
                    edit7.putString("music_app_" + musicOvalConfigActivity.appWidgetId, musicOvalAppEntry.packageName);
                }
                edit7.apply();
                Iterator it7 = ((ArrayList) widgetListAdapter7.items).iterator();
                while (it7.hasNext()) {
                    MusicOvalAppEntry musicOvalAppEntry2 = (MusicOvalAppEntry) it7.next();
                    musicOvalAppEntry2.selected = musicOvalAppEntry2 == musicOvalAppEntry;
                }
                widgetListAdapter7.notifyDataSetChanged();
                Intent intent7 = new Intent();
                intent7.putExtra("appWidgetId", musicOvalConfigActivity.appWidgetId);
                musicOvalConfigActivity.setResult(-1, intent7);
                musicOvalConfigActivity.finish();
                return;
            case 7:
                WidgetListAdapter widgetListAdapter8 = (WidgetListAdapter) owner;
                MusicSimple2RConfigActivity musicSimple2RConfigActivity = (MusicSimple2RConfigActivity) widgetListAdapter8.host;
                SharedPreferences.Editor edit8 = musicSimple2RConfigActivity.prefs.edit();
                MusicSimple2RAppEntry musicSimple2RAppEntry = (MusicSimple2RAppEntry) data;
                if (musicSimple2RAppEntry.packageName == null) {
                    edit8.remove("music_app_" + musicSimple2RConfigActivity.appWidgetId);
                } else {
                    edit8.putString("music_app_" + musicSimple2RConfigActivity.appWidgetId, musicSimple2RAppEntry.packageName);
                }
                edit8.apply();
                Iterator it8 = ((ArrayList) widgetListAdapter8.items).iterator();
                while (it8.hasNext()) {
                    MusicSimple2RAppEntry musicSimple2RAppEntry2 = (MusicSimple2RAppEntry) it8.next();
                    musicSimple2RAppEntry2.selected = musicSimple2RAppEntry2 == musicSimple2RAppEntry;
                }
                widgetListAdapter8.notifyDataSetChanged();
                Intent intent8 = new Intent();
                intent8.putExtra("appWidgetId", musicSimple2RConfigActivity.appWidgetId);
                musicSimple2RConfigActivity.setResult(-1, intent8);
                musicSimple2RConfigActivity.finish();
                return;
            case 8:
                WidgetListAdapter widgetListAdapter9 = (WidgetListAdapter) owner;
                MusicSimpleRConfigActivity musicSimpleRConfigActivity = (MusicSimpleRConfigActivity) widgetListAdapter9.host;
                SharedPreferences.Editor edit9 = musicSimpleRConfigActivity.prefs.edit();
                MusicSimpleRAppEntry musicSimpleRAppEntry = (MusicSimpleRAppEntry) data;
                if (musicSimpleRAppEntry.packageName == null) {
                    edit9.remove("music_app_" + musicSimpleRConfigActivity.appWidgetId);
                } else {
                    edit9.putString("music_app_" + musicSimpleRConfigActivity.appWidgetId, musicSimpleRAppEntry.packageName);
                }
                edit9.apply();
                Iterator it9 = ((ArrayList) widgetListAdapter9.items).iterator();
                while (it9.hasNext()) {
                    MusicSimpleRAppEntry musicSimpleRAppEntry2 = (MusicSimpleRAppEntry) it9.next();
                    musicSimpleRAppEntry2.selected = musicSimpleRAppEntry2 == musicSimpleRAppEntry;
                }
                widgetListAdapter9.notifyDataSetChanged();
                Intent intent9 = new Intent();
                intent9.putExtra("appWidgetId", musicSimpleRConfigActivity.appWidgetId);
                musicSimpleRConfigActivity.setResult(-1, intent9);
                musicSimpleRConfigActivity.finish();
                return;
            case 9:
                // First-run notice. target is the prefs and payload is the dialog. The flag is
                // stored before the dismiss so the notice stays off even if the dialog's dismiss
                // handling opens something else.
                SharedPreferences.Editor edit10 = ((SharedPreferences) owner).edit();
                edit10.putBoolean("is_first_time", false);
                edit10.apply();
                ((Dialog) data).dismiss();
                return;
            case 10:
                clicks.ClickAnimator clickAnimator = (clicks.ClickAnimationTarget) owner;
                clickAnimator.getClass();
                ((View.OnClickListener) data).onClick(view);
                // Runs only after the wrapped listener returns normally. If that listener throws,
                // this call is skipped.
                clickAnimator.onClickHandled(1);
                return;
            case 11:
                AppChoiceAdapter appChoiceAdapter = (AppChoiceAdapter) owner;
                // getClass() throws NullPointerException here if the adapter is null, before any
                // animation or prefs change starts.
                appChoiceAdapter.getClass();
                // Press feedback: the row shrinks to 95% over 100 ms, then the end action runs on
                // the same view. The animation runs on its own and does not delay the steps below.
                view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction(new animation.AnimationEndAction(5, view));
                final AppChoiceItem appChoiceItem = (AppChoiceItem) data;
                // The choice is kept on the adapter before notifyDataSetChanged so rebound rows
                // can mark the new selection.
                appChoiceAdapter.selectedPackage = appChoiceItem.packageName;
                Context context = (Context) appChoiceAdapter.activity;
                ((AppSelectActivity) context).prefs.edit().putString("selected_clock_app", appChoiceItem.packageName).putString("selected_clock_app_name", appChoiceItem.appName).apply();
                // The clock choice is stored under global keys, not per widget, so every widget is
                // refreshed, not just one id. Cases 12, 13, 21, 26 and 27 follow the same pattern
                // with their own key names.
                WidgetUpdater.updateAllWidgets(context);
                appChoiceAdapter.notifyDataSetChanged();
                // Duration 0 is Toast.LENGTH_SHORT. The screen stays open here, unlike the widget
                // config cases, so more picks can follow.
                Toast.makeText(context, "Selected: " + appChoiceItem.appName, 0).show();
                return;
            case 12:
                AppChoiceAdapter appChoiceAdapter2 = (AppChoiceAdapter) owner;
                appChoiceAdapter2.getClass();
                view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction(new animation.AnimationEndAction(8, view));
                final CalcAppItem calcAppItem = (CalcAppItem) data;
                appChoiceAdapter2.selectedPackage = calcAppItem.packageName;
                Context context2 = (Context) appChoiceAdapter2.activity;
                ((CalcSelectActivity) context2).prefs.edit().putString("selected_calc_app", calcAppItem.packageName).putString("selected_calc_app_name", calcAppItem.appName).apply();
                WidgetUpdater.updateAllWidgets(context2);
                appChoiceAdapter2.notifyDataSetChanged();
                Toast.makeText(context2, "Selected: " + calcAppItem.appName, 0).show();
                return;
            case 13:
                AppChoiceAdapter appChoiceAdapter3 = (AppChoiceAdapter) owner;
                appChoiceAdapter3.getClass();
                view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction(new animation.AnimationEndAction(11, view));
                final CalendarAppItem calendarAppItem = (CalendarAppItem) data;
                appChoiceAdapter3.selectedPackage = calendarAppItem.packageName;
                Context context3 = (Context) appChoiceAdapter3.activity;
                ((CalendarSelectActivity) context3).prefs.edit().putString("selected_calendar_app", calendarAppItem.packageName).putString("selected_calendar_app_name", calendarAppItem.appName).apply();
                WidgetUpdater.updateAllWidgets(context3);
                appChoiceAdapter3.notifyDataSetChanged();
                Toast.makeText(context3, "Selected: " + calendarAppItem.appName, 0).show();
                return;
            case 14:
                ContactSelectionActivity2 contactSelectionActivity2 = (ContactSelectionActivity2) ((ContactListAdapter) owner).activity;
                // Mode 0 is MODE_PRIVATE. All contact widgets share the "widget_prefs" file, and
                // the widget id in each key keeps them apart. For id 42: "contact_name_42".
                SharedPreferences.Editor edit11 = contactSelectionActivity2.getSharedPreferences("widget_prefs", 0).edit();
                ContactItem2 item = (ContactItem2) data;
                edit11.putString("contact_name_" + contactSelectionActivity2.appWidgetId, item.name).apply();
                // Name and phone go through two separate editors, each with its own apply(). A
                // null phone removes the key instead of storing null.
                contactSelectionActivity2.getSharedPreferences("widget_prefs", 0).edit().putString("contact_phone_" + contactSelectionActivity2.appWidgetId, item.phone).apply();
                AppWidgetManager appWidgetManager2 = AppWidgetManager.getInstance(contactSelectionActivity2);
                // Both applies have already updated the in-memory prefs, so the provider's redraw
                // reads the new name and phone. The current widget options are passed so the
                // layout can match the widget's size.
                ContactWidgetProvider2.updateWidget(contactSelectionActivity2, appWidgetManager2, contactSelectionActivity2.appWidgetId, appWidgetManager2.getAppWidgetOptions(contactSelectionActivity2.appWidgetId));
                contactSelectionActivity2.finish();
                return;
            case 15:
                ContactSelectionActivity2R contactSelectionActivity2R = (ContactSelectionActivity2R) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit12 = contactSelectionActivity2R.getSharedPreferences("widget_prefs", 0).edit();
                ContactItem2R item2 = (ContactItem2R) data;
                edit12.putString("contact_name_" + contactSelectionActivity2R.appWidgetId, item2.name).apply();
                contactSelectionActivity2R.getSharedPreferences("widget_prefs", 0).edit().putString("contact_phone_" + contactSelectionActivity2R.appWidgetId, item2.phone).apply();
                AppWidgetManager appWidgetManager3 = AppWidgetManager.getInstance(contactSelectionActivity2R);
                ContactWidgetProvider2R.updateWidget(contactSelectionActivity2R, appWidgetManager3, contactSelectionActivity2R.appWidgetId, appWidgetManager3.getAppWidgetOptions(contactSelectionActivity2R.appWidgetId));
                contactSelectionActivity2R.finish();
                return;
            case 16:
                ContactSelectionActivity3 contactSelectionActivity3 = (ContactSelectionActivity3) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit13 = contactSelectionActivity3.getSharedPreferences("widget_prefs", 0).edit();
                ContactItem3 item3 = (ContactItem3) data;
                // Name, phone, photo and id go through one editor and are applied together.
                // putString with a null photoUri removes the key, so a contact without a photo
                // clears any photo stored earlier for this widget.
                SharedPreferences.Editor putLong = edit13.putString("contact_name_" + contactSelectionActivity3.appWidgetId, item3.name).putString("contact_phone_" + contactSelectionActivity3.appWidgetId, item3.phone).putString("contact_photo_" + contactSelectionActivity3.appWidgetId, item3.photoUri).putLong("contact_id_" + contactSelectionActivity3.appWidgetId, item3.contactId);
                String photoUri3 = item3.photoUri;
                // Applied before the URI grant and the widget update, so a failed grant never
                // leaves the stored contact half-written.
                putLong.apply();
                // Contacts without a photo skip the grant entirely.
                if (photoUri3 != null) {
                    // Mode 1 is FLAG_GRANT_READ_URI_PERMISSION. A malformed URI or a refused grant
                    // is only logged, so the widget still updates and the screen still closes.
                    try {
                        contactSelectionActivity3.grantUriPermission(contactSelectionActivity3.getPackageName(), Uri.parse(photoUri3), 1);
                    } catch (Exception e) {
                        Log.e("ContactSelectionActivity3", "Error granting URI permission", e);
                    }
                }
                AppWidgetManager appWidgetManager4 = AppWidgetManager.getInstance(contactSelectionActivity3);
                // Runs after prefs are applied, so the provider reads this contact's fields for
                // the id.
                ContactWidgetProvider3.updateWidget(contactSelectionActivity3, appWidgetManager4, contactSelectionActivity3.appWidgetId, appWidgetManager4.getAppWidgetOptions(contactSelectionActivity3.appWidgetId));
                // RESULT_OK without an extras intent. Cases 17, 18, 19 and 22 repeat this flow
                // with their own activity, item and provider.
                contactSelectionActivity3.setResult(-1);
                contactSelectionActivity3.finish();
                return;
            case 17:
                ContactSelectionActivity3R contactSelectionActivity3R = (ContactSelectionActivity3R) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit14 = contactSelectionActivity3R.getSharedPreferences("widget_prefs", 0).edit();
                ContactItem3R item3r = (ContactItem3R) data;
                SharedPreferences.Editor putLong2 = edit14.putString("contact_name_" + contactSelectionActivity3R.appWidgetId, item3r.name).putString("contact_phone_" + contactSelectionActivity3R.appWidgetId, item3r.phone).putString("contact_photo_" + contactSelectionActivity3R.appWidgetId, item3r.photoUri).putLong("contact_id_" + contactSelectionActivity3R.appWidgetId, item3r.contactId);
                String photoUri3R = item3r.photoUri;
                putLong2.apply();
                if (photoUri3R != null) {
                    try {
                        contactSelectionActivity3R.grantUriPermission(contactSelectionActivity3R.getPackageName(), Uri.parse(photoUri3R), 1);
                    } catch (Exception e) {
                        Log.e("ContactSelectionActivity3R", "Error granting URI permission", e);
                    }
                }
                AppWidgetManager appWidgetManager5 = AppWidgetManager.getInstance(contactSelectionActivity3R);
                ContactWidgetProvider3R.updateWidget(contactSelectionActivity3R, appWidgetManager5, contactSelectionActivity3R.appWidgetId, appWidgetManager5.getAppWidgetOptions(contactSelectionActivity3R.appWidgetId));
                contactSelectionActivity3R.setResult(-1);
                contactSelectionActivity3R.finish();
                return;
            case 18:
                ContactSelectionActivity4 contactSelectionActivity4 = (ContactSelectionActivity4) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit15 = contactSelectionActivity4.getSharedPreferences("widget_prefs", 0).edit();
                ContactItem4 item4 = (ContactItem4) data;
                SharedPreferences.Editor putLong3 = edit15.putString("contact_name_" + contactSelectionActivity4.appWidgetId, item4.name).putString("contact_phone_" + contactSelectionActivity4.appWidgetId, item4.phone).putString("contact_photo_" + contactSelectionActivity4.appWidgetId, item4.photoUri).putLong("contact_id_" + contactSelectionActivity4.appWidgetId, item4.contactId);
                String photoUri4 = item4.photoUri;
                putLong3.apply();
                if (photoUri4 != null) {
                    try {
                        contactSelectionActivity4.grantUriPermission(contactSelectionActivity4.getPackageName(), Uri.parse(photoUri4), 1);
                    } catch (Exception e) {
                        Log.e("ContactSelectionActivity4", "Error granting URI permission", e);
                    }
                }
                AppWidgetManager appWidgetManager6 = AppWidgetManager.getInstance(contactSelectionActivity4);
                ContactWidgetProvider4.updateWidget(contactSelectionActivity4, appWidgetManager6, contactSelectionActivity4.appWidgetId, appWidgetManager6.getAppWidgetOptions(contactSelectionActivity4.appWidgetId));
                contactSelectionActivity4.setResult(-1);
                contactSelectionActivity4.finish();
                return;
            case 19:
                ContactSelectionActivity4R contactSelectionActivity4R = (ContactSelectionActivity4R) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit16 = contactSelectionActivity4R.getSharedPreferences("widget_prefs", 0).edit();
                ContactItem4R item4r = (ContactItem4R) data;
                SharedPreferences.Editor putLong4 = edit16.putString("contact_name_" + contactSelectionActivity4R.appWidgetId, item4r.name).putString("contact_phone_" + contactSelectionActivity4R.appWidgetId, item4r.phone).putString("contact_photo_" + contactSelectionActivity4R.appWidgetId, item4r.photoUri).putLong("contact_id_" + contactSelectionActivity4R.appWidgetId, item4r.contactId);
                String photoUri4R = item4r.photoUri;
                putLong4.apply();
                if (photoUri4R != null) {
                    try {
                        contactSelectionActivity4R.grantUriPermission(contactSelectionActivity4R.getPackageName(), Uri.parse(photoUri4R), 1);
                    } catch (Exception e) {
                        Log.e("ContactSelectionActivity4R", "Error granting URI permission", e);
                    }
                }
                AppWidgetManager appWidgetManager7 = AppWidgetManager.getInstance(contactSelectionActivity4R);
                ContactWidgetProvider4R.updateWidget(contactSelectionActivity4R, appWidgetManager7, contactSelectionActivity4R.appWidgetId, appWidgetManager7.getAppWidgetOptions(contactSelectionActivity4R.appWidgetId));
                contactSelectionActivity4R.setResult(-1);
                contactSelectionActivity4R.finish();
                return;
            case 20:
                ContactSelectionActivityM contactSelectionActivityM = (ContactSelectionActivityM) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit17 = contactSelectionActivityM.getSharedPreferences("widget_prefs", 0).edit();
                ContactItemM item5 = (ContactItemM) data;
                edit17.putString("contact_name_" + contactSelectionActivityM.appWidgetId, item5.name).apply();
                contactSelectionActivityM.getSharedPreferences("widget_prefs", 0).edit().putString("contact_phone_" + contactSelectionActivityM.appWidgetId, item5.phone).apply();
                AppWidgetManager appWidgetManager8 = AppWidgetManager.getInstance(contactSelectionActivityM);
                ContactNameWidgetProvider.updateWidget(contactSelectionActivityM, appWidgetManager8, contactSelectionActivityM.appWidgetId, appWidgetManager8.getAppWidgetOptions(contactSelectionActivityM.appWidgetId));
                contactSelectionActivityM.finish();
                return;
            case 21:
                AppChoiceAdapter appChoiceAdapter4 = (AppChoiceAdapter) owner;
                appChoiceAdapter4.getClass();
                view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction(new animation.AnimationEndAction(14, view));
                final GalleryAppItem galleryAppItem = (GalleryAppItem) data;
                appChoiceAdapter4.selectedPackage = galleryAppItem.packageName;
                Context context4 = (Context) appChoiceAdapter4.activity;
                ((GallerySelectActivity) context4).prefs.edit().putString("selected_gallery_app", galleryAppItem.packageName).putString("selected_gallery_app_name", galleryAppItem.appName).apply();
                WidgetUpdater.updateAllWidgets(context4);
                appChoiceAdapter4.notifyDataSetChanged();
                Toast.makeText(context4, "Selected: " + galleryAppItem.appName, 0).show();
                return;
            case 22:
                MassageSelectAvtivity massageSelectAvtivity = (MassageSelectAvtivity) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit18 = massageSelectAvtivity.getSharedPreferences("widget_prefs", 0).edit();
                MassageContactItem massageContactItem = (MassageContactItem) data;
                SharedPreferences.Editor putLong5 = edit18.putString("contact_name_" + massageSelectAvtivity.appWidgetId, massageContactItem.name).putString("contact_phone_" + massageSelectAvtivity.appWidgetId, massageContactItem.phone).putString("contact_photo_" + massageSelectAvtivity.appWidgetId, massageContactItem.photoUri).putLong("contact_id_" + massageSelectAvtivity.appWidgetId, massageContactItem.contactId);
                String massagePhotoUri = massageContactItem.photoUri;
                putLong5.apply();
                if (massagePhotoUri != null) {
                    try {
                        massageSelectAvtivity.grantUriPermission(massageSelectAvtivity.getPackageName(), Uri.parse(massagePhotoUri), 1);
                    } catch (Exception e) {
                        Log.e("MassageSelectAvtivity", "Error granting URI permission", e);
                    }
                }
                AppWidgetManager appWidgetManager9 = AppWidgetManager.getInstance(massageSelectAvtivity);
                MassageNameWidgetOvel.updateWidget(massageSelectAvtivity, appWidgetManager9, massageSelectAvtivity.appWidgetId, appWidgetManager9.getAppWidgetOptions(massageSelectAvtivity.appWidgetId));
                massageSelectAvtivity.setResult(-1);
                massageSelectAvtivity.finish();
                return;
            case 23:
                WidgetListAdapter widgetListAdapter10 = (WidgetListAdapter) owner;
                MusicDiskConfigActivity musicDiskConfigActivity = (MusicDiskConfigActivity) widgetListAdapter10.host;
                SharedPreferences.Editor edit19 = musicDiskConfigActivity.prefs.edit();
                MusicDiskAppEntry musicDiskAppEntry = (MusicDiskAppEntry) data;
                if (musicDiskAppEntry.packageName == null) {
                    edit19.remove("music_app_" + musicDiskConfigActivity.appWidgetId);
                } else {
                    edit19.putString("music_app_" + musicDiskConfigActivity.appWidgetId, musicDiskAppEntry.packageName);
                }
                edit19.apply();
                Iterator it10 = ((ArrayList) widgetListAdapter10.items).iterator();
                while (it10.hasNext()) {
                    MusicDiskAppEntry musicDiskAppEntry2 = (MusicDiskAppEntry) it10.next();
                    musicDiskAppEntry2.selected = musicDiskAppEntry2 == musicDiskAppEntry;
                }
                widgetListAdapter10.notifyDataSetChanged();
                Intent intent10 = new Intent();
                intent10.putExtra("appWidgetId", musicDiskConfigActivity.appWidgetId);
                musicDiskConfigActivity.setResult(-1, intent10);
                musicDiskConfigActivity.finish();
                return;
            case 24:
                ThreeContactSelectionActivity threeContactSelectionActivity = (ThreeContactSelectionActivity) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit20 = threeContactSelectionActivity.getSharedPreferences("widget_prefs", 0).edit();
                ThreeContactItem threeContactItem = (ThreeContactItem) data;
                // Three-contact widgets keep one set of keys per slot. For widget 42 and slot 1
                // the name key is "contact_name_42_1". The extra suffix keeps these from colliding
                // with the single-contact keys "contact_name_42". Case 25 uses the same layout.
                SharedPreferences.Editor putLong6 = edit20.putString("contact_name_" + threeContactSelectionActivity.appWidgetId + "_" + threeContactSelectionActivity.slot, threeContactItem.name).putString("contact_phone_" + threeContactSelectionActivity.appWidgetId + "_" + threeContactSelectionActivity.slot, threeContactItem.phone).putString("contact_photo_" + threeContactSelectionActivity.appWidgetId + "_" + threeContactSelectionActivity.slot, threeContactItem.photoUri).putLong("contact_id_" + threeContactSelectionActivity.appWidgetId + "_" + threeContactSelectionActivity.slot, threeContactItem.contactId);
                String threePhotoUri = threeContactItem.photoUri;
                putLong6.apply();
                if (threePhotoUri != null) {
                    try {
                        threeContactSelectionActivity.grantUriPermission(threeContactSelectionActivity.getPackageName(), Uri.parse(threePhotoUri), 1);
                    } catch (Exception e) {
                        Log.e("ThreeContactSelectionActivity", "Error granting URI permission", e);
                    }
                }
                AppWidgetManager appWidgetManager10 = AppWidgetManager.getInstance(threeContactSelectionActivity);
                // Redraws the whole widget, all slots, after this slot's keys are applied.
                ThreeContactWidget4.updateWidget(threeContactSelectionActivity, appWidgetManager10, threeContactSelectionActivity.appWidgetId, appWidgetManager10.getAppWidgetOptions(threeContactSelectionActivity.appWidgetId));
                threeContactSelectionActivity.setResult(-1);
                threeContactSelectionActivity.finish();
                return;
            case 25:
                ThreeContactSelectionActivityR threeContactSelectionActivityR = (ThreeContactSelectionActivityR) ((ContactListAdapter) owner).activity;
                SharedPreferences.Editor edit21 = threeContactSelectionActivityR.getSharedPreferences("widget_prefs", 0).edit();
                ThreeContactItemR threeContactItemR = (ThreeContactItemR) data;
                SharedPreferences.Editor putLong7 = edit21.putString("contact_name_" + threeContactSelectionActivityR.appWidgetId + "_" + threeContactSelectionActivityR.slot, threeContactItemR.name).putString("contact_phone_" + threeContactSelectionActivityR.appWidgetId + "_" + threeContactSelectionActivityR.slot, threeContactItemR.phone).putString("contact_photo_" + threeContactSelectionActivityR.appWidgetId + "_" + threeContactSelectionActivityR.slot, threeContactItemR.photoUri).putLong("contact_id_" + threeContactSelectionActivityR.appWidgetId + "_" + threeContactSelectionActivityR.slot, threeContactItemR.contactId);
                String threePhotoUriR = threeContactItemR.photoUri;
                putLong7.apply();
                if (threePhotoUriR != null) {
                    try {
                        threeContactSelectionActivityR.grantUriPermission(threeContactSelectionActivityR.getPackageName(), Uri.parse(threePhotoUriR), 1);
                    } catch (Exception e) {
                        Log.e("ThreeContactSelectionActivityR", "Error granting URI permission", e);
                    }
                }
                AppWidgetManager appWidgetManager11 = AppWidgetManager.getInstance(threeContactSelectionActivityR);
                ThreeContactWidgetR.updateWidget(threeContactSelectionActivityR, appWidgetManager11, threeContactSelectionActivityR.appWidgetId, appWidgetManager11.getAppWidgetOptions(threeContactSelectionActivityR.appWidgetId));
                threeContactSelectionActivityR.setResult(-1);
                threeContactSelectionActivityR.finish();
                return;
            case 26:
                AppChoiceAdapter appChoiceAdapter5 = (AppChoiceAdapter) owner;
                appChoiceAdapter5.getClass();
                view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction(new animation.AnimationEndAction(17, view));
                final TikTokAppItem tikTokAppItem = (TikTokAppItem) data;
                appChoiceAdapter5.selectedPackage = tikTokAppItem.packageName;
                Context context5 = (Context) appChoiceAdapter5.activity;
                ((TikTokSelectActivity) context5).prefs.edit().putString("selected_tiktok_app", tikTokAppItem.packageName).putString("selected_tiktok_app_name", tikTokAppItem.appName).apply();
                WidgetUpdater.updateAllWidgets(context5);
                appChoiceAdapter5.notifyDataSetChanged();
                Toast.makeText(context5, "Selected: " + tikTokAppItem.appName, 0).show();
                return;
            case 27:
                AppChoiceAdapter appChoiceAdapter6 = (AppChoiceAdapter) owner;
                appChoiceAdapter6.getClass();
                view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction(new animation.AnimationEndAction(20, view));
                final WeatherAppItem weatherAppItem = (WeatherAppItem) data;
                appChoiceAdapter6.selectedPackage = weatherAppItem.packageName;
                Context context6 = (Context) appChoiceAdapter6.activity;
                ((WeatherAppSelectActivity) context6).prefs.edit().putString("selected_weather_app", weatherAppItem.packageName).putString("selected_weather_app_name", weatherAppItem.appName).apply();
                WidgetUpdater.updateAllWidgets(context6);
                appChoiceAdapter6.notifyDataSetChanged();
                Toast.makeText(context6, "Selected: " + weatherAppItem.appName, 0).show();
                return;
            default:
                // Any actionId outside 0 to 27 lands here. The adapter's host must be an
                // ActionDispatcher or null; any other host throws ClassCastException.
                ActionDispatcher actionDispatcher = (ActionDispatcher) ((WidgetListAdapter) owner).host;
                // A null host makes the click a no-op, and the payload is not cast in that case.
                if (actionDispatcher != null) {
                    actionDispatcher.onCategorySelected((WidgetCategory) data);
                    return;
                }
                return;
        }
    }
}
