/*
 * Shows the page named by the launching intent's "Url" extra in a WebView and publishes the loaded
 * page's URL, title and HTML into static BaseActivity state. Visibility and lifetime follow shared
 * BaseActivity flags. onCreate reads the show and stop flags, then a one-second timer polls them:
 * it posts showAll to the UI thread when showing is requested, or finishes the activity when
 * stopping is requested. onPause and onResume set and clear the pause flag, and onStop cancels the
 * timer. After each page finishes, injected JavaScript sends the page markup back through the
 * HTMLOUT interface.
 */
package com.zalnezo.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

public class WebViewActivity extends BaseActivity
{
    final Context context = this;
    public WebView mWebView;
    ProgressDialog dialog = null;
    /**
     * Cleared in onPageStarted and set at the end of onPageFinished, after the URL and title have
     * been published.
     */
    public boolean mPageLoaded = false;
    /**
     * Starts as the inverse of the shared stop flag and is cleared in onStop, so the timer only
     * finishes an instance that began with no stop pending.
     */
    public boolean mStarted = false;
	public boolean mShown = false;
    /**
     * Static, so it counts onCreate calls across all instances; it only feeds the timer's log
     * line.
     */
    static int mInstanceCt = 0;
	
	/**
	 * Created only in onCreate, so after a stop and restart this instance no longer polls the
	 * flags.
	 */
	Timer myTimer;

	Button closeButton;
	Button backButton;

	// Shows the webview & buttons
	public void showAll()
	{
		mWebView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
		mShown = true;
		if(BaseActivity.debugOn) Log.i("EngDebug", "WebViewActivity::showAll");
	}

	// Posts UI work from the timer thread to the UI thread
	final Handler myHandler = new Handler();

    // Called when the activity is first created.
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// Clears the shared values first, so readers never see the previous page's URL, title or
		// HTML while this page loads.
		BaseActivity.setWebViewUrl("");
		BaseActivity.setWebViewTitle("");
		BaseActivity.setWebViewHtml("");
		Bundle extras = getIntent().getExtras();
    	// Requires the intent to carry extras, because getExtras is dereferenced directly.
    	final String urlName = extras.getString("Url");
		
        setContentView(R.layout.webview);
		mWebView = (WebView)findViewById(R.id.myWebViewLayout);
		
		// Enable JavaScript, needed to read back the page HTML.
	    mWebView.getSettings().setJavaScriptEnabled(true);
		
		// Interface that receives the page HTML from JS
	    mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        mWebView.setWebViewClient(new WebViewClient()
		{
			// Last state of the webview.
            private int webViewPreviousState;
            // The previous state tells onPageFinished whether the last event was a start or a
            // redirect, and only a start dismisses the dialog.
            private final int PAGE_STARTED    = 0x1;
            private final int PAGE_REDIRECTED = 0x2;
			
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString)
			{
                if (debugOn) Log.i("EngDebug", "WebViewActivity > shouldOverrideUrlLoading(" + urlNewString + ")");
                // Every navigation is reloaded in this same WebView, and returning true stops the
                // system from handling the URL itself; the state stays redirected until the next
                // onPageStarted.
                webViewPreviousState = PAGE_REDIRECTED;
                mWebView.loadUrl(urlNewString);
                return true;
            }
			
            @Override
			// Only show a new progress dialog if none is showing.
            public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
                super.onPageStarted(view, url, favicon);
                if (debugOn) Log.i("EngDebug", "WebViewActivity > onPageStarted(" + url + ")");
                webViewPreviousState = PAGE_STARTED;
                mPageLoaded = false;
                if(dialog == null || !dialog.isShowing())
                {
                    // The dialog is cancelable (the last boolean is true) and has no cancel
                    // listener.
                    dialog = ProgressDialog.show(WebViewActivity.this, "", "Loading...", true, true, null);
                }
            }
			
