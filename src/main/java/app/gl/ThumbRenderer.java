package app.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.fenredex.EThumbView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.media.ThumbnailPlayer;

/**
 * stand-in for the GL thumbnail renderer: it keeps the fields and calls that EThumbView,
 * LinkFetchFragment and the thumbnail player use (frame size, strip scale and columns, the
 * render target surface, the frame counters) and draws no video frames; each frame only clears
 * the view.
 */
public class ThumbRenderer implements GLSurfaceView.Renderer {

    /**
     * The surface the thumbnail player decodes into.
     */
    public static class RenderTarget {
        public final Surface surface = new Surface(new SurfaceTexture(0));
    }

    /**
     * Size of the view's GL surface, set in onSurfaceChanged.
     */
    public static class FrameSize {
        public int width;
        public int height;
    }

    public final GLSurfaceView surfaceView;
    public RenderTarget renderTarget;
    public ThumbnailPlayer player;
    public boolean playerAttached;
    public float scale = 1f;
    public int columns = 1;
    public final FrameSize frameSize = new FrameSize();
    public boolean clearRequested;
    public int frameIndex;
    public boolean frameReady;

    public ThumbRenderer(EThumbView view) {
        surfaceView = view;
    }

    /**
     * Called once the player is assigned: creates the render target the player draws into.
     */
    public void configure() {
        if (renderTarget == null) {
            renderTarget = new RenderTarget();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        frameSize.width = width;
        frameSize.height = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (clearRequested) {
            clearRequested = false;
            frameIndex = 0;
        }
    }
}
