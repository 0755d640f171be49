package sorting;

import com.renroza.glass.widgets.activities.AppEntry;

import java.util.Comparator;

/**
 * Orders an app-selection screen's entries by label, ignoring case. The kind names the screen
 * (2 LargeR, 3 R, 4 Rounded, 6 SquareR, 7 Vertical); all of them sort alike.
 */
public final class LabelComparator implements Comparator<AppEntry> {
    public final int kind;

    public LabelComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(AppEntry a, AppEntry b) {
        return a.label.compareToIgnoreCase(b.label);
    }
}
