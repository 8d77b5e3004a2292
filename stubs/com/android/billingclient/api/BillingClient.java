// Stand-in for Google Play Billing (Play Billing Library 1.x API): Google Play does not run here.
// Nothing is ever paid: purchases are owned only when a test adds them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

	public interface BillingResponse {
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public interface SkuType {
		String INAPP = "inapp";
	}

	private final PurchasesUpdatedListener listener;
	private final List<Purchase> purchases = new ArrayList<>();
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	/**
	 * Unlike the real library, which connects asynchronously, this stub is ready at once and
	 * reports OK at once.
	 */
	public void startConnection(BillingClientStateListener stateListener) {
		ready = true;
		stateListener.onBillingSetupFinished(BillingResponse.OK);
	}

	public boolean isReady() {
		return ready;
	}

	// The store sells a SKU when the system property billing.price.<sku> gives its price
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skusList) {
			String price = System.getProperty("billing.price." + sku);
			if (price != null)
				details.add(new SkuDetails(sku, price));
		}
		responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(new ArrayList<>(purchases));
	}

	/**
	 * No purchase screen opens here, unlike the real library: the listener gets USER_CANCELED, or
	 * ITEM_ALREADY_OWNED when the SKU is owned, together with a null list.
	 */
	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		int responseCode = BillingResponse.USER_CANCELED;
		for (Purchase purchase : purchases) {
			if (purchase.getSku().equals(params.sku))
				responseCode = BillingResponse.ITEM_ALREADY_OWNED;
		}
		listener.onPurchasesUpdated(responseCode, null);
		return responseCode;
	}

	public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
		boolean owned = purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
		consumeListener.onConsumeResponse(owned ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED, purchaseToken);
	}
}
