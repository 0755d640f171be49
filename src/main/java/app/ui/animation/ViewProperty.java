/*
 * Adapts two animatable values to android.util.Property. One is the text opacity of an
 * ExtendedFloatingActionButton as a Float, the other is the image matrix of an ImageView. For
 * opacity, get measures the current text alpha against the alpha that the button's color list
 * gives for its drawable state. set then rebuilds the text color from that state color with a
 * scaled alpha.
 */
package app.ui.animation;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Property;
import android.widget.ImageView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import motion.Interpolation;

// kind 0 animates the label opacity of an ExtendedFloatingActionButton, kind 1 the matrix of an ImageView.
public final class ViewProperty extends Property {
    public final int kind;
    /**
     * A FabMotion for kind 0; for kind 1, the Matrix that get fills and returns on every call.
     */
    public final Object target;

    public ViewProperty() {
        super(Matrix.class, "imageMatrixProperty");
        kind = 1;
        target = new Matrix();

    }

    @Override
    public final Object get(Object object) {
        switch (kind) {
            case 0: {
                final ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton)object;
                // Alpha of the list's color for the button's current drawable state. The default
                // color of the list reached through the target is the fallback.
                final int alpha = Color.alpha(fab.f0.getColorForState(fab.getDrawableState(), ((FabMotion) this.target).fab.f0.getDefaultColor()));
                // Current text alpha over the state alpha, both scaled to 0..1. For example, text
                // alpha 102 against state alpha 204 gives 0.4 / 0.8 = 0.5, passed as the fraction
                // to lerp.
                return Interpolation.lerp(0.0f, 1.0f, Color.alpha(fab.getCurrentTextColor()) / 255.0f / (alpha / 255.0f));
            }

            default: {
                final ImageView imageView = (ImageView)object;
                final Matrix matrix = (Matrix)target;
                // Copied into the one shared Matrix, so each call returns the same object and
                // overwrites what an earlier caller received.
                matrix.set(imageView.getImageMatrix());
                return matrix;
            }
        }
    }


    @Override
    public final void set(Object object, Object value) {
        switch (kind) {

            case 0: {
                final ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton)object;
                final Float opacity = (Float)value;
                final int colorForState = fab.f0.getColorForState(fab.getDrawableState(), ((FabMotion) this.target).fab.f0.getDefaultColor());
                // Interpolates from 0 to the state alpha by opacity, then scales back to 0..255;
                // the int cast truncates.
                final int alpha = (int)(255.0f * Interpolation.lerp(0.0f, Color.alpha(colorForState) / 255.0f, opacity));
                // Keeps the state color's red, green and blue, so only the alpha changes.
                final ColorStateList textColor = ColorStateList.valueOf(Color.argb(alpha, Color.red(colorForState), Color.green(colorForState), Color.blue(colorForState)));
                // At exactly 1.0 the original color list is passed back, which restores its
                // per-state colors instead of the single-color copy.
                if (opacity == 1.0f) {
                    fab.l(fab.f0);
                    return;
                }
                fab.l(textColor);
                return;
            }

            default: {
                ((ImageView)object).setImageMatrix((Matrix)value);
            }
        }
    }


    /**
     * Kind 0: a Float property whose target supplies the fallback color.
     */
    public ViewProperty(final FabMotion target) {
        super(Float.class, "LABEL_OPACITY_PROPERTY");
        this.kind = 0;
        this.target = target;
    }
}
