/*
 * Stand-in for the device's EGL. Robolectric leaves javax classes to the JVM, where android-all's
 * EGL needs its native library, so this class comes first on the test class path. No display or
 * surface is current on any thread, as on a thread that no GL view has made current. Only what
 * GameRenderer.swapBuffers reaches; any other call is refused.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
			new Class<?>[] { EGL10.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "eglGetCurrentDisplay": return EGL10.EGL_NO_DISPLAY;
				case "eglGetCurrentSurface": return EGL10.EGL_NO_SURFACE;
				default: throw new UnsupportedOperationException(method.getName() + ": no EGL here");
				}
			});

	public static EGL getEGL() { return EGL_INSTANCE; }

	public abstract javax.microedition.khronos.opengles.GL getGL();
}
