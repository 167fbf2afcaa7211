/*
 * Groups a scenario image with lists of hole rectangles and hole mask bitmaps.
 */
package com.belberex.fih.common.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

public class ScenarioImageSet {
    public Bitmap image;
    public ArrayList<Rect> holesRects = new ArrayList<>();
    public ArrayList<Bitmap> holesMasks = new ArrayList<>();
}
