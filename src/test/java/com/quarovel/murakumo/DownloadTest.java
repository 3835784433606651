/*
 * Drives the browser's download paths under Robolectric: a menu press or a long press, the
 * step-by-step search for a file URL through scripts loaded into the web view, the title dialog,
 * and the request handed to the shadowed DownloadManager. The page's side of that search is played
 * by alert, which feeds each answer back through the web chrome client. browserAt must run first
 * so the gate, destination, downloads package and network are in place. Each test then reads the
 * outcome from dialogs, toasts or the single enqueued request.
 */
package com.quarovel.murakumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quarovel.murakumo.activity.MainActivity;
import com.quarovel.murakumo.dialog.EditTextDialogFragment;
import com.quarovel.murakumo.dialog.MessageDialogFragment;
import com.quarovel.murakumo.entity.AppLovinTagManager;
import com.quarovel.murakumo.entity.DomainListManager;
import com.quarovel.murakumo.entity.ScriptManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;

public class DownloadTest extends AppTest {
    private static final String PAGE = "https://www.video-site.example/watch/1";
    /**
     * The URL the site's scripts answer with; the cookie is set for this URL, and the request must
     * carry it.
     */
    private static final String FILE = "https://cdn.video-site.example/clip.mp4";

    /**
     * Behind the gate, as a test may be: the tag is stored through AppLovinTagManager. The device
     * has its download manager, as a phone does, and this Android (10 and later) takes only its
     * standard folders, so the destination setting names one.
     */
    private MainActivity browserAt(String url) {
        AppLovinTagManager.putAppLovinTag(app, 0);
        prefs().edit().putString("key_destination_folder",
                Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS).commit();
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        // Registering the downloads package lets the app find a download manager; the long-press
        // test later disables this same package to reach the disabled case.
        shadowOf(app.getPackageManager()).installPackage(downloads);
        // Wi-Fi by default so a wifi-only setting passes; a test that needs a metered network
        // switches it after this call.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        MainActivity main = startBrowser();
        webView(main).loadUrl(url);
        return main;
    }

    /** What the page answers through the scripts that the app runs in it. */
    private static void alert(MainActivity main, String page, String message) {
        WebView webView = webView(main);
        // The listener given to JsResult ignores confirm and cancel, since each test reads the
        // alert's effect from what the app loads or shows next.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, page, message, new JsResult(result -> { }));
        // Runs the main looper so work the app posts in answer, such as loading the next step's
        // script or opening a dialog, is done before the caller checks.
        idle();
    }

    private static ShadowDownloadManager.ShadowRequest onlyRequest(MainActivity main) {
        ShadowDownloadManager manager = shadowOf(main.getSystemService(DownloadManager.class));
        // Fails unless exactly one request was enqueued, so a duplicate download is caught too.
        assertEquals(1, manager.getRequestCount());
        return shadowOf(manager.getRequest(0));
    }

    private static String header(ShadowDownloadManager.ShadowRequest request, String name) {
        // Returns the first header with this exact name, or null when there is none, as when the
        // settings turn all three headers off.
        for (Pair<String, String> header : request.getRequestHeaders()) {
            if (header.first.equals(name)) return header.second;
        }
        return null;
    }

