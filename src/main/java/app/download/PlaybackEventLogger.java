package app.download;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * The callback keeps no state and returns nothing.
 */
public final class PlaybackEventLogger implements BandwidthMeter.EventListener {
    @Override
    public final void onBandwidthSample(int i, long j, long j2) {
        String.valueOf(j2);
    }
}
