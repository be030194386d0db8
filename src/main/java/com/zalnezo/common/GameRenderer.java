package com.zalnezo.common;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer callbacks run on the GL thread, and each one hands straight to native code.
 */
class GameRenderer implements GLSurfaceView.Renderer
{
    private static final String TAG = "EngDebug";
    private static final boolean debugOn = false;
	
    // Constructor
    public GameRenderer() {
		if (debugOn) Log.i(TAG, "GameRenderer::GameRenderer > Starting...");
    }

	/** Called when the GL surface is created or recreated; initialises the native renderer.
	  * @param gl the GL interface.
	  * @param config the EGLConfig of the created surface.
	  */
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if (debugOn) Log.i(TAG, "GameRenderer::onSurfaceCreated >");
		// This runs again each time the surface is recreated, so native init can run more than
		// once in a process.
		nativeRendererInit();
	}
	
	/** Called when the surface has been recreated or resized; passes the new size to the native renderer.
	  * @param gl the GL interface.
	  * @param w the new width, in pixels, of the surface
	  * @param h the new height, in pixels, of the surface
	  */
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		if (debugOn) Log.i(TAG, "GameRenderer::onSurfaceChanged >");
		nativeResize(w,h);
	}
	
	/** This method is called whenever the current surface is lost in any way
	  */
	public void onSurfaceLost()
	{
		if (debugOn) Log.i(TAG, "GameRenderer::onSurfaceLost >");
	}

	/** Call the renderer to display the current frame. */
	public void onDrawFrame(GL10 gl)
	{
		if (debugOn) Log.i(TAG, "GameRenderer::onDrawFrame >");
		nativeRender();
	}

	/**
	 * Swaps whatever EGL surface is current on the calling thread. A thread with no current
	 * context finds no display or surface, so it logs and returns without swapping.
	 */
	public void swapBuffers()
	{
		if (debugOn) Log.i(TAG, "GameRenderer::swapBuffers >");
		
		EGL10 curEgl = (EGL10) EGLContext.getEGL();
		EGLDisplay curDisplay = curEgl.eglGetCurrentDisplay();
		
		if (curDisplay == EGL10.EGL_NO_DISPLAY ) {
			Log.e(TAG, "GameRenderer::swapBuffers > No default display");
			return;
		}
	
		EGLSurface curSurface = curEgl.eglGetCurrentSurface(EGL10.EGL_DRAW);
		if (curSurface == EGL10.EGL_NO_SURFACE) {
			Log.e(TAG, "GameRenderer::swapBuffers > No current surface");
			return;
		}
	
		curEgl.eglSwapBuffers(curDisplay, curSurface);
	}

	private native void nativeRendererInit();
  
	private native void nativeResize(int w, int h);

	private native void nativeRender();

	private native void nativeDone();
}
