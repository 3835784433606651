// Stand-in for the Fyber (DT Exchange) SDK, which no registry serves: the event tracker reads its
// version.
package com.fyber.inneractive.sdk.external

object InneractiveAdManager {
    @JvmStatic
    fun getVersion() = "8.3.3"
}
