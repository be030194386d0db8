/*
 * Gives polling callers a flag-based interface to in-app billing through IabHelper, for up to five
 * products. startBillingSetup stores the product IDs and consumable flags, creates the helper and
 * starts its asynchronous setup. On success, getBillingProducts queries the inventory; the query
 * callback stores it, marks the helper as set up and consumes any consumables already owned.
 * Callers then poll isBillingSetup, read product details, and buy through
 * startPurchaseOfBillingProduct, followed by polling didPurchaseComplete and didPurchaseSucceed.
 * The activity's results must be forwarded through handleActivityResult, and exitBilling disposes
 * the helper and resets the query and purchase state.
 */
package com.zalnezo.common.billing;

import android.content.Intent;
import android.util.Log;

import com.zalnezo.common.GameActivity;
import com.zalnezo.common.billing.utils.IabHelper;
import com.zalnezo.common.billing.utils.IabResult;
import com.zalnezo.common.billing.utils.Inventory;
import com.zalnezo.common.billing.utils.Purchase;

import java.util.ArrayList;
import java.util.List;

public class GgBilling 
{
	final private static String TAG = "EngDebug";
	/**
	 * Static and shared by every instance; turnDebugOn sets it, and nothing here clears it.
	 */
	private static boolean mDebugOn = false;

    /**
     * Implemented in native code; the constructor calls it before any billing method is used.
     */
    private native void nativeInit();
    
    // >>> Java data
    GameActivity mActivity = null;
    IabHelper mHelper = null;
    boolean mHelperSetup = false;
    
    // Product types, ids & info from app.
	private String[] mBillingProductIDS = {null,null,null,null,null};
	/**
	 * The three arrays are indexed by slot 0 to 4, matching product_id_1 to product_id_5 of
	 * startBillingSetup; a null ID marks an unused slot.
	 */
	private boolean[] mBillingProductConsumables = {false,false,false,false,false};
	private boolean[] mBillingProductPrevConsumed = {false,false,false,false,false}; // Consumable: previously purchased have been consumed from Google's inventory (making them available for purchase).
    
    // Product inventory from Google
	private Inventory mBillingInventory = null; 
	/**
	 * Only the query callback sets this to 1 or -1, and only exitBilling sets it back to 0, so one
	 * setup can run at most one query.
	 */
	private int mBillingQueryDone = 0; // >0 => done, 0 => not done, <0 => done & failed.

	/**
	 * Set to 1 when a purchase starts, 99 on success and -1 on failure, and reset to 0 by
	 * exitBilling.
	 */
	private int mBillingPurchaseStage = 0; // 99 success, >0 doing, <= 0 not busy
	private String mBillingPurchaseProductID = null;
	/**
	 * Only exitBillingWithState sets this, and exitBilling leaves it alone, so a -1 from a failed
	 * setup is still returned during a later setup.
	 */
	private int mBillingExitState = 0; // <0 failed, other uninitialised.

