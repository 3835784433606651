/*
 * Connects the Mintegral SDK to the AdNetworkWorker lifecycle and serves either interstitial or
 * rewarded video, chosen by isInterstitial. initWorker reads the app, placement and unit keys from
 * mOptions, starts the Mintegral SDK and builds one handler. That handler's listener turns SDK
 * callbacks into the base class's notify methods. preload, play and isPrepared then work only on
 * that handler and check its isReady flag. destroy clears caches and drops both handlers, so after
 * it these methods do nothing until initWorker builds a handler again.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.mbridge.msdk.out.SDKInitStatusListener

/**
 * adNetworkKey is passed on to the saved adapter state, to load-failure reports and to
 * AdNetworkError, so failures are tied to this network entry.
 */
internal class AdNetworkWorker_Mintegral constructor(
    override val adNetworkKey: String
) : AdNetworkWorker() {

    override val adNetworkName: String
        get() = "Mintegral"

    /**
     * Works only when the handler for the current mode exists and reports isReady; otherwise
     * nothing happens beyond super.play(). If soundStatus is neither ENABLE nor DISABLE, no mute
     * setting is passed before show().
     */
    override fun play() {
        super.play()

        if (isInterstitial) {
            interstitialHandler?.let {
                if (it.isReady) {
                    // 2: play with sound, 1: play muted
                    if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.ENABLE) {
                        it.playVideoMute(2)
                    } else if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.DISABLE) {
                        it.playVideoMute(1)
                    }

                    // mIsPlaying is set before show() in both branches. Only the rewarded branch
                    // of isPrepared reads it, so a rewarded video that is already showing is not
                    // reported as ready again.
                    mIsPlaying = true
                    it.show()
                }
            }
        } else {
            rewardVideoHandler?.let {
                if (it.isReady) {
                    mIsPlaying = true

                    // 2: play with sound, 1: play muted
                    if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.ENABLE) {
                        it.playVideoMute(2)
                    } else if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.DISABLE) {
                        it.playVideoMute(1)
                    }

                    it.show()
                }
            }
        }
    }

    /**
     * The mIsLoading guard stops a second load from overlapping. super.preload() runs only when a
     * load actually starts, that is when a handler exists and is not yet ready. If initWorker
     * failed or never built a handler, the call does nothing.
     */
    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }

        if (isInterstitial) {
            interstitialHandler?.let {
                if (!it.isReady) {
                    super.preload()
                    it.load()
                }
            }
        } else {
            rewardVideoHandler?.let {
                if (!it.isReady) {
                    super.preload()
                    it.load()
                }
            }
        }
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    /**
     * Checking the parameter Bundle is handed to AdNetworkSetting under the MINTEGRAL entry.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    /**
     * Interstitial readiness is just isReady. Rewarded readiness also needs mIsPlaying to be
     * false: a ready rewarded handler with mIsPlaying true gives false. A missing handler gives
     * false in both modes.
     */
    override fun isPrepared(): Boolean {
        var prepared = false

        if (isInterstitial) {
            interstitialHandler?.let {
                prepared = it.isReady
            }
        } else {
            rewardVideoHandler?.let {
                if (it.isReady && !mIsPlaying) {
                    prepared = true
                }
            }
        }

        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    /**
     * If appContext is null, the method returns without calling notifyInitFail. A blank app_key or
     * app_id, or a blank placement_id or unit_id, ends in notifyInitFail with a message naming
     * which pair was missing.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: mintegral init")

        val context = AdfurikunSdk.appContext ?: return
        val appKey = mOptions?.getString(KEY_APP_KEY) ?: ""
        val appId = mOptions?.getString(KEY_APP_ID) ?: ""

        val message: String
        if (!appKey.isBlank() && !appId.isBlank()) {
            val placementId = mOptions?.getString(KEY_PLACEMENT_ID) ?: ""
            val unitId = mOptions?.getString(KEY_UNIT_ID) ?: ""
            if (!placementId.isBlank() && !unitId.isBlank()) {
                // INITIALIZING is saved before the SDK init call. Both init callbacks reset the
                // state to NOTHING, so the saved state shows only whether init is still running,
                // not whether it succeeded.
                FileUtil.saveAdnwState(appId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

                val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
                val configMap = mBridgeSDK.getMBConfigurationMap(appId, appKey)
                // When getMBConfigurationMap returns null, SDK setup and init are skipped. The
                // handler is still built and the SDK version is still recorded below.
                if (configMap != null) {
                    AdNetworkSetting.setMintegral(context, mBridgeSDK)
                    mBridgeSDK.init(configMap, context, object : SDKInitStatusListener {
                        override fun onInitFail(message: String?) {
                            FileUtil.saveAdnwState(appId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                            LogUtil.debug("adfurikun", "${logPrefix()}: SDKInitStatusListener.onInitFail message: $message")
                        }

                        override fun onInitSuccess() {
                            FileUtil.saveAdnwState(appId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                            LogUtil.debug("adfurikun", "${logPrefix()}: SDKInitStatusListener.onInitSuccess")
                        }
                    })
                }

                // The handler is built right after init is requested, without waiting for
                // onInitSuccess or onInitFail. An init failure does not stop the handler from
                // being created.
                if (isInterstitial) {
                    loadInterstitial(context, placementId, unitId)
                } else {
                    loadRewardVideo(context, placementId, unitId)
                }

                // The version string is stored in mSdkVersion and logged. The early return skips
                // the failure path below.
                mSdkVersion = "MAL_16.8.81"
                LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
                return
            }
            message = "${logPrefix()}: init is failed. placement_id is empty or unit_id is empty"
        } else {
            message = "${logPrefix()}: init is failed. app_key is empty or app_id is empty"
        }

        LogUtil.debug("adfurikun", message)
        notifyInitFail(message)
    }

    /**
     * Builds and stores the interstitial handler but does not load it; loading starts in preload.
     * The listener sets up how the SDK's interstitial events reach the base class.
     */
    private fun loadInterstitial(context: Context, placementId: String, unitId: String) {
        val handler = MBNewInterstitialHandler(context, placementId, unitId)
        handler.setInterstitialVideoListener(object : NewInterstitialListener {

            override fun onLoadCampaignSuccess(mBridgeIds: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: NewInterstitialListener.onLoadCampaignSuccess placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
            }

            // Readiness is reported on resource load, not on campaign load, so play() is only
            // expected once the creative resources are in place.
            override fun onResourceLoadSuccess(mBridgeIds: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: NewInterstitialListener.onResourceLoadSuccess placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
                notifyPrepareSuccess()
            }

            override fun onResourceLoadFail(mBridgeIds: MBridgeIds?, msg: String?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: NewInterstitialListener.onResourceLoadFail placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}, message: $msg")
                // A load failure is reported twice: once through sendLoadFail with isRetry set to
                // true, and once through notifyLoadFail. A null message becomes an empty string in
                // both.
                sendLoadFail(adNetworkKey, errorMessage = msg ?: "", isRetry = true)
                notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = msg ?: ""))
            }

            override fun onAdShow(mBridgeIds: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: NewInterstitialListener.onAdShow placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
                notifyStartPlaying()
            }

            // notifyAdClose runs before finishAdClose, so the close is announced before the base
            // class finishes the close handling.
            override fun onAdClose(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: NewInterstitialListener.onAdClose placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
                notifyAdClose()
                finishAdClose()
            }

            override fun onShowFail(mBridgeIds: MBridgeIds?, msg: String?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: NewInterstitialListener.onShowFail placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}, message: $msg")
                // A show failure is passed on with an empty string in place of a null message.
                notifyFailedPlaying(errorMessage = msg ?: "")
            }

            override fun onVideoComplete(mBridgeIds: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: NewInterstitialListener.onVideoComplete placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
                notifyFinishPlaying()
            }

            override fun onEndcardShow(mBridgeIds: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: NewInterstitialListener.onEndcardShow placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
            }

            // This callback and the click and end-card callbacks only log. No notify method is
            // called for them.
            override fun onAdCloseWithNIReward(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: NewInterstitialListener.onAdCloseWithNIReward placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
            }

            override fun onAdClicked(mBridgeIds: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: NewInterstitialListener.onAdClicked placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
            }
        })

        interstitialHandler = handler
    }

    /**
     * Builds and stores the rewarded handler, which is loaded later by preload. Its listener maps
     * rewarded video events onto the same notify methods the interstitial listener uses.
     */
    private fun loadRewardVideo(context: Context, placementId: String, unitId: String) {
        val handler = MBRewardVideoHandler(context, placementId, unitId)
        handler.setRewardVideoListener(object : RewardVideoListener {

            // Readiness is reported on onVideoLoadSuccess. onLoadSuccess below only logs.
            override fun onVideoLoadSuccess(mBridgeIds: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: RewardVideoListener.onVideoLoadSuccess placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
                notifyPrepareSuccess()
            }

            override fun onLoadSuccess(mBridgeIds: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: RewardVideoListener.onLoadSuccess placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
            }

            override fun onVideoLoadFail(mBridgeIds: MBridgeIds?, msg: String?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: RewardVideoListener.onVideoLoadFail placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}, message: $msg")
                // Handled the same way as an interstitial load failure: a retry-flagged
                // sendLoadFail, then notifyLoadFail, with a null message turned into an empty
                // string.
                sendLoadFail(adNetworkKey, errorMessage = msg ?: "", isRetry = true)
                notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = msg ?: ""))
            }

            override fun onAdShow(mBridgeIds: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: RewardVideoListener.onAdShow placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
                notifyStartPlaying()
            }

            // notifyAdClose is called before finishAdClose, in the same order as the interstitial
            // close.
            override fun onAdClose(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: RewardVideoListener.onAdClose placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
                notifyAdClose()
                finishAdClose()
            }

            override fun onShowFail(mBridgeIds: MBridgeIds?, msg: String?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: RewardVideoListener.onShowFail placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}, message: $msg")
                notifyFailedPlaying(errorMessage = msg ?: "")
            }

            override fun onVideoComplete(mBridgeIds: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: RewardVideoListener.onVideoComplete placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
                notifyFinishPlaying()
            }

            override fun onEndcardShow(mBridgeIds: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: RewardVideoListener.onEndcardShow placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
            }

            override fun onVideoAdClicked(mBridgeIds: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: RewardVideoListener.onVideoAdClicked placementId: ${mBridgeIds?.placementId}, unitId: ${mBridgeIds?.unitId}")
            }
        })

        rewardVideoHandler = handler
    }

    /**
     * super.destroy() runs first. The rewarded handler clears both its bitmap and its video cache,
     * while the interstitial handler clears only its video cache. Nulling both handlers makes
     * later play and preload calls do nothing and makes isPrepared return false.
     */
    override fun destroy() {
        super.destroy()

        rewardVideoHandler?.let {
            it.clearBitmapCache()
        }
        rewardVideoHandler?.let {
            it.clearVideoCache()
        }
        rewardVideoHandler = null

        interstitialHandler?.let {
            it.clearVideoCache()
        }
        interstitialHandler = null
    }

    /**
     * initWorker sets at most one of these two handlers per call, the one matching isInterstitial.
     */
    private var rewardVideoHandler: MBRewardVideoHandler? = null
    private var interstitialHandler: MBNewInterstitialHandler? = null

    /**
     * These are the keys initWorker reads from the mOptions Bundle. Any of them that is missing or
     * blank makes init fail.
     */
    companion object {
        private const val KEY_APP_ID = "app_id"
        private const val KEY_APP_KEY = "app_key"
        private const val KEY_PLACEMENT_ID = "placement_id"
        private const val KEY_UNIT_ID = "unit_id"
    }
}
