/*
 * Stand-in for the native method of GameSounds (see Engine).
 */
package libcribbage;

import com.zalnezo.common.GameSounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GameSounds.class)
public class ShadowGameSounds {
	@RealObject private GameSounds mGameSounds;

	@Implementation
	protected void nativeInit()
	{
		Engine.sounds = mGameSounds;
		Engine.record("GameSounds.nativeInit");
	}
}
