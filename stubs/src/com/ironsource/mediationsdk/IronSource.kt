// Stand-in for the IronSource SDK, which no registry serves: only the members that the bundled
// banner worker calls. A banner load reports loaded, or failed for a blank instance id.
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout

class ISBannerSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = ISBannerSize(320, 50)

        @JvmField
        val RECTANGLE = ISBannerSize(300, 250)
    }
}

object IronSource {
    enum class AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, BANNER }

    private val banners = mutableMapOf<String?, ISDemandOnlyBannerLayout>()

    @JvmStatic
    fun initISDemandOnly(context: Context, appKey: String, vararg adUnits: AD_UNIT) {}

    @JvmStatic
    fun createBannerForDemandOnly(activity: Activity, size: ISBannerSize) = ISDemandOnlyBannerLayout(activity, size)

    @JvmStatic
    fun loadISDemandOnlyBanner(activity: Activity, layout: ISDemandOnlyBannerLayout?, instanceId: String?) {
        layout ?: return
        banners[instanceId] = layout
        layout.load(instanceId)
    }

    @JvmStatic
    fun destroyISDemandOnlyBanner(instanceId: String?) {
        banners.remove(instanceId)?.removeBannerListener()
    }
}
