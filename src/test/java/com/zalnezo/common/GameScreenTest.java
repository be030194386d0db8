/*
 * Follows the game screen through lifecycle, key and touch input, rendering and billing teardown,
 * checking each step by the ordered calls the engine records. The activity is kept through its
 * ActivityController so tests can pause, resume, stop and destroy it. newCalls slices the record
 * from a saved index, so each assertion sees only what one step produced. IabHelper's product
 * store is cleared before each test, along with the engine.
 */
package com.zalnezo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zalnezo.CribbageLite.CribbageLiteActivity;
import com.zalnezo.common.billing.utils.IabHelper;
import com.zalnezo.common.billing.utils.SkuDetails;

import java.util.List;

import libcribbage.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	/**
	 * Kept so lifecycle steps can be driven after setup.
	 */
	private ActivityController<CribbageLiteActivity> controller;
	private CribbageLiteActivity activity;

	@Before
	public void setUp()
	{
		Engine.reset();
		IabHelper.clearStore();
		controller = Robolectric.buildActivity(CribbageLiteActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * The GL surface view is the first child of the content frame.
	 */
	private GameGLSurfaceView glView()
	{
		return (GameGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The calls the engine got since the last look. */
	private List<String> newCalls(int[] seen)
	{
		// seen is a one-element array so the index can be updated for the caller. For example,
		// with seen {5} and 7 recorded calls it returns calls 5 and 6 and sets seen to {7}. The
		// slice is a subList view, valid only until more calls are recorded.
		List<String> calls = Engine.calls();
		List<String> fresh = calls.subList(seen[0], calls.size());
		seen[0] = calls.size();
		return fresh;
	}

	@Test
	public void lifecycleReachesTheEngineAndTheGlView()
	{
		int[] seen = { Engine.calls().size() };
		controller.pause();
		// Pause reaches the GL view before the activity's own native pause, and resume keeps the
		// same order.
		assertEquals(List.of("GameGLSurfaceView.nativeOnPause[]", "GameActivity.nativeOnPause[]"), newCalls(seen));
		controller.resume();
		assertEquals(List.of("GameGLSurfaceView.nativeOnResume[]", "GameActivity.nativeOnResume[]"), newCalls(seen));
		// Stop must follow pause. Only the presence of the stop call is checked, since other calls
		// may come with it.
		controller.pause().stop();
		assertTrue(newCalls(seen).contains("GameActivity.nativeOnStop[]"));
		controller.destroy();
		assertEquals(List.of("GameActivity.nativeOnDestroy[]"), newCalls(seen));
	}

	@Test
	public void destroyExitsBillingSoALaterResultIsNotPassedOn()
	{
		// The product is listed and marked paid in the IabHelper store before billing setup and
		// the purchase start.
		IabHelper.listProduct(new SkuDetails("coins", "inapp", "$1", "Coins", "A bag"));
		IabHelper.setPaid(true);
		Engine.billing.startBillingSetup("key", "coins", false, null, false, null, false, null, false, null, false);
		assertTrue(Engine.billing.startPurchaseOfBillingProduct("coins"));
		Intent flow = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Destroying the activity tears billing down, so isBillingSetup reads 0 and the purchase
		// result delivered afterwards does not count as success.
		controller.pause().stop().destroy();
		assertEquals(0, Engine.billing.isBillingSetup());
		shadowOf(activity).receiveResult(flow, Activity.RESULT_OK, new Intent());
		assertFalse(Engine.billing.didPurchaseSucceed());
	}

	@Test
	public void keysReachTheEngineAndUntakenBackFinishes()
	{
		int[] seen = { Engine.calls().size() };
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// The first argument is 1 for a press and 0 for a release, which is the reverse of the
		// KeyEvent action constants. 29 is KEYCODE_A's value.
		assertEquals(List.of("GameActivity.nativeOnKeyEvent[1, 29]", "GameActivity.nativeOnKeyEvent[0, 29]"), newCalls(seen));
		assertFalse(activity.isFinishing());
		// The engine does not take back here, so the full down-and-up pair finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachPointerReachesTheEngineAndUntakenTouchGoesToTheView()
	{
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[0].id = 7;
		props[1].id = 9;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 10; coords[0].y = 20;
		coords[1].x = 30.7f; coords[1].y = 40;
		// Pointer index 1 goes into the action's index bits, so the masked action is
		// ACTION_POINTER_DOWN, value 5, for the second pointer.
		int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		MotionEvent ev = MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		int[] seen = { Engine.calls().size() };
		// The view returns false while sending each of the two pointers as action, pointer count,
		// index, x and y. The pointer ids 7 and 9 do not appear, and 30.7 arrives as 30, so
		// coordinates are cut to int.
		assertFalse(glView().onTouchEvent(ev));
		assertEquals(List.of("GameGLSurfaceView.nativeOnTouchEvent[5, 2, 0, 10, 20]",
				"GameGLSurfaceView.nativeOnTouchEvent[5, 2, 1, 30, 40]"), newCalls(seen));
	}

	@Test
	public void rendererHandsSurfaceAndFramesToTheEngine()
	{
		// The renderer callbacks are called directly on the test thread with null GL arguments,
		// with no GL thread running.
		GameRenderer renderer = glView().mRenderer;
		int[] seen = { Engine.calls().size() };
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 640, 480);
		renderer.onDrawFrame(null);
		assertEquals(List.of("GameRenderer.nativeRendererInit[]", "GameRenderer.nativeResize[640, 480]",
				"GameRenderer.nativeRender[]"), newCalls(seen));
		// No EGL display is current on this thread: swapBuffers logs and returns.
		renderer.swapBuffers();
		assertTrue(ShadowLog.getLogsForTag("EngDebug").stream()
				.anyMatch(log -> log.msg.equals("GameRenderer::swapBuffers > No default display")));
	}

	@Test
	public void debugSwitchesTheSharedFlagAndCloseAppFinishes()
	{
		// debugOn is a static field on BaseActivity, so it is shared by every activity instance.
		activity.turnDebugOn();
		assertTrue(BaseActivity.debugOn);
		activity.turnDebugOff();
		assertFalse(BaseActivity.debugOn);
		// closeApp reports true and finishes the activity.
		assertTrue(activity.closeApp());
		assertTrue(activity.isFinishing());
	}
}
