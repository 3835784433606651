// Stand-in for the Mintegral (MBridge) SDK's entry point, which no registry serves: only the
// members that the bundled ad workers call. Init reports success for a non-blank app id and key.
package com.mbridge.msdk

import android.content.Context
import com.mbridge.msdk.out.SDKInitStatusListener

class MBridgeSDK {
    fun getMBConfigurationMap(appId: String, appKey: String): Map<String, String>? =
        if (appId.isBlank() || appKey.isBlank()) null else mapOf("app_id" to appId, "app_key" to appKey)

    fun init(configurationMap: Map<String, String>, context: Context, listener: SDKInitStatusListener) {
        if (configurationMap["app_id"].isNullOrBlank()) listener.onInitFail("app id is empty") else listener.onInitSuccess()
    }
}
