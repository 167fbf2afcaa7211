/*
 * Four image adjustment levels, each starting at 50 and returned to 50 by reset.
 */
package com.belberex.fih.common.model;

public class ImageAdjusts {
    public int brightness = 50;
    public int saturation = 50;
    public int contrast = 50;
    public int hue = 50;

    public void reset() {
        brightness = 50;
        saturation = 50;
        contrast = 50;
        hue = 50;
    }
}
