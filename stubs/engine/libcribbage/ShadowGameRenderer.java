/*
 * Stand-in for the native methods of GameRenderer (see Engine).
 */
package libcribbage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.zalnezo.common.GameRenderer")
public class ShadowGameRenderer {
	@Implementation
	protected void nativeRendererInit() { Engine.record("GameRenderer.nativeRendererInit"); }

	@Implementation
	protected void nativeResize(int w, int h) { Engine.record("GameRenderer.nativeResize", w, h); }

	@Implementation
	protected void nativeRender() { Engine.record("GameRenderer.nativeRender"); }

	@Implementation
	protected void nativeDone() { Engine.record("GameRenderer.nativeDone"); }
}
