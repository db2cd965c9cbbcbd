package com.drasavik.videocutter;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import d.c.a.a.b_2;
import d.c.a.b.a_2;
import d.c.a.c.Y;
import d.e.a.a.K;
import d.e.a.a.h.k_2;
import d.e.a.a.l.p;

import app.download.AppRatingState;
import app.download.AppServices;
import app.download.BlockedHosts;
import app.download.PlayerManager;
import app.download.WifiStateMonitor;
import app.media.AppPrefs;
import app.media.RateCallback;
import app.media.WifiReceiver;

import f.a.a.a.f_2;
import f.a.a.a.m;

import java.util.Collections;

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
        // This must come before loadPreferences, which reads preferences through
        // SelfApplication.instance.
        instance = this;
        SettingsActivity.loadPreferences();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        AppRatingState.e = new AppRatingState.Config(2, 8);
        AppRatingState.f = new RateCallback(this);
        AppServices.init(this);
        BlockedHosts.initialize(this);
        m[] kitArray = {new d.c.a.a_2(new b_2(), new a_2(), new Y(1.0f, null, null, false))};
        f_2.a(this, kitArray);

        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // The monitor exists before the receiver is registered, so broadcasts never arrive before
        // it is set.
        wifiMonitor = new WifiStateMonitor((WifiManager) getSystemService(WIFI_SERVICE));
        registerReceiver(new WifiReceiver(this), filter);
        AppPrefs.loadSettings();
        WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
        // This checks only that the manager and its connection info exist, not the link state.
        wifiMonitor.connected = manager != null && manager.getConnectionInfo() != null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // This covers TRIM_MEMORY_BACKGROUND and every higher level.
        if (level >= TRIM_MEMORY_BACKGROUND) {
            if (PlayerManager.INSTANCE != null) {
                // Release every pooled player
                while (true) {
                    K player = (K) PlayerManager.INSTANCE.playerPool.a();
                    if (player == null) break;
                    player.n.a();
                    player.c.v();
                    player.v();
                    if (player.q != null) {
                        if (player.r) {
                            player.q.release();
                        }
                        player.q = null;
                    }

                    if (player.B != null) {
                        ((k_2) player.B).a(player.m);
                        player.B = null;
                    }

                    ((p) player.l).f.a(player.m);
                    player.C = Collections.emptyList();
                }
            }
        }
    }

    /**
     * Returns false when the service or the active network is missing, or when the network is not
     * both available and connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        }
        return false;
    }

    /**
     * A connection still in progress counts as connected.
     */
    public boolean isWifiConnected() {
        return wifiMonitor.connected || wifiMonitor.connecting;
    }
}
