// Stand-in for the InMobi SDK's ads, which no registry serves: only the members that the bundled
// ad workers call. A load reports loaded, or failed for a placement of 0; showing an interstitial
// reports displayed, rewards unlocked, then dismissed.
package com.inmobi.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener

class AdMetaInfo(val creativeID: String?)

class InMobiAdRequestStatus(val message: String?)

class InMobiInterstitial(context: Context, private val placementId: Long, private val listener: InterstitialAdEventListener) {
    var isReady = false
        private set

    fun load() = later {
        if (placementId == 0L) {
            listener.onAdLoadFailed(this, InMobiAdRequestStatus("placement id is empty"))
        } else {
            isReady = true
            listener.onAdLoadSucceeded(this, AdMetaInfo("creative-$placementId"))
        }
    }

    fun show() = later {
        if (!isReady) {
            listener.onAdDisplayFailed(this)
            return@later
        }
        isReady = false
        listener.onAdDisplayed(this, AdMetaInfo("creative-$placementId"))
        listener.onRewardsUnlocked(this, mapOf("reward" to 1))
        listener.onAdDismissed(this)
    }
}

class InMobiBanner(context: Context, private val placementId: Long) : FrameLayout(context) {
    enum class AnimationType { ANIMATION_OFF }

    private var listener: BannerAdEventListener? = null

    fun setListener(listener: BannerAdEventListener) {
        this.listener = listener
    }

    fun setBannerSize(width: Int, height: Int) {
        layoutParams = LayoutParams(width, height)
    }

    fun setAnimationType(type: AnimationType) {}

    fun load() = later {
        if (placementId == 0L) {
            listener?.onAdLoadFailed(this, InMobiAdRequestStatus("placement id is empty"))
        } else {
            listener?.onAdLoadSucceeded(this, AdMetaInfo("creative-$placementId"))
        }
    }

    fun destroy() {
        listener = null
    }
}

/** The SDK answers on the main thread once the call has returned, as the real one does. */
private fun later(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}
