// Stand-in for the Vungle (Liftoff) SDK, which no registry serves: only the members that the
// bundled ad workers call. Init succeeds for a non-blank app id; a load reports loaded, or failed
// for a blank placement; playing reports start, reward (for a rewarded ad) and end.
package com.vungle.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class VungleError(val code: Int, message: String?) : Exception(message)

interface InitializationListener {
    fun onSuccess()
    fun onError(vungleError: VungleError)
}

object VungleAds {
    private var initialized = false

    @JvmStatic
    fun init(context: Context, appId: String, callback: InitializationListener) {
        if (appId.isBlank()) {
            callback.onError(VungleError(1, "app id is empty"))
        } else {
            initialized = true
            callback.onSuccess()
        }
    }

    @JvmStatic
    fun isInitialized() = initialized

    @JvmStatic
    fun getSdkVersion() = "7.4.0"
}

interface BaseAdListener {
    fun onAdLoaded(baseAd: BaseAd)
    fun onAdStart(baseAd: BaseAd)
    fun onAdImpression(baseAd: BaseAd)
    fun onAdEnd(baseAd: BaseAd)
    fun onAdClicked(baseAd: BaseAd)
    fun onAdLeftApplication(baseAd: BaseAd)
    fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError)
    fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError)
}

interface RewardedAdListener : BaseAdListener {
    fun onAdRewarded(baseAd: BaseAd)
}

abstract class BaseAd(val placementId: String) {
    var creativeId: String? = null
        private set
    protected var listener: BaseAdListener? = null
    protected var loaded = false

    fun setAdListener(listener: BaseAdListener?) {
        this.listener = listener
    }

    fun load() = later {
        if (placementId.isBlank()) {
            listener?.onAdFailedToLoad(this, VungleError(2, "placement id is empty"))
            return@later
        }
        creativeId = "creative-$placementId"
        loaded = true
        listener?.onAdLoaded(this)
    }
}

abstract class BaseFullscreenAd(placementId: String) : BaseAd(placementId) {
    fun canPlayAd() = loaded

    fun play() = later {
        if (!loaded) {
            listener?.onAdFailedToPlay(this, VungleError(3, "no ad loaded"))
            return@later
        }
        loaded = false
        listener?.onAdStart(this)
        listener?.onAdImpression(this)
        if (this is RewardedAd) (listener as? RewardedAdListener)?.onAdRewarded(this)
        listener?.onAdEnd(this)
    }
}

class InterstitialAd(context: Context, placementId: String) : BaseFullscreenAd(placementId)

class RewardedAd(context: Context, placementId: String) : BaseFullscreenAd(placementId)

/** The SDK answers on the main thread once the call has returned, as the real one does. */
private fun later(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}
