package app.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.fenredex.EThumbView;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;

import app.download.AppUtils;
import app.gl.ThumbRenderer;

/**
 * Thumbnail player of the editor: an ExoPlayer on its own worker thread that decodes the clip of
 * a PreviewSource into the thumbnail strip's surface (EThumbView / ThumbRenderer), one frame per
 * strip column.
 * Worker messages: 1 load (obj = PreviewSource), 2 next strip frame, 3 the media failed to load,
 * 11 drop the media, 12 release. UI messages: 1 = Long position (µs) of the frame drawn, 3 = the clip failed (hide
 * the trimmer).
 */
public class ThumbnailPlayer {
    public static final int MSG_LOAD = 1;
    public static final int MSG_NEXT_FRAME = 2;
    public static final int MSG_LOAD_FAILED = 3;
    public static final int MSG_DROP_MEDIA = 11;
    public static final int MSG_RELEASE = 12;
    public static final int UI_POSITION = 1;
    public static final int UI_FAILED = 3;

    public final Context context;
    public final Handler uiHandler;
    /**
     * Renderer events arrive here, on the main thread.
     */
    public final Handler eventHandler = new Handler(Looper.getMainLooper());
    public HandlerThread workerThread;
    public Handler handler;
    public PreviewSource previewSource;
    public MediaSource currentMedia;
    /**
     * Video renderer built by the editor (CustomRendererFactory) with eventHandler and a
     * ComponentListener; the worker player renders through it.
     */
    public Renderer renderer;
    public BaseRenderer videoRenderer;
    public EThumbView videoView;
    public SimpleExoPlayer exoPlayer;
    public int frame;
    public final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            uiHandler.sendEmptyMessage(UI_FAILED);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            eventHandler.post(() -> showVideoSize(videoSize));
        }
    };

    public ThumbnailPlayer(Context context, Handler ui) {
        this.context = context;
        this.uiHandler = ui;
        startThread();
    }

    public boolean isThreadAlive() {
        return workerThread != null && workerThread.isAlive();
    }

    public void startThread() {
        workerThread = new HandlerThread("ThumbnailPlayer");
        workerThread.start();
        handler = new Handler(workerThread.getLooper(), this::handleMessage);
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD:
                load((PreviewSource) msg.obj);
                return true;
            case MSG_NEXT_FRAME:
                nextFrame();
                return true;
            case MSG_LOAD_FAILED:
                handler.removeMessages(MSG_NEXT_FRAME);
                uiHandler.sendEmptyMessage(UI_FAILED);
                return true;
            case MSG_DROP_MEDIA:
                dropMedia();
                return true;
            case MSG_RELEASE:
                release();
                return true;
        }
        return false;
    }

    /**
     * Prepares the clip of source (start..end, µs) paused and without sound, then steps through
     * the strip frames.
     */
    public void load(PreviewSource source) {
        previewSource = source;
        if (exoPlayer == null) {
            final Renderer given = renderer;
            RenderersFactory factory = (eventHandler, videoListener, audioListener, textOutput, metadataOutput) ->
                    given != null ? new Renderer[]{given}
                            : new CustomRendererFactory(context).createRenderers(eventHandler, videoListener,
                            audioListener, textOutput, metadataOutput);
            exoPlayer = new SimpleExoPlayer.Builder(context, factory)
                    .setLooper(workerThread.getLooper())
                    .build();
            exoPlayer.addListener(playerListener);
            exoPlayer.setVolume(0f);
        }
        Surface surface = getSurface();
        if (surface != null) {
            exoPlayer.setVideoSurface(surface);
        }
        MediaSource media = new ProgressiveMediaSource.Factory(
                new DefaultDataSourceFactory(context, AppUtils.getUserAgent()))
                .createMediaSource(MediaItem.fromUri(Uri.parse(source.url)));
        // An unrecognized format ends the strip (ErrorListener -> MSG_LOAD_FAILED).
        media.addEventListener(handler, new ErrorListener(this));
        if (source.start > 0 || source.end != C.TIME_END_OF_SOURCE && source.end > 0) {
            media = new ClippingMediaSource(media, Math.max(0, source.start),
                    source.end > 0 ? source.end : C.TIME_END_OF_SOURCE);
        }
        currentMedia = media;
        frame = 0;
        handler.removeMessages(MSG_NEXT_FRAME);
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.setMediaSource(media);
        exoPlayer.prepare();
        handler.sendEmptyMessageDelayed(MSG_NEXT_FRAME, 50);
    }

    /**
     * Once the player is ready the current frame counts as drawn into column frame; the player
     * then seeks to the next column's position until every column is filled.
     */
    public void nextFrame() {
        if (exoPlayer == null || currentMedia == null) {
            return;
        }
        if (exoPlayer.getPlaybackState() != Player.STATE_READY) {
            if (exoPlayer.getPlaybackState() != Player.STATE_IDLE) {
                handler.sendEmptyMessageDelayed(MSG_NEXT_FRAME, 50);
            }
            return;
        }
        ThumbRenderer strip = videoView != null ? videoView.getRenderer() : null;
        int columns = strip != null ? Math.max(1, strip.columns) : 1;
        long positionUs = exoPlayer.getCurrentPosition() * 1000L + Math.max(0, previewSource.start);
        if (strip != null) {
            strip.frameIndex = frame;
            strip.frameReady = true;
            strip.surfaceView.requestRender();
        }
        uiHandler.obtainMessage(UI_POSITION, positionUs).sendToTarget();
        frame++;
        long durationMs = exoPlayer.getDuration();
        if (frame < columns && durationMs != C.TIME_UNSET && durationMs > 0) {
            exoPlayer.seekTo(durationMs * frame / columns);
            handler.sendEmptyMessageDelayed(MSG_NEXT_FRAME, 50);
        }
    }

    public void dropMedia() {
        handler.removeMessages(MSG_NEXT_FRAME);
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
        }
        currentMedia = null;
        previewSource = null;
    }

    /**
     * Releases the player and ends the worker thread; the renderer goes with the player, so the
     * editor builds a new one for the next preview.
     */
    public void release() {
        dropMedia();
        if (exoPlayer != null) {
            exoPlayer.removeListener(playerListener);
            exoPlayer.release();
            exoPlayer = null;
        }
        renderer = null;
        videoRenderer = null;
        workerThread.quitSafely();
    }

    /**
     * Maps x, a pixel on the thumbnail strip, to a position (µs) inside the current clip.
     */
    public long getPositionAt(long x) {
        if (previewSource == null || videoView == null || videoView.getWidth() <= 0 || exoPlayer == null) {
            return 0;
        }
        long start = Math.max(0, previewSource.start);
        long end = previewSource.end > 0 ? previewSource.end : start + Math.max(0, exoPlayer.getDuration()) * 1000L;
        return start + (end - start) * x / videoView.getWidth();
    }

    public Surface getSurface() {
        if (videoView == null || videoView.getRenderer() == null
                || videoView.getRenderer().renderTarget == null) {
            return null;
        }
        return videoView.getRenderer().renderTarget.surface;
    }

    public void showVideoSize(VideoSize size) {
        if (videoView != null && size.width > 0 && size.height > 0) {
            videoView.onVideoSizeChanged(size.width, size.height, size.unappliedRotationDegrees,
                    size.pixelWidthHeightRatio);
        }
    }

    /**
     * Listener of the editor-built video renderer: sizes go to the strip view.
     */
    public class ComponentListener implements VideoRendererEventListener, MetadataOutput {
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            showVideoSize(videoSize);
        }

        @Override
        public void onMetadata(Metadata metadata) {
        }
    }
}
