package com.renroza.glass.widgets.activities;

import app.tasks.TaskRunner;

/** Chooses the contact of a ContactWidgetProvider4 (stored by WidgetClickListener). */
public class ContactSelectionActivity4 extends ContactSelectionBase {
    @Override
    protected Runnable loader() {
        return new TaskRunner(20, this);
    }
}
