package com.renroza.glass.widgets.activities;

import app.tasks.TaskRunner;

/** Chooses the contact of a ContactWidgetProvider3 (stored by WidgetClickListener). */
public class ContactSelectionActivity3 extends ContactSelectionBase {
    @Override
    protected Runnable loader() {
        return new TaskRunner(18, this);
    }
}
