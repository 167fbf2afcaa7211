/*
 * Under the US locale, 100 metres becomes 100 / 0.3048 = 328.0839 feet, shown to two decimals.
 */
package com.belberex.utils;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class AppUtilsTest {

    @Test
    public void shortImperialDistancesAreGivenInFeet() {
        // Saves the default locale so the finally block can restore it for other tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            assertEquals("328.08 ft", AppUtils.getDistanceString(100));
            assertEquals("328.08 feet away", AppUtils.getDistanceStringWithVerbose(100));
        } finally {
            Locale.setDefault(before);
        }
    }
}
