// Stand-in for the parts of the Adfurikun ad SDK that the bundled workers and event tracker call
// and that no registry serves: the SDK's state, its settings, logging and its small utilities.
// An ad service is not rebuilt: events are logged, not sent.
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.mbridge.msdk.MBridgeSDK
import java.nio.charset.Charset
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object AdfurikunSdk {
    enum class Sound { ENABLE, DISABLE }

    class AppInfo(val packageName: String, val appName: String, val appVersionName: String?)

    class DeviceInfo(
        val screenSize: DisplayMetrics?,
        val language: String,
        val country: String,
        val deviceType: Int = 1,
        val connectionType: Int = 0,
        val carrier: String = "",
        val diskspace: Long = 0L,
    )

    private var context: Context? = null
    private var activity: Activity? = null
    var appInfo: AppInfo? = null
        private set
    var deviceInfo: DeviceInfo? = null
        private set
    var platformType: String? = null
    var platformVersion: String? = null
    var platformEngineType: String? = null
    var platformEngineVersion: String? = null
    var advertisingId: String? = null
    var limitAdTracking = false
    val mMovieMap: MutableMap<String, AdfurikunMovie?> = mutableMapOf()

    /** What the app's start hands the SDK: its activity, from which the context and device come. */
    @JvmStatic
    fun init(activity: Activity) {
        this.activity = activity
        context = activity.applicationContext
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        appInfo = AppInfo(activity.packageName, activity.applicationInfo.loadLabel(activity.packageManager).toString(), packageInfo.versionName)
        val locale = Locale.getDefault()
        deviceInfo = DeviceInfo(activity.resources.displayMetrics, locale.language, locale.country)
    }

    @get:JvmName("appContextValue")
    val appContext: Context?
        get() = context

    fun getAppContext() = context

    @get:JvmName("currentActivityValue")
    val currentActivity: Activity?
        get() = activity

    fun getCurrentActivity() = activity

    fun getMainThreadHandler(): Handler? = Handler(Looper.getMainLooper())

    fun runOnMainThread(action: () -> Unit, delayMillis: Long) {
        getMainThreadHandler()?.postDelayed(action, delayMillis)
    }

    /** The app turns on no test mode of the ad networks. */
    fun isAdNetworkTestMode() = false
}

object AdfurikunMovieOptions {
    var soundStatus = AdfurikunSdk.Sound.ENABLE
    var hasUserConsent: Boolean? = null
    var isChildDirected: Boolean? = null
    var isGoogleFamiliesPolicy: Boolean? = null
}

class AdfurikunMovie(val mMediater: BaseMediatorCommon?)

class AdfurikunAdNetwork {
    /** Each network with the keys that its worker reads from its params. */
    enum class AdNetwork(vararg val requiredKeys: String) {
        INMOBI("account_id", "placement_id"),
        MAIO("spot_id"),
        MINTEGRAL("app_id", "app_key", "placement_id", "unit_id"),
        VUNGLE("application_id", "placement_reference_id"),
        PANGLE("appid", "ad_slot_id"),
        IRONSOURCE("app_key", "instance_id"),
    }
}

object AdNetworkSetting {
    fun isCheckParams(params: Bundle?, adNetwork: AdfurikunAdNetwork.AdNetwork) =
        adNetwork.requiredKeys.all { !params?.getString(it).isNullOrBlank() }

    /**
     * Each of these setters only logs in this stub. The test-mode flag, context, Mintegral SDK and
     * Pangle config builder are left untouched, so no network gets any setting from here.
     */
    fun setInMobi(testMode: Boolean) = LogUtil.debug("adfurikun", "AdNetworkSetting: InMobi test mode $testMode")

    fun setMintegral(context: Context, sdk: MBridgeSDK) = LogUtil.debug("adfurikun", "AdNetworkSetting: Mintegral")

    fun setVungle() = LogUtil.debug("adfurikun", "AdNetworkSetting: Vungle")

    fun setIronSource() = LogUtil.debug("adfurikun", "AdNetworkSetting: IronSource")

    fun setPangle(builder: PAGConfig.Builder, testMode: Boolean) = LogUtil.debug("adfurikun", "AdNetworkSetting: Pangle test mode $testMode")
}

class AdfurikunMovieError(val errorType: MovieErrorType) {
    enum class MovieErrorType { PLAYER_ITEM_PLAY_FAILURE }
}

class AdNetworkError(val adNetworkKey: String, val code: Int = 0, val message: String? = null) {
    constructor(adNetworkKey: String, errorMessage: String) : this(adNetworkKey, 0, errorMessage)

    override fun toString() = "$adNetworkKey: $code $message"
}

object LogUtil {
    fun debug(tag: String, message: String) = Log.d(tag, message)

    fun debug_e(tag: String, message: String) = Log.e(tag, message)

    fun debug_e(tag: String, e: Throwable) = Log.e(tag, e.toString(), e)

    fun detail(tag: String, message: String) = Log.v(tag, message)

    fun detail_i(tag: String, message: String) = Log.i(tag, message)
}

