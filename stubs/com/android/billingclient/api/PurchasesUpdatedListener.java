// Stand-in for Google Play Billing (Play Billing Library 1.x API): Google Play does not run here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
