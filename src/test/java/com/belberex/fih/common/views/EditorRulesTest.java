/*
 * Checks two editor rules in a Robolectric run, using the grid screen and editor opened by
 * EditorFragmentTest's helpers. The first test drives applyAdjust once per mode and slider value
 * and compares the colour matrix read back from the first hole image. The second test feeds a
 * bitmap and a face description to onStillImageProcessed and checks where the hole image lands
 * against the base image's zoom and pan. Both tests read and write the fragment's fields directly,
 * so they depend on those fields staying visible to this package.
 */
package com.belberex.fih.common.views;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PointF;
import android.graphics.Rect;

import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.model.ImageAdjusts;
import com.belberex.fih.common.model.MyFaceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    /**
     * Resets the first adjustment set before each call, so every check starts from the defaults
     * rather than from the previous slider. It then reads back the ColorMatrix of the filter that
     * applyAdjust put on the first hole image.
     */
    static float[] adjust(EditorFragment ed, int mode, int value) {
        ed.adjustments.get(0).reset();
        ed.adjustMode = mode;
        ed.applyAdjust(value);
        ColorMatrix m = new ColorMatrix();
        ((ColorMatrixColorFilter) ed.holeImages.get(0).getColorFilter()).getColorMatrix(m);
        return m.getArray();
    }

    /**
     * Builds a 4x5 colour matrix from the three colour rows (15 values). It sets index 18, the
     * alpha row's alpha factor, to 1, so alpha passes through unchanged.
     */
    static float[] rows(float... rgb) {
        float[] m = new float[20];
        System.arraycopy(rgb, 0, m, 0, 15);
        m[18] = 1;
        return m;
    }

    @Test
    public void applyAdjustBuildsTheColourMatrixFromTheSliders() {
        MainActivity a = EditorFragmentTest.launchGrid();
        EditorFragment ed = EditorFragmentTest.open(a, 0);
        float[] identity = new ColorMatrix().getArray();

        // A value of 9999 leaves the matrix as identity and the stored value at its reset value of
        // 50.
        assertArrayEquals(identity, adjust(ed, 4098, 9999), 1e-4f); // all at 50
        assertEquals(50, ed.adjustments.get(0).brightness);
        // Mode 4098 moves the offset column: 100 gives +50 on each colour and 0 gives -50, so the
        // offset is the value minus 50.
        assertArrayEquals(rows(1, 0, 0, 0, 50, 0, 1, 0, 0, 50, 0, 0, 1, 0, 50), adjust(ed, 4098, 100), 1e-4f);
        assertArrayEquals(rows(1, 0, 0, 0, -50, 0, 1, 0, 0, -50, 0, 0, 1, 0, -50), adjust(ed, 4098, 0), 1e-4f);
        // Mode 4099 scales the diagonal: 100 gives 2 and 0 gives 0, so the factor is the value
        // divided by 50.
        assertArrayEquals(rows(2, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 2, 0, 0), adjust(ed, 4099, 100), 1e-4f);
        assertArrayEquals(rows(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), adjust(ed, 4099, 0), 1e-4f);
        // no saturation: every colour row is the luminance
        assertArrayEquals(rows(0.213f, 0.715f, 0.072f, 0, 0, 0.213f, 0.715f, 0.072f, 0, 0, 0.213f, 0.715f, 0.072f, 0, 0),
                adjust(ed, 4100, 0), 1e-4f);
        // hue at either end turns half way round, keeping each row's sum at 1
        float[] halfTurn = rows(-0.574f, 1.43f, 0.144f, 0, 0, 0.426f, 0.43f, 0.144f, 0, 0, 0.426f, 1.43f, -0.856f, 0, 0);
        // Each row sums to 1, for example -0.574 + 1.43 + 0.144. The wider tolerance of 1e-3
        // allows for the three-digit expected values.
        assertArrayEquals(halfTurn, adjust(ed, 4101, 100), 1e-3f);
        assertArrayEquals(halfTurn, adjust(ed, 4101, 0), 1e-3f);
        // After the value 0 the stored hue is 0, even though the matrix shows a half turn.
        assertEquals(0, ed.adjustments.get(0).hue);
    }

    @Test
    public void aFoundFaceIsZoomedToTheHoleAndCentredOnIt() {
        MainActivity a = EditorFragmentTest.launchGrid();
        EditorFragment ed = EditorFragmentTest.open(a, 0);
        MyFaceInfo face = new MyFaceInfo();
        face.lefteye = new PointF(300, 400);
        face.righteye = new PointF(500, 400);
        face.x = 250;
        face.y = 300;
        face.width = 300;
        face.height = 400;

        // A non-default brightness is set first, so the last assertion proves that processing a
        // new image resets the adjustments.
        ed.adjustments.get(0).brightness = 80;
        ed.onStillImageProcessed(Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888), face);

        // In this editor the first hole image is placed against holesRects index 1.
        Rect hole = ed.imageSet.holesRects.get(1);
        float baseZoom = ed.baseImage.getZoom();
        PointF pan = ed.baseImage.getPan();
        // the eyes span half the hole's width on screen
        assertEquals(hole.width() * baseZoom / 2, 200 * ed.holeImages.get(0).getZoom(), 0.01f);
        // the face box centre lands on the hole centre
        float[] centre = {400, 500};
        ed.holeImages.get(0).matrix.mapPoints(centre);
        assertEquals(hole.centerX() * baseZoom + pan.x, centre[0], 0.5f);
        assertEquals(hole.centerY() * baseZoom + pan.y, centre[1], 0.5f);
        assertEquals(new ImageAdjusts().brightness, ed.adjustments.get(0).brightness);
    }
}
