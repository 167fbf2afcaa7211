/*
 * Tests the ScenariosManager pixel helpers on small bitmaps. getMaskRect gives the padded bounding
 * box of the black holes in a white mask. maskFix and maskTransparent set each pixel's alpha from
 * its colour.
 */
package com.belberex.fih.common.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScenariosManagerTest {

    /** A white mask with black holes. */
    static Bitmap mask(Rect... holes) {
        // The mask is 100 by 80 pixels, so its last pixel is at (99, 79), the bound seen in the
        // edge case below.
        Bitmap m = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        m.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (Rect r : holes) new Canvas(m).drawRect(r, black);
        return m;
    }

    @Test
    public void maskRectIsTheSampledHoleBoxPaddedAndKeptInside() {
        // sampled every 5 px: x 40..55 and y 30..45, then 10 px around
        assertEquals(new Rect(30, 20, 65, 55), ScenariosManager.getMaskRect(mask(new Rect(40, 30, 60, 50))));
        // at the edges the padding stops inside the bitmap
        assertEquals(new Rect(0, 0, 99, 79), ScenariosManager.getMaskRect(mask(new Rect(0, 0, 8, 8), new Rect(92, 72, 100, 80))));
    }

    @Test
    public void maskFixMakesRedTheAlphaAndMaskTransparentKeepsOnlyTheHole() {
        int[] colors = {Color.WHITE, Color.BLACK, 0xFF808080, 0xFFFEFEFE};
        Bitmap fixed = Bitmap.createBitmap(colors, 4, 1, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        ScenariosManager.maskFix(fixed);
        // The expected alpha follows each colour's channel value: white 255, black 0, grey 0x80 =
        // 128, near-white 0xFE = 254.
        int[] alpha = {255, 0, 128, 254};
        for (int i = 0; i < 4; i++) assertEquals(alpha[i], Color.alpha(fixed.getPixel(i, 0)));

        Bitmap holes = Bitmap.createBitmap(colors, 4, 1, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        ScenariosManager.maskTransparent(holes);
        // Of these four colours, only pure white becomes transparent. Even 0xFEFEFE stays fully
        // opaque, along with black and grey.
        int[] kept = {0, 255, 255, 255};
        for (int i = 0; i < 4; i++) assertEquals(kept[i], Color.alpha(holes.getPixel(i, 0)));
    }
}
