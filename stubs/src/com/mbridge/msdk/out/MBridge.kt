// Stand-in for the Mintegral (MBridge) SDK, which no registry serves: only the members that the
// bundled ad workers call. Init succeeds for non-blank ids; a handler loads, or fails for a blank
// placement or unit id; showing reports shown, complete, then closed.
package com.mbridge.msdk.out

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.mbridge.msdk.MBridgeSDK

class MBridgeIds(val placementId: String?, val unitId: String?)

class RewardInfo

interface SDKInitStatusListener {
    fun onInitFail(message: String?)
    fun onInitSuccess()
}

object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()

    @JvmStatic
    fun getMBridgeSDK() = sdk
}

interface RewardVideoListener {
    fun onVideoLoadSuccess(mBridgeIds: MBridgeIds?)
    fun onLoadSuccess(mBridgeIds: MBridgeIds?)
    fun onVideoLoadFail(mBridgeIds: MBridgeIds?, msg: String?)
    fun onAdShow(mBridgeIds: MBridgeIds?)
    fun onAdClose(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?)
    fun onShowFail(mBridgeIds: MBridgeIds?, msg: String?)
    fun onVideoComplete(mBridgeIds: MBridgeIds?)
    fun onEndcardShow(mBridgeIds: MBridgeIds?)
    fun onVideoAdClicked(mBridgeIds: MBridgeIds?)
}

class MBRewardVideoHandler(context: Context, placementId: String, unitId: String) {
    private val ids = MBridgeIds(placementId, unitId)
    private var listener: RewardVideoListener? = null
    var isReady = false
        private set

    fun setRewardVideoListener(listener: RewardVideoListener) {
        this.listener = listener
    }

    /**
     * The argument is ignored in this stub, so nothing is muted. Mintegral's handler uses it to
     * set whether the rewarded video plays with its sound off.
     */
    fun playVideoMute(mute: Int) {}

    fun load() = later {
        if (ids.placementId.isNullOrBlank() || ids.unitId.isNullOrBlank()) {
            listener?.onVideoLoadFail(ids, "placement id or unit id is empty")
            return@later
        }
        listener?.onLoadSuccess(ids)
        isReady = true
        listener?.onVideoLoadSuccess(ids)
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

    fun clearBitmapCache() {}

    fun clearVideoCache() {}
}

interface MBSplashLoadListener {
    fun isSupportZoomOut(ids: MBridgeIds?, isSupported: Boolean)
    fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int)
    fun onLoadSuccessed(ids: MBridgeIds?, type: Int)
}

class MBSplashHandler(placementId: String, unitId: String) {
    private val ids = MBridgeIds(placementId, unitId)
    private var listener: MBSplashLoadListener? = null
    var isReady = false
        private set

    fun setOrientation(orientation: Int) {}

    fun setSplashLoadListener(listener: MBSplashLoadListener?) {
        this.listener = listener
    }

    /**
     * The view and its size are ignored here, so no logo appears. Mintegral's splash handler shows
     * the given view with the splash ad.
     */
    fun setLogoView(view: View, width: Int, height: Int) {}

    fun preLoad() = later {
        if (ids.placementId.isNullOrBlank() || ids.unitId.isNullOrBlank()) {
            listener?.onLoadFailed(ids, "placement id or unit id is empty", 1)
            return@later
        }
        isReady = true
        listener?.onLoadSuccessed(ids, 1)
    }

    fun onDestroy() {
        isReady = false
        listener = null
    }
}

/** The SDK answers on the main thread once the call has returned, as the real one does. */
private fun later(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}
