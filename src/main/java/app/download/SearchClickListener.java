/*
 * Handles the search button of the restricted-link dialog and the result of the archive fetch that
 * it can start. Without archive mode, a click broadcasts the search intent with the query locally
 * and closes the dialog. In archive mode, it shows the progress view and fetches formats, and
 * SearchResultCallback then calls handleRatingResult on the UI thread. That method either delivers
 * the items at once or first routes the user through the rating dialog, the store or the feedback
 * dialog, reading and writing force-rate state in AppPrefs and shared preferences.
 */
package app.download;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drasavik.videocutter.LinkActivity;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

import app.media.Analytics;
import app.media.AppPrefs;
import app.media.ResultCallback;

import bolts.Task;

import app.logging.ErrorLogger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

public final class SearchClickListener
        implements View.OnClickListener {

    public final boolean processArchive;
    public final Intent searchIntent;
    public final String query;
    public final Dialog dialog;
    public final View progressView;
    public final LinkActivity activity;
    public final String url;
    public final ResultCallback callback;

    public SearchClickListener(boolean processArchive, Intent searchIntent, String query,
                               Dialog dialog, View progressView, LinkActivity activity,
                               String url, ResultCallback callback) {

        this.processArchive = processArchive;
        this.searchIntent = searchIntent;
        this.query = query;
        this.dialog = dialog;
        this.progressView = progressView;
        this.activity = activity;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {

        // Without archive mode this does the same as RelatedSearchClickListener.
        if (!processArchive) {
            searchIntent.putExtra("odno_title", query);
            LocalBroadcastManager.getInstance(SelfApplication.instance).sendBroadcast(searchIntent);
            dialog.dismiss();
        } else {

            Analytics.logEvent("archive_search",
                    String.valueOf(AppPrefs.forceRateOptout));

            progressView.setVisibility(View.VISIBLE);

            VideoFetcher.fetchFormats(activity.getApplicationContext(), url)
                    .continueWith(new SearchResultCallback(progressView, activity, dialog, callback),
                            Task.UI_THREAD_EXECUTOR, null);
        }
    }

    /**
     * A null result only shows a toast. The first success with forceRate false sets forceRate,
     * persists it as force_rate and delivers at once. Later successes go through the rating dialog
     * until the user is opted out, after which they are delivered directly again.
     */
    public static Object handleRatingResult(final View progressView, final LinkActivity activity,
                                     final Dialog dialog, final ResultCallback callback, Task<List<DownloadItem>> t) {

        progressView.setVisibility(View.GONE);
        final List<DownloadItem> result = t.getResult();

        if (result != null) {

            if (!AppPrefs.forceRate || AppPrefs.forceRateOptout) {
                if (true != AppPrefs.forceRate) {
                    AppPrefs.forceRate = true;
                    PreferenceManager.getDefaultSharedPreferences(
                            SelfApplication.instance).edit().putBoolean("force_rate", true).apply();
                }
                dialog.dismiss();
                callback.onResult(result);
            } else {

                DialogUtils.showRatingDialog(activity, dialog, (v) -> {

                    //Stars for rate
                    RatingBar stars = dialog.findViewById(R.id.rate_stars);
                    // A missing rating bar counts as five stars. The float is truncated, so 4.5
                    // stars becomes 4 and takes the feedback path.
                    final int rating = null != stars ? (int) stars.getRating() : 5;

                    if (rating == 5) {

                        Analytics.instance.tracker.logEvent("archive_rate_agree", null);

                        // Five stars opens the store and posts cancel on the clicked view after
                        // rate_wait milliseconds.
                        AppUtils.openStore(activity);

                        final Runnable cancel = () -> {
                            // The result is delivered only if the activity is not resumed when the
                            // delay ends. The user is then opted out in AppRatingState and
                            // AppPrefs, so later results skip the rating dialog; an
                            // IllegalArgumentException from dismissing or delivering is logged.
                            if (!activity.resumed) {

                                AppRatingState.setOptedOut(activity, true);
                                AppPrefs.setForceRateOptout(true);
                                try {
                                    dialog.dismiss();
                                    callback.onResult(result);
                                } catch (IllegalArgumentException e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        };

                        // Activated value first, then the default, else 0
                        long rateWait = FirebaseRemoteConfig.getInstance().getLong("rate_wait");

                        v.postDelayed(cancel, rateWait);
                    } else {

                        // Fewer than five stars closes the rating dialog and asks for feedback.
                        // Cancelling delivers the result only when open_video_on_cancel is set,
                        // while submitting opts out, stores the rating and always delivers.
                        dialog.dismiss();
                        DialogUtils.showRatingFeedbackDialog(R.style.AppTheme_Light_Dialog,
                                String.valueOf(rating), activity,
                                () -> {
                                    if (FirebaseRemoteConfig.getInstance().getBoolean("open_video_on_cancel")) {
                                        callback.onResult(result);
                                    }
                                },
                                () -> {
                                    AppPrefs.setForceRateOptout(true);
                                    AppPrefs.setLocalRate(rating);
                                    callback.onResult(result);
                                });
                    }
                }, () -> {

                    // Rate later logs the event, closes the dialog and delivers only when
                    // open_video_on_cancel is set. It does not opt the user out, so the next
                    // result asks again.
                    Analytics.instance.tracker.logEvent("youtube_rate_cancel", null);
                    dialog.dismiss();
                    if (FirebaseRemoteConfig.getInstance().getBoolean("open_video_on_cancel")) {
                        callback.onResult(result);
                    }
                });
            }
        } else {
            Toast.makeText(activity, R.string.no_video_resource_title,
                    Toast.LENGTH_SHORT).show();
        }
        return null;
    }
}
