package app.tasks;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;

import androidx.room.T_2;

import app.actions.AnimationEndAction;
import app.widget.tasks.WidgetTaskRunnable;

import callbacks.CallbackHolder;

import collection.TimeMap;

import com.renroza.glass.widgets.activities.ContactItem3;
import com.renroza.glass.widgets.activities.ContactItem3R;
import com.renroza.glass.widgets.activities.ContactItem4;
import com.renroza.glass.widgets.activities.ContactItem4R;
import com.renroza.glass.widgets.activities.ContactListUpdate;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3R;
import com.renroza.glass.widgets.activities.ContactSelectionActivity4;
import com.renroza.glass.widgets.activities.ContactSelectionActivity4R;
import com.renroza.glass.widgets.activities.MassageContactItem;
import com.renroza.glass.widgets.activities.MassageSelectAvtivity;
import com.renroza.glass.widgets.activities.TapActionConfigurationsActivity;
import com.renroza.glass.widgets.activities.ThreeContactItem;
import com.renroza.glass.widgets.activities.ThreeContactItemR;
import com.renroza.glass.widgets.activities.ThreeContactSelectionActivity;
import com.renroza.glass.widgets.activities.ThreeContactSelectionActivityR;
import com.renroza.glass.widgets.activities.WallpaperDetailActivity;
import com.renroza.glass.widgets.activities.WeatherSettingsActivity;
import com.renroza.glass.widgets.services.StepCounterServiceOval;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputLayout;

import compat.ChoreographerHolder;
import compat.EmojiFontData;
import compat.FontFileReader;
import compat.FrameCallbackHolder;

import coroutines.CompletionCallback;
import coroutines.Coroutines;
import coroutines.Scope;

import dispatch.Dispatcher;

import drag.AnimationHandle;

import emoji.FontRequestState;

import endicons.PopupOwner;
import endicons.PopupTracker;

import fonts.FontResult;

import frames.FrameCallbackProxy;

import listeners.ResultListener;

import loaders.ResultLoader;
import loaders.ResultWatcher;

import sheets.SideSheetDismisser;

import springs.DurationScaleListener;
import springs.FrameScheduler;
import springs.FrameTick;
import springs.SpringModel;
import springs.SpringState;
import springs.ValueAnimatorFrame;

import streams.StreamUtils;

import typeface.TypefaceLoader;

import java.io.ByteArrayInputStream;
import java.nio.MappedByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

/** Runs one of several small tasks, selected by {@code taskId}, against {@code target}. */
public final class TaskRunner implements Runnable {
    public final int taskId;
    public final Object target;

    /**
     * taskId picks the branch in run. target must be of the type that branch casts to, or run
     * throws ClassCastException.
     */
    public TaskRunner(int i, Object obj) {
        this.taskId = i;
        this.target = obj;
    }

