package com.belberex.fih.common;

import android.graphics.Point;
import android.graphics.Typeface;
import android.view.View;

import java.util.HashMap;

/**
 * App-wide settings: screen metrics and scale worked out at start, fonts, filter labels and the
 * ads flag (true until "no ads" is owned).
 */
public class AppSettings {
    public static int screenWidth;
    public static int screenHeight;
    public static int contentHeight;
    public static int statusBarHeight;
    public static int navigationHeight;
    public static int barsHeight;

    /**
     * Stays 1 until the start metrics are worked out, so any size scaled before then keeps its raw
     * value.
     */
    public static float appScale = 1;
    public static float density = 1;

    public static boolean isTablet = false;
    public static boolean isKindle = false;
    /**
     * The restore on resume sets this false when a "no ads" purchase is owned, and back to true
     * when none is.
     */
    public static boolean useAds = true;
    public static boolean useAmazonServices = false;

    public static Typeface fontBold;
    public static Typeface fontLight;
    public static Typeface fontSF;

    public static HashMap<Integer, String> catsLabels = new HashMap<>();
    public static HashMap<Integer, String> holesLabels = new HashMap<>();
    public static HashMap<Integer, String> skinLabels = new HashMap<>();
    public static HashMap<Integer, String> genderLabels = new HashMap<>();

    // Reference size of a scenario preview (the thumbnails are 290x200)
    public static Point previewRefSize = new Point(290, 200);

    // Swallows taps so they don't reach the views below
    public static View.OnClickListener emptyClick = v -> { };

    /**
     * Replaced by each new messaging token the service receives.
     */
    public static String FIRToken = "";
}
