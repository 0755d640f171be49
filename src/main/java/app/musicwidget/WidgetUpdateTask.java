package app.musicwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;

import com.renroza.glass.widgets.componants.music.MusicDisk;
import com.renroza.glass.widgets.componants.music.MusicSimple;
import com.renroza.glass.widgets.componants.music.MusicSmall;
import com.renroza.glass.widgets.componants.music_res.MusicDiskR;
import com.renroza.glass.widgets.componants.music_res.MusicLargeR;
import com.renroza.glass.widgets.componants.music_res.MusicOval;
import com.renroza.glass.widgets.componants.music_res.MusicSimpleR;
import com.renroza.glass.widgets.componants.music_res.MusicSmallR;

/**
 * Runnable for one deferred widget refresh. The
 * four payload fields are untyped and each branch casts them to what it expects, so the caller
 * must pair the type code with matching objects.
 */
public final class WidgetUpdateTask implements Runnable {

    public final int type;

    public final Object target;

    public final Object context;

    public final Object widgetManager;

    public final Object widgetIds;

    /**
     * Arguments map in order to target, context, widgetManager and widgetIds; the type code comes
     * last and picks the branch in run().
     */
    public WidgetUpdateTask(Object trackType,Object trackType2,Object trackType3,Object trackType4,int type) {
        this.type = type;
        this.target = trackType;
        this.context = trackType2;
        this.widgetManager = trackType3;
        this.widgetIds = trackType4;
    }

    /**
     * Type 4 follows the same steps as the other widget branches, but this class resets
     * pendingRefresh rather than pendingUpdate.
     */
    private final void updateMusicSmallNew() {
        MusicSmallWidget musicSmallWidget = (MusicSmallWidget) this.target;
        Context context = (Context) this.context;
        AppWidgetManager appWidgetManager = (AppWidgetManager) this.widgetManager;
        int[] widgetIds = (int[]) this.widgetIds;

        // The lock is a static monitor of the widget class, so refreshes for every instance of
        // that class run one at a time, and the resets below happen under the same monitor.
        synchronized (MusicSmallWidget.lock) {
            try {
                // Any Exception from the refresh is logged and swallowed so it never leaves run();
                // an Error is not caught and still propagates.
                musicSmallWidget.updateWidgets(context, appWidgetManager, widgetIds);
            } catch (Exception e) {
                Log.e("MusicSmallNewTest", "Error in scheduled update", e);
            } finally {
                // Runs on success and failure alike, so a failed refresh still clears the pending
                // state; both fields are reset while the lock is held, so code taking the same
                // lock sees them change together.
                MusicSmallWidget.updatePending = false;
                MusicSmallWidget.pendingRefresh = null;
            }
        }
    }

    private final void updateMusicDisk() {
        MusicDiskR musicDiskR = (MusicDiskR) this.target;
        Context context = (Context) this.context;
        AppWidgetManager appWidgetManager = (AppWidgetManager) this.widgetManager;
        int[] widgetIds = (int[]) this.widgetIds;
        
        // Obtain the lock
        synchronized (MusicDiskR.lock) {
            try {
                // Perform the update operation
                musicDiskR.updateWidgets(context, appWidgetManager, widgetIds);
            } catch (Exception e) {
                // Log any exceptions that occur
                Log.e("MusicDiskNewTest", "Error in scheduled update", e);
            } finally {
                // Ensure these variables are reset after the update
                MusicDiskR.updatePending = false;
                MusicDiskR.pendingUpdate = null;
            }
        }
    }

    private final void updateMusicLarge() {
        MusicLargeR musicLargeR = (MusicLargeR) this.target;
        Context context = (Context) this.context;
        AppWidgetManager appWidgetManager = (AppWidgetManager) this.widgetManager;
        int[] widgetIds = (int[]) this.widgetIds;
        
        // Obtain the lock
        synchronized (MusicLargeR.updateLock) {
            try {
                // Perform the update operation
                musicLargeR.updateWidgets(context, appWidgetManager, widgetIds);
            } catch (Exception e) {
                // Log any exceptions that occur
                Log.e("MusicLargeRNewasdasdTest", "Error in scheduled update", e);
            } finally {
                // Ensure these variables are reset after the update
                MusicLargeR.updatePending = false;
                MusicLargeR.pendingUpdate = null;
            }
        }
    }

    private final void updateMusicOval() {
        MusicOval musicOval = (MusicOval) this.target;
        Context context = (Context) this.context;
        AppWidgetManager appWidgetManager = (AppWidgetManager) this.widgetManager;
        int[] widgetIds = (int[]) this.widgetIds;
        
        // Obtain the lock
        synchronized (MusicOval.updateLock) {
            try {
                // Perform the update operation
                musicOval.performUpdate(context, appWidgetManager, widgetIds);
            } catch (Exception e) {
                // Log any exceptions that occur
                Log.e("MusicSimpleNewTest", "Error in scheduled update", e);
            } finally {
                // Ensure these variables are reset after the update
                MusicOval.updatePending = false;
                MusicOval.pendingUpdate = null;
            }
        }
    }

