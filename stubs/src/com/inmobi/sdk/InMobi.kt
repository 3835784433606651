// Stand-in for the InMobi SDK, which no registry serves: only the members that the bundled ad
// workers call. Init succeeds at once; a load reports loaded, or failed for a blank placement.
package com.inmobi.sdk

import android.content.Context
import org.json.JSONObject

fun interface SdkInitializationListener {
    fun onInitializationComplete(error: Error?)
}

object InMobiSdk {
    private var initialized = false

    @JvmStatic
    fun init(context: Context, accountId: String, consent: JSONObject?, listener: SdkInitializationListener) {
        initialized = accountId.isNotBlank()
        listener.onInitializationComplete(if (initialized) null else Error("account id is empty"))
    }

    @JvmStatic
    fun isSDKInitialized() = initialized

    @JvmStatic
    fun getVersion() = "10.8.0"
}
