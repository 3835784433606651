// Stand-in for the Adfurikun ad SDK's configuration and mediation types that the event tracker
// reads, which no registry serves: the fields that it reads, filled by whoever builds them.
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Holds configuration and mediation data as plain mutable fields filled by whoever builds them;
 * the only logic is AdInfoEvent.isValid, which returns the constructor's valid (default 1), and
 * EventErrorInfo.convertErrorMessage, which returns errorMessage unchanged.
 */
class GetInfo(var appId: String?, var adInfo: AdInfo?) {
    class FailInfo(val failTime: Int, val code: Int, val message: String)

    var adType = 0
    var isForceSendEvent = false
    var enableNetworkMonitoring = 0
    var sessionId: String? = null
    var loadId: String? = null
    var mUserAgent: String? = null
    var trackingIdInfo: Map<String, String>? = null
    var methodGetInfo: String? = null
}

class AdInfo(val adInfoDetailArray: ArrayList<AdInfoDetail>, val adInfoEventMap: Map<String, AdInfoEvent>) {
    enum class DeliveryWeightMode(val value: Int) { WEIGHT(1), PRIORITY(2) }

    class AdInfoConfig(var maxQueuingEventCount: Int = 100, var sendRetryInfo: Int = 0)

    var eventLevel = 1
    var bannerKind = 0
    var alternate: String? = null
    var serverTime: Long? = null
    var adInfoConfig = AdInfoConfig()
    var eventBodyCompression = 0
    var resendInterval = 0L
    var loadMode = 0
    var deliveryWeightMode = DeliveryWeightMode.WEIGHT
}

class AdInfoDetail(val adNetworkKey: String, val appId: String?, val userAdId: String? = null, val weight: Map<String, Int>? = null) {
    var startLookupTime = 0L
    var startReadyTime = 0L
    var startImpressionTime = 0L
    var startFinishTime = 0L
    var startRenderTime = 0L
    var impressionAfterLookupTime = 0L
}

class AdInfoEvent(val type: String, val url: String?, private val valid: Int = 1) {
    enum class EventType(val key: String) {
        APP_INIT("app_init"),
        AD_LOAD("ad_load"),
        AD_LOOKUP("ad_lookup"),
        AD_READY("ad_ready"),
        AD_FILL("ad_fill"),
        AD_NOFILL("ad_nofill"),
        AD_LOAD_FAIL("ad_load_fail"),
        AD_CLICK("ad_click"),
        VIDEO_IMPRESSION("video_impression"),
        VIDEO_FINISH("video_finish"),
        VIDEO_CLOSE("video_close"),
        ERROR("error"),
        REWARDED("rewarded"),
        SEVERE("severe"),
        CRASH("crash"),
        RENDER("render"),
        INFO("info"),
        DEBUG("debug"),
    }

    fun isValid() = valid
}

class EventErrorInfo(val errorType: String = "", val errorCode: Int = -1, val errorMessage: String? = null) {
    fun convertErrorMessage() = errorMessage
}

open class BaseMediatorCommon {
    var mGetInfo: GetInfo? = null
    var mWorkerList: List<AdNetworkWorker>? = null
    var mPlayableList: List<AdNetworkWorker>? = null
}
