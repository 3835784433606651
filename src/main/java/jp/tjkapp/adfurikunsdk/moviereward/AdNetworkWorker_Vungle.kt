/*
 * Connects the Vungle ads SDK to the AdNetworkWorker flow. initWorker reads the application and
 * placement ids from the options and starts VungleAds once. preload resets the retry counter, and
 * loadAd builds an InterstitialAd or RewardedAd for the placement; while the SDK is not yet
 * initialized, loadAd retries every 3 seconds until the timeout. The shared listener passes SDK
 * callbacks to the notify methods only when the ad's placement matches the stored one. The fields
 * set by initWorker and loadAd are read by play and isPrepared, so initWorker must run before
 * preload, and preload before play.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseFullscreenAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

/**
 * Vungle
 */
class AdNetworkWorker_Vungle(private val adNetworkKey: String): AdNetworkWorker() {
    /**
     * Set only in initWorker. Until then it is null, so every listener callback, play and
     * isPrepared do nothing or return false.
     */
    private var placementId: String? = null
    /**
     * Replaced on every successful loadAd and never cleared after the ad closes, so play and
     * isPrepared always see the most recent ad.
     */
    private var fullscreenAd: BaseFullscreenAd? = null

//----------------------------------------------------------------------------------------------
// private
//----------------------------------------------------------------------------------------------
    private fun createRewardedAdListener(): RewardedAdListener {
        // A new listener is made for each load and serves both ad types. Each forwarding callback
        // ignores events when the stored placement is blank or differs from baseAd.placementId.
        return object : RewardedAdListener {
            override fun onAdRewarded(baseAd: BaseAd) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdListener.onAdRewarded")
                placementId?.let {
                    if (!it.isNullOrBlank() && it == baseAd.placementId) {
                        // Rewarded ads report finish here; interstitials report it from onAdEnd
                        // instead, so finish is not sent twice for one ad.
                        notifyFinishPlaying()
                    }
                }
            }

            override fun onAdLoaded(baseAd: BaseAd) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdListener.onAdLoaded baseAd.placementId:${baseAd.placementId}, baseAd.creativeId:${baseAd.creativeId}")
                placementId?.let {
                    if (!it.isNullOrBlank() && it == baseAd.placementId) {
                        notifyPrepareSuccess()
                    }
                }
                // The creative id is updated even when the placement check above fails.
                updateCreativeId(baseAd.creativeId)
            }

            override fun onAdClicked(baseAd: BaseAd) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdListener.onAdClicked")
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                LogUtil.debug_e("adfurikun", "${getLogPrefix()}: RewardedAdListener.onAdFailedToLoad baseAd.placementId:${baseAd.placementId}")
                LogUtil.debug_e("adfurikun", adError.toString())
                placementId?.let {
                    if (!it.isNullOrBlank() && it == baseAd.placementId) {
                        // The error is recorded before notifyLoadFail reports it, using the same
                        // code and message.
                        saveAdNetworkError(AdNetworkError(adNetworkKey, adError.code, adError.localizedMessage))
                        notifyLoadFail(adNetworkKey, adError.code, adError.localizedMessage, true)
                    }
                }
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdListener.onAdFailedToPlay, reason: ${adError.localizedMessage}")
                placementId?.let {
                    if (!it.isNullOrBlank() && it == baseAd.placementId) {
                        // A null message is passed on as an empty string.
                        notifyFailedPlaying(adError.code, adError.localizedMessage ?: "")
                    }
                }
            }

            override fun onAdStart(baseAd: BaseAd) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdListener.onAdStart")
                placementId?.let {
                    if (!it.isNullOrBlank() && it == baseAd.placementId) {
                        notifyStartPlaying()
                    }
                }
            }

            override fun onAdImpression(baseAd: BaseAd) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdListener.onAdImpression")
            }

            override fun onAdEnd(baseAd: BaseAd) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdListener.onAdEnd")
                placementId?.let {
                    if (!it.isNullOrBlank() && it == baseAd.placementId) {
                        // Only interstitials report finish here, before the close notifications,
                        // because rewarded ads already did so in onAdRewarded.
                        if (isInterstitial()) {
                            notifyFinishPlaying()
                        }
                        notifyAdClose()
                        afterAdClose()
                    }
                }
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdListener.onAdLeftApplication")
            }
        }
    }

    /**
     * Called by the delayed retry. It clears mIsLoading first so that the guard in loadAd does not
     * skip the retry.
     */
    private fun resetLoadingAndLoad(worker: AdNetworkWorker_Vungle) {
        worker.mIsLoading = false
        worker.loadAd()
    }

    /**
     * Retries are allowed while count*3000 ms is below the timeout in ms. With a 10 second
     * timeout, counts 0, 1, 2 and 3 (0, 3000, 6000 and 9000 ms) each schedule a retry, and count 4
     * (12000 ms) stops, so at most 4 retries run.
     */
    private fun loadAd() {
        if (!mIsLoading) {
            if (VungleAds.isInitialized()) {
                // 動画読込開始
                super.preload()
                AdfurikunSdk.appContext?.let { context ->
                    val tempFullscreenAd =
                        if(isInterstitial()) {
                            // A missing placement becomes an empty string here, but initWorker
                            // only lets a non-blank placement through.
                            val adLoadFor = placementId ?: ""
                            InterstitialAd(context, adLoadFor).apply {
                                setAdListener(createRewardedAdListener())
                            }
                        } else {
                            val adLoadFor = placementId ?: ""
                            RewardedAd(context, adLoadFor).apply {
                                setAdListener(createRewardedAdListener())
                            }
                        }
                    // The load starts before the field is assigned. Callbacks find this worker
                    // through the listener's placement check, not through fullscreenAd.
                    tempFullscreenAd.load()
                    fullscreenAd = tempFullscreenAd
                }
            } else {
                // 未初期化のため、タイムアウトまで再試行する
                if (getRetryCount() * 3000L < getRetryTimeout() * 1000L) {
                    // リトライカウンターを進める
                    setRetryCount(getRetryCount() + 1)
                    // 3秒後に再試行
                    AdfurikunSdk.runOnMainThread({ resetLoadingAndLoad(this) }, 3000)
                    LogUtil.detail("adfurikun", "${getLogPrefix()}: !isInitialized() Retry")
                } else {
                    // No further retry is scheduled and no load failure is reported from this
                    // branch.
                    LogUtil.detail("adfurikun", "${getLogPrefix()}: Retry Time Out")
                }
            }
        } else {
            LogUtil.detail("adfurikun", "${getLogPrefix()} : preload() already loading. skip")
        }
    }

