/*
 * Stand-in for the billing helper's product details (see IabHelper), as the store lists them.
 */
package com.zalnezo.common.billing.utils;

public class SkuDetails {
	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String sku, String type, String price, String title, String description)
	{
		mSku = sku;
		mType = type;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getSku() { return mSku; }

	public String getType() { return mType; }

	public String getPrice() { return mPrice; }

	public String getTitle() { return mTitle; }

	public String getDescription() { return mDescription; }
}
