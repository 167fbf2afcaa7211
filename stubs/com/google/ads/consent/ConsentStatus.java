// Stand-in for Google's consent library (com.google.ads.consent); no consent server here.
package com.google.ads.consent;

public enum ConsentStatus {
    NON_PERSONALIZED,
    PERSONALIZED,
    UNKNOWN
}
