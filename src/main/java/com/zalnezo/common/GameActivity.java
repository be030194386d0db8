package com.zalnezo.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The game.
 * 
 */
public class GameActivity extends BaseActivity {
	/** GL view. */
	private GameGLSurfaceView mGLSurfaceView = null;
	/** Sound stuff. */
	private GameSounds mGameSounds = null;
	/** Timer to check if a webpage has closed. */
	private Timer mNoRenderTimer = null;
	/** If the timer is running. */
	private boolean mNoRenderTimerRunning = false;
	/** The return value for picking a photo from gallery. */
	private final int SELECT_IMAGE = 11;
	/** Pid of app. */
	private int mPid = 0;
	/** The battery level. */
	private int mBatteryLevel = 0;
	/** The text box for chat, etc. */
	private EditText mEditText = null;
	/** The dialog that pops up. */
	private AlertDialog mKeyboardDialog = null;
	/** The dialog that pops up. */
	private AlertDialog mPopupDialog = null;

	// ***************************************************************************
	// Methods
	//
	
	/**
	 * Called just after the app is created.
	 * 
	 * @param savedInstanceState
	 *            : old saved instance
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// store pid for later
		mPid = android.os.Process.myPid();

		// perform native init
		nativeInit(this.getResources().getAssets(), this.getFilesDir()
				.getAbsolutePath());

		// start dealing with the view
		if (nativeHideTitleBarOnCreation()) {
			// hide the title
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Tell system to use the layout defined in our XML file
		setContentView(R.layout.main);

		// Create our OpenGL view and set it as the content of our Activity
		boolean wantDepthBuffer = false;
		mGLSurfaceView = new GameGLSurfaceView(this, wantDepthBuffer);
		// Replaces the XML layout set just above, so the GL view is the whole content.
		setContentView(mGLSurfaceView);

		// start sound stuff
		mGameSounds = new GameSounds(this);

		// register to receive battery life events
		this.registerReceiver(this.mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		// perform native oncreate
		nativeOnCreate();

		// done
		if (debugOn) {
			Log.i("EngDebug", "GameActivity::onCreate > Done.");
		}
	}

	/** Called on start of the app. */
	@Override
	protected void onStart() {
		super.onStart();
		if (debugOn) {
			Log.i("EngDebug", "GameActivity::onStart");
		}
		// Each lifecycle callback calls super first and then forwards to native.
		nativeOnStart();
	}

	/** Called on pause of the app. */
	@Override
	protected void onPause() {
		super.onPause();
		if (debugOn) {
			Log.i("EngDebug", "GameActivity::onPause");
		}
		mGLSurfaceView.onPause();
		mGLSurfaceView.doOnPause();
		nativeOnPause();
	}

	/** Called on resume of the app. */
	@Override
	protected void onResume() {
		super.onResume();
		if (debugOn) {
			Log.i("EngDebug", "GameActivity::onResume");
		}
		mGLSurfaceView.onResume();
		mGLSurfaceView.doOnResume();
		nativeOnResume();
	}

	/**
	 * Called on key down.
	 * 
	 * @param keyCode
	 *            : the key code
	 * @param event
	 *            : the key event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (debugOn) {
			Log.i("EngDebug", "GameActivity::onKeyDown");
		}
		// 1 = key down
		boolean processedEvent = nativeOnKeyEvent(1, keyCode);
		// Keys native does not consume get the default handling, for example Back finishing the
		// activity.
		return processedEvent ? true : super.onKeyDown(keyCode, event);
	}

	/**
	 * Called on key up.
	 * 
	 * @param keyCode
	 *            : the key code
	 * @param event
	 *            : the key event
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (debugOn) {
			Log.i("EngDebug", "GameActivity::onKeyUp");
		}
		// 0 = key up
		boolean processedEvent = nativeOnKeyEvent(0, keyCode);
		// Same fallback as onKeyDown. Code 0 tells native this is a key release.
		return processedEvent ? true : super.onKeyUp(keyCode, event);
	}

	/** Called on stop of the app. */
	@Override
	protected void onStop() {
		super.onStop();
		if (debugOn) {
			Log.i("EngDebug", "GameActivity::onStop");
		}
		nativeOnStop();
	}

	/** Called on destroy of the app. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (debugOn) {
			Log.i("EngDebug", "GameActivity::onDestroy");
		}
		this.unregisterReceiver(this.mBatInfoReceiver);
		nativeOnDestroy();
	}

	/**
	 * Get the application configuration.
	 * 
	 * @return the application configuration.
	 */
	Configuration getConfiguration() {
		if (debugOn) {
			Log.i("EngDebug", "GameActivity::getConfiguration");
		}
		return getResources().getConfiguration();
	}

	/**
	 * Get the application config orientation.
	 * 
	 * @return the application config orientation.
	 */
	int getConfigOrientation() {
		if (debugOn) {
			Log.i("EngDebug", "GameActivity::getConfigOrientation > "
					+ getResources().getConfiguration().orientation);
		}
		return getResources().getConfiguration().orientation;
	}

	/**
	 * Get the user name if possible, taken from the first Google account
	 * email.
	 * 
	 * @return the user name
	 */
	public String getUserName() {
		String ret = null;

		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<String>();

		for (Account account : accounts) {
			possibleEmails.add(account.name);
		}

		if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
			String[] parts = possibleEmails.get(0).split("@");
			if (parts.length > 0 && parts[0] != null)
				ret = parts[0];
		}

