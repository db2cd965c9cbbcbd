/*
 * Turns local download-progress broadcasts into updates of LinkActivity's ready icon, animated
 * download icon and progress bar. A positive "_progress" extra means the download is still
 * running. Zero, a negative value or a missing extra (read as -1) takes the finished branch, which
 * stops the animation, resets and hides the bar and shows the downloaded icon. All views are
 * reached through LinkActivity's static accessors on the activity held by this receiver.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.drasavik.videocutter.LinkActivity;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

public class DownloadProgressReceiver extends BroadcastReceiver {
   /**
    * Activity whose views every branch of onReceive reads and changes through LinkActivity's
    * static getters.
    */
   public final LinkActivity activity;

   public DownloadProgressReceiver(LinkActivity activity) {
      super();
      this.activity = activity;
   }

   @Override public void onReceive(Context context, Intent intent) {
      // A missing extra gives -1, so a broadcast without "_progress" is handled like a finished
      // download.
      int progress = intent.getIntExtra("_progress", -1);
      if (progress > 0) {
         // The identity check means the ready icon is switched to the download drawable only once
         // per download; later ticks skip the rebind, the tint reset and the visibility change.
         if (LinkActivity.getReadyIcon(activity).getDrawable() != LinkActivity.getDownloadIcon(activity)) {
            LinkActivity.getReadyIcon(activity).setSelected(true);
            LinkActivity.getReadyIcon(activity).setImageDrawable(LinkActivity.getDownloadIcon(activity));
            // Clearing the tint list removes the tint that the finished branch applies to the
            // downloaded icon.
            ImageViewCompat.setImageTintList(LinkActivity.getReadyIcon(activity), null);
            LinkActivity.getReadyIcon(activity).setVisibility(View.VISIBLE);

         }
         AnimatedVectorDrawableCompat icon = LinkActivity.getDownloadIcon(activity);
         // start is called only when the animation is not already running, so each progress tick
         // does not start it again.
         boolean running = icon.isRunning();
         if (!running) {
            LinkActivity.getDownloadIcon(activity).start();
         }

         // While the download list is shown, the toolbar bar stays hidden.
         if (LinkActivity.getDownloadFragment(activity) != null
             && LinkActivity.getDownloadFragment(activity).isListShown()) {
            // The bar is hidden for every tick while the list is shown and is shown again by the
            // first tick after the list closes.
            LinkActivity.getDownloadProgress(activity).setVisibility(View.GONE);
         } else {
            LinkActivity.getDownloadProgress(activity).setVisibility(View.VISIBLE);
            LinkActivity.getDownloadProgress(activity).setProgress(progress);
         }
      } else {
         // The file name may be null or empty; that case decides whether the icon ends selected
         // and whether a toast appears.
         String fileName = intent.getStringExtra("_file_name");
         AnimatedVectorDrawableCompat icon = LinkActivity.getDownloadIcon(activity);
         icon.stop();
         // The bar is reset to zero before hiding, so the next download starts from an empty bar.
         LinkActivity.getDownloadProgress(activity).setProgress(0.0F);
         LinkActivity.getDownloadProgress(activity).setVisibility(View.GONE);
         LinkActivity.getReadyIcon(activity).setVisibility(View.VISIBLE);
         LinkActivity.getReadyIcon(activity).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_file_downloaded));
         // Unlike the progress branch, which clears the tint, the downloaded icon is tinted with
         // the activity's selected colors.
         ImageViewCompat.setImageTintList(LinkActivity.getReadyIcon(activity), LinkActivity.getSelectedColors(activity));
         // Records completion on the activity; the progress branch never sets it back to false.
         LinkActivity.setDownloadFinished(activity, true);
         if (!TextUtils.isEmpty(fileName)) {
            LinkActivity.getReadyIcon(activity).setSelected(true);
            // The toast uses the application instance rather than the activity as its context.
            Toast.makeText(SelfApplication.instance, fileName, Toast.LENGTH_LONG).show();
         } else {
            LinkActivity.getReadyIcon(activity).setSelected(false);
            LinkActivity.getDownloadProgress(activity).setVisibility(View.GONE);
         }
      }
   }
}
