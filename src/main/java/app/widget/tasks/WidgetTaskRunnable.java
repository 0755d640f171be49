package app.widget.tasks;

import app.tasks.DeferredAction;
import app.tasks.TokenTask;

import app.requests.ImageRequestManager;
import app.requests.ListenerRegistry;
import app.requests.LoadRequest;
import app.requests.RegistryListener;

import app.wallpapers.DelayedFragmentAction;
import app.wallpapers.ListRefresher;
import app.wallpapers.SearchFilterHelper;

import app.results.CallbackDispatcher;
import app.results.ResultCallback;

import app.callbacks.CallbackHolder;
import app.fonts.FontCallback;
import app.widget.DataLoader;
import app.observers.DataObserver;
import app.events.LoadEvent;
import app.handles.Releasable;
import app.network.QueryTextListener;
import app.network.TaggedHandler;
import app.adapters.ListenerAdapter;
import text.TextFormatter;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.AppErrorRunnable;
import com.renroza.glass.widgets.activities.AppItem;
import com.renroza.glass.widgets.activities.AppSelectActivity;
import com.renroza.glass.widgets.activities.GalleryAppItem;
import com.renroza.glass.widgets.activities.CalcSelectActivity;
import com.renroza.glass.widgets.activities.CalendarAppItem;
import com.renroza.glass.widgets.activities.CalendarSelectActivity;
import com.renroza.glass.widgets.activities.ClockPhotoActivitySquare;
import com.renroza.glass.widgets.activities.ClockPhotoActivitySquareR;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3R;
import com.renroza.glass.widgets.activities.ContactSelectionActivity4;
import com.renroza.glass.widgets.activities.ContactSelectionActivity4R;
import com.renroza.glass.widgets.activities.CalcErrorRunnable;
import com.renroza.glass.widgets.activities.GallerySelectActivity;
import com.renroza.glass.widgets.activities.CalcAppItem;
import com.renroza.glass.widgets.activities.CalendarErrorRunnable;
import com.renroza.glass.widgets.activities.ContactListAdapter;
import com.renroza.glass.widgets.activities.GalleryErrorRunnable;
import com.renroza.glass.widgets.componants.game.TruthAndDareWidget;
import com.renroza.glass.widgets.services.NotificationListener;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;

import app.completion.TaskCompleter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import utils.WidgetUtils;

