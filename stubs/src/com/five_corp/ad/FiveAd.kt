// Stand-in for the FiveAd SDK, which no registry serves: the event tracker reads its version.
package com.five_corp.ad

object FiveAd {
    @JvmStatic
    fun getSdkVersion() = 20240902
}
