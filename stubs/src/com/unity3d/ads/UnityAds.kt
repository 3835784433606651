// Stand-in for the Unity Ads SDK, which no registry serves: the event tracker reads its version.
package com.unity3d.ads

object UnityAds {
    @JvmStatic
    fun getVersion() = "4.12.3"
}
