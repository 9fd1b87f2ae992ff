// Stand-in for the MoPub SDK's mediation adapter of a network; AdManager uses only its name.
package com.mopub.mobileads;

public class UnityAdsAdapterConfiguration {
}
