// Stand-in for Google Play Billing (Play Billing Library 1.x API): Google Play does not run here.
package com.android.billingclient.api;

public class BillingFlowParams {
	String sku;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setSku(String sku) {
			params.sku = sku;
			return this;
		}

		public Builder setType(String skuType) {
			return this;
		}

		public BillingFlowParams build() {
			return params;
		}
	}
}
