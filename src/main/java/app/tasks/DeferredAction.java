/*
 * Runs one of twenty-odd deferred jobs on whatever thread executes it: it finishes intent
 * handling, schedules and persists transport events, completes futures from producers, and cleans
 * up finished work. It also refreshes selection lists and photo pickers, and passes other calls
 * through to billing, theme, permission and app services. The constructor records a kind and up to
 * three operands, and run() casts those operands back to the types that kind expects. A mismatch
 * between kind and operand types therefore fails only when run() executes, with a
 * ClassCastException. The constructors taking typed arguments fix the kind at 1 or 3, so their
 * operand order always matches the branch that reads them.
 */
package app.tasks;

import app.wallpapers.DelayedFragmentAction;
import app.wallpapers.ListRefresher;
import app.widget.tasks.WidgetTaskRunnable;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;
import androidx.room.RoomDatabase;
import androidx.room.S_2;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.impl.WorkDatabase;

import com.renroza.glass.widgets.activities.AppSelectActivity;
import com.renroza.glass.widgets.activities.AppSelectUiRunnable;
import com.renroza.glass.widgets.activities.CalcSelectActivity;
import com.renroza.glass.widgets.activities.CalcErrorRunnable;
import com.renroza.glass.widgets.activities.CalendarSelectActivity;
import com.renroza.glass.widgets.activities.CalendarErrorRunnable;
import com.renroza.glass.widgets.activities.GallerySelectActivity;
import com.renroza.glass.widgets.activities.GalleryErrorRunnable;
import com.renroza.glass.widgets.activities.PhotoActivityCircle;
import com.renroza.glass.widgets.activities.PhotoActivityCircleDuplicate;
import com.renroza.glass.widgets.activities.PhotoActivityCircleRounded;
import com.renroza.glass.widgets.activities.TikTokSelectActivity;
import com.renroza.glass.widgets.activities.TikTokUiRunnable;
import com.renroza.glass.widgets.activities.WeatherAppSelectActivity;
import com.renroza.glass.widgets.activities.WeatherAppUiRunnable;
import com.renroza.glass.widgets.adapter.SelectableListAdapter;
import com.renroza.glass.widgets.helper.BillingManager;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.onesignal.core.activities.PermissionsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

// Shared Runnable implementation; the work it does is selected by {@code kind}.
public final class DeferredAction implements Runnable {
    /**
     * Selects the branch taken in run(). Values 0 to 20 have their own case, and any other value
     * falls to the default branch.
     */
    public final int kind;
    /**
     * First operand; its type depends on kind, for example the intent handler for kind 0, the
     * scheduler for kind 1 and the cancellation flag for kinds 2 and 3.
     */
    public final Object first;
    /**
     * Second operand; for example the intent for kind 0, the completer for kinds 2 and 3, and the
     * loaded item list for the list-refresh kinds.
     */
    public final Object second;
    /**
     * Third operand; for example the completion source for kind 0, the event for kind 1 and the
     * producer for kinds 2 and 3.
     */
    public final Object third;
    // Kind 1 only: told the outcome of scheduling the event.
    private components.ScheduleCallback callback;

