package com.renroza.glass.widgets.activities;

import app.tasks.TaskRunner;

/** Chooses the contact of a ContactWidgetProvider3R (stored by WidgetClickListener). */
public class ContactSelectionActivity3R extends ContactSelectionBase {
    @Override
    protected Runnable loader() {
        return new TaskRunner(19, this);
    }
}