// Runs one of several small deferred tasks, selected by kind.
public final class WidgetTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public WidgetTaskRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Each kind casts target and payload to its own types, so a pair built for another kind throws
     * ClassCastException here. Any kind not listed, including negative values and anything above
     * 28, falls to the default branch and is treated as a gallery filter.
     */
    @Override
    public final void run() {
        // Only kind 3 assigns this; it stays null when no session is found.
        MediaController controller = null;
        switch (this.kind) {

            case 0: {
                final Context context = (Context) this.payload;
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                int[] ids = WidgetUtils.getWidgetIds(mgr, context, TruthAndDareWidget.class);
                // An empty id array means nothing is updated. Each widget gets freshly built
                // views, so no state carries over between ids.
                for (int wid : ids) {
                    RemoteViews initial = TruthAndDareWidget.buildRemoteViews(context);
                    initial.setViewVisibility(R.id.bottle, View.VISIBLE);
                    initial.setViewVisibility(R.id.spin_icon, View.VISIBLE);
                    initial.setViewVisibility(R.id.loading_icon, View.GONE);
                    initial.setImageViewResource(R.id.bottle, R.drawable.od2);
                    initial.setImageViewResource(R.id.spin_icon, R.drawable.out);
                    TruthAndDareWidget.applyBottleColor(context, initial);
                    // The angle comes from the widget's static rotation field, so the redrawn
                    // bottle keeps its current orientation.
                    initial.setFloat(R.id.bottle, "setRotation", TruthAndDareWidget.rotation);
                    // Request code 0 and the same intent are used for every widget, so all of them
                    // share one PendingIntent that broadcasts the spin action.
                    initial.setOnClickPendingIntent(R.id.bg, PendingIntent.getBroadcast(
                        context, 0,
                        TextFormatter.createActionIntent(context, TruthAndDareWidget.class,
                            "com.renroza.glass.widgetspro.componants.game.SPIN"),
                        201326592));
                    mgr.updateAppWidget(wid, initial);
                }
                return;
            }

            case 1: {
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.target;
                TaskCompleter taskCompleter = (TaskCompleter) this.payload;
                // Exceptions from the fetch are routed to the completer's source instead of
                // escaping run; Errors still escape.
                try {
                    taskCompleter.setResult(firebaseMessaging.a());
                } catch (Exception e) {
                    taskCompleter.source.setException(e);
                }
                return;
            }

            case 2: {
                TaskCompleter tc = (TaskCompleter) this.payload;
                TokenTask tt = (TokenTask) this.target;
                try {
                    // Same completion pattern as kind 1: the token or the Exception goes to the
                    // completer.
                    tc.setResult(tt.fetchToken());
                } catch (Exception e) {
                    tc.source.setException(e);
                }
                return;
            }

            case 3: {

                MediaSessionManager manager;
                Context ctx = (Context) this.payload;

                manager = (MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
                // getActiveSessions throws SecurityException unless the NotificationListener
                // component has notification access; that is caught, so this kind then does
                // nothing. Only the first active session is used.
                if (manager != null) {
                    try {
                        // 1) fetch active sessions
                        ComponentName listener = new ComponentName(ctx, NotificationListener.class);
                        List<MediaController> sessions = manager.getActiveSessions(listener);

                        if (!sessions.isEmpty()) {
                            controller = sessions.get(0);
                        }

                    } catch (SecurityException e) {
                        // user hasn't granted Notification Access
                    }
                }

                // play is sent only when a playback state exists and is not already playing;
                // paused, stopped or buffering all trigger it, and a null state leaves the session
                // alone.
                if (controller != null && controller.getPlaybackState() != null
                    && controller.getPlaybackState().getState() != PlaybackState.STATE_PLAYING) {
                    controller.getTransportControls().play();
                }

                return;
            }

            case 4: {
                JobInfoSchedulerService schedulerService = (JobInfoSchedulerService) this.target;
                JobParameters jobParameters = (JobParameters) this.payload;
                // false means the job is reported finished and not asked to be rescheduled.
                schedulerService.jobFinished(jobParameters, false);
                return;
            }

            case 5: {
                FontCallback fontCallback = (FontCallback) this.target;
                Typeface customFont = (Typeface) this.payload;
                fontCallback.onTypefaceReady(customFont);

                return;
            }

            case 6: {
                ListenerRegistry registry = (ListenerRegistry) this.target;
                ResultCallback cb = (ResultCallback) this.payload;
                // Listeners are walked while holding registry.lock, so code that changes the list
                // under the same lock cannot alter it mid-loop.
                synchronized (registry.lock) {
                for (Iterator it = registry.listeners.iterator(); it.hasNext(); ) {
                ((RegistryListener) it.next()).onResult(cb, false);
                }
                }
                return;
            }

            case 7:
                ((CallbackDispatcher) ((CallbackHolder) this.target).dispatcher).dispatch((LoadRequest) this.payload, 3);
                return;

            case 8: {
                ListRefresher refresher = (ListRefresher) this.target;
                DelayedFragmentAction delayedAction = new DelayedFragmentAction(refresher, 1);
                RecyclerView recyclerView = (RecyclerView) this.payload;
                // The action runs about one second later on the view's UI thread.
                recyclerView.postDelayed(delayedAction, 1000L);
                return;
            }

            // The waiter on lockObj is woken whether load returns or throws an Exception, so a
            // thread blocked in wait() on it is not left hanging on failure. notify wakes only one
            // waiter, and calling it without holding the monitor would throw
            // IllegalMonitorStateException.
            case 9: {
                DataLoader loader = (DataLoader) this.target;
                Object lockObj = this.payload;
                try {
                    loader.load();
                    synchronized (lockObj) {
                        lockObj.notify();
                    }
                } catch (Exception e) {
                    Log.e("TodoRemoteFactory", "Error loading data", e);
                    synchronized (lockObj) {
                        lockObj.notify();
                    }
                }
                return;
            }

            case 10: {
                // No lock is taken here, so observers must not add to or remove from this list
                // from inside onDataChanged.
                Iterator it = ((List) this.target).iterator();
                while (it.hasNext()) {
                    ((DataObserver) it.next()).onDataChanged(((LoadEvent) this.payload).data);
                }
                return;
            }

            case 11: {
                UUID id = (UUID) this.payload;
                com.bumptech.glide.d_2.d((ImageRequestManager) this.target, id.toString());
                return;
            }

            case 12: {
                Runnable task = (Runnable) this.target;
                Releasable releasable = (Releasable) this.payload;

                // finally releases the handle even if the task throws; the exception still
                // propagates after release.
                try {
                task.run();

                } finally {
                releasable.release();
                }
                return;
            }

            case 13: {
                AppSelectActivity activity = (AppSelectActivity) this.target;
                Exception error = (Exception) this.payload;

                // Toast.makeText is called directly, so this kind must run on a thread with a
                // Looper; the error runnable itself is sent to the UI thread.
                Toast.makeText(activity, "Error loading apps: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                activity.runOnUiThread(new AppErrorRunnable(activity, 1));

                return;
            }

            case 14: {
                AppSelectActivity activity = (AppSelectActivity) this.target;

                ArrayList<AppItem> filtered = new ArrayList<>();
                String searchText = (String) this.payload;

                // A null or blank query keeps every app. Otherwise the query is trimmed and
                // lowercased, so "  Cam " becomes "cam" and matches an app whose labelLower is
                // "camera". Matching is plain substring, so the fields must already hold lowercase
                // text to match.
                if (searchText == null || searchText.trim().isEmpty()) {
                    filtered.addAll(activity.apps);
                } else {
                    String lowerQuery = searchText.toLowerCase().trim();
                    for ( AppItem app : activity.apps) {
                        if (app.labelLower.contains(lowerQuery) ||
                                app.packageLower.contains(lowerQuery) ||
                                app.keywords.contains(lowerQuery)) {
                            filtered.add(app);
                        }
                    }
                }

                // The raw searchText, untrimmed and possibly null, is handed on with the filtered
                // list.
                activity. handler.post( new DeferredAction( activity, filtered, searchText, 10 ) );

                return;
            }

            case 15: {
                SearchFilterHelper searchFilterHelper = (SearchFilterHelper) this.target;
                ((AppSelectActivity) searchFilterHelper.target).filterApps( ((CharSequence) this.payload).toString() );
                return;
            }

            case 16: {
                CalcSelectActivity calcSelectActivity = (CalcSelectActivity) this.target;
                // Same error path as kind 13, for calculator apps.
                Toast.makeText(calcSelectActivity, "Error loading calculator apps: " + ((Exception) this.payload).getMessage(), Toast.LENGTH_SHORT).show();
                calcSelectActivity.runOnUiThread(new CalcErrorRunnable(calcSelectActivity, 0));
                return;
            }

            case 17: {
                CalcSelectActivity calcSelectActivity = (CalcSelectActivity) this.target;

            ArrayList<CalcAppItem> filteredApps = new ArrayList<>();
            String searchText = (String) this.payload;

                // Same filter rules as kind 14: blank keeps all, otherwise a trimmed, lowercased
                // substring match on label, package or keywords.
                if (searchText == null || searchText.trim().isEmpty()) {
                    filteredApps.addAll(calcSelectActivity.apps);
                } else {
                    String lowerQuery = searchText.toLowerCase().trim();
                    for (CalcAppItem app : calcSelectActivity.apps) {
                        if (app.labelLower.contains(lowerQuery) ||
                                app.packageLower.contains(lowerQuery) ||
                                app.keywords.contains(lowerQuery)) {
                            filteredApps.add(app);
                        }
                    }
                }

                calcSelectActivity.handler.post(new DeferredAction(calcSelectActivity, filteredApps, searchText, 11));

                return;
            }

            case 18: {
                SearchFilterHelper searchFilterHelper = (SearchFilterHelper) this.target;
                ((CalcSelectActivity) searchFilterHelper.target).filterApps(((CharSequence) this.payload).toString());
                return;
            }

            case 19: {
                CalendarSelectActivity activity = (CalendarSelectActivity) this.target;
                // Same error path as kind 13, for calendar apps.
                Toast.makeText(activity, "Error loading apps: " + ((Exception) this.payload).getMessage(), Toast.LENGTH_SHORT).show();
                activity.runOnUiThread(new CalendarErrorRunnable(activity, 1));
                return;
            }

            case 20: {
                CalendarSelectActivity activity = (CalendarSelectActivity) this.target;

                ArrayList<CalendarAppItem> filtered = new ArrayList<>();
                String searchText = (String) this.payload;

                // Same filter rules as kind 14, over calendar apps.
                if (searchText == null || searchText.trim().isEmpty()) {
                    filtered.addAll(activity.apps);
                } else {
                    String lowerQuery = searchText.toLowerCase().trim();
                    for ( CalendarAppItem app : activity.apps) {
                        if (app.labelLower.contains(lowerQuery) || app.packageLower.contains(lowerQuery) || app.keywords.contains(lowerQuery)) {
                            filtered.add(app);
                        }
                    }
                }

                activity.handler.post(new DeferredAction(activity, filtered, searchText, 12));
                return;
            }

            case 21:
                ((CalendarSelectActivity) ((SearchFilterHelper) this.target).target).filterApps(((CharSequence) this.payload).toString());
                return;

            case 22: {

                ClockPhotoActivitySquare activity = (ClockPhotoActivitySquare) this.target;

                Bitmap resizedBitmap = (Bitmap) this.payload;

                // A null bitmap leaves the preview and the save button unchanged, so saving stays
                // disabled until an image is shown. updatePreview is given selectedImage, not the
                // resized bitmap.
                if (resizedBitmap != null) {

                    activity.previewView.setImageBitmap(resizedBitmap);

                    activity.updatePreview(activity.selectedImage);

                    activity.saveButton.setEnabled(true);
                }


                return;
            }


            case 23: {

                ClockPhotoActivitySquareR activity = (ClockPhotoActivitySquareR) this.target;

                Bitmap resizedBitmap = (Bitmap) this.payload;

                // Same as kind 22 for the ClockPhotoActivitySquareR screen.
                if (resizedBitmap != null) {

                    activity.previewView.setImageBitmap(resizedBitmap);

                    activity.updatePreview(activity.selectedImage);

                    activity.saveButton.setEnabled(true);
                }


                return;
            }


            case 24: {
                ContactSelectionActivity3 activity = (ContactSelectionActivity3) this.target;

                // A finishing activity gets no adapter or search listener, so late results are
                // dropped.
                if (!activity.isFinishing()) {
                    activity.adapter = new ContactListAdapter(activity, (ArrayList) this.payload);
                    activity.recyclerView.setAdapter(activity.adapter);
                    SearchView searchView = (SearchView) activity.findViewById(R.id.search_view);
                    // The query listener is attached only after the adapter exists.
                    searchView.setOnQueryTextListener(new TaggedHandler(27, activity));
                }
                return;
            }

            case 25: {
                ContactSelectionActivity3R activity = (ContactSelectionActivity3R) this.target;

                // Same as kind 24 for ContactSelectionActivity3R, with its own listener class.
                if (!activity.isFinishing()) {
                    activity. adapter = new ContactListAdapter(activity, (ArrayList) this.payload );
                    activity.recyclerView. setAdapter( activity.adapter );
                    SearchView searchView = (SearchView) activity.findViewById( R.id.search_view );
                    searchView.setOnQueryTextListener(new ListenerAdapter(24, activity));
                }
                return;
            }

            case 26: {
                ContactSelectionActivity4 activity = (ContactSelectionActivity4) this.target;

                // Same as kind 24 for ContactSelectionActivity4, with its own listener class.
                if (!activity.isFinishing()) {
                    activity. adapter = new ContactListAdapter(activity, (ArrayList) this.payload );
                    activity.recyclerView. setAdapter( activity.adapter );
                    SearchView searchView = (SearchView) activity.findViewById( R.id.search_view );
                    searchView.setOnQueryTextListener(new QueryTextListener(23, activity));
                }
                return;
            }

            case 27: {

                ContactSelectionActivity4R activity = (ContactSelectionActivity4R) this.target;

                // Same as kind 24 for ContactSelectionActivity4R.
                if (!activity.isFinishing()) {
                    activity.adapter = new ContactListAdapter(activity, (ArrayList) this.payload);

                    activity.recyclerView.setAdapter(activity.adapter);

                    // Setup search
                    SearchView searchView = (SearchView) activity.findViewById(R.id.search_view);
                    searchView.setOnQueryTextListener(new TaggedHandler(28, activity));
                }
                return;
            }

            case 28: {
                GallerySelectActivity activity = (GallerySelectActivity) this.target;
                // Same error path as kind 13, for gallery apps.
                Toast.makeText(activity, "Error loading gallery apps: " + ((Exception) this.payload).getMessage(), Toast.LENGTH_SHORT).show();

                activity.runOnUiThread(new GalleryErrorRunnable(activity, 0));
                return;
            }

            default: {
                GallerySelectActivity activity = (GallerySelectActivity) this.target;

                ArrayList<GalleryAppItem> filtered = new ArrayList<>();
                String searchText = (String) this.payload;

                // Same filter rules as kind 14, over gallery apps.
                if (searchText == null || searchText.trim().isEmpty()) {
                    filtered.addAll(activity.apps);
                } else {
                    String lowerQuery = searchText.toLowerCase().trim();
                    for ( GalleryAppItem app  : activity.apps) {
                        if (app.labelLower.contains(lowerQuery) ||
                                app.packageLower.contains(lowerQuery) ||
                                app.keywords.contains(lowerQuery)) {
                            filtered.add(app);
                        }
                    }
                }

                activity.handler.post(new DeferredAction(activity, filtered, searchText, 13));
                return;
            }
        }
    }
}
