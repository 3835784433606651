/*
 * Wraps a Mintegral splash handler as an app-open ad worker for the shared AppOpenAdWorker flow.
 * initWorker checks four option keys, starts the Mintegral SDK and builds one MBSplashHandler
 * whose load results reach the base class through a lazily created listener. preload asks that
 * handler to load, and isPrepared asks whether it is ready. play hands this worker to
 * AdfurikunAppOpenAdActivity through a static field and starts that activity, and closing comes
 * back through onAdClose. destroy releases the handler and listener, so preload and isPrepared do
 * nothing until initWorker builds a new handler.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

internal class AppOpenAdWorker_Mintegral(adNetworkKey: String) : AppOpenAdWorker() {

    private val adNetworkKey: String = adNetworkKey

    private var splashLoadListener: MBSplashLoadListener? = null
    /**
     * Stays null when initWorker returns early or the SDK gives no configuration map, which makes
     * preload a no-op and isPrepared false.
     */
    internal var mbSplashHandler: MBSplashHandler? = null

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")
        val context = AdfurikunSdk.getAppContext() ?: return

        // Missing options become empty strings, so a null mOptions fails the same isBlank check as
        // a blank value.
        val appKey = mOptions?.getString("app_key") ?: ""
        val appId = mOptions?.getString("app_id") ?: ""
        if (appKey.isBlank() || appId.isBlank()) {
            val msg = "${logPrefix()}: init is failed. app_key is empty or app_id is empty"
            LogUtil.debug("adfurikun", msg)
            AdfurikunEventTracker.sendSevereError(null, msg, mGetInfo)
            return
        }

        val placementId = mOptions?.getString("placement_id") ?: ""
        val unitId = mOptions?.getString("unit_id") ?: ""
        if (placementId.isBlank() || unitId.isBlank()) {
            val msg = "${logPrefix()}: init is failed. placement_id is empty or unit_id is empty"
            LogUtil.debug("adfurikun", msg)
            AdfurikunEventTracker.sendSevereError(null, msg, mGetInfo)
            return
        }

        // The state goes to INITIALIZING here and back to NOTHING in both init callbacks; if
        // configMap is null, init is never called and the state stays INITIALIZING.
        FileUtil.saveAdnwState(adnwStateOwner(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

        val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
        val configMap = mBridgeSDK.getMBConfigurationMap(appId, appKey)

        if (configMap != null) {
            AdNetworkSetting.setMintegral(context, mBridgeSDK)
            mBridgeSDK.init(configMap, context, object : SDKInitStatusListener {
                override fun onInitFail(message: String?) {
                    FileUtil.saveAdnwState(adnwStateOwner(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                    LogUtil.debug("adfurikun", "${logPrefix()}: SDKInitStatusListener.onInitFail message: $message")
                }

                override fun onInitSuccess() {
                    FileUtil.saveAdnwState(adnwStateOwner(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                    LogUtil.debug("adfurikun", "${logPrefix()}: SDKInitStatusListener.onInitSuccess")
                }
            })

            // The handler is built right after init is requested, without waiting for
            // onInitSuccess; orientation is fixed to portrait.
            val handler = MBSplashHandler(placementId, unitId).apply {
                setOrientation(Configuration.ORIENTATION_PORTRAIT)
                setSplashLoadListener(this@AppOpenAdWorker_Mintegral.getSplashLoadListener())
            }

            // The logo uses the drawable's intrinsic size only when both sides are positive,
            // otherwise a square of 48dp converted to pixels; e.g. a 0x120 drawable falls back to
            // the square. Any exception here is swallowed, so the handler is still stored below.
            try {
                mAppLogoIcon?.let { resId ->
                    val drawable = ContextCompat.getDrawable(context, resId)
                    var w = drawable?.intrinsicWidth ?: 0
                    var h = drawable?.intrinsicHeight ?: 0
                    if (w <= 0 || h <= 0) {
                        w = Util.convertDpToPx(context, 48)
                        h = w
                    }
                    val iv = ImageView(context).apply { setImageResource(resId) }
                    handler.setLogoView(iv, w, h)
                }
            } catch (e: Exception) {}

            mbSplashHandler = handler
        }

        // A fixed string, not read from the Mintegral SDK.
        mSdkVersion = "MAL_16.8.81"
        LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
    }

    /**
     * Created once and shared by every handler until destroy clears it; failures pass the
     * Mintegral code and message straight to notifyLoadError.
     */
    private fun getSplashLoadListener(): MBSplashLoadListener? {
        if (splashLoadListener == null) {
            splashLoadListener = object : MBSplashLoadListener {
                override fun isSupportZoomOut(ids: MBridgeIds?, isSupported: Boolean) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MBSplashLoadListener.isSupportZoomOut")
                }

                override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MBSplashLoadListener.onLoadFailed code: $code, message: $message")
                    notifyLoadError(code, message)
                }

                override fun onLoadSuccessed(ids: MBridgeIds?, type: Int) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: MBSplashLoadListener.onLoadSuccessed")
                    notifyLoadSuccess()
                }
            }
        }
        return splashLoadListener
    }

    override fun isPrepared(): Boolean {
        val prepared = mbSplashHandler?.isReady == true
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun play() {
        super.play()

        // With no foreground activity this returns after super.play, leaving the playing flags
        // unchanged.
        val ac = AdfurikunSdk.getCurrentActivity() ?: return

        mIsFailedPlaying = false
        mIsPlaying = true

        // Set before startActivity so the field already holds this worker when the activity
        // starts.
        AdfurikunAppOpenAdActivity.sAdWorker = this
        ac.startActivity(Intent(ac, AdfurikunAppOpenAdActivity::class.java))
    }

    /**
     * onPlayFinished is skipped while mIsFailedPlaying is true, which play resets to false;
     * notifyAdClose is sent either way.
     */
    fun onAdClose() {
        if (!mIsFailedPlaying) {
            onPlayFinished()
        }
        notifyAdClose()
    }

    /**
     * The handler's onDestroy runs before the reference is dropped.
     */
    override fun destroy() {
        super.destroy()
        mbSplashHandler?.onDestroy()
        mbSplashHandler = null
        splashLoadListener = null
    }

    /**
     * super.preload runs only when a handler exists, so without one the base loading state is
     * never entered.
     */
    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${logPrefix()}: preload - already loading... skip")
        } else {
            mbSplashHandler?.let { handler ->
                super.preload()
                handler.preLoad()
            }
        }
    }
}
