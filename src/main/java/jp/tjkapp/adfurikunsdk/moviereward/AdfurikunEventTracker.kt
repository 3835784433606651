/*
 * Builds analytics event payloads for the ad SDK and hands them to
 * GlossomAdsEventTracker.sendEvent. Most public send* methods go through sendEvent. It resolves
 * the GetInfo, checks the event's configuration, validity and event level, then joins
 * createCommonInfo (app, device and SDK data) with createExtInfo (event-specific data) through
 * createEventInfo. The per-appId maps hold epoch-millisecond stamps written by the set*Time
 * methods, and later events report intervals from them in seconds, so the setters must run before
 * the events that measure from them. Lookup, ready, impression, finish and render stamps live on
 * each AdInfoDetail and are written by updateAdNetworkDetail while that event is being built.
 * Pause and resume stamps pile up until the next createExtInfo call reports them and clears them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.util.DisplayMetrics
import com.applovin.sdk.AppLovinSdk
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.five_corp.ad.FiveAd
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.utils.IronSourceUtils
import com.unity3d.ads.UnityAds
import jp.maio.sdk.android.v2.Version
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset
import java.util.Date
import java.util.UUID

internal object AdfurikunEventTracker {
    /**
     * Created lazily by putMemoryInfo from the application context and reused after that. It stays
     * null while no context is available, so later calls try again.
     */
    private var activityManager: ActivityManager? = null
    private const val logTag: String = "AdfurikunEventTracker"
    /**
     * Epoch milliseconds keyed by appId, written by setInitTime. It is the base for every
     * init_to_* interval, for sdk_time on APP_INIT events and for adf_instance_create_time, which
     * is sent in whole seconds.
     */
    private val initTimes: MutableMap<String?, Long> = mutableMapOf()
    /**
     * Keyed by appId and userAdId joined with no separator. setAdnetworkAdapterCreateTime writes
     * it and updateAdNetworkDetail reads it while building an AD_LOOKUP event.
     */
    private val adapterCreateTimes: MutableMap<String, Long> = mutableMapOf()
    /**
     * Stamps of the getinfo request and response per appId. They are the bases of the
     * req_getinfo_to_* and res_getinfo_to_* intervals. The response stamp is also used as the
     * APP_INIT event time.
     */
    private val requestGetinfoTimes: MutableMap<String?, Long> = mutableMapOf()
    private val responseGetinfoTimes: MutableMap<String?, Long> = mutableMapOf()
    /**
     * Written by setLoadTime, and also overwritten in createExtInfo when an AD_LOAD event is
     * built. Later load_to_* intervals therefore start from the most recent of these two writes.
     */
    private val loadTimes: MutableMap<String?, Long> = mutableMapOf()
    /**
     * The three lists below gain an entry on each pause or resume. They are drained by the next
     * createExtInfo call, whatever the event type or appId: that call reports them and then
     * empties them.
     */
    private val pauseTimes: MutableList<Long> = mutableListOf()
    private val resumeTimes: MutableList<Long> = mutableListOf()
    private val pauseToResumeTimes: MutableList<Long> = mutableListOf()
    /**
     * Latest lifecycle state reported per appId. It is added to every event built for that appId
     * and is not cleared after it is reported.
     */
    private val lifecycleStates: MutableMap<String?, String> = mutableMapOf()
    private val getInfoFailInfos: MutableList<GetInfo.FailInfo> = mutableListOf()
    /**
     * Most recent pause stamp. setResumeTime measures from it and records nothing until
     * setPauseTime has run at least once.
     */
    private var pauseTimeMillis: Long? = null
    /**
     * Event level used by isSendEventLevel when the caller passes none. The send paths pass
     * adInfo.eventLevel instead.
     */
    var currentEventLevel: Int = 1
    /**
     * Last payload handed over by sendEvent, sendDebugLog, sendInfo, sendInfoUiHierarchy,
     * sendDirect and the fallback branch of sendSevereError.
     */
    private var lastEventObject: JSONObject? = null

    /**
     * Registered on GlossomAdsEventTracker before each send. Start and finish callbacks only log.
     * A retry also reports itself as an event_send_error INFO event through sendRetryInfo.
     */
    private val eventListener = object : GlossomAdsEventTracker.GlossomAdsEventListener {
        override fun onFinishEvent(url: String?, isSuccess: Boolean, appId: String?) {
            LogUtil.detail_i("adfurikun", "$logTag: onFinishEvent url= $url, isSuccess= $isSuccess")
        }

        override fun onRetryEvent(
            url: String?,
            count: Int,
            httpCode: Int,
            isTimeout: Boolean,
            appId: String?,
        ) {
            LogUtil.detail_i(
                "adfurikun",
                "$logTag: onRetryEvent url= $url, retryCount= $count, responseCode= $httpCode, isTimeout= $isTimeout",
            )
            // sendRetryInfo keeps its own gate. The INFO event needs the sendRetryInfo config flag
            // set to 1 and an event level that allows event_send_error (levels 2 and 3 do not),
            // unless the GetInfo forces sending.
            AdfurikunEventTracker.sendRetryInfo(appId, url, count, httpCode, isTimeout)
        }

        override fun onStartEvent(url: String?, appId: String?) {
            LogUtil.detail_i("adfurikun", "$logTag: onStartEvent url= $url")
        }
    }

    // Time at which the given event started; falls back to the current time when unknown
    private fun getEventStartTime(eventType: AdInfoEvent.EventType, adInfoDetail: AdInfoDetail): Long {
        val startTime = when (eventType) {
            // APP_INIT and AD_LOAD read per-appId stamps. A missing map entry becomes 0, and the
            // check below then turns it into the current time.
            AdInfoEvent.EventType.APP_INIT -> responseGetinfoTimes[adInfoDetail.appId] ?: 0L
            AdInfoEvent.EventType.AD_LOAD -> loadTimes[adInfoDetail.appId] ?: 0L
            AdInfoEvent.EventType.AD_LOOKUP -> adInfoDetail.startLookupTime
            AdInfoEvent.EventType.AD_READY -> adInfoDetail.startReadyTime
            AdInfoEvent.EventType.VIDEO_IMPRESSION -> {
                // Side effect: the lookup start in force at impression is saved. A later
                // VIDEO_CLOSE then measures lookup_to_close from the lookup that led to this
                // impression, even if a newer lookup has since rewritten startLookupTime.
                adInfoDetail.impressionAfterLookupTime = adInfoDetail.startLookupTime
                adInfoDetail.startImpressionTime
            }
            AdInfoEvent.EventType.VIDEO_FINISH -> adInfoDetail.startFinishTime
            AdInfoEvent.EventType.RENDER -> adInfoDetail.startRenderTime
            else -> System.currentTimeMillis()
        }
        // Zero means "never stamped", so the current time is used instead. AD_LOAD_FAIL,
        // VIDEO_CLOSE, ERROR and every other unlisted type always end at the current time.
        return if (startTime == 0L) System.currentTimeMillis() else startTime
    }

    /**
     * One key per AdInfoDetail, in list order. An empty detail list gives an empty JSON array.
     */
    private fun createAdNetworkKeyArray(adInfo: AdInfo): JSONArray {
        val adInfoDetailArray = adInfo.adInfoDetailArray
        val array = JSONArray()
        if (adInfoDetailArray.size > 0) {
            for (adInfoDetail in adInfoDetailArray) {
                array.put(adInfoDetail.adNetworkKey)
            }
        }
        return array
    }

    /**
     * The SDK version string is fixed. The plugin object with type and version is added only when
     * AdfurikunSdk.platformType is not null or blank.
     */
    private fun createSdkInfo(): JSONObject {
        val sdk = JSONObject()
        sdk.put("ver", "3.24.0")
        val platformType = AdfurikunSdk.platformType
        if (!platformType.isNullOrBlank()) {
            val plugin = JSONObject()
            plugin.put("type", platformType)
            plugin.put("version", AdfurikunSdk.platformVersion)
            sdk.put("plugin", plugin)
        }
        return sdk
    }

    /**
     * Returns an empty object when AdfurikunSdk.deviceInfo is null. Width and height fall back to
     * 0 when no screen metrics exist, and dnt is 1 exactly when limitAdTracking is set.
     */
    private fun createDeviceInfo(userAgent: String?): JSONObject {
        val device = JSONObject()
        val deviceInfo = AdfurikunSdk.deviceInfo
        if (deviceInfo != null) {
            device.put("devicetype", deviceInfo.deviceType)
            val screenSize: DisplayMetrics? = deviceInfo.screenSize
            device.put("w", screenSize?.widthPixels ?: 0)
            device.put("h", screenSize?.heightPixels ?: 0)
            device.put("ifa", AdfurikunSdk.advertisingId)
            device.put("osv", GlossomAdsDevice.getOsVersion())
            device.put("connectiontype", deviceInfo.connectionType)
            device.put("os", GlossomAdsDevice.getOsName())
            val geo = JSONObject()
            geo.put("country", deviceInfo.country)
            device.put("geo", geo)
            device.put("language", deviceInfo.language)
            device.put("make", GlossomAdsDevice.getMakerName())
            device.put("ua", userAgent)
            device.put("dnt", if (AdfurikunSdk.limitAdTracking) 1 else 0)
            device.put("model", GlossomAdsDevice.getModelName())
            device.put("carrier", deviceInfo.carrier)
            device.put("adf_tracking_id", FileUtil.getAdfTrackingId())
            device.put("disk_space", deviceInfo.diskspace)
        }
        return device
    }

    /**
     * Optional fields are left out rather than sent as null. id needs a non-null appId, and
     * banner_type a non-null bannerType. tracking_id needs a non-empty map, and alternate_id a
     * non-blank string. enable_network_monitoring is always present. The engine object appears
     * only when platformEngineType is not blank.
     */
    private fun createAppInfo(
        appId: String?,
        alternate: String?,
        bannerType: Int?,
        trackingIdInfo: Map<String, String>?,
        enableNetworkMonitoring: Int,
    ): JSONObject {
        val app = JSONObject()
        if (appId != null) {
            app.put("id", appId)
        }
        val appInfo = AdfurikunSdk.appInfo
        if (appInfo != null) {
            app.put("bundle", appInfo.packageName)
            app.put("name", appInfo.appName)
            app.put("ver", appInfo.appVersionName)
        }
        if (bannerType != null) {
            app.put("banner_type", bannerType.toInt())
        }
        if (trackingIdInfo != null && trackingIdInfo.isNotEmpty()) {
            val trackingIds = JSONArray()
            // Each map entry becomes a {key, value} object, in the map's iteration order.
            for ((key, value) in trackingIdInfo) {
                val trackingId = JSONObject()
                trackingId.put("key", key)
                trackingId.put("value", value)
                trackingIds.put(trackingId)
            }
            app.put("tracking_id", trackingIds)
        }
        if (!alternate.isNullOrBlank()) {
            app.put("alternate_id", alternate)
        }
        app.put("enable_network_monitoring", enableNetworkMonitoring)
        val platformEngineType = AdfurikunSdk.platformEngineType
        if (!platformEngineType.isNullOrBlank()) {
            val engine = JSONObject()
            engine.put("type", AdfurikunSdk.platformEngineType)
            engine.put("version", AdfurikunSdk.platformEngineVersion)
            app.put("engine", engine)
        }
        return app
    }

    /**
     * Fills the event-specific ext object according to the event type. It then appends shared
     * entries to the caller's information array, which it mutates: current activity, lifecycle
     * state, pause and resume lists, APP_INIT extras and memory. It also clears the pause and
     * resume lists and may clear the stored fullscreen ad times.
     */
    private fun createExtInfo(
        mediator: BaseMediatorCommon?,
        adNetworkKey: String?,
        retryCount: Int,
        tryTime: Long,
        nofillFrom: Long,
        errorInfo: EventErrorInfo?,
        eventType: AdInfoEvent.EventType,
        result: Boolean,
        appId: String?,
        adInfo: AdInfo,
        information: JSONArray,
    ): JSONObject {
        val ext = JSONObject()
        when (eventType) {
            AdInfoEvent.EventType.APP_INIT -> {
                ext.put("adnetwork_keys", createAdNetworkKeyArray(adInfo))
                val timeInfo = JSONObject()
                val timeInformation = JSONArray()
                // Each interval is reported only when both stamps exist for this appId. Values are
                // seconds with a fraction: init at 10_000 ms and request at 12_500 ms gives 2.5.
                // Each value is written twice, by name into time_info and as a {key, value} item
                // in time_information.
                initTimes[appId]?.let { initTime ->
                    requestGetinfoTimes[appId]?.let { requestTime ->
                        val time = (requestTime - initTime) / 1000.0
                        timeInfo.put("init_to_req_getinfo", time)
                        putTimeInformation(timeInformation, "init_to_req_getinfo", time)
                    }
                }
                initTimes[appId]?.let { initTime ->
                    responseGetinfoTimes[appId]?.let { responseTime ->
                        val time = (responseTime - initTime) / 1000.0
                        timeInfo.put("init_to_res_getinfo", time)
                        putTimeInformation(timeInformation, "init_to_res_getinfo", time)
                    }
                }
                requestGetinfoTimes[appId]?.let { requestTime ->
                    responseGetinfoTimes[appId]?.let { responseTime ->
                        val time = (responseTime - requestTime) / 1000.0
                        timeInfo.put("req_getinfo_to_res_getinfo", time)
                        putTimeInformation(timeInformation, "req_getinfo_to_res_getinfo", time)
                    }
                }
                ext.put("time_info", timeInfo)
                ext.put("time_information", timeInformation)
            }
            AdInfoEvent.EventType.AD_LOAD -> {
                // Stamping the load time here overwrites any value from setLoadTime. The three
                // intervals below therefore end at the moment this event is built, and later
                // load_to_* intervals start from it.
                loadTimes[appId] = System.currentTimeMillis()
                ext.put("adnetwork_keys", createAdNetworkKeyArray(adInfo))
                val timeInfo = JSONObject()
                val timeInformation = JSONArray()
                initTimes[appId]?.let { initTime ->
                    loadTimes[appId]?.let { loadTime ->
                        val time = (loadTime - initTime) / 1000.0
                        timeInfo.put("init_to_load", time)
                        putTimeInformation(timeInformation, "init_to_load", time)
                    }
                }
                requestGetinfoTimes[appId]?.let { requestTime ->
                    loadTimes[appId]?.let { loadTime ->
                        val time = (loadTime - requestTime) / 1000.0
                        timeInfo.put("req_getinfo_to_load", time)
                        putTimeInformation(timeInformation, "req_getinfo_to_load", time)
                    }
                }
                responseGetinfoTimes[appId]?.let { responseTime ->
                    loadTimes[appId]?.let { loadTime ->
                        val time = (loadTime - responseTime) / 1000.0
                        timeInfo.put("res_getinfo_to_load", time)
                        putTimeInformation(timeInformation, "res_getinfo_to_load", time)
                    }
                }
                ext.put("time_info", timeInfo)
                ext.put("time_information", timeInformation)
            }
            AdInfoEvent.EventType.AD_LOOKUP -> {
                // Order matters: updateAdNetworkDetail stamps startLookupTime to now, and
                // putTimeInfo then reads that stamp back through getEventStartTime as the end of
                // each interval.
                updateAdNetworkDetail(ext, adInfo, adNetworkKey, eventType)
                putTimeInfo(ext, adInfo, adNetworkKey, eventType)
            }
            AdInfoEvent.EventType.AD_READY -> {
                updateAdNetworkDetail(ext, adInfo, adNetworkKey, eventType)
                // retry_count is left out when there were no retries, but try_time is always
                // written.
                if (retryCount > 0) {
                    ext.put("retry_count", retryCount)
                }
                ext.put("try_time", tryTime)
                putTimeInfo(ext, adInfo, adNetworkKey, eventType)
            }
            AdInfoEvent.EventType.AD_FILL,
            AdInfoEvent.EventType.AD_NOFILL,
            AdInfoEvent.EventType.AD_LOAD_FAIL,
            AdInfoEvent.EventType.AD_CLICK,
            AdInfoEvent.EventType.VIDEO_IMPRESSION,
            AdInfoEvent.EventType.VIDEO_FINISH,
            AdInfoEvent.EventType.VIDEO_CLOSE,
            AdInfoEvent.EventType.ERROR,
            AdInfoEvent.EventType.REWARDED,
            AdInfoEvent.EventType.SEVERE,
            -> {
                // Among the types in this branch, only these get the network detail and timing
                // block. AD_FILL, AD_NOFILL and SEVERE do not. putTimeInfo itself returns at once
                // for REWARDED, AD_CLICK and AD_LOAD_FAIL, so those only get the key and
                // timestamps from updateAdNetworkDetail.
                if (AdInfoEvent.EventType.VIDEO_IMPRESSION == eventType ||
                    AdInfoEvent.EventType.VIDEO_FINISH == eventType ||
                    AdInfoEvent.EventType.VIDEO_CLOSE == eventType ||
                    AdInfoEvent.EventType.ERROR == eventType ||
                    AdInfoEvent.EventType.AD_LOAD_FAIL == eventType ||
                    AdInfoEvent.EventType.AD_CLICK == eventType ||
                    AdInfoEvent.EventType.REWARDED == eventType
                ) {
                    updateAdNetworkDetail(ext, adInfo, adNetworkKey, eventType)
                    putTimeInfo(ext, adInfo, adNetworkKey, eventType, errorInfo)
                }
                if (AdInfoEvent.EventType.AD_LOAD_FAIL == eventType) {
                    // AD_LOAD_FAIL gets its intervals here, because putTimeInfo skips that type.
                    putLoadFailTimeInfo(ext, adInfo, adNetworkKey)
                }
                // Queue snapshots need a mediator. sdk_version is added only for impressions, and
                // only when exactly one worker carries this network key.
                if (mediator != null) {
                    if (AdInfoEvent.EventType.VIDEO_IMPRESSION == eventType) {
                        putSdkVersion(ext, adNetworkKey, mediator)
                    }
                    val queues = createQueueArrays(mediator)
                    ext.put("prepare_queue", queues[0])
                    ext.put("ready_queue", queues[1])
                }
                // nofill_from is written only for AD_NOFILL. The error fields are written only for
                // ERROR, AD_LOAD_FAIL and SEVERE, and only when errorInfo is present.
                if (AdInfoEvent.EventType.AD_NOFILL == eventType) {
                    ext.put("nofill_from", nofillFrom)
                } else if ((AdInfoEvent.EventType.ERROR == eventType ||
                        AdInfoEvent.EventType.AD_LOAD_FAIL == eventType ||
                        AdInfoEvent.EventType.SEVERE == eventType) && errorInfo != null
                ) {
                    // A negative error code is treated as absent. SEVERE events also leave out
                    // error_type.
                    if (errorInfo.errorCode > -1) {
                        ext.put("error_code", errorInfo.errorCode)
                    }
                    if (AdInfoEvent.EventType.SEVERE != eventType) {
                        ext.put("error_type", errorInfo.errorType)
                    }
                    val errorMessage = errorInfo.convertErrorMessage()
                    ext.put(
                        "error_message",
                        if (AdInfoEvent.EventType.AD_LOAD_FAIL == eventType && errorMessage.isNullOrBlank()) "NO_AD" else errorMessage,
                    )
                }
                if (AdInfoEvent.EventType.REWARDED == eventType) {
                    // The reward outcome is sent as the string "true" or "false".
                    ext.put("result", result.toString())
                }
            }
            AdInfoEvent.EventType.CRASH -> {
            }
            AdInfoEvent.EventType.RENDER -> {
                updateAdNetworkDetail(ext, adInfo, adNetworkKey, eventType)
                putRenderTimeInfo(ext, adInfo, adNetworkKey, eventType)
            }
            else -> LogUtil.debug_e("adfurikun", "AdfurikunEventTracker - eventType unknown")
        }
        // From here on, entries are added for every event type, CRASH and unknown types included.
        val currentActivity: Activity? = AdfurikunSdk.currentActivity
        information.put(JSONObject().put("key", "current_activity").put("value", currentActivity?.javaClass?.name))
        lifecycleStates[appId]?.let { lifecycleState ->
            information.put(JSONObject().put("key", "lifecycle_state").put("value", lifecycleState))
        }
        if (pauseTimes.size > 0) {
            // Each list is rendered by toString as in "[1000, 2000]" and cut to its first 300
            // characters, so long histories are truncated.
            information.put(JSONObject().put("key", "pause_time").put("value", pauseTimes.toString().take(300)))
        }
        if (resumeTimes.size > 0) {
            information.put(JSONObject().put("key", "resume_time").put("value", resumeTimes.toString().take(300)))
        }
        if (pauseToResumeTimes.size > 0) {
            information.put(
                JSONObject().put("key", "pause_to_resume_time").put("value", pauseToResumeTimes.toString().take(300)),
            )
        }
        // Cleared after each ext is built, so a pause or resume is reported once only, with
        // whichever event for any appId is built next.
        pauseTimes.clear()
        resumeTimes.clear()
        pauseToResumeTimes.clear()
        if (AdInfoEvent.EventType.APP_INIT == eventType) {
            information.put(JSONObject().put("key", "load_mode").put("value", adInfo.loadMode.toString()))
            information.put(
                JSONObject().put("key", "delivery_weight_mode").put("value", adInfo.deliveryWeightMode.value.toString()),
            )
            val options = AdfurikunMovieOptions
            // Each consent option is reported only when it has been set, as the string form of its
            // Boolean.
            options.hasUserConsent?.let { hasUserConsent ->
                information.put(JSONObject().put("key", "GDPR").put("value", hasUserConsent.toString()))
            }
            options.isChildDirected?.let { childDirected ->
                information.put(JSONObject().put("key", "COPPA").put("value", childDirected.toString()))
            }
            options.isGoogleFamiliesPolicy?.let { googleFamiliesPolicy ->
                information.put(JSONObject().put("key", "google_family_policy").put("value", googleFamiliesPolicy.toString()))
            }
            if (AdfurikunSdk.isAdNetworkTestMode()) {
                information.put(JSONObject().put("key", "test_mode").put("value", "true"))
            }
            // Stored times of the last fullscreen ad are sent as epoch seconds, each only when
            // present. The stored record is then cleared, so each one goes out with a single
            // APP_INIT.
            val fullscreenAdTimeInfo = FileUtil.getFullscreenAdTimeInfo(appId)
            if (fullscreenAdTimeInfo != null) {
                information.put(
                    JSONObject().put("key", "last_played_adnetwork_key").put("value", fullscreenAdTimeInfo.adnetworkKey),
                )
                val playStartTime: Date? = fullscreenAdTimeInfo.playStartTime
                if (playStartTime != null) {
                    information.put(
                        JSONObject().put("key", "last_impression_time").put("value", (playStartTime.time / 1000).toString()),
                    )
                }
                val finishTime: Date? = fullscreenAdTimeInfo.finishTime
                if (finishTime != null) {
                    information.put(
                        JSONObject().put("key", "last_finish_time").put("value", (finishTime.time / 1000).toString()),
                    )
                }
                val closeTime: Date? = fullscreenAdTimeInfo.closeTime
                if (closeTime != null) {
                    information.put(
                        JSONObject().put("key", "last_close_time").put("value", (closeTime.time / 1000).toString()),
                    )
                }
                val playFailTime: Date? = fullscreenAdTimeInfo.playFailTime
                if (playFailTime != null) {
                    information.put(
                        JSONObject().put("key", "last_play_error_time").put("value", (playFailTime.time / 1000).toString()),
                    )
                }
                FileUtil.clearFullscreenAdStatusTime(appId)
            }
            // Every configured network adds a version entry and a weight entry.
            for (adInfoDetail in adInfo.adInfoDetailArray) {
                putAdNetworkInfo(information, adInfoDetail)
            }
        }
        putMemoryInfo(information)
        if (information.length() > 0) {
            ext.put("information", information)
        }
        // Whole seconds: an init stamp of 1_234_567 ms becomes 1234.
        initTimes[appId]?.let { initTime ->
            ext.put("adf_instance_create_time", initTime / 1000L)
        }
        return ext
    }

    /**
     * Appends low_memory, total_memory and avail_memory as strings. Nothing is added when there is
     * no application context or ActivityManager. Any exception is swallowed, so the information
     * array may be left unchanged or with some entries added.
     */
    private fun putMemoryInfo(information: JSONArray) {
        try {
            if (activityManager == null) {
                val context = AdfurikunSdk.appContext
                if (context != null) {
                    activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                }
            }
            val manager = activityManager
            if (manager != null) {
                val memoryInfo = ActivityManager.MemoryInfo()
                manager.getMemoryInfo(memoryInfo)
                information.put(JSONObject().put("key", "low_memory").put("value", memoryInfo.lowMemory.toString()))
                information.put(JSONObject().put("key", "total_memory").put("value", memoryInfo.totalMem.toString()))
                information.put(JSONObject().put("key", "avail_memory").put("value", memoryInfo.availMem.toString()))
            }
        } catch (e: Exception) {
        }
    }

    private fun putTimeInformation(timeInformation: JSONArray, key: String, time: Double) {
        val item = JSONObject()
        item.put("key", key)
        item.put("value", time)
        timeInformation.put(item)
    }

    /**
     * Adds "<key>_version" and "<key>_weight" entries for one network. Keys are grouped, and each
     * group is guarded by a Util.isExistLibrary check on a class name before its version is read.
     * Some groups return a fixed string. A key outside every group, a failed check or an empty
     * version all give "unknown".
     */
    private fun putAdNetworkInfo(information: JSONArray, adInfoDetail: AdInfoDetail) {
        try {
            val adNetworkKey: String = adInfoDetail.adNetworkKey
            val version: String = when (adNetworkKey) {
                "6000", "6011", "6012", "6013", "6014", "6015", "6210", "6211", "6212", "6213" ->
                    if (Util.isExistLibrary("com.applovin.sdk.AppLovinSdk")) AppLovinSdk.VERSION else "unknown"
                "6001", "6030", "6031", "6032", "6033", "6034", "6035", "6036", "6037", "6038" ->
                    if (Util.isExistLibrary("com.unity3d.ads.UnityAds")) UnityAds.getVersion() else "unknown"
                "6004", "6100", "6101", "6102", "6103", "6104" ->
                    if (Util.isExistLibrary("jp.maio.sdk.android.v2.rewarded.Rewarded")) Version.instance.toString() else "unknown"
                "6008", "6018", "6070", "6071", "6072", "6073", "6074" ->
                    if (Util.isExistLibrary("com.five_corp.ad.FiveAd")) FiveAd.getSdkVersion().toString() else "unknown"
                "6010" ->
                    if (Util.isExistLibrary("com.amoad.AMoAdInterstitialVideo")) "5.2.28" else "unknown"
                "6017", "6090", "6091", "6092", "6093", "6094", "6095", "6096", "6097", "6098" ->
                    if (Util.isExistLibrary("com.bytedance.sdk.openadsdk.api.init.PAGSdk")) PAGSdk.getSDKVersion() ?: "" else "unknown"
                "6110", "6111", "6112", "6113", "6114", "6115", "6116", "6117", "6118", "6119" ->
                    if (Util.isExistLibrary("com.ironsource.mediationsdk.IronSource")) IronSourceUtils.getSDKVersion() else "unknown"
                "6120", "6121", "6122", "6123", "6124", "6125", "6126", "6127", "6128", "6129" ->
                    if (Util.isExistLibrary("com.mbridge.msdk.MBridgeSDK")) "MAL_16.8.81" else "unknown"
                "6140", "6141", "6142", "6143", "6144", "6145", "6146", "6147", "6148", "6149" ->
                    if (Util.isExistLibrary("com.fyber.inneractive.sdk.external.InneractiveAdManager")) InneractiveAdManager.getVersion() else "unknown"
                "6190", "6191", "6192", "6193", "6194", "6195", "6196", "6197", "6198", "6199" ->
                    if (Util.isExistLibrary("com.inmobi.sdk.InMobiSdk")) InMobiSdk.getVersion() else "unknown"
                else -> "unknown"
            }
            information.put(
                JSONObject().put("key", adNetworkKey + "_version").put("value", if (version.isEmpty()) "unknown" else version),
            )
            // The weight is looked up under the device's region code. With weight {"US": 30} and
            // region "US" the entry is "30". A missing map, missing region or null value all give
            // "0".
            var weightValue = 0
            val weight = adInfoDetail.weight
            if (weight != null) {
                val region = Util.getCountryCodeFromRegion()
                if (weight.containsKey(region)) {
                    weightValue = weight[region] ?: 0
                }
            }
            information.put(JSONObject().put("key", adNetworkKey + "_weight").put("value", weightValue.toString()))
        } catch (e: Exception) {
        }
    }

    /**
     * singleOrNull yields null when no worker or more than one worker has this key, so duplicated
     * keys produce no sdk_version. Nothing is written when the worker list is null.
     */
    private fun putSdkVersion(ext: JSONObject, adNetworkKey: String?, mediator: BaseMediatorCommon) {
        val workerList = mediator.mWorkerList ?: return
        val worker = workerList.singleOrNull { it.adNetworkKey == adNetworkKey }
        if (worker != null) {
            ext.put("sdk_version", worker.adNetworkVersion)
        }
    }

    /**
     * The custom_params array is built only for a non-empty map, and nothing is attached when
     * commonInfo is null.
     */
    private fun putCustomParams(commonInfo: JSONObject?, customParams: Map<String, String>?) {
        if (customParams != null && customParams.isNotEmpty()) {
            val params = JSONArray()
            for ((key, value) in customParams) {
                val param = JSONObject()
                param.put("key", key)
                param.put("value", value)
                params.put(param)
            }
            commonInfo?.put("custom_params", params)
        }
    }

    /**
     * Returns without output unless exactly one detail matches the key. The AD_LOAD_FAIL end time
     * is always the current time. With load at 20_000 ms and now at 23_250 ms, load_to_loadfail is
     * 3.25. lookup_to_loadfail is written even when no other stamp exists.
     */
    private fun putLoadFailTimeInfo(ext: JSONObject, adInfo: AdInfo?, adNetworkKey: String?) {
        val adInfoDetailArray = adInfo?.adInfoDetailArray ?: return
        val adInfoDetail = adInfoDetailArray.singleOrNull { it.adNetworkKey == adNetworkKey } ?: return
        val timeInfo = JSONObject()
        val timeInformation = JSONArray()
        initTimes[adInfoDetail.appId]?.let { initTime ->
            val time = (getEventStartTime(AdInfoEvent.EventType.AD_LOAD_FAIL, adInfoDetail) - initTime) / 1000.0
            timeInfo.put("init_to_loadfail", time)
            putTimeInformation(timeInformation, "init_to_loadfail", time)
        }
        requestGetinfoTimes[adInfoDetail.appId]?.let { requestTime ->
            val time = (getEventStartTime(AdInfoEvent.EventType.AD_LOAD_FAIL, adInfoDetail) - requestTime) / 1000.0
            timeInfo.put("req_getinfo_to_loadfail", time)
            putTimeInformation(timeInformation, "req_getinfo_to_loadfail", time)
        }
        responseGetinfoTimes[adInfoDetail.appId]?.let { responseTime ->
            val time = (getEventStartTime(AdInfoEvent.EventType.AD_LOAD_FAIL, adInfoDetail) - responseTime) / 1000.0
            timeInfo.put("res_getinfo_to_loadfail", time)
            putTimeInformation(timeInformation, "res_getinfo_to_loadfail", time)
        }
        loadTimes[adInfoDetail.appId]?.let { loadTime ->
            val time = (getEventStartTime(AdInfoEvent.EventType.AD_LOAD_FAIL, adInfoDetail) - loadTime) / 1000.0
            timeInfo.put("load_to_loadfail", time)
            putTimeInformation(timeInformation, "load_to_loadfail", time)
        }
        val lookupTime =
            (getEventStartTime(AdInfoEvent.EventType.AD_LOAD_FAIL, adInfoDetail) - adInfoDetail.startLookupTime) / 1000.0
        timeInfo.put("lookup_to_loadfail", lookupTime)
        putTimeInformation(timeInformation, "lookup_to_loadfail", lookupTime)
        ext.put("time_info", timeInfo)
        ext.put("time_information", timeInformation)
    }

    /**
     * Runs after updateAdNetworkDetail has stamped startRenderTime, so every interval ends at that
     * render stamp. Nothing is written unless exactly one detail matches the key.
     */
    private fun putRenderTimeInfo(ext: JSONObject, adInfo: AdInfo, adNetworkKey: String?, eventType: AdInfoEvent.EventType) {
        val adInfoDetail = adInfo.adInfoDetailArray.singleOrNull { it.adNetworkKey == adNetworkKey } ?: return
        val timeInfo = JSONObject()
        val timeInformation = JSONArray()
        initTimes[adInfoDetail.appId]?.let { initTime ->
            val time = (getEventStartTime(eventType, adInfoDetail) - initTime) / 1000.0
            timeInfo.put("init_to_render", time)
            putTimeInformation(timeInformation, "init_to_render", time)
        }
        requestGetinfoTimes[adInfoDetail.appId]?.let { requestTime ->
            val time = (getEventStartTime(eventType, adInfoDetail) - requestTime) / 1000.0
            timeInfo.put("req_getinfo_to_render", time)
            putTimeInformation(timeInformation, "req_getinfo_to_render", time)
        }
        responseGetinfoTimes[adInfoDetail.appId]?.let { responseTime ->
            val time = (getEventStartTime(eventType, adInfoDetail) - responseTime) / 1000.0
            timeInfo.put("res_getinfo_to_render", time)
            putTimeInformation(timeInformation, "res_getinfo_to_render", time)
        }
        loadTimes[adInfoDetail.appId]?.let { loadTime ->
            val time = (getEventStartTime(eventType, adInfoDetail) - loadTime) / 1000.0
            timeInfo.put("load_to_render", time)
            putTimeInformation(timeInformation, "load_to_render", time)
        }
        // The lookup and ready intervals are written unconditionally, from the detail's own
        // stamps, unlike the map-based ones above.
        val lookupTime = (getEventStartTime(eventType, adInfoDetail) - adInfoDetail.startLookupTime) / 1000.0
        timeInfo.put("lookup_to_render", lookupTime)
        putTimeInformation(timeInformation, "lookup_to_render", lookupTime)
        val readyTime = (getEventStartTime(eventType, adInfoDetail) - adInfoDetail.startReadyTime) / 1000.0
        timeInfo.put("ready_to_render", readyTime)
        putTimeInformation(timeInformation, "ready_to_render", readyTime)
        ext.put("time_info", timeInfo)
        ext.put("time_information", timeInformation)
    }

    // Suffix of the time keys for the given event; events other than lookup, ready, impression and finish count as close
    private fun eventTimeName(eventType: AdInfoEvent.EventType): String {
        return when (eventType) {
            AdInfoEvent.EventType.AD_LOOKUP -> "lookup"
            AdInfoEvent.EventType.AD_READY -> "ready"
            AdInfoEvent.EventType.VIDEO_IMPRESSION -> "impression"
            AdInfoEvent.EventType.VIDEO_FINISH -> "finish"
            else -> "close"
        }
    }

    /**
     * Writes the "<base>_to_<event>" intervals for one network, with the suffix taken from
     * eventTimeName. REWARDED, AD_CLICK, AD_LOAD_FAIL, a null adInfo, or no single matching detail
     * make it return without writing anything. For ERROR, only ready_to_expirederror is computed,
     * and only when errorType is "expired". Otherwise empty time_info and time_information are
     * still attached.
     */
    private fun putTimeInfo(
        ext: JSONObject,
        adInfo: AdInfo?,
        adNetworkKey: String?,
        eventType: AdInfoEvent.EventType,
        errorInfo: EventErrorInfo? = null,
    ) {
        if (eventType == AdInfoEvent.EventType.REWARDED ||
            eventType == AdInfoEvent.EventType.AD_CLICK ||
            eventType == AdInfoEvent.EventType.AD_LOAD_FAIL ||
            adInfo == null
        ) {
            return
        }
        val adInfoDetailArray = adInfo.adInfoDetailArray ?: return
        val adInfoDetail = adInfoDetailArray.singleOrNull { it.adNetworkKey == adNetworkKey } ?: return
        val timeInfo = JSONObject()
        val timeInformation = JSONArray()
        if (eventType == AdInfoEvent.EventType.ERROR) {
            if (errorInfo?.errorType == "expired") {
                val time = (getEventStartTime(eventType, adInfoDetail) - adInfoDetail.startReadyTime) / 1000.0
                timeInfo.put("ready_to_expirederror", time)
                putTimeInformation(timeInformation, "ready_to_expirederror", time)
            }
        } else {
            // The map-based bases are each reported only when their stamp exists for the detail's
            // appId.
            initTimes[adInfoDetail.appId]?.let { initTime ->
                val key = "init_to_" + eventTimeName(eventType)
                val time = (getEventStartTime(eventType, adInfoDetail) - initTime) / 1000.0
                timeInfo.put(key, time)
                putTimeInformation(timeInformation, key, time)
            }
            requestGetinfoTimes[adInfoDetail.appId]?.let { requestTime ->
                val key = "req_getinfo_to_" + eventTimeName(eventType)
                val time = (getEventStartTime(eventType, adInfoDetail) - requestTime) / 1000.0
                timeInfo.put(key, time)
                putTimeInformation(timeInformation, key, time)
            }
            responseGetinfoTimes[adInfoDetail.appId]?.let { responseTime ->
                val key = "res_getinfo_to_" + eventTimeName(eventType)
                val time = (getEventStartTime(eventType, adInfoDetail) - responseTime) / 1000.0
                timeInfo.put(key, time)
                putTimeInformation(timeInformation, key, time)
            }
            // VIDEO_CLOSE measures from the lookup saved at impression. Lookup at 1_000 ms,
            // impression at 5_000 ms and close at 35_000 ms give lookup_to_close 34.0. The other
            // listed types use the current startLookupTime.
            if (eventType == AdInfoEvent.EventType.AD_READY ||
                eventType == AdInfoEvent.EventType.VIDEO_IMPRESSION ||
                eventType == AdInfoEvent.EventType.VIDEO_FINISH ||
                eventType == AdInfoEvent.EventType.VIDEO_CLOSE
            ) {
                val key = "lookup_to_" + eventTimeName(eventType)
                val lookupTime = if (eventType == AdInfoEvent.EventType.VIDEO_CLOSE) {
                    adInfoDetail.impressionAfterLookupTime
                } else {
                    adInfoDetail.startLookupTime
                }
                val time = (getEventStartTime(eventType, adInfoDetail) - lookupTime) / 1000.0
                timeInfo.put(key, time)
                putTimeInformation(timeInformation, key, time)
            }
            loadTimes[adInfoDetail.appId]?.let { loadTime ->
                val key = "load_to_" + eventTimeName(eventType)
                val time = (getEventStartTime(eventType, adInfoDetail) - loadTime) / 1000.0
                timeInfo.put(key, time)
                putTimeInformation(timeInformation, key, time)
            }
            // render_to_impression is written for impressions of every banner kind except 12 and
            // 14.
            if (adInfo.bannerKind != 12 && adInfo.bannerKind != 14 && eventType == AdInfoEvent.EventType.VIDEO_IMPRESSION) {
                val time = (getEventStartTime(eventType, adInfoDetail) - adInfoDetail.startRenderTime) / 1000.0
                timeInfo.put("render_to_impression", time)
                putTimeInformation(timeInformation, "render_to_impression", time)
            }
            // Impression, finish and close also report time since ready. Finish and close add time
            // since impression, and close adds time since finish.
            if (eventType == AdInfoEvent.EventType.VIDEO_IMPRESSION ||
                eventType == AdInfoEvent.EventType.VIDEO_FINISH ||
                eventType == AdInfoEvent.EventType.VIDEO_CLOSE
            ) {
                val key = "ready_to_" + eventTimeName(eventType)
                val time = (getEventStartTime(eventType, adInfoDetail) - adInfoDetail.startReadyTime) / 1000.0
                timeInfo.put(key, time)
                putTimeInformation(timeInformation, key, time)
            }
            if (eventType == AdInfoEvent.EventType.VIDEO_FINISH || eventType == AdInfoEvent.EventType.VIDEO_CLOSE) {
                val key = "impression_to_" + eventTimeName(eventType)
                val time = (getEventStartTime(eventType, adInfoDetail) - adInfoDetail.startImpressionTime) / 1000.0
                timeInfo.put(key, time)
                putTimeInformation(timeInformation, key, time)
            }
            if (eventType == AdInfoEvent.EventType.VIDEO_CLOSE) {
                val time = (getEventStartTime(eventType, adInfoDetail) - adInfoDetail.startFinishTime) / 1000.0
                timeInfo.put("finish_to_close", time)
                putTimeInformation(timeInformation, "finish_to_close", time)
            }
        }
        ext.put("time_info", timeInfo)
        ext.put("time_information", timeInformation)
    }

    // Banner kinds 9, 12, 14 and 23 are not sent immediately
    private fun isSendEventImmediately(bannerKind: Int): Boolean {
        return bannerKind != 9 && bannerKind != 12 && bannerKind != 14 && bannerKind != 23
    }

    /**
     * Shared send path for typed events. It returns true only when a payload was built and handed
     * to GlossomAdsEventTracker. Sending needs the event's configuration entry, isValid() == 1 and
     * an allowed level, or isForceSendEvent on its own, since && binds before ||. Only ERROR
     * events pass their error type to the level check. Every other type passes "", which every
     * level allows.
     */
    private fun sendEvent(
        mediator: BaseMediatorCommon?,
        getInfo: GetInfo?,
        adNetworkKey: String?,
        lookupId: String?,
        retryCount: Int,
        tryTime: Long,
        nofillFrom: Long,
        errorInfo: EventErrorInfo?,
        customParams: Map<String, String>?,
        eventType: AdInfoEvent.EventType,
        result: Boolean = true,
        information: JSONArray = JSONArray(),
    ): Boolean {
        // Recorded before any checks, so sendRetryInfo can find this mediator or GetInfo even when
        // this event is skipped.
        AdfurikunEventSender.setLatestSendEventInfo(mediator, getInfo)
        // The mediator's own GetInfo wins over the getInfo argument. Without either, nothing is
        // sent and false is returned.
        val currentGetInfo = mediator?.mGetInfo ?: getInfo
        var isSent = false
        if (currentGetInfo != null) {
            val adInfo = currentGetInfo.adInfo
            if (adInfo != null) {
                try {
                    val event = adInfo.adInfoEventMap[eventType.key] as AdInfoEvent?
                    if (event != null) {
                        val errorType = if (eventType == AdInfoEvent.EventType.ERROR) errorInfo?.errorType ?: "" else ""
                        if (event.isValid() == 1 && isSendEventLevel(errorType, adInfo.eventLevel) ||
                            currentGetInfo.isForceSendEvent
                        ) {
                            val ext = createExtInfo(
                                mediator,
                                adNetworkKey,
                                retryCount,
                                tryTime,
                                nofillFrom,
                                errorInfo,
                                eventType,
                                result,
                                currentGetInfo.appId,
                                adInfo,
                                information,
                            )
                            // Falls back to the GetInfo's adType when the ad info has no banner
                            // kind. The result also decides whether the event is sent immediately.
                            val bannerKind = currentGetInfo.adInfo?.bannerKind ?: currentGetInfo.adType
                            val enableNetworkMonitoring =
                                if (AdInfoEvent.EventType.APP_INIT == eventType) currentGetInfo.enableNetworkMonitoring else 0
                            val commonInfo = createCommonInfo(
                                currentGetInfo.appId,
                                adInfo.alternate,
                                currentGetInfo.sessionId,
                                currentGetInfo.loadId,
                                lookupId,
                                adInfo.serverTime,
                                bannerKind,
                                event.type,
                                currentGetInfo.mUserAgent,
                                currentGetInfo.trackingIdInfo,
                                enableNetworkMonitoring = enableNetworkMonitoring,
                            )
                            // Adds the event object, holding type and ext, into commonInfo in
                            // place. It also writes method_getinfo into ext.
                            createEventInfo(commonInfo, event.type, ext, currentGetInfo)
                            putCustomParams(commonInfo, customParams)
                            GlossomAdsEventTracker.setGlossomAdsEventListener(eventListener)
                            if (commonInfo != null) {
                                isSent = true
                                lastEventObject = commonInfo
                                // The queue limit from the current configuration is applied before
                                // each hand-off.
                                GlossomAdsEventTracker.setMaxQueuingEventCount(adInfo.adInfoConfig.maxQueuingEventCount)
                                GlossomAdsEventTracker.sendEvent(
                                    event.url,
                                    commonInfo,
                                    isSendEventImmediately(bannerKind),
                                    currentGetInfo.appId,
                                    adInfo.eventBodyCompression,
                                    adInfo.resendInterval,
                                )
                                // Observers receive the same payload as a string, and only when it
                                // was handed over.
                                AdfurikunEventNotification.notify(currentGetInfo.appId, event.type, commonInfo.toString())
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtil.debug_e("adfurikun", "")
                }
            }
        }
        return isSent
    }

    // [0]: prepare queue (workers not yet playable), [1]: ready queue
    private fun createQueueArrays(mediator: BaseMediatorCommon): Array<JSONArray?> {
        val workerList = mediator.mWorkerList
        val playableList = mediator.mPlayableList
        val queues = arrayOfNulls<JSONArray>(2)
        try {
            val prepareQueue = JSONArray()
            val readyQueue = JSONArray()
            if (workerList != null) {
                for (worker in workerList) {
                    val adNetworkKey = worker.adNetworkKey
                    if (playableList != null && playableList.any { adNetworkKey == it.adNetworkKey }) {
                        continue
                    }
                    prepareQueue.put(adNetworkKey)
                }
            }
            if (playableList != null) {
                for (worker in playableList) {
                    readyQueue.put(worker.adNetworkKey)
                }
            }
            queues[0] = prepareQueue
            queues[1] = readyQueue
        } catch (e: Exception) {
        }
        return queues
    }

    /**
     * Writes user_ad_id and stamps the matching detail's time for this event type, which later
     * timing code reads. It uses firstOrNull, so with duplicate keys the first detail wins.
     * adnetwork_key is written whenever the key is not null, even with no matching detail.
     */
    private fun updateAdNetworkDetail(ext: JSONObject, adInfo: AdInfo, adNetworkKey: String?, eventType: AdInfoEvent.EventType) {
        if (adNetworkKey != null) {
            if (!GlossomAdsUtils.isEmptyCollection(adInfo.adInfoDetailArray)) {
                val adInfoDetail = adInfo.adInfoDetailArray.firstOrNull { adNetworkKey == it.adNetworkKey }
                if (adInfoDetail != null) {
                    ext.put("user_ad_id", adInfoDetail.userAdId)
                    when (eventType) {
                        AdInfoEvent.EventType.AD_LOOKUP -> {
                            adInfoDetail.startLookupTime = System.currentTimeMillis()
                            // adapter_create_time is sent in whole seconds, only when an adapter
                            // was created for this appId and userAdId pair.
                            adapterCreateTimes[adInfoDetail.appId + adInfoDetail.userAdId]?.let { createTime ->
                                ext.put("adapter_create_time", createTime / 1000L)
                            }
                        }
                        AdInfoEvent.EventType.AD_READY -> adInfoDetail.startReadyTime = System.currentTimeMillis()
                        AdInfoEvent.EventType.VIDEO_IMPRESSION -> adInfoDetail.startImpressionTime = System.currentTimeMillis()
                        AdInfoEvent.EventType.VIDEO_FINISH -> adInfoDetail.startFinishTime = System.currentTimeMillis()
                        AdInfoEvent.EventType.RENDER -> adInfoDetail.startRenderTime = System.currentTimeMillis()
                        else -> {
                        }
                    }
                }
            }
            ext.put("adnetwork_key", adNetworkKey)
        }
    }

    /**
     * Builds the top-level payload: a fresh random UUID as id, session, load and lookup ids,
     * times, and the app, device and sdk objects. It returns null on JSONException, and callers
     * then send nothing.
     */
    fun createCommonInfo(
        appId: String?,
        alternate: String?,
        sessionId: String?,
        loadId: String?,
        lookupId: String?,
        serverTime: Long?,
        bannerType: Int?,
        eventType: String = "",
        userAgent: String? = null,
        trackingIdInfo: Map<String, String>? = null,
        sdkTime: Long? = null,
        enableNetworkMonitoring: Int = 0,
    ): JSONObject? {
        try {
            val commonInfo = JSONObject()
            commonInfo.put("id", UUID.randomUUID().toString())
            if (sessionId != null) {
                commonInfo.put("session_id", sessionId)
            }
            // Only these event types carry load_id. For example, AD_FILL, APP_INIT and INFO never
            // do, even when a loadId is passed.
            val hasLoadId = when (eventType) {
                AdInfoEvent.EventType.AD_LOAD.key,
                AdInfoEvent.EventType.AD_LOOKUP.key,
                AdInfoEvent.EventType.AD_READY.key,
                AdInfoEvent.EventType.AD_LOAD_FAIL.key,
                AdInfoEvent.EventType.ERROR.key,
                AdInfoEvent.EventType.RENDER.key,
                AdInfoEvent.EventType.VIDEO_IMPRESSION.key,
                AdInfoEvent.EventType.VIDEO_FINISH.key,
                AdInfoEvent.EventType.VIDEO_CLOSE.key,
                -> true
                else -> false
            }
            if (hasLoadId && loadId != null) {
                commonInfo.put("load_id", loadId)
            }
            if (!lookupId.isNullOrBlank()) {
                commonInfo.put("lookup_id", lookupId)
            }
            // APP_INIT uses the instance creation stamp and leaves sdk_time out when none exists.
            // Other events prefer a positive explicit sdkTime, otherwise the current time. An
            // sdkTime of 1_234_567 gives sdk_time 1234 and sdk_time_ms 1234567.
            if (eventType == AdInfoEvent.EventType.APP_INIT.key) {
                initTimes[appId]?.let { initTime ->
                    commonInfo.put("sdk_time", initTime / 1000L)
                    commonInfo.put("sdk_time_ms", initTime)
                }
            } else if (sdkTime != null && sdkTime > 0L) {
                commonInfo.put("sdk_time", sdkTime / 1000L)
                commonInfo.put("sdk_time_ms", sdkTime)
            } else {
                val currentTime = System.currentTimeMillis()
                commonInfo.put("sdk_time", currentTime / 1000L)
                commonInfo.put("sdk_time_ms", currentTime)
            }
            if (serverTime != null) {
                commonInfo.put("server_time", serverTime.toLong())
            }
            commonInfo.put("app", createAppInfo(appId, alternate, bannerType, trackingIdInfo, enableNetworkMonitoring))
            commonInfo.put("device", createDeviceInfo(userAgent))
            commonInfo.put("sdk", createSdkInfo())
            return commonInfo
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Returns a new array that the caller can keep filling. It is empty for a null or blank id,
     * otherwise it holds a single creative_id entry. createExtInfo later appends its own
     * information entries to it.
     */
    fun createCreativeIdInfo(creativeId: String?): JSONArray {
        val array = JSONArray()
        if (creativeId.isNullOrBlank()) {
            return array
        }
        array.put(JSONObject().put("key", "creative_id").put("value", creativeId))
        return array
    }

    /**
     * Mutates extInfo by adding method_getinfo when a GetInfo is given. ext is left out when
     * empty. A null commonInfo means the event object is built and then dropped.
     */
    fun createEventInfo(commonInfo: JSONObject?, eventType: String, extInfo: JSONObject, getInfo: GetInfo? = null) {
        val event = JSONObject()
        event.put("type", eventType)
        if (getInfo != null) {
            extInfo.put("method_getinfo", getInfo.methodGetInfo)
        }
        if (extInfo.length() > 0) {
            event.put("ext", extInfo)
        }
        commonInfo?.put("event", event)
    }

    /**
     * Levels other than 2 and 3 allow every type. Level 2 blocks four types, and level 3 blocks
     * those four plus five more. An empty type passes at every level. For example,
     * ("resend_event", 3) gives false and ("no_contents", 3) gives true.
     */
    fun isSendEventLevel(type: String, eventLevel: Int = currentEventLevel): Boolean {
        when (eventLevel) {
            2 -> when (type) {
                "is_prepared_false",
                "event_send_error",
                "resend_event",
                "callback_error",
                -> return false
            }
            3 -> when (type) {
                "is_prepared_false",
                "event_send_error",
                "application_state",
                "played_point",
                "force_resume",
                "image_reward_ui",
                "image_reward_download",
                "resend_event",
                "callback_error",
                -> return false
            }
        }
        return true
    }

    fun sendAdClick(
        mediator: BaseMediatorCommon? = null,
        adNetworkKey: String?,
        customParams: Map<String, String>?,
        getInfo: GetInfo? = null,
    ) {
        // Clicks carry custom parameters. putTimeInfo skips AD_CLICK, so no intervals are sent.
        sendEvent(mediator, getInfo, adNetworkKey, null, 0, 0L, 0L, null, customParams, AdInfoEvent.EventType.AD_CLICK)
    }

    fun sendAdFill(mediator: BaseMediatorCommon? = null, getInfo: GetInfo? = null) {
        // No network key is passed, so the ext has no per-network fields. It still holds the
        // queues and information when a mediator is given.
        sendEvent(mediator, getInfo, null, null, 0, 0L, 0L, null, null, AdInfoEvent.EventType.AD_FILL)
    }

    fun sendAdLoad(mediator: BaseMediatorCommon? = null, getInfo: GetInfo? = null) {
        // Building this event also overwrites the appId's load stamp, which the later lookup,
        // ready and failure intervals measure from.
        sendEvent(mediator, getInfo, null, null, 0, 0L, 0L, null, null, AdInfoEvent.EventType.AD_LOAD)
    }

    fun sendAdLookup(
        mediator: BaseMediatorCommon? = null,
        adNetworkKey: String?,
        getInfo: GetInfo? = null,
        lookupId: String? = null,
    ) {
        // Stamps the network's lookup start, which the later ready, impression and finish
        // intervals measure from.
        sendEvent(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, null, AdInfoEvent.EventType.AD_LOOKUP)
    }

    fun sendAdNoFill(mediator: BaseMediatorCommon? = null, nofillFrom: Long, getInfo: GetInfo? = null) {
        // nofillFrom is passed through unchanged as nofill_from.
        sendEvent(mediator, getInfo, null, null, 0, 0L, nofillFrom, null, null, AdInfoEvent.EventType.AD_NOFILL)
    }

    fun sendAdReady(
        mediator: BaseMediatorCommon? = null,
        adNetworkKey: String?,
        retryCount: Int,
        tryTime: Long,
        getInfo: GetInfo? = null,
        lookupId: String? = null,
    ) {
        // A retryCount of 0 leaves retry_count out of the ext, while try_time is always sent.
        sendEvent(mediator, getInfo, adNetworkKey, lookupId, retryCount, tryTime, 0L, null, null, AdInfoEvent.EventType.AD_READY)
    }

    fun sendAdRender(
        mediator: BaseMediatorCommon? = null,
        adNetworkKey: String?,
        getInfo: GetInfo? = null,
        creativeId: String? = null,
    ) {
        // The creative id array becomes the information array, so createExtInfo appends its shared
        // entries after the creative_id entry.
        sendEvent(
            mediator, getInfo, adNetworkKey, null, 0, 0L, 0L, null, null,
            AdInfoEvent.EventType.RENDER, true, createCreativeIdInfo(creativeId),
        )
    }

    /**
     * Reports four key lists as one check_adnw_after_getinfo INFO event through the mediator
     * overload of sendInfo. That type is not blocked at any event level.
     */
    fun sendAdapterInformationEvent(
        mediator: BaseMediatorCommon?,
        new: List<String>,
        old: List<String>,
        added: List<String>,
        deleted: List<String>,
    ) {
        val array = JSONArray()
        array.put(JSONObject().put("key", "new_adnw_keys").put("value", new))
        array.put(JSONObject().put("key", "old_adnw_keys").put("value", old))
        array.put(JSONObject().put("key", "create_adnw_keys").put("value", added))
        array.put(JSONObject().put("key", "delete_adnw_keys").put("value", deleted))
        sendInfo(mediator, "check_adnw_after_getinfo", array)
    }

    /**
     * Turns each stored adnw state other than NOTHING into a SEVERE event with message
     * "<state>_error". A stored "K#S#T" gives key K, message "S_error" and exception_time T. No
     * mediator or GetInfo is passed, so sendSevereError always takes its stored-URL branch. States
     * are removed afterwards, unless an exception stops the loop first.
     */
    fun sendAdnwCriticalError(appId: String?) {
        if (appId != null) {
            try {
                val adnwStates = FileUtil.getAdnwStates(appId)
                if (adnwStates != null) {
                    for (adnwState in adnwStates) {
                        // Stored as "adNetworkKey#state#time"
                        val parts = adnwState.split("#")
                        // Entries that do not split into exactly three parts are skipped silently.
                        if (parts.size == 3 && parts[1] != FileUtil.AdnwState.NOTHING.value) {
                            val adNetworkKey = parts[0]
                            val errorMessage = parts[1] + "_error"
                            val exceptionTime = parts[2]
                            val sessionId = FileUtil.getSessionId(appId)
                            val array = JSONArray()
                            array.put(JSONObject().put("key", "exception_session_id").put("value", sessionId))
                            array.put(JSONObject().put("key", "exception_time").put("value", exceptionTime))
                            sendSevereError(null, errorMessage, null, appId, adNetworkKey, array)
                        }
                    }
                }
                FileUtil.removeAdnwState(appId)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * APP_INIT reports the init and getinfo intervals, and the APP_INIT information extras, from
     * the per-appId stamps.
     */
    fun sendAppInit(mediator: BaseMediatorCommon? = null, getInfo: GetInfo? = null) {
        sendEvent(mediator, getInfo, null, null, 0, 0L, 0L, null, null, AdInfoEvent.EventType.APP_INIT)
    }

    /**
     * Sends an application log as an INFO event of type application_log. There is no event-level
     * check and no memory info. sdkTime lets the payload carry the log's own time. When neither
     * the mediator's GetInfo nor getInfo has ad info, the log is kept as a discarded event
     * instead. Returns whether it was handed over.
     */
    fun sendApplicationLog(
        mediator: BaseMediatorCommon?,
        getInfo: GetInfo?,
        log: JSONArray,
        logId: String? = null,
        sdkTime: Long? = null,
    ): Boolean {
        AdfurikunEventSender.setLatestSendEventInfo(mediator, getInfo)
        val currentGetInfo = mediator?.mGetInfo ?: getInfo
        var isSent = false
        if (currentGetInfo != null) {
            val adInfo = currentGetInfo.adInfo
            if (adInfo != null) {
                try {
                    val event = adInfo.adInfoEventMap[AdInfoEvent.EventType.INFO.key] as AdInfoEvent?
                    if (event != null) {
                        if (event.isValid() == 1 || currentGetInfo.isForceSendEvent) {
                            val ext = JSONObject()
                            ext.put("information_type", "application_log")
                            ext.put("information", log)
                            val bannerKind = currentGetInfo.adInfo?.bannerKind ?: currentGetInfo.adType
                            val commonInfo = createCommonInfo(
                                currentGetInfo.appId,
                                adInfo.alternate,
                                currentGetInfo.sessionId,
                                null,
                                null,
                                adInfo.serverTime,
                                bannerKind,
                                event.type,
                                currentGetInfo.mUserAgent,
                                currentGetInfo.trackingIdInfo,
                                sdkTime,
                                currentGetInfo.enableNetworkMonitoring,
                            )
                            initTimes[currentGetInfo.appId]?.let { initTime ->
                                ext.put("adf_instance_create_time", initTime / 1000L)
                            }
                            createEventInfo(commonInfo, event.type, ext, currentGetInfo)
                            GlossomAdsEventTracker.setGlossomAdsEventListener(eventListener)
                            if (commonInfo != null) {
                                isSent = true
                                GlossomAdsEventTracker.setMaxQueuingEventCount(adInfo.adInfoConfig.maxQueuingEventCount)
                                GlossomAdsEventTracker.sendEvent(
                                    event.url,
                                    commonInfo,
                                    isSendEventImmediately(bannerKind),
                                    currentGetInfo.appId,
                                    adInfo.eventBodyCompression,
                                    adInfo.resendInterval,
                                )
                                AdfurikunEventNotification.notify(currentGetInfo.appId, event.type, commonInfo.toString())
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtil.debug_e("adfurikun", "")
                }
            }
        }
        try {
            // Keep the log when no ad info is available to send it with
            val mediatorAdInfo = mediator?.mGetInfo?.adInfo
            // The log is kept only when no ad info exists anywhere. If ad info exists but the INFO
            // event is missing or not valid, the log is neither sent nor kept.
            if (mediatorAdInfo == null && getInfo?.adInfo == null) {
                val discardedEvent = JSONObject()
                discardedEvent.put("id", logId ?: "")
                discardedEvent.put("sdk_time_ms", System.currentTimeMillis())
                discardedEvent.put("application_log", log)
                GlossomAdsEventTracker.addDiscardedEvent(discardedEvent.toString())
            }
        } catch (e: Exception) {
        }
        return isSent
    }

    fun sendCallbackError(
        mediator: BaseMediatorCommon? = null,
        adNetworkKey: String?,
        message: String,
        getInfo: GetInfo? = null,
    ) {
        // callback_error is one of the types blocked at event levels 2 and 3, unless sending is
        // forced.
        sendEvent(
            mediator, getInfo, adNetworkKey, null, 0, 0L, 0L,
            EventErrorInfo("callback_error", 0, message), null, AdInfoEvent.EventType.ERROR,
        )
    }

    /**
     * Sends the crash report held by AdfurikunCrashReportHandler, only when its URL, date and info
     * are all non-blank. The common info has no app, session or banner data. It uses the event
     * type "CRASH" and the tracker's shorter sendEvent overload.
     */
    fun sendCrashLog() {
        try {
            val handler = AdfurikunCrashReportHandler
            val crashLogEventUrl = handler.crashLogEventUrl
            val crashDate = handler.crashDate
            val crashInfo = handler.crashInfo
            if (!crashLogEventUrl.isNullOrBlank() && !crashDate.isNullOrBlank() && !crashInfo.isNullOrBlank()) {
                val commonInfo = createCommonInfo(null, null, null, null, null, null, null)
                val ext = JSONObject()
                ext.put("crash_date", crashDate)
                ext.put("crash_info", crashInfo)
                createEventInfo(commonInfo, "CRASH", ext)
                if (commonInfo != null) {
                    GlossomAdsEventTracker.sendEvent(crashLogEventUrl, commonInfo)
                }
            }
        } catch (e: Exception) {
            LogUtil.debug_e("adfurikun", e)
        }
    }

    /**
     * Sends a DEBUG event whose ext carries the result string. It needs only a valid DEBUG
     * configuration or forced sending, and applies no event-level check.
     */
    fun sendDebugLog(getInfo: GetInfo?, result: String) {
        if (getInfo != null) {
            val adInfo = getInfo.adInfo
            if (adInfo != null) {
                try {
                    val event = adInfo.adInfoEventMap[AdInfoEvent.EventType.DEBUG.key] as AdInfoEvent?
                    if (event != null) {
                        if (event.isValid() == 1 || getInfo.isForceSendEvent) {
                            val ext = JSONObject()
                            val bannerKind = getInfo.adInfo?.bannerKind ?: getInfo.adType
                            val commonInfo = createCommonInfo(
                                getInfo.appId,
                                adInfo.alternate,
                                getInfo.sessionId,
                                null,
                                null,
                                adInfo.serverTime,
                                bannerKind,
                                event.type,
                                getInfo.mUserAgent,
                                getInfo.trackingIdInfo,
                                enableNetworkMonitoring = getInfo.enableNetworkMonitoring,
                            )
                            ext.put("result", result)
                            createEventInfo(commonInfo, event.type, ext, getInfo)
                            GlossomAdsEventTracker.setGlossomAdsEventListener(eventListener)
                            if (commonInfo != null) {
                                lastEventObject = commonInfo
                                GlossomAdsEventTracker.setMaxQueuingEventCount(adInfo.adInfoConfig.maxQueuingEventCount)
                                GlossomAdsEventTracker.sendEvent(
                                    event.url,
                                    commonInfo,
                                    isSendEventImmediately(bannerKind),
                                    getInfo.appId,
                                    adInfo.eventBodyCompression,
                                    adInfo.resendInterval,
                                )
                                AdfurikunEventNotification.notify(getInfo.appId, event.type, commonInfo.toString())
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtil.debug_e("adfurikun", "")
                }
            }
        }
    }

    /**
     * Forwards a prebuilt body as it is, always sent immediately. The body is parsed into
     * lastEventObject before sending, so a body that is not JSON throws there, is swallowed, and
     * nothing is sent. Blank bodies or URLs are skipped.
     */
    fun sendDirect(appId: String, url: String, type: String, body: String, eventBodyCompression: Int, resendInterval: Long) {
        try {
            GlossomAdsEventTracker.setGlossomAdsEventListener(eventListener)
            if (!body.isBlank() && !url.isBlank()) {
                lastEventObject = JSONObject(body)
                GlossomAdsEventTracker.sendEvent(url, body, true, appId, eventBodyCompression, resendInterval)
                AdfurikunEventNotification.notify(appId, type, body)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Takes a snapshot of the queued failures and clears the queue before sending. Each failure is
     * attempted once and dropped even if sendInfo's checks stop it. fail_time is in epoch seconds.
     */
    @Synchronized
    fun sendGetInfoFailInfo(getInfo: GetInfo?) {
        try {
            if (getInfoFailInfos.isNotEmpty()) {
                val failInfos = ArrayList<GetInfo.FailInfo>()
                failInfos.addAll(getInfoFailInfos)
                getInfoFailInfos.clear()
                for (failInfo in failInfos) {
                    val array = JSONArray()
                    array.put(JSONObject().put("key", "fail_time").put("value", failInfo.failTime.toString()))
                    array.put(JSONObject().put("key", "code").put("value", failInfo.code.toString()))
                    array.put(JSONObject().put("key", "message").put("value", failInfo.message))
                    sendInfo(getInfo, "getinfo_fail", array)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Records the mediator as the latest sender, with no GetInfo, then delegates with the
     * mediator's GetInfo. A null mediator or GetInfo sends nothing.
     */
    fun sendInfo(mediator: BaseMediatorCommon?, infoType: String, infoArray: JSONArray) {
        AdfurikunEventSender.setLatestSendEventInfo(mediator, null)
        sendInfo(mediator?.mGetInfo, infoType, infoArray)
    }

    /**
     * Sends an INFO event whose information_type is infoType, which is also the type checked
     * against the event level. Memory entries are appended to the caller's infoArray, which is
     * mutated, before it is attached. information is left out only when that array is still empty.
     */
    fun sendInfo(getInfo: GetInfo?, infoType: String, infoArray: JSONArray) {
        if (getInfo != null) {
            val adInfo = getInfo.adInfo
            if (adInfo != null) {
                try {
                    val event = adInfo.adInfoEventMap[AdInfoEvent.EventType.INFO.key] as AdInfoEvent?
                    if (event != null) {
                        if (event.isValid() == 1 && isSendEventLevel(infoType, adInfo.eventLevel) || getInfo.isForceSendEvent) {
                            val ext = JSONObject()
                            ext.put("information_type", infoType)
                            putMemoryInfo(infoArray)
                            if (infoArray.length() > 0) {
                                ext.put("information", infoArray)
                            }
                            val bannerKind = getInfo.adInfo?.bannerKind ?: getInfo.adType
                            val commonInfo = createCommonInfo(
                                getInfo.appId,
                                adInfo.alternate,
                                getInfo.sessionId,
                                null,
                                null,
                                adInfo.serverTime,
                                bannerKind,
                                event.type,
                                getInfo.mUserAgent,
                                getInfo.trackingIdInfo,
                                enableNetworkMonitoring = getInfo.enableNetworkMonitoring,
                            )
                            initTimes[getInfo.appId]?.let { initTime ->
                                ext.put("adf_instance_create_time", initTime / 1000L)
                            }
                            createEventInfo(commonInfo, event.type, ext, getInfo)
                            GlossomAdsEventTracker.setGlossomAdsEventListener(eventListener)
                            if (commonInfo != null) {
                                lastEventObject = commonInfo
                                GlossomAdsEventTracker.setMaxQueuingEventCount(adInfo.adInfoConfig.maxQueuingEventCount)
                                GlossomAdsEventTracker.sendEvent(
                                    event.url,
                                    commonInfo,
                                    isSendEventImmediately(bannerKind),
                                    getInfo.appId,
                                    adInfo.eventBodyCompression,
                                    adInfo.resendInterval,
                                )
                                AdfurikunEventNotification.notify(getInfo.appId, event.type, commonInfo.toString())
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtil.debug_e("adfurikun", "")
                }
            }
        }
    }

    /**
     * Reports a UI capture as an ui_hierarchy INFO event. It returns early without a mediator,
     * GetInfo or ad info, and applies no event-level check. Blank network and user ad ids are sent
     * as empty strings. The payload goes to the tracker as a string.
     */
    fun sendInfoUiHierarchy(
        mediator: BaseMediatorCommon?,
        adNetworkKey: String?,
        userAdId: String?,
        lookupId: String?,
        captureTiming: String,
        currentActivity: String,
        beforeActivity: String,
    ) {
        AdfurikunEventSender.setLatestSendEventInfo(mediator, null)
        val getInfo = mediator?.mGetInfo ?: return
        val adInfo = getInfo.adInfo ?: return
        try {
            val event = adInfo.adInfoEventMap[AdInfoEvent.EventType.INFO.key] as AdInfoEvent?
            if (event != null) {
                if (event.isValid() == 1 || getInfo.isForceSendEvent) {
                    val ext = JSONObject()
                    ext.put("information_type", "ui_hierarchy")
                    ext.put("adnetwork_key", adNetworkKey ?: "")
                    ext.put("user_ad_id", userAdId ?: "")
                    val array = JSONArray()
                    array.put(JSONObject().put("key", "capture_timing").put("value", captureTiming))
                    array.put(JSONObject().put("key", "current_activity").put("value", currentActivity))
                    array.put(JSONObject().put("key", "before_activity").put("value", beforeActivity))
                    putMemoryInfo(array)
                    ext.put("information", array)
                    val bannerKind = getInfo.adInfo?.bannerKind ?: getInfo.adType
                    val commonInfo = createCommonInfo(
                        getInfo.appId,
                        adInfo.alternate,
                        getInfo.sessionId,
                        null,
                        lookupId,
                        adInfo.serverTime,
                        bannerKind,
                        event.type,
                        getInfo.mUserAgent,
                        getInfo.trackingIdInfo,
                        enableNetworkMonitoring = getInfo.enableNetworkMonitoring,
                    )
                    initTimes[getInfo.appId]?.let { initTime ->
                        ext.put("adf_instance_create_time", initTime / 1000L)
                    }
                    createEventInfo(commonInfo, event.type, ext, getInfo)
                    GlossomAdsEventTracker.setGlossomAdsEventListener(eventListener)
                    if (commonInfo != null) {
                        lastEventObject = commonInfo
                        GlossomAdsEventTracker.setMaxQueuingEventCount(adInfo.adInfoConfig.maxQueuingEventCount)
                        GlossomAdsEventTracker.sendEvent(
                            event.url,
                            commonInfo.toString(),
                            isSendEventImmediately(bannerKind),
                            getInfo.appId,
                            adInfo.eventBodyCompression,
                            adInfo.resendInterval,
                        )
                        AdfurikunEventNotification.notify(getInfo.appId, event.type, commonInfo.toString())
                    }
                }
            }
        } catch (e: Exception) {
            LogUtil.debug_e("adfurikun", "")
        }
    }

    fun sendIsPreparedError(mediator: BaseMediatorCommon?) {
        // is_prepared_false is blocked at event levels 2 and 3 unless sending is forced. No
        // network key is passed, so no per-network fields are added.
        sendEvent(
            mediator, null, null, null, 0, 0L, 0L,
            EventErrorInfo("is_prepared_false"), null, AdInfoEvent.EventType.ERROR,
        )
    }

    fun sendLoadError(
        mediator: BaseMediatorCommon? = null,
        adNetworkKey: String?,
        errorInfo: EventErrorInfo?,
        getInfo: GetInfo? = null,
        lookupId: String? = null,
    ) {
        // A null errorInfo sends the failure without error fields. The load-fail intervals come
        // from putLoadFailTimeInfo.
        sendEvent(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, errorInfo, null, AdInfoEvent.EventType.AD_LOAD_FAIL)
    }

    fun sendNoContents(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, getInfo: GetInfo? = null) {
        // no_contents is not blocked at any event level.
        sendEvent(
            mediator, getInfo, adNetworkKey, null, 0, 0L, 0L,
            EventErrorInfo("no_contents"), null, AdInfoEvent.EventType.ERROR,
        )
    }

    /**
     * Reports a delivery retry as an event_send_error INFO event. The GetInfo is resolved from the
     * movie registered for appId, then the latest mediator, then the latest GetInfo recorded by
     * the send paths. reason is "timeout" or, for example, "code:503". Any exception is swallowed.
     */
    fun sendRetryInfo(appId: String?, url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean) {
        try {
            val movie = if (appId != null) AdfurikunSdk.mMovieMap[appId] as AdfurikunMovie? else null
            val getInfo = movie?.mMediater?.mGetInfo
                ?: AdfurikunEventSender.mLatestMediator?.mGetInfo
                ?: AdfurikunEventSender.mLatestGetInfo
            if (getInfo != null) {
                val adInfo = getInfo.adInfo
                if (adInfo != null) {
                    // Besides a valid INFO event and the allowed level, the configuration must set
                    // sendRetryInfo to 1. Forced sending overrides all three conditions.
                    val event = adInfo.adInfoEventMap[AdInfoEvent.EventType.INFO.key] as AdInfoEvent?
                    if (event != null && (event.isValid() == 1 && 1 == adInfo.adInfoConfig.sendRetryInfo &&
                            isSendEventLevel("event_send_error", adInfo.eventLevel) || getInfo.isForceSendEvent)
                    ) {
                        val ext = JSONObject()
                        ext.put("information_type", "event_send_error")
                        val array = JSONArray()
                        array.put(JSONObject().put("key", "url").put("value", url ?: ""))
                        array.put(JSONObject().put("key", "retry_times").put("value", retryCount.toString()))
                        val reason = if (isTimeout) "timeout" else "code:$responseCode"
                        array.put(JSONObject().put("key", "reason").put("value", reason))
                        ext.put("information", array)
                        val bannerKind = getInfo.adInfo?.bannerKind ?: getInfo.adType
                        val commonInfo = createCommonInfo(
                            getInfo.appId,
                            adInfo.alternate,
                            getInfo.sessionId,
                            null,
                            null,
                            adInfo.serverTime,
                            bannerKind,
                            event.type,
                            getInfo.mUserAgent,
                            getInfo.trackingIdInfo,
                            enableNetworkMonitoring = getInfo.enableNetworkMonitoring,
                        )
                        initTimes[getInfo.appId]?.let { initTime ->
                            ext.put("adf_instance_create_time", initTime / 1000L)
                        }
                        createEventInfo(commonInfo, event.type, ext, getInfo)
                        GlossomAdsEventTracker.setGlossomAdsEventListener(eventListener)
                        if (commonInfo != null) {
                            GlossomAdsEventTracker.setMaxQueuingEventCount(adInfo.adInfoConfig.maxQueuingEventCount)
                            GlossomAdsEventTracker.sendEvent(
                                event.url,
                                commonInfo.toString(),
                                isSendEventImmediately(bannerKind),
                                getInfo.appId,
                                adInfo.eventBodyCompression,
                                adInfo.resendInterval,
                            )
                            AdfurikunEventNotification.notify(getInfo.appId, event.type, commonInfo.toString())
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    fun sendRewarded(
        mediator: BaseMediatorCommon? = null,
        adNetworkKey: String?,
        customParams: Map<String, String>?,
        getInfo: GetInfo? = null,
        lookupId: String? = null,
        result: Boolean,
    ): Boolean {
        // Returns whether the event was handed over. The result flag is sent as "true" or "false"
        // in the ext.
        return sendEvent(
            mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, customParams,
            AdInfoEvent.EventType.REWARDED, result,
        )
    }

    /**
     * Without ad info from either source, it builds a minimal SEVERE payload. The URL comes from
     * storage for the appId ("null_app_id" when appId is null), then from ApiAccessUtil, and
     * nothing is sent when both are blank. That payload is never sent immediately. Memory entries
     * are appended to the caller's information array, which is mutated.
     */
    fun sendSevereError(
        mediator: BaseMediatorCommon? = null,
        message: String?,
        getInfo: GetInfo? = null,
        appId: String? = null,
        adNetworkKey: String? = null,
        information: JSONArray? = null,
    ) {
        val eventType = AdInfoEvent.EventType.SEVERE
        val errorInfo = EventErrorInfo(errorMessage = message)
        val mediatorAdInfo = mediator?.mGetInfo?.adInfo
        if (mediatorAdInfo == null && getInfo?.adInfo == null) {
            val eventAppId = appId ?: "null_app_id"
            var severeEventUrl = FileUtil.getSevereEventUrl(eventAppId)
            if (severeEventUrl.isBlank()) {
                severeEventUrl = ApiAccessUtil.getSevereEventUrl()
            }
            if (!severeEventUrl.isBlank()) {
                val commonInfo = createCommonInfo(appId, null, null, null, null, null, null, eventType.key, null, null)
                val ext = JSONObject()
                if (adNetworkKey != null) {
                    ext.put("adnetwork_key", adNetworkKey)
                }
                if (information != null) {
                    putMemoryInfo(information)
                    ext.put("information", information)
                } else {
                    val memoryInformation = JSONArray()
                    putMemoryInfo(memoryInformation)
                    ext.put("information", memoryInformation)
                }
                // On this branch error_code is written unconditionally. The sendEvent branch
                // writes it only when it is not negative.
                ext.put("error_code", errorInfo.errorCode)
                ext.put("error_message", errorInfo.convertErrorMessage())
                initTimes[eventAppId]?.let { initTime ->
                    ext.put("adf_instance_create_time", initTime / 1000L)
                }
                createEventInfo(commonInfo, eventType.key, ext)
                GlossomAdsEventTracker.setGlossomAdsEventListener(eventListener)
                if (commonInfo != null) {
                    lastEventObject = commonInfo
                    GlossomAdsEventTracker.sendEvent(severeEventUrl, commonInfo, false, eventAppId)
                    AdfurikunEventNotification.notify(eventAppId, eventType.key, commonInfo.toString())
                }
            }
        } else {
            // With ad info available, the normal pipeline applies. SEVERE there leaves out
            // error_type and per-network detail.
            sendEvent(mediator, getInfo, null, null, 0, 0L, 0L, errorInfo, null, eventType)
        }
    }

    fun sendSuspendAdNetworkError(mediator: BaseMediatorCommon?, infoArray: JSONArray, adNetworkKey: String?) {
        // The caller's infoArray becomes the ext information, and createExtInfo appends its shared
        // entries to it.
        sendEvent(
            mediator, null, adNetworkKey, null, 0, 0L, 0L,
            EventErrorInfo("suspend_adnetwork"), null, AdInfoEvent.EventType.ERROR,
            information = infoArray,
        )
    }

    fun sendVideoClose(
        mediator: BaseMediatorCommon? = null,
        adNetworkKey: String?,
        customParams: Map<String, String>?,
        getInfo: GetInfo? = null,
        lookupId: String? = null,
        creativeId: String? = null,
    ) {
        // Close intervals end at the current time and use the lookup saved at impression. The
        // creative id, when present, leads the information array.
        sendEvent(
            mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, customParams,
            AdInfoEvent.EventType.VIDEO_CLOSE, true, createCreativeIdInfo(creativeId),
        )
    }

    fun sendVideoError(
        mediator: BaseMediatorCommon? = null,
        adNetworkKey: String?,
        errorInfo: EventErrorInfo?,
        getInfo: GetInfo? = null,
        lookupId: String? = null,
        creativeId: String? = null,
    ) {
        // Sent as ERROR. Only an "expired" error type adds a timing, ready_to_expirederror. The
        // level check uses errorInfo's type.
        sendEvent(
            mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, errorInfo, null,
            AdInfoEvent.EventType.ERROR, true, createCreativeIdInfo(creativeId),
        )
    }

    fun sendVideoFinish(
        mediator: BaseMediatorCommon? = null,
        adNetworkKey: String?,
        customParams: Map<String, String>?,
        getInfo: GetInfo? = null,
        lookupId: String? = null,
        creativeId: String? = null,
    ) {
        // Stamps the network's finish time, which finish_to_close on the later close event
        // measures from.
        sendEvent(
            mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, customParams,
            AdInfoEvent.EventType.VIDEO_FINISH, true, createCreativeIdInfo(creativeId),
        )
    }

    fun sendVideoImpression(
        mediator: BaseMediatorCommon? = null,
        adNetworkKey: String?,
        customParams: Map<String, String>?,
        getInfo: GetInfo? = null,
        lookupId: String? = null,
        creativeId: String? = null,
    ) {
        // Stamps the impression time and saves the current lookup start for the close event. It
        // also adds sdk_version when a mediator has exactly one matching worker.
        sendEvent(
            mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, customParams,
            AdInfoEvent.EventType.VIDEO_IMPRESSION, true, createCreativeIdInfo(creativeId),
        )
    }

    /**
     * A later call for the same appId and userAdId overwrites the earlier stamp. Null arguments
     * record nothing.
     */
    fun setAdnetworkAdapterCreateTime(appId: String?, userAdId: String?) {
        if (appId != null && userAdId != null) {
            adapterCreateTimes[appId + userAdId] = System.currentTimeMillis()
        }
    }

    @Synchronized
    fun setGetInfoFailInfo(code: Int, message: String?, exception: Exception?) {
        try {
            // Epoch seconds as an Int. A blank message falls back to the exception's message, then
            // to "". The text is limited to 2048 bytes in UTF-8 through
            // Util.cutMaxStringFromBytesSize.
            val failTime = (System.currentTimeMillis() / 1000).toInt()
            val failMessage = if (message.isNullOrBlank()) exception?.message ?: "" else message
            val cutMessage = Util.cutMaxStringFromBytesSize(failMessage, Charset.forName("UTF-8"), 2048)
            getInfoFailInfos.add(GetInfo.FailInfo(failTime, code, cutMessage))
        } catch (e: Exception) {
        }
    }

    /**
     * Each of these setters overwrites the previous stamp for the appId and ignores a null appId.
     * Intervals always use the latest value.
     */
    fun setInitTime(appId: String?) {
        if (appId != null) {
            initTimes[appId] = System.currentTimeMillis()
        }
    }

    fun setLifecycleState(appId: String?, lifecycleState: String?) {
        if (appId != null && lifecycleState != null) {
            lifecycleStates[appId] = lifecycleState
        }
    }

    fun setLoadTime(appId: String?) {
        if (appId != null) {
            loadTimes[appId] = System.currentTimeMillis()
        }
    }

    /**
     * Appends the pause and remembers it, so the next resume can measure from it.
     */
    fun setPauseTime() {
        val currentTime = System.currentTimeMillis()
        pauseTimes.add(currentTime)
        pauseTimeMillis = currentTime
    }

    fun setRequestGetinfoTime(appId: String?) {
        if (appId != null) {
            requestGetinfoTimes[appId] = System.currentTimeMillis()
        }
    }

    fun setResponseGetinfoTime(appId: String?) {
        if (appId != null) {
            responseGetinfoTimes[appId] = System.currentTimeMillis()
        }
    }

    /**
     * Whole seconds, truncated: a pause at 10_000 ms and a resume at 12_999 ms give 2. A resume
     * before any pause records nothing.
     */
    fun setResumeTime() {
        val pauseTime = pauseTimeMillis
        if (pauseTime != null) {
            val currentTime = System.currentTimeMillis()
            resumeTimes.add(currentTime)
            pauseToResumeTimes.add((currentTime - pauseTime) / 1000L)
        }
    }

    /**
     * A null or blank appId is reported as a SEVERE event through sendSevereError's stored-URL
     * branch, and false is returned.
     */
    fun validateAppIdAndSendIfSevere(appId: String?): Boolean {
        if (appId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", "Invalid argument appId")
            sendSevereError(null, "Invalid argument appId")
            return false
        }
        return true
    }
}
