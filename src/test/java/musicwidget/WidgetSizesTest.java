/*
 * Checks the sizes that WidgetSizes and WidgetSize derive from the launcher's min width and height
 * options. WidgetSizes also takes a third int that changes the split. Each case compares all
 * fields at once against fixed numbers.
 */
package musicwidget;

import static org.junit.Assert.assertArrayEquals;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetSizesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the min width and height are set, the two keys these sizes are built from.
     */
    private static Bundle options(int width, int height) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        return options;
    }

    /**
     * Fixes the order used in every expected array: minSize, widthStep, heightStep, width, height.
     */
    private static int[] fields(WidgetSizes s) {
        return new int[]{s.minSize, s.widthStep, s.heightStep, s.width, s.height};
    }

    @Test
    public void shortWidgetSizesFromCappedWidth() {
        // Options of 250×100 still give minSize 200, so 200 is the most the width can contribute.
        assertArrayEquals(new int[]{200, 59, 15, 14, 200}, fields(new WidgetSizes(options(250, 100), context, 0)));
    }

    @Test
    public void tallWidgetSizesFromSmallerSide() {
        // For 160×180 the smaller side, 160, becomes minSize. The third argument alone changes the
        // steps and width: 2 gives 47/12/11, and 1 gives 14/11/16.
        assertArrayEquals(new int[]{160, 47, 12, 11, 160}, fields(new WidgetSizes(options(160, 180), context, 2)));
        assertArrayEquals(new int[]{160, 14, 11, 16, 160}, fields(new WidgetSizes(options(160, 180), context, 1)));
    }

    @Test
    public void noOptionsGiveTheDefaults() {
        // Null options fall back to a minSize of 168. With a third argument of 0 the height comes
        // out as 5, and with 1 it comes out as 168.
        assertArrayEquals(new int[]{168, 57, 12, 12, 5}, fields(new WidgetSizes(null, context, 0)));
        assertArrayEquals(new int[]{168, 12, 12, 24, 168}, fields(new WidgetSizes(null, context, 1)));
    }

    @Test
    public void diskCountsInTwentieths() {
        WidgetSize disk = new WidgetSize(context, options(180, 200));
        // The smaller side, 180, is divided into twentieths: 180 / 20 = 9 per unit. The expected
        // 54 is 6 units.
        assertArrayEquals(new int[]{180, 9, 54, 4}, new int[]{disk.size, disk.unit, disk.progressSize, disk.marginUnit});
    }
}
