/*
 * Hosts a WebView browser with several download paths on top of it. Page loads, long presses and
 * intercepted JavaScript alerts fill mFileUrl and mFileTitle; prepareDownload turns these into a
 * title prompt, and startPublicDownload turns the confirmed title into a DownloadManager request.
 * actionDownload sends YouTube pages through FormatIdsExtractor and a quality list, pages on hosts
 * in the stored domain list straight to startDownload, and other pages to ScriptHandler, whose
 * injected scripts report back as alerts to onJsAlert. Dialog results from every prompt come back
 * through onDialogAction, keyed by the dialog's tag string. onViewCreated initialises the
 * YoutubeDL, FFmpeg and Aria2c runtimes before startDownload can use them.
 */
package com.quarovel.murakumo.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.activity.BookmarkActivity;
import com.quarovel.murakumo.activity.HistoryActivity;
import com.quarovel.murakumo.dialog.DialogListener;
import com.quarovel.murakumo.dialog.EditTextDialogFragment;
import com.quarovel.murakumo.dialog.ListDialogFragment;
import com.quarovel.murakumo.dialog.MessageDialogFragment;
import com.quarovel.murakumo.dialog.ProgressDialogFragment;
import com.quarovel.murakumo.entity.AppLovinTagManager;
import com.quarovel.murakumo.entity.BookmarkData;
import com.quarovel.murakumo.entity.BookmarkDataManager;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.entity.DomainListManager;
import com.quarovel.murakumo.entity.DownloadApiManager;
import com.quarovel.murakumo.entity.HistoryData;
import com.quarovel.murakumo.entity.HistoryDataManager;
import com.quarovel.murakumo.entity.ImportantMessageApiManager;
import com.quarovel.murakumo.entity.ScriptManager;
import com.quarovel.murakumo.util.Constants;
import com.quarovel.murakumo.util.Logger;
import com.quarovel.murakumo.util.MyUtil;
import com.yausername.aria2c.Aria2c;
import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLException;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.mapper.VideoFormat;
import com.yausername.youtubedl_android.mapper.VideoInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.apache.commons.lang3.StringUtils;

/**
 * Several sources write the pending download state (mFileUrl, mFileTitle, mFileExt): page starts,
 * long presses and script alerts. The latest writer wins, so a new source silently replaces any
 * earlier pending file.
 */
public class BrowserFragment extends Fragment implements Constants, DialogListener {
    /**
     * getInstance creates this lazily, and nothing shown clears it. Every caller therefore shares
     * one fragment, its WebView and all its download state.
     */
    private static BrowserFragment sInstance;
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    private CompositeDisposable mCompositeDisposable;
    private ProgressDialogFragment mProgressDialogFragment;
    private Activity mActivity;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * This is the direct file URL for the public download path. prepareDownload accepts only http
     * or https values.
     */
    private String mFileUrl;
    /**
     * prepareDownload stores the base name here without its extension. startPublicDownload adds
     * the extension back before enqueuing.
     */
    private String mFileTitle;
    /**
     * The extension is kept without its leading dot, for example "mp4" for "clip.mp4".
     */
    private String mFileExt;
    /**
     * These are the quality labels in the order the list dialog shows them. onDialogAction looks
     * up the chosen index in this list, so it must not change between showQualityList and the
     * dialog result.
     */
    private List<String> mQualityList;
    /**
     * setSelected sets this flag. setTitle writes the page title into the activity only while it
     * is true.
     */
    private boolean mSelected;
    /**
     * This flag is the pending state of the two-tap exit in goBack. A timer clears it 2000 ms
     * after the first tap.
     */
    private boolean mFinish;
    /**
     * This flag stops updateYouTubeDL from starting a second update while one is still running.
     */
    private boolean mUpdating;
    /**
     * This flag is true from the start of startDownload until its subscription reports success or
     * failure. actionDownload refuses to start another download while it is set.
     */
    private boolean mDownloading;

    public static BrowserFragment getInstance() {
        if (sInstance == null) sInstance = new BrowserFragment();
        return sInstance;
    }

