package app.tasks;

import access.ViewCommand;
import app.wallpapers.WallpapersFragment;
import app.wallpapers.WidgetPickerFragment;
import checks.Conditions;
import components.InstanceFactory;
import graphics.InsetValues;
import insets.InsetsImpl;
import insets.InsetsListener;
import insets.WindowInsetsWrapper;
import metrics.ClientMetrics;
import metrics.DropReason;
import result.ResultCallback;
import scheduling.ContextScheduler;
import scheduling.MetricsCleaner;
import storage.EventStore;
import sync.CriticalSection;
import taskapi.CompleteListener;
import taskapi.SuccessListener;
import taskapi.TaskContinuation;
import taskapi.TaskExecutionException;
import taskapi.TaskImpl;
import transport.DeliveryContext;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.renroza.glass.widgets.activities.AppSelectionActivity;
import com.renroza.glass.widgets.activities.AppSelectionActivityLargeR;
import com.renroza.glass.widgets.activities.AppSelectionActivityR;
import com.renroza.glass.widgets.activities.AppSelectionActivityRounded;
import com.renroza.glass.widgets.activities.AppSelectionActivitySquare;
import com.renroza.glass.widgets.activities.AppSelectionActivitySquareR;
import com.renroza.glass.widgets.activities.AppSelectionActivityVertical;
import com.renroza.glass.widgets.activities.WallpaperDetailActivity;
import com.renroza.glass.widgets.activities.WidgetListActivity;
import com.renroza.glass.widgets.helper.WidgetCategory;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

/**
 * Shared implementation of several callback interfaces; {@code kind} selects
 * which behaviour a callback runs for the held {@code target}.
 */
