/*
 * Holds an immutable title and icon resource id for one catalogue category.
 */
package com.renroza.glass.widgets.helper;

/** A catalogue category: its title and icon. */
public class WidgetCategory {
    private final String name;
    /**
     * A drawable resource id, passed through unchanged.
     */
    private final int iconResource;

    public WidgetCategory(String name, int iconResource) {
        this.name = name;
        this.iconResource = iconResource;
    }

    public String getName() {
        return name;
    }

    public int getIconResource() {
        return iconResource;
    }
}
