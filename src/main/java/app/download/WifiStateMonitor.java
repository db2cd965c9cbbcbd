/*
 * Keeps the latest Wi-Fi state taken from system broadcasts. Each call to handleIntent updates
 * only the fields tied to its action, so the fields reflect whichever broadcasts have been handed
 * in so far.
 */
package app.download;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiStateMonitor {
    public final WifiManager wifiManager;
    public int signalLevel;
    public int rssi;
    public int wifiState;
    public boolean connected;
    public boolean connecting;

    public WifiStateMonitor(WifiManager mgr) {
        this.wifiManager = mgr;
    }

    public void handleIntent(Intent intent) {
        String action = intent.getAction();

        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);
        }
        else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // connecting is true only while the link is still coming up, so at most one of
            // connecting and connected is true.
            connecting = networkInfo != null && !networkInfo.isConnected()
                    && networkInfo.isConnectedOrConnecting();
            connected = networkInfo != null && networkInfo.isConnected();
            if(connected) {
                WifiInfo wifiInfo = null;
                // The info carried by the broadcast is preferred; the manager's current connection
                // info is the fallback.
                if (intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO) != null) {
                    wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                } else {
                    wifiInfo = wifiManager.getConnectionInfo();
                }

                // When the info has no SSID, the configured networks are scanned for the entry
                // with the same network id, stopping at the first match.
                if (null != wifiInfo && null == wifiInfo.getSSID()) {
                    List<WifiConfiguration> configuredWifiList = wifiManager.getConfiguredNetworks();
                    final int N = configuredWifiList.size();
                    for (int i = 0; i < N; ++i) {
                        if (configuredWifiList.get(i).networkId == wifiInfo.getNetworkId()) {
                            String SSID = configuredWifiList.get(i).SSID;
                            break;
                        }
                    }
                }
            }
        } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            // A missing extra gives -200, and calculateSignalLevel with 5 levels maps the rssi to
            // a level from 0 to 4.
            rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200);
            int numberOfLevels = 5;
            signalLevel = WifiManager.calculateSignalLevel(

                    rssi, numberOfLevels);
        }
    }
}
