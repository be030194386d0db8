/*
 * Stand-in for the billing helper's inventory (see IabHelper): product details and purchases by
 * product id, as the store answered a query.
 */
package com.zalnezo.common.billing.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

	void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
