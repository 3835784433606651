/*
 * Loads and shows an ironSource demand-only banner for the mediation layer. initWorker reads
 * app_key and instance_id from getOptions(), starts the demand-only SDK and takes a number from a
 * counter shared by all instances. preload destroys the banner for this instanceId, then creates a
 * new layout with a listener and stores it in the shared weak layoutRef before loading it.
 * Listener callbacks act only when their instanceId matches this worker's, and a matching success
 * sets loaded. isPrepared, play and getNativeAdView read the layout through layoutRef, and destroy
 * tears it down only for the most recently initialized worker.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.utils.IronSourceUtils

import java.lang.ref.WeakReference

class BannerWorker_IronSource(private val adNetworkKey: String) : BannerWorker() {

    companion object {
        /**
         * Incremented by every initWorker of any instance, so its value marks the latest worker
         * initialized.
         */
        private var instanceCounter: Long = 0
        /**
         * Shared by all instances and held weakly, so the layout stays reachable only while
         * something else holds it. Once it is gone, get() returns null and the worker reports no
         * view and not prepared.
         */
        private var layoutRef: WeakReference<ISDemandOnlyBannerLayout> = WeakReference(null)
    }

    /**
     * Taken from the instance_id option and may be null. Listener callbacks compare against it,
     * and a null or blank value makes them ignore every event.
     */
    private var instanceId: String? = null
    /**
     * Set only by a matching onBannerAdLoaded and cleared by preload.
     */
    private var loaded: Boolean = false
    /**
     * The instanceCounter value this worker took in initWorker.
     */
    private var latestLoadId: Long = 0

    /**
     * 共有バナーは最後に初期化したワーカーだけが破棄する
     */
    override fun destroy() {
        super.destroy()
        // Example: worker A inits (counter 1, A holds 1), then worker B inits (counter 2, B holds
        // 2). A's destroy leaves the shared layout alone, while B's removes the listener, destroys
        // the banner and clears layoutRef.
        if(instanceCounter == latestLoadId){
            layoutRef.get()?.let {
                it.removeBannerListener()
                IronSource.destroyISDemandOnlyBanner(instanceId)
            }
            layoutRef = WeakReference(null)
        }
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "IronSource"
    }

    override fun getNativeAdView(): View? {
        return layoutRef.get()
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")
        // With no current activity, init ends silently without notifyInitFail.
        val activity = AdfurikunSdk.getCurrentActivity() ?: return
        // The failure branch below runs only when getString returns null for app_key.
        getOptions()?.getString("app_key")?.let { appKey ->
            FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)
            // Taking the next counter value makes this worker the one whose destroy tears down the
            // shared layout.
            instanceCounter ++
            latestLoadId = instanceCounter
            instanceId = getOptions()?.getString("instance_id")
            // Registers rewarded, interstitial and banner units in demand-only mode, using the
            // application context.
            IronSource.initISDemandOnly(activity.applicationContext, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER)

            // test_mode処理は行っていない
            AdNetworkSetting.setIronSource()
            mSdkVersion = IronSourceUtils.getSDKVersion()
            LogUtil.debug("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:$mSdkVersion")
            LogUtil.debug("adfurikun", "${getLogPrefix()}: init success")
            FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
        } ?: run {
            val msg = "${getLogPrefix()}: init is failed. app_key is empty"
            LogUtil.debug_e("adfurikun", msg)
            notifyInitFail(msg)
        }
    }

    override fun isCheckParams(param: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(param, AdfurikunAdNetwork.AdNetwork.IRONSOURCE)
    }

    override fun isPrepared(): Boolean {
        // Both conditions are needed, because loaded alone can stay true after the weakly held
        // layout is gone.
        val prepared = layoutRef.get() != null && loaded
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun play() {
        // Play fails when the layout is gone or not yet loaded; the viewable checker is created at
        // most once, guarded by its flag.
        layoutRef.get()?.let {layout ->
            if (loaded) {
                if (false == isViewableCheckerCreated()) {
                    setViewableCheckerCreated(true)
                    createViewableChecker()
                }
            } else {
                notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
            }
        } ?: run {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: preload - already loading... skip")
            return
        }

        AdfurikunSdk.getCurrentActivity()?.let {
            super.preload()
            // Marks the load as in progress, so later preload calls return early.
            mIsLoading = true
            loaded = false

            // The previous banner for this instanceId is destroyed and the reference cleared
            // before the new one is created, so isPrepared and getNativeAdView report nothing
            // during the load.
            IronSource.destroyISDemandOnlyBanner(instanceId)
            layoutRef = WeakReference(null)
            // Uses the same isRectangle() test as onBannerAdLoaded, so the ad info type matches the
            // banner size: RECTANGLE goes with AdfurikunRectangleAdInfo and BANNER with
            // AdfurikunBannerAdInfo.
            IronSource.createBannerForDemandOnly(it, if(isRectangle()) ISBannerSize.RECTANGLE else ISBannerSize.BANNER).apply {
                setBannerDemandOnlyListener(object : ISDemandOnlyBannerListener {
                    override fun onBannerAdClicked(instanceId: String?) {
                        val workerInstanceId = this@BannerWorker_IronSource.instanceId
                        // Every callback applies the same filter, dropping events for another
                        // instance id or for an unset one.
                        if (workerInstanceId.isNullOrBlank() == false && instanceId == workerInstanceId) {
                            LogUtil.debug("adfurikun", "${getLogPrefix()}: ISDemandOnlyBannerListener.onBannerAdClicked instanceId: $instanceId")
                            notifyClick()
                        }
                    }

                    override fun onBannerAdLeftApplication(instanceId: String?) {
                        val workerInstanceId = this@BannerWorker_IronSource.instanceId
                        if (workerInstanceId.isNullOrBlank() == false && instanceId == workerInstanceId) {
                            LogUtil.debug("adfurikun", "${getLogPrefix()}: ISDemandOnlyBannerListener.onBannerAdLeftApplication instanceId: $instanceId")
                        }
                    }

                    override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                        val workerInstanceId = this@BannerWorker_IronSource.instanceId
                        if (workerInstanceId.isNullOrBlank() == false && instanceId == workerInstanceId) {
                            LogUtil.debug("adfurikun", "${getLogPrefix()}: ISDemandOnlyBannerListener.onBannerAdLoadFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                            // A null error is reported as code 0 with an empty message, both to
                            // sendLoadFail and to notifyLoadFail.
                            sendLoadFail(adNetworkKey, error?.errorCode ?: 0, error?.errorMessage ?: "")
                            notifyLoadFail(
                                    AdNetworkError(
                                            adNetworkKey = getAdNetworkKey(),
                                            code = error?.errorCode ?: 0,
                                            message = error?.errorMessage ?: ""
                                    )
                            )
                        }
                    }

                    override fun onBannerAdLoaded(instanceId: String?) {
                        val workerInstanceId = this@BannerWorker_IronSource.instanceId
                        if (workerInstanceId.isNullOrBlank() == false && instanceId == workerInstanceId) {
                            LogUtil.debug("adfurikun", "${getLogPrefix()}: ISDemandOnlyBannerListener.onBannerAdLoaded instanceId: $instanceId")
                            val adInfo = if(isRectangle()) {
                                AdfurikunRectangleAdInfo(this@BannerWorker_IronSource, getAdNetworkKey(), this@BannerWorker_IronSource.instanceId)
                            } else {
                                AdfurikunBannerAdInfo(this@BannerWorker_IronSource, getAdNetworkKey(), this@BannerWorker_IronSource.instanceId)
                            }
                            notifyLoadSuccess(adInfo)
                            // Set after notifyLoadSuccess returns, and cleared again by the next
                            // preload.
                            loaded = true
                        }
                    }

                    override fun onBannerAdShown(instanceId: String?) {
                        val workerInstanceId = this@BannerWorker_IronSource.instanceId
                        if (workerInstanceId.isNullOrBlank() == false && instanceId == workerInstanceId) {
                            LogUtil.debug("adfurikun", "${getLogPrefix()}: ISDemandOnlyBannerListener.onBannerAdShown instanceId: $instanceId")
                        }
                    }
                })
                // Stored after the listener is attached, then read straight back as the layout to
                // load.
                layoutRef = WeakReference(this)
                IronSource.loadISDemandOnlyBanner(it, layoutRef.get(), instanceId)
            }
        }
    }
}