    private static void downloadTitle(MainActivity main, String title) {
        // Expects the title dialog to be open already; the typed text replaces its prefilled title
        // and the positive button starts the download.
        EditTextDialogFragment dialog = dialog(main, R.string.action_download);
        ((EditText) dialog.getDialog().findViewById(R.id.edit_text)).setText(title);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theGateRefusesWhileNoOtherTagIsStored() {
        // Starts without browserAt, so no tag is stored and the menu is refused with a message
        // dialog before any search begins.
        MainActivity main = startBrowser();
        webView(main).loadUrl(PAGE);
        shadowOf(main).clickMenuItem(R.id.action_download);
        MessageDialogFragment refused = dialog(main, R.string.cannot_download);
        TextView message = refused.getDialog().findViewById(R.id.message);
        assertEquals(main.getString(R.string.cannot_download_message), message.getText().toString());
        assertNull(dialog(main, R.string.preparing_download));
    }

    @Test
    public void aSitesScriptsFindTheFileThatDownloadManagerFetches() throws Exception {
        MainActivity main = browserAt(PAGE);
        // The cookie belongs to the file's URL, not the page's, so the Cookie header shows cookies
        // are looked up for the file.
        CookieManager.getInstance().setCookie(FILE, "session=1");
        shadowOf(main).clickMenuItem(R.id.action_download);
        assertNotNull(dialog(main, R.string.preparing_download));
        // The search starts asynchronously; step 0 is ready once the web view's last load is a
        // javascript: URL.
        waitUntil(() -> lastLoaded(main).startsWith("javascript:"));
        assertEquals("document.querySelector('a.download').href;", ScriptManager.getUrlScript(main, "www.video-site.example"));
        assertTrue(lastLoaded(main).contains("alert('file_url_0=' + result)"));
        // Each step answers its title first; only the URL answer decides whether the search moves
        // on or ends.
        alert(main, PAGE, "file_title_0=Clip.mp4");
        alert(main, PAGE, "file_url_0=");
        // An empty answer moves on to step 1, which runs the site's own scripts.
        assertTrue(lastLoaded(main).contains("var result = document.querySelector('a.download').href;"));
        alert(main, PAGE, "file_title_1=Clip.mp4");
        alert(main, PAGE, "file_url_1=" + FILE);
        // A non-empty URL ends the search: the preparing dialog closes and the title dialog opens
        // with the title minus its extension, so Clip.mp4 gives Clip.
        assertNull(dialog(main, R.string.preparing_download));
        EditTextDialogFragment title = dialog(main, R.string.action_download);
        assertEquals("Clip", ((EditText) title.getDialog().findViewById(R.id.edit_text)).getText().toString());
        press(title, DialogInterface.BUTTON_POSITIVE);

        ShadowDownloadManager.ShadowRequest request = onlyRequest(main);
        assertEquals(Uri.parse(FILE), request.getUri());
        // The extension is put back on the typed title, so Clip becomes Clip.mp4, which is also
        // the file name under the Download folder set in browserAt.
        assertEquals("Clip.mp4", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/Clip.mp4"));
        assertEquals("session=1", header(request, "Cookie"));
        // Referer and User-Agent come from the web view as it stands, so they are compared with
        // its live URL and settings rather than fixed strings.
        assertEquals(webView(main).getUrl(), header(request, "Referer"));
        assertEquals(webView(main).getSettings().getUserAgentString(), header(request, "User-Agent"));
        assertEquals(main.getString(R.string.start_downloading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutScriptsTheSearchGoesThroughVideoSourceAndAudioTags() throws Exception {
        // A host with no stored scripts, so every step after the first uses a built-in tag query.
        String page = "https://www.plain-site.example/v";
        MainActivity main = browserAt(page);
        shadowOf(main).clickMenuItem(R.id.action_download);
        waitUntil(() -> lastLoaded(main).startsWith("javascript:"));
        String[] tags = {"video", "source", "audio"};
        // Answering step n with an empty URL loads step n+1: steps 1, 2 and 3 read the src of the
        // first video, source and audio element, each alerting under the next step's number.
        for (int step = 0; step < 3; step++) {
            alert(main, page, "file_url_" + step + "=");
            assertTrue(lastLoaded(main).contains("getElementsByTagName('" + tags[step] + "')[0].src;"));
            assertTrue(lastLoaded(main).contains("alert('file_url_" + (step + 1) + "=' + result)"));
        }
        // No tag holds a file: the search ends and says so.
        alert(main, page, "file_url_3=");
        assertNull(dialog(main, R.string.preparing_download));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.cannot_download)));
        // An answer for step 3 that arrives after the search gave up is still taken and opens the
        // title dialog with Song.
        alert(main, page, "file_title_3=Song.mp3");
        alert(main, page, "file_url_3=https://cdn.plain-site.example/song.mp3");
        assertEquals("Song", ((EditText) this.<EditTextDialogFragment>dialog(main, R.string.action_download)
                .getDialog().findViewById(R.id.edit_text)).getText().toString());
    }

    @Test
    public void anOpenedFileIsRequestedAsTheSettingsSay() {
        prefs().edit().putBoolean("key_request_cookie", false).putBoolean("key_request_referer", false)
                .putBoolean("key_request_ua", false).putBoolean("key_wifi_only", true).commit();
        MainActivity main = browserAt(PAGE);
        WebView webView = webView(main);
        // A page starting at a file's URL goes straight to the title dialog with no script search;
        // the .pdf extension comes from the path, with the query dropped.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://files.example/docs/report.pdf?x=1", null);
        String long70 = new String(new char[70]).replace('\0', 'x');
        downloadTitle(main, "a/b:" + long70);
        ShadowDownloadManager.ShadowRequest request = onlyRequest(main);
        // Signs that a file name cannot hold become full-width, and the name is cut to 64.
        assertEquals(("a\uff0fb\uff1a" + long70).substring(0, 64) + ".pdf", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().isEmpty());
        // With wifi only on, the request is barred from metered networks.
        assertFalse(request.getAllowedOverMetered());
        // The page's own alert is the page's: the file is not asked for again.
        assertFalse(shadowOf(webView).getWebChromeClient().onJsAlert(webView, PAGE, "Saved", new JsResult(result -> { })));
        idle();
        assertNull(dialog(main, R.string.action_download));
    }

    @Test
    public void wifiOnlyAndADisabledDownloadManagerStopALongPressedImage() {
        prefs().edit().putBoolean("key_wifi_only", true).commit();
        MainActivity main = browserAt(PAGE);
        // Switched to mobile after browserAt set Wi-Fi, so the wifi-only check fails at the long
        // press.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        WebView webView = webView(main);
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://img.example/cat.png"));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        idle();
        assertNotNull(dialog(main, R.string.not_connected_wifi));
        // The network is still mobile, yet the disabled-manager dialog shows, so that check comes
        // before the Wi-Fi one.
        main.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        idle();
        assertNotNull(dialog(main, R.string.download_manager_disabled));
        assertNull(dialog(main, R.string.action_download));
    }

    @Test
    public void youTubeAsksYtDlpForFormatsAndSaysWhenItCannot() throws Exception {
        // A watch URL on this host takes the yt-dlp path instead of the script search.
        MainActivity main = browserAt("https://www.youtube.com/watch?v=abcdefghijk");
        shadowOf(main).clickMenuItem(R.id.action_download);
        // yt-dlp cannot look the video up from here, which is no verdict on its formats.
        waitUntil(() -> ShadowToast.showedToast(main.getString(R.string.cannot_download)));
        assertNull(dialog(main, R.string.cannot_download));
        assertNull(dialog(main, R.string.preparing_download));
    }

    @Test
    public void aListedSiteGoesToYtDlpOneDownloadAtATime() throws Exception {
        // Listing the domain before the browser starts sends its pages to yt-dlp.
        DomainListManager.putDomainList(app, new ArrayList<>(Arrays.asList("vimeo.com")));
        // This host has no notification sound for the app to play after the download.
        prefs().edit().putBoolean("key_ringtone", false).commit();
        MainActivity main = browserAt("https://vimeo.com/123");
        shadowOf(main).clickMenuItem(R.id.action_download);
        // The first press starts the job at once, with no title dialog.
        assertEquals(main.getString(R.string.start_downloading), ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.action_download);
        // A second press while the first job runs is refused.
        assertEquals(main.getString(R.string.cannot_start_download), ShadowToast.getTextOfLatestToast());
        // The first job ends with the failure toast, which waitUntil polls for.
        waitUntil(() -> main.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

}