/** Kept in memory by this stand-in, not in files. */
object FileUtil {
    enum class AdnwState(val value: String) { INITIALIZING("initializing"), NOTHING("nothing") }

    class FullscreenAdTimeInfo(
        val adnetworkKey: String,
        val playStartTime: Date?,
        val finishTime: Date?,
        val closeTime: Date?,
        val playFailTime: Date?,
    )

    private val adnwStates = mutableMapOf<String, MutableMap<String, String>>()
    private val sessionIds = mutableMapOf<String, String>()
    private val trackingId = UUID.randomUUID().toString()

    /** Stored as "adNetworkKey#state#time", the form that AdfurikunEventTracker reads back. */
    fun saveAdnwState(owner: Any?, adNetworkKey: String, state: AdnwState) {
        adnwStates.getOrPut(owner.toString()) { mutableMapOf() }[adNetworkKey] =
            "$adNetworkKey#${state.value}#${System.currentTimeMillis() / 1000}"
    }

    fun getAdnwStates(appId: String): List<String>? = adnwStates[appId]?.values?.toList()

    fun removeAdnwState(appId: String) {
        adnwStates.remove(appId)
    }

    fun getSessionId(appId: String) = sessionIds.getOrPut(appId) { UUID.randomUUID().toString() }

    fun getAdfTrackingId() = trackingId

    /** No full-screen ad plays through this stand-in, so there is no time to report. */
    fun getFullscreenAdTimeInfo(appId: String?): FullscreenAdTimeInfo? = null

    fun clearFullscreenAdStatusTime(appId: String?) {}

    fun getSevereEventUrl(appId: String) = ""
}

object ApiAccessUtil {
    fun getSevereEventUrl() = "https://event.ad-sdk.example/severe"
}

object Util {
    fun isExistLibrary(className: String) = runCatching { Class.forName(className) }.isSuccess

    fun getCountryCodeFromRegion(): String = Locale.getDefault().country

    fun cutMaxStringFromBytesSize(text: String, charset: Charset, maxBytes: Int): String {
        var end = text.length
        while (text.substring(0, end).toByteArray(charset).size > maxBytes) end--
        return text.substring(0, end)
    }

    fun convertDpToPx(context: Context, dp: Int) = (dp * context.resources.displayMetrics.density).toInt()
}

object GlossomAdsDevice {
    fun getOsVersion(): String = Build.VERSION.RELEASE

    fun getOsName() = "Android"

    fun getMakerName(): String = Build.MANUFACTURER

    fun getModelName(): String = Build.MODEL
}

object GlossomAdsUtils {
    fun isEmptyCollection(collection: Collection<*>?) = collection.isNullOrEmpty()
}

/** The sender that AdfurikunEventTracker hands each event to: it logs the body, as it sends none. */
object GlossomAdsEventTracker {
    interface GlossomAdsEventListener {
        fun onFinishEvent(url: String?, isSuccess: Boolean, appId: String?)
        fun onRetryEvent(url: String?, count: Int, httpCode: Int, isTimeout: Boolean, appId: String?)
        fun onStartEvent(url: String?, appId: String?)
    }

    private var listener: GlossomAdsEventListener? = null

    fun setGlossomAdsEventListener(listener: GlossomAdsEventListener?) {
        this.listener = listener
    }

    /** Nothing is queued here: each event is logged as it comes. */
    fun setMaxQueuingEventCount(count: Int) {}

    fun addDiscardedEvent(event: String) = LogUtil.debug("adfurikun", "GlossomAdsEventTracker: discarded $event")

    /**
     * Only onStartEvent is ever called, because nothing is sent. No finish or retry callback
     * follows, and isSendImmediately, eventBodyCompression and resendInterval are ignored.
     */
    fun sendEvent(
        url: String?,
        body: String,
        isSendImmediately: Boolean = true,
        appId: String? = null,
        eventBodyCompression: Int = 0,
        resendInterval: Long = 0L,
    ) {
        listener?.onStartEvent(url, appId)
        LogUtil.debug("adfurikun", "GlossomAdsEventTracker: event for $url: $body")
    }

    fun sendEvent(
        url: String?,
        body: JSONObject,
        isSendImmediately: Boolean = true,
        appId: String? = null,
        eventBodyCompression: Int = 0,
        resendInterval: Long = 0L,
    ) = sendEvent(url, body.toString(), isSendImmediately, appId, eventBodyCompression, resendInterval)
}

object AdfurikunEventSender {
    var mLatestMediator: BaseMediatorCommon? = null
        private set
    var mLatestGetInfo: GetInfo? = null
        private set

    fun setLatestSendEventInfo(mediator: BaseMediatorCommon?, getInfo: GetInfo?) {
        mLatestMediator = mediator
        mLatestGetInfo = getInfo
    }
}

/** The app registers no event listener here, so there is no one to notify. */
object AdfurikunEventNotification {
    fun notify(appId: String?, eventType: String, body: String) {}
}

object AdfurikunCrashReportHandler {
    var crashLogEventUrl: String? = null
    var crashDate: String? = null
    var crashInfo: String? = null
}
