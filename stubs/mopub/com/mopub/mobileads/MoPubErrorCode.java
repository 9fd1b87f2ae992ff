// Stand-in for the MoPub SDK's error codes: the two failures that the stand-in's ads report.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    SDK_NOT_INITIALIZED,
    AD_NOT_READY
}
