/*
 * Stand-in for the native methods of GameActivity (see Engine).
 */
package libcribbage;

import android.content.res.AssetManager;

import com.zalnezo.common.GameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
	@RealObject private GameActivity mGameActivity;

	@Implementation
	protected void nativeInit(AssetManager assetManager, String docsPath)
	{
		Engine.activity = mGameActivity;
		Engine.record("GameActivity.nativeInit", assetManager, docsPath);
	}

	@Implementation
	protected void nativeOnCreate() { Engine.record("GameActivity.nativeOnCreate"); }

	@Implementation
	protected void nativeOnStart() { Engine.record("GameActivity.nativeOnStart"); }

	@Implementation
	protected void nativeOnPause() { Engine.record("GameActivity.nativeOnPause"); }

	@Implementation
	protected void nativeOnResume() { Engine.record("GameActivity.nativeOnResume"); }

	@Implementation
	protected void nativeOnStop() { Engine.record("GameActivity.nativeOnStop"); }

	@Implementation
	protected void nativeOnDestroy() { Engine.record("GameActivity.nativeOnDestroy"); }

	@Implementation
	protected boolean nativeOnKeyEvent(int type, int keyCode)
	{
		Engine.record("GameActivity.nativeOnKeyEvent", type, keyCode);
		return false;
	}

	@Implementation
	protected void nativeOnKeyboardFinished(String result) { Engine.record("GameActivity.nativeOnKeyboardFinished", result); }

	@Implementation
	protected void nativeOnPhotoSelected(String uri) { Engine.record("GameActivity.nativeOnPhotoSelected", uri); }

	@Implementation
	protected void nativeNoRenderTimerCallback(boolean appWantsToClose, int myContextVisible)
	{
		Engine.record("GameActivity.nativeNoRenderTimerCallback", appWantsToClose, myContextVisible);
	}

	@Implementation
	protected boolean nativeHideTitleBarOnCreation()
	{
		Engine.record("GameActivity.nativeHideTitleBarOnCreation");
		return false;
	}
}
