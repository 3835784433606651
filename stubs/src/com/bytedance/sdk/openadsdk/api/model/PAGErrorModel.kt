// Stand-in for the Pangle (PAG) SDK's error model, which no registry serves.
package com.bytedance.sdk.openadsdk.api.model

class PAGErrorModel(val errorCode: Int, val errorMessage: String?)
