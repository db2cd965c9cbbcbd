/*
 * Shows the saved download entries as a list with the newest entry on top, and lets the user play,
 * share, stop or retry each row. loadDownloads reads the "entry" table on a background thread and
 * drops finished rows whose file is gone. It hands the result, keyed by entry id, to ListAdapter,
 * which binds rows in reverse key order. Progress broadcasts reach the receiver registered in
 * onAttach and unregistered in onDetach. Retries go through checkPermissionAndDownload, which
 * probes the source and then restarts the download, opens a quality picker or offers the source
 * page. shouldShowRateDialog uses remote config, launch counters and the list contents to decide
 * whether the host should ask for a rating.
 */
package app.media;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.AppRatingState;
import app.download.AppServices;
import app.download.AppUtils;
import app.download.ClickAndDismissListener;
import app.download.DownloadItem;
import app.download.DownloadTracker;
import app.download.RegexCache;
import app.download.ResourceCache;
import app.download.TaskDatabase;
import app.download.TaskRegistry;
import app.download.TimeFormatter;
import app.download.VideoFetcher;
import app.download.VideoThumbnailHandler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import bolts.Task;

import com.video.common.DBModel;
import com.video.common.DService;
import com.video.common.DownloadService;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;
import com.drasavik.videocutter.WatchActivity;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadListFragment extends BaseFragment {
    public static final String TAG = "com.drasavik.videocutter.DownloadListFragment";
    /**
     * Set from the "has_new_items" argument each time the view is created. Outside the
     * remote-config branch, shouldShowRateDialog returns false while it is false.
     */
    public static boolean hasNewItems;
    public RecyclerView recyclerView;
    /**
     * Created in onViewCreated, so it is null until the view exists. loadDownloads,
     * showWebsiteDialog and onActivityResult all use it.
     */
    public ListAdapter adapter;
    public View loadingView;
    /**
     * Kept as one instance so that onDetach can unregister the same object that onAttach
     * registered.
     */
    public BroadcastReceiver receiver = new ProgressReceiver(this);
    /**
     * Built in onCreate and used in every row bind, both for local video thumbnails and for URL
     * thumbnails.
     */
    public Picasso picasso;

    @Override
    public void onDetach() {
        // Tells the host that the list goes away (it clears its download state and may show the
        // rate prompt). Only on a real removal, not when the activity itself is destroyed.
        if (callbacks != null && isRemoving()) {
            callbacks.onFragmentRemoved(this);
        }
        super.onDetach();
        // Undoes the registration made in onAttach, so each attach/detach cycle leaves no receiver
        // behind.
        LocalBroadcastManager.getInstance(SelfApplication.instance).unregisterReceiver(receiver);
    }

    /**
     * True while the list is on screen; its rows then show the progress, so the toolbar circle
     * stays hidden (DownloadProgressReceiver).
     */
    public boolean isListShown() {
        return isVisible();
    }

    /**
     * Needs loadingView and adapter to be set already, so it runs only after onViewCreated has
     * found them. The spinner stays visible until the background read finishes.
     */
    public final void loadDownloads() {
        loadingView.setVisibility(View.VISIBLE);
        // Each call creates a new single-thread executor, so the database query and the file
        // checks run off the main thread.
        com.google.android.gms.tasks.Task<SparseArray<DBModel>> task = Tasks.call(Executors.newSingleThreadExecutor(), () -> {
            TaskDatabase db = AppServices.taskDatabase;

            // All the null arguments select every column and every row, with no ordering. Display
            // order comes from the SparseArray keys instead.
            Cursor cursor = db.getReadableDatabase().query(
                    "entry", null,
                    null, null, null, null, null);
            // SparseArray keeps its keys in ascending order whatever the insert order, so the
            // adapter can reverse it to put the highest id first.
            SparseArray<DBModel> array = new SparseArray<>();
            while (cursor.moveToNext()) {
                int downloadId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                DBModel entry = new DBModel(cursor);
                // Only finished entries with a stored path are checked. If that file no longer
                // exists, the row is deleted from the database and skipped, so loading also prunes
                // stale entries.
                if (entry.isFinished() && !TextUtils.isEmpty(entry.file)) {
                    if (!new File(entry.file).exists()) {
                        db.deleteById(downloadId);
                        continue;
                    }
                }
                array.put(downloadId, entry);
            }
            cursor.close();
            return array;
        });
        task.addOnSuccessListener(array -> {
            // The result can arrive after the user has left the screen; the update is skipped
            // then.
            if (getActivity() == null || getActivity().isFinishing()) return;
            adapter.setItems(array);
        });
        // The complete listener runs on success and on failure, so the spinner always hides. After
        // a failure the adapter keeps whatever items it had.
        task.addOnCompleteListener(t -> {
            loadingView.setVisibility(View.GONE);
        });
    }

    /**
     * Returns false when the user has opted out. When remote config "system_defined" is set, only
     * launch counts and elapsed days decide. Otherwise the answer depends on new items, a finished
     * top row and a stored item-count threshold that grows each time this returns true.
     */
    public boolean shouldShowRateDialog() {

        if (AppRatingState.optedOut) {
            return false;
        } else {
            // Check if rating dialogs should be system defined
            if (FirebaseRemoteConfig.getInstance().getBoolean("system_defined")) {

                if (!AppRatingState.optedOut) {
                    if (AppRatingState.launchCount >= AppRatingState.rateConfig.minLaunches) {
                        return true;
                    }

                    // For example, intervalDays 3 gives 259,200,000 ms.
                    long millisToWait = TimeUnit.DAYS.toMillis(AppRatingState.rateConfig.intervalDays);

                    // Both gaps must reach the interval: the time since the first launch and the
                    // time since the last prompt.
                    if ((new Date().getTime() - AppRatingState.firstLaunch.getTime() >= millisToWait && new Date().getTime() - AppRatingState.lastPrompt.getTime() >= millisToWait)) {
                        return true;
                    }
                }

                return false;
            }
        }
        // hasNewItems is static, so it holds the value from whichever instance last ran
        // onViewCreated.
        if (!hasNewItems) {
            return false;
        }
        // Position 0 is the top row, which getKey maps to the highest entry id.
        boolean isFinished = false;
        if (adapter.items.size() > 0) {
            DBModel entry = adapter.items.get(adapter.getKey(0));
            isFinished = entry != null && "FINISHED".equals(entry.state);
        }
        // Check to see if the top download is finished

        if (isFinished) {
            int numItems = adapter.items.size();
            // The item count must have reached the stored threshold, so the prompt fires only at
            // growing list sizes.
            if (numItems > 0 && numItems >= AppPrefs.rateSequenceNum) {

                int x = AppPrefs.rateX;

                // Iterate to find next number
                int counter = AppPrefs.rateSequenceNum;
                // Steps the threshold forward by a shrinking step until it passes the item count.
                // With 10 items, rateSequenceNum 5 and rateX 4, counter goes 9 (still within 10, x
                // becomes 3) then 12, so the next prompt waits for 12 items and rateX is stored as
                // max(3, 2) = 3. The step stops shrinking at 1, so the threshold always passes the
                // count.
                while (numItems >= (counter += x) && numItems > 1) {
                    if (x > 1)
                        x--;
                }

                // Store the updated state back into the shared preferences
                AppPrefs.rateSequenceNum = counter;
                // Saving the threshold under "rate_sequence_num" keeps it across restarts. apply()
                // writes asynchronously.
                PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance).edit().putInt("rate_sequence_num", counter).apply();

                AppPrefs.rateX = Math.max(3, --x);
                PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance).edit().putInt("rate_x", AppPrefs.rateX).apply();

                // True is returned only after the new threshold is saved, so the next call needs a
                // longer list before it can return true again.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the image loader kept in picasso with VideoThumbnailHandler as a request handler.
        // Finished rows rely on it to load "schemeVideo:path" thumbnails from local files. It
        // throws if SelfApplication.instance is null.
        VideoThumbnailHandler thumbnailHandler = new VideoThumbnailHandler();
        Context context = SelfApplication.instance;
        this.picasso = new Picasso.Builder(context).addRequestHandler(thumbnailHandler).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.down_list, container, false);
    }
    /**
     * The receiver only gets broadcasts with this action, registered in onAttach. onDetach passes
     * the same receiver instance.
     */
    public IntentFilter filter = new IntentFilter("splity.intent.action");
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers on the application-level LocalBroadcastManager, the same instance that
        // onDetach unregisters from.
        LocalBroadcastManager.getInstance(SelfApplication.instance).registerReceiver(receiver, filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.down_list);
        loadingView = view.findViewById(R.id.down_loading);
        // A new adapter is made for each view creation, so rows from an earlier view are not
        // carried over.
        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);
        // Row changes never change the RecyclerView's own size, so the layout can skip remeasuring
        // it.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        loadDownloads();

        Bundle args = getArguments();
        // Read again every time the view is created, so it is false when the argument is absent.
        hasNewItems = args != null && args.getBoolean("has_new_items", false);
    }

    /**
     * Without the storage permission, only the in-memory state becomes "FAILED"; nothing here
     * saves it or refreshes the row.
     */
    public final void checkPermissionAndDownload(final DBModel item, final int entryId) {
        if (!AppUtils.requestFragmentPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0)) {
            item.state = "FAILED";
            return;
        }
        DownloadItem info = new DownloadItem(item.url);
        // The probe runs on TaskRegistry.dbExecutor and the continuation runs on the UI thread. A
        // non-null result goes straight to retryDownload; a null one falls back to the picker or
        // the page dialog.
        VideoFetcher.probeSource(TaskRegistry.dbExecutor, info, false).continueWith(dt -> {
            if (dt.getResult() != null) {
                retryDownload(item, entryId);
            } else {
                if (getActivity() == null || getActivity().isFinishing()) return null;
                String downloadKey = item.videoData;

                // With no stored videoData there is nothing to build a picker from, so the user is
                // offered the source page instead.
                if (TextUtils.isEmpty(downloadKey)) {
                    showWebsiteDialog(item.parentUrl, entryId);
                    return null;
                }

                // The picker is shown before any sizes are known; the loadVideoInfo callbacks
                // below add its entries.
                QualityPicker picker = new QualityPicker(downloadKey);
                final String pageUrl = picker.pageUrl;
                if (TextUtils.isEmpty(pageUrl)) {
                    showWebsiteDialog(item.parentUrl, entryId);
                    return null;
                }

                picker.show(getActivity(), new VideoSizeListener(this, item, entryId));
                // Removes both cache entries for this page before the reload starts.
                ResourceCache.pendingUrls.remove(item.parentUrl);
                ResourceCache.videoInfoCache.remove(item.parentUrl);
                // The first callback takes a batch of results, the second a single item, and the
                // third an error, which falls back to the page dialog.
                ResourceCache.loadVideoInfo(item.parentUrl, pageUrl, true, (result) -> {
                    if (result != null && !result.videos.isEmpty()) {
                        for (DownloadItem info2 : result.videos) {
                            // Batch results with a size of 0 or less are not offered in the picker.
                            if (info2.size > 0) {
                                picker.addItem(info2);
                            }
                        }
                    }
                }, (info2) -> {
                    if (info2 != null) {
                        picker.addItem(info2);
                    }
                }, (e) -> {
                    showWebsiteDialog(item.parentUrl, entryId);
                });
            }
            return null;
        }, Task.UI_THREAD_EXECUTOR, null);
    }

    public final void openWatchActivity(String path) {
        Intent intent = new Intent(getActivity(), WatchActivity.class);
        intent.putExtra("path", path);
        // Request code 121 must match the check in onActivityResult. On RESULT_OK, that check
        // clears and reloads the list.
        startActivityForResult(intent, 121);
    }

    /**
     * Marks the row as failed, then asks whether to open the page. The callbacks field is read
     * when the button is clicked, so nothing happens if no host is set by then.
     */
    public final void showWebsiteDialog(final String url, int entryId) {
        // If there is no row under that id, nothing is marked.
        adapter.markFailed(entryId);
        String msg = url + " ?";

        View.OnClickListener openPage = (v) -> {
            DownloadCallbacks callbacks = DownloadListFragment.this.callbacks;
            if (callbacks != null) {
                callbacks.showUrl(url);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RateDialogStyle);
        builder.setMessage(msg);
        builder.setTitle(R.string.action_webpage);
        ClickAndDismissListener goToListener = new ClickAndDismissListener(openPage);
        builder.setPositiveButton("Go to", goToListener);
        builder.create().show();
    }

    /**
     * Does nothing if the screen is gone, because the service calls below need a live activity.
     */
    public final void retryDownload(final DBModel item, final int entryId) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        Analytics.logEvent("retry_download", item.parentUrl);

        DownloadRequest info = DownloadRequest.fromModel(item);
        // The download manager path is used only for entries without extra params and when it is
        // enabled. If saveVideo reports failure, the download service takes over.
        if (TextUtils.isEmpty(item.params) && AppPrefs.isDownloadManagerEnabled()) {
            boolean success = DownloadTracker.saveVideo(info, entryId);
            if (!success) {
                startDownloadService(entryId, info);
            }
        } else {
            startDownloadService(entryId, info);
        }
    }

    public final void startDownloadService(final int id, DownloadRequest info) {
        // A remote config flag chooses which of the two services gets the download.
        if (FirebaseRemoteConfig.getInstance().getBoolean("new_service")) {
            DService.enqueueDownload(getActivity(), id, info);
        } else {
            DownloadService.enqueueDownload(getActivity(), id, info);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The list is cleared before the reload so old rows are not shown while it runs. The
        // reload also drops entries whose files were removed meanwhile.
        if (requestCode == 121 && resultCode == Activity.RESULT_OK) {
            adapter.items.clear();
            adapter.notifyDataSetChanged();
            loadDownloads();
        }
    }

    /**
     * Items are keyed by entry id in ascending order. Position p shows index size-1-p, so with
     * keys 3, 7 and 9, position 0 shows key 9.
     */
    class ListAdapter extends RecyclerView.Adapter {
        public final DownloadListFragment fragment = DownloadListFragment.this;
        public SparseArray<DBModel> items = new SparseArray<>();

        /**
         * Replaces the whole map and redraws every row; the item count is logged first.
         */
        public void setItems(SparseArray<DBModel> items) {
            Analytics.logEvent("list_downloaded", items.size());
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewHolder vh = new ViewHolder(inflater.inflate(R.layout.down_item, parent, false));
            // Listeners are attached once per holder, not on every bind, and each one gets the
            // adapter and the holder.
            vh.itemView.setOnClickListener(new DownloadItemClickListener(this, vh));
            vh.deleteButton.setOnClickListener(new DownloadActionClickListener(this, vh));
            vh.websiteView.setOnClickListener(new ParentUrlClickListener(this, vh));
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            final ViewHolder vh = (ViewHolder) holder;
            // A non-empty payload updates only the progress bar and skips the full bind; a payload
            // that is not an Integer changes nothing.
            if (!payloads.isEmpty()) { // just update the progress
                Object dat = payloads.get(0);
                if (dat instanceof Integer) {
                    int prog = (int) dat;
                    vh.progressBar.setIndeterminate(false);
                    vh.progressBar.setProgress(prog);
                }
            } else {
                onBindViewHolder(vh, position);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            ViewHolder vh = (ViewHolder) holder;
            DBModel item = items.valueAt(reversePosition(pos));
            vh.title.setText(item.title);
            long duration = item.duration;
            if (duration > 0) {
                // Rounds to whole seconds through half-second units, with odd counts going up. For
                // example, 2,700 ms gives 5, then 6, then 3,000 ms, and 2,400 ms gives 4, then
                // 2,000 ms.
                int roundedMillis = (int) (duration / 500);
                if ((roundedMillis & 1) == 1) {
                    roundedMillis++;
                }
                roundedMillis *= 500;
                vh.durationView.setVisibility(View.VISIBLE);
                vh.durationView.setText(TimeFormatter.formatMillisTime(roundedMillis));
            } else {
                vh.durationView.setVisibility(View.GONE);
            }

            // Pending rows get a stop icon, finished rows with a path get a share icon, and all
            // others get a close icon.
            if (item.isPending()) {
                vh.deleteButton.setImageResource(R.drawable.ic_stop_black_24dp);
            } else if (item.isFinished() && !TextUtils.isEmpty(item.file)) {
                vh.deleteButton.setImageResource(R.drawable.ic_share_black_24dp);
            } else {
                vh.deleteButton.setImageResource(R.drawable.ic_close_black_24dp);
            }

            // Pending rows skip the host text, because their website view is hidden further down.
            if (!item.isPending()) {
                vh.retryButton.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(item.parentUrl)) {
                    String host = RegexCache.findGroup("^(?:(?:[^:\\\\/?#]+):)?(?://([^\\\\/?#]*))", item.parentUrl, 1);
                    if (!TextUtils.isEmpty(host)) {
                        if (host.startsWith("www.")) {
                            host = host.substring(4);
                        }
                    } else {
                        host = "www";
                    }
                    vh.websiteView.setText(host);
                } else {
                    vh.websiteView.setText("www");
                }
            }
            if (item.isFinished()) {
                vh.retryButton.setVisibility(View.VISIBLE);
                vh.retryButton.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                vh.progressBar.setProgress(0);
                vh.progressBar.setVisibility(View.GONE);
                vh.websiteView.setVisibility(View.VISIBLE);
                // A row without a path counts as a missing file.
                File file = new File(TextUtils.isEmpty(item.file) ? "" : item.file);
                // The thumbnail is requested, and the file name replaces the title, only when the
                // file is on disk.
                if (file.exists()) {
                    RequestCreator creator = picasso.load(VideoThumbnailHandler.schemeVideo + ":" + item.file);
                    // black placeholder while the thumbnail loads
                    ColorDrawable placeholder = new ColorDrawable(Color.BLACK);
                    creator.placeholder(placeholder);
                    creator.into(vh.thumb, null);
                    vh.title.setText(file.getName());
                }
            } else if (item.isPending()) {
                vh.retryButton.setVisibility(View.GONE);
                vh.progressBar.setVisibility(View.VISIBLE);
                // A bar still at 0 spins until a progress payload sets a real value.
                if (vh.progressBar.getProgress() == 0) {
                    vh.progressBar.setIndeterminate(true);
                }
                // Pending rows load their thumbnail from the entry URL through the same Picasso
                // instance.
                picasso.load(item.url).into(vh.thumb, null);
                vh.websiteView.setVisibility(View.GONE);
            } else {
                // Entries that are neither finished nor pending get a grey thumbnail and a refresh
                // icon for retrying.
                vh.progressBar.setProgress(0);
                vh.progressBar.setVisibility(View.GONE);
                vh.thumb.setImageResource(R.color.light_grey_600);
                vh.retryButton.setImageResource(R.drawable.ic_refresh_black_24dp);
                vh.retryButton.setVisibility(View.VISIBLE);
                vh.websiteView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Changes only the in-memory state. The id is turned into an index and then into a
         * position: with keys 3, 7 and 9, id 7 is index 1 and position 1.
         */
        public void markFailed(int entryId) {
            DBModel dat = items.get(entryId);
            if (dat == null) return;
            dat.state = "FAILED";
            int pos = items.indexOfKey(entryId);
            int rPos = reversePosition(pos);
            // The null payload makes RecyclerView call the full bind, so the row redraws with its
            // new state.
            notifyItemRangeChanged(rPos, 1, null);
        }

        /**
         * The mapping is its own inverse, so it turns positions into indices and indices back into
         * positions.
         */
        public final int reversePosition(int position) {
            return items.size() - position - 1;
        }

        public final int getKey(int pos) {
            return items.keyAt(reversePosition(pos));
        }

        public final DBModel getItem(int pos) {
            return items.get(getKey(pos));
        }
    }


    /**
     * Looks up the row's views once per inflated layout, so binds do not search the view tree
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        public TextView title, websiteView, durationView;
        public ProgressBar progressBar;
        public ImageView deleteButton, retryButton;

        public ViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.video_thumb);
            title = view.findViewById(R.id.video_title);
            progressBar = view.findViewById(R.id.download_prog);
            deleteButton = view.findViewById(R.id.delete_row);
            retryButton = view.findViewById(R.id.retry_but);
            durationView = view.findViewById(R.id.duration);
            websiteView = view.findViewById(R.id.go_website);
        }
    }

    // Static accessors used by the receivers and listeners in this package.
    public static void watchFor(DownloadListFragment f, String path) { f.openWatchActivity(path); }
    /**
     * Goes through the permission check first, so a retry without storage permission only marks
     * the item as failed.
     */
    public static void downloadFor(DownloadListFragment f, DBModel item, int entryId) { f.checkPermissionAndDownload(item, entryId); }
    public static ListAdapter getAdapter(DownloadListFragment f) { return f.adapter; }
}
