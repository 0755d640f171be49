/*
 * Mutable pair of an int code and a label, which toFilterEntry copies field by field into a new
 * FilterEntry.
 */
package app.widget.battery;

import model.FilterEntry;

public final class WidgetEntry {
    public int code;
    public String label;

    public WidgetEntry(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Leaves code at 0 and label null until they are assigned.
     */
    public WidgetEntry(){}

    public FilterEntry toFilterEntry() {
        FilterEntry entry = new FilterEntry();
        entry.code = code;
        entry.label = label;
        return entry;
    }
}
