// Stand-in for Google Play Billing's bound service interface: Play's billing service is not rebuilt here.
package com.android.vending.billing;

import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService {

	abstract class Stub {
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		// The binder's own service when it is one, else null
		public static IInAppBillingService asInterface(IBinder binder) {
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}
	}
}
