/*
 * Connects the maio v2 SDK to the AdNetworkWorker contract. It loads and shows either an
 * interstitial or a rewarded ad for the spot_id taken from the network parameters. initWorker
 * reads the spot id and records the SDK version. preload starts a load through Interstitial.loadAd
 * or Rewarded.loadAd, chosen by isInterstitial(), and the load callbacks set isLoaded, which
 * isPrepared combines with the held ad object and the play flag. play shows the held ad, and the
 * show callbacks report start, completion, close and failure. Each callback object is built once
 * on first use and reused until destroy clears it along with the ads.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import jp.maio.sdk.android.v2.Version
import jp.maio.sdk.android.v2.interstitial.IInterstitialLoadCallback
import jp.maio.sdk.android.v2.interstitial.IInterstitialShowCallback
import jp.maio.sdk.android.v2.interstitial.Interstitial
import jp.maio.sdk.android.v2.request.MaioRequest
import jp.maio.sdk.android.v2.rewarddata.RewardData
import jp.maio.sdk.android.v2.rewarded.IRewardedLoadCallback
import jp.maio.sdk.android.v2.rewarded.IRewardedShowCallback
import jp.maio.sdk.android.v2.rewarded.Rewarded

open class AdNetworkWorker_Maio(private val adNetworkKey: String) : AdNetworkWorker() {
    override fun getAdNetworkKey() = adNetworkKey
    override fun getAdNetworkName() = "Maio"

    /**
     * Set only in initWorker; while null or blank, loadAd does nothing and isPrepared returns
     * false.
     */
    private var spotId: String? = null

    private var rewarded: Rewarded? = null
    private var rewardedLoadCallback: IRewardedLoadCallback? = null
    private var rewardedShowCallback: IRewardedShowCallback? = null

    private var interstitial: Interstitial? = null
    private var interstitialLoadCallback: IInterstitialLoadCallback? = null
    private var interstitialShowCallback: IInterstitialShowCallback? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag}: maio init")

        // A null adNetworkParams also gives a null spotId and so takes the error branch below.
        spotId = adNetworkParams?.getString("spot_id")
        if (!spotId.isNullOrBlank()) {
            // The version lookup is the only step between these two state writes, so the state
            // returns to NOTHING straight away.
            FileUtil.saveAdnwState(context, getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

            mSdkVersion = Version.getInstance().toString()
            LogUtil.debug("adfurikun", "${logTag}: >>>>>> sdk_version:$mSdkVersion")

            FileUtil.saveAdnwState(context, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
        } else {
            val err = "${logTag}: init is failed. media_id is empty"
            LogUtil.debug("adfurikun", err)
            notifyInitError(err)
        }
    }

    override fun preload() {
        // Resets the load state through the base class before each load attempt.
        setLoadState(0)
        loadAd()
    }

    private fun loadAd() {
        // Stops a second SDK load request from starting while one is still in progress.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logTag} : preload() already loading. skip")
            return
        }

        if (!spotId.isNullOrBlank()) {
            // Without an application context nothing is loaded and no error is reported.
            AdfurikunSdk.getAppContext()?.also { context ->
                super.preload()

                // The elvis fallback is needed because spotId is a mutable property and cannot be
                // smart-cast; the blank check above keeps it from being used. mIsTestMode is
                // passed straight to the SDK request.
                val maioRequest = MaioRequest(spotId ?: "", mIsTestMode)
                // The returned ad object is kept at once, but it counts as ready only after the
                // load callback sets isLoaded.
                if (isInterstitial()) {
                    getInterstitialLoadCallback()?.also { callback ->
                        interstitial = Interstitial.loadAd(maioRequest, context, callback)
                    }
                } else {
                    getRewardedLoadCallback()?.also { callback ->
                        rewarded = Rewarded.loadAd(maioRequest, context, callback)
                    }
                }
            }
        }
    }

    /**
     * Set to true only by the loaded callbacks; cleared on load failure and when play starts.
     */
    private var isLoaded:Boolean = false
    override fun isPrepared(): Boolean {
        // Example: an interstitial has loaded and is not playing, so this is true; after play,
        // mIsPlaying is true and isLoaded is false, so it stays false until the next successful
        // load.
        val prepared = spotId.isNullOrBlank().not() &&
                        !mIsPlaying &&
                        isLoaded &&
                        (if (isInterstitial()) interstitial != null else rewarded != null)
        LogUtil.debug("adfurikun", "${logTag}: try isPrepared: $prepared")
        return prepared
    }

    /**
     * Reports that this network accepts test mode, which reaches the SDK through mIsTestMode in
     * loadAd.
     */
    override fun isProvideTestMode(): Boolean {
        return true
    }

    /**
     * Parameter validation is delegated to AdNetworkSetting using the MAIO network rules.
     */
    override fun isCheckParams(adNetworkParams: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(adNetworkParams, AdfurikunAdNetwork.AdNetwork.MAIO)
    }

    override fun play() {
        super.play()
        AdfurikunSdk.getAppContext()?.also { context ->
            if (isInterstitial()) {
                // The show callback is fetched or created here, so each show reuses the same
                // callback object.
                interstitial?.show(context, getInterstitialShowCallback())
            } else {
                rewarded?.show(context, getRewardedShowCallback())
            }
            // The flags change only when an application context was available. Marking the ad as
            // playing and unloaded makes isPrepared false until the close callback resets the play
            // state and a new load succeeds.
            mIsPlaying = true
            isLoaded = false
        }
    }

    override fun destroy() {
        super.destroy()
        // Clearing the callbacks makes the getters build new objects on the next load or show.
        rewarded = null
        rewardedLoadCallback = null
        rewardedShowCallback = null

        interstitial = null
        interstitialLoadCallback = null
        interstitialShowCallback = null
    }

    // //////////////////////////////////////////////////////////////////
    //
    // other methods
    //
    // //////////////////////////////////////////////////////////////////
    private fun getInterstitialLoadCallback(): IInterstitialLoadCallback? {
        // Built lazily, so every interstitial load shares one callback instance.
        if (interstitialLoadCallback == null) {
            interstitialLoadCallback = object : IInterstitialLoadCallback {
                override fun loaded(interstitial: Interstitial) {
                    LogUtil.debug("adfurikun", "${logTag}: IInterstitialLoadCallback.loaded spotId:$spotId")
                    isLoaded = true
                    notifyPrepareSuccess()
                }

                override fun failed(interstitial: Interstitial, reason: Int) {
                    LogUtil.debug("adfurikun", "${logTag}: IInterstitialLoadCallback.failed spotId:$spotId, errorCode: $reason")
                    isLoaded = false
                    // The failure goes to sendLoadFail with retry enabled, and then to the load
                    // error listener with the same SDK reason code.
                    sendLoadFail(getAdNetworkKey(), reason, isRetry = true)
                    notifyLoadError(AdNetworkError(getAdNetworkKey(), reason))
                }
            }
        }
        return interstitialLoadCallback
    }

    private fun getInterstitialShowCallback(): IInterstitialShowCallback? {
        if (interstitialShowCallback == null) {
            interstitialShowCallback = object : IInterstitialShowCallback {
                override fun opened(interstitial: Interstitial) {
                    LogUtil.debug("adfurikun", "${logTag}: IInterstitialShowCallback.opened spotId:$spotId")
                    // Playback start is reported when the SDK opens the ad.
                    notifyPlayStart()
                }

                // With no reward event for interstitials, closing counts as completion and close
                // together.
                override fun closed(interstitial: Interstitial) {
                    LogUtil.debug("adfurikun", "${logTag}: IInterstitialShowCallback.closed spotId:$spotId")
                    notifyPlayComplete()
                    notifyAdClose()
                    resetPlayState()
                }

                override fun failed(interstitial: Interstitial, reason: Int) {
                    LogUtil.debug("adfurikun", "${logTag}: IInterstitialShowCallback.failed spotId:$spotId, errorCode: $reason")
                    // Only the SDK reason code is forwarded; this handler does not change the play
                    // flags.
                    notifyFailedPlaying(reason)
                }

                // Clicks are logged but not reported further.
                override fun clicked(interstitial: Interstitial) {
                    LogUtil.debug("adfurikun", "${logTag}: IInterstitialShowCallback.clicked spotId:$spotId")
                }
            }
        }
        return interstitialShowCallback
    }

    private fun getRewardedLoadCallback(): IRewardedLoadCallback? {
        // Built lazily, so every rewarded load shares one callback instance.
        if (rewardedLoadCallback == null) {
            rewardedLoadCallback = object : IRewardedLoadCallback {
                override fun loaded(rewarded: Rewarded) {
                    LogUtil.debug("adfurikun", "${logTag}: IRewardedLoadCallback.loaded spotId:$spotId")
                    isLoaded = true
                    notifyPrepareSuccess()
                }

                override fun failed(rewarded: Rewarded, reason: Int) {
                    LogUtil.debug("adfurikun", "${logTag}: IRewardedLoadCallback.failed spotId:$spotId, errorCode: $reason")
                    isLoaded = false
                    // Same failure path as the interstitial load: a retryable load-fail report,
                    // then a load error carrying the reason.
                    sendLoadFail(getAdNetworkKey(), reason, isRetry = true)
                    notifyLoadError(AdNetworkError(getAdNetworkKey(), reason))
                }
            }
        }

        return rewardedLoadCallback
    }

    private fun getRewardedShowCallback(): IRewardedShowCallback? {
        if (rewardedShowCallback == null) {
            rewardedShowCallback = object : IRewardedShowCallback {
                override fun opened(rewarded: Rewarded) {
                    LogUtil.debug("adfurikun", "${logTag}: IRewardedShowCallback.opened spotId:$spotId")
                    notifyPlayStart()
                }

                // For rewarded ads, closing reports only the close; completion comes from the
                // rewarded event below.
                override fun closed(rewarded: Rewarded) {
                    LogUtil.debug("adfurikun", "${logTag}: IRewardedShowCallback.closed spotId:$spotId")
                    notifyAdClose()
                    resetPlayState()
                }

                // A show failure forwards only the SDK reason code to the failure listener.
                override fun failed(rewarded: Rewarded, reason: Int) {
                    LogUtil.debug("adfurikun", "${logTag}: IRewardedShowCallback.failed spotId:$spotId, errorCode: $reason")
                    notifyFailedPlaying(reason)
                }

                // Clicks are logged but not reported further.
                override fun clicked(rewarded: Rewarded) {
                    LogUtil.debug("adfurikun", "${logTag}: IRewardedShowCallback.clicked spotId:$spotId")
                }

                // Completion is reported only when the SDK grants the reward; the reward data
                // itself is not read.
                override fun rewarded(rewarded: Rewarded, rewardData: RewardData) {
                    LogUtil.debug("adfurikun", "${logTag}: IRewardedShowCallback.rewarded spotId:$spotId")
                    notifyPlayComplete()
                }
            }
        }

        return rewardedShowCallback
    }
}
