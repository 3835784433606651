// Stand-in for the maio SDK v2's ad request, which no registry serves.
package jp.maio.sdk.android.v2.request

class MaioRequest(val zoneId: String, val testMode: Boolean)
