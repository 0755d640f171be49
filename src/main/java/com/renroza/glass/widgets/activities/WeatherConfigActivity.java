/*
 * Runs as the configuration screen for the app's weather home-screen widgets. It works out which
 * widget kind started it, lets the user type a place or use the device's last known position,
 * stores that choice under the widget's id, and asks the matching widget to redraw. onCreate first
 * resolves widgetId and an integer widgetType, either from the "provider_class" extra, by
 * searching each provider's placed widget ids, or from a value saved by an earlier launch, and
 * then stores that type. It wires the search field, the suggestion list and two buttons; every
 * save path ends in updateWidgetLocation, either directly or through the permission launcher and
 * fetchCurrentLocation. updateWidgetLocation writes the location, runs a refresh chosen by
 * widgetType, and one second later broadcasts a generic update, returns RESULT_OK and closes, so
 * until then the result stays RESULT_CANCELED.
 */
package com.renroza.glass.widgets.activities;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import com.renroza.glass.widgets.R;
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
import com.renroza.glass.widgets.componants.weather_res.HumidityWidgetR;
import com.renroza.glass.widgets.componants.weather_res.LocationAndWeatherWidgetR;
import com.renroza.glass.widgets.componants.weather_res.SimpleWeatherShapeR;
import com.renroza.glass.widgets.componants.weather_res.SunTimesProvider2R;
import com.renroza.glass.widgets.componants.weather_res.TodayWeatherWidgetR;
import com.renroza.glass.widgets.componants.weather_res.Weather3dayForecastProviderR;
import com.renroza.glass.widgets.componants.weather_res.WeatherConditionRoundedR;
import com.renroza.glass.widgets.componants.weather_res.WeatherLong;
import com.renroza.glass.widgets.componants.weather_res.WeatherOvalR;
import com.renroza.glass.widgets.componants.weather_res.WeatherSimpleProviderR;
import com.renroza.glass.widgets.componants.weather_res.WeatherWidgetProviderR;
import com.google.android.material.card.MaterialCardView;
import com.android.volley.RequestQueue;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import network.RequestQueueHolder;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All state lives in public instance fields. The view references are looked up only after onCreate
 * has validated the widget id, so they stay null on the early-finish path. Every callback that
 * touches them is registered after that lookup, apart from the permission launcher, which fires
 * only after the search button has been pressed.
 */
public class WeatherConfigActivity extends AppCompatActivity {

