// Stand-in for Google Play Billing (Play Billing Library 1.x API): Google Play does not run here.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(int responseCode, String purchaseToken);
}