    /**
     * General constructor: the caller must pass operands whose runtime types match what the chosen
     * kind casts them to in run().
     */
    public DeferredAction(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Builds a kind-1 action. This is the only constructor that sets the callback, which the
     * kind-1 branch calls on every path.
     */
    public DeferredAction(scheduler.DefaultScheduler defaultScheduler, transport.TransportContext transportContext,
            components.ScheduleCallback callback, transport.EventInternal event) {
        this.kind = 1;
        this.first = defaultScheduler;
        this.second = transportContext;
        this.third = event;
        this.callback = callback;
    }

    /**
     * Builds a kind-3 action. The producer is stored through a cast to Lambda, and the kind-3
     * branch casts it back to Function0 before invoking it.
     */
    public DeferredAction(AtomicBoolean cancelled, futures.Completer completer, lambdas.Function0 producer) {
        this.kind = 3;
        this.first = cancelled;
        this.second = completer;
        this.third = (lambdaimpl.Lambda) producer;
    }

    @Override
    public final void run() {
        // Shared loop counter, starting at 0, used by the listener loop of kind 4 and the id loop
        // of kind 8.
        int index = 0;
        switch (this.kind) {
            case 0:
                Intent intent = (Intent) this.second;
                taskapi.TaskCompletionSource completionSource = (taskapi.TaskCompletionSource) this.third;
                IntentHandler handler = (IntentHandler) this.first;
                // The handler's return and any exception both pass through the finally block. The
                // completion source is therefore always resolved with null, even when process
                // throws and the exception propagates to the caller.
                try {
                    handler.process(intent);
                    return;
                } finally {
                    completionSource.setResult(null);
                }
            case 1:
                transport.TransportContext transportContext = (transport.TransportContext) this.second;
                String backendName = transportContext.backendName;
                transport.EventInternal event = (transport.EventInternal) this.third;
                scheduler.DefaultScheduler defaultScheduler = (scheduler.DefaultScheduler) this.first;
                Logger logger = scheduler.DefaultScheduler.LOGGER;
                try {
                    // An unregistered backend drops the event after a warning. Any exception while
                    // decorating or persisting is logged and not rethrown. The callback is told the
                    // outcome in every case: null on success, else the exception.
                    backends.TransportBackend backend = defaultScheduler.backendRegistry.get(backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        callback.onSchedule(new IllegalArgumentException(message));
                        return;
                    }
                    // The event is first decorated by the backend. The decorated copy is then
                    // persisted by a PersistEventTask of kind 1 run inside the event store's
                    // critical section, so the store sees the decorated form. A backend that is
                    // not a DefaultBackend fails the cast, and that failure is reported through
                    // the catch below.
                    transport.EventInternal decorated = ((backendimpl.DefaultBackend) backend).decorate(event);
                    ((eventstore.EventStore) defaultScheduler.guard).runCriticalSection(new PersistEventTask(defaultScheduler, transportContext, decorated, 1));
                    callback.onSchedule(null);
                    return;
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    callback.onSchedule(e);
                    return;
                }
            case 2:
                futures.Completer completer = (futures.Completer) this.second;
                lambdas.Function0 producer = (lambdas.Function0) this.third;
                // If the cancellation flag was already set, for example by a listener on the
                // completer's cancellation future, the producer is never invoked and the completer
                // is left untouched.
                if (((AtomicBoolean) this.first).get()) {
                    return;
                }
                try {
                    // The producer's value completes the future. Any Throwable, including errors,
                    // completes it exceptionally instead of escaping run().
                    completer.set(producer.invoke());
                    return;
                } catch (Throwable th) {
                    completer.setException(th);
                    return;
                }
            // Same protocol as kind 2, reached through the three-argument constructor that stores
            // the producer as a Lambda.
            case 3:
                futures.Completer lambdaCompleter = (futures.Completer) this.second;
                lambdaimpl.Lambda lambda = (lambdaimpl.Lambda) this.third;
                if (((AtomicBoolean) this.first).get()) {
                    return;
                }
                try {
                    lambdaCompleter.set(((lambdas.Function0) lambda).invoke());
                    return;
                } catch (Throwable th2) {
                    lambdaCompleter.setException(th2);
                    return;
                }
            case 4:
                workimpl.Processor processor = (workimpl.Processor) this.first;
                futures.WrappedFuture wrappedFuture = (futures.WrappedFuture) this.second;
                workimpl.WorkerWrapper wrapper = (workimpl.WorkerWrapper) this.third;
                // Defaults to true, so a future that fails or is interrupted while waiting still
                // reports reschedule = true to the listeners.
                boolean reschedule = true;
                try {
                    // Blocks the running thread until the worker's future completes.
                    reschedule = (Boolean) wrappedFuture.delegate.get();
                } catch (InterruptedException | ExecutionException ignored) {
                }
                synchronized (processor.lock) {
                    model.GenerationalId generationalId = helpers.WorkIds.generationalId(wrapper.workSpec);
                    String workSpecId = generationalId.workSpecId;
                    // Compares by identity, so the worker entry is removed only if it still holds
                    // this exact wrapper. A newer wrapper registered under the same work spec id
                    // stays in place.
                    if (processor.getWorker(workSpecId) == wrapper) {
                        processor.removeWorker(workSpecId);
                    }
                    workcore.WorkLogger.get().debug(workimpl.Processor.TAG, workimpl.Processor.class.getSimpleName() + " " + workSpecId + " executed; reschedule = " + reschedule);
                    ArrayList listeners = processor.listeners;
                    int listenerCount = listeners.size();
                    // Listeners are notified while processor.lock is still held, in list order,
                    // with the generation-aware id and the reschedule flag.
                    while (index < listenerCount) {
                        Object listener = listeners.get(index);
                        index++;
                        ((workimpl.ExecutionListener) listener).onExecuted(generationalId, reschedule);
                    }
                }
                return;
            case 5:
                model.ProcessorLauncher launcher = (model.ProcessorLauncher) this.first;
                ((workimpl.Processor) launcher.processor).startWork((workimpl.WorkToken) this.second, (com.google.common.reflect.G_2) this.third);
                return;
            case 6:
                PermissionsActivity.a((PermissionsActivity) this.first, (String[]) this.second, (int[]) this.third);
                return;
            case 7:
                ListRefresher refresher = (ListRefresher) this.first;
                SwipeRefreshLayout swipeRefreshLayout = refresher.swipeRefreshLayout;
                // Turns the refresh spinner off only when the layout's flag is set, then fades the
                // loading overlay to transparent over 300 ms. The overlay's follow-up runs as a
                // DelayedFragmentAction of kind 3 once the fade ends.
                if (swipeRefreshLayout.j) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                refresher.loadingOverlay.animate().alpha(0.0f).setDuration(300L).withEndAction(new DelayedFragmentAction(refresher, 3)).start();
                SelectableListAdapter adapter = refresher.adapter;
                List items = (List) this.second;
                // A null result is treated as an empty list, so the adapter never holds null.
                if (items == null) {
                    items = new ArrayList<>();
                }
                adapter.items = items;
                // Clears any previous selection, because positions in the old list mean nothing in
                // the new one.
                adapter.selectedPosition = -1;
                adapter.notifyDataSetChanged();
                RecyclerView recyclerView = (RecyclerView) this.third;
                // Queued on the view's message queue, so the follow-up runs after the current UI
                // work, including the data-set-change notification just issued.
                recyclerView.post(new WidgetTaskRunnable(8, refresher, recyclerView));
                return;
            case 8:
                model.WorkSpecDao workSpecDao = ((WorkDatabase) this.first).g();
                // Selects the ids of work specs linked to the named work whose state is not 2, 3
                // or 5. The name from the second operand is bound to parameter 1 on the next line.
                S_2 roomQuery = S_2.d(1, "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)");
                roomQuery.q(1, (String) this.second);
                RoomDatabase roomDatabase = workSpecDao.database;
                roomDatabase.assertNotSuspendingTransaction();
                // The cursor is read fully into a list and closed in the finally block before any
                // id is acted on, so the per-id calls below never run with the cursor open.
                Cursor query = roomDatabase.query(roomQuery, null);
                ArrayList workIds;
                try {
                    workIds = new ArrayList(query.getCount());
                    while (query.moveToNext()) {
                        workIds.add(query.getString(0));
                    }
                } finally {
                    query.close();
                    roomQuery.s();
                }
                int idCount = workIds.size();
                // Each collected id is passed, together with the third operand, to a helper call.
                // An empty result makes no calls.
                while (index < idCount) {
                    Object workId = workIds.get(index);
                    index++;
                    com.bumptech.glide.d_2.d((workimpl.WorkRuntime) this.third, (String) workId);
                }
                return;
            case 9:
                helpers.EmojiInitializer initializer = (helpers.EmojiInitializer) this.first;
                com.bumptech.glide.c_2 loadCallback = (com.bumptech.glide.c_2) this.second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.third;
                try {
                    // A device without a matching provider throws here. The catch below reports
                    // that failure to the load callback just like a failure while loading.
                    emoji.ProviderConfig providerConfig = fonts.ProviderLookup.find(initializer.context);
                    if (providerConfig == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    emoji.MetadataLoader metadataLoader = (emoji.MetadataLoader) providerConfig.loader;
                    // The executor is assigned to the metadata loader under its lock before load
                    // is started, so loading uses the executor passed in the third operand.
                    synchronized (metadataLoader.lock) {
                        metadataLoader.executor = threadPoolExecutor;
                    }
                    providerConfig.loader.load(new emoji.LoadCallback(loadCallback, threadPoolExecutor));
                    return;
                } catch (Throwable th4) {
                    // On any failure the callback is told the Throwable and the executor is shut
                    // down, because no load will use it.
                    loadCallback.v(th4);
                    threadPoolExecutor.shutdown();
                    return;
                }
            case 10:
                AppSelectActivity appSelectActivity = (AppSelectActivity) this.first;
                // Replaces the activity's list with the new results and then notifies the adapter.
                // Kinds 11, 12, 13, 17 and 18 follow the same steps for their own activities.
                appSelectActivity.items.clear();
                appSelectActivity.items.addAll((ArrayList) this.second);
                appSelectActivity.adapter.notifyDataSetChanged();
                appSelectActivity.onItemsUpdated();
                // The alternate runnable is chosen only when nothing matched and the query in the
                // third operand has non-space text. For example, an empty result for "maps" picks
                // kind 2, while an empty result for "   " trims to empty and picks kind 1. The
                // third operand must be a non-null String.
                if (((ArrayList) this.second).isEmpty() && !((String) this.third).trim().isEmpty()) {
                    appSelectActivity.runOnUiThread(new AppSelectUiRunnable(appSelectActivity, 2));
                    return;
                } else {
                    appSelectActivity.runOnUiThread(new AppSelectUiRunnable(appSelectActivity, 1));
                    return;
                }
            case 11:
                CalcSelectActivity calcSelectActivity = (CalcSelectActivity) this.first;
                calcSelectActivity.items.clear();
                calcSelectActivity.items.addAll((ArrayList) this.second);
                calcSelectActivity.adapter.notifyDataSetChanged();
                calcSelectActivity.onItemsUpdated();
                if (((ArrayList) this.second).isEmpty() && !((String) this.third).trim().isEmpty()) {
                    calcSelectActivity.runOnUiThread(new CalcErrorRunnable(calcSelectActivity, 1));
                    return;
                } else {
                    calcSelectActivity.runOnUiThread(new CalcErrorRunnable(calcSelectActivity, 0));
                    return;
                }
            case 12:
                CalendarSelectActivity calendarSelectActivity = (CalendarSelectActivity) this.first;
                calendarSelectActivity.items.clear();
                calendarSelectActivity.items.addAll((ArrayList) this.second);
                calendarSelectActivity.adapter.notifyDataSetChanged();
                calendarSelectActivity.onItemsUpdated();
                if (((ArrayList) this.second).isEmpty() && !((String) this.third).trim().isEmpty()) {
                    calendarSelectActivity.runOnUiThread(new CalendarErrorRunnable(calendarSelectActivity, 2));
                    return;
                } else {
                    calendarSelectActivity.runOnUiThread(new CalendarErrorRunnable(calendarSelectActivity, 1));
                    return;
                }
            case 13:
                GallerySelectActivity gallerySelectActivity = (GallerySelectActivity) this.first;
                gallerySelectActivity.items.clear();
                gallerySelectActivity.items.addAll((ArrayList) this.second);
                gallerySelectActivity.adapter.notifyDataSetChanged();
                gallerySelectActivity.onItemsUpdated();
                if (((ArrayList) this.second).isEmpty() && !((String) this.third).trim().isEmpty()) {
                    gallerySelectActivity.runOnUiThread(new GalleryErrorRunnable(gallerySelectActivity, 1));
                    return;
                } else {
                    gallerySelectActivity.runOnUiThread(new GalleryErrorRunnable(gallerySelectActivity, 0));
                    return;
                }
            case 14:
                PhotoActivityCircle photoActivityCircle = (PhotoActivityCircle) this.first;
                String circlePath = (String) this.second;
                // A null path leaves the picker unchanged.
                if (circlePath != null) {
                    // Only the first accepted image sets the preview bitmap and shows the preview
                    // container; later images just join the list. This variant alone also calls
                    // updateControls.
                    if (photoActivityCircle.selectedPaths.isEmpty()) {
                        photoActivityCircle.previewImage.setImageBitmap((Bitmap) this.third);
                        photoActivityCircle.showView(photoActivityCircle.previewContainer);
                        photoActivityCircle.updateControls();
                    }
                    // The path is appended after the preview check, so the emptiness test above
                    // sees the list as it was before this image.
                    photoActivityCircle.selectedPaths.add(circlePath);
                    photoActivityCircle.thumbnailAdapter.setItems(photoActivityCircle.selectedPaths);
                    photoActivityCircle.applyButton.setEnabled(true);
                    return;
                }
                int circleCode = PhotoActivityCircle.imageRequestCode;
                return;
            case 15:
                PhotoActivityCircleDuplicate photoActivityCircleDuplicate = (PhotoActivityCircleDuplicate) this.first;
                String duplicatePath = (String) this.second;
                if (duplicatePath != null) {
                    // Same flow as kind 14 without the updateControls call: the first image fills
                    // the preview, and every image is appended and enables apply.
                    if (photoActivityCircleDuplicate.selectedPaths.isEmpty()) {
                        photoActivityCircleDuplicate.previewImage.setImageBitmap((Bitmap) this.third);
                        photoActivityCircleDuplicate.showView(photoActivityCircleDuplicate.previewContainer);
                    }
                    photoActivityCircleDuplicate.selectedPaths.add(duplicatePath);
                    photoActivityCircleDuplicate.thumbnailAdapter.setItems(photoActivityCircleDuplicate.selectedPaths);
                    photoActivityCircleDuplicate.applyButton.setEnabled(true);
                    return;
                }
                int duplicateCode = PhotoActivityCircleDuplicate.imageRequestCode;
                return;
            case 16:
                PhotoActivityCircleRounded photoActivityCircleRounded = (PhotoActivityCircleRounded) this.first;
                String roundedPath = (String) this.second;
                if (roundedPath != null) {
                    // Same flow as kind 15 for the rounded picker.
                    if (photoActivityCircleRounded.selectedPaths.isEmpty()) {
                        photoActivityCircleRounded.previewImage.setImageBitmap((Bitmap) this.third);
                        photoActivityCircleRounded.showView(photoActivityCircleRounded.previewContainer);
                    }
                    photoActivityCircleRounded.selectedPaths.add(roundedPath);
                    photoActivityCircleRounded.thumbnailAdapter.setItems(photoActivityCircleRounded.selectedPaths);
                    photoActivityCircleRounded.applyButton.setEnabled(true);
                    return;
                }
                int roundedCode = PhotoActivityCircleRounded.imageRequestCode;
                return;
            case 17:
                TikTokSelectActivity tikTokSelectActivity = (TikTokSelectActivity) this.first;
                tikTokSelectActivity.items.clear();
                tikTokSelectActivity.items.addAll((ArrayList) this.second);
                tikTokSelectActivity.adapter.notifyDataSetChanged();
                tikTokSelectActivity.onItemsUpdated();
                if (((ArrayList) this.second).isEmpty() && !((String) this.third).trim().isEmpty()) {
                    tikTokSelectActivity.runOnUiThread(new TikTokUiRunnable(tikTokSelectActivity, 3));
                    return;
                } else {
                    tikTokSelectActivity.runOnUiThread(new TikTokUiRunnable(tikTokSelectActivity, 1));
                    return;
                }
            case 18:
                WeatherAppSelectActivity weatherAppSelectActivity = (WeatherAppSelectActivity) this.first;
                weatherAppSelectActivity.items.clear();
                weatherAppSelectActivity.items.addAll((ArrayList) this.second);
                weatherAppSelectActivity.adapter.notifyDataSetChanged();
                weatherAppSelectActivity.onItemsUpdated();
                if (((ArrayList) this.second).isEmpty() && !((String) this.third).trim().isEmpty()) {
                    weatherAppSelectActivity.runOnUiThread(new WeatherAppUiRunnable(weatherAppSelectActivity, 2));
                    return;
                } else {
                    weatherAppSelectActivity.runOnUiThread(new WeatherAppUiRunnable(weatherAppSelectActivity, 1));
                    return;
                }
            case 19:
                billing.ProductInfo productInfo = (billing.ProductInfo) this.third;
                // Passes the manager, the launching activity and the product to the static
                // billing-flow starter.
                BillingManager.startBillingFlow((BillingManager) this.first, (Activity) this.second, productInfo);
                return;
            case 20:
                // Passes the service and both string operands to the static theme-change handler.
                ThemeCheckerService.handleThemeChange((ThemeCheckerService) this.first, (String) this.second, (String) this.third);
                return;
            default:
                // Reached by every kind without its own case. The operands are passed, cast, to a
                // static application-service call.
                Runnable runnable = (Runnable) this.second;
                com.onesignal.core.internal.application.impl.a_2 applicationService = (com.onesignal.core.internal.application.impl.a_2) this.third;
                com.onesignal.core.internal.application.impl.a_2.a((com.onesignal.core.internal.application.impl.a_2) this.first, runnable, applicationService);
                return;
        }
    }
}
