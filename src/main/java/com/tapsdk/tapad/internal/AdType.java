/*
 * The four ad kinds that callers pass to the loader.
 */
package com.tapsdk.tapad.internal;

public enum AdType {
    Banner, RewardedAd, NativeFeedAd, SplashAd
}
