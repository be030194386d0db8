/*
 * Launches the game activity under Robolectric and checks three things: its content view is the GL
 * surface view, the engine receives init, create, start and resume in that order, and the engine
 * is handed the activity, a sounds object and a billing object. Engine.reset() runs first, so the
 * recorded calls start empty.
 */
package com.zalnezo.CribbageLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.util.List;

import libcribbage.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CribbageLiteActivityTest {
	@Before
	public void setUp() { Engine.reset(); }

	@Test
	public void launchStartsTheEngine()
	{
		CribbageLiteActivity activity = Robolectric.buildActivity(CribbageLiteActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals("GameGLSurfaceView", content.getChildAt(0).getClass().getSimpleName());

		List<String> calls = Engine.calls();
		// The init entry carries the asset manager and the files directory path as its arguments,
		// so the expected text is built from the same activity. A missing entry gives -1, which
		// the 0 <= init check rejects.
		int init = calls.indexOf("GameActivity.nativeInit[" + activity.getAssets() + ", "
				+ activity.getFilesDir().getAbsolutePath() + "]");
		int create = calls.indexOf("GameActivity.nativeOnCreate[]");
		int start = calls.indexOf("GameActivity.nativeOnStart[]");
		int resume = calls.indexOf("GameActivity.nativeOnResume[]");
		assertTrue(calls.toString(), 0 <= init && init < create && create < start && start < resume);
		assertSame(activity, Engine.activity);
		assertNotNull(Engine.sounds);
		assertNotNull(Engine.billing);
	}
}
