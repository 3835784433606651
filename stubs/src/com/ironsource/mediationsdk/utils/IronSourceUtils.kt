// Stand-in for the IronSource SDK's utilities, which no registry serves.
package com.ironsource.mediationsdk.utils

object IronSourceUtils {
    @JvmStatic
    fun getSDKVersion() = "8.4.0"
}
