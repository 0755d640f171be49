/*
 * Maps an animation fraction onto a curve stored as evenly spaced samples, blending linearly
 * between the two samples around the input; the table needs at least two entries.
 */
package app.animation;

import android.view.animation.Interpolator;


/*
 * Interpolator that uses linear interpolation between values from a fixed table.
 */
public abstract class LookupInterpolator implements Interpolator {
  public final float[] values;
  public final float step;

  public LookupInterpolator(float[] values) {
    this.values = values;
    step = 1f / (values.length - 1);
  }

  @Override
  public final float getInterpolation(float input) {
    if (input >= 1f) {
      return 1f;
    }
    if (input <= 0f) {
      return 0f;
    }
    // For five values (step 0.25), input 0.6 gives index 2 and fraction 0.4, so the result is 40%
    // of the way from values[2] to values[3].
    int index = Math.min((int) (input * (values.length - 1)), values.length - 2);
    float start = values[index];
    float indexNormalized = (input - index * step) / step;
    return (values[index + 1] - start) * indexNormalized + start;
  }
}
