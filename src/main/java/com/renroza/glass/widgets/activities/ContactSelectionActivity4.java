package com.renroza.glass.widgets.activities;

import android.app.Activity;

/**
 * Named by its widget's tap; empty until the setting-up screens issue makes it real.
 */
public class ContactSelectionActivity4 extends Activity {
}
