package tasks;

import android.util.Log;

/** A task MainActivity posts once on the app's first launch (kind 1); it holds no screen. */
public final class DelayedAction implements Runnable {
    public final int kind;

    public DelayedAction(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        Log.d("MainActivity", "First launch");
    }
}
