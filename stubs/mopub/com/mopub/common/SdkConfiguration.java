// Stand-in for the MoPub SDK's configuration. The stand-in mediates no ad networks, so it keeps
// none of their settings.
package com.mopub.common;

import java.util.Map;

public class SdkConfiguration {

    public static class Builder {

        public Builder(String adUnitId) {
        }

        public Builder withMediatedNetworkConfiguration(String adapterConfigurationClass, Map<String, String> configuration) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
