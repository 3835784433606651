// Stand-in for the Pangle (PAG) SDK's init, which no registry serves: only the members that the
// bundled app-open worker calls. Init reports success for a non-blank app id.
package com.bytedance.sdk.openadsdk.api.init

import android.content.Context

class PAGConfig private constructor(val appId: String?) {
    class Builder {
        private var appId: String? = null

        fun appIcon(icon: Int) = this

        fun appId(appId: String?) = apply { this.appId = appId }

        fun useTextureView(use: Boolean) = this

        fun build() = PAGConfig(appId)
    }
}

object PAGSdk {
    interface PAGInitCallback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    @JvmStatic
    fun init(context: Context, config: PAGConfig, callback: PAGInitCallback) {
        if (config.appId.isNullOrBlank()) {
            callback.fail(4000, "app id is empty")
        } else {
            callback.success()
        }
    }

    @JvmStatic
    fun getSDKVersion(): String? = "6.3.0.4"
}
