package app.resources;

// Attribute resource ids read as a styleable.
public abstract class ResourceIds {
    /**
     * One attribute only, so index 0 is the sole valid styleable index.
     */
    public static final int[] ids = {
            2130969971
    };
}