            @Override
            public void onPageFinished(WebView view, String url)
			{
                if (debugOn) Log.i("EngDebug", "WebViewActivity > onPageFinished(" + url + ")");
                // If a redirect came after the last start, the dialog stays up for the page that
                // follows.
                if(webViewPreviousState == PAGE_STARTED)
                {
                    if(dialog != null && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    dialog = null;
                }
                // The script passes '<head>' + the html element's inner HTML + '</head>' to
                // MyJavaScriptInterface.showHTML, which stores it with setWebViewHtml; it arrives
                // later and on a WebView thread rather than the UI thread.
                mWebView.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");

				BaseActivity.setWebViewUrl(url);
				BaseActivity.setWebViewTitle(view.getTitle());

				mPageLoaded = true;
            }
        });

        // Close and back buttons
        closeButton = (Button)findViewById(R.id.buttonClose);
		backButton = (Button)findViewById(R.id.buttonBack);

		// Shown & started must be set before hiding anything, as the timer acts on them.
		mShown = getShowWebViewActivityFlag();
        mStarted = !getStopWebViewActivityFlag();

		// Hidden views stay invisible until the timer sees the show flag and calls showAll.
		if (!mShown) 
		{
			mWebView.setVisibility(View.INVISIBLE);
			closeButton.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.INVISIBLE);
		}
		
        closeButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
			{
            	// The shared stop flag stays set after this instance ends, so a later onCreate
            	// starts with mStarted false.
            	BaseActivity.setStopWebViewActivityFlag(true);
            	finish();
            }
        });
		backButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
			{
				mWebView.goBack();
            }
        });

		mInstanceCt++;
        
        mWebView.loadUrl(urlName);
    	

		// Runnable for showing the webview & buttons
    	final Runnable myRunnable = new Runnable()
		{
    		@Override
    		public void run()
			{
				if(BaseActivity.debugOn) Log.i("EngDebug", "WebViewActivity::myRunnable::run > Showing all...");
				showAll();
			}
    	};

		// Timer handles the app requests to show/stop the webview
    	myTimer = new Timer();
    	// Runs with no initial delay and then at a fixed one-second delay on the timer's own
    	// thread; the branches are exclusive and checked in the order show, stop, pause.
    	myTimer.schedule(new TimerTask()
		{
    		@Override
    		public void run()
			{
            	Log.i("EngDebug","WebViewActivity::TimerTask [ " + mInstanceCt + "]  > Started: " + mStarted + "   Shown: " + mShown);
				if (!mShown && BaseActivity.getShowWebViewActivityFlag()) 
				{
					if (debugOn) Log.i("EngDebug", "WebViewActivity::TimerTask > Showing");
					// UI changes must run on the UI thread.
       				myHandler.post(myRunnable);
				} 
				else 
				if (mStarted && BaseActivity.getStopWebViewActivityFlag()) 
				{
					if (debugOn) Log.i("EngDebug", "WebViewActivity::TimerTask > Stopping");
					// After finish, onStop cancels this timer and clears mStarted, so this branch
					// stops matching.
					finish();
				} 
				else 
				if (BaseActivity.getPauseWebViewActivityFlag()) 
				{
					// Briefly sleep while paused.
					try 
					{
						// The 10 ms sleep only lengthens this tick, because each later tick is
						// timed from when the previous one began.
						Thread.sleep(10);
					}
					catch(InterruptedException e)
					{
					}
				}
    		}
    	},0,1000L);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
		if (debugOn) Log.i("EngDebug", "WebViewActivity::onStart");
    }
	
    @Override
    protected void onPause()
    {
        super.onPause();
		if (debugOn) Log.i("EngDebug", "WebViewActivity::onPause");
		// The timer reads this shared flag only when neither the show branch nor the stop branch
		// applies.
		BaseActivity.setPauseWebViewActivityFlag(true);
    }
	
    @Override
    protected void onResume()
    {
        super.onResume();
		if (debugOn) Log.i("EngDebug", "WebViewActivity::onResume");
		BaseActivity.setPauseWebViewActivityFlag(false);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (debugOn) Log.i("EngDebug", "WebViewActivity::onKeyDown > " + keyCode);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (debugOn) Log.i("EngDebug", "WebViewActivity::onKeyUp > " + keyCode);
		return super.onKeyUp(keyCode, event);
	}

    @Override
    protected void onStop()
    {
        super.onStop();
		if (debugOn) Log.i("EngDebug", "WebViewActivity::onStop");
		myTimer.cancel();
		mStarted = false;
    }

    private class MyWebViewClient extends WebViewClient
	{
    }
	
	// Receives the page HTML from JS
	class MyJavaScriptInterface
	{
	    @JavascriptInterface
	    public void showHTML(String html)
		{
			// Stores the page markup built by the script in onPageFinished.
			BaseActivity.setWebViewHtml(html);
	    }
	}
}
