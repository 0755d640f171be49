package app.base;

import androidx.appcompat.app.AppCompatActivity;

/** The app's AppCompat base screen (imported as base.BaseActivity and app.base.BaseActivity). */
public class BaseActivity extends AppCompatActivity {
}
