/*
 * Builds an in-memory catalog of widget categories and widget entries, shows a one-time animated
 * dialog controlled by a shared-preferences flag, and binds the category list to a RecyclerView
 * with a search field and click handlers. loadWidgetCatalog fills categories and
 * widgetsByCategory. onCreateView then copies categories into visibleCategories and
 * displayedCategories and hands visibleCategories to the adapter. The search, icon and dispatcher
 * helpers each receive this fragment, so the public fields are the state they share.
 * firstTimeDialog is set by showFirstTimeDialog and cleared by onDestroyView, so the dialog does
 * not outlive the fragment's view.
 */
package app.wallpapers;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.musicwidget.WidgetListAdapter;
import app.tasks.ActionDispatcher;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.componants.analog_clock.Analog12Widget;
import com.renroza.glass.widgets.componants.analog_clock.Analog1Widget;
import com.renroza.glass.widgets.componants.analog_clock.Analog2Widget;
import com.renroza.glass.widgets.componants.analog_clock.Analog3Widget;
import com.renroza.glass.widgets.componants.analog_clock.Analog4Widget;
import com.renroza.glass.widgets.componants.analog_clock.Analog5Widget;
import com.renroza.glass.widgets.componants.analog_clock.Analog6Widget;
import com.renroza.glass.widgets.componants.analog_clock.DigitalOceanClock;
import com.renroza.glass.widgets.componants.apps.OpemGimini;
import com.renroza.glass.widgets.componants.apps.OpenChatGptVoice;
import com.renroza.glass.widgets.componants.apps.OpenChatgpt;
import com.renroza.glass.widgets.componants.apps.OpenCopilot;
import com.renroza.glass.widgets.componants.apps.OpenDeepSeek;
import com.renroza.glass.widgets.componants.apps.openChatGptAi;
import com.renroza.glass.widgets.componants.battery.Battery5;
import com.renroza.glass.widgets.componants.battery.BatteryPercentageWithProgress;
import com.renroza.glass.widgets.componants.battery.BatteryPercentageWithProgress2;
import com.renroza.glass.widgets.componants.battery.BatteryPercentageWithProgress3;
import com.renroza.glass.widgets.componants.battery.BatteryVerticalInfo;
import com.renroza.glass.widgets.componants.battery.BatteryWidget1;
import com.renroza.glass.widgets.componants.battery.BatteryWidgetDot;
import com.renroza.glass.widgets.componants.battery.BatteryWidgetDot5;
import com.renroza.glass.widgets.componants.battery.BatteryWidgetEmoji;
import com.renroza.glass.widgets.componants.battery.BatteryWidgetR;
import com.renroza.glass.widgets.componants.calender.Calander01Widget;
import com.renroza.glass.widgets.componants.calender.CalendarWidgetProvider;
import com.renroza.glass.widgets.componants.calender.CalenderNTrans10;
import com.renroza.glass.widgets.componants.calender.CalenderNTrans9;
import com.renroza.glass.widgets.componants.calender.ClockNTrans;
import com.renroza.glass.widgets.componants.calender.ClockNTrans3;
import com.renroza.glass.widgets.componants.calender.ClockNTrans4;
import com.renroza.glass.widgets.componants.calender.ClockNTrans6;
import com.renroza.glass.widgets.componants.calender.ClockNTrans8;
import com.renroza.glass.widgets.componants.compass.CompassWidgetLarge;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider2;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider3;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider4;
import com.renroza.glass.widgets.componants.creative.NoteWidget;
import com.renroza.glass.widgets.componants.creative.ScreenTimeWidget;
import com.renroza.glass.widgets.componants.creative.ScreenTimeWidgetEmoji;
import com.renroza.glass.widgets.componants.creative.ThreeContactWidget4;
import com.renroza.glass.widgets.componants.creative.TodoListWidgetProvider;
import com.renroza.glass.widgets.componants.digital_clock.ClockPhotoWidget;
import com.renroza.glass.widgets.componants.digital_clock.DigitalHybridClock;
import com.renroza.glass.widgets.componants.earbuds.EarBudsBattery;
import com.renroza.glass.widgets.componants.earbuds.EarBudsBattery2;
import com.renroza.glass.widgets.componants.folder.FolderSquare;
import com.renroza.glass.widgets.componants.folder.FolderWidget;
import com.renroza.glass.widgets.componants.folder.FolderWidgetRounded;
import com.renroza.glass.widgets.componants.game.ChromeDino;
import com.renroza.glass.widgets.componants.game.DiceSpinnerWidget;
import com.renroza.glass.widgets.componants.game.TicTacToeWidget;
import com.renroza.glass.widgets.componants.game.TruthAndDareWidget;
import com.renroza.glass.widgets.componants.music.MusicDisk;
import com.renroza.glass.widgets.componants.music.MusicSimple;
import com.renroza.glass.widgets.componants.music.MusicSimple2;
import com.renroza.glass.widgets.componants.music.MusicSmall;
import com.renroza.glass.widgets.componants.pedometer.StepCounterRounded;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidget;
import com.renroza.glass.widgets.componants.photos.PhotoCustom;
import com.renroza.glass.widgets.componants.photos.PhotoLoveSquare;
import com.renroza.glass.widgets.componants.photos.PhotoWidgetName;
import com.renroza.glass.widgets.componants.quotes_and_facts.CustomQuotesWidget;
import com.renroza.glass.widgets.componants.quotes_and_facts.FactsWidget;
import com.renroza.glass.widgets.componants.quotes_and_facts.QuotesWidget;
import com.renroza.glass.widgets.componants.quotes_and_facts.StyleNoteWidget;
import com.renroza.glass.widgets.componants.rounded_system.AirplaneLarge;
import com.renroza.glass.widgets.componants.rounded_system.BluetoothLarge;
import com.renroza.glass.widgets.componants.rounded_system.DNDLarge;
import com.renroza.glass.widgets.componants.rounded_system.HotspotLarge;
import com.renroza.glass.widgets.componants.rounded_system.LocationLarge;
import com.renroza.glass.widgets.componants.rounded_system.MobileDataLarge;
import com.renroza.glass.widgets.componants.rounded_system.RotateLarge;
import com.renroza.glass.widgets.componants.rounded_system.TorchLarge;
import com.renroza.glass.widgets.componants.rounded_system.VibrateLarge;
import com.renroza.glass.widgets.componants.rounded_system.WifiLarge;
import com.renroza.glass.widgets.componants.search.SearchAi;
import com.renroza.glass.widgets.componants.search.SearchBox;
import com.renroza.glass.widgets.componants.search.SearchGeminiIncog;
import com.renroza.glass.widgets.componants.search.SearchGeminiIncog2;
import com.renroza.glass.widgets.componants.search.SearchIncGemLen;
import com.renroza.glass.widgets.componants.search.SearchSquare;
import com.renroza.glass.widgets.componants.small_system.AirplaneModeWidgetProvider;
import com.renroza.glass.widgets.componants.small_system.AutoRotateWidget;
import com.renroza.glass.widgets.componants.small_system.BluetoothWidgetProvider;
import com.renroza.glass.widgets.componants.small_system.DNDWidget;
import com.renroza.glass.widgets.componants.small_system.HotspotWidgetProvider;
import com.renroza.glass.widgets.componants.small_system.LocationWidget;
import com.renroza.glass.widgets.componants.small_system.MobileDataWidgetProvider;
import com.renroza.glass.widgets.componants.small_system.TorchWidget;
import com.renroza.glass.widgets.componants.small_system.VibrateWidget;
import com.renroza.glass.widgets.componants.small_system.WifiWidgetProvider;
import com.renroza.glass.widgets.componants.weather.HumidityWidget;
import com.renroza.glass.widgets.componants.weather.LocationAndWeatherWidget;
import com.renroza.glass.widgets.componants.weather.SimpleWeatherShape;
import com.renroza.glass.widgets.componants.weather.SunTimesProvider2;
import com.renroza.glass.widgets.componants.weather.TodayWeatherWidget;
import com.renroza.glass.widgets.componants.weather.Weather3dayForecastProvider;
import com.renroza.glass.widgets.componants.weather.WeatherConditionRounded;
import com.renroza.glass.widgets.componants.weather.WeatherSimpleProvider;
import com.renroza.glass.widgets.componants.weather.WeatherWidgetProvider;
import com.renroza.glass.widgets.componants.weather.WindSpeedProvider;
import com.renroza.glass.widgets.helper.CardTransformationEffect;
import com.renroza.glass.widgets.helper.GridSpacingItemDecoration;
import com.renroza.glass.widgets.helper.InitialAnimation;
import com.renroza.glass.widgets.helper.ItemElevationEffect;
import com.renroza.glass.widgets.helper.MaterialYouItemAnimator;
import com.renroza.glass.widgets.helper.MaterialYouLayoutManager;
import com.renroza.glass.widgets.helper.MaterialYouScrollController;
import com.renroza.glass.widgets.helper.WidgetCategory;
import com.renroza.glass.widgets.helper.WidgetItem;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

