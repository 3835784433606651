// Stand-in for the Adfurikun ad SDK's banner, which no registry serves: a plain placeholder view of
// the banner's size that loads at once and shows when played.
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

interface AdfurikunBannerLoadListener {
    fun onBannerLoadFinish(adInfo: AdfurikunBannerAdInfo?, appId: String?)
    fun onBannerLoadError(error: AdfurikunMovieError?, appId: String?)
}

open class AdfurikunBannerAdInfo(worker: BannerWorker?, val adNetworkKey: String, val adId: String?) {
    var mediaTypeStatus = ""
    val title: String
        get() = "Ad $adId"
    val description: String
        get() = "Placeholder ad from $adNetworkKey"
}

class AdfurikunRectangleAdInfo(worker: BannerWorker?, adNetworkKey: String, adId: String?) :
    AdfurikunBannerAdInfo(worker, adNetworkKey, adId)

class AdfurikunBanner(activity: Activity, private val appId: String, width: Int, height: Int) {
    private var listener: AdfurikunBannerLoadListener? = null
    private var paused = false

    val bannerView: View = TextView(activity).apply {
        layoutParams = ViewGroup.LayoutParams(width, height)
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.rgb(255, 193, 7))
        visibility = View.INVISIBLE
    }

    fun setAdfurikunBannerLoadListener(listener: AdfurikunBannerLoadListener?) {
        this.listener = listener
    }

    /**
     * This calls the listener before returning, on the caller's thread, without making any
     * request. The SDK's banner fetches an ad from its networks and reports the result later.
     */
    fun load() {
        listener?.onBannerLoadFinish(AdfurikunBannerAdInfo(null, "stand-in", appId), appId)
    }

    fun play() {
        if (!paused) bannerView.visibility = View.VISIBLE
    }

    fun onResume() {
        paused = false
    }

    fun onPause() {
        paused = true
    }

    fun remove() {
        (bannerView.parent as? ViewGroup)?.removeView(bannerView)
    }
}
