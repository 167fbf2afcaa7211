/*
 * Holds a face's eye points, bounding box, midpoint and eye distance.
 */
package com.belberex.fih.common.model;

import android.graphics.PointF;

public class MyFaceInfo {

    public PointF midPoint;
    public float eyeDistance;

    public PointF lefteye;
    public PointF righteye;

    public float x,y,width,height;
}
