/*
 * Renders text bitmaps and checks their colours and weight by sampling pixels. Per-word colours
 * are checked on TextBitmapCreatorColor, and the accent under the "material_you" preference on
 * TextBitmapCreator. A bold pass is compared with a regular pass by how much ink each leaves.
 */
package com.renroza.glass.widgets.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.renroza.glass.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextBitmapCreatorTest {

    /** The first opaque colour, the last inked colour (alpha over half) from left to right, and the inked count. */
    private static int[] solid(Bitmap b) {
        // The bitmap is scanned column by column from the left, each column top to bottom.
        int first = 0, last = 0, inked = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                int p = b.getPixel(x, y);
                // Pixels under half alpha (below 0x80) are skipped as anti-aliasing or background.
                if (p >>> 24 < 0x80) continue;
                // Any opaque pixel is non-zero (alpha 0xFF), so once first is set it never
                // changes.
                if (first == 0 && p >>> 24 == 0xFF) first = p;
                inked++;
                // Alpha is forced to 0xFF so a semi-opaque edge compares as its plain colour. For
                // example 0x80FF0000 becomes 0xFFFF0000.
                last = p | 0xFF000000;
            }
        }
        return new int[]{first, last, inked};
    }

    @Test
    public void wordsTakeTheirColoursAndAccentFollowsMaterialYou() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The leftmost opaque pixel belongs to the first word and the last inked one to the last
        // word. The two asserts below therefore show the words drawn in different colours.
        int[] words = solid(TextBitmapCreatorColor.createTextBitmap(ctx, "HH II", 20, 15, new int[]{18, 30}, false));
        assertEquals(ctx.getColor(R.color.internid_red_primary), words[0]);
        assertEquals(ctx.getColor(R.color.black), words[1]);

        // commit() writes the preference before returning, so the next render already reads the
        // flag.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("material_you", true).commit();
        int[] regular = solid(TextBitmapCreator.createTextBitmap(ctx, "HH", 20, 15, 18, false));
        int[] bold = solid(TextBitmapCreator.createTextBitmap(ctx, "HH", 20, 15, 18, true));
        assertEquals(ctx.getColor(R.color.light_theme_primary_material_you), regular[0]);
        // Same text and size, so more inked pixels can only come from the thicker bold strokes.
        assertTrue(bold[2] > regular[2]);
    }
}