@SuppressWarnings("all")
public final class ActionDispatcher implements 
        SuccessListener, TaskContinuation, CompleteListener, CriticalSection, 
        ResultCallback, InsetsListener, ObjectConstructor, EventListener.Factory, InstanceFactory, ViewCommand {
    /**
     * Selects the branch in methods that switch on it; each branch casts target to its own type,
     * so a kind paired with the wrong target throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public ActionDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void onItemClick(Object p0) {
        Fragment fragment = (WidgetPickerFragment) this.target;
        // Items that are not a WidgetCategory are ignored.
        if (p0 instanceof WidgetCategory) {
            WidgetCategory c = (WidgetCategory) p0;
            Intent intent = new Intent(fragment.getContext(), WidgetListActivity.class);
            // The category's name is the only thing passed to WidgetListActivity.
            intent.putExtra("category", c.getName());
            fragment.startActivity(intent);
        }
    }

    @Override
    public boolean perform(View view) {
        return ((BottomSheetDragHandleView) this.target).a();
    }

    @Override
    public Object construct() {
        int mode = this.kind;
        Object value = this.target;
        switch (mode) {
            // Kind 25 expects a Constructor as the target; every other kind expects a Class.
            case 25:
                return ConstructorConstructor.s((Constructor) value);
            default:
                return ConstructorConstructor.e((Class) value);
        }
    }

    @Override
    public EventListener create(Call call) {
        return Util.a((EventListener) this.target, call);
    }

    @Override
    public void onResult(Object p0) {
        Object value = this.target;
        switch (kind) {
            // Kind 13 ignores the result value and only refreshes the switch.
            case 13:
                ((WallpapersFragment) value).refreshBatteryOptimizationSwitch();
                break;
            default:
                // Here the result must be a non-null Boolean; unboxing a null would throw.
                Boolean granted = (Boolean) p0;
                WallpaperDetailActivity activity = (WallpaperDetailActivity) value;
                if (granted) {
                    activity.downloadWallpaper();
                } else {
                    activity.showMessage("Storage permission required to download wallpaper");
                }
                break;
        }
    }

    @Override
    public Object provide(Container container) {
        // The container is ignored; the same target is returned on every call.
        return this.target;
    }

    @Override
    public Object execute() {
        Object value = this.target;
        switch (kind) {
            case 5: {
                EventStore store = (EventStore) value;
                MetricsBuilder builder = new MetricsBuilder();
                builder.timeWindow = null;
                builder.sourceMetrics = new ArrayList<>();
                builder.globalMetrics = null;
                builder.namespace = "";
                HashMap map = new HashMap<>();
                SQLiteDatabase database = store.getDatabase();
                // The dropped-event rows are read inside a transaction and passed to the cursor
                // handler together with the fresh builder and map.
                database.beginTransaction();
                ClientMetrics metrics;
                try {
                    metrics = (ClientMetrics) EventStore.tryWithCursor(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            new String[0]), new CursorHandler(store, map, builder, 4));
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return metrics;
            }
            case 6: {
                EventStore store = (EventStore) value;
                // For example, a clock time of 10000 and a cleanup age of 3000 give a cutoff of
                // 7000, so only events with timestamp_ms below 7000 are counted and deleted.
                long cutoff = store.clock.getTime() - store.config.eventCleanupAge;
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                int deleted;
                try {
                    String[] args = {String.valueOf(cutoff)};
                    // Dropped counts are recorded per transport before the delete, inside the same
                    // transaction and with the same cutoff argument, so the recorded totals match
                    // the rows removed.
                    Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                            args);
                    try {
                        while (cursor.moveToNext()) {
                            int count = cursor.getInt(0);
                            String transportName = cursor.getString(1);
                            store.recordLogEventDropped(count, DropReason.MESSAGE_TOO_OLD, transportName);
                        }
                    } finally {
                        // The cursor is closed even when recording throws; in that case the
                        // transaction is never marked successful and nothing is deleted.
                        cursor.close();
                    }
                    deleted = database.delete("events", "timestamp_ms < ?", args);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return deleted;
            }
            case 7: {
                EventStore store = (EventStore) ((MetricsCleaner) value).store;
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                try {
                    // The clear and the timestamp update share one transaction, so either both
                    // apply or neither does.
                    database.compileStatement("DELETE FROM log_event_dropped").execute();
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime())
                            .execute();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return null;
            }
            default: {
                // Each delivery context from the store is scheduled again with the same fixed
                // arguments.
                ContextScheduler initializer = (ContextScheduler) value;
                for (DeliveryContext context : (Iterable<DeliveryContext>) ((EventStore) initializer.store).runInTransaction(new StoreFunction(15))) {
                    initializer.scheduler.schedule(context, 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public Object then(TaskImpl task) throws IOException {
        Object serviceIntent;
        // All task fields are read under task.lock so that complete, canceled, exception and
        // result form one consistent snapshot.
        synchronized (task.lock) {
            Conditions.checkState("Task is not yet complete", task.complete);
            // The canceled check comes before the exception checks, so a canceled task always
            // surfaces as CancellationException even if it also holds an exception.
            if (task.canceled) {
                throw new CancellationException("Task is already canceled.");
            }
            // An IOException is rethrown with its own type so callers can catch it directly; any
            // other exception is wrapped in TaskExecutionException below.
            if (IOException.class.isInstance(task.exception)) {
                throw IOException.class.cast(task.exception);
            }
            Exception e = task.exception;
            if (e != null) {
                throw new TaskExecutionException(e);
            }
            serviceIntent = task.result;
        }
        Bundle bundle = (Bundle) serviceIntent;
        if (bundle == null) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        // Keys are tried in a fixed order: registration_id wins over unregistered, which wins over
        // error.
        String string = bundle.getString("registration_id");
        if (string != null) {
            return string;
        }
        String string2 = bundle.getString("unregistered");
        if (string2 != null) {
            return string2;
        }
        String string3 = bundle.getString("error");
        // The "RST" error is turned into INSTANCE_ID_RESET; any other error string becomes the
        // IOException message unchanged.
        if ("RST".equals(string3)) {
            throw new IOException("INSTANCE_ID_RESET");
        }
        if (string3 != null) {
            throw new IOException(string3);
        }
        // A bundle with none of the three keys is logged with a stack trace and then reported the
        // same way as a missing bundle.
        Log.w("FirebaseMessaging", "Unexpected response: " + bundle, new Throwable());
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    @Override
    public WindowInsetsWrapper onApplyInsets(View view, WindowInsetsWrapper windowInsets) {
        Object value = this.target;
        // Pads the view sideways by the window insets and lifts the button above the keyboard (type 8).
        switch (kind) {
            // Every case does the same work and differs only in the activity type and which button
            // field moves.
            case 16:
                AppSelectionActivity activity = (AppSelectionActivity) value;
                InsetsImpl heightInsets = windowInsets.impl;
                InsetValues heightInsets2 = heightInsets.getInsets(519);
                view.setPadding(heightInsets2.left, 0, heightInsets2.right, 0);
                int heightInsets3 = heightInsets.getInsets(8).bottom;
                if (heightInsets3 > 0) {
                    // The translation is negative, which moves the button up by the keyboard
                    // height.
                    activity.fab.setTranslationY(-heightInsets3);
                } else {
                    // Resetting to zero returns the button to its place once the keyboard is
                    // hidden.
                    activity.fab.setTranslationY(0.0f);
                }
                break;
            case 17:
                AppSelectionActivityLargeR activity2 = (AppSelectionActivityLargeR) value;
                InsetsImpl heightInsets4 = windowInsets.impl;
                InsetValues heightInsets5 = heightInsets4.getInsets(519);
                view.setPadding(heightInsets5.left, 0, heightInsets5.right, 0);
                int heightInsets6 = heightInsets4.getInsets(8).bottom;
                if (heightInsets6 > 0) {
                    activity2.fab.setTranslationY(-heightInsets6);
                } else {
                    activity2.fab.setTranslationY(0.0f);
                }
                break;
            case 18:
                AppSelectionActivityR activity3 = (AppSelectionActivityR) value;
                InsetsImpl heightInsets7 = windowInsets.impl;
                InsetValues heightInsets8 = heightInsets7.getInsets(519);
                view.setPadding(heightInsets8.left, 0, heightInsets8.right, 0);
                int heightInsets9 = heightInsets7.getInsets(8).bottom;
                if (heightInsets9 > 0) {
                    activity3.fab.setTranslationY(-heightInsets9);
                } else {
                    activity3.fab.setTranslationY(0.0f);
                }
                break;
            case 19:
                AppSelectionActivityRounded activity4 = (AppSelectionActivityRounded) value;
                InsetsImpl heightInsets10 = windowInsets.impl;
                InsetValues heightInsets11 = heightInsets10.getInsets(519);
                view.setPadding(heightInsets11.left, 0, heightInsets11.right, 0);
                int heightInsets12 = heightInsets10.getInsets(8).bottom;
                if (heightInsets12 > 0) {
                    activity4.fab.setTranslationY(-heightInsets12);
                } else {
                    activity4.fab.setTranslationY(0.0f);
                }
                break;
            case 20:
                AppSelectionActivitySquare activity5 = (AppSelectionActivitySquare) value;
                InsetsImpl heightInsets13 = windowInsets.impl;
                InsetValues heightInsets14 = heightInsets13.getInsets(519);
                view.setPadding(heightInsets14.left, 0, heightInsets14.right, 0);
                int heightInsets15 = heightInsets13.getInsets(8).bottom;
                if (heightInsets15 > 0) {
                    activity5.doneFab.setTranslationY(-heightInsets15);
                } else {
                    activity5.doneFab.setTranslationY(0.0f);
                }
                break;
            case 21:
                AppSelectionActivitySquareR activity6 = (AppSelectionActivitySquareR) value;
                InsetsImpl heightInsets16 = windowInsets.impl;
                InsetValues heightInsets17 = heightInsets16.getInsets(519);
                view.setPadding(heightInsets17.left, 0, heightInsets17.right, 0);
                int heightInsets18 = heightInsets16.getInsets(8).bottom;
                if (heightInsets18 > 0) {
                    activity6.doneFab.setTranslationY(-heightInsets18);
                } else {
                    activity6.doneFab.setTranslationY(0.0f);
                }
                break;
            default:
                AppSelectionActivityVertical activity7 = (AppSelectionActivityVertical) value;
                InsetsImpl heightInsets19 = windowInsets.impl;
                InsetValues heightInsets20 = heightInsets19.getInsets(519);
                view.setPadding(heightInsets20.left, 0, heightInsets20.right, 0);
                int heightInsets21 = heightInsets19.getInsets(8).bottom;
                if (heightInsets21 > 0) {
                    activity7.doneFab.setTranslationY(-heightInsets21);
                } else {
                    activity7.doneFab.setTranslationY(0.0f);
                }
                break;
        }
        // The insets are returned as received, so child views still get them.
        return windowInsets;
    }

    @Override
    public void onSuccess(Object taskId) {
        FirebaseMessaging instance = (FirebaseMessaging) this.target;
        TopicSubscriber task = (TopicSubscriber) taskId;
        if (instance.e.c() && task.operations.peek() != null) {
            boolean done;
            // syncScheduled is read under the task's own monitor.
            synchronized (task) {
                done = task.syncScheduled;
            }
            // An immediate sync starts only when operations are queued and no sync is already
            // scheduled.
            if (!done) {
                task.syncWithDelay(0L);
                return;
            }
        }
    }

    @Override
    public void onComplete(TaskImpl task) {
        switch (kind) {
            case 2:
                WakeLockHelper.release((Intent) this.target);
                break;
            case 3:
                ((BindRequest) this.target).completion.trySetResult(null);
                break;
            default:
                ((ScheduledFuture) this.target).cancel(false);
                break;
        }
    }
}
