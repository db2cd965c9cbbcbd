/*
 * Reacts to "wifi_state" broadcasts for LinkActivity. When Wi-Fi is not connected it shows the
 * activity's Wi-Fi banner, one second later if the banner view does not exist yet. When Wi-Fi is
 * connected it schedules the activity's show-home runnable 500 ms ahead and hides the banner.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.drasavik.videocutter.LinkActivity;
import com.drasavik.videocutter.SelfApplication;

public class WifiStateReceiver extends BroadcastReceiver {
   public final LinkActivity activity;

   public WifiStateReceiver(LinkActivity activity) {
      super();
      this.activity = activity;
   }

   @Override public void onReceive(Context context, Intent intent) {
      if (intent != null && "wifi_state".equals(intent.getAction())) {
         // Connection state is read from the application at receive time, not from the intent.
         if (!SelfApplication.instance.isWifiConnected()) {
            if (LinkActivity.getWifiDisabledView(activity) == null) {
               // When the banner view has not been created yet, showWifiBanner runs after a 1000
               // ms delay instead of at once.
               LinkActivity.getHandler(activity).postDelayed(new Runnable() {
                  @Override public void run() {
                     LinkActivity.showWifiBanner(WifiStateReceiver.this.activity);
                  }
               }, 1000);
            } else {
               LinkActivity.showWifiBanner(activity);
            }
         } else {
            // Removing before posting leaves one pending run when the getter returns the same
            // Runnable, so repeated broadcasts run it once, 500 ms after the latest.
            LinkActivity.getHandler(activity).removeCallbacks(LinkActivity.getShowHomeRunnable(activity));
            LinkActivity.getHandler(activity).postDelayed(LinkActivity.getShowHomeRunnable(activity), 500);
            // Without the banner view there is nothing to hide.
            if (LinkActivity.getWifiDisabledView(activity) != null)
               LinkActivity.getWifiDisabledView(activity).setVisibility(View.GONE);
         }
      }
   }
}
