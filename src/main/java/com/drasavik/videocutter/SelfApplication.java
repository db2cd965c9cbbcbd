/*
 * Sets up process-wide state at startup. It publishes itself as a static instance, loads the saved
 * preference flags, enables Firebase Analytics, configures the rating prompt, and starts app
 * services, host blocking and Crashlytics through Fabric. It then tracks Wi-Fi state through a
 * WifiStateMonitor and a receiver registered for Wi-Fi state, network state and signal-strength
 * broadcasts. On memory pressure it empties the shared player pool, and two helpers report
 * connectivity.
 */
package com.drasavik.videocutter;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.beta.Beta;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.exoplayer2.SimpleExoPlayer;

import app.download.AppRatingState;
import app.download.AppServices;
import app.download.BlockedHosts;
import app.download.PlayerManager;
import app.download.WifiStateMonitor;
import app.media.AppPrefs;
import app.media.RateCallback;
import app.media.WifiReceiver;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class SelfApplication extends Application {
    public static boolean enabled;
    public static SelfApplication instance;
    public WifiStateMonitor wifiMonitor;

    public static WifiStateMonitor getWifiMonitor(SelfApplication application) {
        return application.wifiMonitor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first, because SettingsActivity.loadPreferences reads
        // SelfApplication.instance.
        instance = this;
        SettingsActivity.loadPreferences();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        AppRatingState.rateConfig = new AppRatingState.Config(2, 8);
        AppRatingState.callback = new RateCallback(this);
        AppServices.init(this);
        BlockedHosts.initialize(this);
        Kit[] kitArray = {new Crashlytics(new Answers(), new Beta(), new CrashlyticsCore(1.0f, null, null, false))};
        Fabric.with(this, kitArray);

        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // The monitor is created before the receiver is registered, so it exists when the first
        // Wi-Fi broadcast arrives.
        wifiMonitor = new WifiStateMonitor((WifiManager) getSystemService(WIFI_SERVICE));
        registerReceiver(new WifiReceiver(this), filter);
        AppPrefs.loadSettings();
        WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
        // Seeds the connected flag before any broadcast: true whenever the Wi-Fi service exists
        // and returns a connection info object.
        wifiMonitor.connected = manager != null && manager.getConnectionInfo() != null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // This covers the background, moderate and complete trim levels, all of which are at least
        // TRIM_MEMORY_BACKGROUND.
        if (level >= TRIM_MEMORY_BACKGROUND) {
            if (PlayerManager.INSTANCE != null) {
                // Release every pooled player
                while (true) {
                    // Each acquire takes a player out of the pool, and the loop stops at the first
                    // null.
                    SimpleExoPlayer player = PlayerManager.INSTANCE.playerPool.acquire();
                    if (player == null) break;
                    player.release();
                }
            }
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // Needs an active network that is both available and connected, and a missing
            // ConnectivityManager counts as offline.
            return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        }
        return false;
    }

    public boolean isWifiConnected() {
        // A connection still being set up counts as connected here.
        return wifiMonitor.connected || wifiMonitor.connecting;
    }
}
