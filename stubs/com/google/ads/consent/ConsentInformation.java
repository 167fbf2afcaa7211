// Stand-in for Google's consent library (com.google.ads.consent); no consent server here.
// The user's location is never known, the status stays UNKNOWN, and every update request fails.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private static ConsentInformation instance;

    private final List<String> testDevices = new ArrayList<>();
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null)
            instance = new ConsentInformation();
        return instance;
    }

    public void addTestDevice(String deviceId) {
        testDevices.add(deviceId);
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    /** No server has told where the user is, so the answer is always "unknown" (true). */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /** Reports the failure on the main looper: there is no consent server to ask. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onFailedToUpdateConsentInfo("Could not reach the consent server (none is configured here)."));
    }
}
