/*
 * Extends GLSurfaceView to draw through a GameRenderer and forward pause, resume and touch input
 * to native code. The constructor chooses an 8-bit RGBA config, with or without a 16-bit depth
 * buffer, before calling setRenderer, as GLSurfaceView requires. doOnPause and doOnResume reach
 * only the native side, while onPause and onResume drive GLSurfaceView's render thread, so the
 * owning activity decides when each pair is called.
 */
package com.zalnezo.common;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

class GameGLSurfaceView extends GLSurfaceView
{
    private static final String TAG = "EngDebug";
    private static final boolean debugOn = false;
    
    GameRenderer mRenderer;
    private GameActivity mActivity = null;
	
	// Setup view, surface and renderer
	public GameGLSurfaceView(GameActivity activity, boolean doUseDepthBuffer)
	{
		super(activity);
		if (debugOn) Log.i(TAG, "GameGLSurfaceView::GameGLSurfaceView > Starting...");

		mActivity = activity;

		// The arguments are red, green, blue, alpha, depth and stencil bits, so no stencil buffer
		// is requested either way.
		if (doUseDepthBuffer)
			super.setEGLConfigChooser(8,8,8,8, 16, 0);
		else
			super.setEGLConfigChooser(8,8,8,8, 0, 0);
	    // Create our renderer instance
		mRenderer = new GameRenderer();
		// Set our renderer as window's renderer
		setRenderer(mRenderer);
		if (debugOn) Log.i(TAG, "GameGLSurfaceView::GameGLSurfaceView > Done.");
	}
	
	public void doOnPause()
	{
		if (debugOn) Log.i(TAG, "GameGLSurfaceView::doOnPause() >");
		nativeOnPause();
	}
	
	@Override
	public void onPause()
	{
		if (debugOn) Log.i(TAG, "GameGLSurfaceView::OnPause() >");
		super.onPause();
	}

	public void doOnResume()
	{
		if (debugOn) Log.i(TAG, "GameGLSurfaceView::doOnResume() >");
		nativeOnResume();
	}

	@Override
	public void onResume()
	{
		if (debugOn) Log.i(TAG, "GameGLSurfaceView::OnResume() >");
		super.onResume();
	}
	
	// Handle touch events.
	@Override 
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;

		// Each pointer is sent as its own native call with the same masked action and total count.
		// For example, a second finger going down sends ACTION_POINTER_DOWN twice, for indexes 0
		// and 1, each with count 2.
		int maxNumPointers = ev.getPointerCount();
		
		for (int pointerIndex = 0; pointerIndex < maxNumPointers; pointerIndex++) {
            // The id passed to native code is the pointer index, not getPointerId.
            int touchId = pointerIndex;
            int touchStatus = ev.getActionMasked();
            int rawX = (int)ev.getX(pointerIndex);
            int rawY = (int)ev.getY(pointerIndex);
            boolean nativeHandled = nativeOnTouchEvent(touchStatus, maxNumPointers, touchId, rawX, rawY);
            if (nativeHandled)
                handled = true;
        } 
        
		// GLSurfaceView's own touch handling runs only when no native call claimed the event.
		if (!handled) 
			handled = super.onTouchEvent(ev);
		
		return handled;
	}   

	// Call to native onResume
	native private void nativeOnResume();
	// Call to native onPause
	native private void nativeOnPause();
	// Call to native onTouchEvent
	native private boolean nativeOnTouchEvent(int touchStatus, int maxNumPointers, int id, int x, int y);
}
