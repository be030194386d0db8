/*
 * Stand-in for the in-app billing service and its client helper, which are not in this
 * repository: only the members that GgBilling calls. The store lists no product and holds no
 * purchase until a test's own call adds them, and answers every purchase unpaid unless a test's
 * own call sets it paid. Each operation runs to its end at once and calls its listener.
 */
package com.zalnezo.common.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	/** The action of the store's purchase screen. */
	public static final String ACTION_PURCHASE = "com.zalnezo.common.billing.PURCHASE";

	// The store, shared by every helper.
	private static final Map<String, SkuDetails> sListed = new HashMap<String, SkuDetails>();
	private static final Map<String, Purchase> sHeld = new HashMap<String, Purchase>();
	private static boolean sPaid = false;

	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	private boolean mDisposed = false;
	// The purchase flow waiting for its activity result.
	private int mRequestCode;
	private String mPurchaseSku = null;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/** A test's own call: the store lists this product. */
	public static synchronized void listProduct(SkuDetails details) { sListed.put(details.getSku(), details); }

	/** A test's own call: the store holds a purchase of this product. */
	public static synchronized void holdPurchase(String sku) { sHeld.put(sku, new Purchase(sku)); }

	/** A test's own call: purchases are paid from now on, or unpaid again. */
	public static synchronized void setPaid(boolean paid) { sPaid = paid; }

	/** A test's own call: the store lists nothing, holds nothing and answers unpaid again. */
	public static synchronized void clearStore()
	{
		sListed.clear();
		sHeld.clear();
		sPaid = false;
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		if (mDisposed) return;
		if (mDebugLog) Log.i(mDebugTag, "Setup.");
		listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
	}

	/** Answers the listed details of the asked products and every held purchase. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		if (mDisposed) return;
		Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase p : sHeld.values()) inv.addPurchase(p);
			if (querySkuDetails && moreSkus != null) {
				for (String sku : moreSkus) {
					if (sListed.containsKey(sku)) inv.addSkuDetails(sListed.get(sku));
				}
			}
		}
		listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refreshed."), inv);
	}

	/** Removes the held purchase; a purchase the store does not hold fails. */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		if (mDisposed) return;
		boolean held;
		synchronized (IabHelper.class) {
			held = sHeld.remove(purchase.getSku()) != null;
		}
		listener.onConsumeFinished(purchase, held ? new IabResult(IabResult.OK, "Consumed.")
				: new IabResult(IabResult.ERROR, "Item not owned."));
	}

	/** Starts the store's purchase screen for result; handleActivityResult finishes the flow. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		if (mDisposed) return;
		mRequestCode = requestCode;
		mPurchaseSku = sku;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
	}

	/**
	 * Takes only the result of the running flow's request code: a purchase when the store's screen
	 * returned RESULT_OK and the store is paid, else a failure.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mDisposed || mPurchaseListener == null || requestCode != mRequestCode) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		boolean paid;
		synchronized (IabHelper.class) {
			paid = sPaid && resultCode == Activity.RESULT_OK;
			if (paid) holdPurchase(mPurchaseSku);
		}
		if (paid)
			listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success."), new Purchase(mPurchaseSku));
		else
			listener.onIabPurchaseFinished(new IabResult(IabResult.ERROR, "Not paid."), null);
		return true;
	}

	/** Nothing is left in progress: each operation ends before it returns. */
	public void flagEndAsync() {
	}

	/** Stops all callbacks. */
	public void dispose()
	{
		mDisposed = true;
		mPurchaseListener = null;
	}
}
