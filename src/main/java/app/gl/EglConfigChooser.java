/*
 * Asks EGL for every config that matches the spec, then walks them to prefer one whose colour
 * channels are exactly 8 bits each. EGL treats the sizes in the spec as minimums, so a match can
 * still have deeper channels.
 */
package app.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGBA8888 config, without depth or stencil, that can render OpenGL ES 2.0.
 */
public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * EGL's renderable-type bit for OpenGL ES 2.0, which EGL10 does not define.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] spec = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        int[] count = new int[1];
        // The first call passes a null array only to learn how many configs match. Zero matches
        // throws before any array is allocated.
        if (!egl.eglChooseConfig(display, spec, null, 0, count) || count[0] <= 0) {
            throw new IllegalArgumentException("No RGBA8888 config");
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        if (!egl.eglChooseConfig(display, spec, configs, configs.length, count)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        // The list may also hold deeper configs; the first exact 8/8/8/8 one is taken.
        for (EGLConfig config : configs) {
            if (attribute(egl, display, config, EGL10.EGL_RED_SIZE) == 8
                    && attribute(egl, display, config, EGL10.EGL_GREEN_SIZE) == 8
                    && attribute(egl, display, config, EGL10.EGL_BLUE_SIZE) == 8
                    && attribute(egl, display, config, EGL10.EGL_ALPHA_SIZE) == 8) {
                return config;
            }
        }
        // Reached only when no config reports exactly 8 bits per channel, so the result may have
        // deeper channels.
        return configs[0];
    }

    private int attribute(EGL10 egl, EGLDisplay display, EGLConfig config, int name) {
        int[] value = new int[1];
        // A failed attribute query reads as 0, so that config fails the 8-bit test.
        return egl.eglGetConfigAttrib(display, config, name, value) ? value[0] : 0;
    }
}
