/*
 * Wraps the Play Store in-app billing service, calling version 3 of its interface. OnCreate binds
 * the service, and the connection callback stores the interface that every later billing call
 * uses. Callers register products by slot with SetProduct. RequestProducts then starts a
 * background thread that fetches price and currency in batches and loads purchases not yet
 * consumed as transactions, reporting progress as a status string. RequestPurchase adds a main
 * transaction and starts a thread that opens the purchase screen; the activity result must be
 * passed to ProcessPurchaseResult, which fills that transaction in. Callers poll transactions by
 * index, consume them with FinishPurchase, mark them processed and remove them with
 * Transaction_Cleanup.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GameSystemIAP {
	/**
	 * Set only when bindService returns without throwing; while false, most public methods do
	 * nothing or return empty defaults.
	 */
	private boolean m_isInit = false;

	private Activity m_activity = null;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect; calls made while it
	 * is null throw inside try blocks and end up logged or recorded as failures.
	 */
	private IInAppBillingService m_service = null;
	private MyServiceConnection m_serviceConnection = null;

	private class SProduct
	{
		String productID;
		float price;
		String currency;
	}
	/**
	 * Keyed by the caller's slot id; price and currency stay 0 and "" until the update thread
	 * fills them.
	 */
	private Map<Integer, SProduct> m_products = new HashMap<Integer, SProduct>();
	private ProductsUpdateThread m_productsUpdThread = null;
	private ProductsPurchaseThread m_productsPurchaseThread = null;
	/**
	 * Holds one of the PRODUCTS_STATUS_* values; it is written both by caller methods and by the
	 * update thread.
	 */
	private int m_productsStatus = 0;
	private static final int PRODUCTS_STATUS_NOT_INIT = 0;
	private static final int PRODUCTS_STATUS_REQUESTING = 1;
	private static final int PRODUCTS_STATUS_FAILED = 2;
	private static final int PRODUCTS_STATUS_READY = 3;

	private class Transaction
	{
		private int slotID;
		private String transactionID;
		private String productID;
		private String purchaseToken;
		private String error;
		private String receipt;
		private String signature;
		/**
		 * Set once receipt and signature are filled in, so the caller can read them;
		 * Transaction_SetActiveProcessed clears it.
		 */
		private boolean isActive;
		private boolean isFailed;
		private boolean isFinished;
		/**
		 * True for a purchase started by RequestPurchase, false for one loaded from existing
		 * unconsumed purchases.
		 */
		private boolean isMain;
		/**
		 * Marks an entry for removal by the next Transaction_Cleanup.
		 */
		private boolean processed;
	}
	/**
	 * Kept in insertion order; the public accessors take an index into this list, so indices shift
	 * after Transaction_Cleanup removes entries.
	 */
	private ArrayList<Transaction> m_transactions = new ArrayList<Transaction>();

	/**
	 * Request code passed to startIntentSenderForResult; ProcessPurchaseResult ignores results
	 * that carry any other code.
	 */
	public static final int ACTIVITY_RESULT_ID = 1001;

	public GameSystemIAP(Activity act) {
		m_activity = act;
	}

	public void OnCreate() {
		if (!m_isInit) {
			try {
				m_serviceConnection = new MyServiceConnection();
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				// Naming the package makes the intent explicit, as bindService requires for
				// service intents on newer Android versions.
				serviceIntent.setPackage("com.android.vending");
				m_activity.bindService(serviceIntent, m_serviceConnection, Context.BIND_AUTO_CREATE);
				m_isInit = true;
			}
			catch (Exception e) {
				Log.i("iap", "OnCreate, exception: "+e.toString());
			}
		}
	}

	public void OnDestroy() {
		if (m_isInit) {
			// m_service is non-null only after onServiceConnected, so unbinding happens only when
			// the service is connected.
			if (m_service != null)
				m_activity.unbindService(m_serviceConnection);
			m_service = null;
			m_serviceConnection = null;
			m_isInit = false;

			ClearProducts();
		}
	}

	public void Initialize() {
	}

	public void ClearProducts() {
		if (m_isInit) {
			m_productsStatus = PRODUCTS_STATUS_NOT_INIT;
			synchronized (this) {
				m_products.clear();
			}

			// Blocks the caller until any update thread has ended, retrying the join whenever it
			// is interrupted.
			if (m_productsUpdThread != null) {
				boolean retry = true;
				while(retry) {
					try {
						m_productsUpdThread.join();
						retry = false;
					}
					catch(InterruptedException e){

					}
				}
			}
		}
	}
	public void SetProduct(int slotID, String productID) {
		// Changes are refused while a request is running, because the update thread iterates the
		// map; a repeated slot id replaces the earlier product.
		if (m_isInit && m_productsStatus != PRODUCTS_STATUS_REQUESTING) {
			SProduct product = new SProduct();
			product.productID = productID;
			product.currency = "";
			product.price = 0;
			m_products.put(slotID, product);
		}
	}
	public void RequestProducts() {
		// A call made while a request is running is ignored; otherwise a new thread replaces the
		// reference to the previous one.
		if (m_isInit && m_productsStatus != PRODUCTS_STATUS_REQUESTING) {
			m_productsStatus = PRODUCTS_STATUS_REQUESTING;

			m_productsUpdThread = new ProductsUpdateThread();
			m_productsUpdThread.start();
		}
	}
	public String GetProductsStatus() {
		String res = "";
		switch (m_productsStatus) {
			case PRODUCTS_STATUS_NOT_INIT: res = "not_init"; break;
			case PRODUCTS_STATUS_REQUESTING: res = "requesting"; break;
			case PRODUCTS_STATUS_FAILED: res = "failed"; break;
			case PRODUCTS_STATUS_READY: res = "ready"; break;
			default: res = "not_init"; break;
		}
		return res;
	}
	public String GetProduct_ID(int slotID) {
		if (!m_isInit)
			return "";

		String res = "";
		synchronized (this) {
			SProduct product = m_products.get(slotID);
			if (product == null)
				res = "";
			else
				res = product.productID;
		}
		return res;
	}
	/**
	 * Price is in currency units, converted from micros, so 990000 micros gives 0.99; 0 means an
	 * unknown slot, no successful update yet, or not initialised.
	 */
	public float GetProduct_Price(int slotID) {
		if (!m_isInit)
			return 0;

		float res = 0;
		synchronized (this) {
			SProduct product = m_products.get(slotID);
			if (product != null)
				res = product.price;
		}
		return res;
	}
	public String GetProduct_Currency(int slotID) {
		if (!m_isInit)
			return "";

		String res = "";
		synchronized (this) {
			SProduct product = m_products.get(slotID);
			if (product == null)
				res = "";
			else
				res = product.currency;
		}
		return res;
	}

	public boolean RequestPurchase(int slotID) {
		boolean res = false;
		// Only one purchase flow is allowed at a time: a main transaction blocks new ones until
		// the caller marks it processed and calls Transaction_Cleanup, even after it fails.
		if (m_isInit && m_productsStatus == PRODUCTS_STATUS_READY && !Transaction_HasMain()) {
			synchronized (this) {
				SProduct product = m_products.get(slotID);
				if (product != null) {
					// The transaction exists before the thread starts, so a thread failure can be
					// recorded on it and the activity result can find it.
					Transaction_Allocate(slotID, product.productID, true);

					m_productsPurchaseThread = new ProductsPurchaseThread(slotID, product.productID);
					m_productsPurchaseThread.start();

					// True means the purchase thread started, not that the purchase succeeded; the
					// outcome appears on the transaction.
					res = true;
				}
			}
		}
		return res;
	}
	/**
	 * Finds the transaction by order id and consumes it with its purchase token. Response 0 marks
	 * it finished, any other response leaves its flags as they were, an exception marks it failed
	 * with "unknown", and an unknown id does nothing.
	 */
	public void FinishPurchase(String transaction_id) {
		Transaction tr = Transaction_Find(transaction_id);
		if (tr != null) {
			try {
				int response = m_service.consumePurchase(3, m_activity.getPackageName(), tr.purchaseToken);
				if (response == 0) {
					tr.isFinished = true;
				}
			}
			catch (Exception e) {
				Log.i("iap", "FinishPurchase, exception: " + e.toString());
				tr.isFailed = true;
				tr.error = "unknown";
			}
		}
	}

	/**
	 * Always returns true, whether or not the request code matched; only the first main
	 * transaction in the list is updated.
	 */
	public boolean ProcessPurchaseResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_RESULT_ID) {
			Transaction tr = Transaction_FindMain();
			if (tr != null) {
				if (resultCode == Activity.RESULT_CANCELED) {
					Transaction_SetErrorMain("user_cancelled");
				} else if (resultCode == Activity.RESULT_OK && data != null) {
					int responseCode = GetResponseCodeFromIntent(data);
					if (responseCode != 0) {
						Transaction_SetErrorMain("unknown");
					} else {
						String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
						String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
						if (purchaseData == null || dataSignature == null) {
							Transaction_SetErrorMain("unknown");
						} else {
							try {
								JSONObject jo = new JSONObject(purchaseData);
								// Uses "token" if present, otherwise "purchaseToken", and "" when
								// neither key exists.
								String purchaseToken = jo.optString("token", jo.optString("purchaseToken"));

								String orderID = jo.optString("orderId", "");
								// With no order id, an id is built from the product id followed by
								// Date.toString(), so FinishPurchase can still find the
								// transaction by id.
								if (orderID.isEmpty()) {
									Date dateNow = new Date();
									orderID=jo.optString("productId") + dateNow.toString();
									Log.i("iap", "ProcessPurchaseResult, orderid is blank, create: "+orderID);
								}

								tr.transactionID = orderID;
								tr.purchaseToken = purchaseToken;
								tr.receipt = purchaseData;
								tr.signature = dataSignature;
								tr.isActive = true;
							}
							catch (Exception e) {
								Log.i("iap", "ProcessPurchaseResult, Exception: " + e.toString());
								Transaction_SetErrorMain("unknown");
							}
						}
					}
				} else {
					Transaction_SetErrorMain("unknown");
				}
			}
		}

		return true;
	}

	private void Transaction_Allocate(int slotID, String productID, boolean isMain) {
		// Every string starts as "" rather than null, so Transaction_Find(String) can call equals
		// on any entry.
		Transaction tr = new Transaction();
		tr.slotID = slotID;
		tr.productID = productID;
		tr.transactionID = "";
		tr.purchaseToken = "";
		tr.receipt = "";
		tr.signature = "";
		tr.error = "";
		tr.isActive = false;
		tr.isFailed = false;
		tr.isFinished = false;
		tr.isMain = isMain;
		tr.processed = false;
		m_transactions.add(tr);
	}
	/**
	 * Returns the oldest transaction with this slot.
	 */
	private Transaction Transaction_Find(int slotID) {
		for(int i=0; i<m_transactions.size(); i++) {
			Transaction tr = m_transactions.get(i);
			if (tr.slotID==slotID)
				return tr;
		}

		return null;
	}
	/**
	 * An empty id matches any transaction whose id has not been filled in yet.
	 */
	private Transaction Transaction_Find(String transactionID) {
		for(int i=0; i<m_transactions.size(); i++) {
			Transaction tr = m_transactions.get(i);
			if (tr.transactionID.equals(transactionID))
				return tr;
		}
		return null;
	}
	private Transaction Transaction_FindMain() {
		for(int i=0; i<m_transactions.size(); i++) {
			Transaction tr = m_transactions.get(i);
			if (tr.isMain)
				return tr;
		}
		return null;
	}
	private void Transaction_SetError(int slotID, String error) {
		Transaction tr = Transaction_Find(slotID);
		if (tr != null) {
			tr.isFailed = true;
			tr.error = error;
		}
	}
	private void Transaction_SetErrorMain(String error) {
		Transaction tr = Transaction_FindMain();
		if (tr != null) {
			tr.isFailed = true;
			tr.error = error;
		}
	}
	/**
	 * True while any main transaction remains, including failed or finished ones that have not
	 * been cleaned up.
	 */
	public boolean Transaction_HasMain() {
		for(int i=0; i<m_transactions.size(); i++) {
			Transaction tr = m_transactions.get(i);
			if (tr.isMain){
				return true;
			}
		}
		return false;
	}
	public boolean Transaction_HasPurchases() {
		return !m_transactions.isEmpty();
	}
	public int Transaction_GetCount() {
		return m_transactions.size();
	}
	/**
	 * Each index accessor needs 0 <= index < Transaction_GetCount(); otherwise ArrayList.get
	 * throws IndexOutOfBoundsException.
	 */
	public boolean Transaction_IsFailed(int index) {
		return m_transactions.get(index).isFailed;
	}
	public boolean Transaction_IsActive(int index) {
		return m_transactions.get(index).isActive;
	}
	public boolean Transaction_IsFinished(int index) {
		return m_transactions.get(index).isFinished;
	}
	public int Transaction_GetSlotID(int index) {
		return m_transactions.get(index).slotID;
	}
	public String Transaction_GetError(int index) {
		return m_transactions.get(index).error;
	}
	public String Transaction_GetID(int index) {
		return m_transactions.get(index).transactionID;
	}
	public String Transaction_GetReceipt(int index) {
		return m_transactions.get(index).receipt;
	}
	public String Transaction_GetSig(int index) {
		return m_transactions.get(index).signature;
	}

	public void Transaction_SetProcessed(int index) {
		m_transactions.get(index).processed = true;
	}
	public void Transaction_SetActiveProcessed(int index) {
		// Clears only isActive; the transaction stays in the list until it is marked processed and
		// cleaned up.
		m_transactions.get(index).isActive = false;
	}

	public boolean Transaction_Cleanup() {
		for(int i=0; i<m_transactions.size(); i++) {
			Transaction tr = m_transactions.get(i);
			// After a removal, i-- rechecks the index the next entry shifted into: with [A
			// processed, B processed], A is removed at 0, i returns to 0 and B is removed there.
			// Returns true when nothing is left.
			if (tr.processed) {
				m_transactions.remove(i);
				i--;
			}
		}
		return m_transactions.isEmpty();
	}

	/**
	 * Returns the slot of a product with this id, or -1 when none matches; with duplicate ids,
	 * HashMap iteration order decides which slot wins.
	 */
	private int GetSlotID(String productID) {
		synchronized (this) {
			for (Map.Entry<Integer, SProduct> iter : m_products.entrySet()) {
				SProduct product = iter.getValue();
				if (product.productID.equals(productID))
					return iter.getKey();
			}
		}
		return -1;
	}

	// The response code may be stored as Integer or Long
	int GetResponseCodeFromBundle(Bundle b){
		Object o = b.get("RESPONSE_CODE");
		// A missing code counts as 0, which callers treat as success; a value of any other type
		// gives -1, which callers treat as failure.
		if (o == null) return 0;
		else if (o instanceof Integer) return ((Integer)o).intValue();
		else if (o instanceof Long) return (int)((Long) o).longValue();
		else return -1;
	}
	// The response code may be stored as Integer or Long
	int GetResponseCodeFromIntent(Intent i){
		Object o = i.getExtras().get("RESPONSE_CODE");
		if (o == null) return 0;
		else if (o instanceof Integer) return ((Integer)o).intValue();
		else if (o instanceof Long) return (int)((Long) o).longValue();
		else return -1;
	}

	private class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing it makes OnDestroy skip unbindService and makes later billing calls fail
			// inside their catch blocks.
			m_service = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_service = IInAppBillingService.Stub.asInterface(service);
		}
	}

	/**
	 * run() fetches product details and then existing purchases; any exception that escapes sets
	 * the status to failed.
	 */
	private class ProductsUpdateThread extends Thread {
		/**
		 * Returns true only when the response is 0 and the details list is non-empty. A matching
		 * product gets price = micros / 1,000,000, so 1990000 gives 1.99; products missing from
		 * the list keep their old values. A JSON error returns false, possibly after earlier items
		 * were updated.
		 */
		private boolean PartialUpdateProducts(ArrayList<String> skuList) {
			boolean res = false;

			Log.i("iap", "PartialUpdateProducts sku list count: "+skuList.size());

			try {
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				Log.i("iap", "Activity Package Name "+m_activity.getPackageName());
				Bundle skuDetails = m_service.getSkuDetails(3, m_activity.getPackageName(), "inapp", querySkus);
				int response = GetResponseCodeFromBundle(skuDetails);
				Log.i("iap", "SkuDetails Response Code "+response);

				if (response == 0) {
					ArrayList<String> itemsList = skuDetails.getStringArrayList("DETAILS_LIST");
					if (itemsList.isEmpty()) {
						Log.i("iap", "PartialUpdateProducts, skuDetails is empty ");
					}
					else {
						for (String item : itemsList) {
							JSONObject object = new JSONObject(item);

							String productID = object.getString("productId");
							String currency = object.getString("price_currency_code");
							float price = object.getLong("price_amount_micros") / 1000000.0f;

							Log.i("iap", "Sku detail: ["+productID+"]["+currency+"]["+ price+"]");

							synchronized (this) {
								for (Map.Entry<Integer, SProduct> iter : m_products.entrySet()) {
									SProduct product = iter.getValue();
									if (product.productID.equals(productID)) {
										product.currency = currency;
										product.price = price;
										break;
									}
								}
							}
						}
						res = true;
					}
				}
			}
			catch (Exception e) {
				Log.i("iap", "PartialUpdateProducts Exception "+e.toString());
			}
			return res;
		}
		/**
		 * Sends the product ids in batches of at most 20 per request, so 45 products make batches
		 * of 20, 20 and 5. The inner break ends a batch when the iterator runs out, so next() is
		 * never called past the end. The first failed batch sets the status to failed and skips
		 * the rest; an empty map goes straight to ready.
		 */
		private void UpdateProducts() {
			synchronized (this) {

				Log.i("iap", "Sku products count all: "+m_products.size());

				Iterator<Map.Entry<Integer, SProduct>> iproduct = m_products.entrySet().iterator();

				// Query SKU details in chunks of 20 items
				while (iproduct.hasNext()) {
					ArrayList<String> skuList = new ArrayList<String> ();

					for(int i=0; i<20; i++)
					{
						Map.Entry<Integer, SProduct> pair = iproduct.next();
						SProduct product = pair.getValue();
						skuList.add(product.productID);

						Log.i("iap", "Sku list add productID " + product.productID);

						if (!iproduct.hasNext())
						{
							break;
						}
					}

					if (!PartialUpdateProducts(skuList)) {
						m_productsStatus = PRODUCTS_STATUS_FAILED;
						return;
					}
				}

				m_productsStatus = PRODUCTS_STATUS_READY;
			}
		}
		/**
		 * Pages through owned but unconsumed purchases, passing the continuation token until it
		 * comes back empty. It stops quietly on a call error, a null bundle, a non-zero response
		 * or a missing data list.
		 */
		private void UpdateNonConsumedProducts() {
			String continueToken = null;
			do {
				Bundle items;
				try {
					items = m_service.getPurchases(3, m_activity.getPackageName(), "inapp", continueToken);
					if (items == null)
						return;
				}
				catch(Exception e) {
					return;
				}

				int response = GetResponseCodeFromBundle(items);
				if (response != 0 || !items.containsKey("INAPP_PURCHASE_DATA_LIST"))
					return;

				ArrayList<String> itemsList = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> sigList = items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < itemsList.size(); ++i) {
					String item = itemsList.get(i);
					String sig = sigList.get(i);
					try {
						JSONObject object = new JSONObject(item);

						// orderId may be absent; "unknown" is then used as the transaction id.
						String orderID = "unknown";
						try {
							orderID = object.getString("orderId");
						}
						catch (Exception e) {

						}
						String productID = object.getString("productId");
						String purchaseToken = object.getString("purchaseToken");

						int slotID = GetSlotID(productID);
						// Purchases of products not registered through SetProduct are skipped.
						if (slotID < 0)
							continue;

						// Added as non-main, so these entries do not block RequestPurchase.
						Transaction_Allocate(slotID, productID, false);
						Transaction tr = Transaction_Find(slotID);

						tr.transactionID = orderID;
						tr.purchaseToken = purchaseToken;
						tr.receipt = item;
						tr.signature = sig;
						tr.isActive = true;
					}
					catch (Exception e) {

					}
				}

				continueToken = items.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continueToken));
		}
		@Override
		public void run() {
			try {
				UpdateProducts();
				UpdateNonConsumedProducts();
			}
			catch (Exception e) {
				m_productsStatus = PRODUCTS_STATUS_FAILED;
			}
		}
	}

	private class ProductsPurchaseThread extends Thread {
		private int m_slotID = 0;
		private String m_productID = "";

		public ProductsPurchaseThread(int slotID, String productID) {
			m_slotID = slotID;
			m_productID = productID;
		}
		private void PurchaseProducts() {
			try {
				// A random 36-character payload is passed with the buy request.
				String developerPayload = new GameSystemRandomString(36).CreateString();

				Bundle buyIntentBundle = m_service.getBuyIntent(3, m_activity.getPackageName(), m_productID, "inapp", developerPayload);
				int response = GetResponseCodeFromBundle(buyIntentBundle);
				// Any non-zero response records "bad_product" on the first transaction for this
				// slot.
				if (response != 0) {
					Transaction_SetError(m_slotID, "bad_product");
				}
				else {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// Opens the purchase screen; its result returns to the activity's
					// onActivityResult with ACTIVITY_RESULT_ID, and the activity must forward it
					// to ProcessPurchaseResult.
					m_activity.startIntentSenderForResult(pendingIntent.getIntentSender(), ACTIVITY_RESULT_ID, new Intent(), 0, 0, 0);
				}
			}
			catch (Exception e) {
				Log.i("iap", "PurchaseProducts, productID: "+m_productID+", exception: "+e.toString());
				Transaction_SetError(m_slotID, "bad_product");
			}
		}
		@Override
		public void run() {
			try {
				PurchaseProducts();
			}
			catch (Exception e) {

			}
		}
	}
}
