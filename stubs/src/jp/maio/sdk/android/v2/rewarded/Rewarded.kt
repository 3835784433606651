// Stand-in for the maio SDK v2's rewarded ads, which no registry serves: only the members that
// the bundled ad workers call. A load reports loaded, or failed for a blank spot id; showing
// reports opened, rewarded, then closed.
package jp.maio.sdk.android.v2.rewarded

import android.content.Context
import android.os.Handler
import android.os.Looper
import jp.maio.sdk.android.v2.request.MaioRequest
import jp.maio.sdk.android.v2.rewarddata.RewardData

interface IRewardedLoadCallback {
    fun loaded(rewarded: Rewarded)
    fun failed(rewarded: Rewarded, reason: Int)
}

interface IRewardedShowCallback {
    fun opened(rewarded: Rewarded)
    fun closed(rewarded: Rewarded)
    fun failed(rewarded: Rewarded, reason: Int)
    fun clicked(rewarded: Rewarded)
    fun rewarded(rewarded: Rewarded, rewardData: RewardData)
}

class Rewarded private constructor() {
    private var loaded = false

    fun show(context: Context, callback: IRewardedShowCallback?) = later {
        if (!loaded) {
            callback?.failed(this, 1)
            return@later
        }
        loaded = false
        callback?.opened(this)
        callback?.rewarded(this, RewardData())
        callback?.closed(this)
    }

    companion object {
        @JvmStatic
        fun loadAd(request: MaioRequest, context: Context, callback: IRewardedLoadCallback): Rewarded {
            val ad = Rewarded()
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
