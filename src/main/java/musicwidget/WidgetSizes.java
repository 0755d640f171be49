/*
 * Works out the sizing values for a home-screen widget from its options bundle, which carries the
 * widget's minimum width and height, and from two thresholds kept in the default shared
 * preferences. The constructor picks a branch by layoutType. Layout 1 uses one set of ratios,
 * while layout 2 and every other value share a second set. Each branch first chooses a base size,
 * minSize, and scales the public fields from it. A null bundle gives fixed defaults instead.
 */
package musicwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import android.util.Log;

public final class WidgetSizes {
    /**
     * All five fields are set only in the constructor, and the last assignment in each branch
     * wins.
     */
    public int minSize, widthStep, heightStep;
    public int width, height;

    public WidgetSizes(Bundle bundle, Context context, int layoutType) {
        // Case order does not matter to the switch: case 1 is still matched even though it comes
        // after default.
        switch (layoutType) {
            case 2:
                if (bundle != null) {
                    int minWidth =
                            bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                    int minHeight =
                            bundle.getInt(
                                    AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                    SharedPreferences sharedPref =
                            PreferenceManager.getDefaultSharedPreferences(context);
                    // The preference defaults are 145 for the height threshold and 200 for the
                    // width cap.
                    int minHeightThreshold =
                            sharedPref.getInt("widget_min_height_threshold", 145);
                    int maxWidthForScaling =
                            sharedPref.getInt("widget_max_width_for_scaling", 200);

                    // A short widget is sized by its width, capped by the preference. For example,
                    // minWidth 250 and minHeight 110 (below 145) give minSize = min(250, 200) =
                    // 200. With minWidth 180 and minHeight 160, the else branch gives 160.
                    if (minHeight < minHeightThreshold) {
                        minSize = Math.min(minWidth, maxWidthForScaling);
                    } else {
                        minSize = Math.min(minWidth, minHeight);
                    }
                    // The int cast truncates. With minSize 200, widthStep = (int) 59.6 = 59,
                    // heightStep = (int) 15.9 = 15, and width = (int) 14.6 = 14.
                    widthStep = (int) (minSize * 0.298F);
                    heightStep = (int) (minSize * 0.0795F);
                    width = (int) (minSize * 0.073F);
                    height = minSize;
                } else {
                    // These fixed values apply only when no options bundle is supplied.
                    minSize = 168;
                    widthStep = 57;
                    heightStep = 12;
                    width = 12;
                    height = 5;
                }
                break;
            // This branch is the same as case 2, so any layoutType other than 1 is sized the same
            // way as layout 2.
            default: // Fallback
                if (bundle != null) {
                    int minWidth =
                            bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                    int minHeight =
                            bundle.getInt(
                                    AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                    SharedPreferences sharedPref =
                            PreferenceManager.getDefaultSharedPreferences(context);
                    int minHeightThreshold =
                            sharedPref.getInt("widget_min_height_threshold", 145);
                    int maxWidthForScaling =
                            sharedPref.getInt("widget_max_width_for_scaling", 200);
                    if (minHeight < minHeightThreshold) {
                        minSize = Math.min(minWidth, maxWidthForScaling);
                    } else {
                        minSize = Math.min(minWidth, minHeight);
                    }
                    widthStep = (int) (minSize * 0.298F);
                    heightStep = (int) (minSize * 0.0795F);
                    width = (int) (minSize * 0.073F);
                    height = minSize;
                } else {
                    minSize = 168;
                    widthStep = 57;
                    heightStep = 12;
                    width = 12;
                    height = 5;
                }
                break;
            // Unlike the other branches, this one reads preferences before the null check, so
            // context must be non-null here even when bundle is null.
            case 1:
                // Get configurable thresholds from SharedPreferences
                SharedPreferences sharedPrefLarge =
                        PreferenceManager.getDefaultSharedPreferences(context);
                int minHeightThresholdLarge =
                        sharedPrefLarge.getInt("widget_min_height_threshold", 145);
                int maxWidthForScalingLarge =
                        sharedPrefLarge.getInt("widget_max_width_for_scaling", 200);

                if (bundle != null) {
                    // Get minimum width and height from the widget's options
                    int minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                    int minHeight =
                            bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                    // Pick the base size, guarding against a too-small height
                    if (minHeight < minHeightThresholdLarge) {
                        // If height is below threshold, use (potentially capped) width for size
                        // calculations
                        minSize = Math.min(minWidth, maxWidthForScalingLarge);
                        Log.d("MusicSmallNewTest", "Height too small - using capped width for scaling: " + minSize);
                    } else {
                        // With adequate height, use the smaller dimension for proper proportions
                        minSize = Math.min(minWidth, minHeight);
                        Log.d("MusicSmallNewTest", "Using standard smaller dimension: " + minSize);
                    }

                    // Calculate widget size values based on the determined minSize
                    widthStep = (int) (minSize * 0.09F);
                    heightStep = (int) (minSize * 0.07F);
                    width = (int) (minSize * 0.105F);

                    float density = context.getResources().getDisplayMetrics().density;
                    float densityAgain = context.getResources().getDisplayMetrics().density;
                    height = minSize;
                } else {
                    // Default values when widget size info is not available
                    minSize = 168;
                    widthStep = 12;
                    heightStep = 12;
                    width = 24;
                    height = 168;
                }
                break;
        }
    }
}
