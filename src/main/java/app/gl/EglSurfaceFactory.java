/*
 * Supplies EGL window surfaces to a GLSurfaceView and destroys them through the same EGL10
 * instance. Creation returns null instead of throwing when the display, config or native window is
 * missing, or when EGL raises an exception.
 */
package app.gl;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EglSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
    @Override
    public EGLSurface createWindowSurface(EGL10 egl10, EGLDisplay eglDisplay, EGLConfig eglConfig, Object o) {
        EGLSurface result = null;
        if (eglDisplay != null && eglConfig != null && o != null) {
            try {
                // The null attribute list asks EGL for its default surface attributes.
                result = egl10.eglCreateWindowSurface(eglDisplay, eglConfig, o, null);
            } catch (Exception e) {
                Log.e("EGLWindowSurfaceFactory", "eglCreateWindowSurface", e);
            }
        }
        return result;
    }

    @Override
    public void destroySurface(EGL10 egl10, EGLDisplay eglDisplay, EGLSurface eglSurface) {
        egl10.eglDestroySurface(eglDisplay, eglSurface);
    }
}
