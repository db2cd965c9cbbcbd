/*
 * Hosts an in-app browser that watches the pages it loads for playable video and shows what it
 * finds in a mini player panel. onViewCreated configures the WebView and loads the URL from the
 * arguments, and onActivityCreated builds the MiniPlayerController once and reattaches it
 * afterwards. While a page loads, the inner WebViewClient records request headers, blocks listed
 * hosts and hands each loaded resource to ResourceCache.loadVideoInfo. The results come back
 * through infoListener and pageListener into handleInfo and handleVideoList. The webView,
 * currentUrl, host and resultPanel fields are shared by these callbacks and can be null before
 * setup or after a renderer loss.
 */
package app.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bolts.Task;

import com.video.common.AnimatedProgressBar;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

import app.logging.ErrorLogger;
import app.download.AppUtils;
import app.download.BlockedHosts;
import app.download.FavoritePage;
import app.download.DownloadItem;
import app.download.FileUtils;
import app.download.RegexCache;
import app.download.ResourceCache;
import app.download.TaskRegistry;
import app.download.VideoInfo;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Pattern;

public class WebViewFragment extends BaseFragment {
    public static final String CLASS_NAME = "com.drasavik.videocutter.WebViewFragment";

    /**
     * Handed to the MiniPlayerController in onActivityCreated; the two listeners below are passed
     * to ResourceCache.loadVideoInfo for each inspected resource.
     */
    public ResultCallback<List<DownloadItem>> videoListListener = new ArchiveUploadCallback(this);
    public ResultCallback<VideoInfo> infoListener = this::handleInfo;
    public ResultCallback<DownloadItem> pageListener = this::handleVideoList;

    public WebView webView;
    public MiniPlayerController resultPanel;
    public AnimatedProgressBar progressBar;

    /**
     * currentUrl is the last page URL seen in onLoadResource; host is the host part of the last
     * URL given to loadUrl and is used to filter out the site's own images.
     */
    public String currentUrl, host;

    /**
     * Showing the fragment again reattaches the player. The flag is forwarded either way.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && resultPanel != null) {
            resultPanel.attachPlayer();
        }

        if (callbacks != null) {
            // The globe icon is shown exactly when this fragment is hidden.
            callbacks.setGlobeIconVisible(hidden);
        }
    }

    public void showVideoInfo(VideoInfo info) { handleInfo(info); }

    public void showResult(VideoInfo info) { handleInfo(info); }

    /**
     * When the found video has no file name, the page title is used instead; resultPanel must
     * already exist, so this relies on onActivityCreated having run.
     */
    public void handleInfo(VideoInfo info) {
        if (TextUtils.isEmpty(info.fileName) && webView != null) {
            info.setFileName(webView.getTitle());
        }
        resultPanel.bindItem(info);
    }
    /**
     * A null result only clears the panel if it also holds no videos, so an earlier hit on the
     * same page stays visible; any other case lets the panel decide whether to start playback.
     */
    public void handleVideoList(DownloadItem downloadItem) {
        resultPanel.setProgressVisible(false);
        if (downloadItem == null && (resultPanel.item == null || resultPanel.item.videos.isEmpty())) {
            resultPanel.release();
        } else {
            resultPanel.maybeAutoStart();
        }
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        webView = v.findViewById(R.id.webview);
        // The fallback layout from onCreateView can leave this null; every later method checks
        // webView before use.
        if (webView == null) {
            return;
        }
        progressBar = v.findViewById(R.id.page_progress);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new BrowserChromeClient(this));
        // The HTTP cache is wiped on every view creation, so each session fetches pages fresh.
        webView.clearCache(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        @SuppressLint("SetJavaScriptEnabled")
        final WebSettings settings = webView.getSettings();
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        // Use WideViewport and Zoom out if there is no viewport defined
        settings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setUserAgentString(AppUtils.getUserAgent());

        // The starting URL comes from the fragment arguments under "load_url"; loadUrl ignores an
        // empty value.
        loadUrl(AppUtils.getStringArg("load_url", getArguments()));

        final SwipeRefreshLayout refreshLayout = v.findViewById(R.id.web_reload);
        refreshLayout.setNestedScrollingEnabled(true);
        // Pull-to-refresh drops the current result and the cached headers and video info for the
        // page URL, so the resources are inspected again instead of being served from the caches.
        refreshLayout.setOnRefreshListener(() -> {
            resultPanel.release();
            webView.reload();
            final String url = webView.getUrl();
            ResourceCache.headerCache.remove(url);
            ResourceCache.videoInfoCache.remove(url);
            refreshLayout.setRefreshing(false);
        });
    }

