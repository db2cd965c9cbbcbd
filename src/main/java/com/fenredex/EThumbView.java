/*
 * Hosts a ThumbRenderer on a GL surface and sizes its thumbnail grid from the playing video's
 * shape. The constructor installs the EGL factory and config chooser before resetRenderer calls
 * setRenderer, because GLSurfaceView rejects those setters once a renderer is set.
 * setSimpleExoPlayer links the player, this view and the renderer, then configures the renderer
 * before marking it attached. onPause releases the render target's surface.
 */
package com.fenredex;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.google.android.exoplayer2.video.VideoListener;
import app.gl.EglConfigChooser;
import app.gl.EglContextFactory;
import app.gl.GlFilter;
import app.gl.ThumbRenderer;
import app.media.ThumbnailPlayer;

public class EThumbView extends GLSurfaceView implements VideoListener {

    public float aspectRatio = 1.0f;
    public ThumbRenderer renderer;

    public EThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextFactory(new EglContextFactory());
        setEGLConfigChooser(new EglConfigChooser());
        resetRenderer();
    }

    public void resetRenderer() {
        renderer = new ThumbRenderer(this);
        setRenderer(renderer);
        if (renderer.renderTarget != null) {
            renderer.renderTarget.surface.release();
        }
    }

    public ThumbRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (renderer.renderTarget != null) {
            renderer.renderTarget.surface.release();
        }
    }

    public void setSimpleExoPlayer(ThumbnailPlayer player) {
        player.videoView = this;
        renderer.player = player;
        renderer.configure();
        renderer.playerAttached = true;
    }

    public void setGlFilter(GlFilter glFilter) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The display aspect is the frame ratio corrected by the pixel shape, e.g. 1920x1080 with
        // square pixels gives about 1.78.
        aspectRatio = (float) width / height * pixelWidthHeightRatio;

        renderer.scale = aspectRatio;
        // Columns are how many frames of that aspect fill the strip, e.g. a 400x100 frameSize at
        // 1.78 gives ceil(2.25) = 3; under 8 this becomes 5 columns with scale 5/3.
        renderer.columns = (int) Math.ceil(renderer.frameSize.width / (renderer.scale * renderer.frameSize.height));
        int columns = renderer.columns;
        if (columns < 8) {
            renderer.columns += 2;
            renderer.scale = renderer.columns * 1f / columns;
        } else {
            renderer.scale = 1f;
        }

        requestLayout();
    }

    @Override
    public void onRenderedFirstFrame() {

    }
}
