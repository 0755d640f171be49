package musicres;

import android.graphics.drawable.Drawable;

/**
 * A row of MusicOval's player choice: a music app (or "System Default" with a null package) and
 * whether its row shows the check mark. Also imported as widgetmodels. and app.musicwidgetalt.
 */
public final class MusicOvalAppEntry {
    public final String title;
    public final String packageName;
    public final Drawable icon;
    public boolean showIndicator;

    public MusicOvalAppEntry(String title, String packageName, Drawable icon, boolean showIndicator) {
        this.title = title;
        this.packageName = packageName;
        this.icon = icon;
        this.showIndicator = showIndicator;
    }
}
