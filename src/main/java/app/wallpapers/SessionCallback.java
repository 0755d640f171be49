package app.wallpapers;

import android.content.DialogInterface;

/**
 * The info dialog's "Got it" button (kind 1, the one the settings tab uses): closes the dialog.
 */
public final class SessionCallback implements DialogInterface.OnClickListener {
    public final int kind;

    public SessionCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
