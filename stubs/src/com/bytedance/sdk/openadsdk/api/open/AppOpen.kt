// Stand-in for the Pangle (PAG) SDK's app-open ads, which no registry serves: only the members that
// the bundled app-open worker calls. A load reports loaded, or an error for a blank slot id;
// showing reports showed, then dismissed.
package com.bytedance.sdk.openadsdk.api.open

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel

class PAGAppOpenRequest {
    var timeout = 0
        private set

    fun setTimeout(timeout: Int) {
        this.timeout = timeout
    }
}

interface PAGAppOpenAdLoadListener {
    fun onError(code: Int, message: String?)
    fun onAdLoaded(ad: PAGAppOpenAd?)
}

interface PAGAppOpenAdInteractionCallback {
    fun onAdShowed()
    fun onAdShowFailed(error: PAGErrorModel)
    fun onAdClicked()
    fun onAdDismissed()
}

class PAGAppOpenAd private constructor() {
    private var callback: PAGAppOpenAdInteractionCallback? = null
    private var shown = false

    fun setAdInteractionListener(callback: PAGAppOpenAdInteractionCallback?) {
        this.callback = callback
    }

    fun show(activity: Activity) = later {
        if (shown) {
            callback?.onAdShowFailed(PAGErrorModel(1, "the ad was shown already"))
            return@later
        }
        shown = true
        callback?.onAdShowed()
        callback?.onAdDismissed()
    }

    companion object {
        @JvmStatic
        fun loadAd(slotId: String, request: PAGAppOpenRequest, listener: PAGAppOpenAdLoadListener) = later {
            if (slotId.isBlank()) listener.onError(40000, "slot id is empty") else listener.onAdLoaded(PAGAppOpenAd())
        }
    }
}

/** The SDK answers on the main thread once the call has returned, as the real one does. */
private fun later(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}
