package com.renroza.glass.widgets.activities;

import android.app.Activity;

/**
 * Stand-in until the app-screens cluster compiles: the widgets name this screen, whose real class
 * (src/main/java, on the pom's excludes list) needs the cluster. Delete stubs/cluster with it.
 */
public class ContactSelectionActivity2R extends Activity {
}
