/*
 * Loads and shows an InMobi banner for the mediation layer. initWorker reads account_id and
 * placement_id from getOptions(), starts InMobiSdk and stores the ids. preload resets the retry
 * count and calls tryLoad, which loads only once the SDK reports it is initialized; until then
 * tryLoad reposts itself every 3 seconds until the retry timeout runs out. One lazily built
 * BannerAdEventListener turns SDK callbacks into notifyClick, notifyLoadFail and
 * notifyLoadSuccess, and sets loaded, which isPrepared returns. play only needs a banner to exist
 * and starts the viewable checker once.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk

/**
 * Wraps one InMobi banner. Its settings come from getOptions() in initWorker, and tryLoad builds
 * a new InMobiBanner for every load.
 */
class BannerWorker_InMobi(private val adNetworkKey: String) : BannerWorker() {

    companion object {
        /**
         * Runs on the main thread after the 3000 ms delay posted by tryLoad. mIsLoading is cleared
         * first because tryLoad returns at once while it is set.
         */
        private fun retryPreload(worker: BannerWorker_InMobi) {
            worker.mIsLoading = false
            worker.tryLoad()
        }
    }

    /**
     * Set only in initWorker, after both options pass the blank check.
     */
    private var accountId = ""
    /**
     * Parsed from the placement_id option and 0 until initWorker succeeds. It is passed to each
     * new InMobiBanner and reported as a string in the ad info.
     */
    private var placementId: Long = 0

    /**
     * Replaced by each tryLoad. getNativeAdView hands this view out, and play treats null as
     * nothing to show.
     */
    private var banner: InMobiBanner? = null
    private var listener: BannerAdEventListener? = null
    /**
     * True only from onAdLoadSucceeded until the next tryLoad or destroy.
     */
    private var loaded = false

    /**
     * Destroys the current banner and drops the listener, so a later tryLoad builds both anew
     * through getListener.
     */
    override fun destroy() {
        super.destroy()
        banner?.let {
            it.destroy()
        }
        banner = null
        listener = null
        loaded = false
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "InMobi"
    }

    override fun getNativeAdView(): View? {
        return banner
    }

    override fun initWorker() {
        // Without an app context nothing is read or reported, and the worker stays uninitialized.
        val context = AdfurikunSdk.getAppContext() ?: return

        // These locals shadow the fields of the same names, which is why the assignments below use
        // this.
        val placementId = getOptions()?.getString("placement_id")
        val accountId = getOptions()?.getString("account_id")
        // Either option missing or blank ends init with notifyInitFail before any state is saved.
        if (accountId.isNullOrBlank() || placementId.isNullOrBlank()) {
            val msg = "${getLogPrefix()}: init is failed. account_id or placement_id is empty"
            LogUtil.debug("adfurikun", msg)
            notifyInitFail(msg)
            return
        }
        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

        // placement_id must be a decimal integer string, since toLong() throws
        // NumberFormatException otherwise.
        this.placementId = placementId.toLong()
        this.accountId = accountId

        // The completion callback only logs and does not gate loading. tryLoad checks
        // InMobiSdk.isSDKInitialized() instead and retries until it is true.
        InMobiSdk.init(context, accountId, null) {
            if (it != null) {
                LogUtil.debug_e("adfurikun", "InMobi Init failed -" + it.message)
            } else {
                LogUtil.debug_e("adfurikun", "InMobi Init Successful")
            }
        }

        // Test mode is on when either the SDK-wide flag or this worker's mIsTestMode is set.
        AdNetworkSetting.setInMobi(AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode)
        mSdkVersion = InMobiSdk.getVersion()

        LogUtil.debug("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:$mSdkVersion")
        // Saved right after init is requested, without waiting for the InMobi callback.
        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
    }

    override fun isCheckParams(param: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(param, AdfurikunAdNetwork.AdNetwork.INMOBI)
    }

