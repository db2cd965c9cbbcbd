package app.download;

import app.media.DownloadRequest;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.google.android.exoplayer2.C;

import java.math.BigDecimal;

/**
 * Bridges FFmpeg progress callbacks into UI listener.
 */
public class ProgressBridge implements StatisticsCallback {
    public final DownloadRequest request;
    public final Downloader.DownloadingListener listener;

    public ProgressBridge(Downloader downloader, DownloadRequest request, Downloader.DownloadingListener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void apply(Statistics info) {
        if(info == null)
            return;
        int progress = info.getTime();
        // When the duration is 0 or C.TIME_UNSET, the total rounds up to the next 20000
        // step. For example, progress 45000 gives a total of 60000, so 75%.
        long total = request.duration == 0 || request.duration == C.TIME_UNSET ? (progress / 20000 + 1) * 20000 : request.duration;
        BigDecimal completed = new BigDecimal(progress).multiply(new BigDecimal(100));
        progress = completed.divide(new BigDecimal(total), BigDecimal.ROUND_HALF_UP).intValue();

        listener.onProgress(progress);
    }

}
