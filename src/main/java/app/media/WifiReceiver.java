/*
 * Passes each received intent to the app's wifi monitor and sends a "wifi_state" broadcast only
 * when the monitor's connected flag changes.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drasavik.videocutter.SelfApplication;

public class WifiReceiver extends BroadcastReceiver {
  public final SelfApplication application;

  public WifiReceiver(SelfApplication context) {
    super();
    application = context;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Read before the monitor handles the intent, so it can be compared with the state afterwards.
    boolean wifiIsUp = SelfApplication.getWifiMonitor(application).connected;
    SelfApplication.getWifiMonitor(application).handleIntent(intent);
    if (wifiIsUp != SelfApplication.getWifiMonitor(application).connected) {
      application.sendBroadcast(new Intent("wifi_state"));
    }
  }
}
