/*
 * Hosts the game as a GameActivity subclass that loads the native "cribbage" library when the
 * class is first loaded and keeps a GgBilling helper for the activity's lifetime. The helper is
 * created in onCreate and released in onDestroy. In between, it gets the first look at each
 * activity result, and only results it leaves unhandled reach the superclass.
 */
package com.zalnezo.CribbageLite;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalnezo.common.GameActivity;
import com.zalnezo.common.billing.GgBilling;

public class CribbageLiteActivity extends GameActivity {
    private static final String TAG = "EngDebug";
    private static final boolean debugOn = false;
    
	private GgBilling mBilling = null;
	
	static 
	{
		// Loading in a static initializer puts the native library in place before any instance of
		// this activity is created.
		System.loadLibrary("cribbage");
	}		
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        mBilling = new GgBilling(this); 
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check makes a second call harmless. Setting the field to null afterwards means
        // later activity results skip billing and go straight to the superclass.
        if (mBilling != null) {
	        mBilling.exitBilling();
	        mBilling = null;
        }
    }	

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (debugOn) Log.i(TAG, "CribbageLiteActivity::onActivityResult() > StartTime...");
        
        // Pass on the activity result to the helper for handling
        boolean handled = false;
        // With no helper, handled stays false, so the result is always passed to the superclass
        // below.
        if (mBilling != null)
        	handled = mBilling.handleActivityResult(requestCode, resultCode, data);
        
        if (handled) {
        } else if (debugOn) {
    		Log.i(TAG, "CribbageLiteActivity::onActivityResult() > Not handled.");        	
        }
       
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        
        if (debugOn) Log.i(TAG, "CribbageLiteActivity::onActivityResult() > Done.");
    }
}