    override fun isPrepared(): Boolean {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $loaded")
        return loaded
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Needs a banner built by tryLoad. Before the first load or after destroy it reports
     * PLAYER_ITEM_PLAY_FAILURE. The viewable checker is only created while
     * isViewableCheckerCreated() is false.
     */
    override fun play() {
        // A banner exists once tryLoad has run, even if its load has not finished, because loaded
        // is not checked here.
        if (null != banner) {
            // The flag guard keeps repeated play calls from creating a second viewable checker.
            if (false == isViewableCheckerCreated()) {
                setViewableCheckerCreated(true)
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun preload() {
        // Each new preload starts a fresh retry budget for tryLoad's wait on an uninitialized SDK.
        setRetryCount(0)
        tryLoad()
    }

    /**
     * Built once and reused for every banner that tryLoad creates, until destroy clears it. Only
     * the click, load-failure and load-success callbacks reach the worker; the others only log.
     */
    private fun getListener(): BannerAdEventListener {
        if (listener == null) {
            listener = object : BannerAdEventListener() {
                override fun onAdClicked(inMobiBanner: InMobiBanner, hashMap: MutableMap<Any?, Any?>?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdClicked")
                    // Each extra click entry is logged at detail level, and a null map is skipped.
                    hashMap?.keys?.forEach {
                        val value = hashMap[it]
                        LogUtil.detail("adfurikun", "Clicked $value $it")
                    }
                    notifyClick()
                }

                override fun onAdDismissed(inMobiBanner: InMobiBanner) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdDismissed")
                }

                override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdDisplayed")
                }

                override fun onAdFetchFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdFetchFailed")
                }

                override fun onAdFetchSuccessful(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdFetchSuccessful")
                }

                override fun onAdImpression(inMobiBanner: InMobiBanner) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdImpression")
                }

                override fun onAdLoadFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdLoadFailed")
                    // The InMobi status message becomes the error message, and no code is passed.
                    notifyLoadFail(
                        AdNetworkError(
                            adNetworkKey = getAdNetworkKey(),
                            message = inMobiAdRequestStatus.message
                        )
                    )
                }

                override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onAdLoadSucceeded")
                    // isBanner() selects banner info and any other format gets rectangle info;
                    // both carry the placement id.
                    val adInfo = if (isBanner()) {
                        AdfurikunBannerAdInfo(this@BannerWorker_InMobi, getAdNetworkKey(), placementId.toString())
                    } else {
                        AdfurikunRectangleAdInfo(this@BannerWorker_InMobi, getAdNetworkKey(), placementId.toString())
                    }
                    setCreativeId(adMetaInfo.creativeID)
                    adInfo.mediaTypeStatus = "Image"
                    notifyLoadSuccess(adInfo)
                    // Set after notifyLoadSuccess returns, and cleared again by the next tryLoad.
                    loaded = true
                }

                override fun onRequestPayloadCreated(bytes: ByteArray) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onRequestPayloadCreated")
                }

                override fun onRequestPayloadCreationFailed(inMobiAdRequestStatus: InMobiAdRequestStatus) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onRequestPayloadCreationFailed")
                }

                override fun onRewardsUnlocked(inMobiBanner: InMobiBanner, hashMap: MutableMap<Any?, Any?>) {
                    LogUtil.debug("adfurikun", "Ad rewards unlocked!")
                    hashMap.keys.forEach {
                        val value = hashMap[it]
                        LogUtil.detail("adfurikun", "Unlocked $value $it")
                    }
                }

                override fun onUserLeftApplication(inMobiBanner: InMobiBanner) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdEventListener.onUserLeftApplication")
                }
            }
        }
        return listener!!
    }

    private fun tryLoad() {
        // ロード中はスキップ
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${getLogPrefix()} : preload() already loading. skip")
            return
        }
        // Only an initialized SDK can take the load; otherwise control falls through to the retry
        // branch below.
        if (InMobiSdk.isSDKInitialized()) {
			// Without an app context this returns with no retry scheduled.
			val context = AdfurikunSdk.getAppContext() ?: return
            super.preload()
            // Cleared before the new banner replaces the old one, so isPrepared is false during
            // the load.
            loaded = false
            banner = InMobiBanner(context, placementId)
            // The shared listener reports this banner's results back to this worker.
            banner?.setListener(getListener())
            // 300x250 when isRectangle() is true, 320x50 otherwise.
            if (isRectangle()) {
                banner?.setBannerSize(300, 250)
            } else {
                banner?.setBannerSize(320, 50)
            }
            // Animation is turned off before load() starts the request.
            banner?.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            banner?.load()
            return
        }

        // 初期化されていなかった場合リトライ
        if ((getRetryCount() * 3000L) < (getRetryTimeout() * 1000L)) {
            setRetryCount(getRetryCount() + 1)
			// If getMainThreadHandler() returns null, setRetryCount is still called but no retry is posted.
			AdfurikunSdk.getMainThreadHandler()?.postDelayed({
                retryPreload(this)
            }, 3000)
            LogUtil.detail("adfurikun", "${getLogPrefix()}: !isInitialized() Retry")
        } else {
            LogUtil.detail("adfurikun", "${getLogPrefix()}: Retry Time Out")
        }
    }
}
