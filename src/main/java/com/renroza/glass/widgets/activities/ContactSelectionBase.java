package com.renroza.glass.widgets.activities;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.glass.widgets.R;

/**
 * What the contact-choosing screens share: opened by a contact widget with EXTRA_APPWIDGET_ID, they
 * list the phone's contacts (READ_CONTACTS is asked for first) under a search field. The loader of
 * each screen reads them off the main thread and sets up the list; a pick goes through
 * WidgetClickListener.
 */
public abstract class ContactSelectionBase extends AppCompatActivity {
    public int appWidgetId;
    public ContactListAdapter adapter;
    public RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_selection);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        recyclerView = findViewById(R.id.contact_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            new Thread(loader()).start();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without the contacts there is nothing to choose from.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new Thread(loader()).start();
        } else {
            finish();
        }
    }

    /** The screen's loader: its TaskRunner case. */
    protected abstract Runnable loader();
}
