/*
 * Stand-in for the billing helper's purchase (see IabHelper): the product bought.
 */
package com.zalnezo.common.billing.utils;

public class Purchase {
	private final String mSku;

	Purchase(String sku) { mSku = sku; }

	public String getSku() { return mSku; }
}
