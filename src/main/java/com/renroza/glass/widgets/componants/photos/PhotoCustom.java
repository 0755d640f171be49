package com.renroza.glass.widgets.componants.photos;

import android.appwidget.AppWidgetProvider;

/**
 * A photo widget not in this code, named only as a target by the widget lists (declared nowhere).
 */
public class PhotoCustom extends AppWidgetProvider {
}
