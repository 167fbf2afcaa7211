/*
 * Declares a callback for when ad network adapters finish initializing, receiving a map of adapter
 * configurations keyed by string.
 */
package app.ads.callbacks;

import androidx.annotation.NonNull;

import com.mopub.common.AdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;

import java.util.Map;

public interface AdapterConfigurationListener extends OnNetworkInitializationFinishedListener {
    void onAdapterConfigurationsInitialized(@NonNull Map<String, AdapterConfiguration> adapterConfigurations);
}
