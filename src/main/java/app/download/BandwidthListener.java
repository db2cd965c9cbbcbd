/*
 * Bandwidth meter listener that ignores every sample it is given.
 */
package app.download;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class BandwidthListener implements BandwidthMeter.EventListener {
    @Override
    public final void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
    }
}
