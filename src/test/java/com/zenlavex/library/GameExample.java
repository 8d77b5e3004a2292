/*
 * Runs the game side of the in-app purchase flow under Robolectric. GameActivity passes its create
 * and resume steps to IAP. GameNative replaces IAP's native methods: it registers the SKUs named
 * in game.skus and records each callback both on stdout and in CALLBACKS. For each SKU, the run
 * test prints the price and ownership, then buys, consumes and waits out the consume timer,
 * printing the latest toast after each step.
 */
package com.zenlavex.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

// The start: does the game's part under Robolectric (Android's host here). It prints and asserts nothing:
// mvn -q test -Dtest=GameExample -Dgame.skus=coins,gems -Dbilling.price.coins=0.99
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameExample.GameNative.class)
public class GameExample {

	// The game's Activity
	public static class GameActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			IAP.init(this);
		}

		@Override
		protected void onResume() {
			super.onResume();
			IAP.onResume();
		}
	}

	// The game's native library: answers IAP's native callbacks
	@Implements(IAP.class)
	public static class GameNative {
		/**
		 * This list is static, so entries stay until they are cleared, and IAPTest clears it
		 * before each test.
		 */
		public static final List<String> CALLBACKS = new ArrayList<>();

		@Implementation
		protected static void getSKUList() {
			for (String sku : skus())
				IAP.registerSKU(0, sku);
		}

		@Implementation
		protected static void setOwnedSKU(String sku) { record("setOwnedSKU", sku); }

		@Implementation
		protected static void onPurchaseSuccess(String sku) { record("onPurchaseSuccess", sku); }

		@Implementation
		protected static void onConsumeSuccess(String sku) { record("onConsumeSuccess", sku); }

		@Implementation
		protected static void onConsumeFailed(String sku) { record("onConsumeFailed", sku); }

		@Implementation
		protected static void onSubscriptionEnd(String sku) { record("onSubscriptionEnd", sku); }

		private static void record(String callback, String sku) {
			System.out.println(callback + " " + sku);
			CALLBACKS.add(callback + " " + sku);
		}
	}

	static String[] skus() {
		String skus = System.getProperty("game.skus", "");
		// An unset or empty property gives no SKUs, because splitting an empty string would give
		// one empty SKU; "coins,gems" gives {"coins", "gems"}.
		return skus.isEmpty() ? new String[0] : skus.split(",");
	}

	// Lets consumePurchase's 500 ms timer fire, then runs what it posted
	static void runTimers() throws InterruptedException {
		// Sleeping 1000 ms leaves a margin over the 500 ms delay, but idle() is still needed,
		// because work posted to the main looper runs only when the test idles it.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws InterruptedException {
		// setup() runs create, start and resume, so both IAP.init and IAP.onResume have run before
		// any SKU is used.
		Robolectric.buildActivity(GameActivity.class).setup();
		for (String sku : skus()) {
			System.out.println(sku + ": price \"" + IAP.getPrice(sku) + "\", hasPurchase " + IAP.hasPurchase(sku));
			IAP.purchase(sku);
			// getTextOfLatestToast gives the last toast shown so far, so a repeated line means the
			// step showed no new toast.
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			IAP.consumePurchase(sku);
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			runTimers();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
