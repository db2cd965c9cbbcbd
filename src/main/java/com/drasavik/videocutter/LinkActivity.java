/*
 * Main screen that hosts a link/search box above one shared container in which a home site list, a
 * web page, a video editor and a download list are swapped in and out with fragment transactions,
 * most committed allowing state loss. Text from the box, share intents, the clipboard and
 * suggestion taps all reach processInput, which either resolves the link to video info and opens
 * the editor or falls back to loadPage to show a web page or a search. Flags such as starred,
 * searchFocused, showingDownloads and hasDownloads record what is showing and what the close/star
 * button means. Receivers and listeners in app.media reach this state through the static
 * accessors. onCreate and onResume register receivers that onDestroy and onPause unregister, and
 * onDestroy also saves DownloadTracker's pending ids.
 */
package com.drasavik.videocutter;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.core.util.PatternsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.video.common.DService;

import app.migration.ExportClickListener;
import app.migration.CancelClickListener;
import app.migration.MigrationHelper;
import app.onboarding.OnboardingFragment;
import app.download.VideoInfo;
import app.download.SuggestionAdapter;
import app.download.AppServices;
import app.download.Suggestion;
import app.download.SuggestionFetcher;
import app.download.TaskRegistry;
import app.download.DownloadTracker;
import app.download.AppUtils;
import app.download.DownloadItem;
import app.download.TimeFormatter;
import app.download.VideoFetcher;
import app.download.MediaUtils;
import app.download.ResourceCache;
import app.download.FileUtils;
import app.download.AppRatingState;
import app.media.SitesFragment;
import app.media.Analytics;
import app.media.TouchDispatcher;
import app.media.DownloadProgressReceiver;
import app.media.WifiStateReceiver;
import app.media.SearchQueryListener;
import app.media.SearchIntentReceiver;
import app.media.LinkClickListener;
import app.media.LinkFetchFragment;
import app.media.AppPrefs;
import app.media.DownloadCallbacks;
import app.media.WebViewFragment;
import app.media.DownloadListFragment;
import app.media.ScrollToStartObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import bolts.Capture;
import bolts.Task;

