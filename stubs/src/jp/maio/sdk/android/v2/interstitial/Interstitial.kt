// Stand-in for the maio SDK v2's interstitial ads, which no registry serves: only the members
// that the bundled ad workers call. A load reports loaded, or failed for a blank spot id; showing
// reports opened, then closed.
package jp.maio.sdk.android.v2.interstitial

import android.content.Context
import android.os.Handler
import android.os.Looper
import jp.maio.sdk.android.v2.request.MaioRequest

interface IInterstitialLoadCallback {
    fun loaded(interstitial: Interstitial)
    fun failed(interstitial: Interstitial, reason: Int)
}

interface IInterstitialShowCallback {
    fun opened(interstitial: Interstitial)
    fun closed(interstitial: Interstitial)
    fun failed(interstitial: Interstitial, reason: Int)
    fun clicked(interstitial: Interstitial)
}

class Interstitial private constructor() {
    private var loaded = false

    fun show(context: Context, callback: IInterstitialShowCallback?) = later {
        if (!loaded) {
            callback?.failed(this, 1)
            return@later
        }
        loaded = false
        callback?.opened(this)
        callback?.closed(this)
    }

    companion object {
        @JvmStatic
        fun loadAd(request: MaioRequest, context: Context, callback: IInterstitialLoadCallback): Interstitial {
            val ad = Interstitial()
            later {
                if (request.zoneId.isBlank()) {
                    callback.failed(ad, 1)
                } else {
                    ad.loaded = true
                    callback.loaded(ad)
                }
            }
            return ad
        }
    }
}

/** The SDK answers on the main thread once the call has returned, as the real one does. */
private fun later(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}