/**
 * State lives in public fields rather than being passed around. The listener and dispatcher
 * objects built in onCreateView each receive this fragment, so anything holding that reference can
 * reach the lists, the adapter and the views directly. Changing a field's type or visibility can
 * therefore affect code that only gets the fragment object.
 */
public class WidgetPickerFragment extends androidx.fragment.app.Fragment {
    /**
     * Assigned in onCreateView from the inflated layout. It is null before the first onCreateView
     * and is not cleared in onDestroyView, so it can point at a detached view between views.
     */
    public RecyclerView recyclerView;

    /**
     * Every text change on this field is delivered to the SearchFilterHelper registered in
     * onCreateView, which is built with this fragment.
     */
    public EditText searchField;
    /**
     * A new adapter is created on each onCreateView. Its items field is assigned the
     * visibleCategories list object itself, not a copy, so later changes to that same list are
     * what the adapter holds.
     */
    public WidgetListAdapter adapter;
    /**
     * A raw ArrayList holding WidgetCategory objects, rebuilt in onCreateView in the same order as
     * categories. It is the list object the adapter reads its items from.
     */
    public java.util.ArrayList visibleCategories;
    /**
     * A second, separate list that receives the same entries as visibleCategories in onCreateView.
     * Because it is a distinct object, clearing or refilling one list leaves the other unchanged.
     */
    public java.util.ArrayList displayedCategories;
    /**
     * Keyed by the exact category title string, so a lookup needs the same spelling, spacing and
     * case as the title in categories. For example, "Quick Settings" matches but "Quick settings"
     * returns null.
     */
    public java.util.HashMap<String, java.util.ArrayList<WidgetItem>> widgetsByCategory;
    /**
     * The master category list, replaced with a new list on every loadWidgetCatalog call. Its
     * insertion order is the order copied into visibleCategories and shown in the list.
     */
    public java.util.ArrayList categories;

    /**
     * Its clicks are routed to an IconPackItemR built with this fragment.
     */
    public ImageView searchIcon;

