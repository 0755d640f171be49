package com.renroza.glass.widgets.helper;

/**
 * A catalogue entry: label, preview drawable, grid size ("2x2"), size class ("mid"), the provider
 * it pins, the permission it needs first (or null), and whether its card spans the row.
 */
public class WidgetItem {
    private final String name;
    private final int previewLayout;
    private final String size;
    private final String sizeStr;
    private final Class widgetClass;
    private final String permission;
    private final boolean showFullWidth;

    public WidgetItem(String name, int previewLayout, String size, String sizeStr, Class widgetClass, String permission) {
        this(name, previewLayout, size, sizeStr, widgetClass, permission, false);
    }

    public WidgetItem(String name, int previewLayout, String size, String sizeStr, Class widgetClass, String permission, boolean showFullWidth) {
        this.name = name;
        this.previewLayout = previewLayout;
        this.size = size;
        this.sizeStr = sizeStr;
        this.widgetClass = widgetClass;
        this.permission = permission;
        this.showFullWidth = showFullWidth;
    }

    public String getName() {
        return name;
    }

    public int getPreviewLayout() {
        return previewLayout;
    }

    public String getSize() {
        return size;
    }

    public String getSizeStr() {
        return sizeStr;
    }

    public Class getWidgetClass() {
        return widgetClass;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isShowFullWidth() {
        return showFullWidth;
    }
}
