// Stand-in for the IronSource SDK's demand-only banner, which no registry serves: a plain view of
// the banner's size that reports loaded, or failed for a blank instance id.
package com.ironsource.mediationsdk.demandOnly

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.logger.IronSourceError

interface ISDemandOnlyBannerListener {
    fun onBannerAdClicked(instanceId: String?)
    fun onBannerAdLeftApplication(instanceId: String?)
    fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?)
    fun onBannerAdLoaded(instanceId: String?)
    fun onBannerAdShown(instanceId: String?)
}

class ISDemandOnlyBannerLayout(activity: Activity, size: ISBannerSize) : FrameLayout(activity) {
    private var listener: ISDemandOnlyBannerListener? = null

    init {
        layoutParams = LayoutParams(size.width, size.height)
    }

    fun setBannerDemandOnlyListener(listener: ISDemandOnlyBannerListener) {
        this.listener = listener
    }

    fun removeBannerListener() {
        listener = null
    }

    internal fun load(instanceId: String?) = later {
        if (instanceId.isNullOrBlank()) {
            listener?.onBannerAdLoadFailed(instanceId, IronSourceError(508, "instance id is empty"))
        } else {
            listener?.onBannerAdLoaded(instanceId)
            listener?.onBannerAdShown(instanceId)
        }
    }
}

/** The SDK answers on the main thread once the call has returned, as the real one does. */
private fun later(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}
