/*
 * Wraps a Pangle app-open ad as an app-open ad worker for the shared AppOpenAdWorker flow.
 * initWorker checks the appid and ad_slot_id options and starts PAGSdk. preload loads an ad for
 * the slot through a cached load listener, which stores the loaded PAGAppOpenAd for isPrepared and
 * play. play shows that ad once with a cached interaction callback and then drops it, so every
 * show needs a new preload. A companion field remembers the worker whose ad was last shown, so
 * checkMissingCloseCallback can send a close notice for it when given Pangle's app-open activity
 * name.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest

import kotlin.jvm.JvmStatic

internal class AppOpenAdWorker_Pangle(adNetworkKey: String) : AppOpenAdWorker() {

    companion object {
        /**
         * Set in onAdShowed and cleared on every checkMissingCloseCallback call; being static, it
         * holds only the most recently shown worker.
         */
        private var currentWorker: AppOpenAdWorker_Pangle? = null

        @JvmStatic
        fun checkMissingCloseCallback(activityName: String?) {
            // Only the Pangle app-open activity class name triggers notifyAdClose; any other name,
            // including null, just clears currentWorker.
            when (activityName) {
                "com.bytedance.sdk.openadsdk.activity.TTAppOpenAdActivity" -> {
                    currentWorker?.notifyAdClose()
                }
            }
            currentWorker = null
        }
    }

    private val adNetworkKey: String = adNetworkKey

    /**
     * Read in initWorker and checked again by isPrepared and preload; it stays null or blank when
     * initWorker fails, so both then do nothing.
     */
    private var adSlotId: String? = null
    private var loadListener: PAGAppOpenAdLoadListener? = null
    private var interactionCallback: PAGAppOpenAdInteractionCallback? = null
    private var appOpenAd: PAGAppOpenAd? = null

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Pangle"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.PANGLE)
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")
        // Without an app context the options are not read, so adSlotId keeps its previous value.
        val context = AdfurikunSdk.getAppContext() ?: return

        // The key read here is appid; a missing or blank app id or slot id stops init and sends a
        // severe-error event.
        val appId = mOptions?.getString("appid")
        adSlotId = mOptions?.getString("ad_slot_id")

        if (appId.isNullOrBlank() || adSlotId.isNullOrBlank()) {
            val message = "${logPrefix()}: init is failed. app_id or ad_slot_id is empty"
            LogUtil.debug_e("adfurikun", message)
            AdfurikunEventTracker.sendSevereError(null, message, mGetInfo)
            return
        }

        FileUtil.saveAdnwState(adnwStateOwner(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

        // The builder applies the app logo when one is set, turns on TextureView use and lets
        // AdNetworkSetting.setPangle adjust it for test mode before build; both init callbacks
        // reset the saved state to NOTHING.
        PAGSdk.init(context, PAGConfig.Builder().apply {
            this@AppOpenAdWorker_Pangle.mAppLogoIcon?.let {
                appIcon(it)
            }
            appId(appId)
            useTextureView(true)
            AdNetworkSetting.setPangle(this, mIsTestMode)
        }.build(), object : PAGSdk.PAGInitCallback {
            override fun success() {
                FileUtil.saveAdnwState(adnwStateOwner(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                LogUtil.debug("adfurikun", "${logPrefix()}: PAGInitCallback.success")
            }

            override fun fail(code: Int, msg: String?) {
                FileUtil.saveAdnwState(adnwStateOwner(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                LogUtil.debug("adfurikun", "${logPrefix()}: PAGInitCallback.fail code: $code, message: $msg")
            }
        })
        // Read right after init is requested; a null version becomes an empty string.
        mSdkVersion = PAGSdk.getSDKVersion() ?: ""
        LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
    }

    /**
     * Created once and reused across preloads; onAdLoaded ignores a null ad without notifying
     * either success or failure.
     */
    private fun getLoadListener(): PAGAppOpenAdLoadListener? {
        if (loadListener == null) {
            loadListener = object : PAGAppOpenAdLoadListener {
                override fun onError(code: Int, message: String?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PAGAppOpenAdLoadListener.onError code: $code, message: $message")
                    notifyLoadError(code, message)
                }

                override fun onAdLoaded(ad: PAGAppOpenAd?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PAGAppOpenAdLoadListener.onAdLoaded")
                    ad ?: return
                    appOpenAd = ad
                    notifyLoadSuccess()
                }
            }
        }
        return loadListener
    }

    /**
     * Created once; onAdShowed reports play success and registers this worker for
     * checkMissingCloseCallback, onAdDismissed finishes the play and reports close, and clicks are
     * only logged.
     */
    private fun getInteractionCallback(): PAGAppOpenAdInteractionCallback? {
        if (interactionCallback == null) {
            interactionCallback = object : PAGAppOpenAdInteractionCallback {
                override fun onAdShowed() {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PAGAppOpenAdInteractionCallback.onAdShowed")
                    notifyPlaySuccess()
                    AppOpenAdWorker_Pangle.currentWorker = this@AppOpenAdWorker_Pangle
                }

                override fun onAdShowFailed(error: PAGErrorModel) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PAGAppOpenAdInteractionCallback.onAdShowFailed errorCode: ${error.errorCode}, errorMessage: ${error.errorMessage}")
                    notifyPlayFail(error.errorCode, error.errorMessage)
                }

                override fun onAdClicked() {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PAGAppOpenAdInteractionCallback.onAdClicked")
                }

                override fun onAdDismissed() {
                    LogUtil.debug("adfurikun", "${logPrefix()}: PAGAppOpenAdInteractionCallback.onAdDismissed")
                    onPlayFinished()
                    notifyAdClose()
                }
            }
        }
        return interactionCallback
    }

    /**
     * True only with a non-blank slot id and a stored ad; play clears the ad, so after one play
     * this is false until a new load succeeds.
     */
    override fun isPrepared(): Boolean {
        var prepared = false
        if (!adSlotId.isNullOrBlank()) {
            appOpenAd?.let {
                prepared = true
            }
        }
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    /**
     * Skipped while mIsLoading; with a blank slot id super.preload is not called either.
     */
    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${logPrefix()}: preload - already loading... skip")
        } else {
            val slotId = adSlotId ?: ""
            if (slotId.isNotBlank()) {
                getLoadListener()?.let { listener ->
                    super.preload()
                    PAGAppOpenAd.loadAd(slotId, PAGAppOpenRequest().apply {
                        // adnwTimeout is multiplied by 1000 for setTimeout, e.g. 5 becomes 5000.
                        setTimeout(adnwTimeout * 1000)
                    }, listener)
                }
            }
        }
    }

    /**
     * Each stored ad is used at most once: the reference is cleared after show or after the
     * failure report; with no stored ad nothing is notified.
     */
    override fun play() {
        super.play()

        appOpenAd?.apply {
            // With no foreground activity, nothing is shown and the play is reported as failed; the
            // ad is still discarded below.
            val ac = AdfurikunSdk.getCurrentActivity() ?: return@apply notifyPlayFail(0, "no current activity")
            mIsPlaying = true

            // The callback is attached before show so the first event already reaches this worker.
            setAdInteractionListener(getInteractionCallback())
            show(ac)
        }
        appOpenAd = null
    }

    override fun destroy() {
        // Dropping the listener objects makes the next preload and play build fresh ones, and
        // discarding appOpenAd turns isPrepared false.
        super.destroy()
        loadListener = null
        interactionCallback = null
        appOpenAd = null
    }
}
