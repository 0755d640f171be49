package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The snake game's tick receiver that GameUpdateService's alarm names; the game is not in this
 * code, so it does nothing.
 */
public class GameUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
