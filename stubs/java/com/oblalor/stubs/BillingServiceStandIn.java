package com.oblalor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service (IInAppBillingService, version 3), which
 * isn't on these machines. It runs in the test's process, bound under Robolectric to the intent
 * that GameSystemIAP binds, and answers from its own state: the products its caller lists and the
 * purchases its caller pays for. It answers unpaid: nothing is owned unless the caller's Pay says
 * so. Purchase data are signed with a key of its own.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Application m_app;
	private final KeyPair m_key;
	private final Map<String, JSONObject> m_products = new HashMap<String, JSONObject>();
	private final Map<String, String> m_owned = new LinkedHashMap<String, String>();

	/**
	 * Creates the service and registers it for the billing BIND intent, so that the next
	 * bindService of that intent connects to it. Call before the activity is created.
	 */
	public static BillingServiceStandIn Register(Application app) throws Exception
	{
		BillingServiceStandIn service = new BillingServiceStandIn(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), service);
		return service;
	}

	private BillingServiceStandIn(Application app) throws Exception
	{
		m_app = app;
		m_key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public void AddProduct(String productID, long priceMicros, String currency) throws Exception
	{
		JSONObject details = new JSONObject();
		details.put("productId", productID);
		details.put("price_amount_micros", priceMicros);
		details.put("price_currency_code", currency);
		m_products.put(productID, details);
	}

	/**
	 * Pays for a product: it is owned from now on, and the result is the purchase screen's answer.
	 */
	public Intent Pay(String productID) throws Exception
	{
		String token = UUID.randomUUID().toString();
		JSONObject purchase = new JSONObject();
		purchase.put("orderId", "GPA." + token);
		purchase.put("packageName", m_app.getPackageName());
		purchase.put("productId", productID);
		purchase.put("purchaseToken", token);
		m_owned.put(token, purchase.toString());
		return new Intent()
				.putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
				.putExtra("INAPP_DATA_SIGNATURE", Sign(purchase.toString()));
	}

	public boolean IsOwned(String token)
	{
		return m_owned.containsKey(token);
	}

	private String Sign(String data) throws Exception
	{
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(m_key.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		// Ignores apiVersion, packageName and type, and each entry has only productId,
		// price_amount_micros and price_currency_code, whereas Google Play's entries also carry
		// fields such as price, title, description and type.
		for (String productID : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (m_products.containsKey(productID))
				details.add(m_products.get(productID).toString());
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle result = new Bundle();
		if (!m_products.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return result;
		}
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("productId", sku)
				.putExtra("developerPayload", developerPayload);
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_app, 0, purchaseScreen, PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws android.os.RemoteException
	{
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		try {
			// Lists every owned purchase whatever the type and continuation token, and puts no
			// INAPP_PURCHASE_ITEM_LIST in the bundle, which Google Play's getPurchases also
			// returns.
			for (String purchase : m_owned.values()) {
				data.add(purchase);
				signatures.add(Sign(purchase));
			}
		} catch (Exception exception) {
			throw new android.os.RemoteException(exception.toString());
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return (m_owned.remove(purchaseToken) != null) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// OK for any apiVersion and type, whereas Google Play answers with a billing-unavailable
		// code for versions it doesn't support.
		return RESULT_OK;
	}

	@Override
	public int stub(int apiVersion, String packageName, String type)
	{
		return RESULT_OK;
	}

	/**
	 * This and the next two methods give null, whereas Google Play's service answers each with a
	 * Bundle holding a RESPONSE_CODE.
	 */
	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload)
	{
		return null;
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams)
	{
		return null;
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
	{
		return null;
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams)
	{
		return RESULT_OK;
	}
}
