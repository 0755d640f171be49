package licensing;

import android.content.Context;

/**
 * Stand-in for the store's licence server, which can't be had here. It always refuses: no run or
 * test can pass the licence check through it.
 */
public class LicenseChecker {
    public interface Callback {
        void allow();

        void dontAllow();
    }

    public LicenseChecker(Context context) {
    }

    public void checkAccess(Callback callback) {
        callback.dontAllow();
    }
}