//----------------------------------------------------------------------------------------------
// public
//----------------------------------------------------------------------------------------------
    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    /**
     * Both application_id and placement_reference_id are required, and a missing one calls
     * notifyInitFail. The stored network state goes to INITIALIZING and then back to NOTHING on
     * success, on error, or when the SDK was already initialized. Without an app context nothing
     * happens.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()} : Vungle init")
        AdfurikunSdk.appContext?.let { context ->
            val adAppKey = getOptions()?.getString("application_id")
            if (null != adAppKey) {
                placementId = getOptions()?.getString("placement_reference_id")
                val placement = placementId
                // vungle SDKの初期化
                if (null != placement && !placement.isNullOrBlank()) {
                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

                    AdNetworkSetting.setVungle()

                    // VungleAds is initialized only once per process. Later workers skip init and
                    // reset the state right away.
                    if (!VungleAds.isInitialized()) {
                        VungleAds.init(context, adAppKey, object : InitializationListener {
                            override fun onSuccess() {
                                FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                LogUtil.debug("adfurikun", "${getLogPrefix()}: InitializationListener.onSuccess")
                            }

                            // An init error only resets the state and logs it. Later loads keep
                            // retrying in loadAd until the timeout.
                            override fun onError(vungleError: VungleError) {
                                FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                LogUtil.debug_e("adfurikun", "${getLogPrefix()}: InitializationListener.onError, reason: ${vungleError.localizedMessage}")
                            }
                        })
                    } else {
                        FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                    }
                    // Read right after the init call, without waiting for the callback to finish.
                    mSdkVersion = VungleAds.getSdkVersion()
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
                } else {
                    val message = "${getLogPrefix()}: init is failed. placement_id is empty"
                    LogUtil.debug("adfurikun", message)
                    notifyInitFail(message)
                }
            } else {
                val message = "${getLogPrefix()}: init is failed. application_id is empty"
                LogUtil.debug("adfurikun", message)
                notifyInitFail(message)
            }
        }
    }

    override fun isCheckParams(params: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(params, AdfurikunAdNetwork.AdNetwork.VUNGLE)
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * mIsPlaying is set before the playable check. When no ad is loaded or canPlayAd is false,
     * play() returns without calling play on the ad.
     */
    override fun play() {
        super.play()
        placementId?.let {
            mIsPlaying = true
            val isAdPlayable = fullscreenAd?.canPlayAd() ?: false
            if (isAdPlayable) {
                fullscreenAd?.play()
            }
        }
    }

    override fun isPrepared(): Boolean {
        // True only with a stored placement, an initialized SDK and a loaded ad that reports
        // canPlayAd. A null fullscreenAd gives false.
        val isAdLoaded = placementId?.let { VungleAds.isInitialized() && fullscreenAd?.canPlayAd() == true } ?: false
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: ${isAdLoaded}")
        return isAdLoaded
    }

    override fun preload() {
        // 読み込みカウンター設定
        setRetryCount(0)
        // Because the counter is reset to 0 first, each preload call gets a full timeout window of
        // retries.
        loadAd()
    }
}
