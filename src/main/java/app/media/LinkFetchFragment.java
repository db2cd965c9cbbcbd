/*
 * Shows one parsed video's variants as a horizontal, page-snapping list, previews a time range in
 * a trimmer built on demand, and queues the selected variant for download. onCreateView takes the
 * VideoInfo from the arguments and reuses hostView while it is detached. onViewCreated wires the
 * list, buttons and preference listener only for a fresh view. onActivityCreated passes the video
 * to setParsedVideo, which queues the list update on the main handler with what 100;
 * onCreateAnimation may postpone it. The trimmer views, player and controls exist only after the
 * first showTrimmer call.
 */
package app.media;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.AppServices;
import app.download.AppUtils;
import app.download.DismissButtonListener;
import app.download.DownloadItem;
import app.download.DownloadTracker;
import app.download.ElevationAnimListener;
import app.download.SlashItemClickListener;
import app.download.TimeFormatter;
import app.download.VideoInfo;
import app.download.ViewRemover;
import app.gl.ThumbRenderer;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.SnapHelper;

import com.fenredex.EThumbView;
import com.video.common.DService;
import com.video.common.DownloadService;
import com.drasavik.videocutter.PageIndicator;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;
import com.drasavik.videocutter.SettingsActivity;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class LinkFetchFragment extends ViewHostFragment {
    /**
     * Built once per fresh view in onViewCreated; a download reads its items list at
     * selectedIndex.
     */
    public VideoListAdapter adapter;
    /**
     * Null until the first showTrimmer call builds it, and downloadVideo returns early while it is
     * null; setParsedVideo and onDestroyView can reset it.
     */
    public TrimControls controls;
    public ImageView actionButton;

    public RecyclerView linksList;
    /**
     * Taken from the "_video__parsed" argument in onCreateView; dataObserver stays registered on
     * it until it is replaced or the view is destroyed.
     */
    public VideoInfo parsedVideo;
    public View bottomTrimmer;
    public boolean trimmerLowered;
    public ThumbnailPlayer player;
    public EThumbView thumbView;
    /**
     * Position in adapter.items of the variant to download or share; onDestroyView sets it back to
     * 0 when resetOnStop is set.
     */
    public int selectedIndex;
    public ImageView playIcon;
    /**
     * Request codes 11 and 12 tell the storage flow apart from the play-click flow in
     * onRequestPermissionsResult.
     */
    public static int STORAGE_PERMISSION_REQUEST = 11;
    public static int CLICK_PERMISSION_REQUEST = 12;
    /**
     * Mirrors the "preview_loader" preference, default false, read in onViewCreated and kept
     * current by onPreferenceChanged.
     */
    public boolean previewLoaderEnabled;
    public SharedPreferences prefs;
    /**
     * Passed as the fresh flag to setParsedVideo, so the adapter list is replaced only when the
     * video changed or a new view was built.
     */
    public boolean needsReload;
    /**
     * When set, the next setParsedVideo resets the controls before taking the new video;
     * onDestroyView clears it.
     */
    public boolean refreshPending;
    public boolean nativeParsed;

    /**
     * Main-thread handler that carries the list update messages tagged 100, so they can be queried
     * and removed together.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set through setScrolling by the listeners; while true, the delayed check in onResume sends
     * no update.
     */
    public boolean scrolling;
    public RecyclerView.OnScrollListener scrollListener = new SnapScrollListener(this);
    public Runnable updateTask = new DelayedScrollRunnable(this);
    /**
     * Makes onDestroyView pass true to the first item's release as well and reset selectedIndex to
     * 0; it is cleared afterwards.
     */
    public boolean resetOnStop;
    /**
     * Added to TouchDispatcher.handlers only in landscape by initThumbnailViews and removed in
     * onDestroyView; being a single instance keeps that removal matching.
     */
    public TouchHandler trimmerDragListener = new DragTouchListener(this);
    // One listener instance, so the same object is registered and unregistered.
    public SharedPreferences.OnSharedPreferenceChangeListener prefListener = this::onPreferenceChanged;
    // Shows the parsed item's current list when it changes (a link dropped after its probe).
    public VideoInfo.InternalDataObserver dataObserver = () -> adapter.setDataList(parsedVideo.videos);

    @Override
    public void onResume() {
        super.onResume();
        // After 1200 ms, the list update is sent only if no scroll is under way and the isAdded()
        // and getView() checks pass. It goes as a message rather than a plain post so it can be found by its
        // what value.
        handler.postDelayed(()->{
            if (!scrolling && isAdded() && getView()!= null) {
                Message msg = Message.obtain(handler, updateTask);
                // tagged so that onCreateAnimation can postpone it
                msg.what = 100;
                handler.sendMessage(msg);
            }
        }, 1200);
    }

    /**
     * Without write permission this only shows a toast and logs an event. With permission it
     * returns silently when getActivity() or controls is null or the list is empty.
     */
    public final void downloadVideo() {
        if (AppUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (getActivity() == null || controls == null || adapter.items.isEmpty()) return;

            // A null request means the controls built nothing to download. With the download
            // manager enabled, a plain request for the selected variant (length -1) goes to
            // DownloadTracker, and every path that does not return there ends in the loading
            // toast.
            DownloadRequest request = controls.createRequest();
            if (request == null) {
                if (AppPrefs.isDownloadManagerEnabled()) {
                    DownloadItem item = adapter.items.get(selectedIndex);
                    request = new DownloadRequest(item.url);
                    request.videoData = buildDownloadKey(item.size, -1, item.label);
                    request.title = parsedVideo.buildFileName(item.getExtension());
                    request.parentUrl = parsedVideo.sourceUrl;
                    if (DownloadTracker.saveVideo(request, -1)) return;
                }
                Toast.makeText(SelfApplication.instance, R.string.str_loading, Toast.LENGTH_SHORT).show();
                return;
            }
            DownloadItem item = adapter.items.get(selectedIndex);
            // Falls back to 100000 bytes when StatFs throws, so any item of at least that size
            // then gets the low-space dialog.
            long freeBytes = 100 * 1000;
            try {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // The long getters exist from API 18; older releases use the int ones. Example:
                // block size 4096 and 250000 free blocks give 1024000000 bytes.
                long blockSize = Build.VERSION.SDK_INT < 18 ? stat.getBlockSize() : stat.getBlockSizeLong();
                freeBytes = (Build.VERSION.SDK_INT < 18 ? stat.getAvailableBlocks() : stat.getAvailableBlocksLong()) * blockSize;
            } catch (Exception e) {
                // ignore
            }

            // A size of zero or less counts as unknown and skips the space check. Example: size
            // 2000000 with 1500000 bytes free shows the dialog and logs 1464, the free space in
            // KiB truncated.
            if (item.size > 0 && item.size >= freeBytes) {
                Context ctx = getActivity();
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.RateDialogStyle);
                builder.setMessage(R.string.msg_error_no_memory);
                builder.setTitle(android.R.string.dialog_alert_title);
                builder.setIcon(ContextCompat.getDrawable(ctx, R.drawable.ic_sd_storage_black_32dp));
                builder.setPositiveButton(R.string.action_ok, new DismissButtonListener());
                builder.create().show();
                Analytics.log("sd_card_low", (int) (freeBytes / 1024.0f));
                return;
            }
            request.videoData = buildDownloadKey(item.size, controls.rangeLength, item.label);
            request.parentUrl = parsedVideo.sourceUrl;
            request.title = parsedVideo.buildFileName(item.getExtension());
            // Trimmed requests, and any request while the download manager is off, go straight to
            // the service; otherwise DownloadTracker is tried first and the service is used only
            // when it returns false.
            if (request.trimStart != null || request.trimEnd != null || !AppPrefs.isDownloadManagerEnabled()) {
                saveVideo(request);
                return;
            }
            if (!DownloadTracker.saveVideo(request, -1)) saveVideo(request);
        } else {
            Toast.makeText(SelfApplication.instance, "You didn't give a permission to write on SD card",
                    Toast.LENGTH_SHORT).show();
            Analytics.instance.tracker.logEvent("write_permission_missing", null);
        }
    }

    /**
     * parsedVideo must be set. For example, size 1048576, length -1, format "mp4" and page URL "abc"
     * give "1048576lumo-google-1lumo-googlemp4lumo-googleabc". QualityPicker splits on the same
     * separator.
     */
    public final String buildDownloadKey(long size, long length, String format) {
        return size + "lumo-google" + length + "lumo-google" + format +
                "lumo-google" + parsedVideo.pageUrl;
    }

    /**
     * Enqueues the request on one of two download services, broadcasts "_progress" 1 through the
     * local broadcast manager, then logs video_cut when either trim bound is set and video_save
     * otherwise. getActivity() is read for the application context, so the fragment must be
     * attached.
     */
    public final void saveVideo(DownloadRequest request) {
        // The "new_service" flag picks DService over DownloadService.
        if (FirebaseRemoteConfig.getInstance().getBoolean("new_service")) {
            DService.enqueueDownload(getActivity(), -1, request);
        } else {
            DownloadService.enqueueDownload(getActivity(), -1, request);
        }
        Intent intent = new Intent("splity.intent.action");
        intent.putExtra("_progress", 1);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
        if (request.trimStart != null || request.trimEnd != null) Analytics.log("video_cut", request.parentUrl);
        else Analytics.log("video_save", request.parentUrl);
    }

    public void setVideoInfo(VideoInfo videoInfo, boolean fresh) { setParsedVideo(videoInfo, fresh); }

    /**
     * A null videoInfo only clears refreshPending. Otherwise the observer moves to the new video,
     * the list is replaced only when fresh is true, and an update message tagged 100 is always
     * queued.
     */
    public void setParsedVideo(VideoInfo videoInfo, boolean fresh) {
        if (refreshPending) {
            refreshPending = false;
            controls.reset();
        }
        if (videoInfo != null) {
            // Removing the observer from the previous video first means only the current one can
            // replace the adapter list; passing the same object again leaves it registered once.
            if (parsedVideo != null) parsedVideo.observers.remove(dataObserver);
            parsedVideo = videoInfo;
            videoInfo.observers.add(dataObserver);
            if (fresh) {
                adapter.setDataList(videoInfo.videos);
            }
            // Tagged like the onResume message so onCreateAnimation can postpone it when the
            // from_bottom animation is loaded.
            Message msg = Message.obtain(handler, updateTask);
            msg.what = 100;
            handler.sendMessage(msg);
        }
    }

    /**
     * Relies on showTrimmer having created player and thumbView, and does nothing when
     * TimeFormatter.isGenuinePackage() returns false. Each call resets the renderer, keeps a
     * worker thread alive, builds the video renderer once and loads the range through
     * player.handler.
     */
    public void playPreview(String url, long start, long end) {
        if (!TimeFormatter.isGenuinePackage()) return;
        showTrimmer();
        PreviewSource preview = new PreviewSource(start, end, url);
        // Media is dropped only when the URL differs from the one already loaded, so replaying the
        // same URL with a new range keeps it.
        if (player != null && (player.previewSource == null || !url.equals(player.previewSource.url))) {
            if (player.currentMedia != null) {
                player.handler.sendEmptyMessage(ThumbnailPlayer.MSG_DROP_MEDIA);
            }
        }
        ThumbRenderer renderer = thumbView.getRenderer();
        // Sets the renderer to clear and start again from frame 0 with no frame ready, then asks
        // for a redraw.
        renderer.clearRequested = true;
        renderer.frameIndex = 0;
        renderer.frameReady = false;
        renderer.surfaceView.requestRender();
        // A dead worker thread is quit and replaced by player.startThread() before any message is
        // posted to player.handler.
        if (!player.isThreadAlive()) {
            HandlerThread thread = player.workerThread;
            if (thread != null) {
                thread.quit();
            }
            player.startThread();
        }
        // Only the first renderer from the factory's array is kept, and it also serves as
        // videoRenderer; the same ComponentListener fills two argument slots.
        if (player.renderer == null) {
            ThumbnailPlayer.ComponentListener listener = player.new ComponentListener();
            player.renderer = new CustomRendererFactory(player.context)
                    .createRenderers(player.eventHandler, listener, null, null, listener)[0];
            player.videoRenderer = (BaseRenderer) player.renderer;
        }
        // Queued 100 ms later, behind any MSG_DROP_MEDIA sent above.
        player.handler.sendMessageDelayed(player.handler.obtainMessage(ThumbnailPlayer.MSG_LOAD, preview), 100);
    }

    /**
     * needsReload is true when the argument holds a different VideoInfo, or the same one whose
     * video count differs from the adapter's items. Example: an adapter with 2 items and a video
     * listing 3 gives true and clears the list's child views. A detached hostView is returned for
     * reuse; otherwise hostView is cleared so onViewCreated builds everything again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        if (getArguments() != null && getArguments().containsKey("_video__parsed")) {
            VideoInfo newVideo = getArguments().getParcelable("_video__parsed");
            needsReload = parsedVideo != newVideo || (newVideo != null && adapter != null
                    && adapter.items.size() != newVideo.videos.size());
            if (linksList != null && needsReload) linksList.removeAllViews();
            parsedVideo = newVideo;
        }

        View view;
        if (hostView != null && hostView.getParent() == null) {
            view = hostView;
        } else {
            hostView = null;
            view = inflater.inflate(R.layout.link_fetch_layout, container, false);
        }
        return view;
    }

    /**
     * Expects parsedVideo to be non-null, as its autoPlay field is read, and redraws the adapter
     * only when autoPlay changed. With SettingsActivity.helpButton set and the package checked by
     * AppUtils.isPackageInstalled present, a centered "Send Data" button bound to the current
     * video and selectedIndex is added to the content view and handed to ViewRemover after 2000
     * ms.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setParsedVideo(parsedVideo, needsReload);
        if (adapter.autoPlayFirst != parsedVideo.autoPlay) {
            adapter.autoPlayFirst = parsedVideo.autoPlay;
            adapter.notifyDataSetChanged();
        }
        if (SettingsActivity.helpButton) {
            Context ctx = getActivity();
            boolean valid = ctx != null && AppUtils.isPackageInstalled(ctx, "com.example.helper");
            if (valid) {
                ViewGroup view = (ViewGroup) getActivity().findViewById(android.R.id.content);
                Button b = new Button(view.getContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                b.setLayoutParams(layoutParams);
                layoutParams.gravity = Gravity.CENTER;
                b.setText("Send Data");
                view.addView(b);
                b.setOnClickListener(new SlashItemClickListener(parsedVideo, selectedIndex));
                view.postDelayed(new ViewRemover(view, b), 2000);
            }
        }
    }

    /**
     * Undoes what the view set up before the base call: preference listener, data observer,
     * trimmer visibility, player release, item video views and touch handler.
     */
    @Override
    public void onDestroyView() {
        scrolling = false;
        if (refreshPending) {
            refreshPending = false;
        }
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        if (parsedVideo != null) parsedVideo.observers.remove(dataObserver);
        if (bottomTrimmer != null) {
            bottomTrimmer.setVisibility(View.GONE);
            thumbView.setVisibility(View.GONE);
        }
        if (player != null) {
            player.handler.sendEmptyMessage(ThumbnailPlayer.MSG_RELEASE);
            controls.reset();
        }
        // Every attached item's video view is released; the flag is true for all but the first
        // child, and for the first as well when resetOnStop is set.
        for (int i=0; i < linksList.getChildCount(); i++) {
            VideoListAdapter.ViewHolder vh = (VideoListAdapter.ViewHolder) linksList.getChildViewHolder(linksList.getChildAt(i));
            if (vh != null && vh.videoView != null) {
                boolean notFirst = (i != 0);
                vh.videoView.release(resetOnStop || notFirst);
            }
        }
        TouchDispatcher.handlers.remove(trimmerDragListener);
        if (resetOnStop) {
            selectedIndex = 0;
            resetOnStop = false;
        }
        super.onDestroyView();
    }

    public final void onPreviewChanged(boolean ready) {
    }

    public void onPageSelected(int position) {
        // Acts only when the list is idle and the given position is already selected. It then
        // posts selectedIndex + 1 to linksList.smoothScrollToPosition.
        if (linksList.getScrollState() != RecyclerView.SCROLL_STATE_IDLE || position != selectedIndex) return;
        linksList.post(()-> linksList.smoothScrollToPosition(selectedIndex + 1));
    }

    /**
     * A null bottomTrimmer marks the trimmer as not built. The first call shows trimmer_stub,
     * finds bottom_trimmer and creates player and controls; later calls only make the existing
     * views visible. Without a view it does nothing.
     */
    public final void showTrimmer() {
        View view = getView();
        if (view == null) return;
        if (bottomTrimmer == null) {
            View stub = view.findViewById(R.id.trimmer_stub);
            stub.setVisibility(View.VISIBLE);
            this.bottomTrimmer = view.findViewById(R.id.bottom_trimmer);
            initThumbnailViews(view);
        } else {
            this.bottomTrimmer.setVisibility(View.VISIBLE);
            thumbView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides only bottomTrimmer; thumbView keeps its visibility until showTrimmer or onDestroyView
     * changes it.
     */
    public void hideTrimmer() {
        if (bottomTrimmer != null) bottomTrimmer.setVisibility(View.GONE);
    }

    /**
     * Creates a new ThumbnailPlayer whose UI messages arrive on the main thread, attaches it to
     * thumbView, and builds TrimControls with a TrimModeListener for this fragment.
     */
    public final void initThumbnailViews(View view) {
        // The touch handler is registered only in landscape. onDestroyView() removes it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            TouchDispatcher.handlers.add(trimmerDragListener);
        }
        this.thumbView = view.findViewById(R.id.thumb_list);
        player = new ThumbnailPlayer(this.thumbView.getContext(), new Handler(Looper.getMainLooper(),
                msg -> {
                    // UI_POSITION carries a long position for the controls, and UI_FAILED hides the
                    // trimmer. Returning false leaves each message unconsumed.
                    switch (msg.what) {
                        case ThumbnailPlayer.UI_POSITION:
                            // msg.obj must be a boxed Long here, since the cast unboxes it.
                            controls.setPosition((long) msg.obj);
                            break;
                        case ThumbnailPlayer.UI_FAILED:
                            if (bottomTrimmer != null) bottomTrimmer.setVisibility(View.GONE);
                            break;
                    }
                    return false;
                }
        ));
        thumbView.setSimpleExoPlayer(player);
        controls = new TrimControls(view, new TrimModeListener(this));
    }

    /**
     * Delegates to the player, so showTrimmer must have run first.
     */
    public long getPositionAt(long x) {
        return player.getPositionAt(x);
    }

    /**
     * Returns at once for a reused hostView, so the adapter, listeners and list keep their state.
     * A fresh view clears the trimmer references so showTrimmer builds them again, and sets
     * needsReload so the list is reloaded.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (hostView != null) return;
        needsReload = true;
        bottomTrimmer = null;
        thumbView = null;
        hostView = view;
        adapter = new VideoListAdapter(this);
        linksList = view.findViewById(R.id.links_result);
        linksList.setSaveEnabled(false);
        // Paging touch slop and the PagerSnapHelper below make the list move page by page, one
        // item per page.
        linksList.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // Item prefetch is off, so no off-screen item is prepared ahead of a scroll.
        manager.setItemPrefetchEnabled(false);
        linksList.setLayoutManager(manager);
        linksList.addOnScrollListener(scrollListener);
        SnapHelper helper = new PagerSnapHelper();
        helper.attachToRecyclerView(linksList);
        linksList.setAdapter(adapter);
        actionButton = view.findViewById(R.id.get_me_button);
        // When requestFragmentPermission returns false, the download waits for
        // onRequestPermissionsResult, which calls downloadVideo after a grant. On Wi-Fi the
        // download starts at once; otherwise a dialog offers Wi-Fi settings, and an
        // ActivityNotFoundException from opening them is ignored.
        actionButton.setOnClickListener(v -> {
            if (AppUtils.requestFragmentPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    STORAGE_PERMISSION_REQUEST)) {
                if (SelfApplication.instance.isWifiConnected()) {
                    downloadVideo();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LinkFetchFragment.this.getActivity(),
                            R.style.RateDialogStyle);
                    builder.setMessage(R.string.download_using_cellular_data);
                    builder.setIcon(R.drawable.ic_signal_wifi_off_black_24dp);
                    builder.setPositiveButton(R.string.settings, (dialog, which) -> {
                                try {
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                } catch (ActivityNotFoundException e) {
                                    // ignored
                                }
                            })
                            .setNegativeButton(SelfApplication.instance.isNetworkConnected() ?
                                    R.string.action_download : R.string.action_cancel,
                                    // only "download" (mobile data available) downloads; "cancel" just closes
                                    SelfApplication.instance.isNetworkConnected() ? new ConfirmClickListener(this) : null);
                    builder.show();
                }
            }
        });
        PageIndicator indicator = (PageIndicator) view.findViewById(R.id.pager_indicator);
        indicator.setupRecyclerView(linksList);
        indicator.setOnClickListener(new NextClickListener(this));
        prefs = PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance);
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        previewLoaderEnabled = prefs.getBoolean("preview_loader", false);
    }

    /**
     * Reads the value from this.prefs, the same default preferences the listener was registered
     * on, rather than from the argument.
     */
    public final void onPreferenceChanged(SharedPreferences prefs, String key) {
        if ("preview_loader".equals(key)) {
            previewLoaderEnabled = this.prefs.getBoolean("preview_loader", false);
        }
    }

    /**
     * The from_bottom animation is loaded only on API 21 and later, with ElevationAnimListener
     * attached. When one is loaded and a tagged update is waiting, that message is replaced by a
     * plain post of updateTask after 500 ms; that post has what 0, so later hasMessages(100)
     * checks do not see it.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;
        if (nextAnim == R.anim.from_bottom && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new ElevationAnimListener(this));
        }
        if (animation != null && handler.hasMessages(100)) {
            handler.removeMessages(100);
            handler.postDelayed(updateTask, 500);
        }
        return animation;
    }

    /**
     * An empty grantResults, as when the request is cancelled, does nothing. A storage grant
     * prepares the downloader's storage before retrying the download; a click grant replays the
     * click on playIcon.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppServices.downloader.prepareStorage();
                downloadVideo();
            }
        } else if (requestCode == CLICK_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                playIcon.performClick();
            }
        }
    }

    // Static accessors used by the listeners in this package.
    public static void downloadVideoFromTask(LinkFetchFragment f) { f.downloadVideo(); }
    public static RecyclerView.OnScrollListener getScrollListener(LinkFetchFragment f) { return f.scrollListener; }
    public static RecyclerView getLinksList(LinkFetchFragment f) { return f.linksList; }
    public static boolean isTrimmerLowered(LinkFetchFragment f) { return f.trimmerLowered; }
    public static void setTrimmerLowered(LinkFetchFragment f, boolean lowered) { f.trimmerLowered = lowered; }
    public static View getBottomTrimmer(LinkFetchFragment f) { return f.bottomTrimmer; }
    public static int getSelectedIndex(LinkFetchFragment f) { return f.selectedIndex; }
    public static void setSelectedIndex(LinkFetchFragment f, int index) { f.selectedIndex = index; }
    public static VideoListAdapter getAdapter(LinkFetchFragment f) { return f.adapter; }
    public static void setScrolling(LinkFetchFragment f, boolean scrolling) { f.scrolling = scrolling; }
    public static void hideTrimmer(LinkFetchFragment f) { f.hideTrimmer(); }
    public static boolean isPreviewLoaderEnabled(LinkFetchFragment f) { return f.previewLoaderEnabled; }
    public static ThumbnailPlayer getPlayer(LinkFetchFragment f) { return f.player; }
    public static void showTrimmerFromTask(LinkFetchFragment f) { f.showTrimmer(); }
    public static TrimControls getControls(LinkFetchFragment f) { return f.controls; }
    public static ImageView getActionButton(LinkFetchFragment f) { return f.actionButton; }
}
