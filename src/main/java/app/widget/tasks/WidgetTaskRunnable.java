package app.widget.tasks;

import app.adapters.ListenerAdapter;
import app.network.QueryTextListener;
import app.network.TaggedHandler;
import text.TextFormatter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.widget.SearchView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3R;
import com.renroza.glass.widgets.activities.ContactSelectionActivity4;
import com.renroza.glass.widgets.activities.ContactListAdapter;
import com.renroza.glass.widgets.componants.game.TruthAndDareWidget;

import java.util.ArrayList;

import utils.WidgetUtils;

// Runs one of several small deferred tasks, selected by kind.
public final class WidgetTaskRunnable implements Runnable {
    /**
     * Selects the branch in run(); only 0, 24, 25 and 26 do work, and any other value leaves run()
     * without effect.
     */
    public final int kind;
    /**
     * The contact-selection activity for kinds 24 to 26; kind 0 never reads it.
     */
    public final Object target;
    /**
     * A Context for kind 0, or the contact ArrayList for kinds 24 to 26.
     */
    public final Object payload;

    public WidgetTaskRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Each kind casts target and payload to its own types, so a pair built for another kind throws
     * ClassCastException here.
     */
    @Override
    public final void run() {
        switch (this.kind) {

            case 0: {
                // Kind 0 takes its Context from payload, not target, so a caller must pass the
                // Context in the third constructor argument.
                final Context context = (Context) this.payload;
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                int[] ids = WidgetUtils.getWidgetIds(mgr, context, TruthAndDareWidget.class);
                // An empty id array means nothing is updated. The resting views are applied over
                // each widget's current ones, so its size and overlay stay.
                for (int wid : ids) {
                    RemoteViews initial = TruthAndDareWidget.buildRemoteViews(context);
                    // These steps reset the widget to its resting look: the placeholder is shown,
                    // the arrow is hidden, and the bottle is shown with the white image before the
                    // colour step is applied.
                    initial.setViewVisibility(R.id.placeholder_text, View.VISIBLE);
                    initial.setViewVisibility(R.id.bottle_arrow, View.GONE);
                    initial.setViewVisibility(R.id.bottle, View.VISIBLE);
                    initial.setImageViewResource(R.id.bottle, R.drawable.bottle_white_2);
                    TruthAndDareWidget.applyBottleColor(context, initial);
                    // The angle comes from a static field on the widget class, so every widget is
                    // redrawn at that one shared angle.
                    initial.setFloat(R.id.bottle, "setRotation", TruthAndDareWidget.rotation);
                    // Tapping the container broadcasts the SPIN action to the widget class. With
                    // request code 0 and FLAG_UPDATE_CURRENT, all widgets share one PendingIntent
                    // whose extras are replaced on each call.
                    initial.setOnClickPendingIntent(R.id.widgetContainer, PendingIntent.getBroadcast(
                        context, 0,
                        TextFormatter.createActionIntent(context, TruthAndDareWidget.class,
                            "com.renroza.glass.widgetspro.componants.game.SPIN"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                    mgr.partiallyUpdateAppWidget(wid, initial);
                }
                return;
            }

            case 24: {
                ContactSelectionActivity3 activity = (ContactSelectionActivity3) this.target;

                // A finishing activity is skipped, so no adapter or listener is attached to a
                // closing screen.
                if (!activity.isFinishing()) {
                    // The adapter is stored on the activity field and also given to the
                    // RecyclerView, and the search listener is set only after both steps.
                    activity.adapter = new ContactListAdapter(activity, (ArrayList) this.payload);
                    activity.recyclerView.setAdapter(activity.adapter);
                    SearchView searchView = (SearchView) activity.findViewById(R.id.search_view);
                    // Each activity variant gets a different listener class and kind code, as
                    // shown here and in kinds 25 and 26.
                    searchView.setOnQueryTextListener(new TaggedHandler(27, activity));
                }
                return;
            }

            case 25: {
                ContactSelectionActivity3R activity = (ContactSelectionActivity3R) this.target;

                if (!activity.isFinishing()) {
                    // Same steps as kind 24, for ContactSelectionActivity3R with a
                    // ListenerAdapter.
                    activity. adapter = new ContactListAdapter(activity, (ArrayList) this.payload );
                    activity.recyclerView. setAdapter( activity.adapter );
                    SearchView searchView = (SearchView) activity.findViewById( R.id.search_view );
                    searchView.setOnQueryTextListener(new ListenerAdapter(24, activity));
                }
                return;
            }

            case 26: {
                ContactSelectionActivity4 activity = (ContactSelectionActivity4) this.target;

                if (!activity.isFinishing()) {
                    // Same steps as kind 24, for ContactSelectionActivity4 with a
                    // QueryTextListener.
                    activity. adapter = new ContactListAdapter(activity, (ArrayList) this.payload );
                    activity.recyclerView. setAdapter( activity.adapter );
                    SearchView searchView = (SearchView) activity.findViewById( R.id.search_view );
                    searchView.setOnQueryTextListener(new QueryTextListener(23, activity));
                }
                return;
            }

        }
    }
}
