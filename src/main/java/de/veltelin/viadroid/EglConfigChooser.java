/*
 * Picks the EGL config for the play screen's GL surface by asking for a depth buffer of at least
 * 16 bits.
 */
package de.veltelin.viadroid;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class EglConfigChooser
        implements GLSurfaceView.EGLConfigChooser {
    final PlayActivity activity;

    EglConfigChooser(PlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attributes = {EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // With room for only one result, the first matching config that the driver lists is the
        // one returned.
        egl.eglChooseConfig(display, attributes, configs, 1, numConfigs);
        return configs[0];
    }
}