		return ret;
	}

	/**
	 * Gets the local country code.
	 * 
	 * @return the local country code
	 */
	String getLocalCountryCode() {
		if (debugOn) {
			Log.i("EngDebug", "GameActivity::getLocalCountryCode");
		}
		return getResources().getConfiguration().locale.getCountry();
	}

	/**
	 * Checks if this is a tablet device.
	 * 
	 * @return true, if this is a tablet
	 */
	public boolean isTabletDevice() {
		boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		if (large || xlarge) {
			// must check DPI
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (debugOn) {
				Log.i("EngDebug", "isTabletDevice> XL:" + xlarge + " L:"
						+ large + "  DPI:" + metrics.densityDpi);
			}
			// Only these exact density buckets count, and DENSITY_DEFAULT equals DENSITY_MEDIUM. A
			// large screen reporting another density, such as DENSITY_LOW or an in-between value,
			// is not treated as a tablet.
			if ((metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
					|| (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
					|| (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT)
					|| (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
					|| (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH)
					|| (metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH)
					|| (metrics.densityDpi == DisplayMetrics.DENSITY_TV)) {
				if (debugOn) {
					Log.i("EngDebug", "isTabletDevice: is a tablet");
				}
				return true;
			}
		}
		if (debugOn) {
			Log.i("EngDebug", "isTabletDevice: not a tablet");
		}
		return false;
	}

	/**
	 * Checks for the write to external store permission.
	 * 
	 * @return true, if has write to external store permission
	 */
	public boolean hasWriteToExternalStoragePermission() {
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		boolean result = true;
		int res = getApplicationContext().checkCallingOrSelfPermission(
				permission);
		if (res != PackageManager.PERMISSION_GRANTED) {
			if (debugOn) {
				Log.i("EngDebug",
						"hasExternalStoragePermission: No.");
			}
			result = false;
		}
		return result;
	}

	/**
	 * Checks for the get accounts permission, which is see if we can get emails.
	 * 
	 * @return true, if has get accounts permission
	 */
	public boolean hasGetAccountsPermission() {
		String permission = "android.permission.GET_ACCOUNTS";
		boolean result = true;
		int res = getApplicationContext().checkCallingOrSelfPermission(
				permission);
		if (res != PackageManager.PERMISSION_GRANTED) {
			if (debugOn) {
				Log.i("EngDebug",
						"hasGetAccountsPermission: No.");
			}
			result = false;
		}
		return result;
	}

	/**
	 * Gets the web data.
	 * 
	 * @param url_string
	 *            the url string
	 * @param nativeData
	 *            the native data
	 * @param totalSize
	 *            the total size
	 * @return the web data
	 */
	public int getWebData(String url_string, char[] nativeData, int totalSize) {
		int totalRead = 0;
		if (url_string == null) {
			Log.e("EngDebug", "getWebData> Bad url.");
		} else if ((nativeData == null) || (totalSize < 1)) {
			Log.e("EngDebug", "getWebData> Bad data.");
		} else {
			try {
				URL url = new URL(url_string);
				URLConnection conn = url.openConnection();
				conn.setAllowUserInteraction(false);
				conn.setUseCaches(false);
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				int num_read = 0;
				if (debugOn) {
					Log.i("EngDebug", "getWebData> Reading...");
				}
				int num_read_tries = 0;
				// Stops on end of stream (read returns -1) or after 1000 reads in a row that
				// return nothing. Any read that returns data resets the counter.
				while ((num_read >= 0) && (num_read_tries < 1000)) {
					if (debugOn) {
						if ((num_read_tries <= 2) || (num_read_tries >= 998)) {
							Log.i("EngDebug", "getWebData> ("
									+ num_read_tries + ") Read " + num_read
									+ ".");
						}
					}
					// Once totalRead reaches totalSize, each read asks for zero chars and returns
					// 0, so the loop ends after 1000 such tries. Output is capped at totalSize
					// chars, and the return value counts chars, not bytes.
					totalRead += num_read;
					num_read = rd.read(nativeData, totalRead, totalSize
							- totalRead);
					if (num_read > 0) {
						num_read_tries = 0;
					} else {
						++num_read_tries;
					}
				}
				if (debugOn) {
					Log.i("EngDebug", "getWebData> Total Read: "
							+ totalRead + ".");
				}
				rd.close();
				conn.getInputStream().close();
			} catch (Exception e) {
				Log.e("EngDebug", "getWebData> Exception.");
				// A failure partway through still returns 0, so the caller cannot tell a partial
				// read from no data.
				totalRead = 0;
			}
		}
		return totalRead;
	}

	/**
	 * Gets the web data using post.
	 * 
	 * @param url_string
	 *            the url_string
	 * @param nativeDataIn
	 *            the native data_In
	 * @param totalSizeIn
	 *            the total size_In
	 * @param nativeDataOut
	 *            the native data_ out
	 * @param totalSizeOut
	 *            the total size_ out
	 * @return the web data using post
	 */
	public int getWebDataUsingPost(String url_string, byte[] nativeDataIn,
			int totalSizeIn, char[] nativeDataOut, int totalSizeOut) {
		if (debugOn) {
			Log.i("EngDebug", "getWebDataUsingPost> Starting...");
		}
		int totalRead = 0;
		if (url_string == null) {
			Log.e("EngDebug", "getWebDataUsingPost> Bad url.");
		} else if ((nativeDataIn == null) || (totalSizeIn < 1)) {
			Log.e("EngDebug", "getWebDataUsingPost> Bad in data ("
					+ totalSizeIn + ").");
		} else if ((nativeDataOut == null) || (totalSizeOut < 1)) {
			Log.e("EngDebug", "getWebDataUsingPost> Bad out data ("
					+ totalSizeOut + ").");
		} else {
			try {
				URL url = new URL(url_string);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setAllowUserInteraction(false);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				// send the data
				OutputStream os = conn.getOutputStream();
				// Exactly totalSizeIn bytes are sent. A totalSizeIn larger than the array throws
				// and ends in the exception path, returning 0.
				os.write(nativeDataIn, 0, totalSizeIn);
				os.close();

				// now read the results
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				int num_read = 0;
				if (debugOn) {
					Log.i("EngDebug",
							"getWebDataUsingPost> Reading...");
				}
				int num_read_tries = 0;
				while ((num_read >= 0) && (num_read_tries < 1000)) {
					if (debugOn) {
						if ((num_read_tries <= 2) || (num_read_tries >= 998)) {
							Log.i("EngDebug",
									"getWebDataUsingPost> (" + num_read_tries
											+ ") Read " + num_read + ".");
						}
					}
					// Same capped read loop as getWebData. nativeDataOut receives at most
					// totalSizeOut chars, decoded with the platform default charset.
					totalRead += num_read;
					num_read = rd.read(nativeDataOut, totalRead, totalSizeOut
							- totalRead);
					if (num_read > 0) {
						num_read_tries = 0;
					} else {
						++num_read_tries;
					}
				}
				if (debugOn) {
					Log.i("EngDebug",
							"getWebDataUsingPost> Total Read: " + totalRead
									+ ".");
				}
				rd.close();
				conn.getInputStream().close();
			} catch (Exception e) {
				Log.e("EngDebug", "getWebDataUsingPost> Exception.");
				// Any exception, even after some chars were copied, reports 0 to the caller. The
				// buffer may still hold those partial chars.
				totalRead = 0;
				if (debugOn) {
					Log.i("EngDebug", "getWebDataUsingPost> Done.");
				}
			}
		}
		return totalRead;
	}

	/**
	 * Gets the web binary data.
	 * 
	 * @param url_string
	 *            the url_string
	 * @param nativeData
	 *            the native data
	 * @param totalSize
	 *            the total size
	 * @return the web binary data
	 */
	public int getWebBinaryData(String url_string, byte[] nativeData,
			int totalSize) {
		int totalRead = 0;
		if (url_string == null) {
			Log.e("EngDebug", "getWebBinaryData: Bad url.");
		} else if ((nativeData == null) || (totalSize < 1)) {
			Log.e("EngDebug", "getWebBinaryData: Bad data.");
		} else {
			try {
				URL url = new URL(url_string);
				URLConnection conn = url.openConnection();
				conn.setAllowUserInteraction(false);
				conn.setUseCaches(false);
				InputStream input = conn.getInputStream();
				int num_read = 0;
				while ((num_read >= 0) && (totalRead < totalSize)) {
					if (debugOn) {
						Log.i("EngDebug", "getWebBinaryData: Read "
								+ num_read + ".");
					}
					totalRead += num_read;
					num_read = input.read(nativeData, totalRead, totalSize
							- totalRead);
				}
				input.close();
			} catch (Exception e) {
				Log.e("EngDebug", "getWebBinaryData: Exception.");
				totalRead = 0;
			}
		}
		return totalRead;
	}

	/**
	 * Upload file to web.
	 * 
	 * @param url_string
	 *            the url_string
	 * @param filename_string
	 *            the filename_string
	 * @return true, if successful
	 */
	public boolean uploadFileToWeb(String url_string, String filename_string) {
		boolean result = false;
		if (url_string == null) {
			Log.e("EngDebug", "uploadFileToWeb: Bad url.");
		} else if (filename_string == null) {
			Log.e("EngDebug", "uploadFileToWeb: Bad filename.");
		} else {
			try {
				// get file
				File file = new File(filename_string);

				// open connection
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url_string);
				InputStreamEntity reqEntity = new InputStreamEntity(
						new FileInputStream(file), file.length());
				reqEntity.setContentType("binary/octet-stream");
				// Not chunked, so the Content-Length header is taken from file.length().
				reqEntity.setChunked(false);

				// set variables
				httppost.setEntity(reqEntity);

				// upload file
				if (debugOn) {
					Log.i("EngDebug",
							"uploadFileToWeb: Starting...");
				}
				// Returns true once any response arrives, whatever its status code. The response
				// body is only read when debugging is on.
				HttpResponse response = httpclient.execute(httppost);

				// see if we need to see the response.
				if (debugOn) {
					HttpEntity resEntity = response.getEntity();
					InputStream is = resEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					Log.i("EngDebug",
							"uploadFileToWeb: [" + sb.toString() + "]");
				}

				if (debugOn) {
					Log.i("EngDebug", "uploadFileToWeb: Done.");
				}
				httpclient.getConnectionManager().shutdown();

				// done
				result = true;
			} catch (Exception e) {
				Log.e("EngDebug", "uploadFileToWeb: Exception.");
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	/**
	 * Open a webpage in an in-app browser.
	 * 
	 * @param url
	 *            : url to open
	 * @param showWebView
	 *            : whether you should open the webview
	 * @return true, if successful
	 */
	public boolean openWebPageInInAppBrowser(String url, boolean showWebView) {
		boolean result = false;
		// An empty url returns false and starts nothing.
		if (url.length() <= 0) {
			Log.e("EngDebug", "openWebPageInInAppBrowser: No url.");
		} else {
			// stop any timer
			if (mNoRenderTimerRunning) {
				Log.e("EngDebug",
						"openWebPageInInAppBrowser: Timer already running.");

				// stop timer
				mNoRenderTimer.cancel();
			}

			// set directions for an intent
			setStopWebViewActivityFlag(false);
			setShowWebViewActivityFlag(showWebView);

			// start a new activity to open the webpage
			Bundle b = new Bundle();
			b.putString("Url", url);
			Intent webIntent = new Intent(getApplicationContext(), WebViewActivity.class);
			webIntent.putExtras(b);
			webIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (debugOn) {
				Log.i("EngDebug", "openWebPageInInAppBrowser: 1");
			}
			this.startActivity(webIntent);

			// start a timer to see if the app has stopped all the way
			mNoRenderTimer = new Timer("NoRenderTimer");
			NoRenderTimerTask t = new NoRenderTimerTask(this);
			// Fires immediately and then every 17 ms, about 59 times per second, on the timer's
			// own thread rather than the UI thread.
			mNoRenderTimer.schedule(t, 0, 17);
			mNoRenderTimerRunning = true;

			// done
			result = true;
		}
		return result;
	}

	/** No render timer callback. */
	public void noRenderTimerCallback() {
		// see if we're closing or paused, otherwise let native update
		if (getStopWebViewActivityFlag() == true) {
			// stop timer
			mNoRenderTimer.cancel();
			mNoRenderTimerRunning = false;

			// close native stuff
			nativeNoRenderTimerCallback(true, 1);
		} else if (getPauseWebViewActivityFlag() == true) {
			// While the web view is paused, native is not called. The 10 ms sleep holds the timer
			// thread.
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		} else {
			nativeNoRenderTimerCallback(false, 0);
		}
	}

	/**
	 * Show the in-app browser.
	 * 
	 * @return true, if successful
	 */
	public boolean showInAppBrowserView() {
		boolean result = true;
		if (mNoRenderTimerRunning == false) {
			Log.e("EngDebug",
					"showInAppBrowserView: Timer not running.");
			result = false;
		} else {
			// set directions for an intent
			setShowWebViewActivityFlag(true);
		}
		return result;
	}

	/**
	 * Get the in-app browser url.
	 * 
	 * @param nativeData
	 *            : place to copy the string into
	 * @param sizeData
	 *            : amount of space in the nativeData
	 * @return the number of chars copied, or -1 if bad
	 */
	public int getInAppBrowserUrl(char[] nativeData, int sizeData) {
		int numBytes = -1;
		// Valid only while an in-app browser session is running, meaning the no-render timer is
		// active.
		if (mNoRenderTimerRunning == false) {
			Log.e("EngDebug", "getInAppBrowserUrl: Timer not running.");
		} else if ((nativeData == null) || (sizeData < 1)) {
			Log.e("EngDebug",
					"getInAppBrowserUrl: Bad native data.");
		} else {
			numBytes = getWebViewUrl().length();
			// At most sizeData chars are copied and no terminator is added. For example, a
			// 300-char url with sizeData 256 copies 256 and returns 256.
			if (numBytes > sizeData) {
				numBytes = sizeData;
			}
			getWebViewUrl().getChars(0, numBytes, nativeData, 0);
		}
		return numBytes;
	}

	/**
	 * Get the in-app browser title.
	 * 
	 * @param nativeData
	 *            : place to copy the string into
	 * @param sizeData
	 *            : amount of space in the nativeData
	 * @return the number of chars copied, or -1 if bad
	 */
	public int getInAppBrowserTitle(char[] nativeData, int sizeData) {
		int numBytes = -1;
		if (mNoRenderTimerRunning == false) {
			Log.e("EngDebug",
					"getInAppBrowserTitle: Timer not running.");
		} else if ((nativeData == null) || (sizeData < 1)) {
			Log.e("EngDebug",
					"getInAppBrowserTitle: Bad native data.");
		} else {
			// Same truncation rule as getInAppBrowserUrl.
			numBytes = getWebViewTitle().length();
			if (numBytes > sizeData) {
				numBytes = sizeData;
			}
			getWebViewTitle().getChars(0, numBytes, nativeData, 0);
		}
		return numBytes;
	}

	/**
	 * Get the in-app browser html.
	 * 
	 * @param nativeData
	 *            : place to copy the string into
	 * @param sizeData
	 *            : amount of space in the nativeData
	 * @return the number of chars copied, or -1 if bad
	 */
	public int getInAppBrowserHtml(char[] nativeData, int sizeData) {
		int numBytes = -1;
		if (mNoRenderTimerRunning == false) {
			Log.e("EngDebug",
					"getInAppBrowserHtml: Timer not running.");
		} else if ((nativeData == null) || (sizeData < 1)) {
			Log.e("EngDebug",
					"getInAppBrowserHtml: Bad native data.");
		} else {
			// Same truncation rule as getInAppBrowserUrl. A long page is cut at sizeData chars.
			numBytes = getWebViewHtml().length();
			if (numBytes > sizeData) {
				numBytes = sizeData;
			}
			getWebViewHtml().getChars(0, numBytes, nativeData, 0);
		}
		return numBytes;
	}

	/**
	 * Closes the in-app browser.
	 * 
	 * @return true, if successful
	 */
	public boolean closeInAppBrowser() {
		boolean result = false;
		if (mNoRenderTimerRunning == false) {
			Log.e("EngDebug", "closeInAppBrowser: Timer not running.");
		} else {
			// close webview
			if (debugOn) {
				Log.i("EngDebug", "closeInAppBrowser: stopping timer");
			}
			// The timer is cancelled before native is told to close. Only after that is the stop
			// flag raised for the web view activity.
			mNoRenderTimer.cancel();
			mNoRenderTimerRunning = false;

			// close native stuff
			nativeNoRenderTimerCallback(true, 1);

			// stop app
			if (debugOn) {
				Log.i("EngDebug",
						"closeInAppBrowser: closing browser");
			}
			setStopWebViewActivityFlag(true);

			// done
			if (debugOn) {
				Log.i("EngDebug", "closeInAppBrowser: stopped intent");
			}
			result = true;
		}
		return result;
	}

	/**
	 * Try to open a webpage in the phone's web browser.
	 * 
	 * @param url
	 *            : url to open
	 * @return true, if successful
	 */
	public boolean openWebPageInExternalBrowser(String url) {
		Intent browserIntent = new Intent("android.intent.action.VIEW",
				Uri.parse(url));
		boolean result;
		try {
			if (debugOn) {
				Log.i("EngDebug", "openWebPageInExternalBrowser: Opening: "
						+ url);
			}
			// startActivity throws when no app can handle the uri. The catch turns that into
			// false.
			startActivity(browserIntent);
			if (debugOn) {
				Log.i("EngDebug", "openWebPageInExternalBrowser: Done.");
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Try to open a market page for an app via package name.
	 * 
	 * @param app
	 *            : package name of app
	 * @return true, if successful
	 */
	public boolean openMarketPageForApp(String app) {
		Intent marketIntent = new Intent("android.intent.action.VIEW",
				Uri.parse("market://details?id=" + app));
		boolean result;
		try {
			if (debugOn) {
				Log.i("EngDebug",
						"openMarketPageForApp: Opening market page for: " + app);
			}
			// The market: scheme needs a store app to be installed. Without one the catch returns
			// false.
			startActivity(marketIntent);
			if (debugOn) {
				Log.i("EngDebug", "openMarketPageForApp: Done.");
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Open market page of the current app.
	 * 
	 * @return true, if successful
	 */
	public boolean openMarketPageForCurrentApp() {
		return openMarketPageForApp(getPackageName());
	}

	/**
	 * Try to open an amazon page for an app via package name.
	 * 
	 * @param app
	 *            : package name of app
	 * @return true, if successful
	 */
	public boolean openAmazonPageForApp(String app) {
		Intent amazonIntent = new Intent("android.intent.action.VIEW",
				Uri.parse("amzn://apps/android?p=" + app));
		boolean result;
		try {
			if (debugOn) {
				Log.i("EngDebug",
						"openAmazonPageForApp: Opening amazon page for: " + app);
			}
			// The amzn: scheme needs an app that handles it. Otherwise this returns false.
			startActivity(amazonIntent);
			if (debugOn) {
				Log.i("EngDebug", "openAmazonPageForApp: Done.");
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Open amazon page of the current app.
	 * 
	 * @return true, if successful
	 */
	public boolean openAmazonPageForCurrentApp() {
		return openAmazonPageForApp(getPackageName());
	}

	/**
	 * Show the virtual keyboard.
	 * 
	 * @param title
	 *            the title of the chat box
	 * @param startText
	 *            the start text
	 * @param isPassword
	 *            if this is a password
	 * @param isEmail
	 *            if this is an email address
	 * @param isNumber
	 *            if this is a number only
	 * @param firstLetterCaps
	 *            if the first letter must be capitalized
	 * @return true, if successful
	 */
	public boolean showKeyboard(final String title, final String startText,
			final boolean isPassword, boolean isEmail, boolean isNumber,
			boolean firstLetterCaps) {
		if (debugOn) {
			Log.i("EngDebug",
					"showKeyboard > Starting...");
		}

		// see if already on
		if (mKeyboardDialog != null) {
			Log.e("EngDebug",
					"showKeyboard > Warning: Already on.");
			mKeyboardDialog.cancel();
			mKeyboardDialog.dismiss();
			mKeyboardDialog = null;
		}

		// see if popup on
		if (mPopupDialog != null) {
			Log.e("EngDebug", "showPopup > Warning: Popup on.");
			mPopupDialog.cancel();
			mPopupDialog.dismiss();
			mPopupDialog = null;
		}

		// create the data that we need in handler
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("startText", startText);
		bundle.putBoolean("isPassword", isPassword);
		bundle.putBoolean("isEmail", isEmail);
		bundle.putBoolean("isNumber", isNumber);
		bundle.putBoolean("firstLetterCaps", firstLetterCaps);

		// send message to handler for ui stuff (0 = show keyboard)
		Message msgObj = Message.obtain(this.handler, 0);
		msgObj.setData(bundle);
		this.handler.sendMessage(msgObj);

		// done
		if (debugOn) {
			Log.i("EngDebug", "showKeyboard > Done.");
		}
		return true;
	}

	/** Handler for messages from the UI thread. */
	private Handler handler = new Handler() {
		/**
		 * Handle a message from the UI thread.
		 * 
		 * @param msg
		 *            the msg from the UI thread
		 */
		@Override
		public void handleMessage(Message msg) {
			if (debugOn) {
				Log.i("EngDebug",
						"handleMessage > Received message: " + msg.what + ".");
			}

			switch (msg.what) {
			case 0:
				// show keyboard
				doShowKeyboard(msg.getData());
				break;

			case 1:
				// show popup
				doShowPopup(msg.getData());
				break;

			default:
				Log.e("EngDebug", "Handler: Unknown message "
						+ msg.what + ".");
			}
		}
	};

	/**
	 * Do the show keyboard stuff.
	 * 
	 * @param bundle
	 *            the data passed to us in the handler's bundle
	 */
	public void doShowKeyboard(Bundle bundle) {
		if (debugOn) {
			Log.i("EngDebug",
					"doShowKeyboard > Starting...");
		}

		// info about text box
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mKeyboardDialog = null;
		mEditText = null;
		mEditText = new EditText(this);

		// get data from bundle
		String title = bundle.getString("title");
		String startingText = bundle.getString("startText");
		boolean isPassword = bundle.getBoolean("isPassword");
		boolean isEmail = bundle.getBoolean("isEmail");
		boolean isNumber = bundle.getBoolean("isNumber");
		boolean firstLetterCaps = bundle.getBoolean("firstLetterCaps");

		// set variables
		builder.setTitle(title);
		mEditText.setHint(title);
		mEditText.setText(startingText);
		mEditText.setMinLines(1);
		mEditText.setMaxLines(1);
		if (debugOn) {
			Log.i("EngDebug",
					"doShowKeyboard > email:" + isEmail +" number:" + isNumber + " firstLetterCaps:" + firstLetterCaps);
		}
		// Only one input class is used, with precedence email, then number, then capitalised text.
		// For example, isEmail and isNumber both true gives an email field.
		if (isEmail) {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} else if (isNumber) {
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (firstLetterCaps) {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		} else {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		// Password masking is applied on top of the chosen input type through a transformation, so
		// it does not change the input class.
		if (isPassword) {
			mEditText.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}

		// set listener for when focus changes
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (debugOn) {
					Log.i("EngDebug", "onFocusChange > " + hasFocus);
				}
				if (hasFocus) {
					// show keyboard
					setImeVisibility(true);
				} else {
					// focus lost, so close
					doCloseKeyboard(false);
				}
			}
		});

		// set listener for when user presses done
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean result = true;

				if (debugOn) {
					Log.i("EngDebug",
							"doShowKeyboard::onEditorAction > "
									+ actionId);
				}

				// Enter with Shift held is not handled here, so it falls through to the default
				// editor behaviour.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null
								&& event.getAction() == KeyEvent.ACTION_DOWN
								&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !event
									.isShiftPressed())) {
					doCloseKeyboard(true);
				} else {
					result = false;
				}

				return result;
			}
		});

		builder.setView(mEditText);

		// create popup
		mKeyboardDialog = builder.create();
		mKeyboardDialog.show();
		// The size is in pixels and is set after show(), when the dialog window exists.
		mKeyboardDialog.getWindow().setLayout(620, 400);

		// done
		if (debugOn) {
			Log.i("EngDebug",
					"doShowKeyboard > Start complete.");
		}
	}

	/**
	 * Closes the keyboard and sends a signal to the native layer.
	 * 
	 * @param fromKeyboardDone
	 *            : if coming from the keyboard done signal
	 */
	private void doCloseKeyboard(boolean fromKeyboardDone) {
		if (debugOn) {
			Log.i("EngDebug", "doCloseKeyboard: "
					+ fromKeyboardDone);
		}
		// get values
		String result = null;
		// mEditText is cleared before the dialog is dismissed. A second close, such as one from
		// the focus loss that dismissing can cause, then finds it null and sends nothing, so
		// native gets at most one result per dialog.
		if (mEditText != null) {
			result = mEditText.getText().toString();
			mEditText = null;
		}
		
		// close window
		if (mKeyboardDialog != null) {
			mKeyboardDialog.cancel();
			mKeyboardDialog.dismiss();
			mKeyboardDialog = null;
		}

		// send result to native
		if (result != null) {
			nativeOnKeyboardFinished(result);
		}
	}

	/**
	 * Show a popup.
	 * 
	 * @param title
	 *            the title of the popup
	 * @param message
	 *            the message to show
	 * @param isWarning
	 *            if this is a warning
	 * @param isError
	 *            if this is an error
	 * @return true, if successful
	 */
	public boolean showPopup(String title, String message, boolean isWarning,
			boolean isError) {
		if (debugOn) {
			Log.i("EngDebug",
					"showPopup > Starting...");
		}

		// see if already on
		if (mPopupDialog != null) {
			Log.e("EngDebug",
					"showPopup > Warning: Already on.");
			mPopupDialog.cancel();
			mPopupDialog.dismiss();
			mPopupDialog = null;
		}

		// see if chat box on
		if (mKeyboardDialog != null) {
			Log.e("EngDebug",
					"showPopup > Warning: Keyboard dialog on.");
			mKeyboardDialog.cancel();
			mKeyboardDialog.dismiss();
			mKeyboardDialog = null;
		}

		// create the data that we need in handler
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		bundle.putBoolean("isWarning", isWarning);
		bundle.putBoolean("isError", isError);

		// send message to handler for ui stuff (1 = show popup)
		Message msgObj = Message.obtain(this.handler, 1);
		msgObj.setData(bundle);
		this.handler.sendMessage(msgObj);

		// done
		if (debugOn) {
			Log.i("EngDebug", "showPopup > Done.");
		}
		return true;
	}

	/**
	 * Show popup from a bundle.
	 * 
	 * @param bundle
	 *            the data passed to us in the handler's bundle
	 */
	public void doShowPopup(Bundle bundle) {
		if (debugOn) {
			Log.i("EngDebug",
					"doShowPopup > Starting...");
		}

		// info about the popup
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mPopupDialog = null;
		// A new text box is created here as well. It replaces any earlier reference held in
		// mEditText.
		mEditText = null;
		mEditText = new EditText(this);

		// get data from bundle
		String title = bundle.getString("title");
		String message = bundle.getString("message");
		boolean isWarning = bundle.getBoolean("isWarning");
		boolean isError = bundle.getBoolean("isError");

		// set variables
		if ((title != null) && (title.length() > 0)) {
			builder.setTitle(title);
		} else if (isWarning) {
			builder.setTitle("Warning");
		} else if (isError) {
			builder.setTitle("Error");
		}
		if ((message != null) && (message.length() > 0)) {
			builder.setMessage(message);
		}
		// For the icon the order is reversed: with both flags set, the title reads "Warning" but
		// the icon is the alert icon.
		if (isError) {
			builder.setIcon(R.drawable.ic_dialog_alert);
		} else if (isWarning) {
			builder.setIcon(R.drawable.ic_dialog_info);
		}

		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						if (debugOn) {
							Log.i("EngDebug",
									"doShowPopup > Ok pressed.");
						}
						// user hit ok
						doClosePopup();
					}
				});

		// create popup
		mPopupDialog = builder.create();
		mPopupDialog.show();

		// done
		if (debugOn) {
			Log.i("EngDebug",
					"doShowPopup > Done.");
		}
	}

	/**
	 * Close the popup dialog.
	 */
	private void doClosePopup() {
		if (debugOn) {
			Log.i("EngDebug", "doClosePopup");
		}
		if (mPopupDialog != null) {
			// Clearing the field lets the next showPopup or showKeyboard see that no popup is
			// open.
			mPopupDialog.cancel();
			mPopupDialog.dismiss();
			mPopupDialog = null;
		}
	}

	/**
	 * Get the number of contacts on the phone.
	 * 
	 * @param mustHaveEmail
	 *            : if the contacts must have emails
	 * @return the number of contacts I could see
	 */
	public int getNumContacts(boolean mustHaveEmail) {
		return Contacts.getNumContacts(this, mustHaveEmail);
	}

	/**
	 * Get the contact info for a contact on the phone.
	 * 
	 * @param mustHaveEmail
	 *            : if the contacts must have emails
	 * @param contactNum
	 *            : the contact number we want info on
	 * @param nativeString
	 *            : the info for the contact ( name and email). This has been
	 *            malloced outside of java.
	 * @param maxNativeStringLength
	 *            : the size of the nativeString
	 * @return if everything went ok
	 */
	public boolean getContactInfo(boolean mustHaveEmail, int contactNum,
			char[] nativeString, int maxNativeStringLength) {
		return Contacts.getContactInfo(this, mustHaveEmail, contactNum,
				nativeString, maxNativeStringLength);
	}

	/**
	 * Try to send an email.
	 * 
	 * @param toEmail
	 *            the to email
	 * @param toName
	 *            the to name
	 * @param subject
	 *            the subject
	 * @param body
	 *            the body
	 * @return true, if successful
	 */
	public boolean sendEMail(String toEmail, String toName, String subject,
			String body) {
		boolean result = true;

		String[] recipients = new String[] { toEmail, };

		// build email
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, recipients);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);

		// try to start an intent to send the email
		try {
			// Shown through a chooser so the user picks the mail app. Only
			// ActivityNotFoundException is turned into false.
			this.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Log.e("EngDebug", "sendMail > Could not start intent.");
			result = false;
		} 

		// done
		return result;
	}

	/**
	 * Start picking a photo from a gallery.
	 * 
	 * @return true, if successful
	 */
	public boolean startPickingPhoto() {

		if (debugOn) {
			Log.i("EngDebug",
					"startPickingPhoto > Starting...");
		}
		
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		// Returns true at once. The chosen photo arrives later in onActivityResult under
		// SELECT_IMAGE.
		startActivityForResult(photoPickerIntent, SELECT_IMAGE);

		if (debugOn) {
			Log.i("EngDebug",
					"startPickingPhoto > Done.");
		}
		return true;

	}

	/**
	 * When the user has picked a photo.
	 * 
	 * @param requestCode
	 *            : what kind of request happed
	 * @param resultCode
	 *            : what happened with the photo
	 * @param data
	 *            : the data of the photo
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (debugOn) {
			Log.i("EngDebug", "onActivityResult(" + requestCode + ","
					+ resultCode + ")");
		}
		// A cancelled pick sends nothing to native. A pick with no uri or no matching row sends an
		// empty string.
		if (requestCode == SELECT_IMAGE && resultCode == android.app.Activity.RESULT_OK) {
			Uri selectedImage = data.getData();
			if (selectedImage != null) {
				if (debugOn) {
					Log.i("EngDebug", "onActivityResult > photo: ["
							+ selectedImage + "]");
				}

				// path name
				if (debugOn) {
					Log.i("EngDebug", "onActivityResult > photo: ["
							+ selectedImage.getPath() + "]");
				}
				if (debugOn) {
					Log.i("EngDebug", "onActivityResult > photo: ["
							+ selectedImage.getEncodedPath() + "]");
				}
				if (debugOn) {
					Log.i("EngDebug", "onActivityResult > photo: ["
							+ selectedImage.toString() + "]");
				}

				// get the name for the file
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				// Asks the media provider for the file path column of the chosen image, and passes
				// that path to native instead of the uri.
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					final String filePath = cursor.getString(columnIndex);

					// send name to native land
					nativeOnPhotoSelected(filePath);
				} else {
					Log.e("EngDebug",
							"onActivityResult: No photo name returned.");
					nativeOnPhotoSelected("");
				}
				cursor.close();
			} else {
				Log.e("EngDebug",
						"onActivityResult: No photo returned.");
				nativeOnPhotoSelected("");
			}
		}
	}

	/**
	 * Get the battery level.
	 * 
	 * @return the battery level
	 */
	public int getBatteryLevel() {
		return mBatteryLevel;
	}

	/**
	 * Battery information Receiver.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The raw "level" extra is stored without dividing by the "scale" extra. It stays 0
			// when the extra is absent.
			mBatteryLevel = intent.getIntExtra("level", 0);
			if (debugOn) {
				Log.i("EngDebug", "Battery Level: "
						+ mBatteryLevel);
			}
		}
	};

	/** Turn on debugging. */
	public void turnDebugOn() {
		// The flag is set first so the banner below and any following output are logged.
		setDebugFlag(true);

		// put in the call repeatedly
		for (int i = 0; i < 2; ++i) {
			Log.i("EngDebug", "********************************");
		}
		Log.i("EngDebug", "Activity debug output turned on.");
		for (int i = 0; i < 2; ++i) {
			Log.i("EngDebug", "********************************");
		}
	}

	/** Turn off debugging. */
	public void turnDebugOff() {
		setDebugFlag(false);
	}

	/**
	 * Close the app.
	 * 
	 * @return true if everything was ok
	 */
	public boolean closeApp() {
		if (debugOn) {
			Log.i("EngDebug", "closeApp > Starting...");
		}
		finish();
		// The process is killed right after finish() is requested, so onPause, onStop and
		// onDestroy, and their native hooks, may never run.
		android.os.Process.sendSignal(mPid, android.os.Process.SIGNAL_KILL);
		if (debugOn) {
			Log.i("EngDebug", "closeApp > Done.");
		}
		return true;
	}
	
	/**
	 * On/Off switch for the keyboard.
	 * 
	 * @param visible should the keyboard be shown
	 */
	private void setImeVisibility(boolean visible) {
		if (debugOn) {
			Log.i("EngDebug", "setImeVisibility > " + visible);
		}
		
		if (visible) {
			 // Posted to the text box so it runs on the UI thread once the view is attached.
			 // Showing the keyboard before the view has a window has no effect.
			 mEditText.post(mShowImeRunnable);
	     } else {
	    	 // Any pending show request is dropped before hiding, so a queued show cannot reopen
	    	 // the keyboard.
	    	 mEditText.removeCallbacks(mShowImeRunnable);
	            final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            if (imm != null) {
	                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	            }
	     }
	}
	
	/*
	 * Runnable to call InputMethodManager.showSoftInput(), posted to the
	 * text box so it runs on the UI thread.
	 */
	private Runnable mShowImeRunnable = new Runnable() {
		public void run() {
			if (debugOn) {
				Log.i("EngDebug", "mShowImeRunnable::run");
			}
	        final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        if (imm != null) {
	            imm.showSoftInput(mEditText, 0);
	        }
		}
	};


	// ***************************************************************************
	// Native calls
	//
	
	/**
	 * Native init.
	 * @param assetManager the asset manager for the apk app
	 * @param docsPath path of app docs
	 */
	private native void nativeInit(AssetManager assetManager, String docsPath);

	private native void nativeOnCreate();

	private native void nativeOnStart();

	private native void nativeOnPause();

	private native void nativeOnResume();

	private native void nativeOnStop();

	private native void nativeOnDestroy();

	private native boolean nativeOnKeyEvent(int type, int keyCode);
	
	private native void nativeOnKeyboardFinished(String result);

	private native void nativeOnPhotoSelected(String uri);

	private native void nativeNoRenderTimerCallback(boolean appWantsToClose,
			int myContextVisible);

	private native boolean nativeHideTitleBarOnCreation();
}
