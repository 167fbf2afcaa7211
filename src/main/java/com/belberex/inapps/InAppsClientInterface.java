/*
 * Receives every billing result as a single InAppsOperation.
 */
package com.belberex.inapps;

public interface InAppsClientInterface {
    void onInAppsResponse(InAppsOperation operation);
}