    /**
     * The layout is inflated with attachToRoot false because the framework adds the returned view
     * to the container itself. The WebView and progress bar are cached for use in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_browser, container, false);
        mWebView = view.findViewById(R.id.web_view);
        mProgressBar = view.findViewById(R.id.progress_bar);
        return view;
    }

    /**
     * All clients, settings and state are set up here rather than in onCreateView, because
     * mActivity must already be attached. The fragment instance is a shared singleton, so this
     * method runs again each time its view is recreated.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity = getActivity();
        // The scrollbar overlay setters are applied only on API levels below M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mWebView.setHorizontalScrollbarOverlay(true);
            mWebView.setVerticalScrollbarOverlay(true);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            // Non-http(s) links are turned into intents and launched outside the WebView. Links
            // carrying app=desktop are reloaded without that parameter. Everything else falls
            // through to the default, which returns false so the WebView loads the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String requestUrl = request.getUrl().toString();
                Logger.d("url: " + requestUrl);
                if (!isHttpUrl(requestUrl)) {
                    try {
                        // With URI_INTENT_SCHEME, an intent: URI is parsed into its full intent.
                        // Other schemes produce an ACTION_VIEW intent that carries the URI as
                        // data.
                        Intent intent = Intent.parseUri(requestUrl, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Adding CATEGORY_BROWSABLE and clearing the component and selector
                            // means only activities that accept browsable links can be matched. A
                            // page cannot name a specific component to launch.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            // The WebView stops loading because this navigation is being handed to
                            // another app or to the fallback URL.
                            mWebView.stopLoading();
                            PackageManager packageManager = mActivity.getPackageManager();
                            // resolveActivity is checked first because startActivity would throw
                            // ActivityNotFoundException when no activity can handle the intent.
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                startActivity(intent);
                            } else {
                                // The fallback URL is loaded only when it is http or https; a
                                // missing extra gives null and is skipped.
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (isHttpUrl(fallbackUrl)) mWebView.loadUrl(fallbackUrl);
                            }
                            // Returning true consumes the navigation. A URISyntaxException skips
                            // this return, so the URL falls through to the default handling.
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else if (requestUrl.contains("app=desktop")) {
                    String desktopUrl = removeAppDesktopParameter(requestUrl);
                    view.loadUrl(desktopUrl);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // When the URL's last segment is a file name whose type getFileType recognises
            // (non-zero), the navigation is treated as a direct file download. prepareDownload is
            // then started with that URL.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
                mFileTitle = MyUtil.getFileNameFromUrl(url);
                if (mFileTitle != null && MyUtil.getFileType(mFileTitle) != 0) {
                    mFileUrl = url;
                    prepareDownload();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // setTitle and addHistory each wait 1000 ms before reading the WebView's title, so
                // the document title has time to settle after the page finishes.
                setTitle();
                addHistory();
            }

            // This overload receives the error as request and error objects and is used on newer
            // API levels; the deprecated overload below covers older ones. Both only log the error
            // and hide the progress bar.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String errorCode = String.valueOf(error.getErrorCode());
                String errorMessage = String.valueOf(error.getDescription());
                String errorUrl = request.getUrl().toString();
                Logger.d("errorCode: " + errorCode + "\n" + errorMessage + "\n" + errorUrl);
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                String errorCodeString = String.valueOf(errorCode);
                String errorMessage = String.valueOf(description);
                String errorUrl = String.valueOf(failingUrl);
                Logger.d("errorCode: " + errorCodeString + "\n" + errorMessage + "\n" + errorUrl);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });
        // A long press reads the hit-test extra, which holds the URL of the image or link under
        // the finger. It starts a download only when that name has a known file type. Returning
        // false lets the default long-press handling continue.
        mWebView.setOnLongClickListener(l -> {
            WebView.HitTestResult result = mWebView.getHitTestResult();
            String imageUrl = result.getExtra();
            mFileTitle = MyUtil.getFileNameFromUrl(imageUrl);
            if (mFileTitle != null && MyUtil.getFileType(mFileTitle) != 0) {
                mFileUrl = imageUrl;
                prepareDownload();
            }
            return false;
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);
                // The bar is hidden 1000 ms after reaching 100, so the full bar stays visible
                // briefly. The Handler is created on the main thread, where this callback runs.
                if (mProgressBar.getProgress() >= 100) {
                    new Handler().postDelayed(() -> mProgressBar.setVisibility(View.INVISIBLE), 1000);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Only alerts prefixed file_title_ or file_url_ are intercepted; these come from
                // the scripts ScriptHandler injects. The digit after the prefix is the stage (0 to
                // 3) that produced the value. All other alerts get the normal dialog.
                if (message == null || !(message.startsWith("file_title_") || message.startsWith("file_url_"))) {
                    return super.onJsAlert(view, url, message, result);
                } else {
                    try {
                        Logger.d("message: " + message);
                        String hostname = getHostName(url);
                        // A new ScriptHandler is created on the main thread for each alert and
                        // carries the current progress dialog. This lets this alert either start
                        // the next script stage or dismiss the dialog.
                        Handler scriptHandler = new ScriptHandler(mActivity, mWebView, hostname, mProgressDialogFragment);
                        // Title alerts only store the reported title. The URL alert that follows
                        // decides whether a download starts.
                        if (message.startsWith("file_title_0=")) {
                            mFileTitle = message.replaceFirst("file_title_0=", "");
                        } else if (message.startsWith("file_title_1=")) {
                            mFileTitle = message.replaceFirst("file_title_1=", "");
                        } else if (message.startsWith("file_title_2=")) {
                            mFileTitle = message.replaceFirst("file_title_2=", "");
                        } else if (message.startsWith("file_title_3=")) {
                            mFileTitle = message.replaceFirst("file_title_3=", "");
                        }
                        // An empty URL at stage n sends message n+1, which runs the next fallback
                        // script. Stage 0 moves to 1 (first video element), 1 moves to 2 (first
                        // source element) and 2 moves to 3 (first audio element).
                        if (message.startsWith("file_url_0=")) {
                            mFileUrl = message.replaceFirst("file_url_0=", "");
                            if (mFileUrl.isEmpty()) scriptHandler.sendEmptyMessage(1);
                        } else if (message.startsWith("file_url_1=")) {
                            mFileUrl = message.replaceFirst("file_url_1=", "");
                            if (mFileUrl.isEmpty()) scriptHandler.sendEmptyMessage(2);
                        } else if (message.startsWith("file_url_2=")) {
                            mFileUrl = message.replaceFirst("file_url_2=", "");
                            if (mFileUrl.isEmpty()) scriptHandler.sendEmptyMessage(3);
                        } else if (message.startsWith("file_url_3=")) {
                            mFileUrl = message.replaceFirst("file_url_3=", "");
                            // At the last stage an empty URL ends the chain. prepareDownload shows
                            // the cannot-download toast because mFileUrl is empty, and message 4
                            // dismisses the progress dialog.
                            if (mFileUrl.isEmpty()) {
                                prepareDownload();
                                scriptHandler.sendEmptyMessage(4);
                            }
                        }
                        // Any non-empty URL stops the chain. The download prompt opens and message
                        // 4 dismisses the "preparing" dialog.
                        if (mFileUrl != null && !mFileUrl.isEmpty()) {
                            prepareDownload();
                            scriptHandler.sendEmptyMessage(4);
                        }
                    } finally {
                        // The alert is cancelled in finally so the page's alert() call returns
                        // even if handling throws. Returning true tells the WebView that no alert
                        // dialog should be shown.
                        result.cancel();
                    }
                    return true;
                }
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // DOM storage and JavaScript are enabled, and the script-driven download path needs
        // JavaScript because its injected javascript: URLs run in the page.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // In compatibility mode the WebView may load some insecure subresources on https pages
        // instead of blocking all of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // With multiple-window support on and no onCreateWindow override, window.open and
        // target=_blank requests get no new window. The preference therefore acts as a popup
        // block, which is on by default.
        boolean isPopupEnabled = sharedPreferences.getBoolean("key_popup_block", true);
        webSettings.setSupportMultipleWindows(isPopupEnabled);
        // Index 8 selects the progress bar color string. Color.parseColor throws
        // IllegalArgumentException if the stored value is not a color it can parse.
        String colorType = ColorDataManager.getColorData(mActivity, 8);
        int color = Color.parseColor(colorType);
        Drawable progressDrawable = mProgressBar.getProgressDrawable();
        progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // These flags and collections are reset on each view creation because the singleton
        // instance survives view recreation and would otherwise keep stale values.
        mSelected = false;
        mFinish = false;
        mUpdating = false;
        mDownloading = false;
        mCompositeDisposable = new CompositeDisposable();
        mQualityList = new ArrayList<>();
        // Only YoutubeDLException is caught here. If initialisation fails, later calls to getInfo
        // or execute report errors through their own failure paths.
        try {
            YoutubeDL.getInstance().init(mActivity);
            FFmpeg.getInstance().init(mActivity);
            Aria2c.getInstance().init(mActivity);
        } catch (YoutubeDLException e) {
            e.printStackTrace();
        }
        // The home page is requested first. An http(s) URL from the launching intent is loaded
        // later in this method and replaces it.
        actionHome();
        // A update check runs on every view creation, and mUpdating stops a second one from
        // overlapping the first.
        updateYouTubeDL();
        // This builder is reused for every startDownload notification. Its channel id must match
        // the channel created below on Android O and later.
        mNotificationBuilder = new NotificationCompat.Builder(mActivity, "com.example.browser.channel_id")
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_menu_download);
        mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and notifications on older versions ignore
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.example.browser.channel_id",
                    getString(R.string.download_progress), NotificationManager.IMPORTANCE_LOW);
            mActivity.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Both helpers run on plain background threads; only their run methods are used here.
        new Thread(new DomainListHandler(mActivity)).start();
        new Thread(new ImportantMessageHandler(mActivity)).start();
        String intentUrl = null;
        Intent intent = mActivity.getIntent();
        // A shared link arrives as ACTION_SEND text, and an opened link arrives as ACTION_VIEW
        // data. Only http or https values are loaded.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
            intentUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            intentUrl = intent.getDataString();
        }
        if (isHttpUrl(intentUrl)) {
            Logger.d("receivedUrl: " + intentUrl);
            mWebView.loadUrl(intentUrl);
        }
    }

    private String removeAppDesktopParameter(String requestUrl) {
        int appDesktopIndex = requestUrl.indexOf("app=desktop");
        if (appDesktopIndex == -1) {
            return requestUrl;
        }
        int andIndex = requestUrl.indexOf("&", appDesktopIndex);
        if (andIndex == -1) {
            if (appDesktopIndex > 0) {
                char preChar = requestUrl.charAt(appDesktopIndex - 1);
                if (preChar == '?') {
                    return requestUrl.substring(0, appDesktopIndex - 1);
                } else {
                    return requestUrl.substring(0, appDesktopIndex - 1);
                }
            } else {
                return requestUrl.substring(0, appDesktopIndex - 1);
            }
        } else {
            String leftPart = requestUrl.substring(0, appDesktopIndex);
            String rightPart = requestUrl.substring(andIndex + 1);
            return leftPart + rightPart;
        }
    }

    /**
     * This task looks up the available formats for a YouTube URL off the main thread. It then
     * shows the quality list or a cannot-download toast, and dismisses the progress dialog.
     * actionDownload calls showProgress right after execute, so mProgressDialogFragment is already
     * set when onPostExecute runs on the main thread.
     */
    private class FormatIdsExtractor extends AsyncTask<String, Void, Map<String, String>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Map<String, String> map) {
            super.onPostExecute(map);
            if (map == null) {
                Toast.makeText(mActivity, R.string.cannot_download, Toast.LENGTH_SHORT).show();
            } else {
                showQualityList(map);
            }
            mProgressDialogFragment.dismissAllowingStateLoss();
        }

        @Override
        protected Map<String, String> doInBackground(String... strings) {
            Map<String, String> map = new HashMap<>();
            try {
                String url = strings[0];
                Uri uri = Uri.parse(url);
                String v = uri.getQueryParameter("v");
                if (v == null || v.isEmpty()) {
                    String watchSegment = url.contains("youtu.be/") ? "youtu.be/" : "shorts/";
                    int index = url.indexOf(watchSegment);
                    if (index != -1) {
                        int startIndex = index + watchSegment.length();
                        int endIndex = Math.min(startIndex + 11, url.length());
                        v = url.substring(startIndex, endIndex);
                    }
                }
                // The canonical watch URL is rebuilt so mobile, short-link and shorts URLs all
                // resolve the same way.
                String requestUrl = "https://www.youtube.com/watch?v=" + v;
                VideoInfo info = YoutubeDL.getInstance().getInfo(requestUrl);
                List<VideoFormat> formats = info.getFormats();
                // The map is keyed by format id, and showQualityList checks only the keys. A
                // duplicate id keeps the note of the last format listed.
                for (VideoFormat f : formats) {
                    map.put(f.getFormatId(), f.getFormatNote());
                }
            } catch (YoutubeDLException | InterruptedException e) {
                e.printStackTrace();
                return null;
            } catch (YoutubeDL.CanceledException e) {
                throw new RuntimeException(e);
            }
            return map;
        }
    }

    /**
     * Request codes 1 and 2 match actionBookmark and actionHistory. Each result extra carries the
     * URL the user picked, which is then loaded. Results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 1:
                        String bookmarkUrl = data.getStringExtra("key_selected_bookmark");
                        mWebView.loadUrl(bookmarkUrl);
                        break;
                    case 2:
                        String historyUrl = data.getStringExtra("key_selected_history");
                        mWebView.loadUrl(historyUrl);
                        break;
                }
                break;
        }
    }

    /**
     * The progress color is read again so a color change made in another screen appears on return.
     * The null check skips this when the view has not been created yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mProgressBar != null) {
            String colorType = ColorDataManager.getColorData(getActivity(), 8);
            int color = Color.parseColor(colorType);
            Drawable progressDrawable = mProgressBar.getProgressDrawable();
            progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Disposing the composite stops pending update and download subscriptions from calling back
     * into this fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mCompositeDisposable.dispose();
    }

    /**
     * This method waits 1000 ms so the WebView title has updated after navigation. Color index 2
     * may hold an alpha value; a string longer than 7 characters keeps only its last six hex
     * digits. For example, "#80FF0000" becomes "#FF0000" for the font tag.
     */
    public void setTitle() {
        new Handler().postDelayed(() -> {
            if (mSelected) {
                String title = mWebView.getTitle();
                if (title != null && !title.isEmpty()) {
                    String titleType = ColorDataManager.getColorData(mActivity, 2);
                    if (titleType.length() > 7) titleType = "#" + titleType.substring(3, 9);
                    formatText(titleType, title);
                }
            }
        }, 1000);
    }

    /**
     * The method returns true when it handled the back press. With no history, the first press
     * shows a toast and returns true. A second press within 2000 ms returns false so the caller
     * can close the screen.
     */
    public boolean goBack() {
        boolean result;
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            setTitle();
            result = true;
        } else {
            if (mFinish) {
                mFinish = false;
                result = mFinish;
            } else {
                mFinish = true;
                result = mFinish;
                Toast.makeText(mActivity, R.string.tap_again, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> mFinish = false, 2000);
            }
        }
        return result;
    }

    /**
     * The title is NFC-normalised and wrapped in a font tag with the given color before
     * Html.fromHtml turns it into styled text for the activity title. The legacy mode flag is
     * needed from API 24.
     */
    private void formatText(String titleType, String title) {
        title = "<font color=\"" + titleType + "\">" + Normalizer.normalize(title, Normalizer.Form.NFC) + "</font>";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mActivity.setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            mActivity.setTitle(Html.fromHtml(title));
        }
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * The method returns the host part of the URL, or null when java.net.URL cannot parse it.
     */
    private String getHostName(String url) {
        String host = null;
        URL hostUrl = null;
        try {
            hostUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (hostUrl != null) host = hostUrl.getHost();
        return host;
    }

    /**
     * The entry is recorded 1000 ms after the page finishes so the title is available. Pages
     * without a title or URL are skipped. The id has one-second resolution, so two pages finishing
     * within the same second share an id.
     */
    private void addHistory() {
        new Handler().postDelayed(() -> {
            CharSequence timestamp = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance());
            String id = "history_id_" + timestamp;
            String title = mWebView.getTitle();
            String url = mWebView.getUrl();
            if (title != null && !title.isEmpty() && url != null && !url.isEmpty()) {
                title = Normalizer.normalize(title, Normalizer.Form.NFC);
                HistoryData historyData = new HistoryData();
                historyData.id = id;
                historyData.title = title;
                historyData.url = url;
                HistoryDataManager.putHistoryData(mActivity, historyData);
            }
        }, 1000);
    }

    /**
     * The download is refused with a dialog when getAppLovinTag returns HTTP_OK (200), and refused
     * with a toast while another download runs. Otherwise mFileTitle and mFileUrl are cleared so
     * values from an earlier page cannot leak into this one. The current page is then routed to
     * the YouTube, domain-list or script path.
     */
    public void actionDownload() {
        if (AppLovinTagManager.getAppLovinTag(mActivity) == HttpURLConnection.HTTP_OK) {
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(0,
                    R.drawable.ic_common_warning, getString(R.string.cannot_download),
                    getString(R.string.cannot_download_message));
            messageDialogFragment.setCancelable(false);
            messageDialogFragment.setDialogListener(this);
            messageDialogFragment.show(mActivity.getFragmentManager(), getString(R.string.cannot_download));
        } else if (mDownloading) {
            Toast.makeText(mActivity, getString(R.string.cannot_start_download), Toast.LENGTH_SHORT).show();
        } else {
            String url = mWebView.getUrl();
            mFileTitle = null;
            mFileUrl = null;
            if (url == null) {
                Toast.makeText(mActivity, R.string.cannot_download, Toast.LENGTH_SHORT).show();
            } else if (isYouTube(url)) {
                // The task is started before showProgress, but its onPostExecute runs later on the
                // main thread, after the dialog field has been set.
                new FormatIdsExtractor().execute(url);
                showProgress();
            } else if (isDomainList(url)) {
                // Pages on hosts in the domain list skip format selection. startDownload receives
                // null for both values, and no -f option is added.
                startDownload(null, null);
            } else {
                String hostname = getHostName(url);
                // The ScriptHandler is built on the main thread, so its messages are handled there
                // even though run executes on the new thread. This matters because executeScript
                // drives the WebView.
                new Thread(new ScriptHandler(mActivity, mWebView, hostname, mProgressDialogFragment)).start();
                showProgress();
            }
        }
    }

    private boolean isHttpUrl(String url) {
        boolean isHttp = false;
        if (url != null) {
            isHttp = url.startsWith("http://") || url.startsWith("https://");
        }
        return isHttp;
    }

    private boolean isYouTube(String url) {
        boolean isYouTube = false;
        if (url != null) {
            if (url.startsWith("https://m.youtube.com") || url.startsWith("https://www.youtube.com") || url.contains("https://youtu.be")) {
                isYouTube = true;
            }
        }
        return isYouTube;
    }

    /**
     * Matching is substring containment on the host. For example, host "m.example.org" matches
     * entry "example.org". An empty stored list or an unparsable URL gives false.
     */
    private boolean isDomainList(String url) {
        boolean isDomain = false;
        ArrayList<String> domainList = DomainListManager.getDomainList(mActivity);
        String hostname = getHostName(url);
        for (String domain : domainList) {
            if (hostname != null && hostname.contains(domain)) {
                isDomain = true;
                break;
            }
        }
        return isDomain;
    }

    /**
     * A new dialog replaces the field on each call. FormatIdsExtractor and later ScriptHandler
     * instances dismiss whichever one is current when they run.
     */
    private void showProgress() {
        mProgressDialogFragment = ProgressDialogFragment.newInstance(R.drawable.ic_menu_download,
                getString(R.string.preparing_download), getString(R.string.preparing_download_message));
        mProgressDialogFragment.show(mActivity.getFragmentManager(), getString(R.string.preparing_download));
    }

    /**
     * A title is replaced by the URL's file name when it is null, has nothing before its
     * extension, or has an unknown type. The extension is then split off. For example, "clip.mp4"
     * gives mFileExt "mp4" and mFileTitle "clip". A missing or non-http(s) URL ends with a
     * cannot-download toast.
     */
    private void prepareDownload() {
        if (mFileUrl != null && !mFileUrl.isEmpty() && isHttpUrl(mFileUrl)) {
            if (mFileTitle == null || MyUtil.replaceLast(mFileTitle, "." + MyUtil.getExtension(mFileTitle), "").isEmpty() || MyUtil.getFileType(mFileTitle) == 0) {
                mFileTitle = MyUtil.getFileNameFromUrl(mFileUrl);
            }
            mFileExt = MyUtil.getExtension(mFileTitle);
            mFileTitle = MyUtil.replaceLast(mFileTitle, "." + mFileExt, "");
            showTitleDialog();
        } else {
            String url = mWebView.getUrl();
            if (url != null) {
                if (url.contains("sp.nicovideo.jp") || url.contains("www.nicovideo.jp")) {
                    Toast.makeText(mActivity, R.string.cannot_download, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.cannot_download, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Before prompting, this method checks two things. The system download provider must be
     * enabled, and the Wi-Fi-only preference must be met. The edit dialog is pre-filled with the
     * NFC-normalised title, and its result returns to onDialogAction under the action_download
     * tag.
     */
    private void showTitleDialog() {
        if (!MyUtil.isEnabledSetting(mActivity, "com.android.providers.downloads")) {
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(0,
                    R.drawable.ic_common_error, getString(R.string.download_manager_disabled),
                    getString(R.string.download_manager_disabled_message));
            messageDialogFragment.setDialogListener(this);
            messageDialogFragment.show(mActivity.getFragmentManager(),
                    getString(R.string.download_manager_disabled));
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            if (sharedPreferences.getBoolean("key_wifi_only", false) && !MyUtil.isWifi(mActivity)) {
                MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(0, R.drawable.ic_common_error,
                        getString(R.string.not_connected_wifi), getString(R.string.not_connected_wifi_message));
                messageDialogFragment.setDialogListener(this);
                messageDialogFragment.show(mActivity.getFragmentManager(), getString(R.string.not_connected_wifi));
            } else {
                mFileTitle = Normalizer.normalize(mFileTitle, Normalizer.Form.NFC);
                EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance(R.drawable.ic_menu_download,
                        getString(R.string.action_download), getString(R.string.enter_file_title), mFileTitle);
                editTextDialogFragment.setDialogListener(this);
                editTextDialogFragment.show(mActivity.getFragmentManager(), getString(R.string.action_download));
            }
        }
    }

    /**
     * The confirmed title is cleaned and shortened to 64 characters before the extension is added
     * back. For example, a 70-character title with mFileExt "mp4" becomes its first 64 characters
     * plus ".mp4". The cookie, referer and user-agent headers each default to on, so the server
     * sees the request as coming from the current page.
     */
    private void startPublicDownload() {
        mFileTitle = MyUtil.deleteSurrogateChar(mFileTitle);
        mFileTitle = MyUtil.toZenCode(mFileTitle);
        if (mFileTitle.length() > 64) {
            mFileTitle = mFileTitle.substring(0, 64);
        }
        mFileTitle = mFileTitle + "." + mFileExt;
        Logger.d("fileName: " + mFileTitle);
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = cookieManager.getCookie(mFileUrl);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mFileUrl));
        if (sharedPreferences.getBoolean("key_request_cookie", true)) {
            request.addRequestHeader("Cookie", cookieString);
        }
        if (sharedPreferences.getBoolean("key_request_referer", true)) {
            request.addRequestHeader("Referer", mWebView.getUrl());
        }
        if (sharedPreferences.getBoolean("key_request_ua", true)) {
            request.addRequestHeader("User-Agent", mWebView.getSettings().getUserAgentString());
        }
        if (sharedPreferences.getBoolean("key_wifi_only", false)) {
            request.setAllowedOverMetered(false);
        }
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        request.setTitle(mFileTitle);
        request.setDescription(getString(R.string.app_name));
        String rootPath = MyUtil.getRootPath(mActivity);
        // setDestinationInExternalPublicDir expects a directory relative to external storage. The
        // absolute root prefix is therefore stripped. For example,
        // "/storage/emulated/0/Download/App" becomes "Download/App" when that is the external
        // storage path.
        rootPath = rootPath.replace(Environment.getExternalStorageDirectory().getPath() + File.separator, "");
        request.setDestinationInExternalPublicDir(rootPath, mFileTitle);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            // A missing DownloadManager skips the enqueue, but the start toast and preference flag
            // below are still applied.
            downloadManager.enqueue(request);
        }
        Toast.makeText(mActivity, getString(R.string.start_downloading), Toast.LENGTH_SHORT).show();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("key_play_video_ad", true);
        editor.apply();
    }

    public void actionForward() {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    public void actionRefresh() {
        mWebView.reload();
    }

    /**
     * The home page comes from preferences, falling back to the default URL resource when none is
     * saved.
     */
    public void actionHome() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String homeUrl = sharedPreferences.getString("key_home_page", getString(R.string.default_home_url));
        mWebView.loadUrl(homeUrl);
    }

    /**
     * A blank page title is replaced by the default bookmark title. The prompt's result returns to
     * onDialogAction under the action_favorite tag, which opens the prompt again if the entered
     * title is empty.
     */
    public void actionFavorite() {
        String title = mWebView.getTitle();
        if (title == null || title.isEmpty()) {
            title = getString(R.string.default_bookmark_title);
        }
        String enteredTitle = Normalizer.normalize(title, Normalizer.Form.NFC);
        EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance(R.drawable.ic_tool_favorite,
                getString(R.string.action_favorite), getString(R.string.enter_bookmark_title), enteredTitle);
        editTextDialogFragment.setDialogListener(this);
        editTextDialogFragment.show(mActivity.getFragmentManager(), getString(R.string.action_favorite));
    }

    /**
     * The id is built from a timestamp with one-second resolution. The URL is read when the prompt
     * is confirmed, not when it was opened.
     */
    private void addBookmark(String title) {
        CharSequence timestamp = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance());
        String id = "bookmark_id_" + timestamp;
        String bookmarkUrl = mWebView.getUrl();
        BookmarkData bookmarkData = new BookmarkData();
        bookmarkData.id = id;
        bookmarkData.title = title;
        bookmarkData.url = bookmarkUrl;
        BookmarkDataManager.putBookmarkData(mActivity, bookmarkData);
    }

    public void actionBookmark() {
        Intent intent = new Intent(mActivity, BookmarkActivity.class);
        // Request code 1 is matched in onActivityResult to load the chosen bookmark.
        startActivityForResult(intent, 1);
    }

    public void actionHistory() {
        Intent intent = new Intent(mActivity, HistoryActivity.class);
        // Request code 2 is matched in onActivityResult to load the chosen history entry.
        startActivityForResult(intent, 2);
    }

    /**
     * The current page is handed to any app that handles ACTION_VIEW for its URL.
     */
    public void actionShare() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String url = mWebView.getUrl();
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Data is cleared only after confirmation. onDialogAction calls clearWebData when the positive
     * button is pressed in the dialog tagged action_clear.
     */
    public void actionClear() {
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(1,
                R.drawable.ic_menu_clear, getString(R.string.action_clear),
                getString(R.string.clear_web_data_message));
        messageDialogFragment.setDialogListener(this);
        messageDialogFragment.show(mActivity.getFragmentManager(), getString(R.string.action_clear));
    }

    /**
     * Cookies are removed and then flushed so the removal reaches persistent storage.
     * clearCache(true) also deletes disk files. The app's own history list is cleared along with
     * the WebView's back/forward history.
     */
    private void clearWebData() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().flush();
        mWebView.clearAnimation();
        mWebView.clearCache(true);
        mWebView.clearDisappearingChildren();
        mWebView.clearFocus();
        mWebView.clearFormData();
        mWebView.clearHistory();
        mWebView.clearMatches();
        mWebView.clearSslPreferences();
        HistoryDataManager.clearHistoryData(mActivity);
    }

    /**
     * The update call runs on a new thread (subscribeOn), and its result is delivered on the main
     * thread (observeOn) so the toasts can be shown. mUpdating is cleared on both success and
     * error, so a later call can retry.
     */
    private void updateYouTubeDL() {
        if (mUpdating) {
            return;
        }
        mUpdating = true;
        Disposable disposable = Observable.fromCallable(() -> YoutubeDL.getInstance().updateYoutubeDL(mActivity.getApplication(), YoutubeDL.UpdateChannel._NIGHTLY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(status -> {
                    switch (status) {
                        case DONE:
                            Toast.makeText(mActivity, getString(R.string.update_successful), Toast.LENGTH_SHORT).show();
                            break;
                        case ALREADY_UP_TO_DATE:
                            Toast.makeText(mActivity, getString(R.string.already_up_to_date), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(mActivity, status.toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    mUpdating = false;
                }, e -> {
                    Toast.makeText(mActivity, getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    mUpdating = false;
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * Run on a background thread from onViewCreated; it only asks ImportantMessageApiManager to
     * fetch its message.
     */
    private static class ImportantMessageHandler extends Handler implements Runnable {
        private Activity mActivity;

        private ImportantMessageHandler(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void run() {
            ImportantMessageApiManager.getImportantMessage(mActivity);
        }
    }

    /**
     * This handler downloads a remote text file on a background thread and stores each line as one
     * domain entry for isDomainList. The stored list is replaced only on HTTP 200, so a failed
     * request or IOException keeps the previous list.
     */
    private static class DomainListHandler extends Handler implements Runnable {
        private Activity mActivity;

        private DomainListHandler(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://www.vendor.example/android/browser/api/domain_list.txt");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    ArrayList<String> domainData = new ArrayList<>();
                    String domain;
                    while ((domain = bufferedReader.readLine()) != null) {
                        domainData.add(domain);
                        Logger.d("domain: " + domain);
                    }
                    DomainListManager.putDomainList(mActivity, domainData);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is disconnected in finally so it is released on both success and
                // failure.
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * This handler works as a staged script runner. run executes on a worker thread and then posts
     * stage 0. handleMessage runs on the main thread, where stages 0 to 3 inject scripts and 4
     * dismisses the progress dialog. onJsAlert decides the next stage from each script's result.
     */
    private static class ScriptHandler extends Handler implements Runnable {
        private Context mContext;
        private WebView mWebView;
        private ProgressDialogFragment mProgressDialogFragment;
        private String mHostName;
        private String mDownloadUrlString;

        private ScriptHandler(Context context, WebView webView, String hostname, ProgressDialogFragment progressDialogFragment) {
            mContext = context;
            mWebView = webView;
            mHostName = hostname;
            mProgressDialogFragment = progressDialogFragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4) {
                mProgressDialogFragment.dismissAllowingStateLoss();
            } else {
                executeScript(msg.what);
            }
        }

        /**
         * The method waits 1000 ms, refreshes the stored scripts through DownloadApiManager, and
         * then posts stage 0 to the main thread.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            DownloadApiManager.getDownloadScripts(mContext);
            // mDownloadUrlString is null here, so stage 0's URL script evaluates to an empty
            // string. In practice stage 0 only reports the title before onJsAlert moves on to
            // stage 1.
            mDownloadUrlString = null;
            sendEmptyMessage(0);
        }

        private void executeScript(int what) {
            String titleScript = ScriptManager.getTitleScript(mContext, mHostName);
            String urlScript = ScriptManager.getUrlScript(mContext, mHostName);
            // Stage 0 replaces any stored scripts with a fixed URL expression and a title of
            // document.title plus ".mp4".
            if (what == 0) {
                if (mDownloadUrlString == null) {
                    urlScript = "'';";
                } else {
                    urlScript = "'" + mDownloadUrlString + "';";
                }
                titleScript = "document.title + '.mp4';";
            }
            // When the host has both stored scripts, stages 1 to 3 all run them. If either is
            // missing, each stage uses its own element lookup: video, then source, then audio with
            // an ".mp3" title.
            if (titleScript == null || urlScript == null) {
                if (what == 1) {
                    urlScript = "document.getElementsByTagName('video')[0].src;";
                    titleScript = "document.title + '.mp4';";
                } else if (what == 2) {
                    urlScript = "document.getElementsByTagName('source')[0].src;";
                    titleScript = "document.title + '.mp4';";
                } else if (what == 3) {
                    urlScript = "document.getElementsByTagName('audio')[0].src;";
                    titleScript = "document.title + '.mp3';";
                }
            }
            // Each expression is wrapped in try/catch and reports through alert with a
            // stage-tagged prefix. A thrown error reports an empty value, and onJsAlert treats
            // that as a reason to try the next stage.
            titleScript = "javascript:\n" +
                    "try {\n" +
                    "    var result = " + titleScript + "\n" +
                    "    alert('file_title_" + what + "=' + result);\n" +
                    "} catch(e) {\n" +
                    "    alert('file_title_" + what + "=');\n" +
                    "}";
            urlScript = "javascript:\n" +
                    "try {\n" +
                    "    var result = " + urlScript + "\n" +
                    "    alert('file_url_" + what + "=' + result);\n" +
                    "} catch(e) {\n" +
                    "    alert('file_url_" + what + "=');\n" +
                    "}";
            Logger.d("titleScript: " + titleScript);
            Logger.d("urlScript: " + urlScript);
            // The title script is issued before the URL script so the title alert can set
            // mFileTitle before the URL alert calls prepareDownload.
            mWebView.loadUrl(titleScript);
            mWebView.loadUrl(urlScript);
        }
    }

    /**
     * mDownloading is set before anything else so actionDownload refuses overlapping requests. The
     * output template keeps the title to 64 characters and uses the format's own extension, except
     * on one host where ".mp4" is forced. With null arguments no -f option is added, and the
     * library's default format choice applies.
     */
    private void startDownload(final String formatKey, final String formatId) {
        mDownloading = true;
        String url = mWebView.getUrl();
        if (StringUtils.isEmpty(url)) return;
        Toast.makeText(mActivity, getString(R.string.start_downloading), Toast.LENGTH_SHORT).show();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("key_play_video_ad", true);
        editor.apply();

        String outputFormat = "%(title).64s.%(ext)s";
        if (url.contains("pornhub.com")) {
            outputFormat = "%(title).64s.mp4";
        }
        YoutubeDLRequest request = new YoutubeDLRequest(url);
        String rootPath = MyUtil.getRootPath(mActivity);
        request.addOption("-o", rootPath + File.separator + outputFormat);
        // A single item is downloaded even from playlist URLs. --no-mtime gives the file the
        // download time instead of the server's. Transient failures are retried up to 5 times for
        // the whole file and for each fragment.
        request.addOption("--no-playlist");
        request.addOption("--no-mtime");
        request.addOption("--retries", "5");
        request.addOption("--fragment-retries", "5");
        if (formatKey != null && formatId != null) {
            request.addOption(formatKey, formatId);
        }

        // Listen to download progress
        final int[] progress = {-1};
        // The callback runs on the download thread, so notification updates are posted to the UI
        // thread. The one-element array lets the lambda keep the last posted percent, with -1
        // meaning nothing has been posted yet. The first callback posts 0 %. After that, only
        // changes in the rounded percent post: 12.3 and 12.4 both round to 12, so the second is
        // skipped.
        Function3<Float, Long, String, Unit> progressCallback = (pProgress, etaInSeconds, line) -> {
            int newProgress = Math.round(pProgress);
            if (progress[0] == -1) {
                mActivity.runOnUiThread(() -> {
                    mNotificationBuilder
                            .setOnlyAlertOnce(true)
                            .setContentTitle(getString(R.string.downloading))
                            .setContentText(0 + " %")
                            .setProgress(100, 0, false);
                    mNotificationManager.notify(0, mNotificationBuilder.build());
                });
                progress[0] = 0;
            } else {
                if (newProgress != progress[0]) {
                    mActivity.runOnUiThread(() -> {
                        mNotificationBuilder
                                .setOnlyAlertOnce(true)
                                .setContentTitle(getString(R.string.downloading))
                                .setContentText(newProgress + " %")
                                .setProgress(100, newProgress, false);
                        mNotificationManager.notify(0, mNotificationBuilder.build());
                    });
                    progress[0] = newProgress;
                }
            }
            Logger.d(pProgress + "% (ETA " + etaInSeconds + " seconds)");
            return Unit.INSTANCE;
        };
        // execute blocks on a new thread until the process ends. Success posts a 100 %
        // notification; failure posts a failed title. Both paths clear mDownloading and play the
        // ringtone. Notification id 0 is reused, so each download replaces the previous
        // notification.
        Disposable disposable = Observable.fromCallable(() -> YoutubeDL.getInstance().execute(request, "MyDLProcess", progressCallback))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(youtubeDLResponse -> {
                    Toast.makeText(mActivity, getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                    mNotificationBuilder
                            .setContentText("100 %")
                            .setContentTitle(getString(R.string.download_complete))
                            .setProgress(100, 100, false);
                    mNotificationManager.notify(0, mNotificationBuilder.build());
                    mDownloading = false;
                    playRingtone();
                }, e -> {
                    Toast.makeText(mActivity, getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                    mNotificationBuilder.setContentTitle(getString(R.string.download_failed));
                    mNotificationManager.notify(0, mNotificationBuilder.build());
                    mDownloading = false;
                    e.printStackTrace();
                    playRingtone();
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * The method adds at most one label per resolution tier, preferring the 60 fps id where both
     * ids exist. For example, if 299 is present the list gets quality_1080_60; otherwise 137 gives
     * quality_1080. The audio-only label is added last every time, so a size of 1 or less means no
     * listed video id was found and a warning dialog is shown instead.
     */
    private void showQualityList(Map<String, String> formatMap) {
        mQualityList.clear();
        if (formatMap.containsKey("299")) {
            mQualityList.add(getString(R.string.quality_1080_60));
        } else if (formatMap.containsKey("137")) {
            mQualityList.add(getString(R.string.quality_1080));
        }
        if (formatMap.containsKey("298")) {
            mQualityList.add(getString(R.string.quality_720_60));
        } else if (formatMap.containsKey("136")) {
            mQualityList.add(getString(R.string.quality_720));
        }
        if (formatMap.containsKey("135")) {
            mQualityList.add(getString(R.string.quality_480));
        }
        if (formatMap.containsKey("134")) {
            mQualityList.add(getString(R.string.quality_360));
        }
        if (formatMap.containsKey("133")) {
            mQualityList.add(getString(R.string.quality_240));
        }
        if (formatMap.containsKey("160")) {
            mQualityList.add(getString(R.string.quality_144));
        }
        mQualityList.add(getString(R.string.quality_m4a));

        if (mQualityList.size() <= 1) {
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(0, R.drawable.ic_common_warning,
                    getString(R.string.cannot_download), getString(R.string.recommend_old_browser));
            messageDialogFragment.setCancelable(false);
            messageDialogFragment.setDialogListener(this);
            messageDialogFragment.show(mActivity.getFragmentManager(), getString(R.string.cannot_download));
        } else {
            ListDialogFragment listDialogFragment = ListDialogFragment.newInstance(R.drawable.ic_menu_settings,
                    getString(R.string.quality), mQualityList);
            listDialogFragment.setDialogListener(this);
            listDialogFragment.show(getFragmentManager(), getString(R.string.quality));
        }
    }

    /**
     * When the preference is on, the default notification sound plays and is stopped after 3000
     * ms.
     */
    private void playRingtone() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        if (sharedPreferences.getBoolean("key_ringtone", true)) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(mActivity, uri);
            ringtone.play();
            new Handler().postDelayed(ringtone::stop, 3000);
        }
    }

    /**
     * Results are dispatched by the tag each dialog was shown with. The payload is a String for
     * edit-text dialogs and an Integer for button or list dialogs. An empty download title reopens
     * the title prompt. Tags not matched here, such as cannot_download, are ignored.
     */
    @Override
    public void onDialogAction(String string, Object object) {
        if (string.equals(getString(R.string.action_download))) {
            String fileTitle = (String) object;
            if (fileTitle == null || fileTitle.isEmpty()) {
                showTitleDialog();
            } else {
                mFileTitle = fileTitle;
                startPublicDownload();
            }
        } else if (string.equals(getString(R.string.action_favorite))) {
            String title = (String) object;
            if (title == null || title.isEmpty()) {
                actionFavorite();
            } else {
                addBookmark(title);
            }
        } else if (string.equals(getString(R.string.action_clear))) {
            int selectedButton = (Integer) object;
            if (selectedButton == Dialog.BUTTON_POSITIVE) {
                clearWebData();
            }
        } else if (string.equals(getString(R.string.quality))) {
            int selectedItem = (Integer) object;
            // The index is looked up in mQualityList, which showQualityList filled in display
            // order, so the label identifies the tier.
            String selectedQuality = mQualityList.get(selectedItem);
            if (selectedQuality.equals(getString(R.string.quality_1080_60))) {
                // In youtube-dl format syntax, this merges video id 299 with the best m4a audio in
                // Japanese whose id does not end in "-drc". After the '/', it falls back to the
                // best such m4a audio in any language. The merge uses the FFmpeg runtime
                // initialised in onViewCreated.
                startDownload("-f", "299+ba[language=ja][ext=m4a][format_id!$=-drc]/299+ba[ext=m4a][format_id!$=-drc]");
            } else if (selectedQuality.equals(getString(R.string.quality_1080))) {
                startDownload("-f", "137+ba[language=ja][ext=m4a][format_id!$=-drc]/137+ba[ext=m4a][format_id!$=-drc]");
            } else if (selectedQuality.equals(getString(R.string.quality_720_60))) {
                startDownload("-f", "298+ba[language=ja][ext=m4a][format_id!$=-drc]/298+ba[ext=m4a][format_id!$=-drc]");
            } else if (selectedQuality.equals(getString(R.string.quality_720))) {
                startDownload("-f", "136+ba[language=ja][ext=m4a][format_id!$=-drc]/136+ba[ext=m4a][format_id!$=-drc]");
            } else if (selectedQuality.equals(getString(R.string.quality_480))) {
                startDownload("-f", "135+ba[language=ja][ext=m4a][format_id!$=-drc]/135+ba[ext=m4a][format_id!$=-drc]");
            } else if (selectedQuality.equals(getString(R.string.quality_360))) {
                startDownload("-f", "134+ba[language=ja][ext=m4a][format_id!$=-drc]/134+ba[ext=m4a][format_id!$=-drc]");
            } else if (selectedQuality.equals(getString(R.string.quality_240))) {
                startDownload("-f", "133+ba[language=ja][ext=m4a][format_id!$=-drc]/133+ba[ext=m4a][format_id!$=-drc]");
            } else if (selectedQuality.equals(getString(R.string.quality_144))) {
                startDownload("-f", "160+ba[language=ja][ext=m4a][format_id!$=-drc]/160+ba[ext=m4a][format_id!$=-drc]");
            } else if (selectedQuality.equals(getString(R.string.quality_m4a))) {
                // The audio-only choice uses the same audio selectors without a video id, so the
                // file holds just the m4a track.
                startDownload("-f", "ba[language=ja][ext=m4a][format_id!$=-drc]/ba[ext=m4a][format_id!$=-drc]");
            }
        } else if (string.equals(getString(R.string.recommend_tarutama))) {
            int selectedButton = (Integer) object;
            // The positive button opens a market: details URI for a fixed package id through any
            // app that handles ACTION_VIEW.
            if (selectedButton == Dialog.BUTTON_POSITIVE) {
                String playUrl = "market://details?id=" + "com.example.companion";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl)));
            }
        }
    }
}
