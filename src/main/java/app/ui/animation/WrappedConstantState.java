/*
 * Every overridden method switches on kind to decide how drawables are produced. Kind 0 returns
 * the very drawable it was built with. Kind 1 forwards each request to a wrapped ConstantState and
 * places the result in a new AnimatedDrawableWrapper. Kind 2 builds a StateBackedDrawable around
 * this state. The overloads taking Resources or a theme forward those arguments only where a case
 * handles them. Other kinds go to the base class, which in Android routes them to the plainer
 * newDrawable.
 */
package app.ui.animation;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import graphics.AnimatedDrawableWrapper;
import shape.StateBackedDrawable;

// kind 0 hands out a shared drawable, kind 1 wraps another ConstantState, kind 2 backs a StateBackedDrawable.
public final class WrappedConstantState extends Drawable.ConstantState {

    /**
     * 0, 1 or 2. Any other value takes the default branches and so behaves the same as kind 2.
     */
    public final int kind;

    /**
     * A SharedStateDrawable for kind 0 or a Drawable.ConstantState for kind 1. It is cast on each
     * use, so a mismatch fails there with ClassCastException.
     */
    public final Object source;

    /**
     * Takes kind and source unchecked; their pairing must match the casts in the methods below.
     */
    public WrappedConstantState(final int kind, final Object source) {
        super();
        this.kind = kind;
        this.source = source;
    }

    /**
     * Kind 0, holding the drawable that newDrawable hands out.
     */
    public WrappedConstantState(final SharedStateDrawable source) {
        super();
        this.kind = 0;
        this.source = source;
    }



    @Override
    public int getChangingConfigurations() {
        // Only kind 1 reports configuration changes, taken from the wrapped state; the others
        // report none.
        switch (this.kind) {
            case 0: {
                return 0;
            }

            case 1: {
                return ((Drawable.ConstantState) this.source).getChangingConfigurations();
            }

            default: {
                return 0;
            }

        }
    }


    @Override
    public Drawable newDrawable() {
        switch (this.kind) {
            case 0: {
                // The same instance on every call, so all users share one drawable and its mutable
                // state.
                return (Drawable)(SharedStateDrawable)source;
            }

            case 1: {
                // The inner drawable's callback becomes the wrapper's callback, so its
                // invalidation requests pass through the wrapper.
                final AnimatedDrawableWrapper wrapper = new AnimatedDrawableWrapper(null);
                (wrapper.delegate = ((Drawable.ConstantState) this.source).newDrawable()).setCallback(wrapper.callback);
                return (Drawable)wrapper;
            }

            default: {
                // Passes this state so the new drawable can reach back to it.
                return (Drawable)new StateBackedDrawable(this);
            }

        }
    }


    @Override
    public Drawable newDrawable(final Resources resources) {
        switch(kind) {
            default:
                // Kind 0 and unknown kinds: the base class calls newDrawable(), so kind 0 still
                // returns its shared drawable.
                return super.newDrawable(resources);
            case 1: {

                AnimatedDrawableWrapper wrapper = new AnimatedDrawableWrapper(null);
                // The resources go to the wrapped state, so the inner drawable is created against
                // them.
                wrapper.delegate = ((Drawable.ConstantState) this.source).newDrawable(resources);
                wrapper.delegate.setCallback(wrapper.callback);
                return (Drawable)wrapper;
            }

            case 2: {
                return (Drawable)new StateBackedDrawable(this);
            }

        }

    }




    @Override
    public boolean canApplyTheme() {
        switch (this.kind) {

            case 1:
                return ((Drawable.ConstantState) this.source).canApplyTheme();

            default:
                // Kinds other than 1 take the base class answer.
                return super.canApplyTheme();
        }

    }


    @Override
    public Drawable newDrawable(final Resources resources, final Resources.Theme theme) {

        switch(kind) {
            default:
                // Kinds 0 and 2 go through the base class, which calls newDrawable(resources).
                // Kind 2 therefore still gets a StateBackedDrawable, and kind 0 its shared
                // drawable.
                return super.newDrawable(resources, theme);
            case 1: {
                AnimatedDrawableWrapper wrapper = new AnimatedDrawableWrapper(null);
                wrapper.delegate = ((Drawable.ConstantState) this.source).newDrawable(resources, theme);
                wrapper.delegate.setCallback(wrapper.callback);
                return (Drawable)wrapper;
            }

        }

    }

}