    // Purchase listener
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	    {
	        // mHelper is null after exitBilling; the purchase stage is then left unchanged.
	        if (mHelper == null)
	        {
	        	// Billing has been disposed; ignore.
	        }
	        else
	        {
	        	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	        	{
	        		public void onConsumeFinished(Purchase purchase, IabResult result)
	        		{
	        			if (result.isSuccess())
	        			{
                            if (mDebugOn) Log.i(TAG, "Consume done.");
	        			}
	        			else
	        			{
                            Log.e(TAG, "Consume error.");
	        			}
                        // The async operation is ended whatever the consume result, so the helper
                        // accepts the next async call.
                        mHelper.flagEndAsync();
	        		}
	        	};
	        	
                // Failure is checked first because a failed result may carry no purchase to read a
                // SKU from.
                if (result.isFailure())
                {
                    // Handle error
                    Log.e(TAG, "Error purchasing: " + result);
                    mBillingPurchaseStage = -1;
                    mHelper.flagEndAsync();
                }
                else
                if (purchase.getSku().equals(mBillingPurchaseProductID))
                {
                	if (mDebugOn) Log.i(TAG, "onIabPurchaseFinished> Purchased [" + mBillingPurchaseProductID + "] OK.");

                    // Success is recorded before any consume finishes, so didPurchaseSucceed
                    // reports true even if that consume later fails.
                    mBillingPurchaseStage = 99;
                	int pnum = getProductNumFromProductID(mBillingPurchaseProductID);
                	// Test IDs that are not in the slot list give -1, so they are never consumed
                	// here.
                	if (pnum>=0 && mBillingProductConsumables[pnum])
                	{
                    	if (mDebugOn) Log.i(TAG, "onIabPurchaseFinished> Consuming [" + mBillingPurchaseProductID + "].");
                		// Here the consume listener ends the async operation instead of this
                		// branch.
                		mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                	}
                	else
                		mHelper.flagEndAsync();
                }
                else
                {
                    Log.e(TAG, "Purchased unknown product: " + purchase.getSku());
                    mBillingPurchaseStage = -1;
                    mHelper.flagEndAsync();
                }
	        }
	    }
	};

	public GgBilling(GameActivity parent)
	{
		if (mDebugOn) Log.i(TAG, "GgBilling> Starting..."); 
        mActivity = parent;
		nativeInit();
		if (mDebugOn) Log.i(TAG, "GgBilling> Done.");
	}

	public void turnDebugOn()
	{
		mDebugOn = true;
		Log.i(TAG, "GgBilling> Debug turned on.");
	}
	
	// >>>>>>>>>>>>>>> Game requests set up first.

	public boolean startBillingSetup(String iab_pub_key,
	                                 String product_id_1, boolean product_is_consumable_1,
	                                 String product_id_2, boolean product_is_consumable_2,
	                                 String product_id_3, boolean product_is_consumable_3,
	                                 String product_id_4, boolean product_is_consumable_4,
	                                 String product_id_5, boolean product_is_consumable_5)
	{
		boolean ret_val = false;
		
		if (mDebugOn) Log.i(TAG, "startBillingSetup> Start...");
		if (mActivity == null)
		{
			Log.e(TAG, "startBillingSetup> No activity.");
		}
		else
		{
		    // A repeat setup first disposes the old helper through exitBilling, which also resets
		    // the query and purchase state.
		    if (mHelperSetup || mHelper != null)
		    {
		        Log.e(TAG, "startBillingSetup> Warning: already setup.");
		        exitBilling();
		    }
        	
		    // Store products
		    mBillingProductIDS[0] = product_id_1; mBillingProductIDS[1] = product_id_2; mBillingProductIDS[2] = product_id_3; mBillingProductIDS[3] = product_id_4; mBillingProductIDS[4] = product_id_5;
		    mBillingProductConsumables[0] = product_is_consumable_1; mBillingProductConsumables[1] = product_is_consumable_2; mBillingProductConsumables[2] = product_is_consumable_3;
		    											     mBillingProductConsumables[3] = product_is_consumable_4; mBillingProductConsumables[4] = product_is_consumable_5;
		    for (int i=0;i<5;i++) mBillingProductPrevConsumed[i] = false;

		    // mHelper needs to be recreated because game could be being restarted.
	        mHelper = new IabHelper(mActivity, iab_pub_key);
	        mHelper.enableDebugLogging(mDebugOn, TAG + "::GGBillingHelper");

	        // Setup
	        // IMPORTANT: billing cannot proceed until this setup has completed successfully. This is needed before retrieving inventory etc. 
	        //            The App cannot use any of the purchase etc methods with mHelper until this is fully set up.
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
	        {
			    public void onIabSetupFinished(IabResult result)
			    {
			        // This runs after startBillingSetup has already returned true, so true only
			        // means setup was started; a failure appears later as isBillingSetup returning
			        // -1.
			        if (!result.isSuccess())
			        {
			            Log.e(TAG, "startBillingSetup> Problem setting up In-app Billing: " + result);
			            exitBillingWithState(-1);
			        }
			        else
			        {
					    if (mDebugOn) Log.i(TAG, "startBillingSetup> Setup.");
		            	if (!getBillingProducts())
		            	{
		            		Log.e(TAG, "startBillingSetup> Problem getting products.");
		            		exitBillingWithState(-1);
		            	}
	    			}
				}
	        });
	        
	        if (mDebugOn) Log.i(TAG, "startBillingSetup> Done.");
	        ret_val = true;
		}
		return ret_val;
	}
	
	/**
	 * Builds the SKU list from the non-null slots and starts an inventory query that also fetches
	 * SKU details; it returns true only when the query was launched, and the setup callback treats
	 * false as a setup failure.
	 */
	private boolean getBillingProducts()
	{
		boolean ret_val = false;

		// mHelperSetup becomes true only after a successful query, so any query after that is
		// refused.
		if (mHelperSetup)
		{
			Log.e(TAG, "getBillingProducts> Already setup.");
		}
		else
		{
			// Create list
		    List<String> additionalSkuList = new ArrayList<String>();
		    for (int i=0;i<5;i++)
		    {
		    	if (mBillingProductIDS[i] != null)
		    	{
		    		if (mDebugOn) Log.i(TAG, "getBillingProducts> Adding product id [" + mBillingProductIDS[i] + "].");
		    		additionalSkuList.add(mBillingProductIDS[i]);
		    	}
		    }

		    if (mBillingQueryDone != 0)
		    {
		    	Log.e(TAG, "getBillingProducts> Operation in progress [" + mBillingQueryDone + "].");
		    }
		    else
		    {
			    // Initialise
			    mBillingInventory = null;

			    // Listener
			    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
			    {
			        IabHelper.OnConsumeFinishedListener mPrevPurchaseConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
			        {
			            public void onConsumeFinished(Purchase purchase, IabResult result)
			            {
			                if (result.isSuccess())
			                {
			                	int pnum = -1;
			                	if (purchase != null)
			                		pnum = getProductNumFromProductID(purchase.getSku());
			                	if (pnum >= 0)
			                	{ // Successfully consumed, so we can allow purchases to be made of this item again.
			                		// startPurchaseOfBillingProduct treats the next request for
			                		// this slot as already purchased and clears this flag.
			                		mBillingProductPrevConsumed[pnum] = true;
					                if (mDebugOn) Log.i(TAG, "Previous purchase " + pnum + " ("+mBillingProductIDS[pnum]+") consumed ok.");
			                	}
			                	else
			                		Log.e(TAG, "Unknown previous purchase consumed.");
			                }
			                else
			                    Log.e(TAG, "Previous purchase consume error."); 
            	        }
			        };
					public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			        {
			            if (result.isFailure())
			            {
			                // Handle failure
			            	Log.e(TAG, "getBillingProducts> Query failed." + result);
			            	mBillingQueryDone = -1;
			            }
			            else
			            {
			            	if (mDebugOn) Log.i(TAG, "getBillingProducts> Finished query.");
			            	mBillingQueryDone = 1;
			            	mBillingInventory = inventory;
			            	// This is the only place that sets mHelperSetup, so readiness depends
			            	// on the inventory having arrived.
			            	mHelperSetup = true;
			            	if (mBillingInventory == null)
			            	{
			            	}
			            	else
			            	{
			            		// Consume previously owned consumables so they can be bought again.
			            		for (int i=0;i<5;i++)
			        		    {
				            		if (mBillingProductIDS[i]==null)
				            		{
				            		}
				            		else
				            		{
				            			if (mBillingProductConsumables[i])
				            			{
						                    // Only consumable slots are checked; a non-consumable
						                    // that is owned stays in the inventory and is reported
						                    // by isBillingProductPurchased.
						                    Purchase prevPurchase = mBillingInventory.getPurchase(mBillingProductIDS[i]);
						                    if (prevPurchase != null)
						                    {
						                        Log.e(TAG, "Consumable item " + i + " already owned ["+mBillingProductIDS[i]+"].");
						                        mHelper.consumeAsync(prevPurchase, mPrevPurchaseConsumeFinishedListener);
						                    }
				            			}
				            		}
			        		    }
			            	}
			            }
			        }
			    };
			    
			    // Get it
			    if (mQueryFinishedListener == null)
			    {
			    	Log.e(TAG, "getBillingProducts> No listener.");
			    	exitBillingWithState(-1);
			    }
			    else
			    if (additionalSkuList.isEmpty())
			    {
			    	// Reached when all five IDs are null, which ends billing with exit state -1.
			    	Log.e(TAG, "getBillingProducts> No products to get.");
			    	exitBillingWithState(-1);
			    }
			    else
			    {
				    if (mDebugOn) Log.i(TAG, "getBillingProducts> Doing async call ...");
				    // The true argument requests SKU details, which getBillingProductDetails reads
				    // later.
				    mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
			    	ret_val = true;
			    }
		    }
		}
		return ret_val;
	}

	private boolean isBillingReady()
	{
		boolean ret_val = false;
		
		// Only a positive isBillingSetup result counts as ready; 0 (in progress) and negative
		// values (failed) do not.
		if (isBillingSetup() > 0)
			ret_val = true;
		return ret_val;		
	}
	
	public int isBillingSetup()
	{
		int ret_val = 0;  // <0 failed, 0 in progress, > 0 setup.

		// No activity
		if (mActivity == null)
		{
			Log.e(TAG, "isBillingSetup> No activity.");
			mHelperSetup = false;
			ret_val = mBillingExitState;
		}
		else
		// Setup done, but helper missing
		if (mHelperSetup && mHelper == null)
		{
            Log.e(TAG, "isBillingSetup> No mHelper.");
			mHelperSetup = false;
			ret_val = mBillingExitState;
		}
		else
		// Inventory failed or not yet available
		if (mBillingQueryDone < 0 || mBillingInventory == null)
        {
            // While the query is pending, the inventory is null, so this returns
            // mBillingExitState: 0 normally, or -1 if an earlier setup failed.
            if (mDebugOn) Log.e(TAG, "isBillingSetup> Exit state:" + mBillingExitState);
			ret_val = mBillingExitState;
        }
        else
        if (!mHelperSetup)
        {
			Log.e(TAG, "isBillingSetup> mHelper is not setup.");
            ret_val = 0;
        }
        else
        // Everything is good
        {
        	ret_val = 1;
        }
		return ret_val;		
	}
	
	/**
	 * A linear search over the five slots that returns the first matching index; with IDs
	 * {"a","b",null,null,null}, "b" gives 1, while "c" or null gives -1.
	 */
	private int getProductNumFromProductID(String product_id)
	{
		int ret_val = -1;
		    		
		if (product_id!=null)
		{
			boolean found = false;
			int i = 0;
			while (!found && i<5)
			{
				if (product_id.equals(mBillingProductIDS[i]))
					found = true;
				else
					i++;
			}
			
			if (found)
			{
				ret_val = i;
			}
			else
			{
				Log.e(TAG, "getProductNumFromProductID> Product ["+product_id+"] not found");
	    	}		
	    }
	    else
	    {
	    	Log.e(TAG, "getProductNumFromProductID> No product ID.");
	    }
		
		return ret_val;
	}

	/**
	 * what_to_get selects 0 SKU, 1 type, 2 price, 3 title or 4 description; any other value leaves
	 * the result null and only logs it.
	 */
	public String getBillingProductDetails(String product_id, int what_to_get)
	{
		String ret_string = null;
	    
		if (getProductNumFromProductID(product_id)<0)
		{
			Log.e(TAG, "getBillingProductDetails> Product not found.");
		}
		else
		if (!isBillingReady())
		{
			Log.e(TAG, "getBillingProductDetails> Not setup.");		
		}
		else
		if (mBillingInventory == null)
		{
			Log.e(TAG, "getBillingProductDetails> No billing inventory.");		
		}
		else
		if (mBillingInventory.getSkuDetails(product_id) == null)
		{
			Log.e(TAG, "getBillingProductDetails> Product not found ["+product_id+"].");		
		}
		else
		{
			if (what_to_get == 0)
				ret_string = mBillingInventory.getSkuDetails(product_id).getSku();
			else
			if (what_to_get == 1)
				ret_string = mBillingInventory.getSkuDetails(product_id).getType();
			else
			if (what_to_get == 2)
				ret_string = mBillingInventory.getSkuDetails(product_id).getPrice();
			else
			if (what_to_get == 3)
				ret_string = mBillingInventory.getSkuDetails(product_id).getTitle();
			else
			if (what_to_get == 4)
				ret_string = mBillingInventory.getSkuDetails(product_id).getDescription();
			
			if (ret_string == null)
			{
				Log.e(TAG, "getBillingProductDetails> No details ["+what_to_get+"].");
			}
			else
			{
				if (mDebugOn) Log.i(TAG, "getBillingProductDetails> " + what_to_get + ": [" + ret_string + "].");	
			}
		}
       
		return ret_string;
	}
	
	public boolean isBillingProductPurchased(String product_id)
	{
		boolean ret_val = false;
		
	    	if (product_id==null)
			Log.e(TAG, "isBillingProductPurchased> No product id.");
		else
		if (!isBillingReady())
			Log.e(TAG, "isBillingProductPurchased> Not setup.");		
		else
		if (mBillingInventory == null)
			Log.e(TAG, "isBillingProductPurchased> No billing inventory.");		
		else
		{
			// Answers from the inventory fetched during setup; purchases made later do not update
			// it here.
			ret_val = mBillingInventory.hasPurchase(product_id);
			if (mDebugOn) Log.i(TAG, "isBillingProductPurchased> " + product_id + ": [" + ret_val + "].");
		}
		
		return ret_val;
	}

	// >>>>>>>>>>>>>>> Purchases	

	public boolean canBillingPurchasesBeMade()
	  {
	    boolean ret_val = false;
	    
	    if (isBillingReady())
	    	ret_val = true;
		
		return ret_val;
	  }

	  public boolean startPurchaseOfBillingProduct(String product_id)
	  {	  
		boolean ret_val = false;

		int pnum = 0;
		// pnum stays 0 for such IDs, so the slot-0 consumable flags decide the branch below.
		if (product_id.startsWith("android.test."))
		{
            Log.i(TAG, "startPurchaseOfBillingProduct> Allowing test product id: " + product_id);
		}
		else
		{
			pnum = getProductNumFromProductID(product_id);
			if (pnum<0)
			{
				Log.e(TAG, "startPurchaseOfBillingProduct> Bad product id.");
				return ret_val;
			}	
		}
		
		if (!isBillingReady())
			Log.e(TAG, "startPurchaseOfBillingProduct> Not setup.");		
		else
		if (mBillingInventory == null)
			Log.e(TAG, "startPurchaseOfBillingProduct> No billing inventory.");		
		else
		if (mBillingPurchaseStage > 0 && mBillingPurchaseStage != 99)
			Log.e(TAG, "startPurchaseOfBillingProduct> Already purchasing.");
		else
		{
    		mBillingPurchaseStage = 1;
    		mBillingPurchaseProductID = product_id;
    		
            // A consumable already consumed from a previous purchase counts as purchased.
            // Otherwise start the purchase flow, which reports back to mPurchaseFinishedListener.
            if (mBillingProductConsumables[pnum] && mBillingProductPrevConsumed[pnum])
            {
                if (mDebugOn) Log.i(TAG, "startPurchaseOfBillingProduct> Product ["+product_id+"] previously consumed.");
            	mBillingProductPrevConsumed[pnum] = false;
                mBillingPurchaseStage = 99;
                ret_val = true;
            }
            else
            {
	        	if (mDebugOn) Log.i(TAG, "startPurchaseOfBillingProduct> Doing flow for product ["+product_id+"].");
	            // The purchase flow runs asynchronously, with request code 4321 and an empty
	            // payload; its result reaches mPurchaseFinishedListener only after the activity
	            // passes it to handleActivityResult.
	            mHelper.launchPurchaseFlow(mActivity, product_id, 4321, mPurchaseFinishedListener, "");
				if (mDebugOn) Log.i(TAG, "startPurchaseOfBillingProduct> Flow complete for product ["+product_id+"].");
				ret_val = true;
            }
		}
		
		return ret_val;		
	  }

	  public boolean didPurchaseComplete()
	  {
	    // Returns false only at stage 1; stages 0, -1 and 99 all count as complete, and stage 0
	    // also logs that no purchase is in progress.
	    boolean ret_val = true;
	    
	    if (mBillingPurchaseStage == 0)
	      Log.e(TAG, "didPurchaseComplete> Not purchasing.");
	    else
	    if (mBillingPurchaseStage == 1)
	      ret_val = false;

	    return ret_val;
	  }

	  public boolean didPurchaseSucceed()
	  {	  
		  // True only at stage 99, which can come from a finished flow or from a previously
		  // consumed item.
		  boolean ret_val = false;

		  if (mBillingPurchaseStage == 0)
			  Log.e(TAG, "didPurchaseSucceed> Not purchasing.");
		  else
		  if (mBillingPurchaseStage == 1)
			  Log.e(TAG, "didPurchaseSucceed> Still purchasing.");    
		  else
		  if (mBillingPurchaseStage == 99)
		      ret_val = true;

		  return ret_val;		
	  }
	  
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    	boolean ret_val = false;
        if (mDebugOn) Log.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) 
        {
        }
        else
        {
        	// Returns the helper's answer on whether it handled this result; it is false when the
        	// helper has been disposed.
        	ret_val = mHelper.handleActivityResult(requestCode, resultCode, data);
	        if (mDebugOn) Log.i(TAG, "onActivityResult(): " + ret_val);
        }
        return ret_val;
    }
	
    public void exitBilling()
    {
    	// Product slots, consumed flags and the exit state are kept; the next startBillingSetup
    	// overwrites all of them except the exit state.
    	if (mHelper != null)
    	    mHelper.dispose();
        mHelper = null;
    	mHelperSetup = false;
    	mBillingQueryDone = 0;
    	mBillingInventory = null;
    	mBillingPurchaseStage = 0;
    }

    private void exitBillingWithState(int state)
    {
        // Only called with -1, which isBillingSetup then reports as a failed setup.
        mBillingExitState = state;
        exitBilling();
    } 
}
