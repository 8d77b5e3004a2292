/*
 * Checks IAP against the billing stub under Robolectric, with GameNative answering its native
 * calls. Before each test, startGame sets the SKU and price properties, clears CALLBACKS and
 * builds a new GameActivity. The stub never pays by itself, so own and paid reach into its private
 * fields to add an owned purchase or to deliver a purchase result. install adds a package to the
 * shadow package manager.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.zenlavex.library.GameExample.GameActivity;
import com.zenlavex.library.GameExample.GameNative;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameNative.class)
public class IAPTest {

	private Activity activity;

	@Before
	public void startGame() {
		// These must be set before the activity is built, since the prices are already in place
		// once setup returns; only coins gets a price.
		System.setProperty("game.skus", "coins,gems");
		System.setProperty("billing.price.coins", "0.99");
		GameNative.CALLBACKS.clear();
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	// Test code alone makes a purchase owned or paid
	private static void own(String sku, String token) {
		// Adding the purchase straight to the stub's list makes queryPurchases see it, but no
		// purchase callback fires.
		ReflectionHelpers.<List<Purchase>>getField(IAP.mBillingClient, "purchases").add(new Purchase(sku, token));
	}

	private static void paid(int responseCode, String sku, String token) {
		PurchasesUpdatedListener listener = ReflectionHelpers.getField(IAP.mBillingClient, "listener");
		// Calls the listener that IAP gave the builder, passing one purchase with the given code,
		// the same path the stub's launchBillingFlow uses.
		listener.onPurchasesUpdated(responseCode, Collections.singletonList(new Purchase(sku, token)));
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void initLoadsPricesOfRegisteredSkus() {
		assertEquals("0.99", IAP.getPrice("coins"));
		// There is no billing.price.gems property, so the stub returns no details for gems and its
		// price is the empty string.
		assertEquals("", IAP.getPrice("gems"));
	}

	@Test
	public void refreshReportsOwnedSkus() {
		own("coins", "token-coins");
		// Calling onResume is what makes the owned coins reach the game through setOwnedSKU.
		IAP.onResume();
		assertTrue(GameNative.CALLBACKS.contains("setOwnedSKU coins"));
		assertTrue(IAP.hasPurchase("coins"));
		assertFalse(IAP.hasPurchase("gems"));
	}

	@Test
	public void purchaseResults() {
		IAP.purchase("coins");
		// With nothing owned, the stub answers USER_CANCELED, which shows the Canceled toast.
		assertEquals("Canceled", ShadowToast.getTextOfLatestToast());
		assertFalse(GameNative.CALLBACKS.contains("onPurchaseSuccess coins"));

		paid(BillingClient.BillingResponse.OK, "coins", "a-token-long-enough-for-the-check");
		assertTrue(GameNative.CALLBACKS.contains("onPurchaseSuccess coins"));
		assertEquals("Success", ShadowToast.getTextOfLatestToast());

		// Code 6 has no message of its own here, so the toast shows the number.
		paid(6, "gems", "token");
		assertEquals("Billing response : 6", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownedSkuIsRestored() {
		own("coins", "token-coins");
		IAP.purchase("coins");
		assertEquals("Item Restored", ShadowToast.getTextOfLatestToast());
		assertTrue(GameNative.CALLBACKS.contains("onPurchaseSuccess coins"));

		GameNative.CALLBACKS.clear();
		// After refreshInventory, buying the same owned SKU shows Restoring Item... but still
		// calls onPurchaseSuccess.
		IAP.refreshInventory();
		IAP.purchase("coins");
		assertEquals("Restoring Item...", ShadowToast.getTextOfLatestToast());
		assertTrue(GameNative.CALLBACKS.contains("onPurchaseSuccess coins"));
	}

	@Test
	public void purchaseNeedsReadyBilling() {
		// With no client, purchase shows exactly one toast and reaches no billing call.
		IAP.mBillingClient = null;
		IAP.purchase("coins");
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("couldn't connect."));
	}

	@Test
	public void crackingAppNeedsLongToken() {
		install("com.dimonvideo.luckypatcher");
		// With this package installed, the two calls differ only in token length: the short token
		// is rejected and the long one succeeds.
		paid(BillingClient.BillingResponse.OK, "coins", "short-token");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase Incorrect."));
		assertFalse(GameNative.CALLBACKS.contains("onPurchaseSuccess coins"));

		paid(BillingClient.BillingResponse.OK, "coins", "a-token-long-enough-for-the-check");
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		assertTrue(GameNative.CALLBACKS.contains("onPurchaseSuccess coins"));
	}

	@Test
	public void freedomBlocksPurchase() {
		install("cc.madkite.freedom");
		// The Canceled toast never appears, so the purchase stops before the stub's flow answers.
		IAP.purchase("coins");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase error!"));
		assertFalse(ShadowToast.showedToast("Canceled"));
	}

	@Test
	public void consumeOwnedAndUnowned() throws InterruptedException {
		own("coins", "token-coins");
		IAP.consumePurchase("coins");
		// Consume results arrive through a 500 ms timer, so the callbacks are checked only after
		// runTimers.
		GameExample.runTimers();
		assertTrue(GameNative.CALLBACKS.contains("onConsumeSuccess coins"));

		// gems was never owned, so consuming it gives onConsumeFailed and the pending-purchase
		// toast.
		IAP.consumePurchase("gems");
		GameExample.runTimers();
		assertTrue(GameNative.CALLBACKS.contains("onConsumeFailed gems"));
		assertEquals("Purchase is pending, network problem", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void isAppInstalled() {
		install("com.example.game");
		assertTrue(IAP.isAppInstalled("com.example.game"));
		assertFalse(IAP.isAppInstalled("com.example.other"));
	}
}
