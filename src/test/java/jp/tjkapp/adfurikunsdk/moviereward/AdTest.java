/*
 * Runs the bundled ad network workers through their whole cycle under Robolectric. Each test
 * builds workers from a network key and a Bundle of settings, then drives init, preload, play and
 * destroy. It checks the outcome through isPrepared and through the exact lines the workers write
 * under the "adfurikun" log tag. The tracker test reads back the JSON that the tracker logs for
 * each URL, checking its fields, the force-send switch and the event-level filter.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quarovel.murakumo.AppTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The bundled ad SDK parts on the stand-ins of the rest of that SDK and of the ad networks.
 */
public class AdTest extends AppTest {
    /**
     * The activity launched before each test; init gets it, and the app-open test takes from it
     * the next activity it started.
     */
    private Activity host;

    @Before
    public void startSdk() {
        host = launch(Activity.class, new Intent());
        AdfurikunSdk.init(host);
        // log() reads every line of the tag, so clearing after init keeps init's own lines out of
        // each test's assertions.
        ShadowLog.clear();
    }

    /**
     * Messages only, in the order they were logged; tags and levels are dropped.
     */
    private static List<String> log() {
        return ShadowLog.getLogsForTag("adfurikun").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static void assertLogged(String line) {
        // This is an exact match on the whole message, not a prefix; the full log goes into the
        // failure message to show what was logged instead.
        assertTrue(line + " in " + log(), log().contains(line));
    }

    /**
     * Each key takes the value after it; params("spot_id", "spot") gives one entry, and an odd
     * count throws ArrayIndexOutOfBoundsException when i + 1 is read.
     */
    private static Bundle params(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    /** The last event that the tracker handed to the sender, for that URL. */
    private static JSONObject sentEvent(String url) throws Exception {
        // Each sent event is logged as this prefix followed by its JSON text, so what follows the
        // prefix parses as the event.
        String prefix = "GlossomAdsEventTracker: event for " + url + ": ";
        List<String> sent = log().stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
        // The last match wins, so a test sees the newest event for that URL; null when none was
        // sent, which the tests use to show an event was held back.
        return sent.isEmpty() ? null : new JSONObject(sent.get(sent.size() - 1).substring(prefix.length()));
    }

    @Test
    public void fullScreenWorkersLoadPlayAndClose() {
        // Workers and settings are paired by index, and each Bundle carries the keys that its
        // network needs.
        AdNetworkWorker[] workers = {new AdNetworkWorker_InMobi("6190"), new AdNetworkWorker_Maio("6100"),
                new AdNetworkWorker_Mintegral("6120"), new AdNetworkWorker_Vungle("6150")};
        Bundle[] settings = {params("account_id", "acc", "placement_id", "1234"), params("spot_id", "spot"),
                params("app_id", "1", "app_key", "key", "placement_id", "p", "unit_id", "u"),
                params("application_id", "app", "placement_reference_id", "placement")};
        for (int i = 0; i < workers.length; i++) {
            AdNetworkWorker worker = workers[i];
            // The check must pass before init; in aMissingIdFailsInit the same workers given an
            // empty Bundle fail it.
            assertTrue(worker.isCheckParams(settings[i]));
            worker.init("app", settings[i], false);
            assertFalse(worker.getAdNetworkVersion().isEmpty());
            worker.preload();
            // The load result arrives only after preload returns, so isPrepared is read after
            // idle().
            idle();
            // logPrefix as the message names the network that failed.
            assertTrue(worker.logPrefix(), worker.isPrepared());
            worker.play();
            idle();
            assertLogged(worker.logPrefix() + ": play finished");
            assertLogged(worker.logPrefix() + ": closed");
            // After the ad closes, the worker is no longer playing and the shown ad is used up, so
            // isPrepared stays false until the next preload.
            assertFalse(worker.mIsPlaying);
            assertFalse(worker.isPrepared());
        }
    }

    @Test
    public void appOpenWorkersLoadShowAndClose() {
        AppOpenAdWorker_Mintegral mintegral = new AppOpenAdWorker_Mintegral("6120");
        mintegral.init("app", params("app_id", "1", "app_key", "key", "placement_id", "p", "unit_id", "u"), false);
        mintegral.preload();
        idle();
        assertTrue(mintegral.isPrepared());
        // Here play only starts the ad screen; Robolectric records the started Intent on host
        // instead of running it, so the test launches that activity itself.
        mintegral.play();
        // The SDK's own screen shows the ad and closes it.
        launch(AdfurikunAppOpenAdActivity.class, shadowOf(host).getNextStartedActivity());
        assertLogged(mintegral.logPrefix() + ": play finished");
        assertLogged(mintegral.logPrefix() + ": closed");

        AppOpenAdWorker_Pangle pangle = new AppOpenAdWorker_Pangle("6090");
        pangle.init("app", params("appid", "1", "ad_slot_id", "slot"), false);
        pangle.preload();
        idle();
        assertTrue(pangle.isPrepared());
        // Pangle shows without the SDK's screen, so after idle the log already holds play started
        // and closed.
        pangle.play();
        idle();
        assertLogged(pangle.logPrefix() + ": play started");
        assertLogged(pangle.logPrefix() + ": closed");
        assertFalse(pangle.isPrepared());
    }

    @Test
    public void bannerWorkersLoadShowAndGo() {
        // Banners are ready as a view from getNativeAdView rather than as a full-screen ad.
        BannerWorker[] workers = {new BannerWorker_InMobi("6190"), new BannerWorker_IronSource("6110")};
        Bundle[] settings = {params("account_id", "acc", "placement_id", "1234"),
                params("app_key", "key", "instance_id", "0")};
        for (int i = 0; i < workers.length; i++) {
            BannerWorker worker = workers[i];
            worker.init("app", settings[i], false);
            worker.preload();
            idle();
            assertTrue(worker.logPrefix(), worker.isPrepared());
            assertNotNull(worker.getNativeAdView());
            // On a banner, play logs that a viewable checker was created.
            worker.play();
            assertLogged(worker.logPrefix() + ": viewable checker created");
            // A new load is ready only once it has loaded, and a destroyed worker never is.
            worker.preload();
            assertFalse(worker.logPrefix(), worker.isPrepared());
            idle();
            assertTrue(worker.isPrepared());
            // destroy also drops the view, so getNativeAdView gives null afterwards.
            worker.destroy();
            assertNull(worker.getNativeAdView());
            assertFalse(worker.isPrepared());
        }
    }

    @Test
    public void aMissingIdFailsInit() throws Exception {
        // All eight worker kinds, typed by their common base, get an empty Bundle.
        AdNetworkWorkerCommon[] workers = {new AdNetworkWorker_InMobi("6190"), new AdNetworkWorker_Maio("6100"),
                new AdNetworkWorker_Mintegral("6120"), new AdNetworkWorker_Vungle("6150"),
                new AppOpenAdWorker_Mintegral("6120"), new AppOpenAdWorker_Pangle("6090"),
                new BannerWorker_InMobi("6190"), new BannerWorker_IronSource("6110")};
        for (AdNetworkWorkerCommon worker : workers) {
            assertFalse(worker.isCheckParams(new Bundle()));
            // init and preload still run after the failed check, to show that the worker logs the
            // init failure and stays unprepared rather than throwing.
            worker.init("app", new Bundle(), false);
            worker.preload();
            idle();
            // A prefix match, because the failure message goes on with its reason.
            assertTrue(worker.logPrefix(), log().stream().anyMatch(line ->
                    line.startsWith(worker.logPrefix() + ": init is failed")));
            assertFalse(worker.isPrepared());
        }
        // The app-open workers report it as a severe error, which without ad info goes to the
        // SDK's severe-event URL.
        assertNotNull(sentEvent(ApiAccessUtil.INSTANCE.getSevereEventUrl()));
    }

    @Test
    public void theTrackerBuildsEventsAndHandsThemToTheSender() throws Exception {
        AdInfoDetail detail = new AdInfoDetail("6190", "app", "user-1", null);
        Map<String, AdInfoEvent> events = new HashMap<>();
        // ad_click gets 0 where the others get 1, and the checks below show that it is not sent
        // until forced.
        events.put("ad_lookup", new AdInfoEvent("ad_lookup", "https://event.example/lookup", 1));
        events.put("ad_click", new AdInfoEvent("ad_click", "https://event.example/click", 0));
        events.put("error", new AdInfoEvent("error", "https://event.example/error", 1));
        AdInfo adInfo = new AdInfo(new ArrayList<>(Arrays.asList(detail)), events);
        GetInfo getInfo = new GetInfo("app", adInfo);
        // Every event built from this GetInfo carries this id as load_id.
        getInfo.setLoadId("load-1");
        AdfurikunEventTracker tracker = AdfurikunEventTracker.INSTANCE;

        // The lookup event takes this lookup id, the load id, the app id and bundle, and the user
        // id of the detail, and it sets the detail's start lookup time.
        tracker.sendAdLookup(null, "6190", getInfo, "lookup-1");
        JSONObject lookup = sentEvent("https://event.example/lookup");
        assertEquals("ad_lookup", lookup.getJSONObject("event").getString("type"));
        assertEquals("lookup-1", lookup.getString("lookup_id"));
        assertEquals("load-1", lookup.getString("load_id"));
        assertEquals("app", lookup.getJSONObject("app").getString("id"));
        assertEquals("com.quarovel.murakumo", lookup.getJSONObject("app").getString("bundle"));
        assertEquals("user-1", lookup.getJSONObject("event").getJSONObject("ext").getString("user_ad_id"));
        assertTrue(detail.getStartLookupTime() > 0);

        // An event that is off, or not configured, goes out only when forced.
        tracker.sendAdClick(null, "6190", null, getInfo);
        tracker.sendAdFill(null, getInfo);
        assertNull(sentEvent("https://event.example/click"));
        getInfo.setForceSendEvent(true);
        tracker.sendAdClick(null, "6190", null, getInfo);
        assertNotNull(sentEvent("https://event.example/click"));
        // Switched back, so the error checks below depend only on the event level.
        getInfo.setForceSendEvent(false);

        // Level 2 holds back the is-prepared errors but not the others.
        adInfo.setEventLevel(2);
        BaseMediatorCommon mediator = new BaseMediatorCommon();
        // The error events below reach the GetInfo only through the mediator.
        mediator.setMGetInfo(getInfo);
        tracker.sendIsPreparedError(mediator);
        assertNull(sentEvent("https://event.example/error"));
        // At level 2 this error still goes to the error URL, with its kind in
        // event.ext.error_type.
        tracker.sendNoContents(mediator, "6190", null);
        JSONObject ext = sentEvent("https://event.example/error").getJSONObject("event").getJSONObject("ext");
        assertEquals("no_contents", ext.getString("error_type"));
    }
}
