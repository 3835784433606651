/*
 * Connects the InMobi interstitial SDK to the AdNetworkWorker lifecycle. initWorker reads
 * account_id and placement_id from the metadata, starts InMobiSdk and records its version. preload
 * and loadAd then create an InMobiInterstitial and request an ad, polling every 3 seconds while
 * the SDK is not yet initialized. One lazily built listener, reused across loads, turns InMobi
 * callbacks into the base class's notify calls for load, start, finish, failure and close.
 * initWorker must run first, because placementId stays 0 until it parses the metadata.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener

class AdNetworkWorker_InMobi(adNetworkKey: String) : AdNetworkWorker() {
    private var interstitial: InMobiInterstitial? = null
    private val networkKey = adNetworkKey
    private var accountId = ""
    /**
     * Filled only by initWorker and passed unchanged to every InMobiInterstitial created in
     * loadAd.
     */
    private var placementId: Long = 0
    override fun getAdNetworkKey(): String {
        return networkKey
    }

    override fun initWorker() {
        // Without an app context the worker returns with no state saved and no init error
        // notified.
        val context = AdfurikunSdk.getAppContext() ?: return
        val meta = getMetaData()
        val pid = meta?.getString("placement_id")
        val aid = meta?.getString("account_id")
        // A missing or blank id notifies an init error before any state is saved, so the worker
        // never reaches INITIALIZING.
        if (aid == null || aid.isBlank() || pid == null || pid.isBlank()) {
            val errorMsg = "${getLogPrefix()}: init is failed. account_id or placement_id is empty"
            LogUtil.debug("adfurikun", errorMsg)
            notifyInitError(errorMsg)
            return
        }
        FileUtil.saveAdnwState(getNotifyId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
        // placement_id must be a decimal number; toLong throws for anything else, and INITIALIZING
        // has already been saved by then.
        placementId = pid.toLong()
        accountId = aid

        // The init result is only logged here; loadAd decides readiness by polling
        // isSDKInitialized instead of waiting for this callback.
        InMobiSdk.init(context, aid, null, object : SdkInitializationListener {
            override fun onInitializationComplete(error: Error?) {
                if (error != null) {
                    LogUtil.debug_e("adfurikun", "InMobi Init failed -" + error.message)
                } else {
                    LogUtil.debug_e("adfurikun", "InMobi Init Successful")
                }
            }

        })
        // Test mode is on if either the global SDK flag or this worker's own flag is set.
        AdNetworkSetting.setInMobi(AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode)
        mSdkVersion = InMobiSdk.getVersion()
        LogUtil.debug("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:$mSdkVersion")
        // NOTHING is saved as soon as init returns, without waiting for the asynchronous callback
        // above.
        FileUtil.saveAdnwState(getNotifyId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
    }

    override fun preload() {
        // Resetting the counter here gives each external preload a full retry budget; retryPreload
        // does not reset it.
        mIncrementalRetryCount = 0
        loadAd()
    }

    private fun loadAd() {
        // A load already in flight makes repeat calls no-ops, so two interstitials are not
        // requested at once.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${getLogPrefix()} : preload() already loading. skip")
            return
        }
        if (!InMobiSdk.isSDKInitialized()) {
            // Retry every 3 seconds until the SDK is initialized or the retry time runs out
            if (mIncrementalRetryCount * 3000L < mRetryMilliSec * 1000L) {
                // With mRetryMilliSec of 15, the checks 0, 3000, 6000, 9000 and 12000 are below
                // 15000, so five retries are scheduled and the sixth check, at 15000, stops.
                mIncrementalRetryCount++
                AdfurikunSdk.getMainThreadHandler()?.postDelayed({ retryPreload() }, 3000L)
                LogUtil.detail("adfurikun", "${getLogPrefix()}: !isInitialized() Retry")
                return
            } else {
                // On timeout nothing is notified and mIsLoading is left as it was; only a log line
                // records it.
                LogUtil.detail("adfurikun", "${getLogPrefix()}: Retry Time Out")
                return
            }
        }
        val context = AdfurikunSdk.getAppContext() ?: return
        // The base preload runs only after the SDK is ready and a context exists, so the attempts
        // skipped above never reach it.
        super.preload()
        // Each load replaces any earlier interstitial, but all of them share the same cached
        // listener.
        interstitial = InMobiInterstitial(context, placementId, getEventListener())
        interstitial?.load()
    }


    /**
     * Built once by getEventListener and reused until destroy clears it.
     */
    private var eventListener: InterstitialAdEventListener? = null

    private fun getEventListener(): InterstitialAdEventListener {
        if (eventListener == null) {
            eventListener = object : InterstitialAdEventListener() {
                override fun onAdLoadSucceeded(inMobi: InMobiInterstitial, info: AdMetaInfo) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onAdLoadSucceeded")
                    // The creative id is stored before success is reported, so it is already set
                    // when notifyPrepareSuccess runs.
                    setCreativeId(info.creativeID)
                    notifyPrepareSuccess()
                }

                override fun onAdLoadFailed(inMobi: InMobiInterstitial, status: InMobiAdRequestStatus) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onAdLoadFailed")
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), message = status.message))
                }

                override fun onAdDisplayFailed(inMobi: InMobiInterstitial) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onAdDisplayFailed")
                    notifyFailedPlaying()
                }

                override fun onAdDisplayed(inMobi: InMobiInterstitial, info: AdMetaInfo) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onAdDisplayed")
                    notifyStartPlaying()
                }

                override fun onAdClicked(inMobi: InMobiInterstitial, params: Map<Any?, Any?>?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onAdClicked")
                    if (params != null) {
                        for (key in params.keys) {
                            val value = params[key]
                            LogUtil.detail("adfurikun", "Clicked $value $key")
                        }
                    }
                }


                override fun onAdDismissed(inMobi: InMobiInterstitial) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onAdDismissed")
                    // For an interstitial, dismissal counts as finishing playback; for a rewarded
                    // ad, finishing is reported only from onRewardsUnlocked, so closing one
                    // without a reward never reports a finish.
                    if (isInterstitial()) {
                        notifyFinishPlaying()
                    }
                    notifyAdClose()
                    // afterAdClose runs after the close notification.
                    afterAdClose()
                }

                override fun onAdWillDisplay(inMobi: InMobiInterstitial) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onAdWillDisplay")
                }

                override fun onUserLeftApplication(inMobi: InMobiInterstitial) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onUserLeftApplication")
                }

                override fun onRewardsUnlocked(inMobi: InMobiInterstitial, rewards: Map<Any, Any>) {
                    LogUtil.debug("adfurikun", "Ad rewards unlocked!")
                    for (key in rewards.keys) {
                        val value = rewards[key]
                        LogUtil.detail("adfurikun", "Unlocked $value $key")
                    }
                    // This mirrors onAdDismissed, so each ad type reports its finish exactly once,
                    // either here or on dismissal.
                    if (!isInterstitial()) {
                        notifyFinishPlaying()
                    }
                }

                override fun onAdFetchSuccessful(inMobi: InMobiInterstitial, info: AdMetaInfo) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onAdFetchSuccessful")
                }

                override fun onAdFetchFailed(inMobi: InMobiInterstitial, status: InMobiAdRequestStatus) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onAdFetchFailed")
                }

                override fun onAdImpression(inMobi: InMobiInterstitial) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onAdImpression")
                }

                override fun onRequestPayloadCreated(payload: ByteArray) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onRequestPayloadCreated")
                }

                override fun onRequestPayloadCreationFailed(status: InMobiAdRequestStatus) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InterstitialAdEventListener.onRequestPayloadCreationFailed")
                }
            }
        }
        return eventListener!!
    }

    private fun retryPreload() {
        // The loading flag is cleared so that the guard at the top of loadAd does not skip the
        // retried attempt.
        mIsLoading = false
        loadAd()
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun getAdNetworkName(): String {
        return "InMobi"
    }

    override fun isPrepared(): Boolean {
        // This is false when no interstitial has been created yet or after destroy.
        val prepared = interstitial?.isReady ?: false
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun isCheckParams(params: Bundle): Boolean {
        return AdNetworkSetting.isCheckParams(params, AdfurikunAdNetwork.AdNetwork.INMOBI)
    }

    override fun play() {
        super.play()
        // With no interstitial, nothing is shown and mIsPlaying stays unchanged, even though
        // super.play has already run.
        interstitial?.let {
            it.show()
            mIsPlaying = true
        }
    }

    override fun destroy() {
        super.destroy()
        interstitial = null
        // Clearing the cached listener makes the next getEventListener call build a new one.
        eventListener = null
    }

}