    private final void updateMusicSimple() {
        MusicSimpleR musicSimpleR = (MusicSimpleR) this.target;
        Context context = (Context) this.context;
        AppWidgetManager appWidgetManager = (AppWidgetManager) this.widgetManager;
        int[] widgetIds = (int[]) this.widgetIds;
        
        // Obtain the lock
        synchronized (MusicSimpleR.lock) {
            try {
                // Perform the update operation
                musicSimpleR.performUpdate(context, appWidgetManager, widgetIds);
            } catch (Exception e) {
                // Log any exceptions that occur
                Log.e("MusicSimpleRNewTest", "Error in scheduled update", e);
            } finally {
                // Ensure these variables are reset after the update
                MusicSimpleR.updatePending = false;
                MusicSimpleR.pendingUpdate = null;
            }
        }
    }

    private final void updateMusicSmall() {
        MusicSmallR musicSmallR = (MusicSmallR) this.target;
        Context context = (Context) this.context;
        AppWidgetManager appWidgetManager = (AppWidgetManager) this.widgetManager;
        int[] widgetIds = (int[]) this.widgetIds;
        
        // Obtain the lock
        synchronized (MusicSmallR.lock) {
            try {
                // Perform the update operation
                musicSmallR.performUpdate(context, appWidgetManager, widgetIds);
            } catch (Exception e) {
                // Log any exceptions that occur
                Log.e("MusicSmallRNewTest", "Error in scheduled update", e);
            } finally {
                // Ensure these variables are reset after the update
                MusicSmallR.updatePending = false;
                MusicSmallR.pendingUpdate = null;
            }
        }
    }

    @Override
    public final void run() {
        // The type code selects the widget class.
        switch (this.type) {
            // The casts sit before the try, so a payload that does not match the type code throws
            // ClassCastException out of run() without reaching the finally, and the pending fields
            // stay set.
            case 0: {
                // MusicDisk update implementation
                // Get widget instance and context
                MusicDisk musicDisk = (MusicDisk) this.target;
                Context context = (Context) this.context;
                AppWidgetManager appWidgetManager = (AppWidgetManager) this.widgetManager;
                int[] widgetIds = (int[]) this.widgetIds;
                
                // Obtain the lock
                synchronized (MusicDisk.lock) {
                    try {
                        // Perform the update operation
                        musicDisk.performUpdate(context, appWidgetManager, widgetIds);
                    } catch (Exception e) {
                        // Log any exceptions that occur
                        Log.e("MusicDiskNewTest", "Error in scheduled update", e);
                    } finally {
                        // Ensure these variables are reset after the update
                        MusicDisk.updatePending = false;
                        MusicDisk.pendingUpdate = null;
                    }
                }
                break;
            }
            case 1: {
                // MusicSimple update implementation
                // Get widget instance and context
                MusicSimple musicSimple = (MusicSimple) this.target;
                Context context = (Context) this.context;
                AppWidgetManager appWidgetManager = (AppWidgetManager) this.widgetManager;
                int[] widgetIds = (int[]) this.widgetIds;
                
                // Obtain the lock
                synchronized (MusicSimple.lock) {
                    try {
                        // Perform the update operation
                        musicSimple.performUpdate(context, appWidgetManager, widgetIds);
                    } catch (Exception e) {
                        // Log any exceptions that occur
                        Log.e("MusicSimpleNewTest", "Error in scheduled update", e);
                    } finally {
                        // Ensure these variables are reset after the update
                        MusicSimple.updatePending = false;
                        MusicSimple.pendingUpdate = null;
                    }
                }
                break;
            }
            case 3: {
                // MusicSmall update implementation
                // Get widget instance and context
                MusicSmall musicSmall = (MusicSmall) this.target;
                Context context = (Context) this.context;
                AppWidgetManager appWidgetManager = (AppWidgetManager) this.widgetManager;
                int[] widgetIds = (int[]) this.widgetIds;
                
                // Obtain the lock
                synchronized (MusicSmall.updateLock) {
                    try {
                        // Perform the update operation
                        musicSmall.updateWidgets(context, appWidgetManager, widgetIds);
                    } catch (Exception e) {
                        // Log any exceptions that occur
                        Log.e("MusicSmallNewTest", "Error in scheduled update", e);
                    } finally {
                        // Ensure these variables are reset after the update
                        MusicSmall.updatePending = false;
                        MusicSmall.pendingUpdate = null;
                    }
                }
                break;
            }
            // Codes 4 to 10 keep the same lock, log and reset steps in separate methods.
            case 4:
                updateMusicSmallNew();
                break;
                case 5:
                updateMusicDisk();
                break;
                case 6:
                updateMusicLarge();
                break;
                case 7:
                updateMusicOval();
                break;
                case 9:
                updateMusicSimple();
                break;
                case 10:
                updateMusicSmall();
                break;
        }
    }
}
