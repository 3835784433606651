// Stand-in for the Adfurikun ad SDK's worker base classes, which no registry serves: the state and
// calls that the bundled workers use. Each notify or send call updates that state and logs one line.
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View

abstract class AdNetworkWorker : AdNetworkWorkerCommon() {
    val adNetworkParams: Bundle?
        get() = mOptions
    val context: Context?
        get() = AdfurikunSdk.getAppContext()
    val logTag: String
        get() = logPrefix()

    var mIncrementalRetryCount = 0

    /** How long the retries of a load may take, in seconds, as the workers multiply it by 1000. */
    var mRetryMilliSec = 10
    var mLoadState = 0
    var mCreativeId: String? = null
    var mAdNetworkError: AdNetworkError? = null

    fun getMetaData() = mOptions

    fun getOptions() = mOptions

    fun getNotifyId() = mAppId

    fun appId() = mAppId

    fun getAppId() = mAppId

    fun getLogPrefix() = logPrefix()

    fun getRetryCount() = mIncrementalRetryCount

    fun setRetryCount(count: Int) {
        mIncrementalRetryCount = count
    }

    fun getRetryTimeout() = mRetryMilliSec

    fun setLoadState(state: Int) {
        mLoadState = state
    }

    fun setCreativeId(creativeId: String?) {
        mCreativeId = creativeId
    }

    fun updateCreativeId(creativeId: String?) = setCreativeId(creativeId)

    fun saveAdNetworkError(error: AdNetworkError) {
        mAdNetworkError = error
    }

    fun notifyInitError(message: String) = note("init failed: $message")

    fun notifyInitFail(message: String) = notifyInitError(message)

    fun notifyPrepareSuccess() {
        mIsLoading = false
        note("prepared")
    }

    fun notifyLoadFail(error: AdNetworkError) {
        mIsLoading = false
        note("load failed: $error")
    }

    fun notifyLoadError(error: AdNetworkError) = notifyLoadFail(error)

    fun notifyLoadFail(adNetworkKey: String, errorCode: Int, errorMessage: String?, isRetry: Boolean) =
        notifyLoadFail(AdNetworkError(adNetworkKey, errorCode, errorMessage))

    fun sendLoadFail(adNetworkKey: String, errorCode: Int = 0, errorMessage: String = "", isRetry: Boolean = false) =
        note("load failure sent: $adNetworkKey $errorCode $errorMessage, retry $isRetry")

    fun notifyStartPlaying() {
        mIsPlaying = true
        note("play started")
    }

    fun notifyPlayStart() = notifyStartPlaying()

    fun notifyFinishPlaying() = note("play finished")

    fun notifyPlayComplete() = notifyFinishPlaying()

    fun notifyFailedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        mIsPlaying = false
        note("play failed: $errorCode $errorMessage")
    }

    fun notifyAdClose() = note("closed")

    fun afterAdClose() {
        mIsPlaying = false
        note("play state reset")
    }

    fun finishAdClose() = afterAdClose()

    fun resetPlayState() = afterAdClose()
}

abstract class AppOpenAdWorker : AdNetworkWorkerCommon() {
    var mAppLogoIcon: Int? = null
    var mIsFailedPlaying = false

    /** How long a load may take, in seconds. */
    var adnwTimeout = 10

    fun adnwStateOwner() = mAppId

    fun notifyLoadSuccess() {
        mIsLoading = false
        note("loaded")
    }

    fun notifyLoadError(code: Int, message: String?) {
        mIsLoading = false
        note("load failed: $code $message")
    }

    fun notifyPlaySuccess() = note("play started")

    fun notifyPlayFail(code: Int, message: String?) {
        mIsFailedPlaying = true
        mIsPlaying = false
        note("play failed: $code $message")
    }

    fun onPlayFinished() = note("play finished")

    fun notifyAdClose() {
        mIsPlaying = false
        note("closed")
    }
}

/** The SDK's banner base: the members that the workers call. */
abstract class BannerWorker : AdNetworkWorkerCommon() {
    /** A 300x250 rectangle rather than a 320x50 banner. */
    var mIsRectangle = false

    /** How long the retries of a load may take, in seconds. */
    var mRetryTimeout = 10
    private var retryCount = 0
    private var viewableCheckerCreated = false
    private var creativeId: String? = null

    open fun getNativeAdView(): View? = null

    fun getLogPrefix() = logPrefix()

    fun setCreativeId(creativeId: String?) {
        this.creativeId = creativeId
    }

    fun setViewableCheckerCreated(created: Boolean) {
        viewableCheckerCreated = created
    }

    fun isViewableCheckerCreated() = viewableCheckerCreated

    fun sendLoadFail(adNetworkKey: String, errorCode: Int, errorMessage: String) =
        note("load failure sent: $adNetworkKey $errorCode $errorMessage")

    fun setRetryCount(count: Int) {
        retryCount = count
    }

    fun getRetryCount() = retryCount

    fun getRetryTimeout() = mRetryTimeout

    fun getAppId() = mAppId

    fun notifyInitFail(message: String) = note("init failed: $message")

    fun getOptions() = mOptions

    fun isBanner() = !isRectangle()

    fun isRectangle() = mIsRectangle

    fun createViewableChecker() = note("viewable checker created")

    fun notifyMovieFailed(error: AdfurikunMovieError) = note("failed: ${error.errorType}")

    fun notifyClick() = note("clicked")

    fun notifyLoadFail(error: AdNetworkError) {
        mIsLoading = false
        note("load failed: $error")
    }

    fun notifyLoadSuccess(adInfo: AdfurikunBannerAdInfo) {
        mIsLoading = false
        note("loaded ${adInfo.adId}")
    }
}

/** The SDK's screen for app-open ads: here it shows nothing and closes the ad at once. */
class AdfurikunAppOpenAdActivity : Activity() {
    companion object {
        var sAdWorker: AppOpenAdWorker? = null
    }

    /**
     * Only an AppOpenAdWorker_Mintegral gets a close callback. Any other worker in sAdWorker is
     * just cleared, and the screen finishes without any close, finish or failure being reported to
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (sAdWorker as? AppOpenAdWorker_Mintegral)?.onAdClose()
        sAdWorker = null
        finish()
    }
}