    private final void buildEmojiTypeface() {
        FontRequestState fontRequestState = (FontRequestState) this.target;
        // The font is fetched only if a callback is still registered. The check is made under the
        // same lock the callback is read with later.
        synchronized (fontRequestState.lock) {
            if (fontRequestState.callback == null) {
                return;
            }
        }
        try {
            FontResult fontResult = fontRequestState.fetchFonts();
            int i = fontResult.resultCode;
            if (i == 2) {
                // Only takes and releases the lock.
                synchronized (fontRequestState.lock) {
                }
            }
            // Any nonzero code, including 2 after the lock step above, throws here and is reported
            // through the failure path below.
            if (i != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + i + ")");
            }
            EmojiFontData emojiFontData;
            try {
                // The two trace sections nest. Each endSection sits in a finally so begin and end
                // stay paired even when building throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                fontRequestState.fontHelper.getClass();
                Typeface typefaceA = TypefaceLoader.createTypeface(fontRequestState.context, new FontResult[]{fontResult}, 0);
                MappedByteBuffer mappedByteBufferR = FontFileReader.mapFile(fontRequestState.context, fontResult.uri);
                // A missing buffer or typeface throws, so the failure callback receives it like
                // any other error.
                if (mappedByteBufferR == null || typefaceA == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    emojiFontData = new EmojiFontData(typefaceA, com.google.common.reflect.v_2.w(mappedByteBufferR));
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }
            // The callback is read again under the lock. If it has become null since the first
            // check, the built data is not delivered.
            synchronized (fontRequestState.lock) {
                com.bumptech.glide.c_2 emojiResultCallback = fontRequestState.callback;
                if (emojiResultCallback != null) {
                    emojiResultCallback.w(emojiFontData);
                }
            }
            fontRequestState.cleanUp();
            return;
        } catch (Throwable th) {
            synchronized (fontRequestState.lock) {
                com.bumptech.glide.c_2 emojiResultCallback2 = fontRequestState.callback;
                if (emojiResultCallback2 != null) {
                    emojiResultCallback2.v(th);
                }
            }
            fontRequestState.cleanUp();
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.taskId) {
            case 0:
                ToolbarClickListenerR toolbarClickListenerR = (ToolbarClickListenerR) this.target;
                // The deque is locked so no entry can be added or removed while it is serialized.
                // Every entry, the last included, is followed by the separator: ["a", "b"] with
                // "," stores "a,b,", and an empty deque stores "".
                synchronized (((ArrayDeque) toolbarClickListenerR.queue)) {
                    SharedPreferences.Editor editorEdit = ((SharedPreferences) toolbarClickListenerR.preferences).edit();
                    String str = (String) toolbarClickListenerR.key;
                    StringBuilder sb = new StringBuilder();
                    Iterator it = ((ArrayDeque) toolbarClickListenerR.queue).iterator();
                    while (it.hasNext()) {
                        sb.append((String) it.next());
                        sb.append((String) toolbarClickListenerR.separator);
                    }
                    // commit writes synchronously on the running thread, not via apply.
                    editorEdit.putString(str, sb.toString()).commit();
                }
                break;
            case 1:
                PendingIntentTask pendingIntentTask = (PendingIntentTask) this.target;
                // The intent is only logged as timed out; the task source is then completed with
                // null so waiters are released.
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + pendingIntentTask.intent.getAction() + " finishing.");
                pendingIntentTask.taskSource.c(null);
                break;
            case 2:
                CallbackHolder callbackHolder = (CallbackHolder) this.target;
                callbackHolder.getClass();
                ActionDispatcher actionDispatcher = new ActionDispatcher(8, callbackHolder);
                ((Dispatcher) callbackHolder.dispatcher).dispatch(actionDispatcher);
                break;
            case 3:
                CompletionCallback completionCallback = (CompletionCallback) this.target;
                // A null target is allowed here and does nothing.
                if (completionCallback != null) {
                    completionCallback.complete(null);
                }
                break;
            case 4:
                SideSheetDismisser sideSheetDismisser = (SideSheetDismisser) this.target;
                // The posted flag is cleared before settling, so it already reads false while
                // settleTo runs.
                sideSheetDismisser.runnablePosted = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) sideSheetDismisser.behavior;
                AnimationHandle animationHandle = sideSheetBehavior.i;
                // Settling continues while the drag handle reports more to do. Otherwise x is
                // called only when h equals 2.
                if (animationHandle != null && animationHandle.continueSettling()) {
                    sideSheetDismisser.settleTo(sideSheetDismisser.targetState);
                } else if (sideSheetBehavior.h == 2) {
                    sideSheetBehavior.x(sideSheetDismisser.targetState);
                }
                break;
            case 5:
                Slider slider = (Slider) this.target;
                // Index -1 leaves no thumb active, and invalidate redraws the slider without the
                // highlight.
                slider.setActiveThumbIndex(-1);
                slider.invalidate();
                break;
            case 6:
                ((ShapeableImageView) this.target).animate().scaleX(1.0f).scaleY(1.0f).setDuration(700L).setInterpolator(new OvershootInterpolator(3.0f)).start();
                break;
            case 7:
                ((StepCounterServiceOval) this.target).updateStepCount();
                break;
            case 8:
                ((PopupOwner) this.target).updateEndIcon(true);
                break;
            case 9:
                PopupTracker popupTracker = (PopupTracker) this.target;
                boolean zIsPopupShowing = popupTracker.autoCompleteTextView.isPopupShowing();
                // The end icon is updated from the live popup state, and the same state is stored
                // for later comparison.
                popupTracker.updateEndIcon(zIsPopupShowing);
                popupTracker.popupShowing = zIsPopupShowing;
                break;
            case 10:
                ((TextInputLayout) this.target).l.requestLayout();
                break;
            case 11:
                StreamUtils.consume((ByteArrayInputStream) this.target);
                break;
            case 12:
                ResultLoader resultLoader = (ResultLoader) this.target;
                // Listener calls are serialized through the semaphore, and the source is read only
                // when a listener is set. An interrupt while waiting skips this delivery without
                // rethrowing.
                Semaphore semaphore = resultLoader.semaphore;
                ResultListener resultListener = resultLoader.listener;
                if (resultListener != null) {
                    try {
                        semaphore.acquire();
                        resultListener.onResult(resultLoader.source.a());
                    } catch (InterruptedException unused) {
                    } finally {
                        semaphore.release();
                    }
                }
                break;
            case 13:
                ((ResultWatcher) this.target).refresh();
                break;
            case 14:
                FrameCallbackProxy frameCallbackProxy = ((FrameScheduler) this.target).callbackProxy;
                frameCallbackProxy.getClass();
                // Both timestamps are read once before the loop, so every animation in this pass
                // steps against the same frame time.
                long jUptimeMillis = SystemClock.uptimeMillis();
                FrameScheduler frameScheduler2 = (FrameScheduler) frameCallbackProxy.owner;
                frameScheduler2.getClass();
                long jUptimeMillis2 = SystemClock.uptimeMillis();
                int i2 = 0;
                while (true) {
                    ArrayList arrayList = frameScheduler2.animations;
                    if (i2 < arrayList.size()) {
                        ValueAnimatorFrame valueAnimatorFrame = (ValueAnimatorFrame) arrayList.get(i2);
                        if (valueAnimatorFrame != null) {
                            TimeMap timeMap = frameScheduler2.delayedStartTimes;
                            Long l = (Long) timeMap.get(valueAnimatorFrame);
                            // An animation with a delayed start is skipped until its start time is
                            // strictly earlier than now. Its entry is removed on the first frame
                            // it runs.
                            if (l == null || l.longValue() < jUptimeMillis2) {
                                if (l != null) {
                                    timeMap.remove(valueAnimatorFrame);
                                }
                                // On the first frame there is no previous time to measure from, so
                                // the current value is applied without advancing the spring.
                                if (valueAnimatorFrame.lastFrameTime == 0) {
                                    valueAnimatorFrame.lastFrameTime = jUptimeMillis;
                                    valueAnimatorFrame.applyValue(valueAnimatorFrame.value);
                                } else {
                                    long j = jUptimeMillis - valueAnimatorFrame.lastFrameTime;
                                    valueAnimatorFrame.lastFrameTime = jUptimeMillis;
                                    float durationScale = ValueAnimatorFrame.getScheduler().durationScale;
                                    // A duration scale of 0 turns any frame gap into
                                    // Integer.MAX_VALUE ms, so the spring lands at rest on this
                                    // frame. Otherwise the gap is divided by the scale and
                                    // truncated: 16 ms at scale 0.5 gives 32 ms, and at scale 2
                                    // gives 8 ms.
                                    long j2 = durationScale == 0.0f ? Integer.MAX_VALUE : (long) (j / durationScale);
                                    boolean z;
                                    // A requested end skips the physics: any pending target
                                    // becomes the final position, and the value jumps there with
                                    // zero velocity.
                                    if (valueAnimatorFrame.endRequested) {
                                        float f = valueAnimatorFrame.pendingPosition;
                                        if (f != Float.MAX_VALUE) {
                                            valueAnimatorFrame.spring.finalPosition = f;
                                            valueAnimatorFrame.pendingPosition = Float.MAX_VALUE;
                                        }
                                        valueAnimatorFrame.value = (float) valueAnimatorFrame.spring.finalPosition;
                                        valueAnimatorFrame.velocity = 0.0f;
                                        valueAnimatorFrame.endRequested = false;
                                        z = true;
                                    } else {
                                        if (valueAnimatorFrame.pendingPosition != Float.MAX_VALUE) {
                                            SpringModel springForce = valueAnimatorFrame.spring;
                                            // A new target arrived mid-flight, so the step is
                                            // split. The first half runs toward the old final
                                            // position, then the target is swapped in and the
                                            // second half runs toward it. With integer halving, an
                                            // odd gap of 17 ms advances 8 + 8 ms.
                                            SpringState springStateC = springForce.advance(valueAnimatorFrame.value, valueAnimatorFrame.velocity, j2 / 2);
                                            SpringModel springForce2 = valueAnimatorFrame.spring;
                                            springForce2.finalPosition = valueAnimatorFrame.pendingPosition;
                                            valueAnimatorFrame.pendingPosition = Float.MAX_VALUE;
                                            SpringState springStateC2 = springForce2.advance(springStateC.value, springStateC.velocity, j2 / 2);
                                            valueAnimatorFrame.value = springStateC2.value;
                                            valueAnimatorFrame.velocity = springStateC2.velocity;
                                        } else {
                                            SpringState springStateC3 = valueAnimatorFrame.spring.advance(valueAnimatorFrame.value, valueAnimatorFrame.velocity, j2);
                                            valueAnimatorFrame.value = springStateC3.value;
                                            valueAnimatorFrame.velocity = springStateC3.velocity;
                                        }
                                        // The value is kept within plus or minus Float.MAX_VALUE
                                        // so an overshooting spring cannot reach infinity.
                                        float fMax = Math.max(valueAnimatorFrame.value, -3.4028235E38f);
                                        valueAnimatorFrame.value = fMax;
                                        valueAnimatorFrame.value = Math.min(fMax, Float.MAX_VALUE);
                                        float f2 = valueAnimatorFrame.velocity;
                                        SpringModel springForce3 = valueAnimatorFrame.spring;
                                        springForce3.getClass();
                                        z = false;
                                        // Both velocity and distance to the final position must be
                                        // under their thresholds before the value snaps to the
                                        // final position and the animation counts as finished.
                                        if (Math.abs(f2) < springForce3.velocityThreshold) {
                                            float f3 = valueAnimatorFrame.value - (float) springForce3.finalPosition;
                                            float f4 = springForce3.valueThreshold;
                                            if (Math.abs(f3) < f4) {
                                                valueAnimatorFrame.value = (float) valueAnimatorFrame.spring.finalPosition;
                                                valueAnimatorFrame.velocity = 0.0f;
                                                z = true;
                                            }
                                        }
                                    }
                                    // The clamp repeats here because the end-requested branch
                                    // skips the one above.
                                    valueAnimatorFrame.value = Math.min(valueAnimatorFrame.value, Float.MAX_VALUE);
                                    valueAnimatorFrame.value = Math.max(valueAnimatorFrame.value, -3.4028235E38f);
                                    valueAnimatorFrame.applyValue(valueAnimatorFrame.value);
                                    if (z) {
                                        valueAnimatorFrame.running = false;
                                        FrameScheduler frameSchedulerA = ValueAnimatorFrame.getScheduler();
                                        frameSchedulerA.delayedStartTimes.remove(valueAnimatorFrame);
                                        ArrayList arrayList2 = frameSchedulerA.animations;
                                        int iIndexOf = arrayList2.indexOf(valueAnimatorFrame);
                                        if (iIndexOf >= 0) {
                                            // The slot is nulled rather than removed, so the index
                                            // loop above keeps walking the same positions;
                                            // listDirty makes the pass after the loop compact the
                                            // list.
                                            arrayList2.set(iIndexOf, null);
                                            frameSchedulerA.listDirty = true;
                                        }
                                        // Resetting lastFrameTime to 0 makes the next start take
                                        // the first-frame path again.
                                        valueAnimatorFrame.lastFrameTime = 0L;
                                        valueAnimatorFrame.startValueSet = false;
                                        int i3 = 0;
                                        while (true) {
                                            ArrayList arrayList3 = valueAnimatorFrame.endListeners;
                                            if (i3 < arrayList3.size()) {
                                                if (arrayList3.get(i3) != null) {
                                                    // No end listener type exists in this build, so any entry fails the cast.
                                                    arrayList3.get(i3).getClass();
                                                    throw new ClassCastException();
                                                }
                                                i3++;
                                            } else {
                                                // Null end listeners are dropped back to front so
                                                // removals do not shift the entries still to be
                                                // visited.
                                                for (int size = arrayList3.size() - 1; size >= 0; size--) {
                                                    if (arrayList3.get(size) == null) {
                                                        arrayList3.remove(size);
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        i2++;
                    } else {
                        // Nulls are removed back to front, so each removal leaves the indices
                        // still to be checked unchanged.
                        if (frameScheduler2.listDirty) {
                            for (int size2 = arrayList.size() - 1; size2 >= 0; size2--) {
                                if (arrayList.get(size2) == null) {
                                    arrayList.remove(size2);
                                }
                            }
                            // The duration scale listener API exists only from API 33, and it is
                            // dropped once no animation remains.
                            if (arrayList.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                                FrameCallbackHolder frameCallbackHolder = frameScheduler2.scaleListenerHolder;
                                ValueAnimator.unregisterDurationScaleChangeListener((DurationScaleListener) frameCallbackHolder.listener);
                                frameCallbackHolder.listener = null;
                            }
                            frameScheduler2.listDirty = false;
                        }
                        // A new frame callback is posted only while animations remain, so the
                        // frame loop stops on its own when the list empties.
                        if (arrayList.size() > 0) {
                            ChoreographerHolder choreographerHolder = frameScheduler2.choreographerHolder;
                            choreographerHolder.getClass();
                            FrameTick frameCallback = new FrameTick(frameScheduler2.frameCallbackTarget);
                            ((Choreographer) choreographerHolder.choreographer).postFrameCallback(frameCallback);
                        }
                        break;
                    }
                }
                break;
            case 15:
                buildEmojiTypeface();
                break;
            case 16:
                androidx.lifecycle.H_2 lifecycleCounter = (androidx.lifecycle.H_2) this.target;
                int i4 = lifecycleCounter.i;
                androidx.lifecycle.u_2 lifecycleRegistry = lifecycleCounter.m;
                // ON_PAUSE goes out only when i is 0, and ON_STOP only when h is 0 and j is set.
                // Setting j here means an ON_STOP in the same run always follows this ON_PAUSE.
                if (i4 == 0) {
                    lifecycleCounter.j = true;
                    lifecycleRegistry.e(androidx.lifecycle.l_2.ON_PAUSE);
                }
                if (lifecycleCounter.h == 0 && lifecycleCounter.j) {
                    lifecycleRegistry.e(androidx.lifecycle.l_2.ON_STOP);
                    lifecycleCounter.k = true;
                }
                break;
            case 17:
                androidx.room.M_2 roomInvalidationTask = (androidx.room.M_2) this.target;
                boolean z2 = roomInvalidationTask.c > 0;
                // compareAndSet runs before c is checked, so the flag is taken even on a run where
                // c is 0 and nothing is launched.
                if (roomInvalidationTask.o.compareAndSet(false, true) && z2) {
                    Scope coroutineScope = roomInvalidationTask.l.getCoroutineScope();
                    T_2 roomCoroutineBlock = new T_2(roomInvalidationTask, null);
                    Coroutines.launch(coroutineScope, roomInvalidationTask.r, 0, roomCoroutineBlock, 2);
                }
                break;
            case 18:
                ContactSelectionActivity3 contactSelectionActivity3 = (ContactSelectionActivity3) this.target;
                contactSelectionActivity3.getClass();
                ArrayList arrayList4 = new ArrayList();
                // The projection order fixes the column indices read below: 0 name, 1 number, 2
                // photo URI, 3 contact id. Phone rows come one per number, so a contact with two
                // numbers appears twice.
                String[] strArr = {"display_name", "data1", "photo_uri", "contact_id"};
                try {
                    Cursor cursorQuery = contactSelectionActivity3.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, strArr, null, null, "display_name ASC");
                    if (cursorQuery != null) {
                        try {
                            while (cursorQuery.moveToNext()) {
                                String string = cursorQuery.getString(0);
                                String string2 = cursorQuery.getString(1);
                                String string3 = cursorQuery.getString(2);
                                long j3 = cursorQuery.getLong(3);
                                ContactItem3 contactItem3 = new ContactItem3();
                                contactItem3.displayName = string;
                                contactItem3.phoneNumber = string2;
                                contactItem3.photoUri = string3;
                                contactItem3.contactId = j3;
                                arrayList4.add(contactItem3);
                            }
                        } catch (Throwable th) {
                            try {
                                cursorQuery.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                    }
                    if (cursorQuery != null) {
                        cursorQuery.close();
                    }
                } catch (Exception e) {
                    Log.e("ContactSelectionActivity3", "Error loading contacts", e);
                }
                // The list is handed over through runOnUiThread so the UI update happens on the
                // main thread.
                contactSelectionActivity3.runOnUiThread(new WidgetTaskRunnable(24, contactSelectionActivity3, arrayList4));
                break;
            case 19:
                ContactSelectionActivity3R contactSelectionActivity3R = (ContactSelectionActivity3R) this.target;
                contactSelectionActivity3R.getClass();
                ArrayList arrayList5 = new ArrayList();
                // Same query, column order, close and error handling as case 18. Only the item
                // type and the UI callback differ.
                String[] strArr2 = {"display_name", "data1", "photo_uri", "contact_id"};
                try {
                    Cursor cursorQuery2 = contactSelectionActivity3R.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, strArr2, null, null, "display_name ASC");
                    if (cursorQuery2 != null) {
                        try {
                            while (cursorQuery2.moveToNext()) {
                                String string4 = cursorQuery2.getString(0);
                                String string5 = cursorQuery2.getString(1);
                                String string6 = cursorQuery2.getString(2);
                                long j4 = cursorQuery2.getLong(3);
                                ContactItem3R contactItem3R = new ContactItem3R();
                                contactItem3R.displayName = string4;
                                contactItem3R.phoneNumber = string5;
                                contactItem3R.photoUri = string6;
                                contactItem3R.contactId = j4;
                                arrayList5.add(contactItem3R);
                            }
                        } catch (Throwable th3) {
                            try {
                                cursorQuery2.close();
                            } catch (Throwable th4) {
                                th3.addSuppressed(th4);
                            }
                            throw th3;
                        }
                    }
                    if (cursorQuery2 != null) {
                        cursorQuery2.close();
                    }
                } catch (Exception e2) {
                    Log.e("ContactSelectionActivity3R", "Error loading contacts", e2);
                }
                contactSelectionActivity3R.runOnUiThread(new WidgetTaskRunnable(25, contactSelectionActivity3R, arrayList5));
                break;
            case 20:
                ContactSelectionActivity4 contactSelectionActivity4 = (ContactSelectionActivity4) this.target;
                contactSelectionActivity4.getClass();
                ArrayList arrayList6 = new ArrayList();
                // Same query, column order, close and error handling as case 18. Only the item
                // type and the UI callback differ.
                String[] strArr3 = {"display_name", "data1", "photo_uri", "contact_id"};
                try {
                    Cursor cursorQuery3 = contactSelectionActivity4.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, strArr3, null, null, "display_name ASC");
                    if (cursorQuery3 != null) {
                        try {
                            while (cursorQuery3.moveToNext()) {
                                String string7 = cursorQuery3.getString(0);
                                String string8 = cursorQuery3.getString(1);
                                String string9 = cursorQuery3.getString(2);
                                long j5 = cursorQuery3.getLong(3);
                                ContactItem4 contactItem4 = new ContactItem4();
                                contactItem4.displayName = string7;
                                contactItem4.phoneNumber = string8;
                                contactItem4.photoUri = string9;
                                contactItem4.contactId = j5;
                                arrayList6.add(contactItem4);
                            }
                        } catch (Throwable th5) {
                            try {
                                cursorQuery3.close();
                            } catch (Throwable th6) {
                                th5.addSuppressed(th6);
                            }
                            throw th5;
                        }
                    }
                    if (cursorQuery3 != null) {
                        cursorQuery3.close();
                    }
                } catch (Exception e3) {
                    Log.e("ContactSelectionActivity4", "Error loading contacts", e3);
                }
                contactSelectionActivity4.runOnUiThread(new WidgetTaskRunnable(26, contactSelectionActivity4, arrayList6));
                break;
            case 21:
                ContactSelectionActivity4R contactSelectionActivity4R = (ContactSelectionActivity4R) this.target;
                contactSelectionActivity4R.getClass();
                ArrayList arrayList7 = new ArrayList();
                // Same query, column order, close and error handling as case 18. Only the item
                // type and the UI callback differ.
                String[] strArr4 = {"display_name", "data1", "photo_uri", "contact_id"};
                try {
                    Cursor cursorQuery4 = contactSelectionActivity4R.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, strArr4, null, null, "display_name ASC");
                    if (cursorQuery4 != null) {
                        try {
                            while (cursorQuery4.moveToNext()) {
                                String string10 = cursorQuery4.getString(0);
                                String string11 = cursorQuery4.getString(1);
                                String string12 = cursorQuery4.getString(2);
                                long j6 = cursorQuery4.getLong(3);
                                ContactItem4R contactItem4R = new ContactItem4R();
                                contactItem4R.displayName = string10;
                                contactItem4R.phoneNumber = string11;
                                contactItem4R.photoUri = string12;
                                contactItem4R.contactId = j6;
                                arrayList7.add(contactItem4R);
                            }
                        } catch (Throwable th7) {
                            try {
                                cursorQuery4.close();
                            } catch (Throwable th8) {
                                th7.addSuppressed(th8);
                            }
                            throw th7;
                        }
                    }
                    if (cursorQuery4 != null) {
                        cursorQuery4.close();
                    }
                } catch (Exception e4) {
                    Log.e("ContactSelectionActivity4R", "Error loading contacts", e4);
                }
                contactSelectionActivity4R.runOnUiThread(new WidgetTaskRunnable(27, contactSelectionActivity4R, arrayList7));
                break;
            case 22:
                MassageSelectAvtivity massageSelectAvtivity = (MassageSelectAvtivity) this.target;
                massageSelectAvtivity.getClass();
                ArrayList arrayList8 = new ArrayList();
                // Same query, column order, close and error handling as case 18. The result goes
                // through ContactListUpdate instead.
                String[] strArr5 = {"display_name", "data1", "photo_uri", "contact_id"};
                try {
                    Cursor cursorQuery5 = massageSelectAvtivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, strArr5, null, null, "display_name ASC");
                    if (cursorQuery5 != null) {
                        try {
                            while (cursorQuery5.moveToNext()) {
                                String string13 = cursorQuery5.getString(0);
                                String string14 = cursorQuery5.getString(1);
                                String string15 = cursorQuery5.getString(2);
                                long j7 = cursorQuery5.getLong(3);
                                MassageContactItem massageContactItem = new MassageContactItem();
                                massageContactItem.displayName = string13;
                                massageContactItem.phoneNumber = string14;
                                massageContactItem.photoUri = string15;
                                massageContactItem.contactId = j7;
                                arrayList8.add(massageContactItem);
                            }
                        } catch (Throwable th9) {
                            try {
                                cursorQuery5.close();
                            } catch (Throwable th10) {
                                th9.addSuppressed(th10);
                            }
                            throw th9;
                        }
                    }
                    if (cursorQuery5 != null) {
                        cursorQuery5.close();
                    }
                } catch (Exception e5) {
                    Log.e("MassageSelectAvtivity", "Error loading contacts", e5);
                }
                massageSelectAvtivity.runOnUiThread(new ContactListUpdate(1, massageSelectAvtivity, arrayList8));
                break;
            case 23:
                int i5 = 0;
                while (true) {
                    TapActionConfigurationsActivity tapActionConfigurationsActivity = (TapActionConfigurationsActivity) this.target;
                    if (i5 < tapActionConfigurationsActivity.animatedViews.size()) {
                        View view = (View) tapActionConfigurationsActivity.animatedViews.get(i5);
                        if (view != null) {
                            // Starts are staggered by index: the view at index 3 begins after 450
                            // ms. A null entry is skipped but still takes its slot in the stagger.
                            view.animate().alpha(1.0f).translationY(0.0f).scaleX(1.0f).scaleY(1.0f).setDuration(600L).setStartDelay(i5 * 150).setInterpolator(new OvershootInterpolator(0.8f)).start();
                        }
                        i5++;
                    } else {
                        break;
                    }
                }
                break;
            case 24:
                ThreeContactSelectionActivity threeContactSelectionActivity = (ThreeContactSelectionActivity) this.target;
                threeContactSelectionActivity.getClass();
                ArrayList arrayList9 = new ArrayList();
                // Same query, column order, close and error handling as case 18. The result goes
                // through ContactListUpdate instead.
                String[] strArr6 = {"display_name", "data1", "photo_uri", "contact_id"};
                try {
                    Cursor cursorQuery6 = threeContactSelectionActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, strArr6, null, null, "display_name ASC");
                    if (cursorQuery6 != null) {
                        try {
                            while (cursorQuery6.moveToNext()) {
                                String string16 = cursorQuery6.getString(0);
                                String string17 = cursorQuery6.getString(1);
                                String string18 = cursorQuery6.getString(2);
                                long j8 = cursorQuery6.getLong(3);
                                ThreeContactItem threeContactItem = new ThreeContactItem();
                                threeContactItem.displayName = string16;
                                threeContactItem.phoneNumber = string17;
                                threeContactItem.photoUri = string18;
                                threeContactItem.contactId = j8;
                                arrayList9.add(threeContactItem);
                            }
                        } catch (Throwable th11) {
                            try {
                                cursorQuery6.close();
                            } catch (Throwable th12) {
                                th11.addSuppressed(th12);
                            }
                            throw th11;
                        }
                    }
                    if (cursorQuery6 != null) {
                        cursorQuery6.close();
                    }
                } catch (Exception e6) {
                    Log.e("ThreeContactSelectionActivity", "Error loading contacts", e6);
                }
                threeContactSelectionActivity.runOnUiThread(new ContactListUpdate(8, threeContactSelectionActivity, arrayList9));
                break;
            case 25:
                ThreeContactSelectionActivityR threeContactSelectionActivityR = (ThreeContactSelectionActivityR) this.target;
                threeContactSelectionActivityR.getClass();
                ArrayList arrayList10 = new ArrayList();
                // Same query, column order, close and error handling as case 18. The result goes
                // through ContactListUpdate instead.
                String[] strArr7 = {"display_name", "data1", "photo_uri", "contact_id"};
                try {
                    Cursor cursorQuery7 = threeContactSelectionActivityR.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, strArr7, null, null, "display_name ASC");
                    if (cursorQuery7 != null) {
                        try {
                            while (cursorQuery7.moveToNext()) {
                                String string19 = cursorQuery7.getString(0);
                                String string20 = cursorQuery7.getString(1);
                                String string21 = cursorQuery7.getString(2);
                                long j9 = cursorQuery7.getLong(3);
                                ThreeContactItemR threeContactItemR = new ThreeContactItemR();
                                threeContactItemR.displayName = string19;
                                threeContactItemR.phoneNumber = string20;
                                threeContactItemR.photoUri = string21;
                                threeContactItemR.contactId = j9;
                                arrayList10.add(threeContactItemR);
                            }
                        } catch (Throwable th13) {
                            try {
                                cursorQuery7.close();
                            } catch (Throwable th14) {
                                th13.addSuppressed(th14);
                            }
                            throw th13;
                        }
                    }
                    if (cursorQuery7 != null) {
                        cursorQuery7.close();
                    }
                } catch (Exception e7) {
                    Log.e("ThreeContactSelectionActivityR", "Error loading contacts", e7);
                }
                threeContactSelectionActivityR.runOnUiThread(new ContactListUpdate(9, threeContactSelectionActivityR, arrayList10));
                break;
            case 26:
                ((WallpaperDetailActivity) this.target).performDelayedAction();
                break;
            case 27:
                WeatherSettingsActivity weatherSettingsActivity = (WeatherSettingsActivity) this.target;
                weatherSettingsActivity.finish();
                // Called right after finish so the slide animations apply to this activity's exit.
                weatherSettingsActivity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            case 28:
                EditText editText = (EditText) this.target;
                // Focus is requested first. The follow-up action is posted so it runs after the
                // current message, once focus has been handled.
                editText.requestFocus();
                editText.post(new AnimationEndAction(0, editText));
                break;
            default:
                // Every taskId outside 0 to 28 ends up here.
                com.onesignal.core.internal.application.impl.a_2.b((com.onesignal.common.threading.c_2) this.target);
                break;
        }
    }
}