    /**
     * Nothing is loaded without a WebView, for an empty URL, or for the URL already shown, which
     * prevents a reload loop when shouldOverrideUrlLoading routes a navigation back here.
     */
    public void loadUrl(String url) {
        if (webView == null ||
                TextUtils.isEmpty(url)
                || url.equals(webView.getUrl())) {
            return;
        }

        String urlHost = RegexCache.findGroup("^(?:(?:[^:\\\\/?#]+):)?(?://([^\\\\/?#]*))", url, 1);
        host = urlHost;

        // For the app store host the whole URL is used in the host checks below and in the logged
        // event instead of the bare host.
        if ("play.google.com".equals(urlHost)) {
            urlHost = url;
        }
        // Hosts starting with either listed prefix get a fixed mobile user agent; all others get
        // the app default again, so the special agent never carries over to the next site.
        if ((!TextUtils.isEmpty(urlHost) && urlHost.startsWith("m.ok.ru")) || urlHost.startsWith("ok.ru")) {
            webView.getSettings().setUserAgentString(
                    "Mozilla/5.0 (Linux; U; Android 4.0; en-us; Nexus 4 Build/JOP24G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        } else {
            webView.getSettings().setUserAgentString(AppUtils.getUserAgent());
            // For this host the first occurrence of the host text in the URL is replaced with its
            // "m." form before loading.
            if (urlHost.startsWith("vk.com")) {
                url = url.replaceFirst( "vk.com", "m.vk.com");
            }
        }
        webView.loadUrl(url);
        Analytics.logEvent("webview_show", urlHost);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If inflating the WebView layout throws, the error is logged and a layout without the
        // browser is shown instead of failing the fragment.
        View v = null;
        try {
            v = inflater.inflate(R.layout.web_view, container, false);
        } catch (Exception e) {
            ErrorLogger.log(e);
            v = inflater.inflate(R.layout.no_webview, container, false);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null && webView != null) {
            // The panel is created only once for the fragment's life; when the view is recreated
            // later, the existing panel is only reattached.
            if (resultPanel == null) {
                resultPanel = new MiniPlayerController(getActivity(),
                        (ViewStub) getView().findViewById(R.id.video_result_stub),
                        () -> {
                    if (getActivity() != null && getView() != null && callbacks != null) {
                        callbacks.openEditor(resultPanel.item, true);
                    }
                }, webView, videoListListener);
            } else {
                resultPanel.attachPlayer();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        // The panel is released before the views are torn down; the WebView itself is only
        // destroyed in onDestroy.
        if (resultPanel != null) {
            resultPanel.release();
        }
        super.onDestroyView();
    }

    public String getUrl() {
        // An empty string rather than null is returned when there is no WebView.
        return webView != null ? webView.getUrl() : "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webView.destroy();
        }
    }

    public final void addFavorite() {
        Analytics.instance.tracker.logEvent("favorite_add", null);
        // Assumes webView is set, so callers must not invoke this after the renderer was lost.
        final String url = webView.getUrl();
        final FavoritePage fav = new FavoritePage();
        fav.url = url;
        fav.title = webView.getTitle() != null ? webView.getTitle() : "";
        // The favourite is stored by URL before the snapshot is taken; finishAddFavorite checks this
        // map.
        SitesFragment.CACHE.put(url, fav);
        final Bitmap favIcon = webView.getFavicon();
        Bitmap webSnap = null;

        final boolean isOreoAndUp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        // Below Android O a snapshot is taken from the drawing cache
        if (!isOreoAndUp) {
            webView.setDrawingCacheEnabled(true);
            final Bitmap picture = webView.getDrawingCache();
            if (picture != null) {
                // Snapshot is scaled to half size
                float scaleFactor = 0.5f;
                Matrix matrix = new Matrix();
                matrix.setScale(scaleFactor, scaleFactor);

                int width, height;
                width = picture.getWidth();
                height = picture.getHeight();

                // Scaled bitmap of the top half of the WebView
                webSnap = Bitmap.createBitmap(picture, 0, 0, width, height / 2, matrix, false);
            } else {
                // Without a drawing cache a blank white bitmap of the same proportions is used:
                // 1080 by 1920 gives 540 by 480.
                int width = webView.getWidth(), height = webView.getHeight();

                if (width > 0 && height > 0) {
                    Bitmap src = Bitmap.createBitmap(width / 2, height / 4, Bitmap.Config.ARGB_8888);

                    src.eraseColor(Color.WHITE);

                    webSnap = src;
                }
            }
            // The drawing cache is turned off again right after use so the WebView does not keep
            // it.
            webView.setDrawingCacheEnabled(false);
        }


        // The favicon, page record and snapshot are processed on the IO executor; the continuation
        // then calls finishAddFavorite for this URL.
        Task.call(new ScreenshotTask(this, favIcon, fav, isOreoAndUp, webSnap), TaskRegistry.ioExecutor, null)
                .continueWith(new FavoriteSavedCallback(url));
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                                       Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void onLoadResource(WebView view, final String resourceUrl) {
            // Empty resource URLs and resources arriving before the page has a URL are ignored.
            if (!TextUtils.isEmpty(resourceUrl)) {
                final String url = view.getUrl();
                if (url == null) {
                    return;
                }
                // A change of page URL clears pending requests and drops a result that belongs to
                // another page.
                if (currentUrl != null && !currentUrl.equals(url)) {
                    ResourceCache.requestManager.clear();
                    resetResultIfChanged(url);
                }
                currentUrl = url;
                // Inspect the loaded resource after a short delay
                if (!ResourceCache.isSiteImage(host, resourceUrl)) {
                    view.postDelayed(() -> ResourceCache.loadVideoInfo(url, resourceUrl, true, infoListener, pageListener, null), 300L);
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                          final WebResourceRequest request) {
            // Request headers are cached by URL so later inspection of the same URL can reuse
            // them; returning null lets the WebView load the request normally.
            final String url = request.getUrl().toString();

            if (BlockedHosts.isBlockedHost(url)) {
                return AppUtils.emptyResponse();
            } else {
                ResourceCache.cacheHeaders(url, request.getRequestHeaders());
            }

            return null;
        }

        /**
         * This older overload only blocks hosts and records no headers.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                          final String url) {
            if (BlockedHosts.isBlockedHost(url)) {
                return AppUtils.emptyResponse();
            }
            return null;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view,
                                                final String url) {
            // Returning true cancels the navigation, so blocked hosts and blank pages never load.
            if (BlockedHosts.isBlockedHost(url) || BlockedHosts.isBlankPage(url)) {
                return true;
            }
            boolean handled = false;
            // With no live activity nothing can be started, so the URL is treated as handled and
            // not loaded.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (url.startsWith("mailto:")) {
                    // The mailto parts are copied into a send intent, and the page is reloaded
                    // afterwards whether or not an email app started.
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                    i.setType("message/rfc822");
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No email app: nothing to hand the link to.
                    }
                    view.reload();
                    handled = true;
                } else if (url.startsWith("intent://") || url.startsWith("market://") || url.startsWith("tel:")) {
                    Intent intent = null;

                    try {
                        // A URL that cannot be parsed still counts as handled, so the WebView
                        // never tries to load it.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) { handled = true; }

                    if (intent != null) {
                        handled = true;
                        // Allow only explicit browsable intents
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No application can handle this request.
                        }
                    }
                } else if (url.startsWith("file://")) {
                    // The file is opened only if it exists; a missing file stays unhandled and
                    // goes on to loadUrl.
                    File file = new File(url.replace("file://", ""));
                    if (file.exists()) {
                        String extension = FileUtils.getExtension(file.toString());
                        MimeTypeMap webMime = MimeTypeMap.getSingleton();
                        String mime = webMime.getMimeTypeFromExtension(extension);
                        handled = true;
                        try {
                            final File canonicalFile = file.getCanonicalFile();
                            // Only files whose canonical path lies outside the app's data
                            // directory are handed to a viewer through the FileProvider; files
                            // inside it are consumed without opening anything.
                            if (!isInsideDir(canonicalFile, new File(getActivity().getApplicationInfo().dataDir))) {
                                Intent picIntent = new Intent();
                                picIntent.setAction(Intent.ACTION_VIEW);
                                picIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri imgUri = FileProvider.getUriForFile(getActivity(), SelfApplication.instance.getPackageName() + ".provider", canonicalFile);
                                picIntent.setDataAndType(imgUri, mime);
                                startActivity(picIntent);
                            }

                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                    try {
                        int endUrl = url.indexOf("://");
                        if (endUrl > 0) {
                            String url_packname = url.substring(0, endUrl);
                            if (AppUtils.isPackageInstalled(getActivity(), url_packname)) {
                                Intent picIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(picIntent);
                            }
                            handled = true;
                        }
                    } catch (Exception ignored) {
                    }
                } else if (!TextUtils.isEmpty(url) && Pattern.compile("^http(s?)://(www.)?play\\.google\\.com/store/apps/details\\?id=.+").matcher(url).matches()) {
                    Analytics.logEvent("weird_gplay", url);
                    AppUtils.openUrl(getActivity(), url);
                    handled = true;
                }
            } else {
                handled = true;
            }
            // Unhandled URLs go through loadUrl so its user agent choice and host rewrite apply.
            if (!handled) {
                loadUrl(url);
                return false;
            }
            return true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onPageStarted(final WebView view, final String url,
                                  final Bitmap favicon) {
            // The flag is recomputed at the start of every page, so it is true only while a page
            // on the matched host is loading.
            ResourceCache.initialized = Pattern.compile("^https://(www\\.)?instagram.com").matcher(url).find();
            if (callbacks != null) {
                callbacks.showPageUrl(view.getUrl());
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            if (callbacks != null) {
                callbacks.showPageUrl(view.getUrl());
            }
            // Plain http pages are logged once they finish loading.
            if (!TextUtils.isEmpty(url) && url.startsWith("http://")) {
                Analytics.logEvent("not_secure", url);
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request,
                                    final WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            IllegalStateException e;
            if (detail != null && detail.didCrash()) {
                e = new IllegalStateException("webview crash");
            } else {
                e = new IllegalStateException("webview fail undefined");
            }
            ErrorLogger.log(e);
            // Clearing the field makes every other method treat the fragment as having no WebView
            // from here on.
            webView = null;
            if (callbacks != null) {
                // The host is asked to reload the last page URL seen in onLoadResource, which is
                // null if no resource loaded yet.
                callbacks.reloadWebPage(currentUrl);
            }
            // The dead view is destroyed here: onDestroy no longer finds it in the field.
            view.destroy();
            // true keeps the app from crashing
            return true;
        }
    }

    private static boolean isInsideDir(File file, File dir) throws IOException {
        final String dirPath = dir.getCanonicalPath();
        final String path = file.getCanonicalPath();
        // The separator check keeps a sibling such as "/data/app2/x" from matching the directory
        // "/data/app".
        return path.equals(dirPath) || path.startsWith(dirPath + File.separator);
    }

    private void resetResultIfChanged(String pageUrl) {
        // Nothing is released when the panel holds no item or the item's source URL equals the new
        // page URL.
        VideoInfo info = resultPanel.getItem();
        if (info != null && !pageUrl.equals(info.sourceUrl)) {
            resultPanel.release();
        }
    }

    public static Object finishAddFavorite(final String url, final Task<?> task) {
        // The add broadcast is sent only while the URL is still in the favourites map, even if the
        // background task failed; a failure is logged separately.
        if (SitesFragment.CACHE.containsKey(url)) {
            final Intent intent = new Intent("favorite_action_add");
            intent.putExtra("fav_host_url", url);
            LocalBroadcastManager.getInstance(SelfApplication.instance).sendBroadcast(intent);
        }
        if (task.getError() != null) {
            ErrorLogger.log(task.getError());
        }
        // The continuation result is not used, so null is returned.
        return null;
    }

    // Static accessors used by the callbacks in this package.
    public static WebView getWebView(WebViewFragment f) { return f.webView; }
    public static String getCurrentUrl(WebViewFragment f) { return f.currentUrl; }
    public static AnimatedProgressBar getProgressBar(WebViewFragment f) { return f.progressBar; }
    public static MiniPlayerController getResultPanel(WebViewFragment f) { return f.resultPanel; }
}
