package app.media;

import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.video.common.IndicatorView;
import com.drasavik.videocutter.R;

import app.download.TimeFormatter;

/**
 * Trim controller of the editor: the range indicator over the thumbnail strip, the trim-mode and
 * trim buttons, and the progress ticks of the player of the selected item. All times are in
 * microseconds. While trim mode is on, createRequest() turns the chosen range into a cut request.
 */
public class TrimControls implements TickTimer.Callback {

    /**
     * Callbacks of the editor that owns the controls (TrimModeListener).
     */
    public interface ModeListener {
        void loadClip(String url, long start, long end);

        void resetIcon();

        void onModeEnter();

        void onModeExit();
    }

    /**
     * The range to cut; trimming stays false until trim mode is entered.
     */
    public class TrimmingParams {
        public boolean trimming;
        public long start;
        public long end = C.TIME_END_OF_SOURCE;
    }

    /**
     * The media timeline of the selected item and the range picked on it.
     */
    public class TimeLine {
        public long duration;
        public long start;
        public long end = C.TIME_END_OF_SOURCE;

        public static void setEnd(TimeLine timeLine, long end) {
            timeLine.end = end;
        }
    }

    public final ModeListener listener;
    public final IndicatorView indicator;
    public final View trimButton;
    public final View modeButton;
    public final TickTimer progressUpdater = new TickTimer();
    public final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            onPlayerState(playWhenReady, playbackState);
        }
    };

    public String videoUrl;
    public TrimmingParams trimmingParams = new TrimmingParams();
    public TimeLine timeLine = new TimeLine();
    public long duration;
    public SimpleExoPlayer player;
    public boolean helpShowing;
    /**
     * Length of the cut range, or -1 for the whole file.
     */
    public long rangeLength = -1L;

    public TrimControls(View root, ModeListener listener) {
        this.listener = listener;
        indicator = root.findViewById(R.id.trim_indicator);
        trimButton = root.findViewById(R.id.trim_button);
        modeButton = root.findViewById(R.id.trim_mode_button);
        progressUpdater.listener = this;
        modeButton.setOnClickListener(v -> setTrimMode(!trimmingParams.trimming));
        trimButton.setOnClickListener(v -> playRange());
        refresh();
    }

    /**
     * Trim mode on: the help is shown once (AppPrefs.shouldShowTrimLimitDialog) and the current
     * range becomes the cut. Off: the whole file is taken again and the preview reloads.
     */
    public void setTrimMode(boolean on) {
        if (on) {
            if (AppPrefs.shouldShowTrimLimitDialog() && !helpShowing) {
                helpShowing = true;
                listener.onModeEnter();
            }
            trimmingParams.trimming = true;
            setRange(timeLine.start, timeLine.end);
        } else {
            trimmingParams = new TrimmingParams();
            rangeLength = -1L;
            listener.resetIcon();
            listener.onModeExit();
            if (videoUrl != null) {
                listener.loadClip(videoUrl, 0, C.TIME_END_OF_SOURCE);
            }
        }
        refresh();
    }

    /**
     * Takes a range picked on the indicator; an end below 0 means up to the end.
     */
    public void setRange(long start, long end) {
        timeLine.start = start;
        TimeLine.setEnd(timeLine, end);
        if (trimmingParams.trimming) {
            trimmingParams.start = start;
            trimmingParams.end = end;
            long last = end < 0 ? duration : end;
            rangeLength = last > start ? last - start : -1L;
        }
    }

    /**
     * Plays the chosen range in the item's player from its start.
     */
    public void playRange() {
        if (player == null) {
            return;
        }
        player.seekTo(timeLine.start / 1000L);
        player.setPlayWhenReady(true);
    }

    /**
     * Redraws the indicator and enables the buttons once the duration is known.
     */
    public void refresh() {
        boolean ready = player != null && duration > 0;
        modeButton.setEnabled(ready);
        trimButton.setEnabled(ready && trimmingParams.trimming);
        modeButton.setSelected(trimmingParams.trimming);
        if (indicator != null) {
            indicator.setDuration(timeLine.duration);
            indicator.setRange(timeLine.start, timeLine.end < 0 ? -1L : timeLine.end);
        }
    }

    /**
     * The selected item's size; the controls do not use it.
     */
    public void setItemSize(long size) {
    }

    /**
     * A frame position from the thumbnail player; the indicator shows it while nothing plays.
     */
    public void setPosition(long position) {
        if (!progressUpdater.running && indicator != null) {
            indicator.setProgress(position);
        }
    }

    /**
     * The cut request for the chosen range (trimStart / trimEnd as ffmpeg times); outside trim mode
     * a request for the whole file (no trim range), as LinkFetchFragment.downloadVideo expects; null
     * before an item is selected.
     */
    public DownloadRequest createRequest() {
        if (videoUrl == null) {
            return null;
        }
        if (!trimmingParams.trimming) {
            DownloadRequest whole = new DownloadRequest(videoUrl);
            whole.duration = duration > 0 ? duration / 1000L : 0L;
            return whole;
        }
        long start = Math.max(0L, trimmingParams.start);
        long end = trimmingParams.end < 0 ? duration : trimmingParams.end;
        if (end <= start) {
            return null;
        }
        DownloadRequest request = new DownloadRequest(videoUrl);
        request.trimStart = TimeFormatter.formatMicrosTime(start);
        request.trimEnd = TimeFormatter.formatMicrosTime(end);
        request.duration = (end - start) / 1000L;
        return request;
    }

    /**
     * Detaches from the player and clears the range, the mode and the ticks.
     */
    public void reset() {
        progressUpdater.running = false;
        progressUpdater.removeMessages(0);
        if (player != null) {
            player.removeListener(playerListener);
            player = null;
        }
        trimmingParams = new TrimmingParams();
        timeLine = new TimeLine();
        duration = 0L;
        rangeLength = -1L;
        if (indicator != null) {
            indicator.reset();
        }
        refresh();
    }

    /**
     * Ready: the duration is taken once; playing starts the progress ticks, anything else stops
     * them.
     */
    public void onPlayerState(boolean playWhenReady, int playbackState) {
        if (player == null) {
            return;
        }
        if (playbackState == Player.STATE_READY && duration <= 0) {
            duration = player.getDuration() != C.TIME_UNSET ? player.getDuration() * 1000L : -1L;
            timeLine.duration = duration;
            TimeLine.setEnd(timeLine, duration);
            refresh();
        }
        if (playbackState == Player.STATE_READY && playWhenReady) {
            if (!progressUpdater.running) {
                progressUpdater.start();
            }
        } else {
            progressUpdater.running = false;
        }
    }

    @Override
    public void onTick(long elapsed) {
        if (player == null) {
            progressUpdater.running = false;
            return;
        }
        long position = player.getCurrentPosition() * 1000L;
        // In trim mode playback stops at the end of the range.
        if (trimmingParams.trimming && trimmingParams.end > 0 && position >= trimmingParams.end) {
            player.setPlayWhenReady(false);
        }
        indicator.setProgress(position);
    }
}
