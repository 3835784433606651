// Stand-in for the Mintegral (MBridge) SDK's interstitials, which no registry serves: only the
// members that the bundled ad workers call. A load reports its resources loaded, or fails for a
// blank placement or unit id; showing reports shown, complete, then closed.
package com.mbridge.msdk.newinterstitial.out

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

interface NewInterstitialListener {
    fun onLoadCampaignSuccess(mBridgeIds: MBridgeIds?)
    fun onResourceLoadSuccess(mBridgeIds: MBridgeIds?)
    fun onResourceLoadFail(mBridgeIds: MBridgeIds?, msg: String?)
    fun onAdShow(mBridgeIds: MBridgeIds?)
    fun onAdClose(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?)
    fun onShowFail(mBridgeIds: MBridgeIds?, msg: String?)
    fun onVideoComplete(mBridgeIds: MBridgeIds?)
    fun onEndcardShow(mBridgeIds: MBridgeIds?)
    fun onAdCloseWithNIReward(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?)
    fun onAdClicked(mBridgeIds: MBridgeIds?)
}

class MBNewInterstitialHandler(context: Context, placementId: String, unitId: String) {
    private val ids = MBridgeIds(placementId, unitId)
    private var listener: NewInterstitialListener? = null
    var isReady = false
        private set

    fun setInterstitialVideoListener(listener: NewInterstitialListener) {
        this.listener = listener
    }

    fun playVideoMute(mute: Int) {}

    fun load() = later {
        if (ids.placementId.isNullOrBlank() || ids.unitId.isNullOrBlank()) {
            listener?.onResourceLoadFail(ids, "placement id or unit id is empty")
            return@later
        }
        listener?.onLoadCampaignSuccess(ids)
        isReady = true
        listener?.onResourceLoadSuccess(ids)
    }

    fun show() = later {
        if (!isReady) {
            listener?.onShowFail(ids, "not ready")
            return@later
        }
        isReady = false
        listener?.onAdShow(ids)
        listener?.onVideoComplete(ids)
        listener?.onAdClose(ids, RewardInfo())
    }

    fun clearVideoCache() {}
}

/** The SDK answers on the main thread once the call has returned, as the real one does. */
private fun later(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}
