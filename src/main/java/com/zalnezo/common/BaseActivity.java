/*
 * Holds process-wide web view state in static fields: show, pause and stop flags, the URL, title
 * and HTML to display, and a shared debug flag. Every accessor is static synchronized on the
 * class, so threads read and write these values under one lock. Clearing the stop flag also clears
 * the pause flag.
 */
package com.zalnezo.common;

import android.app.Activity;

public class BaseActivity extends Activity {
    protected static final String TAG = "EngDebug";
    /**
     * Protected and not final, so subclasses read whatever value setDebugFlag last stored.
     */
    protected static boolean debugOn = false;
	
	private static boolean mShowWebViewActivityFlag = false;
	private static boolean mPauseWebViewActivityFlag = false;
	private static boolean mStopWebViewActivityFlag = false;
	/**
	 * The strings start empty, so a getter returns null only after a caller has stored null.
	 */
	private static String mWebViewUrl = "";
	private static String mWebViewTitle = "";
	private static String mWebViewHtml = "";
    
	public static synchronized void setDebugFlag(boolean _flag) { debugOn = _flag; }

	public static synchronized void setShowWebViewActivityFlag(boolean _flag)
	{
    	mShowWebViewActivityFlag = _flag;
	}

	public static synchronized boolean getShowWebViewActivityFlag()
		{ return mShowWebViewActivityFlag; }

	public static synchronized void setPauseWebViewActivityFlag(boolean _flag)
		{ mPauseWebViewActivityFlag = _flag; }
	
	public static synchronized boolean getPauseWebViewActivityFlag()
		{ return mPauseWebViewActivityFlag; }
		
	/**
	 * Setting the stop flag to true leaves the pause flag as it is. The nested setter re-enters
	 * the same class lock, which Java monitors allow.
	 */
	public static synchronized void setStopWebViewActivityFlag(boolean _flag)
	{
		mStopWebViewActivityFlag = _flag;
		
		// Clearing the stop flag also clears the pause flag
		if (!_flag) setPauseWebViewActivityFlag(false);
	}

	public static synchronized boolean getStopWebViewActivityFlag()
		{ return mStopWebViewActivityFlag; }
	
	public static synchronized void setWebViewUrl(String string)
	{
		mWebViewUrl = string;
	}

	public static synchronized String getWebViewUrl()
	{
	   return mWebViewUrl;
	}

	public static synchronized void setWebViewTitle(String string)
	{
		mWebViewTitle = string;
	}

	public static synchronized String getWebViewTitle()
	{
	   return mWebViewTitle;
	}

	public static synchronized void setWebViewHtml(String string)
	{
		mWebViewHtml = string;
	}

	public static synchronized String getWebViewHtml() {
		return mWebViewHtml;
	}	
}
