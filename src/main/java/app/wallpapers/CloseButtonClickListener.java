package app.wallpapers;

import android.app.Activity;
import android.view.View;

/** The catalogue's close button: closes the app's screen. */
public final class CloseButtonClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        ((Activity) view.getContext()).finish();
    }
}
