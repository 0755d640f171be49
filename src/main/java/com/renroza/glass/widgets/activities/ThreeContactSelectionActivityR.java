package com.renroza.glass.widgets.activities;

import android.os.Bundle;

import app.tasks.TaskRunner;

/** Chooses the contact of one slot ("slot", 1 to 3) of a ThreeContactWidgetR. */
public class ThreeContactSelectionActivityR extends ContactSelectionBase {
    public int slot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        slot = getIntent().getIntExtra("slot", 1);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Runnable loader() {
        return new TaskRunner(25, this);
    }
}
