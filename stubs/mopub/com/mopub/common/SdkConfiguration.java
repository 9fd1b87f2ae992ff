// Stand-in for the MoPub SDK's configuration: the ad unit that initializes the SDK and the
// settings of each mediated network, by the name of its adapter configuration class.
package com.mopub.common;

import java.util.HashMap;
import java.util.Map;

public class SdkConfiguration {

    private final String adUnitId;
    private final Map<String, Map<String, String>> mediatedNetworkConfigurations;

    private SdkConfiguration(String adUnitId, Map<String, Map<String, String>> mediatedNetworkConfigurations) {
        this.adUnitId = adUnitId;
        this.mediatedNetworkConfigurations = mediatedNetworkConfigurations;
    }

    public static class Builder {

        private final String adUnitId;
        private final Map<String, Map<String, String>> mediatedNetworkConfigurations = new HashMap<>();

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withMediatedNetworkConfiguration(String adapterConfigurationClass, Map<String, String> configuration) {
            mediatedNetworkConfigurations.put(adapterConfigurationClass, configuration);
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(adUnitId, mediatedNetworkConfigurations);
        }
    }
}