public class LinkActivity extends AppCompatActivity
        implements
        DownloadCallbacks,
        View.OnClickListener,
        SuggestionAdapter.ViewDataBinder {

    static {
        // Runs once when the class loads, before any instance inflates its layout, so vector
        // drawables referenced from resources can be loaded through the compat library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Static, so the search-box blink in openSite plays at most once per process, even when the
     * activity is recreated.
     */
    static boolean animationPlayed;
    /**
     * Static set of URLs already taken from the clipboard in onResume. A URL in it does not
     * trigger the automatic focus again while the process lives, and this class only adds to it.
     */
    static HashSet<String> parsedUrls = new HashSet<>();

    /**
     * Every delayed callback posted here is dropped by removeCallbacksAndMessages in onDestroy.
     * That includes the Wi-Fi banner hide, the editorOpening reset and the delayed
     * showDownloadList.
     */
    Handler handler = new Handler();
    /**
     * The download-state receiver is registered locally only between onResume and onPause. The
     * Wi-Fi receiver is registered with the system from onCreate until onDestroy.
     */
    BroadcastReceiver
            downloadStateReceiver = new DownloadProgressReceiver(this),
            wifiReceiver = new WifiStateReceiver(this);
    FragmentManager fragmentManager;
    /**
     * setSearchTextSilently detaches this listener while it changes the text, so filling the box
     * from code does not count as user typing.
     */
    SearchView.OnQueryTextListener queryListener = new SearchQueryListener(this);

    ImageView readyIcon;
    View wifiDisabledView;

    ColorStateList selectedColors;
    AnimatedVectorDrawableCompat downloadIcon;
    CircleProgressBar downloadProgress;
    View progressView, globIcon;
    SearchView linkEdit;
    RecyclerView searchResults;
    public SuggestionAdapter searchAdapter;
    View resultsBackground;
    AutoCompleteTextView searchText;
    public SuggestionFetcher searchHelper;
    /**
     * starred is true while closeButton shows the star for the current web page instead of the
     * clear icon. resumed is true between onResume and onPause, and the delayed clipboard focus
     * checks it. downloadFinished is written only through setDownloadFinished.
     */
    public boolean
            starred,
            resumed,
            downloadFinished;
    /**
     * destroyed lets async callbacks bail out after onDestroy. searchFocused mirrors linkEdit's
     * focus. editorOpening debounces openEditor for 500 ms. hasDownloads decides whether readyIcon
     * shows, and it blocks both the intro and the blink.
     */
    boolean
            destroyed,
            searchFocused,
            showingDownloads,
            editorOpening,
            hasDownloads;
    /**
     * A single Runnable instance, handed out by getShowHomeRunnable. It refreshes the home list
     * only when Analytics.instance.homeContent is null.
     */
    Runnable showHomeRunnable = this::refreshHome;

    SitesFragment homeFragment;
    OnboardingFragment introFragment;
    DownloadListFragment downloadFragment;
    public WebViewFragment webFragment;
    LinkFetchFragment editFragment;
    ImageView closeButton;
    /**
     * Registered with LocalBroadcastManager for the "odno_native_search" action in onCreate and
     * unregistered in onDestroy.
     */
    BroadcastReceiver nativeSearchReceiver = new SearchIntentReceiver(this);

    // Accessors for the receivers and listeners in app.media, which read the state above.
    public static ImageView getReadyIcon(LinkActivity activity) { return activity.readyIcon; }
    public static AnimatedVectorDrawableCompat getDownloadIcon(LinkActivity activity) { return activity.downloadIcon; }
    public static DownloadListFragment getDownloadFragment(LinkActivity activity) { return activity.downloadFragment; }
    public static CircleProgressBar getDownloadProgress(LinkActivity activity) { return activity.downloadProgress; }
    public static ColorStateList getSelectedColors(LinkActivity activity) { return activity.selectedColors; }
    public static void setDownloadFinished(LinkActivity activity, boolean finished) { activity.downloadFinished = finished; }
    public static View getWifiDisabledView(LinkActivity activity) { return activity.wifiDisabledView; }
    public static Handler getHandler(LinkActivity activity) { return activity.handler; }
    public static void showWifiBanner(LinkActivity activity) { activity.displayWifiBanner(); }
    public static Runnable getShowHomeRunnable(LinkActivity activity) { return activity.showHomeRunnable; }
    /**
     * Goes through loadPage, so it does nothing once the activity is finishing or destroyed.
     */
    public static void loadUrl(LinkActivity activity, String url, boolean skipVideoCheck) { activity.loadPage(url, skipVideoCheck); }
    /**
     * True only while webFragment exists and is attached, not merely when the field is set.
     */
    public static boolean isWebShown(LinkActivity activity) { return activity.hasWebFragment(); }
    public static boolean isSearchFocused(LinkActivity activity) { return activity.searchFocused; }
    public static ImageView getCloseButton(LinkActivity activity) { return activity.closeButton; }
    public static AutoCompleteTextView getSearchText(LinkActivity activity) { return activity.searchText; }
    public static RecyclerView getSearchResults(LinkActivity activity) { return activity.searchResults; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // TouchDispatcher sees every touch first. When it returns true, the activity's normal
        // dispatch is skipped for that event.
        return TouchDispatcher.dispatchTouch(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        if (introFragment != null && introFragment.isAdded()) {
            // Back while the intro is showing counts as a skip: onIntroClosed(true) logs "intro_skip"
            // and removes the intro.
            onIntroClosed(true);
            return;
        }
        // Back-stack entries are only "d_list" (download list) and "video_edit" (editor). Either
        // one is popped by the default handling before any web navigation is considered.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        // Let the web page navigate back before closing it
        if (hasWebFragment()) {
            WebView webView = webFragment.webView;
            if (webView != null && webView.canGoBack()) {
                // If the WebView throws, the exception is only reported, and the press is still
                // consumed without closing the page.
                try {
                    webFragment.webView.goBack();
                } catch (NullPointerException e) {
                    Crashlytics.logException(e);
                }
                return;
            }
        }
        // needCommit records whether this press closed a fragment. If nothing was removed, the
        // press falls through to the default handling, which leaves the activity when the back
        // stack is empty.
        boolean needCommit = false;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Closing the web page also turns the star back into a clear icon and empties the box.
        if (hasWebFragment()) {
            transaction.remove(webFragment);
            starred = false;
            closeButton.setImageResource(R.drawable.ic_close_black_24dp);
            searchText.setText("");
            needCommit = true;
        }
        if (editFragment != null && editFragment.isAdded()) {
            transaction.remove(editFragment);
            needCommit = true;
        }
        if (needCommit) {
            // If the transaction ends up empty despite the flags, the press is passed to the
            // default handling instead of being swallowed.
            if (!transaction.isEmpty())
                transaction.commitAllowingStateLoss();
            else needCommit = false;
        }
        if (!needCommit) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Text that is not an http(s) URL becomes a search URL. For example "cat videos" is
        // encoded by Uri.encode to "cat%20videos" and appended after "q=". The globe hides once a
        // page is requested.
        if (v == globIcon) {
            String query = linkEdit.getQuery().toString();
            if (!URLUtil.isNetworkUrl(query)) {
                query = "https://www.google.com/search?client=lightning&ie=UTF-8&oe=UTF-8&q" + '=' + Uri.encode(query);
            }
            loadPage(query, false);
            globIcon.setVisibility(View.GONE);
        } else if (v == readyIcon) {
            if (!showingDownloads) {
                // The event records whether readyIcon was selected, meaning new items were
                // flagged, at the moment of the tap.
                Analytics.logEvent("show_downloaded", readyIcon.isSelected() ? "active" : "inactive");
                showDownloadList();
            } else hideDownloadList();
        } else if (v == wifiDisabledView) {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            // With Wi-Fi off, the code tries to switch it on directly. Otherwise it opens the
            // Wi-Fi settings screen, and a missing settings activity or a SecurityException is
            // silently ignored.
            if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            } else try {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException ignore) {
            }
        } else if (v.getId() == R.id.settings) {
            startActivity(new Intent(this, SettingsViewActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        checkPortrait();
        setContentView(R.layout.frame_layout);
        fragmentManager = getSupportFragmentManager();
        // On recreation the FragmentManager has already restored fragments, so they are re-bound
        // by tag. The home fragment is dropped when Analytics.instance.videos is null, so that a
        // fresh one is added further down.
        if (savedInstanceState != null) {
            //noinspection ConstantConditions
            homeFragment = (SitesFragment) fragmentManager.findFragmentByTag(SitesFragment.class.getName());
            if (homeFragment != null) if (Analytics.instance.videos == null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(homeFragment);
                transaction.commitAllowingStateLoss();
                homeFragment = null;
            }
            downloadFragment = (DownloadListFragment) fragmentManager.findFragmentByTag(DownloadListFragment.TAG);
            webFragment = (WebViewFragment) fragmentManager.findFragmentByTag(WebViewFragment.CLASS_NAME);
        }
        AppRatingState.trackLaunch(this);

        selectedColors = AppCompatResources.getColorStateList(this, R.color.selected_state);
        downloadIcon = AnimatedVectorDrawableCompat.create(this, R.drawable.avd_download);

        progressView = findViewById(R.id.progress);
        globIcon = findViewById(R.id.glob_icon);
        readyIcon = findViewById(R.id.ready_icon);
        wifiDisabledView = findViewById(R.id.wifi_disabled);
        globIcon.setOnClickListener(this);
        readyIcon.setOnClickListener(this);
        wifiDisabledView.setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);

        // The id is spelled as it is in the layout.
        downloadProgress = findViewById(R.id.donwload_progress);

        // Local alias captured by the lambdas below, which read and write the activity's fields
        // through it.
        LinkActivity activity = this;
        ((EggView) findViewById(R.id.egg))
                .setDeveloperListener(() -> {
                    // Developer listener on the egg view: a confirmation dialog whose positive
                    // button opens SettingsActivity and whose negative button only dismisses.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.dd_ops);
                    builder.setPositiveButton(R.string.yes_dd, (dialog, which) -> {
                        activity.startActivity(new Intent(activity, SettingsActivity.class));
                    }).setNegativeButton(R.string.no_dd, null);
                    builder.show();
                });
        linkEdit = findViewById(R.id.link_edit);
        searchText = findViewById(R.id.search_src_text);

        linkEdit.setQueryRefinementEnabled(true);
        linkEdit.setSubmitButtonEnabled(true);
        closeButton = findViewById(R.id.my_search_close_btn);

        closeButton.setOnClickListener(new LinkClickListener(this));
        // Gaining focus shows the clear button only if the box has text, and turns a star back
        // into a clear icon. It also schedules the clipboard suggestion and hides the ready icon
        // and any open download list.
        linkEdit.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            activity.searchFocused = hasFocus;
            if (hasFocus) {
                activity.closeButton.setVisibility(TextUtils.isEmpty(activity.searchText.getText()) ? View.GONE : View.VISIBLE);

                if (activity.starred) {
                    activity.starred = false;
                    activity.closeButton.setImageResource(R.drawable.ic_close_black_24dp);
                }
                // showClipboardSuggestion checks searchFocused again, so if focus is lost within
                // these 200 ms nothing is shown.
                activity.linkEdit.postDelayed(() -> activity.showClipboardSuggestion(), 200);
                activity.readyIcon.setVisibility(View.GONE);
                if (activity.showingDownloads) {
                    activity.hideDownloadList();
                }
            } else {
                // When focus leaves while a network page is showing, the button becomes a star.
                // Its selected state tells whether the URL is in SitesFragment.CACHE.
                if (activity.hasWebFragment()) {
                    if (!activity.starred) {
                        String pageUrl = activity.webFragment.getUrl();
                        if (!TextUtils.isEmpty(pageUrl) && URLUtil.isNetworkUrl(pageUrl)) {
                            activity.starred = true;
                            activity.closeButton.setImageResource(R.drawable.ic_star_black_24dp);
                            activity.closeButton.setVisibility(View.VISIBLE);
                            activity.updateStarState(activity.webFragment.getUrl());
                        }
                    }
                } else if (!TextUtils.isEmpty(activity.searchText.getText())) {
                    // With no web page, the button stays a clear icon while text remains and is
                    // hidden when the box is empty.
                    activity.closeButton.setImageResource(R.drawable.ic_close_black_24dp);
                } else activity.closeButton.setVisibility(View.GONE);

                // Losing focus always hides the suggestion list, and the ready icon comes back
                // only if downloads exist.
                activity.hideSearchResults();
                if (activity.hasDownloads) {
                    activity.readyIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        // Must run after linkEdit and searchText are looked up, since it attaches queryListener to
        // linkEdit and the adapter uses them.
        setupSearchViews();
        // Read once here from the task database. The importLegacyDownloads callback reads it again
        // after an import.
        hasDownloads = AppServices.taskDatabase.hasEntries();
        if (hasDownloads) readyIcon.setVisibility(View.VISIBLE);

        // Plain system registration for the "wifi_state" action. It is paired with
        // unregisterReceiver in onDestroy.
        registerReceiver(wifiReceiver, new IntentFilter("wifi_state"));
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(nativeSearchReceiver, new IntentFilter("odno_native_search"));

        // The intro is never shown once downloads exist. While it is up, importLegacyDownloads is
        // deferred to onIntroClosed.
        if (!hasDownloads && AppPrefs.shouldShowIntro()) {
            // Added over android.R.id.content so it covers the whole layout. It has no back-stack
            // entry, which is why onBackPressed checks for it explicitly.
            introFragment = new OnboardingFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(android.R.id.content, introFragment, null);
            transaction.commitAllowingStateLoss();
        }
        // Handles the intent that launched the activity. Later intents arrive through onNewIntent.
        handleIntent(getIntent());
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The continuation runs after the async fetch completes and does nothing if the activity
        // was destroyed meanwhile. A non-empty "migrate_url" shows the migration dialog, and
        // "migrate_force" makes it non-cancelable and is passed to both button listeners.
        config.fetchAndActivate()
                .continueWith(task -> {
                    if (activity.destroyed) return null;
                    DownloadTracker.init(activity);
                    String migrateUrl = FirebaseRemoteConfig.getInstance().getString("migrate_url");
                    if (!TextUtils.isEmpty(migrateUrl)) {
                        boolean forced = FirebaseRemoteConfig.getInstance().getBoolean("migrate_force");
                        androidx.appcompat.app.AlertDialog.Builder builder =
                                new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.RateDialogStyle);
                        builder.setTitle(R.string.gen_migration);
                        builder.setMessage(R.string.migration_desc);
                        builder.setNegativeButton(
                                R.string.action_cancel,
                                new CancelClickListener(forced, activity));
                        builder.setPositiveButton(R.string.action_move, new ExportClickListener(activity, migrateUrl, forced));
                        builder.setCancelable(!forced);
                        builder.create().show();
                    }
                    return null;
                });
        // Adds a home fragment when none was restored, or when the restored one was removed above
        // or is not attached.
        if (homeFragment == null || !homeFragment.isAdded()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            homeFragment = new SitesFragment();
            transaction.add(R.id.home_screen, homeFragment, SitesFragment.class.getName());
            transaction.commitAllowingStateLoss();
        }
        // When the intro is showing, the import waits for onIntroClosed instead.
        if (introFragment == null) importLegacyDownloads();

        // fetchAndActivate may not have completed at this point, so this reads whatever values are
        // already active, which may be defaults.
        if (FirebaseRemoteConfig.getInstance().getBoolean("new_service")) {
            DService.startDownloadService(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Tears down the DownloadTracker singleton. Polling stops and its thread quits, and the
        // completion receiver is unregistered, with an IllegalArgumentException only reported.
        // Pending ids are saved, and the instance is cleared.
        DownloadTracker downloadTracker = DownloadTracker.instance;
        if (downloadTracker != null) {
            if (downloadTracker.thread != null) {
                downloadTracker.stopPolling();
                downloadTracker.thread.quit();
            }
            try {
                unregisterReceiver(downloadTracker.completeReceiver);
            } catch (IllegalArgumentException e) {
                Crashlytics.logException(e);
            }
            if (!downloadTracker.downloadIdMap.isEmpty()) {
                // Each id/value pair becomes an int preference keyed by the id's string. For
                // example, id 42 with value 3 is stored as "42" → 3 in "dload_state".
                SharedPreferences.Editor downloadMeta = getSharedPreferences("dload_state", Context.MODE_PRIVATE).edit();
                for (Long id : downloadTracker.downloadIdMap.keySet()) {
                    //noinspection ConstantConditions
                    downloadMeta.putInt(String.valueOf(id), downloadTracker.downloadIdMap.get(id));
                }
                downloadMeta.apply();
            }
            DownloadTracker.instance = null;
        }
        try {
            // Removes the WebView service-worker folder under the app's data directory. Any
            // failure is ignored.
            FileUtils.deleteRecursively(new File(getApplicationInfo().dataDir, "/app_webview/Service Worker/"));
        } catch (Exception ignore) {
        }
        if (searchHelper.thread != null) {
            // quitSafely lets messages already due on the suggestion thread finish before it
            // stops.
            searchHelper.thread.quitSafely();
        }
        handler.removeCallbacksAndMessages(null);

        webFragment = null;
        editFragment = null;
        ResourceCache.requestManager.clear();

        // Both receivers registered in onCreate are released here. The local download-state
        // receiver was already released in onPause.
        unregisterReceiver(wifiReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(nativeSearchReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        // resumed is cleared before super.onPause, so the 400 ms clipboard callback posted from
        // onResume will not grab focus after this point.
        resumed = false;
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(downloadStateReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 963, only the first result is checked. A grant re-runs the legacy
        // import.
        if (requestCode == 963 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                importLegacyDownloads();
            }
        }
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        // Registered on every resume for "splity.intent.action" and removed on every pause, so
        // progress updates arrive only while the screen is in front.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(downloadStateReceiver, new IntentFilter("splity.intent.action"));
        // The Wi-Fi banner is shown on each resume without Wi-Fi and hides itself after 4 s.
        if (!SelfApplication.instance.isWifiConnected()) {
            displayWifiBanner();
        }
        // While the intro covers the screen, the clipboard is not examined.
        if (introFragment != null && introFragment.isAdded()) return;
        // Clipboard handling is skipped when the URL extracted from it is already in parsedUrls or
        // when findHostHandler recognises it.
        String clipboard = AppUtils.getClipboardText().toString();
        if (parsedUrls.contains(AppUtils.extractUrl(clipboard))) {
            return;
        }
        if (!TextUtils.isEmpty(clipboard)) {
            String url = AppUtils.extractUrl(clipboard);
            if (MediaUtils.findHostHandler(clipboard) != null) return;
            if (!TextUtils.isEmpty(url)) {
                parsedUrls.add(url);
                searchText.setShowSoftInputOnFocus(false);
                searchText.postDelayed(() -> {
                    if (resumed && TextUtils.isEmpty(searchText.getText())) {
                        linkEdit.requestFocus();
                        searchText.setShowSoftInputOnFocus(true);
                    }
                }, 400);
            }
        }
    }

    /**
     * Fades the suggestion list in over 200 ms. Only when the box is empty does it offer the
     * clipboard URL as row 0, skipping URLs that findHostHandler recognises.
     */
    private void showClipboardSuggestion() {
        if (!searchFocused) return;
        searchResults.setVisibility(View.VISIBLE);
        resultsBackground.setVisibility(View.VISIBLE);
        searchResults.setAlpha(0.0f);
        searchResults.animate()
                .alpha(1.0f)
                .setDuration(200)
                .start();
        if (linkEdit.getQuery().length() == 0) {
            String clipboard = AppUtils.getClipboardText().toString();
            clipboard = AppUtils.extractUrl(clipboard);
            if (TextUtils.isEmpty(clipboard)
                    || MediaUtils.findHostHandler(clipboard) != null) return;
            Suggestion suggestion = new Suggestion();
            suggestion.query = clipboard;
            suggestion.searchUrl = clipboard;
            suggestion.type = "clipboard";
            // hasSuggestion is true only when row 0 is already a clipboard row.
            boolean hasSuggestion = !searchAdapter.items.isEmpty()
                    && "clipboard".equals(searchAdapter.items.get(0).type);
            // A row is inserted only when no clipboard row leads the list. Otherwise row 0 is
            // updated in place, and only if its query differs, so repeated focusing never stacks
            // duplicate clipboard rows.
            if (searchAdapter.items.isEmpty() || !hasSuggestion) {
                searchAdapter.items.add(0, suggestion);
                searchAdapter.notifyItemInserted(0);
            } else if (!suggestion.type.equals(searchAdapter.items.get(0).type))
                return;
            else if (!suggestion.query.equals(searchAdapter.items.get(0).query)) {
                // Replace the stale clipboard entry in place
                Suggestion first = searchAdapter.items.get(0);
                first.searchUrl = suggestion.searchUrl;
                first.query = suggestion.query;
                searchAdapter.notifyItemChanged(0);
            }
        }
    }

    private void refreshHome() {
        if (Analytics.instance.homeContent == null) {
            homeFragment.refresh();
        }
    }

    /**
     * Each call posts its own 4 s hide. A hide posted by an earlier call can therefore remove the
     * banner sooner than 4 s after a later call.
     */
    private void displayWifiBanner() {
        wifiDisabledView.setVisibility(View.VISIBLE);

        handler.postDelayed(() -> wifiDisabledView.setVisibility(View.GONE), 4000);
    }

    /**
     * Returns true for the two handled actions even when nothing was processed. For example, a
     * share without any URL in its text still returns true.
     */
    boolean handleIntent(Intent intent) {
        if (intent != null) {
            if ("not_click".equals(intent.getAction())) {
                // The "not_click" action opens the download list unless it is already on top of
                // the back stack.
                showDownloadListIfNeeded();
                return true;
            }
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                String query = AppUtils.extractUrl(intent.getStringExtra(Intent.EXTRA_TEXT));
                if (!TextUtils.isEmpty(query)) {
                    processInput(query, false);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onEditQuery(String url) { insertQuery(url); }

    public void insertQuery(String url) {
        // submit=false only sets the text. queryListener is still attached here and sees the
        // change.
        linkEdit.setQuery(url, false);
    }

    /**
     * The listener is detached so this text change is not treated as typing. Passing false to
     * AutoCompleteTextView.setText also skips filtering, and selection 0 keeps the start of a long
     * URL in view.
     */
    private void setSearchTextSilently(String url) {
        linkEdit.setOnQueryTextListener(null);
        searchText.setText(url, false);
        searchText.setSelection(0);
        linkEdit.setOnQueryTextListener(queryListener);
    }

    /**
     * Selected means the URL is a key in SitesFragment.CACHE. Any other URL, including null,
     * leaves the star unselected.
     */
    private void updateStarState(String url) {
        if (SitesFragment.CACHE.containsKey(url)) {
            closeButton.setSelected(true);
        } else closeButton.setSelected(false);
    }

    /**
     * The callback re-reads the database and reveals readyIcon once an import produced entries.
     */
    private void importLegacyDownloads() {
        MigrationHelper.importLegacyData(this, "com.videolink.cutter",
                () -> {
                    hasDownloads = AppServices.taskDatabase.hasEntries();
                    if (hasDownloads) {
                        readyIcon.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Does nothing when "d_list" is already the top back-stack entry. An existing download
     * fragment is shown after 200 ms, and a new one is shown at once.
     */
    private void showDownloadListIfNeeded() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(count - 1);
            if (backStackEntry != null && "d_list".equals(backStackEntry.getName()))
                return;
        }
        if (downloadFragment != null) {
            handler.postDelayed(this::showDownloadList, 200);
        } else showDownloadList();
    }

    /**
     * The flag is cleared even if popping throws, so showingDownloads can become false while the
     * list stays on screen.
     */
    private void hideDownloadList() {
        showingDownloads = false;
        try {
            // POP_BACK_STACK_INCLUSIVE pops the "d_list" entry itself too.
            // After state is saved this throws, and the exception is only reported.
            fragmentManager.popBackStack("d_list", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            readyIcon.setSelected(false);
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Clearing focus runs the focus listener's loss branch, which updates the close button and the
     * ready icon.
     */
    private void hideSearchResults() {
        linkEdit.clearFocus();
        searchResults.setVisibility(View.GONE);
        resultsBackground.setVisibility(View.GONE);
    }

    private boolean hasWebFragment() {
        return webFragment != null && webFragment.isAdded();
    }

    private void checkPortrait() {
        // Orientation is locked from a boolean resource, so device configurations can choose
        // whether to lock.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void setupSearchViews() {
        searchResults = findViewById(R.id.search_results);
        resultsBackground = findViewById(R.id.results_background);
        resultsBackground.setOnClickListener(v -> hideSearchResults());
        searchAdapter = new SuggestionAdapter(this);
        searchResults.setAdapter(searchAdapter);
        searchResults.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        searchResults.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));
        linkEdit.setOnQueryTextListener(queryListener);
        // Each fetch result replaces the whole list and ends the loading state. This also discards
        // a clipboard row inserted earlier.
        searchHelper = new SuggestionFetcher((suggestions, query) -> {
            SuggestionAdapter adapter = searchAdapter;
            adapter.loading = false;
            adapter.items.clear();
            adapter.items.addAll(suggestions);
            adapter.notifyDataSetChanged();
        });
        searchAdapter.registerAdapterDataObserver(new ScrollToStartObserver(this));
    }

    @Override
    public void onIntroClosed(boolean skipped) {
        if (skipped) {
            Analytics.instance.firebaseAnalytics.logEvent("intro_skip", null);
        } else {
            Analytics.instance.firebaseAnalytics.logEvent("intro_watched", null);
        }

        if (introFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(introFragment);
            transaction.commitAllowingStateLoss();
            AppPrefs.setIntroShown();
        }
        searchText.requestFocus();
        AppUtils.showKeyboard(searchText);
        importLegacyDownloads();
    }

    /**
     * The fragment instance is reused across showings. Its "has_new_items" argument captures
     * readyIcon's selected state before setSelected(true) below overwrites it.
     */
    private void showDownloadList() {
        showingDownloads = true;
        if (downloadFragment == null) {
            downloadFragment = new DownloadListFragment();
        }

        if (!downloadFragment.isAdded()) {
            downloadFragment.setArguments(AppUtils.makeBooleanBundle("has_new_items", readyIcon.isSelected()));
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(R.id.container_id, downloadFragment, DownloadListFragment.TAG);
            // The "d_list" name lets hideDownloadList and showDownloadListIfNeeded find this entry
            // by name.
            transaction.addToBackStack("d_list");

            transaction.commitAllowingStateLoss();
        }
        readyIcon.setSelected(true);
    }

    /**
     * Requested pages always land in the web fragment. It is created with a "load_url" argument,
     * told to load directly once its view exists, or given new arguments if its view is not
     * created yet.
     */
    private void loadPage(String page, boolean skipVideoCheck) {
        if (this.isFinishing() || destroyed) {
            return;
        }
        progressView.setVisibility(View.GONE);

        // An attached editor is closed by popping "video_edit", which also re-shows the web
        // fragment hidden beneath it.
        if (editFragment != null && editFragment.isAdded()) {
            try {
                fragmentManager.popBackStack("video_edit", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
            }
        } else if (showingDownloads) {
            hideDownloadList();
        }
        if (!hasWebFragment()) {
            webFragment = new WebViewFragment();
            webFragment.setArguments(AppUtils.makeStringBundle("load_url", page));
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container_id, webFragment, WebViewFragment.CLASS_NAME);
            transaction.commitAllowingStateLoss();
            // Reached when the editor was open and the download list was also showing, because the
            // earlier branch hides downloads only when no editor is attached.
            if (showingDownloads) {
                hideDownloadList();
            }
        } else if (webFragment.getView() != null) webFragment.loadUrl(page);
        else webFragment.setArguments(AppUtils.makeStringBundle("load_url", page));
    }

    @Override
    public void onSuggestionSelected(Suggestion suggestion) { onSuggestionClick(suggestion); }

    /**
     * Same path as a submitted query, except the box text is replaced silently with the
     * suggestion's query first.
     */
    public void onSuggestionClick(Suggestion suggestion) {
        hideSearchResults();
        setSearchTextSilently(suggestion.query);
        processInput(suggestion.query, false);
    }

    /**
     * The entry for a query submitted in the search box.
     */
    public void processInput(String query) {
        hideSearchResults(); // as a tap on a suggestion row does
        processInput(query, false);
    }

    /**
     * Logs, then stops with a toast when offline. Text matching WEB_URL is resolved as a video
     * link, and anything else becomes a search page.
     */
    private void processInput(final String query, final boolean forcePlay) {
        Analytics.logEvent("input_parse", query);
        if (!SelfApplication.instance.isNetworkConnected()) {
            Analytics.instance.firebaseAnalytics.logEvent("no_net_parse_fail", null);
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        String url = query.trim();
        if (PatternsCompat.WEB_URL.matcher(url).matches()) {
            url = URLUtil.guessUrl(url);
            Capture<VideoInfo> suggestedNearest = new Capture<>(null);

            // URLs that match the regex or the fixed prefix are loaded with useVolley set to
            // false, and every other URL with it set to true.
            boolean useVolley = true;
            if (url.matches("^((http(s?):)//)?(www\\.)?facebook\\.com/.*")
                    || url.startsWith("https://photos.app.goo")) {
                useVolley = false;
            }
            String finalUrl = url;
            // Three callbacks. A result whose first video has a size opens the editor at once. A
            // sizeless result is parked in suggestedNearest, and a null or empty result or an
            // error shows the page instead.
            ResourceCache.loadVideoInfo(url, url, useVolley,
                    result -> {
                        if (isFinishing()) {
                            return;
                        }
                        if (result != null
                                && !result.videos.isEmpty()) {
                            // Results without a size are kept until loading completes
                            if (result.videos.get(0).size > 0) {
                                result.autoPlay = forcePlay;
                                openNativeEditor(result);
                            } else {
                                suggestedNearest.set(result);
                            }
                        } else {
                            loadPage(finalUrl, false);
                        }
                    },
                    validated -> {
                        // Opens the parked result once validation arrives, then clears the
                        // capture, so a parked result opens at most once.
                        final VideoInfo finalFallback = suggestedNearest.get();
                        if (finalFallback == null
                                || isFinishing()) {
                            return;
                        }
                        if (finalFallback.videos.isEmpty()) {
                            loadPage(finalUrl, false);
                        } else {
                            finalFallback.autoPlay = forcePlay;
                            openNativeEditor(finalFallback);
                        }
                        suggestedNearest.set(null);
                    },
                    error -> {
                        if (!isFinishing()) {
                            loadPage(finalUrl, false);
                        }
                    });
        } else {
            // For non-URL text a search page loads. The "show_similar" flag additionally searches
            // for up to 5 videos in the background.
            Analytics.logEvent("search_word", url);
            loadPage("https://www.google.com/search?client=lightning&ie=UTF-8&oe=UTF-8&q=" + Uri.encode(url), false);
            if (FirebaseRemoteConfig.getInstance().getBoolean("show_similar")) {
                final String searchWord = url;

                VideoFetcher.searchVideos(searchWord, 5, TaskRegistry.ioExecutor)
                        .continueWith(task -> {
                            // Results are used only if the web fragment still shows a google.com
                            // page when they arrive, since the user may have navigated away.
                            if (TimeFormatter.isNotEmpty(task.getResult())
                                    && hasWebFragment()
                                    && webFragment.getUrl().startsWith("https://www.google.com")) {
                                final List<DownloadItem> cards = task.getResult();

                                for (DownloadItem item : cards) {
                                    // Each card is probed on dbExecutor, and each non-null probe
                                    // result is passed to the web fragment on the UI thread as it
                                    // completes.
                                    VideoFetcher.probeSource(TaskRegistry.dbExecutor, item, false)
                                            .continueWith(probed -> {
                                                if (probed.getResult() != null && hasWebFragment())
                                                    webFragment.handleVideoList(probed.getResult());
                                                return null;
                                            }, Task.UI_THREAD_EXECUTOR);
                                }

                                ArrayList<DownloadItem> items = new ArrayList<>();
                                items.addAll(cards);

                                // String.replace is case-sensitive: "cats youtube" becomes "cats
                                // Videos", while "cats YouTube" stays unchanged.
                                String odnoTitle = searchWord.replace("youtube", "Videos");

                                VideoInfo related = new VideoInfo(items, "odno");
                                related.setFileName(odnoTitle);
                                VideoInfo.notifyObservers(related, null);
                                webFragment.showVideoInfo(related);
                            }
                            return null;
                        }, Task.UI_THREAD_EXECUTOR);
            }

        }
    }

    /**
     * Puts the source URL in the box unless the user is typing. If the editor is already attached,
     * it only receives the new info and no transaction is made.
     */
    private void openNativeEditor(VideoInfo info) {
        showPageUrl(info.sourceUrl);
        Analytics.logEvent("editor_open_native", info.sourceUrl);

        progressView.setVisibility(View.GONE);

        boolean hasEditFragment = editFragment != null;
        if (!hasEditFragment) {
            editFragment = new LinkFetchFragment();
        } else if (editFragment.isAdded()) {
            editFragment.setVideoInfo(info, true);
            editFragment.nativeParsed = true;
            return;
        }
        editFragment.nativeParsed = true;
        editFragment.setArguments(AppUtils.makeParcelableBundle("_video__parsed", info));

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Custom enter/exit/pop animations are set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            transaction.setCustomAnimations(
                    R.anim.from_bottom, R.anim.to_top,
                    R.anim.from_top, R.anim.to_bottom);
        // The web fragment is hidden rather than removed, so popping "video_edit" shows the same
        // page again.
        if (hasWebFragment()) transaction.hide(webFragment);

        transaction.add(R.id.container_id, editFragment);
        transaction.addToBackStack("video_edit");
        transaction.commitAllowingStateLoss();
        // The globe lets the user open the source page instead of the editor.
        globIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void openEditor(VideoInfo info, boolean allUrls) {
        boolean hasEditFragment = editFragment != null;
        if (!hasEditFragment) {
            editFragment = new LinkFetchFragment();
        }
        if (editFragment.isAdded()) return;

        if (editorOpening) return;
        editorOpening = true;

        handler.postDelayed(() -> editorOpening = false, 500);

        Analytics.logEvent("editor_open_web", info.sourceUrl);

        editFragment.setArguments(AppUtils.makeParcelableBundle("_video__parsed", info));
        // nativeParsed is set only when allUrls is false.
        if (!allUrls) editFragment.nativeParsed = true;
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            transaction.setCustomAnimations(
                    R.anim.from_bottom, R.anim.to_top,
                    R.anim.from_top, R.anim.to_bottom);
        if (webFragment != null) transaction.hide(webFragment);

        transaction.add(R.id.container_id, editFragment);
        transaction.addToBackStack("video_edit");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void showUrl(String url) {
        loadPage(url, false);
    }

    @Override
    public void showPageUrl(String url) {
        if (!searchFocused) {
            setSearchTextSilently(url);
            boolean onWebPage = hasWebFragment();
            boolean isValidUrl = !TextUtils.isEmpty(url) && URLUtil.isNetworkUrl(url);
            if (onWebPage && isValidUrl) {
                if (!starred) {
                    starred = true;
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setImageResource(R.drawable.ic_star_black_24dp);
                }
                updateStarState(url);
            }
        }
    }

    @Override
    public void openSite(String url, String title) {
        linkEdit.clearFocus();
        showPageUrl(url);
        // A title equal to "ted" gets "/up-next" appended unless the URL already ends with it.
        if ("ted".equals(title) && !url.endsWith("up-next")) {
            url += "/up-next";
        }
        // With the "insta_ad" flag on and that title, a store listing opens instead and no page
        // loads.
        if (FirebaseRemoteConfig.getInstance().getBoolean("insta_ad") && "instagram".equals(title)) {
            AppUtils.openAdInPlayStore(this, "com.photovideo.igdownloader", "utm_source%3Dvideos%26utm_medium%3Dslash%26utm_campaign%3Dslash");
            return;
        }
        loadPage(url, false);

        // The blink runs once per process and never once downloads exist. Alpha goes 1 → 0.2 → 1 over
        // 1000 ms, starts after 1 s, and repeats 3 more times, about 4 s in all.
        if (!animationPlayed && !hasDownloads) {
            animationPlayed = true;
            ValueAnimator blinkAnimation = ValueAnimator.ofFloat(1.0f, 0.2f, 1.0f);
            blinkAnimation.addUpdateListener(animation -> {
                float alpha = (float) animation.getAnimatedValue();
                searchText.setAlpha(alpha);
            });
            blinkAnimation.setRepeatCount(3);
            blinkAnimation.setStartDelay(1000);
            blinkAnimation.setRepeatMode(ValueAnimator.REVERSE);
            blinkAnimation.setDuration(1000).start();
        }
    }

    @Override
    public void reloadWebPage(String url) {
        if (webFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(webFragment);
            transaction.commitAllowingStateLoss();

            fragmentManager.executePendingTransactions();

            webFragment = new WebViewFragment();
            webFragment.setArguments(AppUtils.makeStringBundle("load_url", url));

            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container_id, webFragment, WebViewFragment.CLASS_NAME);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void setGlobeIconVisible(boolean visible) {
        globIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFragmentRemoved(Fragment fragment) {
        if (downloadFragment == fragment) {
            showingDownloads = false;
            readyIcon.setSelected(false);
            if (downloadFragment.shouldShowRateDialog()) {
                String text = getResources().getString(R.string.successful_download_msg);
                String rateMore = getResources().getString(R.string.please_rate_text);
                AppRatingState.showRateDialog(new SpannableString(text + "\n\n\n" + rateMore), this, R.style.RateDialogStyle, null);
            }
        }
    }
}