    /**
     * Kept so onDestroyView can dismiss the dialog. It stays null when the first-run flag is
     * already false, because showFirstTimeDialog returns before creating a dialog.
     */
    private Dialog firstTimeDialog;
    /**
     * Replaces categories and widgetsByCategory with new objects on each call, so a reference
     * obtained earlier keeps pointing at the old collections. A WidgetCategory takes a title and
     * an icon. A WidgetItem takes a label, an icon, a grid size string, a size word, a provider
     * class or null, a permission string or null, and in some entries a trailing boolean. Every
     * "1x1" entry here pairs with "small" and every "2x2" entry with "mid", so a new entry should
     * keep that pairing.
     */
    public final void loadWidgetCatalog() {
        categories = new java.util.ArrayList<>();
        // The 25 categories are added in display order. Inserting a new add call between two
        // others places that category at that position in visibleCategories and so in the list.
        categories.add(new WidgetCategory("Apps", R.drawable.ai2));

        categories.add(new WidgetCategory("Battery", R.drawable.battery1));

        categories.add(new WidgetCategory("Custom App", R.drawable.custom_app));

        categories.add(new WidgetCategory("Calendars", R.drawable.calender0));

        categories.add(new WidgetCategory("Analog Clock", R.drawable.glass_widgets_clock));
        categories.add(new WidgetCategory("Digital Clock", R.drawable.digital_clock1));

        categories.add(new WidgetCategory("Compass", R.drawable.incompass));

        categories.add(new WidgetCategory("Contact", R.drawable.contact1));
        categories.add(new WidgetCategory("Earbuds", R.drawable.earbudsbat));

        categories.add(new WidgetCategory("Watch", R.drawable.daily));
        categories.add(new WidgetCategory("Folder", R.drawable.folder2));
        categories.add(new WidgetCategory("Games", R.drawable.game));
        categories.add(new WidgetCategory("Ai", R.drawable.searchai));
        categories.add(new WidgetCategory("Music", R.drawable.music));
        categories.add(new WidgetCategory("Note", R.drawable.note));
        categories.add(new WidgetCategory("Pedometer", R.drawable.steps));



        categories.add(new WidgetCategory("Photos", R.drawable.liphoto));
        categories.add(new WidgetCategory("Personalization", R.drawable.personalization));
        categories.add(new WidgetCategory("Quick Settings", R.drawable.ic_quicknotch));
        categories.add(new WidgetCategory("Quotes & Facts", R.drawable.quote));

        categories.add(new WidgetCategory("Search", R.drawable.search));
        categories.add(new WidgetCategory("ScreenTime", R.drawable.screentime));
        categories.add(new WidgetCategory("Weather", R.drawable.sunwhite));
        categories.add(new WidgetCategory("Tap Counter", R.drawable.circles));
        categories.add(new WidgetCategory("Device Info", R.drawable.device));
        // Maps a category title to its widget list, matched by exact string. Titles added above
        // with no matching put below, such as "Custom App", "Digital Clock",
        // "Watch", "Tap Counter" and "Device Info", get null from get().
        widgetsByCategory = new java.util.HashMap<>();

        // The 42 Apps entries all use "1x1", "small", a null provider class and a null permission.
        // Every other list in this method names a provider class for each entry.
        java.util.ArrayList app = new java.util.ArrayList<>();
        app.add(new WidgetItem("Amazon", R.drawable.amazon, "1x1", "small", null, null));
        app.add(new WidgetItem("Calculator", R.drawable.calculator, "1x1", "small", null, null));
        app.add(new WidgetItem("Calendar", R.drawable.today_calendar, "1x1", "small", null, null));
        app.add(new WidgetItem("Camera", R.drawable.camera, "1x1", "small", null, null));
        // Some labels here, such as the chat and assistant entries, also appear in the "Ai" list
        // with a provider class. These are separate WidgetItem objects, so editing one list does
        // not change the other.
        app.add(new WidgetItem("ChatGPT", R.drawable.chatgpt, "1x1", "small", null, null));
        app.add(new WidgetItem("ChatGPT AI", R.drawable.openaichat, "1x1", "small", null, null));
        app.add(new WidgetItem("ChatGPT Voice", R.drawable.chatgpt_voice, "1x1", "small", null, null));
        app.add(new WidgetItem("Gemini", R.drawable.today_weather, "1x1", "small", null, null));
        app.add(new WidgetItem("Chrome", R.drawable.chrome, "1x1", "small", null, null));
        app.add(new WidgetItem("Clock", R.drawable.clock, "1x1", "small", null, null));
        app.add(new WidgetItem("Contacts", R.drawable.contacts, "1x1", "small", null, null));
        app.add(new WidgetItem("Copilot", R.drawable.copilot, "1x1", "small", null, null));
        app.add(new WidgetItem("DeepSeek", R.drawable.deepseek, "1x1", "small", null, null));
        app.add(new WidgetItem("Dialer", R.drawable.dialer, "1x1", "small", null, null));
        app.add(new WidgetItem("Discord", R.drawable.discord, "1x1", "small", null, null));
        app.add(new WidgetItem("Email", R.drawable.email, "1x1", "small", null, null));
        app.add(new WidgetItem("Facebook", R.drawable.facebook, "1x1", "small", null, null));
        app.add(new WidgetItem("File Manager", R.drawable.filemanager, "1x1", "small", null, null));
        app.add(new WidgetItem("Gallery", R.drawable.gallery, "1x1", "small", null, null));
        app.add(new WidgetItem("Google", R.drawable.google, "1x1", "small", null, null));
        app.add(new WidgetItem("Google Lens", R.drawable.lens, "1x1", "small", null, null));
        app.add(new WidgetItem("Google Maps", R.drawable.maps, "1x1", "small", null, null));
        app.add(new WidgetItem("Grok", R.drawable.grok, "1x1", "small", null, null));
        app.add(new WidgetItem("Incognito", R.drawable.icognito, "1x1", "small", null, null));
        app.add(new WidgetItem("Instagram", R.drawable.instagram, "1x1", "small", null, null));
        app.add(new WidgetItem("Messages", R.drawable.messages, "1x1", "small", null, null));
        app.add(new WidgetItem("MX Player", R.drawable.mxplayer, "1x1", "small", null, null));
        app.add(new WidgetItem("Netflix", R.drawable.netflix, "1x1", "small", null, null));
        app.add(new WidgetItem("Perplexity", R.drawable.perplexity, "1x1", "small", null, null));
        app.add(new WidgetItem("Photos", R.drawable.photos, "1x1", "small", null, null));
        app.add(new WidgetItem("Play Store", R.drawable.play_store, "1x1", "small", null, null));
        app.add(new WidgetItem("Reddit", R.drawable.reddit, "1x1", "small", null, null));
        app.add(new WidgetItem("Settings", R.drawable.settings, "1x1", "small", null, null));
        app.add(new WidgetItem("Snapchat", R.drawable.snapchat, "1x1", "small", null, null));
        app.add(new WidgetItem("Spotify", R.drawable.spotify, "1x1", "small", null, null));
        app.add(new WidgetItem("Telegram", R.drawable.telegram, "1x1", "small", null, null));
        app.add(new WidgetItem("Threads", R.drawable.threads, "1x1", "small", null, null));
        app.add(new WidgetItem("TikTok", R.drawable.tiktok_icon, "1x1", "small", null, null));
        app.add(new WidgetItem("Twitter", R.drawable.twitter, "1x1", "small", null, null));
        app.add(new WidgetItem("VLC", R.drawable.vlc, "1x1", "small", null, null));
        app.add(new WidgetItem("WhatsApp", R.drawable.whatsapp, "1x1", "small", null, null));
        app.add(new WidgetItem("YouTube", R.drawable.youtube, "1x1", "small", null, null));
        // The map key must match the category title added above character for character. The
        // variable name does not matter, only the string passed to put.
        widgetsByCategory.put("Apps", app);
        // The labels count 1 to 9, but the provider classes do not follow that numbering: "Analog
        // Clock 1" maps to Analog6Widget and "Analog Clock 5" maps to DigitalHybridClock. The
        // number in a label is display text only, and the class is what decides the widget.
        java.util.ArrayList clock = new java.util.ArrayList<>();
        clock.add(new WidgetItem("Analog Clock 1", R.drawable.analogwidget1, "2x2", "mid",
                Analog6Widget.class, null));
        clock.add(new WidgetItem("Analog Clock 2", R.drawable.analogwidget20, "2x2", "mid",
                Analog5Widget.class, null));
        clock.add(new WidgetItem("Analog Clock 3", R.drawable.analogwidget17, "2x2", "mid",
                Analog3Widget.class, null));
        clock.add(new WidgetItem("Analog Clock 4", R.drawable.analogwidget18, "2x2", "mid",
                Analog4Widget.class, null));
        clock.add(new WidgetItem("Analog Clock 5", R.drawable.modern_clock_sreen, "2x2", "mid",
                DigitalHybridClock.class, null));
        clock.add(new WidgetItem("Analog Clock 6", R.drawable.analogwidget3, "2x2", "mid",
                Analog12Widget.class, null));
        clock.add(new WidgetItem("Analog Clock 7", R.drawable.analogwidget4, "2x2", "mid",
                Analog1Widget.class, null));
        clock.add(new WidgetItem("Analog Clock 8", R.drawable.analogwidget16, "2x2", "mid",
                Analog2Widget.class, null));
        // Only this clock entry uses the seven-argument constructor with true. The other eight use
        // the six-argument form.
        clock.add(new WidgetItem("Analog Clock 9", R.drawable.digiclock1, "2x2", "mid",
                DigitalOceanClock.class, null, true));
        widgetsByCategory.put("Analog Clock", clock);
        // This is the only list that passes false explicitly in the seventh argument: "Folder
        // Round" passes true, and both square folders pass false.
        java.util.ArrayList folder = new java.util.ArrayList<>();
        folder.add(new WidgetItem("Folder Round", R.drawable.roundedsquare, "2x2", "mid",
                FolderWidgetRounded.class, null, true));
        folder.add(new WidgetItem("Folder Square 1", R.drawable.simple, "2x2", "mid",
                FolderSquare.class, null, false));
        folder.add(new WidgetItem("Folder Square 2", R.drawable.sqare, "2x2", "mid",
                FolderWidget.class, null, false));
        widgetsByCategory.put("Folder", folder);
        // All four contact entries carry the platform READ_CONTACTS permission name as the sixth
        // argument. "Contact 1" through "Contact 4" map to provider classes in a different order
        // than the label numbers.
        java.util.ArrayList contact = new java.util.ArrayList<>();
        contact.add(new WidgetItem("Contact 1", R.drawable.contact13, "2x2", "mid",
                ThreeContactWidget4.class, Manifest.permission.READ_CONTACTS));
        contact.add(new WidgetItem("Contact 2", R.drawable.contact15, "2x2", "mid",
                ContactWidgetProvider4.class, Manifest.permission.READ_CONTACTS));

        contact.add(new WidgetItem("Contact 3", R.drawable.contact10, "2x2", "mid",
                ContactWidgetProvider2.class, Manifest.permission.READ_CONTACTS));
        contact.add(new WidgetItem("Contact 4", R.drawable.contact12, "2x2", "mid",
                ContactWidgetProvider3.class, Manifest.permission.READ_CONTACTS));

        widgetsByCategory.put("Contact", contact);
        java.util.ArrayList note = new java.util.ArrayList<>();
        note.add(new WidgetItem("Note 1", R.drawable.noteroundedn1, "2x2", "mid",
                NoteWidget.class, null, true));
        note.add(new WidgetItem("Note 2", R.drawable.noteroundedn2, "2x2", "mid",
                StyleNoteWidget.class, null, true));
        note.add(new WidgetItem("List", R.drawable.list, "2x2", "mid",
                TodoListWidgetProvider.class, null, true));

        widgetsByCategory.put("Note", note);
        // The key "ScreenTime" has no space, matching the category title exactly. Both entries
        // pass true.
        java.util.ArrayList screentime = new java.util.ArrayList<>();
        screentime.add(new WidgetItem("Screen Time 1", R.drawable.screentime2, "2x2", "mid",
                ScreenTimeWidget.class, null, true));
        screentime.add(new WidgetItem("Screen Time 2", R.drawable.screenemophoneblue, "2x2", "mid",
                ScreenTimeWidgetEmoji.class, null, true));

        widgetsByCategory.put("ScreenTime", screentime);
        // The "Ai" list mixes two 2x2 "mid" combo entries with six 1x1 "small" entries. Each entry
        // has its own provider class, unlike the look-alike entries in Apps, which have none.
        java.util.ArrayList ai = new java.util.ArrayList<>();
        ai.add(new WidgetItem("ChatGpt Combo", 2131231937, "2x2", "mid",
                SearchAi.class, null));
        ai.add(new WidgetItem("Ai Combo", 2131231928, "2x2", "mid",
                SearchGeminiIncog2.class, null));
        ai.add(new WidgetItem("Gemini Assistant", R.drawable.today_weather, "1x1", "small",
                OpemGimini.class, null));
        ai.add(new WidgetItem("ChatGPT 1", R.drawable.chatgpt, "1x1", "small",
                OpenChatgpt.class, null));
        ai.add(new WidgetItem("ChatGPT 2", R.drawable.openaichat, "1x1", "small",
                openChatGptAi.class, null));

        ai.add(new WidgetItem("ChatGpt Assistant", R.drawable.chatgpt_voice, "1x1", "small",
                OpenChatGptVoice.class, null));

        ai.add(new WidgetItem("Copilot", R.drawable.copilot, "1x1", "small",
                OpenCopilot.class, null));
        ai.add(new WidgetItem("DeepSeek", R.drawable.deepseek, "1x1", "small",
               OpenDeepSeek.class, null));


        widgetsByCategory.put("Ai", ai);
        // The ten battery entries are labelled 1 to 10. The icon and class names follow their own
        // order, for example "Battery 8" uses BatteryPercentageWithProgress and "Battery 10" uses
        // BatteryPercentageWithProgress3.
        java.util.ArrayList battery = new java.util.ArrayList<>();
        battery.add(new WidgetItem("Battery 1", R.drawable.battery_2, "2x2", "mid",
                BatteryWidgetR.class, null));
        battery.add(new WidgetItem("Battery 2", R.drawable.battery_5, "2x2", "mid",
                Battery5.class, null));
        battery.add(new WidgetItem("Battery 3", R.drawable.battery_12, "2x2", "mid",
                BatteryPercentageWithProgress2.class, null));
        battery.add(new WidgetItem("Battery 4", R.drawable.batteryemoji, "2x2", "mid",
                BatteryWidgetEmoji.class, null));
        battery.add(new WidgetItem("Battery 5", R.drawable.battery_7, "2x2", "mid",
                BatteryVerticalInfo.class, null));
        battery.add(new WidgetItem("Battery 6", R.drawable.battery_6, "2x2", "mid",
                BatteryWidgetDot.class, null));
        battery.add(new WidgetItem("Battery 7", R.drawable.battery_3, "2x2", "mid",
                BatteryWidgetDot5.class, null));
        battery.add(new WidgetItem("Battery 8", R.drawable.battery_10, "2x2", "mid",
                BatteryPercentageWithProgress.class, null));
        battery.add(new WidgetItem("Battery 9", R.drawable.batterycircle, "2x2", "mid",
                BatteryWidget1.class, null));
        battery.add(new WidgetItem("Battery 10", R.drawable.battery_8, "2x2", "mid",
                BatteryPercentageWithProgress3.class, null));
        widgetsByCategory.put("Battery", battery);
        // This list holds ten features, each added twice: a 1x1 "small" entry from the
        // small_system package, then a 2x2 "mid" entry from the rounded_system package. Labels
        // repeat, so a label alone does not identify an entry. The size strings or provider class
        // tell the two apart, for example "Mobile Data" maps to MobileDataWidgetProvider at 1x1
        // and MobileDataLarge at 2x2.
        java.util.ArrayList system = new java.util.ArrayList<>();
        system.add(new WidgetItem("Mobile Data", R.drawable.mobiledatas1, "1x1", "small",
                MobileDataWidgetProvider.class, null));
        system.add(new WidgetItem("Mobile Data", R.drawable.mds1, "2x2", "mid",
                MobileDataLarge.class, null));
        system.add(new WidgetItem("Bluetooth", R.drawable.bluetooth1, "1x1", "small",
                BluetoothWidgetProvider.class, null));
        system.add(new WidgetItem("Bluetooth", R.drawable.bts1, "2x2", "mid",
                BluetoothLarge.class, null));

        system.add(new WidgetItem("Wi-fi", R.drawable.wifis1, "1x1", "small",
                WifiWidgetProvider.class, null));
        system.add(new WidgetItem("Wi-fi", R.drawable.wifis2, "2x2", "mid",
                WifiLarge.class, null));

        system.add(new WidgetItem("Torch", R.drawable.torchs1, "1x1", "small",
                TorchWidget.class, null));
        system.add(new WidgetItem("Torch", R.drawable.torchs2, "2x2", "mid",
                TorchLarge.class, null));

        system.add(new WidgetItem("Rotate", R.drawable.autorotates1, "1x1", "small",
                AutoRotateWidget.class, null));
        system.add(new WidgetItem("Rotate", R.drawable.autorotates2, "2x2", "mid",
                RotateLarge.class, null));

        system.add(new WidgetItem("Airplane Mode", R.drawable.airplanemodes1, "1x1", "small",
                AirplaneModeWidgetProvider.class, null));
        system.add(new WidgetItem("Airplane Mode", R.drawable.airplanes1, "2x2", "mid",
                AirplaneLarge.class, null));

        system.add(new WidgetItem("Hotspot", R.drawable.hotspotes1, "1x1", "small",
                HotspotWidgetProvider.class, null));
        system.add(new WidgetItem("Hotspot", R.drawable.hotspotes2, "2x2", "mid",
                HotspotLarge.class, null));

        system.add(new WidgetItem("DND", R.drawable.dndses1, "1x1", "small",
                DNDWidget.class, null));
        system.add(new WidgetItem("DND", R.drawable.dndses2, "2x2", "mid",
                DNDLarge.class, null));

        system.add(new WidgetItem("Location", R.drawable.location1, "1x1", "small",
                LocationWidget.class, null));
        system.add(new WidgetItem("Location", R.drawable.location2, "2x2", "mid",
                LocationLarge.class, null));

        system.add(new WidgetItem("Vibrate", R.drawable.vibrates1, "1x1", "small",
                VibrateWidget.class, null));

        system.add(new WidgetItem("Vibrate", R.drawable.vibrates2, "2x2", "mid",
                VibrateLarge.class, null));

        // The list built in the local variable system is stored under "Quick Settings", the title
        // used in categories.
        widgetsByCategory.put("Quick Settings", system);
        // All ten weather entries are 2x2 "mid" with no permission string. Two labels, "Wind Speed
        // & Direction" and "Sunset/SunRise", break the numbered naming, so "Weather 5" is the
        // seventh entry in the list.
        java.util.ArrayList weather = new java.util.ArrayList<>();
        weather.add(new WidgetItem("Weather 1", 2131232582, "2x2", "mid",
                LocationAndWeatherWidget.class, null));
        weather.add(new WidgetItem("Weather 2", R.drawable.weather14, "2x2", "mid",
                SimpleWeatherShape.class, null));
        weather.add(new WidgetItem("Weather 3", R.drawable.weather11, "2x2", "mid",
                WeatherWidgetProvider.class, null));
        weather.add(new WidgetItem("Weather 4", R.drawable.weather15, "2x2", "mid",
                Weather3dayForecastProvider.class, null));
        weather.add(new WidgetItem("Wind Speed & Direction", R.drawable.windspeed, "2x2", "mid",
                WindSpeedProvider.class, null));
        weather.add(new WidgetItem("Humidity", R.drawable.weather16, "2x2", "mid",
                HumidityWidget.class, null));
        weather.add(new WidgetItem("Weather 5", R.drawable.weather12, "2x2", "mid",
                WeatherSimpleProvider.class, null));
        weather.add(new WidgetItem("Weather 6", R.drawable.weather8, "2x2", "mid",
                TodayWeatherWidget.class, null));
        weather.add(new WidgetItem("Sunset/SunRise", R.drawable.weather5, "2x2", "mid",
                SunTimesProvider2.class, null));
        weather.add(new WidgetItem("Weather 7", R.drawable.weather6, "2x2", "mid",
                WeatherConditionRounded.class, null));

        widgetsByCategory.put("Weather", weather);

        // The four search entries are stored under the key "Search", which matches the category
        // title regardless of the local variable's spelling.
        java.util.ArrayList serach = new java.util.ArrayList<>();
        serach.add(new WidgetItem("Search 1", R.drawable.searchh2, "2x2", "mid",
                SearchSquare.class, null));
        serach.add(new WidgetItem("Search 2", R.drawable.search0, "2x2", "mid",
                SearchBox.class, null));
        serach.add(new WidgetItem("Search 3", R.drawable.incognito, "2x2", "mid",
                SearchGeminiIncog.class, null));
        serach.add(new WidgetItem("Search 4", R.drawable.searchall2, "2x2", "mid",
                SearchIncGemLen.class, null));

        widgetsByCategory.put("Search", serach);

        // Four game entries, each with its own provider class and no permission string.
        java.util.ArrayList game = new java.util.ArrayList<>();
        game.add(new WidgetItem("Truth & Dare", R.drawable.truthanddare, "2x2", "mid",
                TruthAndDareWidget.class, null));
        game.add(new WidgetItem("Dice Spinner", R.drawable.dicespinner, "2x2", "mid",
                DiceSpinnerWidget.class, null));
        game.add(new WidgetItem("Chrome Dino", 2131231970, "2x2", "mid",
                ChromeDino.class, null));
        game.add(new WidgetItem("Tic Tac Toe", R.drawable.ttt, "2x2", "mid",
                TicTacToeWidget.class, null));


        widgetsByCategory.put("Games", game);
        // A single compass entry, passing true as the seventh argument.
        java.util.ArrayList compass = new java.util.ArrayList<>();
        compass.add(new WidgetItem("Compass", R.drawable.inc1, "2x2", "mid",
                CompassWidgetLarge.class, null, true));

        widgetsByCategory.put("Compass", compass);
        // Both earbud entries carry the platform BLUETOOTH_CONNECT permission name and pass true.
        java.util.ArrayList earbud = new java.util.ArrayList<>();
        earbud.add(new WidgetItem("Earbuds 1", R.drawable.earbuds3, "2x2", "mid",
                EarBudsBattery.class, Manifest.permission.BLUETOOTH_CONNECT, true));
        earbud.add(new WidgetItem("Earbuds 2", R.drawable.earbuds4, "2x2", "mid",
                EarBudsBattery2.class, Manifest.permission.BLUETOOTH_CONNECT, true));


        widgetsByCategory.put("Earbuds", earbud);
        // The music entries pass the plain string "music_main_permission" in the permission slot
        // instead of a Manifest constant. This field therefore holds values that are not platform
        // permission names as well as ones that are.
        java.util.ArrayList music = new java.util.ArrayList<>();
        music.add(new WidgetItem("Music 1", R.drawable.muiscsmall, "2x2", "mid",
                MusicSmall.class, "music_main_permission"));
        music.add(new WidgetItem("Music 2", R.drawable.music2, "2x2", "mid",
                MusicSimple.class, "music_main_permission"));
        music.add(new WidgetItem("Music 3", R.drawable.music3, "2x2", "mid",
                MusicSimple2.class, "music_main_permission"));
        music.add(new WidgetItem("Music 4", R.drawable.mp3, "2x2", "mid",
                MusicDisk.class, "music_main_permission"));


        widgetsByCategory.put("Music", music);
        // The nine calendar entries use providers named ClockNTrans, CalenderNTrans,
        // Calander01Widget and CalendarWidgetProvider under "Calender" labels. Only "Calender 7"
        // passes the seventh argument as true.
        java.util.ArrayList cal = new java.util.ArrayList<>();
        cal.add(new WidgetItem("Calender 1", R.drawable.calender14, "2x2", "mid",
                ClockNTrans3.class, null));
        cal.add(new WidgetItem("Calender 2", R.drawable.calender15, "2x2", "mid",
                CalenderNTrans10.class, null));

        cal.add(new WidgetItem("Calender 3", R.drawable.calender18, "2x2", "mid",
                CalenderNTrans9.class, null));
        cal.add(new WidgetItem("Calender 4", R.drawable.calender1, "2x2", "mid",
                ClockNTrans.class, null));
        cal.add(new WidgetItem("Calender 5", R.drawable.calender6, "2x2", "mid",
                ClockNTrans8.class, null));
        cal.add(new WidgetItem("Calender 6", R.drawable.calender, "2x2", "mid",
                Calander01Widget.class, null));
        cal.add(new WidgetItem("Calender 7", R.drawable.calender5, "2x2", "mid",
                CalendarWidgetProvider.class, null, true));
        cal.add(new WidgetItem("Calender 8", R.drawable.calender7, "2x2", "mid",
                ClockNTrans6.class, null));
        cal.add(new WidgetItem("Calender 9", R.drawable.calender2, "2x2", "mid",
                ClockNTrans4.class, null));
        widgetsByCategory.put("Calendars", cal);
        // All three quote and fact entries pass true. They are stored under "Quotes & Facts",
        // whose ampersand and spacing must match the category title.
        java.util.ArrayList quote = new java.util.ArrayList<>();
        quote.add(new WidgetItem("Quotes", R.drawable.notestyle1, "2x2", "mid",
                QuotesWidget.class, null, true));
        quote.add(new WidgetItem("Facts", R.drawable.facts1, "2x2", "mid",
                FactsWidget.class, null, true));
        quote.add(new WidgetItem("Custom Quotes", R.drawable.customquote5, "2x2", "mid",
                CustomQuotesWidget.class, null, true));
        widgetsByCategory.put("Quotes & Facts", quote);
        // Both pedometer entries pass true and differ only by label, icon and provider class.
        java.util.ArrayList steps = new java.util.ArrayList<>();
        steps.add(new WidgetItem("Pedometer 1", R.drawable.steps1, "2x2", "mid",
                StepCounterWidget.class, null, true));
        steps.add(new WidgetItem("Pedometer 2", R.drawable.steps8, "2x2", "mid",
                StepCounterRounded.class, null, true));
        widgetsByCategory.put("Pedometer", steps);
        // All 14 photo entries share PhotoCustom and differ only by label and icon, so the icon
        // passed here is the only thing that sets one photo entry apart from another. PhotoCustom
        // is also used again under Personalization.
        java.util.ArrayList photos = new java.util.ArrayList<>();
        photos.add(new WidgetItem("Photo 1", R.drawable.rounded1, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 2", R.drawable.rounded2, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 3", R.drawable.rounded4, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 4", R.drawable.rounded5, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 5", R.drawable.rounded6, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 6", R.drawable.rounded7, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 7", R.drawable.rounded8, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 8", R.drawable.rounded9, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 9", R.drawable.rounded10, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 10", R.drawable.photowidget1, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 11", R.drawable.photowidget2, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 12", R.drawable.photowidget3, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 13", R.drawable.photowidget4, "2x2", "mid",
                PhotoCustom.class, null));
        photos.add(new WidgetItem("Photo 14", R.drawable.photowidget5, "2x2", "mid",
                PhotoCustom.class, null));
        widgetsByCategory.put("Photos", photos);
        // Personalization mixes four provider classes, including PhotoCustom from the Photos list.
        // Its key is the last one put, so the map holds 20 keys for the 25 category titles.
        java.util.ArrayList personal = new java.util.ArrayList<>();
        personal.add(new WidgetItem("Personalization 1", 2131232016, "2x2", "mid",
                ClockPhotoWidget.class, null));
        personal.add(new WidgetItem("Couple Frame 1", R.drawable.rounderframe1, "2x2", "mid",
                PhotoLoveSquare.class, null));

        personal.add(new WidgetItem("Personalization 2", R.drawable.photowidget17, "2x2", "mid",
                PhotoWidgetName.class, null));
        personal.add(new WidgetItem("Personalization 3", R.drawable.quotetext, "2x2", "mid",
                PhotoCustom.class, null));

        widgetsByCategory.put("Personalization", personal);

    }

