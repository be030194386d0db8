/*
 * Stand-in for the native methods of GameGLSurfaceView (see Engine).
 */
package libcribbage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(className = "com.zalnezo.common.GameGLSurfaceView")
public class ShadowGameGLSurfaceView extends ShadowGLSurfaceView {
	@Implementation
	protected void nativeOnResume() { Engine.record("GameGLSurfaceView.nativeOnResume"); }

	@Implementation
	protected void nativeOnPause() { Engine.record("GameGLSurfaceView.nativeOnPause"); }

	@Implementation
	protected boolean nativeOnTouchEvent(int touchStatus, int maxNumPointers, int id, int x, int y)
	{
		Engine.record("GameGLSurfaceView.nativeOnTouchEvent", touchStatus, maxNumPointers, id, x, y);
		return false;
	}
}
