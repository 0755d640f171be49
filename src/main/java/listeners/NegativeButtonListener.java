package listeners;

import android.content.DialogInterface;

/** A dialog's negative button: closes the dialog (kind 9, the picker's "Internet Required"). */
public final class NegativeButtonListener implements DialogInterface.OnClickListener {
    public final int kind;

    public NegativeButtonListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
