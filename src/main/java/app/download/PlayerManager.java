/*
 * Hands out ExoPlayer instances from a small pool owned by one static instance, building a new
 * player only when the pool is empty. New players share a single bandwidth meter and the load
 * control kept in AppServices. Callers hand players back through releasePlayer, and up to three
 * are kept for reuse.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.drasavik.videocutter.SelfApplication;

import androidx.core.util.Pools;

public class PlayerManager {
    public static PlayerManager INSTANCE;

    static {
        PlayerManager.INSTANCE = new PlayerManager();
    }

    /**
     * SimplePool.release returns false when the pool is full and throws IllegalStateException if
     * that same player is already pooled.
     */
    public Pools.SimplePool<SimpleExoPlayer> playerPool = new Pools.SimplePool<>(3);

    public SimpleExoPlayer acquirePlayer() {
        SimpleExoPlayer acquired = playerPool.acquire();
        if (acquired == null) {
            SelfApplication application = SelfApplication.instance;
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(application);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector();
            // The meter is created on the first build and reused by every later player.
            if (AppServices.bandwidthMeter == null) {
                // shared meter, its samples are reported on the main thread
                AppServices.bandwidthMeter = new DefaultBandwidthMeter.Builder(application).build();
                AppServices.bandwidthMeter.addEventListener(new Handler(Looper.getMainLooper()), new BandwidthListener());
            }
            // Util.getCurrentOrMainLooper gives the calling thread's looper, or the main looper if it has none.
            acquired = new SimpleExoPlayer.Builder(application, renderersFactory).setTrackSelector(trackSelector)
                    .setLoadControl(AppServices.loadControl).setBandwidthMeter(AppServices.bandwidthMeter)
                    .setLooper(Util.getCurrentOrMainLooper()).build();
            // movie content, audio focus handled by the player
            acquired.setAudioAttributes(new AudioAttributes.Builder().setContentType(C.CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA).build(), true);
        }
        return acquired;
    }

    public boolean releasePlayer(SimpleExoPlayer simpleExoPlayer) {
        if (simpleExoPlayer == null) {
            // A null player is accepted and reported as not pooled.
            return false;
        }
        // This only stores the reference and never calls the player's own release; on false the
        // caller still holds an unpooled player.
        return playerPool.release(simpleExoPlayer);
    }

}
