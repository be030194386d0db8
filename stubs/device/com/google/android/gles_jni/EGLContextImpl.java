/*
 * Stand-in for the device's EGL context handle (see javax.microedition.khronos.egl.EGLContext in
 * this folder): android-all's makes a GL that needs the native library as soon as EGL10's
 * EGL_NO_CONTEXT is built. This one holds the handle and has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long ctx) { mEGLContext = ctx; }

	@Override
	public GL getGL() { throw new UnsupportedOperationException("getGL: no GL here"); }
}
