// Stand-in for the MoPub SDK's reward of a rewarded ad; the game reads nothing of it.
package com.mopub.common;

public class MoPubReward {
}
