/*
 * Handles a broadcast carrying an "odno_title" extra by loading a web search for that title in
 * LinkActivity and showing a progress dialog for two seconds. At the same time
 * VideoFetcher.findSimilar runs on the io executor, and its result is handled on the UI thread.
 * When items come back and the search page is still shown, each item is probed on the db executor
 * and every probe result goes to webFragment.handleVideoList. The items are also wrapped in one
 * VideoInfo that observers are told about and webFragment shows. An empty result gives a toast
 * instead.
 */
package app.media;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import bolts.Task;

import com.drasavik.videocutter.LinkActivity;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

import app.download.DownloadItem;
import app.download.TaskRegistry;
import app.download.TimeFormatter;
import app.download.VideoFetcher;
import app.download.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchIntentReceiver extends BroadcastReceiver {

   public final LinkActivity activity;
   public SearchIntentReceiver(LinkActivity activity) {
      this.activity = activity;
   }
   @Override public void onReceive(Context context, Intent intent) {
      // The title is required; a broadcast without it does nothing.
      if (intent.getStringExtra("odno_title") == null) {
         return;
      }

      String title = intent.getStringExtra("odno_title");
      // Only the title is passed through Uri.encode; the " -youtube" suffix is appended after
      // encoding.
      String urlToLoad = "https://www.google.com/search?client=lightning&ie=UTF-8&oe=UTF-8&q="
          + Uri.encode(title)
          + " -youtube";
      LinkActivity.loadUrl(activity, urlToLoad, false);
      final ProgressDialog progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage("Searching in ok.ru");
      progressDialog.show();
      // The dialog is dismissed after 2000 ms on the activity's handler, whether or not the search
      // has finished; any exception from dismiss is ignored.
      LinkActivity.getHandler(activity).postDelayed(new Runnable() {
         @Override public void run() {
            try {
               progressDialog.dismiss();
            } catch (Exception ignored) {
            }
         }
      }, 2000);

      VideoFetcher.findSimilar(title, 5, TaskRegistry.ioExecutor)
          .continueWith(task -> {
             // Results are used only if the web view is still shown and its url still starts with
             // the search host; non-empty results on any other page fall through both branches
             // with no toast.
             if (TimeFormatter.isNotEmpty(task.getResult()) && LinkActivity.isWebShown(activity)
                 && activity.webFragment.getUrl().startsWith("https://www.google.com")) {
                List<DownloadItem> results = task.getResult();
                for (DownloadItem item : results) {

                   // Each probe starts without waiting for the others, and each result is handed
                   // on separately on the UI thread.
                   VideoFetcher.probeSource(TaskRegistry.dbExecutor, item, false)
                       .continueWith(probeTask -> {

                          // The web view is checked again because the probe finishes later and the
                          // page may have changed.
                          if (probeTask.getResult() != null && LinkActivity.isWebShown(activity)) {
                             activity.webFragment.handleVideoList(probeTask.getResult());
                          }

                          return null;
                       }, Task.UI_THREAD_EXECUTOR);

                }
                // The items go into a new ArrayList for the VideoInfo.
                ArrayList<DownloadItem> allInfos = new ArrayList<>();
                allInfos.addAll(results);
                VideoInfo videoInfo = new VideoInfo(allInfos, "odno");
                videoInfo.setFileName(title);
                VideoInfo.notifyObservers(videoInfo, null);
                activity.webFragment.showResult(videoInfo);
             } else if (!TimeFormatter.isNotEmpty(task.getResult())) {
                Toast.makeText(SelfApplication.instance, R.string.no_video_resource_title,
                    Toast.LENGTH_LONG).show();
             }
             return null;
          }, Task.UI_THREAD_EXECUTOR);
   }
}
