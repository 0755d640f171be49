/*
 * Shows the widgets of one catalogue category in a two-column grid. The catalogue comes from a
 * WidgetPickerFragment that is built only to load it and is never shown. The adapter gets this
 * activity as its context and the screen width for sizing the cards. It pins from card taps, and
 * finishes a pin here once the permission request 1001 is answered.
 */
package com.renroza.glass.widgets.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.wallpapers.WidgetPickerFragment;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.adapter.WidgetPickerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalogue category's widgets (extra "category"), two cells a row as the cards are sized; a tap
 * pins a widget. It answers the runtime permission that a card requests (1001).
 */
public class WidgetListActivity extends AppCompatActivity {
    public WidgetPickerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_list);
        String category = getIntent().getStringExtra("category");
        ((TextView) findViewById(R.id.titleTextView)).setText(category);
        WidgetPickerFragment catalog = new WidgetPickerFragment();
        catalog.loadWidgetCatalog();
        // A category that is missing from the catalogue gives null. That case becomes an empty
        // list below, so the grid just shows nothing.
        List items = catalog.widgetsByCategory.get(category);
        adapter = new WidgetPickerAdapter();
        adapter.context = this;
        adapter.items = items != null ? items : new ArrayList();
        // The full screen width in pixels is what the adapter sizes its cards against.
        adapter.availableWidth = getResources().getDisplayMetrics().widthPixels;
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 1001 is answered here; other request codes are ignored.
        if (requestCode != 1001) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Retries the pin with no permission left to check, for the adapter's widgetClass.
            adapter.requestPermissionAndPin(null, adapter.widgetClass);
        } else {
            // An empty result, as when the request is interrupted, counts as a refusal too.
            Toast.makeText(this, "Permission required for this widget", Toast.LENGTH_SHORT).show();
        }
    }
}
