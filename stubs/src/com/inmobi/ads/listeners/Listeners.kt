// Stand-in for the InMobi SDK's listeners, which no registry serves: the callbacks that the
// bundled ad workers override, each doing nothing by default.
package com.inmobi.ads.listeners

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial

abstract class InterstitialAdEventListener {
    open fun onAdLoadSucceeded(inMobi: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdLoadFailed(inMobi: InMobiInterstitial, status: InMobiAdRequestStatus) {}
    open fun onAdDisplayFailed(inMobi: InMobiInterstitial) {}
    open fun onAdDisplayed(inMobi: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdClicked(inMobi: InMobiInterstitial, params: Map<Any?, Any?>?) {}
    open fun onAdDismissed(inMobi: InMobiInterstitial) {}
    open fun onAdWillDisplay(inMobi: InMobiInterstitial) {}
    open fun onUserLeftApplication(inMobi: InMobiInterstitial) {}
    open fun onRewardsUnlocked(inMobi: InMobiInterstitial, rewards: Map<Any, Any>) {}
    open fun onAdFetchSuccessful(inMobi: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdFetchFailed(inMobi: InMobiInterstitial, status: InMobiAdRequestStatus) {}
    open fun onAdImpression(inMobi: InMobiInterstitial) {}
    open fun onRequestPayloadCreated(payload: ByteArray) {}
    open fun onRequestPayloadCreationFailed(status: InMobiAdRequestStatus) {}
}

abstract class BannerAdEventListener {
    open fun onAdClicked(inMobiBanner: InMobiBanner, hashMap: MutableMap<Any?, Any?>?) {}
    open fun onAdDismissed(inMobiBanner: InMobiBanner) {}
    open fun onAdDisplayed(inMobiBanner: InMobiBanner) {}
    open fun onAdFetchFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {}
    open fun onAdFetchSuccessful(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {}
    open fun onAdImpression(inMobiBanner: InMobiBanner) {}
    open fun onAdLoadFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {}
    open fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {}
    open fun onRequestPayloadCreated(bytes: ByteArray) {}
    open fun onRequestPayloadCreationFailed(inMobiAdRequestStatus: InMobiAdRequestStatus) {}
    open fun onRewardsUnlocked(inMobiBanner: InMobiBanner, hashMap: MutableMap<Any?, Any?>) {}
    open fun onUserLeftApplication(inMobiBanner: InMobiBanner) {}
}
