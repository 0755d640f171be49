/*
 * Chooses the activity a widget tap opens for a calculator and attaches it to RemoteViews as a
 * PendingIntent. The "selected_calc_app" preference holds "auto", "category_calculator" or a
 * package name. getCalculatorIntent and setupCalcIntent apply the same selection, while
 * setupSimpleCalcIntent always auto-detects. Auto-detection tries a fixed package list, then the
 * calculator category, then launcher apps whose package name contains "calc", and finally returns
 * an unchecked category intent. When a chosen intent is null or resolves to nothing, the callers
 * that read the preference switch to a CATEGORY_APP_CALCULATOR intent without checking that it
 * resolves.
 */
package com.renroza.glass.widgets.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.List;

public class CalcIntentHelper {
    private static final String PREF_SELECTED_CALC_APP = "selected_calc_app";

    /**
     * The first stage that matches wins, and list order sets priority: a device with two listed
     * calculators opens the earlier one. Only the final return can yield an intent that no
     * activity handles.
     */
    private static Intent getAutoDetectedCalcIntent(Context context) {
        String[] calcPackages = {
                "com.google.android.calculator",
                "com.sec.android.app.popupcalculator",
                "com.miui.calculator",
                "com.android.calculator2",
                "com.oneplus.calculator",
                "com.huawei.calculator",
                "com.coloros.calculator",
                "com.oppo.calculator",
                "com.vivo.calculator",
                "com.htc.android.calculator",
                "com.lge.calculator",
                "com.sonyericsson.calculator",
                "com.motorola.calculator",
                "ru.zdevs.zarchiver.calculator",
                "com.android.calculator"
        };

        // One Intent is reused and setPackage overwrites its package on each pass, so the returned
        // intent names the first package that resolves. With no category set, any ACTION_MAIN
        // activity in that package counts as a match.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String packageName : calcPackages) {
            intent.setPackage(packageName);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                return intent;
            }
        }

        // Try generic calculator intent
        Intent calculatorIntent = new Intent();
        calculatorIntent.setAction(Intent.ACTION_MAIN);
        calculatorIntent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
        // NEW_TASK is added here, but not in the launcher-scan intent or the final fallback.
        calculatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (calculatorIntent.resolveActivity(context.getPackageManager()) != null) {
            return calculatorIntent;
        }

        // Search through launcher apps
        final PackageManager pm = context.getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        try {
            // Any exception thrown during the scan is swallowed, which ends the scan and falls
            // through to the final return.
            List<ResolveInfo> launchables = pm.queryIntentActivities(mainIntent, 0);
            for (ResolveInfo ri : launchables) {
                // Matches on the lowercased package name, not the app label; for example
                // "org.tools.CalcPro" becomes "org.tools.calcpro" and matches "calc".
                String pkgName = ri.activityInfo.packageName.toLowerCase();
                if (pkgName.contains("calculator") || pkgName.contains("calc")) {
                    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                    launchIntent.setPackage(ri.activityInfo.packageName);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    if (launchIntent.resolveActivity(pm) != null) {
                        return launchIntent;
                    }
                }
            }
        } catch (Exception e) {
            // Continue to default fallback
        }

        // Returned without a resolveActivity check, so it may match no activity.
        // getCalculatorIntent and setupCalcIntent recheck it; setupSimpleCalcIntent does not.
        return new Intent()
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_APP_CALCULATOR);
    }

    /**
     * Returns an intent to launch directly rather than a PendingIntent. Its selection logic is
     * duplicated in setupCalcIntent, so the two must be kept the same.
     */
    public static Intent getCalculatorIntent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference counts as "auto".
        String selectedApp = prefs.getString(PREF_SELECTED_CALC_APP, "auto");

        Intent intent;
        switch (selectedApp) {
            case "auto":
                intent = getAutoDetectedCalcIntent(context);
                break;

            case "category_calculator":
                intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;

            default:
                // Specific app selected
                boolean isInstalled = isPackageInstalled(context, selectedApp);
                if (isInstalled) {
                    // Get the launch intent for the specific package
                    intent = context.getPackageManager().getLaunchIntentForPackage(selectedApp);
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // entry; the hand-built replacement is still checked below.
                    if (intent == null) {
                        // If getLaunchIntentForPackage fails, create a basic launcher intent
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.setPackage(selectedApp);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    }
                } else {
                    // Fallback to auto-detection if selected app is not available
                    intent = getAutoDetectedCalcIntent(context);
                }
                break;
        }

        // The replacement is not checked itself, so on a device with no calculator-category app
        // the result resolves to nothing.
        if (intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Uses the same preference handling as getCalculatorIntent, then wraps the result for the
     * widget view.
     */
    public static void setupCalcIntent(Context context, RemoteViews views, int viewId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedApp = prefs.getString(PREF_SELECTED_CALC_APP, "auto");

        Intent intent;
        switch (selectedApp) {
            case "auto":
                intent = getAutoDetectedCalcIntent(context);
                break;

            case "category_calculator":
                intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;

            default:
                // Specific app selected
                boolean isInstalled = isPackageInstalled(context, selectedApp);
                if (isInstalled) {
                    // Get the launch intent for the specific package
                    intent = context.getPackageManager().getLaunchIntentForPackage(selectedApp);
                    if (intent == null) {
                        // If getLaunchIntentForPackage fails, create a basic launcher intent
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.setPackage(selectedApp);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    }
                } else {
                    // Fallback to auto-detection if selected app is not available
                    intent = getAutoDetectedCalcIntent(context);
                }
                break;
        }

        if (intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Request code 0 is shared by all calls. PendingIntents match on intent equality, which
        // ignores extras, so FLAG_UPDATE_CURRENT reuses an existing one for an equal intent.
        // Android 12 and later require a mutability flag, and FLAG_IMMUTABLE keeps the receiver
        // from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(viewId, pendingIntent);
    }


    public static void setupSimpleCalcIntent(Context context, RemoteViews views, int viewId) {
        // Skips the preference and the final resolve check, so an unresolved category intent from
        // the last auto-detection stage is attached as is.
        Intent intent = getAutoDetectedCalcIntent(context);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(viewId, pendingIntent);
    }
}
