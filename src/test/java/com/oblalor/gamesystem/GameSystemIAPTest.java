/*
 * Drives GameSystemIAP against BillingServiceStandIn, which is registered on the application
 * before the game starts. Products go into numbered slots from 1, and RequestProducts fetches
 * their prices. RequestPurchase opens the buy screen, and its answer comes back through the
 * activity's onActivityResult as an indexed transaction. Each transaction is then finished, marked
 * processed and cleaned up in turn.
 */
package com.oblalor.gamesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.oblalor.glads.GladiatorsActivity;
import com.oblalor.stubs.BillingServiceStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameSystemIAPTest
{
	private BillingServiceStandIn m_store;
	private GladiatorsActivity m_activity;
	private GameSystemIAP m_iap;

	@Before
	public void setUp() throws Exception
	{
		m_store = BillingServiceStandIn.Register(RuntimeEnvironment.getApplication());
		// Prices are given in millionths: 990000 becomes 0.99 and 1990000 becomes 1.99.
		m_store.AddProduct("gold", 990000, "USD");
		m_store.AddProduct("gems", 1990000, "EUR");
		m_activity = TestGame.Start().get();
		m_iap = m_activity.GetGameSystemAIP();
	}

	private void RequestProducts(String... productIDs) throws Exception
	{
		for (int slot = 0; slot < productIDs.length; slot++)
			m_iap.SetProduct(slot + 1, productIDs[slot]);
		m_iap.RequestProducts();
		// The status moves from requesting to ready or failed.
		TestGame.Await(() -> !m_iap.GetProductsStatus().equals("requesting"));
		// The products thread goes on to restore owned purchases; let it end before the store changes.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().endsWith("$ProductsUpdateThread"))
				thread.join();
	}

	private void AwaitBuyIntent() throws Exception
	{
		// The buy screen is started as an intent sender for result, with
		// GameSystemIAP.ACTIVITY_RESULT_ID as its request code, the same code the tests pass to
		// onActivityResult.
		TestGame.Await(() -> shadowOf(m_activity).getLastIntentSenderRequest() != null);
		assertEquals(GameSystemIAP.ACTIVITY_RESULT_ID, shadowOf(m_activity).getLastIntentSenderRequest().requestCode);
	}

	@Test
	public void productsGetTheStorePrices() throws Exception
	{
		RequestProducts("gold", "gems");
		assertEquals("ready", m_iap.GetProductsStatus());
		assertEquals(0.99f, m_iap.GetProduct_Price(1), 1e-6);
		assertEquals("USD", m_iap.GetProduct_Currency(1));
		assertEquals(1.99f, m_iap.GetProduct_Price(2), 1e-6);
		assertEquals("EUR", m_iap.GetProduct_Currency(2));
	}

	@Test
	public void purchaseIsActiveThenConsumedAndRemoved() throws Exception
	{
		RequestProducts("gold", "gems");
		assertTrue(m_iap.RequestPurchase(1));
		AwaitBuyIntent();
		Intent answer = m_store.Pay("gold");
		// Pay makes the store own the purchase and returns the extras that Google Play billing
		// sends back: the purchase JSON and its signature.
		m_activity.onActivityResult(GameSystemIAP.ACTIVITY_RESULT_ID, Activity.RESULT_OK, answer);

		JSONObject purchase = new JSONObject(answer.getStringExtra("INAPP_PURCHASE_DATA"));
		assertTrue(m_iap.Transaction_IsActive(0));
		assertEquals(1, m_iap.Transaction_GetSlotID(0));
		assertEquals(purchase.getString("orderId"), m_iap.Transaction_GetID(0));
		assertEquals(purchase.toString(), m_iap.Transaction_GetReceipt(0));
		assertEquals(answer.getStringExtra("INAPP_DATA_SIGNATURE"), m_iap.Transaction_GetSig(0));

		// Finishing by order ID consumes the purchase, so the store no longer owns its token. The
		// transaction still needs SetProcessed before Cleanup removes it.
		m_iap.FinishPurchase(purchase.getString("orderId"));
		assertTrue(m_iap.Transaction_IsFinished(0));
		assertFalse(m_store.IsOwned(purchase.getString("purchaseToken")));
		m_iap.Transaction_SetProcessed(0);
		assertTrue(m_iap.Transaction_Cleanup());
		assertEquals(0, m_iap.Transaction_GetCount());
	}

	@Test
	public void purchaseErrors() throws Exception
	{
		m_iap.SetProduct(1, "gold");
		// Before products are requested, a purchase is refused outright.
		assertFalse(m_iap.RequestPurchase(1));

		RequestProducts("gold", "gems");
		assertTrue(m_iap.RequestPurchase(1));
		AwaitBuyIntent();
		m_activity.onActivityResult(GameSystemIAP.ACTIVITY_RESULT_ID, Activity.RESULT_CANCELED, null);
		assertTrue(m_iap.Transaction_IsFailed(0));
		// A cancelled buy screen fails the transaction with user_cancelled, and slot 2 cannot be
		// bought at this point.
		assertEquals("user_cancelled", m_iap.Transaction_GetError(0));
		assertFalse(m_iap.RequestPurchase(2));
		m_iap.Transaction_SetProcessed(0);
		assertTrue(m_iap.Transaction_Cleanup());

		m_iap.SetProduct(3, "unlisted");
		// A slot set after the products request is still accepted. Its unknown product fails
		// later, off the test thread, with bad_product.
		assertTrue(m_iap.RequestPurchase(3));
		TestGame.Await(() -> m_iap.Transaction_IsFailed(0));
		assertEquals("bad_product", m_iap.Transaction_GetError(0));
	}

	@Test
	public void productsTheStoreCannotAnswerFail() throws Exception
	{
		RequestProducts("unlisted");
		assertEquals("failed", m_iap.GetProductsStatus());
	}

	@Test
	public void ownedPurchasesComeBackAsActiveTransactions() throws Exception
	{
		// Paying before products are requested leaves an owned purchase. The products request
		// restores it as transaction 0 in the slot of its product, here 2.
		JSONObject purchase = new JSONObject(m_store.Pay("gems").getStringExtra("INAPP_PURCHASE_DATA"));
		RequestProducts("gold", "gems");
		assertEquals(1, m_iap.Transaction_GetCount());
		assertTrue(m_iap.Transaction_IsActive(0));
		assertEquals(2, m_iap.Transaction_GetSlotID(0));
		assertEquals(purchase.getString("orderId"), m_iap.Transaction_GetID(0));
	}
}
