/*
 * Drives GgBilling through the game's activity under Robolectric, with IabHelper playing the
 * store; its product list, held purchases and paid flag are static and shared by every test. Each
 * test runs a billing setup, starts purchases, answers the store's purchase screen through the
 * activity with answerFlow, and reads the outcome from didPurchaseComplete and didPurchaseSucceed.
 * The store grants a purchase only when a test has set it paid and the screen returns RESULT_OK,
 * so unpaid or cancelled flows complete without success.
 */
package com.zalnezo.common.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalnezo.CribbageLite.CribbageLiteActivity;
import com.zalnezo.common.billing.utils.IabHelper;
import com.zalnezo.common.billing.utils.SkuDetails;

import libcribbage.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GgBillingTest {
	private CribbageLiteActivity activity;
	private GgBilling billing;

	@Before
	public void setUp()
	{
		// The reset must come before the activity is built: billing is read from Engine.billing,
		// which GgBilling's nativeInit fills, so a reset afterwards would null it.
		Engine.reset();
		// The store outlives each test, so without this, purchases held or the paid flag set by an
		// earlier test would carry over.
		IabHelper.clearStore();
		IabHelper.listProduct(new SkuDetails("crib.board", "inapp", "$1.99", "Board", "A walnut board"));
		IabHelper.listProduct(new SkuDetails("crib.hint", "inapp", "$0.99", "Hint", "One hint"));
		activity = Robolectric.buildActivity(CribbageLiteActivity.class).setup().get();
		billing = Engine.billing;
	}

	private void setUpBoardAndHint()
	{
		// Five product slots of id and flag follow the key; the hint, flagged true, is the one
		// later tests see consumed, while the board, flagged false, stays held.
		assertTrue(billing.startBillingSetup("key", "crib.board", false, "crib.hint", true, null, false, null, false, null, false));
	}

	/** The store's screen answers the running purchase flow, through the activity as Android does. */
	private IntentForResult answerFlow(int resultCode)
	{
		// This is null if no purchase screen was started, so a call then fails on flow.intent.
		IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
		// The activity hands this result to billing, and IabHelper acts only if the request code
		// matches the running flow.
		shadowOf(activity).receiveResult(flow.intent, resultCode, new Intent());
		return flow;
	}

	@Test
	public void setupGivesProductDetails()
	{
		assertEquals(0, billing.isBillingSetup());
		setUpBoardAndHint();
		assertEquals(1, billing.isBillingSetup());
		assertTrue(billing.canBillingPurchasesBeMade());
		String[] details = { "crib.board", "inapp", "$1.99", "Board", "A walnut board" };
		for (int i = 0; i < details.length; i++) assertEquals(details[i], billing.getBillingProductDetails("crib.board", i));
		assertNull(billing.getBillingProductDetails("crib.board", 5));
		assertNull(billing.getBillingProductDetails("crib.other", 0));
		assertFalse(billing.isBillingProductPurchased("crib.board"));
	}

	@Test
	public void unpaidPurchaseCompletesWithoutSuccess()
	{
		setUpBoardAndHint();
		assertTrue(billing.startPurchaseOfBillingProduct("crib.board"));
		assertFalse(billing.didPurchaseComplete());
		// 11 is not the running flow's request code, so the helper declines it and the purchase
		// stays incomplete.
		assertFalse(billing.handleActivityResult(11, Activity.RESULT_OK, new Intent()));
		IntentForResult flow = answerFlow(Activity.RESULT_OK);
		assertEquals(4321, flow.requestCode);
		assertEquals("crib.board", flow.intent.getStringExtra("sku"));
		assertTrue(billing.didPurchaseComplete());
		assertFalse(billing.didPurchaseSucceed());
	}

	@Test
	public void paidPurchasesSucceedAndConsumablesAreConsumed()
	{
		IabHelper.setPaid(true);
		setUpBoardAndHint();
		assertTrue(billing.startPurchaseOfBillingProduct("crib.board"));
		answerFlow(Activity.RESULT_OK);
		assertTrue(billing.didPurchaseSucceed());
		assertTrue(billing.startPurchaseOfBillingProduct("crib.hint"));
		answerFlow(Activity.RESULT_OK);
		assertTrue(billing.didPurchaseSucceed());

		// A new setup finds the board still held and the consumed hint gone.
		setUpBoardAndHint();
		// The new setup's inventory query finds the board the paid flow left held, but the hint
		// was removed from the store when it was consumed.
		assertTrue(billing.isBillingProductPurchased("crib.board"));
		assertFalse(billing.isBillingProductPurchased("crib.hint"));
		assertTrue(billing.startPurchaseOfBillingProduct("crib.hint"));
		// Even with the store paid, a cancelled screen is no purchase, since both conditions are
		// needed.
		answerFlow(Activity.RESULT_CANCELED);
		assertFalse(billing.didPurchaseSucceed());
	}

	@Test
	public void heldConsumableIsConsumedAtSetupAndGrantedWithoutAFlow()
	{
		IabHelper.holdPurchase("crib.hint");
		setUpBoardAndHint();
		assertTrue(billing.startPurchaseOfBillingProduct("crib.hint"));
		assertTrue(billing.didPurchaseSucceed());
		// The hint the store already held was consumed at setup and granted here, so no purchase
		// screen opened.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Granted once: the next purchase of it runs the store's flow.
		assertTrue(billing.startPurchaseOfBillingProduct("crib.hint"));
		answerFlow(Activity.RESULT_OK);
		assertFalse(billing.didPurchaseSucceed());
	}

	@Test
	public void refusesSetupWithoutProductsBadIdsAndASecondPurchase()
	{
		assertTrue(billing.startBillingSetup("key", null, false, null, false, null, false, null, false, null, false));
		// The setup call is accepted, but with no product given the state becomes -1 and purchases
		// are refused.
		assertEquals(-1, billing.isBillingSetup());
		assertFalse(billing.startPurchaseOfBillingProduct("crib.board"));

		setUpBoardAndHint();
		assertEquals(1, billing.isBillingSetup());
		assertFalse(billing.startPurchaseOfBillingProduct("crib.other"));
		assertTrue(billing.startPurchaseOfBillingProduct("crib.board"));
		// The board's flow is still waiting for its result, so a second purchase is refused.
		assertFalse(billing.startPurchaseOfBillingProduct("crib.hint"));
	}

	@Test
	public void exitBillingIgnoresLaterResultsAndSetupStartsAgain()
	{
		IabHelper.setPaid(true);
		setUpBoardAndHint();
		assertTrue(billing.startPurchaseOfBillingProduct("crib.board"));
		billing.exitBilling();
		assertEquals(0, billing.isBillingSetup());
		answerFlow(Activity.RESULT_OK);
		assertFalse(billing.didPurchaseSucceed());

		setUpBoardAndHint();
		assertEquals(1, billing.isBillingSetup());
		assertFalse(billing.isBillingProductPurchased("crib.board"));
	}
}
