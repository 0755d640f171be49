package model;

/**
 * A code and its label, as WidgetEntry hands it on.
 */
public class FilterEntry {
    public int code;
    public String label;
}
