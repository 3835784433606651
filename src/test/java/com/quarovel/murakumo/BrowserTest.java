/*
 * Drives the browser activity end to end: what it loads at start and from other apps' intents, the
 * back key, the menu commands, links handled by its WebViewClient, page history, bookmarking and
 * clearing data. Web view behaviour is checked through Robolectric's shadow, which records loads,
 * back, forward and reload calls instead of performing them. Link handling is exercised by calling
 * shouldOverrideUrlLoading with requests built by the request helper.
 */
package com.quarovel.murakumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.quarovel.murakumo.activity.MainActivity;
import com.quarovel.murakumo.dialog.EditTextDialogFragment;
import com.quarovel.murakumo.dialog.MessageDialogFragment;
import com.quarovel.murakumo.entity.BookmarkData;
import com.quarovel.murakumo.entity.BookmarkDataManager;
import com.quarovel.murakumo.entity.DomainListManager;
import com.quarovel.murakumo.entity.HistoryData;
import com.quarovel.murakumo.entity.HistoryDataManager;
import com.quarovel.murakumo.entity.ImportantMessageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BrowserTest extends AppTest {

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a user gesture, no redirect and no headers, giving
        // shouldOverrideUrlLoading the same view of a link as a tap on a page.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startShowsTheHomePageAndFetchesInTheBackground() throws Exception {
        MainActivity main = startBrowser();
        assertEquals("https://www.wikipedia.org/", lastLoaded(main));
        // Both lists are fetched on other threads, so the test polls until neither is empty; the
        // default home page has already loaded by then.
        waitUntil(() -> !DomainListManager.getDomainList(main).isEmpty()
                && !ImportantMessageManager.getImportantMessageScript(main).isEmpty());
        assertEquals(Arrays.asList("vimeo.com", "dailymotion.com"), DomainListManager.getDomainList(main));
        assertEquals("Scheduled maintenance", ImportantMessageManager.getImportantMessageScript(main).get(1));
        // yt-dlp cannot update from here, which the app reports.
        waitUntil(() -> main.getString(R.string.update_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void startOpensTheUrlThatItIsGivenOrTheSetHomePage() {
        MainActivity viewed = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://view.example/a")));
        assertEquals("https://view.example/a", lastLoaded(viewed));
        // Each intent gets its own activity, and destroying the previous one keeps a single
        // browser live per case.
        destroyActivities();
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://shared.example/b");
        assertEquals("https://shared.example/b", lastLoaded(launch(MainActivity.class, send)));
        destroyActivities();
        // Only web pages are opened for another app; a local file is not.
        Intent file = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/notes.html"));
        // A file: URI is ignored, and the default home page loads as it does at a plain start.
        assertEquals("https://www.wikipedia.org/", lastLoaded(launch(MainActivity.class, file)));
        destroyActivities();
        // key_home_page in the default preferences replaces that default at the next start.
        prefs().edit().putString("key_home_page", "https://home.example/").commit();
        assertEquals("https://home.example/", lastLoaded(startBrowser()));
    }

    @Test
    public void backGoesBackThenAsksForASecondTapThenExits() {
        MainActivity main = startBrowser();
        WebView webView = webView(main);
        shadowOf(webView).setCanGoBack(true);
        // With canGoBack true, the press goes back in the web view once and is consumed.
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        // With no history, the first press only shows the tap_again toast; the second press
        // finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.tap_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuMovesForwardRefreshesAndGoesHome() {
        MainActivity main = startBrowser();
        WebView webView = webView(main);
        // Two history entries and a goBack leave a page to go forward to.
        shadowOf(webView).pushEntryToHistory("https://one.example/");
        shadowOf(webView).pushEntryToHistory("https://two.example/");
        webView.goBack();
        shadowOf(main).clickMenuItem(R.id.action_forward);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // Loading another page first shows that home really loads the default page again, rather
        // than leaving lastLoaded unchanged.
        webView.loadUrl("https://elsewhere.example/");
        shadowOf(main).clickMenuItem(R.id.action_home);
        assertEquals("https://www.wikipedia.org/", lastLoaded(main));
    }

    @Test
    public void intentLinksOpenTheirAppOrTheirFallback() {
        MainActivity main = startBrowser();
        WebViewClient client = shadowOf(webView(main)).getWebViewClient();
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end";
        client.shouldOverrideUrlLoading(webView(main), request(link));
        assertEquals("https://fallback.example/", lastLoaded(main));
        // No app for the link is registered yet, so nothing is started and the fallback loads
        // instead.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // With no app and no fallback, the page stays.
        client.shouldOverrideUrlLoading(webView(main), request("intent://scan/#Intent;scheme=zxing;end"));
        // lastLoaded is still the fallback from the first link, so nothing new was loaded.
        assertEquals("https://fallback.example/", lastLoaded(main));

        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("zxing://scan/")).setPackage("com.example.scanner");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.scanner";
        info.activityInfo.name = "Scanner";
        // addCategory changes app itself and returns it, so the resolve info is registered for the
        // VIEW intent with the link's scheme URI, its package and the BROWSABLE category.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(app.addCategory(Intent.CATEGORY_BROWSABLE), info);
        client.shouldOverrideUrlLoading(webView(main), request(link));
        // Now that an app resolves, the same link starts that app with the URI built from the link
        // instead of loading the fallback.
        assertEquals(Uri.parse("zxing://scan/"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void appDesktopIsTakenOutWhereverItStands() {
        MainActivity main = startBrowser();
        WebView webView = webView(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each pair is a tapped URL and the URL loaded in its place. The app=desktop parameter is
        // removed wherever it stands: first, in the middle with its joining &, last, or alone
        // together with the ?.
        String[][] cases = {
                {"https://m.site.example/watch?app=desktop&v=1", "https://m.site.example/watch?v=1"},
                {"https://m.site.example/watch?v=1&app=desktop&t=2", "https://m.site.example/watch?v=1&t=2"},
                {"https://m.site.example/watch?v=1&app=desktop", "https://m.site.example/watch?v=1"},
                {"https://m.site.example/watch?app=desktop", "https://m.site.example/watch"},
        };
        for (String[] pair : cases) {
            // true means the original load was cancelled and the cleaned URL was loaded instead.
            assertTrue(client.shouldOverrideUrlLoading(webView, request(pair[0])));
            assertEquals(pair[1], lastLoaded(main));
        }
        // Without the parameter the method returns false, which leaves the load to the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://m.site.example/watch?v=1")));
    }

    @Test
    public void aFinishedPageTitlesTheBarAndGoesIntoHistory() {
        MainActivity main = startBrowser();
        WebView webView = webView(main);
        webView.loadUrl("https://page.example/");
        // onPageFinished is called directly, then the clock moves a second ahead so that work it
        // posted, with any delay up to that, runs before the checks.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://page.example/");
        idleFor(1000);
        // The web view here has no page, so its title is its URL.
        assertEquals(webView.getTitle(), main.getTitle().toString());
        List<HistoryData> history = HistoryDataManager.getHistoryData(main);
        assertEquals(1, history.size());
        // One finished page gives one history entry with that page's URL.
        assertEquals("https://page.example/", history.get(0).url);
    }

    @Test
    public void bookmarkingAsksForATitleAgainUntilOneIsGiven() {
        MainActivity main = startBrowser();
        webView(main).loadUrl("https://page.example/");
        shadowOf(main).clickMenuItem(R.id.action_favorite);
        EditTextDialogFragment first = dialog(main, R.string.action_favorite);
        EditText title = first.getDialog().findViewById(R.id.edit_text);
        // The title field starts with the page URL.
        assertEquals("https://page.example/", title.getText().toString());
        title.setText("   ");
        press(first, DialogInterface.BUTTON_POSITIVE);
        // A title of only spaces is refused, and a new dialog instance is shown for another try.
        EditTextDialogFragment second = dialog(main, R.string.action_favorite);
        assertNotSame(first, second);
        ((EditText) second.getDialog().findViewById(R.id.edit_text)).setText(" Page ");
        press(second, DialogInterface.BUTTON_POSITIVE);
        List<BookmarkData> bookmarks = BookmarkDataManager.getBookmarkData(main);
        assertEquals(1, bookmarks.size());
        // The accepted title is stored trimmed, with the current page's URL.
        assertEquals("Page", bookmarks.get(0).title);
        assertEquals("https://page.example/", bookmarks.get(0).url);
    }

    @Test
    public void shareOpensThePageElsewhereAndClearAsksFirst() {
        MainActivity main = startBrowser();
        webView(main).loadUrl("https://page.example/");
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shared.getAction());
        // Share starts ACTION_VIEW on the page URI rather than a send intent.
        assertEquals(Uri.parse("https://page.example/"), shared.getData());

        HistoryData data = new HistoryData();
        data.id = "history_id_1";
        data.title = "Page";
        data.url = "https://page.example/";
        HistoryDataManager.putHistoryData(main, data);
        CookieManager.getInstance().setCookie("https://page.example/", "a=1");
        shadowOf(main).clickMenuItem(R.id.action_clear);
        // The negative button keeps everything, so the one history entry is still there.
        press(dialog(main, R.string.action_clear), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, HistoryDataManager.getHistoryData(main).size());
        shadowOf(main).clickMenuItem(R.id.action_clear);
        MessageDialogFragment confirm = dialog(main, R.string.action_clear);
        // Confirming clears the history entries, the page's cookie, and the web view's history and
        // cache.
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(HistoryDataManager.getHistoryData(main).isEmpty());
        assertEquals(null, CookieManager.getInstance().getCookie("https://page.example/"));
        assertTrue(shadowOf(webView(main)).wasClearHistoryCalled());
        assertTrue(shadowOf(webView(main)).wasClearCacheCalled());
    }

}
