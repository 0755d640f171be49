/*
 * Implements several single-method callback interfaces, and each method uses kind to decide what
 * first and second hold. attachCompleter submits a kind-3 DeferredAction that completes a future
 * unless it has been cancelled. apply loads a batch of stored events across priorities and
 * attaches their metadata rows. execute either deletes uploaded events or records dropped counts.
 * create builds a library version entry or traces a component factory call. The remaining
 * callbacks finish an intent, clear a pending request, cancel an operation, or check a weather
 * location lookup and act on the result.
 */
package app.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.renroza.glass.widgets.activities.VersionExtractor;
import com.renroza.glass.widgets.activities.WeatherConfigActivity;
import com.renroza.glass.widgets.activities.WeatherSettingsActivity;
import com.renroza.glass.widgets.helper.WidgetUpdater;
import com.google.firebase.FirebaseCommonRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

// Shared callback implementation; the work it does is selected by {@code kind}.
public final class TaskDispatcher implements taskapi.OnCompleteListener, taskapi.Continuation,
        callbacks.ResponseListener, synchronization.CriticalSection, components.ComponentFactory,
        eventstore.DatabaseFunction, futures.Resolver, cancellation.OnCancelListener {
    /**
     * Selects the branch inside create, execute and onResponse. The other callbacks ignore it.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * General constructor: the caller must pass first and second with the runtime types that the
     * called interface method casts them to.
     */
    public TaskDispatcher(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Kind-8 constructor for the future-resolver role: first is the executor, second the producer.
     */
    public TaskDispatcher(Executor executor, lambdas.Function0 producer) {
        this.kind = 8;
        this.first = executor;
        this.second = (lambdaimpl.Lambda) producer;
    }

    @Override
    public Object attachCompleter(futures.Completer completer) {
        // The flag is shared by two parties: the CancelFlagRunnable sets it when the completer's
        // future is cancelled, and the DeferredAction checks it before invoking the producer.
        // Cancelling before the executor runs the task therefore skips the producer.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        workcore.CancelFlagRunnable cancelListener = new workcore.CancelFlagRunnable(cancelled, 1);
        workcore.DirectExecutor directExecutor = workcore.DirectExecutor.INSTANCE;
        futures.CancellationFuture cancellationFuture = completer.cancellationFuture;
        // With no cancellation future, no listener is registered and the flag stays false.
        if (cancellationFuture != null) {
            cancellationFuture.addListener(cancelListener, directExecutor);
        }
        DeferredAction action = new DeferredAction(cancelled, completer,
                (lambdas.Function0) (lambdaimpl.Lambda) this.second);
        ((Executor) this.first).execute(action);
        // The return value is a fixed marker and not the result. The result reaches the caller
        // only through the completer.
        return units.Unit.INSTANCE;
    }

    @Override
    public final Object apply(Object obj) {
        SQLiteDatabase database = (SQLiteDatabase) obj;
        eventstore.EventStore eventStore = (eventstore.EventStore) this.first;
        eventstore.StoreConfig config = eventStore.config;
        transport.TransportContext transportContext = (transport.TransportContext) this.second;
        // The first load takes events for the requested context, up to the configured batch size.
        ArrayList events = eventStore.loadEvents(database, transportContext, config.loadBatchSize);
        // Fill the remaining batch with events of the other priorities.
        for (priorities.Priority priority : priorities.Priority.values()) {
            if (priority != transportContext.priority) {
                int size = events.size();
                eventstore.StoreConfig currentConfig = eventStore.config;
                // For example, with a batch size of 10 and 7 events loaded so far, 3 more are
                // loaded for the next priority. Once the batch is full, the loop stops.
                int remaining = currentConfig.loadBatchSize - size;
                if (remaining <= 0) {
                    break;
                }
                // The other-priority context keeps the backend name and extras and changes only
                // the priority.
                builders.ContextBuilder builder = transport.TransportContext.builder();
                builder.setBackendName(transportContext.backendName);
                if (priority == null) {
                    throw new NullPointerException("Null priority");
                }
                builder.priority = priority;
                builder.extras = transportContext.extras;
                events.addAll(eventStore.loadEvents(database, builder.build(), remaining));
            }
        }
        HashMap map = new HashMap();
        // Builds a clause such as "event_id IN (4,9,12)" from the ids of every loaded event, with
        // commas between ids and none after the last one.
        StringBuilder sb = new StringBuilder("event_id IN (");
        for (int index = 0; index < events.size(); index++) {
            sb.append(((eventstore.PersistedEvent) events.get(index)).id);
            if (index < events.size() - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
        Cursor query = database.query("event_metadata", new String[]{"event_id", "name", "value"}, sb.toString(), null, null, null, null);
        try {
            while (query.moveToNext()) {
                long eventId = query.getLong(0);
                // Metadata rows are grouped by event id into one set per event.
                Set metadataSet = (Set) map.get(eventId);
                if (metadataSet == null) {
                    metadataSet = new HashSet();
                    map.put(eventId, metadataSet);
                }
                metadataSet.add(new eventstore.Metadata(query.getString(1), query.getString(2)));
            }
        } finally {
            query.close();
        }
        ListIterator listIterator = events.listIterator();
        while (listIterator.hasNext()) {
            eventstore.PersistedEvent persisted = (eventstore.PersistedEvent) listIterator.next();
            // Only events that have metadata rows are rebuilt. Each one is replaced in place with
            // a copy whose builder received every name/value pair, so the batch keeps its order.
            if (map.containsKey(persisted.id)) {
                EventBuilder eventBuilder = persisted.event.toBuilder();
                Set set = (Set) map.get(persisted.id);
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    eventstore.Metadata metadata = (eventstore.Metadata) it.next();
                    eventBuilder.addMetadata(metadata.name, metadata.value);
                }
                listIterator.set(new eventstore.PersistedEvent(persisted.id, persisted.context, eventBuilder.build()));
            }
        }
        return events;
    }

    @Override
    public final Object then(taskapi.Task task) {
        RequestDeduplicator deduplicator = (RequestDeduplicator) this.first;
        String key = (String) this.second;
        // Removes the finished key under the deduplicator's own monitor, so a later request for
        // the same key starts afresh. The task is returned unchanged and passes its result along.
        synchronized (deduplicator) {
            ((collections.SimpleArrayMap) deduplicator.pending).remove(key);
        }
        return task;
    }

    @Override
    public final Object create(ComponentContainer container) {
        switch (this.kind) {
            case 5:
                Context context = (Context) container.get(Context.class);
                VersionExtractor extractor = (VersionExtractor) this.second;
                String value = "";
                // The extractor's kind selects the value reported: 26 the target SDK, 27 the
                // minimum SDK, 28 the device form factor, and any other kind a value derived from
                // the installer package name. Missing information leaves the empty string.
                switch (extractor.kind) {
                    case 26:
                        ApplicationInfo applicationInfo = context.getApplicationInfo();
                        if (applicationInfo != null) {
                            value = String.valueOf(applicationInfo.targetSdkVersion);
                        }
                        break;
                    case 27:
                        ApplicationInfo applicationInfo2 = context.getApplicationInfo();
                        if (applicationInfo2 != null) {
                            value = String.valueOf(applicationInfo2.minSdkVersion);
                        }
                        break;
                    case 28:
                        // Form factors are tested in order, so the first matching feature wins. A
                        // device with none of them reports an empty string.
                        if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                            value = "tv";
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                            value = "watch";
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                            value = "auto";
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                            value = "embedded";
                        }
                        break;
                    default:
                        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                        if (installerPackageName != null) {
                            value = FirebaseCommonRegistrar.a(installerPackageName);
                        }
                        break;
                }
                return new versions.LibraryVersion((String) this.first, value);
            default:
                String sectionName = (String) this.first;
                components.Component component = (components.Component) this.second;
                try {
                    // The factory call runs inside a trace section named after the first operand.
                    // The finally block closes the section even when create throws.
                    Trace.beginSection(sectionName);
                    return component.factory.create(container);
                } finally {
                    Trace.endSection();
                }
        }
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 3:
                eventstore.EventStore eventStore = (eventstore.EventStore) ((scheduling.EventUploader) this.first).guard;
                Iterable iterable = (Iterable) this.second;
                // The delete runs only when at least one id is present, so no statement is built
                // from an empty id list.
                if (iterable.iterator().hasNext()) {
                    eventStore.getDatabase().compileStatement("DELETE FROM events WHERE _id in " + eventstore.EventStore.toInClause(iterable)).execute();
                }
                return null;
            default:
                scheduling.EventUploader uploader = (scheduling.EventUploader) this.first;
                HashMap hashMap = (HashMap) this.second;
                // Each map entry records a count of dropped events under its key, all with the
                // invalid-payload reason.
                for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                    eventstore.EventStore store = (eventstore.EventStore) uploader.store;
                    store.recordDropped(((Integer) entry.getValue()).intValue(), drops.DropReason.INVALID_PAYLOD, (String) entry.getKey());
                }
                return null;
        }
    }

    @Override
    public final void onComplete(taskapi.Task task) {
        ((IntentHandler) this.first).finish((Intent) this.second);
    }

    @Override
    public final void onCancel() {
        ((operations.CancellableOperation) this.first).cancel();
        ((androidx.fragment.app.h_2) this.second).run();
    }

    @Override
    public final void onResponse(Object obj) {
        Object target = this.first;
        Object locationKey = this.second;
        int currentKind = this.kind;
        String location = (String) locationKey;
        String response = (String) obj;
        switch (currentKind) {
            case 9:
                int ignoredConfigId = WeatherConfigActivity.noWidgetId;
                WeatherConfigActivity activityRef = (WeatherConfigActivity) target;
                try {
                    // A non-empty JSON array means the location lookup returned matches, so the
                    // widget's location is updated. An empty array or unparsable text hides the
                    // loading indicator and shows an error toast.
                    if (new JSONArray(response).length() > 0) {
                        activityRef.updateWidgetLocation(location);
                    } else {
                        activityRef.loadingIndicator.setVisibility(View.GONE);
                        Toast.makeText(activityRef, "Invalid location. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("WeatherConfigActivity", "JSON parsing error", e);
                    activityRef.loadingIndicator.setVisibility(View.GONE);
                    Toast.makeText(activityRef, "Error verifying location", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                int ignoredSettingsId = WeatherSettingsActivity.noWidgetId;
                WeatherSettingsActivity settingsRef = (WeatherSettingsActivity) target;
                try {
                    if (new JSONArray(response).length() > 0) {
                        SharedPreferences.Editor editor = settingsRef.preferences.edit();
                        // The action type is stored as 0 when the toggle is checked and as 1
                        // otherwise. It is saved together with the location through apply, which
                        // writes asynchronously.
                        editor.putInt("weather_action_type", settingsRef.actionToggle.isChecked() ? 0 : 1);
                        editor.putString("default_weather_location", location);
                        editor.apply();

                        WidgetUpdater.updateAllWidgets(settingsRef);

                        settingsRef.loadingIndicator.setVisibility(View.GONE);
                        Toast.makeText(settingsRef, "Weather settings saved successfully!", Toast.LENGTH_SHORT).show();

                        // After the success toast, an ActionRunnable of kind 27 for the settings
                        // screen is posted to the main thread one second (1000 ms) later.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new ActionRunnable(27, settingsRef),
                                1000
                        );
                    } else {
                        settingsRef.loadingIndicator.setVisibility(View.GONE);
                        Toast.makeText(settingsRef, "Invalid location. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("WeatherSettingssss", "JSON parsing error", e);
                    settingsRef.loadingIndicator.setVisibility(View.GONE);
                    Toast.makeText(settingsRef, "Error verifying location", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