    /**
     * The trimmed content of this field decides what the search button does: any text is saved as
     * the location, and an empty field switches to the device-position path. onCreate fills it
     * with the value already stored for this widget id.
     */
    public EditText locationInput;
    /**
     * Shows suggestionAdapter's rows. Tapping a row copies that row's text into locationInput.
     */
    public ListView resultList;
    /**
     * Bound to R.id.saveButton. It is the only control that leads to updateWidgetLocation, whether
     * from typed text or from a location fix.
     */
    public Button searchButton;
    /**
     * Empties the field and the suggestion list, but the stored location stays as it was.
     */
    public ImageButton clearButton;
    /**
     * Made visible by fetchCurrentLocation and hidden again by its success and failure listeners,
     * its permission-check exit and the launcher's denial branch.
     */
    public ProgressBar loadingIndicator;
    /**
     * Card that wraps the suggestion list. It is hidden whenever suggestions are cleared or a row
     * is picked.
     */
    public MaterialCardView resultCard;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Fused location provider client created in onCreate. fetchCurrentLocation reads the last
     * known position from it.
     */
    public FusedLocationProviderClient autocompleteClient;
    /**
     * Volley request queue obtained from RequestQueueHolder at the start of onCreate, before the
     * widget id is checked.
     */
    public RequestQueue locationClient;
    /**
     * Created in onCreate over the suggestions list, using R.layout.simple_list for each row.
     */
    public ArrayAdapter<String> suggestionAdapter;
    /**
     * Shared by reference with suggestionAdapter. Every change to this list must be followed by
     * notifyDataSetChanged, as the clearing code below does, or the list view keeps drawing stale
     * rows.
     */
    public final ArrayList<String> suggestions = new ArrayList<>();

    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent has no extras or no EXTRA_APPWIDGET_ID,
     * and onCreate then finishes at once. Both preference keys are built from it: id 42 gives
     * "widget_type42" and "location42".
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Integer code for the widget kind. onCreate chooses and stores it, and the switch in
     * updateWidgetLocation reads it. It keeps the value 1 when no rule below picks another code.
     */
    public int widgetType = 1; // عادي
    /**
     * Static copy of AppWidgetManager.INVALID_APPWIDGET_ID.
     */
    public static final int noWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    // تعريف مُشغل نتيجة طلب الأذونات
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // registerForActivityResult runs in a field initializer, during construction,
                // which meets the rule that launchers be registered before the activity is
                // started. Boolean.TRUE.equals treats a null result the same as a denial.
                if (Boolean.TRUE.equals(isGranted)) {
                    // On a grant this goes straight to the location read. fetchCurrentLocation
                    // checks the permission again on its own, so this call is safe to repeat.
                    fetchCurrentLocation(); // جلب الموقع بعد منح الإذن
                } else {
                    // On denial nothing is saved and the screen stays open, so the user can still
                    // type a place by hand and press the button again.
                    Toast.makeText(
                            this,
                            "Location permission is required to determine your location",
                            Toast.LENGTH_LONG
                    ).show();
                    loadingIndicator.setVisibility(View.GONE); // إخفاء مؤشر التحميل
                }
            }
    );


    /**
     * The order of steps here matters. The layout is set before any findViewById, the id and type
     * are resolved before anything is written, and RESULT_CANCELED is set before the controls are
     * wired, so every exit before a save reports a cancelled setup.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // تفعيل عرض الحافة لحافة
        EdgeToEdge.enable(this);
        // R.layout.names supplies every view id looked up below: main, searchInput, resultsList,
        // saveButton, clearButton, progressBar and card.
        setContentView(R.layout.names);

        // EdgeToEdge lets content draw under the system bars, so the root view's insets are routed
        // through an InsetsPaddingListener to keep content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main),
                new InsetsPaddingListener(6)
        );

        // Fetched before the widget id is checked, so this call also runs on launches that finish
        // at once.
        locationClient = RequestQueueHolder.getRequestQueue(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras at all, widgetId stays invalid and widgetType stays 1, and the id check
        // after this block ends the activity.
        if (extras != null) {
            // A bundle that lacks EXTRA_APPWIDGET_ID yields INVALID_APPWIDGET_ID, which ends the
            // activity just as missing extras do.
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
            );

            // الحصول على اسم كلاس المقدم أو تحديد النوع يدويًا
            String providerClass = intent.getStringExtra("provider_class");
            // The class-name path wins whenever the extra is present, and the id search below runs
            // only without it. Only the simple name is kept: for "a.b.WeatherSimpleProvider",
            // lastIndexOf('.') finds the last dot and +1 starts just after it, giving
            // "WeatherSimpleProvider". With no dot, lastIndexOf returns -1, +1 gives 0, and the
            // whole string is used.
            if (providerClass != null) {
                // استخراج اسم الكلاس
                String className = providerClass.substring(providerClass.lastIndexOf('.') + 1);
                Log.d("WeatherConfigActivity", "Provider class name: " + className);

                // تحديد نوع الودجت بناءً على اسم الكلاس
                switch (className) {
                    // Matching is exact and case-sensitive on the simple name. For example,
                    // "WeatherSimpleProvider" becomes 3, and that code later picks the branch in
                    // updateWidgetLocation.
                    case "Weather3dayForecastProvider":
                        widgetType = 2;
                        break;
                    case "WeatherSimpleProvider":
                        widgetType = 3;
                        break;
                    case "LocationAndWeatherWidget":
                        widgetType = 30;
                        break;
                    case "TodayWeatherWidget":
                        widgetType = 7;
                        break;
                    case "SimpleWeatherShape":
                        widgetType = 8;
                        break;
                    case "WindSpeedProvider":
                        widgetType = 5;
                        break;
                    case "HumidityWidget":
                        widgetType = 9;
                        break;
                    case "MoonPhaseWithName":
                        widgetType = 11;
                        break;
                    case "SunTimesProvider2":
                        widgetType = 24;
                        break;
                    // Names ending in R get codes separate from their plain counterparts, such as
                    // 3 for WeatherSimpleProvider and 17 for WeatherSimpleProviderR, so each
                    // version gets its own branch later.
                    case "WeatherWidgetProviderR":
                        widgetType = 16;
                        break;
                    case "SimpleWeatherShapeR":
                        widgetType = 28;
                        break;
                    case "WeatherSimpleProviderR":
                        widgetType = 17;
                        break;
                    case "WindSpeedProviderR":
                        widgetType = 22;
                        break;
                    case "WeatherOvalR":
                        widgetType = 27;
                        break;
                    case "WeatherLong":
                        widgetType = 29;
                        break;
                    // SunTimesProviderR and Sunset both map to 15. From here on, the two are
                    // stored and handled the same way.
                    case "SunTimesProviderR":
                        widgetType = 15;
                        break;
                    case "SunTimesProvider":
                        widgetType = 6;
                        break;
                    case "MoonPhaseIconWidget":
                        widgetType = 10;
                        break;
                    case "FlowerWeatherProvider":
                        widgetType = 4;
                        break;
                    // Among the names here, a handful share the code space with the id search
                    // below: 24, 25, 26, 29 and 33, among others, can also be reached that way.
                    case "SunTimesProvider2R":
                        widgetType = 25;
                        break;
                    case "WeatherConditionRounded":
                        widgetType = 26;
                        break;
                    case "LocationAndWeatherWidgetR":
                        widgetType = 31;
                        break;
                    case "Weather3dayForecastProviderR":
                        widgetType = 19;
                        break;
                    case "FlowerWeatherProviderR":
                        widgetType = 18;
                        break;
                    case "HumidityWidgetR":
                        widgetType = 21;
                        break;
                    case "Sunrise":
                        widgetType = 14;
                        break;
                    case "Sunset":
                        widgetType = 15;
                        break;
                    case "VisibilityWidgetR":
                        widgetType = 13;
                        break;
                    case "VisibilityWidget":
                        widgetType = 12;
                        break;
                    case "MoonPhaseWithNameR":
                        widgetType = 20;
                        break;
                    case "TodayWeatherWidgetR":
                        widgetType = 32;
                        break;
                    case "WeatherLargeR":
                        widgetType = 23;
                        break;
                    case "WeatherConditionRoundedR":
                        widgetType = 33;
                        break;

                    // An unlisted name sets type 1 directly. Unlike the id-search path, this path
                    // never reads the value saved by an earlier launch.
                    default:
                        Log.w("WeatherConfigActivity", "Unknown widget class: " + className + ", using standard widget type");
                        widgetType = 1; // نوع افتراضي
                }

                Log.d("WeatherConfigActivity", "Detected widget type: " + widgetType + " for class: " + className);
            } else {
                // محاولة التحقق بالطريقة الأصلية إذا فشلت الطريقة الأولى
                int[] appWidgetIds = AppWidgetManager.getInstance(this)
                        .getAppWidgetIds(new ComponentName(this, WeatherWidgetProvider.class));
                // This fallback runs only when no class name was given. It asks AppWidgetManager
                // for every placed instance of one provider at a time, and stops at the first
                // provider whose id list contains widgetId. For example, an id found under
                // Weather3dayForecastProvider gives 2 after two earlier misses.
                boolean isWidget1 = false;
                // An empty array, returned when no instance of that provider is placed, skips the
                // loop and the chain moves on to the next provider.
                for (int id : appWidgetIds) {
                    if (id == widgetId) {
                        isWidget1 = true;
                        widgetType = 1;
                        break;
                    }
                }

                // Each miss costs another getAppWidgetIds call, so a widget whose provider comes
                // late in this order makes many more queries than one that comes early.
                if (!isWidget1) {
                    appWidgetIds = AppWidgetManager.getInstance(this)
                            .getAppWidgetIds(new ComponentName(this, WeatherWidgetProviderR.class));
                    boolean isWidget16 = false;
                    for (int id : appWidgetIds) {
                        if (id == widgetId) {
                            isWidget16 = true;
                            widgetType = 16;
                            break;
                        }
                    }

                    // The plain WeatherWidgetProvider (1) and its R counterpart (16) are checked
                    // first. The forecast providers come next.
                    if (!isWidget16) {
                        appWidgetIds = AppWidgetManager.getInstance(this)
                                .getAppWidgetIds(new ComponentName(this, Weather3dayForecastProvider.class));
                        boolean isWidget2 = false;
                        for (int id : appWidgetIds) {
                            if (id == widgetId) {
                                isWidget2 = true;
                                widgetType = 2;
                                break;
                            }
                        }

                        // Each plain provider is tried before its R counterpart. A match on either
                        // ends the chain with that provider's own code, here 2 or 19.
                        if (!isWidget2) {
                            appWidgetIds = AppWidgetManager.getInstance(this)
                                    .getAppWidgetIds(new ComponentName(this, Weather3dayForecastProviderR.class));
                            boolean isWidget19 = false;
                            for (int id : appWidgetIds) {
                                if (id == widgetId) {
                                    isWidget19 = true;
                                    widgetType = 19;
                                    break;
                                }
                            }

                            if (!isWidget19) {
                                appWidgetIds = AppWidgetManager.getInstance(this)
                                        .getAppWidgetIds(new ComponentName(this, WeatherSimpleProvider.class));
                                boolean isWidget3 = false;
                                for (int id : appWidgetIds) {
                                    if (id == widgetId) {
                                        isWidget3 = true;
                                        widgetType = 3;
                                        break;
                                    }
                                }

                                // The simple providers map to 3 and then 17, the same codes the
                                // class-name path gives them.
                                if (!isWidget3) {
                                    appWidgetIds = AppWidgetManager.getInstance(this)
                                            .getAppWidgetIds(new ComponentName(this, WeatherSimpleProviderR.class));
                                    boolean isWidget17 = false;
                                    for (int id : appWidgetIds) {
                                        if (id == widgetId) {
                                            isWidget17 = true;
                                            widgetType = 17;
                                            break;
                                        }
                                    }

                                    // The location-and-weather and today providers follow, with
                                    // codes 30, 7 and 32.
                                    if (!isWidget17) {
                                        appWidgetIds = AppWidgetManager.getInstance(this)
                                                .getAppWidgetIds(new ComponentName(this, LocationAndWeatherWidget.class));
                                        boolean isWidget30 = false;
                                        for (int id : appWidgetIds) {
                                            if (id == widgetId) {
                                                isWidget30 = true;
                                                widgetType = 30;
                                                break;
                                            }
                                        }

                                        if (!isWidget30) {
                                            appWidgetIds = AppWidgetManager.getInstance(this)
                                                    .getAppWidgetIds(new ComponentName(this, TodayWeatherWidget.class));
                                            boolean isWidget7 = false;
                                            for (int id : appWidgetIds) {
                                                if (id == widgetId) {
                                                    isWidget7 = true;
                                                    widgetType = 7;
                                                    break;
                                                }
                                            }

                                            if (!isWidget7) {
                                                appWidgetIds = AppWidgetManager.getInstance(this)
                                                        .getAppWidgetIds(new ComponentName(this, TodayWeatherWidgetR.class));
                                                boolean isWidget32 = false;
                                                for (int id : appWidgetIds) {
                                                    if (id == widgetId) {
                                                        isWidget32 = true;
                                                        widgetType = 32;
                                                        break;
                                                    }
                                                }

                                                // The shape providers map to 8 and 28.
                                                if (!isWidget32) {
                                                    appWidgetIds = AppWidgetManager.getInstance(this)
                                                            .getAppWidgetIds(new ComponentName(this, SimpleWeatherShape.class));
                                                    boolean isWidget8 = false;
                                                    for (int id : appWidgetIds) {
                                                        if (id == widgetId) {
                                                            isWidget8 = true;
                                                            widgetType = 8;
                                                            break;
                                                        }
                                                    }

                                                    if (!isWidget8) {
                                                        appWidgetIds = AppWidgetManager.getInstance(this)
                                                                .getAppWidgetIds(new ComponentName(this, SimpleWeatherShapeR.class));
                                                        boolean isWidget28 = false;
                                                        for (int id : appWidgetIds) {
                                                            if (id == widgetId) {
                                                                isWidget28 = true;
                                                                widgetType = 28;
                                                                break;
                                                            }
                                                        }

                                                        // The wind, long, location R and sun-times providers
                                                        // come next, with codes 5, 29, 31, 24 and 25.
                                                        if (!isWidget28) {
                                                            appWidgetIds = AppWidgetManager.getInstance(this)
                                                                    .getAppWidgetIds(new ComponentName(this, WindSpeedProvider.class));
                                                            boolean isWidget5 = false;
                                                            for (int id : appWidgetIds) {
                                                                if (id == widgetId) {
                                                                    isWidget5 = true;
                                                                    widgetType = 5;
                                                                    break;
                                                                }
                                                            }

                                                            if (!isWidget5) {
                                                                appWidgetIds = AppWidgetManager.getInstance(this)
                                                                        .getAppWidgetIds(new ComponentName(this, WeatherLong.class));
                                                                boolean isWidget29 = false;
                                                                for (int id : appWidgetIds) {
                                                                    if (id == widgetId) {
                                                                        isWidget29 = true;
                                                                        widgetType = 29;
                                                                        break;
                                                                    }
                                                                }

                                                                if (!isWidget29) {
                                                                    appWidgetIds = AppWidgetManager.getInstance(this)
                                                                            .getAppWidgetIds(new ComponentName(this, LocationAndWeatherWidgetR.class));
                                                                    boolean isWidget31 = false;
                                                                    for (int id : appWidgetIds) {
                                                                        if (id == widgetId) {
                                                                            isWidget31 = true;
                                                                            widgetType = 31;
                                                                            break;
                                                                        }
                                                                    }

                                                                    if (!isWidget31) {
                                                                        appWidgetIds = AppWidgetManager.getInstance(this)
                                                                                .getAppWidgetIds(new ComponentName(this, SunTimesProvider2.class));
                                                                        boolean isWidget24 = false;
                                                                        for (int id : appWidgetIds) {
                                                                            if (id == widgetId) {
                                                                                isWidget24 = true;
                                                                                widgetType = 24;
                                                                                break;
                                                                            }
                                                                        }

                                                                        if (!isWidget24) {
                                                                            appWidgetIds = AppWidgetManager.getInstance(this)
                                                                                    .getAppWidgetIds(new ComponentName(this, SunTimesProvider2R.class));
                                                                            boolean isWidget25 = false;
                                                                            for (int id : appWidgetIds) {
                                                                                if (id == widgetId) {
                                                                                    isWidget25 = true;
                                                                                    widgetType = 25;
                                                                                    break;
                                                                                }
                                                                            }

                                                                            // The condition-rounded, oval and humidity providers
                                                                            // close the list, with codes 26, 33, 27, 9 and 21.
                                                                            if (!isWidget25) {
                                                                                appWidgetIds = AppWidgetManager.getInstance(this)
                                                                                        .getAppWidgetIds(new ComponentName(this, WeatherConditionRounded.class));
                                                                                boolean isWidget26 = false;
                                                                                for (int id : appWidgetIds) {
                                                                                    if (id == widgetId) {
                                                                                        isWidget26 = true;
                                                                                        widgetType = 26;
                                                                                        break;
                                                                                    }
                                                                                }

                                                                                if (!isWidget26) {
                                                                                    appWidgetIds = AppWidgetManager.getInstance(this)
                                                                                            .getAppWidgetIds(new ComponentName(this, WeatherConditionRoundedR.class));
                                                                                    boolean isWidget33 = false;
                                                                                    for (int id : appWidgetIds) {
                                                                                        if (id == widgetId) {
                                                                                            isWidget33 = true;
                                                                                            widgetType = 33;
                                                                                            break;
                                                                                        }
                                                                                    }

                                                                                    if (!isWidget33) {
                                                                                        appWidgetIds = AppWidgetManager.getInstance(this)
                                                                                                .getAppWidgetIds(new ComponentName(this, WeatherOvalR.class));
                                                                                        boolean isWidget27 = false;
                                                                                        for (int id : appWidgetIds) {
                                                                                            if (id == widgetId) {
                                                                                                isWidget27 = true;
                                                                                                widgetType = 27;
                                                                                                break;
                                                                                            }
                                                                                        }

                                                                                        if (!isWidget27) {
                                                                                            appWidgetIds = AppWidgetManager.getInstance(this)
                                                                                                    .getAppWidgetIds(new ComponentName(this, HumidityWidget.class));
                                                                                            boolean isWidget9 = false;
                                                                                            for (int id : appWidgetIds) {
                                                                                                if (id == widgetId) {
                                                                                                    isWidget9 = true;
                                                                                                    widgetType = 9;
                                                                                                    break;
                                                                                                }
                                                                                            }

                                                                                            if (!isWidget9) {
                                                                                                appWidgetIds = AppWidgetManager.getInstance(this)
                                                                                                        .getAppWidgetIds(new ComponentName(this, HumidityWidgetR.class));
                                                                                                boolean isWidget21 = false;
                                                                                                for (int id : appWidgetIds) {
                                                                                                    if (id == widgetId) {
                                                                                                        isWidget21 = true;
                                                                                                        widgetType = 21;
                                                                                                        break;
                                                                                                    }
                                                                                                }

                                                                                                if (!isWidget21) {
                                                                                                    appWidgetIds = AppWidgetManager.getInstance(this)
                                                                                                            .getAppWidgetIds(new ComponentName(this, WeatherSimpleProviderR.class));
                                                                                                    boolean isWidget3R = false;
                                                                                                    for (int id : appWidgetIds) {
                                                                                                        if (id == widgetId) {
                                                                                                            isWidget3R = true;
                                                                                                            widgetType = 17;
                                                                                                            break;
                                                                                                        }
                                                                                                    }

                                                                                                    // This is reached only when no queried provider owns
                                                                                                    // widgetId. The type saved by an earlier launch is
                                                                                                    // reused, and 1 is used when none exists; for
                                                                                                    // example, id 42 reads the key "widget_type42".
                                                                                                    if (!isWidget3R) {
                                                                                                        // الحصول على النوع من preferences كخيار احتياطي
                                                                                                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                                                                                        widgetType = prefs.getInt("widget_type" + widgetId, 1);
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Without a valid id nothing can be stored or refreshed, so the activity closes before
        // touching preferences or views. The caller then receives the default result,
        // RESULT_CANCELED.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // حفظ نوع الويدجت في الـ SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The type is written back on every launch, so the preference fallback above finds it next
        // time. apply writes in the background, which is enough here because the rest of this
        // class reads the type from the widgetType field.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("widget_type" + widgetId, widgetType);
        editor.apply();

        // The widget host treats RESULT_CANCELED from a configuration activity as an abandoned
        // setup, so backing out removes a newly added widget. RESULT_OK is set only at the end of
        // updateWidgetLocation.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultValue);

        // These lookups come after the id check, so they run only for a launch that can actually
        // save something.
        locationInput = findViewById(R.id.searchInput);
        resultList = findViewById(R.id.resultsList);
        searchButton = findViewById(R.id.saveButton);
        clearButton = findViewById(R.id.clearButton);
        loadingIndicator = findViewById(R.id.progressBar);
        resultCard = findViewById(R.id.card);

        // 1. إنشاء عميل الموقع
        autocompleteClient = LocationServices.getFusedLocationProviderClient(this);

        // 2. قراءة القيمة المحفوظة
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An empty default leaves the field blank, so pressing the button without typing goes to
        // the device-position branch.
        String savedLocation = prefs.getString(KEY_LOCATION + widgetId, "");
        // The text watcher is attached only after this line, so pre-filling does not run its
        // empty-text handling.
        locationInput.setText(savedLocation);

        // 3. ربط الأدابتر بالأقتراحات
        suggestionAdapter = new ArrayAdapter<>(this, R.layout.simple_list, suggestions);
        // Rows come straight from the suggestions list, so position N in the list view is
        // suggestions.get(N).
        resultList.setAdapter(suggestionAdapter);

        // 4. متابعة الكتابة في حقل الموقع
        locationInput.addTextChangedListener(new TextWatcher() {
            // The TextWatcher interface requires this method. Only onTextChanged does any work.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the empty case is handled. Whitespace-only input trims to "" as well, which
                // drops the suggestions and hides the card. Non-empty text changes nothing here.
                String query = s.toString().trim();
                if (query.isEmpty()) {
                    suggestions.clear();
                    suggestionAdapter.notifyDataSetChanged();
                    resultCard.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // 5. اختيار مكان من القائمة
        resultList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // position indexes the shared list directly. This stays valid because the adapter
            // shows that same list, in the same order.
            String selectedPlace = suggestions.get(position);
            locationInput.setText(selectedPlace);
            // Puts the cursor after the inserted text; for a 6-character place it lands at index
            // 6.
            locationInput.setSelection(selectedPlace.length());
            // Picking a row only fills the field. Nothing is saved until the search button is
            // pressed.
            resultCard.setVisibility(View.GONE);
        });

        // 6. زر مسح الإدخال
        clearButton.setOnClickListener(v -> {
            // Emptying the field also triggers the watcher's empty-text branch. The stored
            // location is left as it was until the next save.
            locationInput.setText("");
            suggestions.clear();
            suggestionAdapter.notifyDataSetChanged();
            resultCard.setVisibility(View.GONE);
        });

        // 7. زر الموقع الحالي / الحفظ
        searchButton.setOnClickListener(v -> {
            // Any non-empty text is saved exactly as typed, with no check that it names a real
            // place. The location permission is asked for only when the field is empty.
            String enteredLocation = locationInput.getText().toString().trim();
            if (!enteredLocation.isEmpty()) {
                updateWidgetLocation(enteredLocation);
            } else {
                // With the permission already granted, the position is read at once. Otherwise the
                // launcher asks for it, and its callback continues to fetchCurrentLocation only on
                // a grant.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    fetchCurrentLocation();
                } else {
                    permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        });
    }

    /**
     * One preferences file holds two keys per widget: "location" plus the id and "widget_type"
     * plus the id.
     */
    private static final String PREFS_NAME = "WeatherWidgetPrefs";
    /**
     * Joined to the widget id so each widget keeps its own value; id 7 gives "location7".
     */
    private static final String KEY_LOCATION = "location"; // المفتاح الأساسي بدون إندكس

    /**
     * Reads the fused client's cached last position rather than requesting a new fix, and passes
     * it to updateWidgetLocation as a latitude,longitude string. The progress bar is shown first
     * and hidden on each outcome the listeners receive.
     */
    public final void fetchCurrentLocation() {
        loadingIndicator.setVisibility(View.VISIBLE);

        // التحقق من الأذونات أولاً
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission is checked again here because getLastLocation throws
            // SecurityException without it, and this public method is reached from both the button
            // and the launcher callback.
            loadingIndicator.setVisibility(View.GONE);
            return;
        }

        // بناء استدعاء طلب الموقع وإرساله عبر عميل الموقع
        Task<Location> locationTask = autocompleteClient.getLastLocation();

        // مستمع النجاح: حفظ الإحداثيات كموقع للويدجت
        OnSuccessListener<Location> onLocationFound = result -> {
            // The indicator is hidden before the null check, so it disappears even when no
            // position is cached.
            loadingIndicator.setVisibility(View.GONE);
            Location location = (Location) result;
            // getLastLocation yields null when the device has no recent fix. In that case nothing
            // is saved, no message is shown and the activity stays open.
            if (location != null) {
                // Stored as latitude, a comma, then longitude, using Double's default text form;
                // 30.5 and -12.25 become "30.5,-12.25".
                updateWidgetLocation(location.getLatitude() + "," + location.getLongitude());
            }
        };
        // ربط مستمع النجاح بدورة حياة النشاط عبر جزء SupportLifecycleFragmentImpl
        locationTask.addOnSuccessListener(this, onLocationFound);
        // This listener is not tied to the activity, unlike the success listener above, so it is
        // not removed when the activity stops.
        locationTask.addOnFailureListener(error -> {
            loadingIndicator.setVisibility(View.GONE);
            // The exception's message is shown directly in the toast text.
            Toast.makeText(WeatherConfigActivity.this,
                    "Failed to get current location: " + error.getMessage(),
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Saves the location for widgetId, refreshes the widget by widgetType, then one second later
     * broadcasts a generic update, sets RESULT_OK and finishes. It must run on the main thread,
     * because the delayed steps are posted to the main looper and close the activity from there.
     */
    public final void updateWidgetLocation(String location) {
        // حفظ إدخال المستخدم في SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // حفظ الموقع للويدجت بمعرفه
        editor.putString(KEY_LOCATION + widgetId, location);
        // commit writes synchronously on the calling thread, so the value is stored before the
        // refresh calls and broadcasts below run.
        editor.commit();

        // One manager instance serves both the immediate call in each branch and that branch's
        // delayed repeat.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Used only for the final broadcast and for closing the activity. Each branch posts its
        // own delayed refresh on a separate Handler tied to the same main looper.
        Handler handler = new Handler(Looper.getMainLooper());

        Log.d("WeatherConfigActivity", "Updating widget ID: " + widgetId + " of type: " + widgetType + " with location: " + location);

        // تحديث بناءً على نوع الودجت
        switch (widgetType) {
            // Any widgetType without its own case lands here. Besides 1, that includes codes
            // assigned in onCreate such as 2, 3, 7, 8, 9, 24, 25, 26 and 29, as well as any value
            // read back from preferences.
            default: // WeatherWidgetProvider
                // This three-step refresh is shared by each updating branch: call the provider's
                // static method now, send that provider an explicit LOCATION_UPDATED broadcast,
                // then repeat the static call after 1000 ms.
                try {
                    // Options are read now for the first call and read again inside the delayed
                    // call, so a size change in between is picked up.
                    Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                    Log.d("WeatherConfigActivity", "Updating standard weather widget ID: " + widgetId + " with location: " + location);

                    // طريقة 1: استخدام الطريقة المباشرة
                    WeatherWidgetProvider.loadWeather(this, appWidgetManager, widgetId, options);

                    // طريقة 2: إرسال بث للتأكيد
                    Intent updateIntent = new Intent(this, WeatherWidgetProvider.class);
                    // Because the intent names its component class, only that receiver gets this
                    // action.
                    updateIntent.setAction("com.renroza.glass.widgets.LOCATION_UPDATED");
                    // A one-element id array, so a receiver that loops over the ids touches only
                    // this widget.
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    sendBroadcast(updateIntent);
                    Log.d("WeatherConfigActivity", "Broadcast sent to update standard weather widget " + widgetId);

                    // تأخير صغير للتأكد من اكتمال التحديث
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        WeatherWidgetProvider.loadWeather(this, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));  // يتم استدعاء الطريقة مرة أخرى بعد تأخير لضمان تحديث واجهة المستخدم.
                    }, 1000);
                } catch (Exception e) {
                    // The catch covers only the calls made before postDelayed returns. An
                    // exception inside the delayed call happens later on the main looper, outside
                    // this try.
                    Log.e("WeatherConfigActivity", "Error updating WeatherWidgetProvider", e);
                }
                break;

            // Only the R forecast variant has its own branch here. Code 2, the plain forecast
            // provider, goes to the default branch.
            case 19: // Weather3dayForecastProviderR
                // This follows the same refresh, broadcast and delayed-repeat steps as the default
                // branch, using Weather3dayForecastProviderR.updateWidget.
                try {
                    Log.d("WeatherConfigActivity", "Updating forecast widget ID: " + widgetId + " with location: " + location);
                    Bundle forecastOptions = appWidgetManager.getAppWidgetOptions(widgetId);

                    // طريقة 1: استخدام الطريقة المباشرة
                    Weather3dayForecastProviderR.updateWidget(this, appWidgetManager, widgetId, forecastOptions);

                    // طريقة 2: إرسال بث للتأكيد
                    Intent updateIntent = new Intent(this, Weather3dayForecastProviderR.class);
                    updateIntent.setAction("com.renroza.glass.widgets.LOCATION_UPDATED");
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    sendBroadcast(updateIntent);
                    Log.d("WeatherConfigActivity", "Broadcast sent to update forecast widget " + widgetId);

                    // تأخير صغير للتأكد من اكتمال التحديث
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        Weather3dayForecastProviderR.updateWidget(this, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
                    }, 1000);
                } catch (Exception e) {
                    Log.e("WeatherConfigActivity", "Error updating Weather3dayForecastProvider", e);
                }
                break;

            // 17 comes either from the class name "WeatherSimpleProviderR" or from an id match in
            // the search chain. Both routes use fetchAndShowWeather.
            case 17: // WeatherSimpleProviderR
                try {
                    Log.d("WeatherConfigActivity", "Updating forecast widget ID: " + widgetId + " with location: " + location);
                    Bundle forecastOptions = appWidgetManager.getAppWidgetOptions(widgetId);

                    // طريقة 1: استخدام الطريقة المباشرة
                    WeatherSimpleProviderR.fetchAndShowWeather(this, appWidgetManager, widgetId, forecastOptions);

                    // طريقة 2: إرسال بث للتأكيد
                    Intent updateIntent = new Intent(this, WeatherSimpleProviderR.class);
                    updateIntent.setAction("com.renroza.glass.widgets.LOCATION_UPDATED");
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    sendBroadcast(updateIntent);
                    Log.d("WeatherConfigActivity", "Broadcast sent to update forecast widget " + widgetId);

                    // تأخير صغير للتأكد من اكتمال التحديث
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        WeatherSimpleProviderR.fetchAndShowWeather(this, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
                    }, 1000);
                } catch (Exception e) {
                    Log.e("WeatherConfigActivity", "Error updating Weather3dayForecastProvider", e);
                }
                break;

            // 30 comes from LocationAndWeatherWidget. Unlike most branches, it uses the
            // LOCATION_UPDATED action string described in the comment below.
            case 30: // LocationAndWeatherWidget
                try {
                    Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
                    Log.d("WeatherConfigActivity", "Updating location and weather widget ID: " + widgetId + " with location: " + location);

                    // طريقة 1: استخدام الطريقة المباشرة
                    LocationAndWeatherWidget.updateWidget(this, appWidgetManager, widgetId, widgetOptions);

                    // طريقة 2: إرسال بث للتأكيد
                    Intent locationIntent = new Intent(this, LocationAndWeatherWidget.class);
                    // This branch and the LocationAndWeatherWidgetR branch send the action
                    // "com.renroza.nothing.widgetspro.LOCATION_UPDATED". All other branches send
                    // "com.renroza.glass.widgets.LOCATION_UPDATED". Keep each string matched with
                    // what its receiver filters on.
                    locationIntent.setAction("com.renroza.nothing.widgetspro.LOCATION_UPDATED");
                    locationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    sendBroadcast(locationIntent);
                    Log.d("WeatherConfigActivity", "Broadcast sent to update location and weather widget " + widgetId);

                    // تأخير صغير للتأكد من اكتمال التحديث
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        LocationAndWeatherWidget.updateWidget(this, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
                    }, 1000);
                } catch (Exception e) {
                    Log.e("WeatherConfigActivity", "Error updating LocationAndWeatherWidget", e);
                }
                break;

            // The R counterpart (31) mirrors the 30 branch, including its action string, but calls
            // LocationAndWeatherWidgetR.updateWidget.
            case 31: // LocationAndWeatherWidgetR
                try {
                    Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
                    Log.d("WeatherConfigActivity", "Updating location and weather widget ID: " + widgetId + " with location: " + location);

                    // طريقة 1: استخدام الطريقة المباشرة
                    LocationAndWeatherWidgetR.updateWidget(this, appWidgetManager, widgetId, widgetOptions);

                    // طريقة 2: إرسال بث للتأكيد
                    Intent locationIntent = new Intent(this, LocationAndWeatherWidgetR.class);
                    locationIntent.setAction("com.renroza.nothing.widgetspro.LOCATION_UPDATED");
                    locationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    sendBroadcast(locationIntent);
                    Log.d("WeatherConfigActivity", "Broadcast sent to update location and weather widget " + widgetId);

                    // تأخير صغير للتأكد من اكتمال التحديث
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        LocationAndWeatherWidgetR.updateWidget(this, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
                    }, 1000);
                } catch (Exception e) {
                    Log.e("WeatherConfigActivity", "Error updating LocationAndWeatherWidget", e);
                }
                break;

            // Only the R variant of the today widget (32) has a branch. Code 7 goes to the default
            // branch.
            case 32: // TodayWeatherWidgetR
                try {
                    Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
                    Log.d("WeatherConfigActivity", "Updating today widget ID: " + widgetId + " with location: " + location);

                    // طريقة 1: استخدام الطريقة المباشرة
                    TodayWeatherWidgetR.updateWidget(this, appWidgetManager, widgetId, widgetOptions);

                    // طريقة 2: إرسال بث للتأكيد
                    Intent todayIntent = new Intent(this, TodayWeatherWidgetR.class);
                    todayIntent.setAction("com.renroza.glass.widgets.LOCATION_UPDATED");
                    todayIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    sendBroadcast(todayIntent);
                    Log.d("WeatherConfigActivity", "Broadcast sent to update today widget " + widgetId);

                    // تأخير صغير للتأكد من اكتمال التحديث
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        TodayWeatherWidgetR.updateWidget(this, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
                    }, 1000);
                } catch (Exception e) {
                    Log.e("WeatherConfigActivity", "Error updating TodayWeatherWidget", e);
                }
                break;

            // Only the R shape widget (28) has a branch, and it refreshes through
            // fetchWeatherData. Code 8 goes to the default branch.
            case 28: // SimpleWeatherShapeR
                try {
                    Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
                    Log.d("WeatherConfigActivity", "Updating simple weather shape widget ID: " + widgetId + " with location: " + location);

                    // طريقة 1: استخدام الطريقة المباشرة
                    SimpleWeatherShapeR.fetchWeatherData(this, appWidgetManager, widgetId, widgetOptions);

                    // طريقة 2: إرسال بث للتأكيد
                    Intent shapeIntent = new Intent(this, SimpleWeatherShapeR.class);
                    shapeIntent.setAction("com.renroza.glass.widgets.LOCATION_UPDATED");
                    shapeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    sendBroadcast(shapeIntent);
                    Log.d("WeatherConfigActivity", "Broadcast sent to update simple weather shape widget " + widgetId);

                    // تأخير صغير للتأكد من اكتمال التحديث
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        SimpleWeatherShapeR.fetchWeatherData(this, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
                    }, 1000);
                } catch (Exception e) {
                    Log.e("WeatherConfigActivity", "Error updating SimpleWeatherShape", e);
                }
                break;

            // Only the plain wind widget (5) is refreshed here. Code 22, its R counterpart, is in
            // the group below that does nothing.
            case 5: // WindSpeedProvider
                try {
                    Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
                    Log.d("WeatherConfigActivity", "Updating wind speed widget ID: " + widgetId + " with location: " + location);

                    // طريقة 1: استخدام الطريقة المباشرة
                    WindSpeedProvider.refreshWidget(this, appWidgetManager, widgetId, widgetOptions);

                    // طريقة 2: إرسال بث للتأكيد
                    Intent windIntent = new Intent(this, WindSpeedProvider.class);
                    windIntent.setAction("com.renroza.glass.widgets.LOCATION_UPDATED");
                    windIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    sendBroadcast(windIntent);
                    Log.d("WeatherConfigActivity", "Broadcast sent to update wind speed widget " + widgetId);

                    // تأخير صغير للتأكد من اكتمال التحديث
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        WindSpeedProvider.refreshWidget(this, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
                    }, 1000);
                } catch (Exception e) {
                    Log.e("WeatherConfigActivity", "Error updating WindSpeedProvider", e);
                }
                break;

            // Codes 6 and 15 do nothing in this switch, and 15 also covers widgets detected as
            // "Sunset". The location is already saved, and the final generic broadcast still
            // fires.
            case 6: // SunTimesProvider
            case 15: // SunTimesProviderR
                break;

            // Code 33 refreshes through WeatherConditionRoundedR.fetchWeatherData. Code 26, the
            // plain rounded widget, goes to the default branch.
            case 33: // WeatherConditionRoundedR
                try {
                    Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
                    Log.d("WeatherConfigActivity", "Updating sun times widget ID: " + widgetId + " with location: " + location);

                    // طريقة 1: استخدام الطريقة المباشرة
                    WeatherConditionRoundedR.fetchWeatherData(this, appWidgetManager, widgetId, widgetOptions);

                    // طريقة 2: إرسال بث للتأكيد
                    Intent sunIntent = new Intent(this, WeatherConditionRoundedR.class);
                    sunIntent.setAction("com.renroza.glass.widgets.LOCATION_UPDATED");
                    sunIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    sendBroadcast(sunIntent);
                    Log.d("WeatherConfigActivity", "Broadcast sent to update sun times widget " + widgetId);

                    // تأخير صغير للتأكد من اكتمال التحديث
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        WeatherConditionRoundedR.fetchWeatherData(this, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
                    }, 1000);
                } catch (Exception e) {
                    Log.e("WeatherConfigActivity", "Error updating SunTimesProvider2", e);
                }
                break;

            // Code 27 uses WeatherOvalR.loadWeather for both the immediate call and the delayed
            // repeat.
            case 27: // WeatherOvalR
                try {
                    Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
                    Log.d("WeatherConfigActivity", "Updating sun times widget ID: " + widgetId + " with location: " + location);

                    // طريقة 1: استخدام الطريقة المباشرة
                    WeatherOvalR.loadWeather(this, appWidgetManager, widgetId, widgetOptions);

                    // طريقة 2: إرسال بث للتأكيد
                    Intent sunIntent = new Intent(this, WeatherOvalR.class);
                    sunIntent.setAction("com.renroza.glass.widgets.LOCATION_UPDATED");
                    sunIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    sendBroadcast(sunIntent);
                    Log.d("WeatherConfigActivity", "Broadcast sent to update sun times widget " + widgetId);

                    // تأخير صغير للتأكد من اكتمال التحديث
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        WeatherOvalR.loadWeather(this, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
                    }, 1000);
                } catch (Exception e) {
                    Log.e("WeatherConfigActivity", "Error updating SunTimesProvider2", e);
                }
                break;

            // These kinds get neither a direct call nor a LOCATION_UPDATED broadcast. They see
            // only the saved value and the generic update sent at the end.
            case 14: // Sunrise
            case 13: // VisibilityWidgetR
            case 12: // VisibilityWidget
            case 4: // FlowerWeatherProvider
            case 18: // FlowerWeatherProviderR
            case 10: // MoonPhaseIconWidget
            case 11: // MoonPhaseWithName
            case 20: // MoonPhaseWithNameR
            case 22: // WindSpeedProviderR
            case 23: // WeatherLargeR
                // لا يوجد تحديث مباشر لهذه الأنواع؛ يكفي حفظ الموقع بالأعلى
                break;

            // Only the R humidity widget (21) has a branch. Code 9 goes to the default branch.
            case 21: // HumidityWidgetR
                try {
                    Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
                    Log.d("WeatherConfigActivity", "Updating humidity widget ID: " + widgetId + " with location: " + location);

                    // طريقة 1: استخدام الطريقة المباشرة
                    HumidityWidgetR.fetchAndUpdateWidget(this, appWidgetManager, widgetId, widgetOptions);

                    // طريقة 2: إرسال بث للتأكيد
                    Intent humidityIntent = new Intent(this, HumidityWidgetR.class);
                    humidityIntent.setAction("com.renroza.glass.widgets.LOCATION_UPDATED");
                    humidityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    sendBroadcast(humidityIntent);
                    Log.d("WeatherConfigActivity", "Broadcast sent to update humidity widget " + widgetId);

                    // تأخير صغير للتأكد من اكتمال التحديث
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        HumidityWidgetR.fetchAndUpdateWidget(this, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
                    }, 1000);
                } catch (Exception e) {
                    Log.e("WeatherConfigActivity", "Error updating HumidityWidget", e);
                }
                break;

            // Code 16 refreshes through WeatherWidgetProviderR.fetchWeatherForWidget, the R
            // counterpart of what the default branch does for code 1.
            case 16: // WeatherWidgetProviderR
                try {
                    Log.d("WeatherConfigActivity", "Updating forecast widget ID: " + widgetId + " with location: " + location);
                    Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);

                    // طريقة 1: استخدام الطريقة المباشرة
                    WeatherWidgetProviderR.fetchWeatherForWidget(this, appWidgetManager, widgetId, widgetOptions);

                    // طريقة 2: إرسال بث للتأكيد
                    Intent updateIntent = new Intent(this, WeatherWidgetProviderR.class);
                    updateIntent.setAction("com.renroza.glass.widgets.LOCATION_UPDATED");
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    sendBroadcast(updateIntent);
                    Log.d("WeatherConfigActivity", "Broadcast sent to update forecast widget " + widgetId);

                    // تأخير صغير للتأكد من اكتمال التحديث
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        WeatherWidgetProviderR.fetchWeatherForWidget(this, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
                    }, 1000);
                } catch (Exception e) {
                    Log.e("WeatherConfigActivity", "Error updating Weather3dayForecastProvider", e);
                }
                break;
        }

        // إنهاء النشاط وإضافة Refresh إضافي للتأكيد
        handler.postDelayed(() -> {
            // محاولة أخيرة لإرسال بث عام
            Intent finalUpdateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // This posted task waits one second, like each branch's delayed refresh. That refresh
            // was posted first with the same delay, so it runs before this task. The intent names
            // no component, so it reaches only receivers that match ACTION_APPWIDGET_UPDATE by
            // action.
            finalUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
            sendBroadcast(finalUpdateIntent);
            Log.d("WeatherConfigActivity", "Final broadcast sent to update widget " + widgetId);

            // A new result intent carries the id again, replacing the RESULT_CANCELED set in
            // onCreate.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            // The activity stays open during that second, so pressing the button again queues
            // another save and another delayed finish.
            finish();
        }, 1000);
    }
}