    /**
     * Returns without doing anything once "is_first_time" is false. Otherwise it builds the
     * dialog, hides every child view, shows the dialog, then reveals the parts on a staggered
     * schedule. Only the two button handlers clear the flag, so dismissing the dialog another way,
     * such as a back press or onDestroyView, leaves it true and the dialog appears again on the
     * next call.
     */
    public final void showFirstTimeDialog() {
        // "app_prefs" is opened in private mode. A missing key reads as the default true, so a
        // fresh install, or one whose preferences were cleared, shows the dialog.
        SharedPreferences prefs = getContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        // Check if it's the first time
        boolean isFirstTime = prefs.getBoolean("is_first_time", true);
        if (!isFirstTime) return; // Don't show if not first time

        // Inflate the dialog layout
        Context context = getContext();
        // The dialog is stored in the field right after it is built, before any view lookups, so
        // onDestroyView can reach it even if a later step in this method throws.
        Dialog dialog = new Dialog(context);
        firstTimeDialog = dialog;
        // requestWindowFeature must come before setContentView. The platform rejects a feature
        // request after content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_yesandno);

        // Set transparent background and dialog width
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is 90% of the screen width, truncated to whole pixels. For a 1080 px wide
        // display, 1080 × 0.90 = 972.0, so the width is 972 px, and the height wraps the content.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        // These lookups depend on dialog_yesandno containing every one of these ids. A missing id
        // returns null, and the first setter call below would then fail.
        CardView cardView = dialog.findViewById(R.id.cardView);
        ShapeableImageView imageView = dialog.findViewById(R.id.dialog_icon);
        MaterialTextView textTitle = dialog.findViewById(R.id.text_title);
        MaterialTextView textMessage = dialog.findViewById(R.id.text_message);
        MaterialButton buttonOk = dialog.findViewById(R.id.button_ok);
        MaterialButton buttonCancel = dialog.findViewById(R.id.button_cancel);

        // Setup initial states
        cardView.setAlpha(0f);
        cardView.setScaleX(0.8f);
        cardView.setScaleY(0.8f);

        // The icon starts at scale 0 and stays invisible until its delayed animation grows it to
        // full size.
        imageView.setScaleX(0f);
        imageView.setScaleY(0f);

        // The title, message and both buttons start 50 px below their place and fully transparent.
        // Their later animations slide each back to zero translation while fading it in.
        textTitle.setTranslationY(50f);
        textTitle.setAlpha(0f);

        textMessage.setTranslationY(50f);
        textMessage.setAlpha(0f);

        buttonOk.setTranslationY(50f);
        buttonOk.setAlpha(0f);

        buttonCancel.setTranslationY(50f);
        buttonCancel.setAlpha(0f);

        // Set click listeners
        buttonOk.setOnClickListener(v -> {
            // The flag is written before the link is opened, so the dialog is not shown again even
            // if opening the link fails. apply() updates the in-memory value at once and writes to
            // disk in the background.
            prefs.edit().putBoolean("is_first_time", false).apply();
            try {
                String url = "https://upgrade.example/offer";

                // An ACTION_VIEW intent with a parsed URI lets the system pick whichever installed
                // activity handles that kind of link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no activity resolves the intent, startActivity throws
                // ActivityNotFoundException. The catch below absorbs it, so the dismiss call still
                // runs.
                context.startActivity(intent);
            } catch (Exception e) {
                // No activity available to open the link
            }
            // Placed after the try block, so the dialog closes whether or not the link opened.
            dialog.dismiss();
        });

        // Cancel clears the same flag as OK but opens nothing, so either button ends the first-run
        // prompt for good.
        buttonCancel.setOnClickListener(v -> {
            prefs.edit().putBoolean("is_first_time", false).apply();
            dialog.dismiss();
        });

        // The hidden starting states are set before show, so the first drawn frame has every part
        // transparent or shrunk. The animations start immediately afterward.
        dialog.show();

        // Apply animations
        cardView.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(500)
                .setInterpolator(new OvershootInterpolator(0.8f))
                .start();

        // Each later part runs from a main-looper callback, so its start is offset from the
        // card's. Traced from show, the card animates from 0 to 500 ms and the icon from 200 to
        // 600 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            imageView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(400)
                    .setInterpolator(new OvershootInterpolator(1.1f))
                    .start();
        }, 200);

        // The title starts at 400 ms and runs 300 ms, ending at 700 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            textTitle.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }, 400);

        // The message starts at 600 ms and ends at 900 ms, so it always begins after the title has
        // started.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            textMessage.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }, 600);

        // The OK button starts at 800 ms and ends at 1100 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            buttonOk.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }, 800);

        // Cancel starts 100 ms after OK, at 900 ms, and finishes last at 1200 ms. The two buttons
        // overlap for 200 ms of their animations.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            buttonCancel.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }, 900);
    }

    /**
     * The order of steps matters. The catalog is built first, because the copy loop below reads
     * categories. The adapter's items and host are assigned before setAdapter, so the first bind
     * sees them. The search and close listeners are attached to views from the same inflated
     * layout that is returned.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_widget_picker, container, false);
        // categories is null until this runs, so moving this call below the copy loop would make
        // that loop fail. Each new view also rebuilds the whole catalog.
        loadWidgetCatalog();
        // Every onCreateView checks the first-run flag again and can show the dialog.
        showFirstTimeDialog();

        // Both lists are created again on each onCreateView, so an adapter from an earlier view
        // keeps its old list.
        visibleCategories = new java.util.ArrayList<>();
        displayedCategories = new java.util.ArrayList<>(); // Initialize
        // The loop copies every category in order, then addAll copies the same entries into the
        // second list. For the 25 titles above, both lists end with 25 equal entries in the same
        // order but remain separate list objects.
        for (Object category : categories) {
           visibleCategories.add(category);
        }
        displayedCategories.addAll(visibleCategories); // Initial population
        // The RecyclerView comes from fragment_widget_picker. Its layout manager, decoration,
        // animator and listeners are all attached before the adapter is set.
        recyclerView = view.findViewById(R.id.recyclerView);

        Context context = getContext();
        MaterialYouLayoutManager layoutManager = new MaterialYouLayoutManager(context, 1);

        recyclerView.setLayoutManager(layoutManager);

        // getDimensionPixelSize converts the grid_spacing dimension to whole pixels for the
        // current density. For example, 8dp at density 2.75 gives 22 px.
        int spacingPx = getResources().getDimensionPixelSize(R.dimen.grid_spacing);

        // Add appropriate spacing for grid layout
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, spacingPx, true));
        // Add Material You-style animations
        recyclerView.setItemAnimator(new MaterialYouItemAnimator());

        // The scroll listener, the initial stagger, the touch effect and the scroll transformation
        // each receive the same RecyclerView. They run after the layout manager is set and before
        // the adapter is attached.
        recyclerView.addOnScrollListener(new MaterialYouScrollController());
        InitialAnimation.applyStaggeredAnimation(recyclerView);

        ItemElevationEffect.addTouchEffectToItems(recyclerView);
        // Apply transformation effects during scroll
        CardTransformationEffect.addTransformationEffects(recyclerView);

        context = getContext();
        // items is given the visibleCategories list object, and host is given an ActionDispatcher
        // holding this fragment. Both assignments happen before setAdapter.
        adapter = new WidgetListAdapter();
        adapter.items = visibleCategories;
        adapter.host = new ActionDispatcher(14, this); // Set the external click handler
        recyclerView.setAdapter(adapter);


        searchField = view.findViewById(R.id.editTextSearch);
        searchIcon = view.findViewById(R.id.easybitmap);

        // The SearchFilterHelper and IconPackItemR are each built with this fragment, so they can
        // reach the public lists and the adapter through it.
        searchField.addTextChangedListener(new SearchFilterHelper(0,this));
        searchIcon.setOnClickListener(new IconPackItemR(1, this));
        MaterialTextView titleTextView = view.findViewById(R.id.titleTextView);

        // Setting the title here replaces whatever text the layout declares for titleTextView.
        titleTextView.setText("Glass Widgets");

        // The close listener is built without a reference to this fragment, unlike the search and
        // icon listeners above.
        view.findViewById(R.id.closeButton).setOnClickListener(new CloseButtonClickListener());
        return view;
    }

    /**
     * The dialog is dismissed while its window is still valid, before the view is torn down. The
     * field is then set to null, so a second call skips the dismiss. The next onCreateView assigns
     * a new dialog only if the first-run flag is still true.
     */
    @Override
    public void onDestroyView() {
        if (firstTimeDialog != null) {
            firstTimeDialog.dismiss();
            firstTimeDialog = null;
        }
        // The parent's onDestroyView is called last, after the dialog has already been closed.
        super.onDestroyView();
    }

}
