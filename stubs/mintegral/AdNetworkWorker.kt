// Compile-time view of the stand-in AdNetworkWorker (stubs/src), used only to compile
// AdNetworkWorker_Mintegral.kt, which overrides adNetworkKey and adNetworkName as properties
// where the other bundled workers override getAdNetworkKey() and keep a private adNetworkKey of
// their own. Kotlin cannot declare both in one class; on the JVM both are the same methods, so
// the class compiled against this view runs on the stand-in. The members have the stand-in's JVM
// shapes; none of them is run.
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

abstract class AdNetworkWorker {
    abstract val adNetworkKey: String
    abstract val adNetworkName: String
    val isInterstitial: Boolean
        external get

    @JvmField
    var mOptions: Bundle? = null

    @JvmField
    var mIsLoading = false

    @JvmField
    var mIsPlaying = false

    @JvmField
    var mSdkVersion = ""

    abstract fun initWorker()

    abstract fun isCheckParams(params: Bundle?): Boolean

    abstract fun isPrepared(): Boolean

    abstract fun isProvideTestMode(): Boolean

    open fun preload() {}

    open fun play() {}

    open fun destroy() {}

    external fun logPrefix(): String

    external fun appId(): String?

    external fun notifyInitFail(message: String)

    external fun notifyPrepareSuccess()

    external fun notifyLoadFail(error: AdNetworkError)

    external fun notifyStartPlaying()

    external fun notifyFinishPlaying()

    external fun notifyAdClose()

    external fun finishAdClose()

    fun sendLoadFail(adNetworkKey: String, errorCode: Int = 0, errorMessage: String = "", isRetry: Boolean = false) {}

    fun notifyFailedPlaying(errorCode: Int = 0, errorMessage: String = "") {}
}
