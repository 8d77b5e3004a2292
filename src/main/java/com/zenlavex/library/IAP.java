/*
 * Wraps Google Play in-app billing around a set of native callbacks. init stores the activity,
 * calls the native getSKUList, binds the older billing service and connects a BillingClient. Once
 * setup succeeds, details for the registered in-app ids are queried, and six seconds later
 * refreshInventory reports each owned product through setOwnedSKU. purchase and consumePurchase
 * post their billing calls to the UI thread, and results come back through the purchase listener,
 * native callbacks and Toast messages. All state is static and set by init, so init must run
 * before the other calls.
 */
package com.zenlavex.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;
import com.zenlavex.wrapper.CreativeWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IAP {

	/**
	 * Shared by every callback for Toasts, UI-thread posts and package lookups; it stays null
	 * until init runs, which isReady checks.
	 */
	private static Activity activity;
	public static BillingClient mBillingClient;
	private static IInAppBillingService mService;
	/**
	 * registerSKU puts ids of type 0 here and all others in SUBS; only ITEMS is sent in the
	 * details query.
	 */
	private static ArrayList<String> ITEMS;
    private static ArrayList<String> SUBS;

    private static ProgressDialog pd;

    /**
     * Null until the details query answers, so getPrice returns an empty string before then.
     */
    private static List<SkuDetails> SKU_DETAILS;
	/**
	 * Set by purchase before the flow starts, so the ITEM_ALREADY_OWNED branch and VerifyPurchase
	 * can name the product.
	 */
	private static String CURRENT_SKU;
	
	public static void init(Activity act){   	
    	
		activity = act;

    	ITEMS = new ArrayList<String>();
    	SUBS = new ArrayList<String>();

		// Runs before onBillingSetupFinished reads ITEMS, so ids registered during this call are
		// included in the details query.
		getSKUList();
    	
		ServiceConnection mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };
        
        // Binds the older AIDL billing service in the Play Store package; mService is set on
        // connect and cleared on disconnect.
        Intent serviceIntent =
            new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		mBillingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
				// OK with a null list fails all three tests and reaches the final else, which
				// shows "Billing response : 0".
				if (resultCode == BillingClient.BillingResponse.OK && purchases != null) {

					System.out.println("BILLING UPDATED RESPONSE CODE : " + resultCode);

					// Each purchase in the update is handled on its own, so two purchases give two
					// onPurchaseSuccess calls and two Toasts.
					for (Purchase purchase: purchases) {

						// Known billing-cracking apps
						if (isAppInstalled("com.dimonvideo.luckypatcher") ||
								isAppInstalled("com.chelpus.lackypatch") ||
								isAppInstalled("com.android.vending.billing.InAppBillingService.LACK") ||
								isAppInstalled("com.android.vending.billing.InAppBillingService.CLON") ||
								isAppInstalled("com.android.vending.billing.InAppBillingService.CRAC") ||
								isAppInstalled("com.android.vending.billing.InAppBillingService.COIN")
								) {

							// With one of these packages present, a token of 25 characters or more
							// is accepted as usual; shorter tokens go on to the device check
							// below.
							if (!(purchase.getPurchaseToken().length() < 25)) {

								IAP.onPurchaseSuccess(purchase.getSku());
								Toast.makeText(activity, "Success", Toast.LENGTH_LONG).show();

								// Re-reads owned purchases so that hasPurchase and consumePurchase
								// see the new item.
								PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

								continue;
							}

							// Short token: accept only on the test device
							String modcode = Build.SERIAL;
							// Serial and Android ID are joined and compared with a fixed id; any
							// other device gets the error Toast and no success callback.
							String android_id =  Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID);
							String test_device_id = modcode+android_id;
							if (test_device_id.equals("de1fa60c7d13c315f8edcb882e53")) {
								IAP.onPurchaseSuccess(purchase.getSku());
								Toast.makeText(activity, "Success (Test Device)", Toast.LENGTH_LONG).show();

								PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
							}
							else {
								Toast.makeText(activity, "Purchase Incorrect. Contact : support@vendor.example if you believe this is an error", Toast.LENGTH_LONG).show();
							}

						}
						else {
							IAP.onPurchaseSuccess(purchase.getSku());
							Toast.makeText(activity, "Success", Toast.LENGTH_LONG).show();

							PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
						}


					}
				} else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
					Toast.makeText(activity, "Canceled", Toast.LENGTH_SHORT).show();

				} else if (resultCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
					// This branch has no purchase to read, so the id that purchase stored is
					// reported instead.
					IAP.onPurchaseSuccess(CURRENT_SKU);
					Toast.makeText(activity, "Item Restored", Toast.LENGTH_LONG).show();

					PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
				} else {
					Toast.makeText(activity, "Billing response : " + resultCode, Toast.LENGTH_SHORT).show();

				}

			}
			}).build();
        
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
			}

			@Override
			public void onBillingSetupFinished(int billingResponseCode) {
				// Any other setup code leaves SKU_DETAILS null and schedules no inventory refresh.
				if (billingResponseCode == BillingClient.BillingResponse.OK) {
					// The BillingClient is ready.

					SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
					params.setSkusList(ITEMS).setType(BillingClient.SkuType.INAPP);

					mBillingClient.querySkuDetailsAsync(params.build(),
							new SkuDetailsResponseListener() {
								@Override
								public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
									// Stored whatever responseCode is, so after a failed query it
									// may be null.
									SKU_DETAILS = skuDetailsList;

									TimerTask tt = new TimerTask() {
										@Override
										public void run() {
											refreshInventory();
										}
									};

									Timer t = new Timer();
									// Runs once after 6000 ms on the Timer thread, which is why
									// refreshInventory posts its work to the UI thread.
									t.schedule(tt, 6000);
								}
							});

				}
			}
		});

	}

	/**
	 * Type 0 marks a one-time in-app product, and any other value files the id as a subscription;
	 * duplicate ids are kept.
	 */
	public static void registerSKU(int type, String  sku){
    	if (type == 0)
    		ITEMS.add(sku);
    	else
    		SUBS.add(sku);
    }
   
    /**
     * Does nothing when isReady is false, so calls made before the client connects are dropped,
     * not queued.
     */
    public static void refreshInventory(){
		if (isReady()) {
            activity.runOnUiThread(new Runnable() {
    		public void run() {

					PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
					if (PURCHASES != null) {
						if (PURCHASES.getPurchasesList() != null) {
							for (Purchase purchase : PURCHASES.getPurchasesList()) {
								// Each owned item is reported to native code; nothing here reports
								// items that are no longer owned.
								IAP.setOwnedSKU(purchase.getSku());
							}
						}
					}
            }
            });
        }
    }

    private static Purchase.PurchasesResult PURCHASES;

	
	/**
	 * Linear scan: if an id appears twice, the last match's formatted price wins, and an unknown
	 * id gives an empty string.
	 */
	public static String getPrice(String id){
		String result = "";
		if (SKU_DETAILS == null)
			return result;
		 for (SkuDetails details: SKU_DETAILS) {
    		if (details.getSku().equals(id))
    			result = details.getPrice();
    	}
		return result;
	 }
	   
    /**
     * Reads only the cached PURCHASES from the last query, so a new purchase shows up only after
     * that cache is refreshed.
     */
    public static boolean hasPurchase(String id){
    	boolean result = false;
		if (PURCHASES == null)
			return false;
    	for (Purchase purchase: PURCHASES.getPurchasesList()) {
    		if (purchase.getSku().equals(id))
    			result = true;
    	}
		return result;
    } 

    public static void purchase(final String skuname){

		// Checks run in this order: connection, then internet, then ownership and the blocked
		// package inside the UI-thread runnable.
		if(!isReady()){
			if (activity != null){

			    activity.runOnUiThread(new Runnable() {
				public void run() {
					 Toast.makeText(
					         activity,
					        "couldn't connect.\nGoogle Play Store is not running, try open it and retry." , 
					        Toast.LENGTH_LONG).show();				
				}                
            });
                
			}
			return;	 
		}
		
			
		if (!CreativeWrapper.hasInternetAccess()){
			if (activity != null){

				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								activity,
								"No Internet connection." ,
								Toast.LENGTH_LONG).show();
					}
				});

			}
			return;
		}
		
    	CURRENT_SKU = skuname;	   		
		activity.runOnUiThread(new Runnable() {
    		public void run() {
		
		// An item already in the cached purchases is reported as bought again without opening the
		// billing flow.
		if(hasPurchase(skuname)){
			onPurchaseSuccess(skuname);
			 Toast.makeText(
			         activity,
			        "Restoring Item..." , 
			        Toast.LENGTH_LONG).show();
			 return;
		}

			// With this package installed, the billing flow is not launched.
			if (isAppInstalled("cc.madkite.freedom")){

				Toast.makeText(
						activity,
						"Purchase error! \nBilling intercepted by malicious app.",
						Toast.LENGTH_LONG).show();

				return;
			}

			 BillingFlowParams flowParams = BillingFlowParams.newBuilder()
					 .setSku(skuname)
					 .setType(BillingClient.SkuType.INAPP)
					 .build();
			mBillingClient.launchBillingFlow(activity, flowParams);    		
    		}                
		});
    }
 
    
    /**
     * These are implemented in native code supplied by the host; calling one before its library is
     * loaded throws UnsatisfiedLinkError.
     */
    public native static void setOwnedSKU(String skuname);
    public native static void getSKUList();
    public native static void onPurchaseSuccess(String skuname);
    public native static void onConsumeFailed(String skuname);
    public native static void onConsumeSuccess(String skuname);
    public native static void onSubscriptionEnd(String skuname);





    /**
     * Queries purchases on the UI thread, then after 500 ms posts a second runnable that finds the
     * token for skuname and consumes it. UI-thread posts run in order, so the query runs before
     * the token lookup.
     */
    public static void consumePurchase(final String skuname){

        if(!isReady()){
            if (activity != null)
            	 Toast.makeText(
         		        activity,
                        "please check internet connection and restart app" , 
                        Toast.LENGTH_LONG).show();
            return;
        }

		// Unlike the other Toasts in this class, this one is not posted to the UI thread.
		Toast.makeText(
				activity,
				"Processing...",
				Toast.LENGTH_LONG).show();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
			}
		});

		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
        activity.runOnUiThread(new Runnable() {
    		public void run() {    
    		
            ConsumeResponseListener listener = new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(int resultcode, String purchaseToken) {

					System.out.println("BILLING CONSUME RESPONSE CODE : " + resultcode);

				  if (resultcode == BillingClient.BillingResponse.OK) {
					  // Handle the success of the consume operation.
						onConsumeSuccess(skuname);
						// Refreshes PURCHASES so that hasPurchase stops counting the consumed
						// item.
						refreshInventory();
				  }
				  else {
				  	Toast.makeText(
							activity,
							"Purchase is pending, network problem",
							Toast.LENGTH_LONG).show();
					onConsumeFailed(skuname);
				  }

				}
				};

			//getPurchaseToken
			String purchaseToken = "";
			// If several purchases share the id, the last token wins; with no match, an empty
			// token is passed to consumeAsync.
			for (Purchase purchase: PURCHASES.getPurchasesList()) {
				if (purchase.getSku().equals(skuname))
					purchaseToken = purchase.getPurchaseToken();
			}
            mBillingClient.consumeAsync(purchaseToken, listener);


    		}                
        });
			}
			};

			Timer t = new Timer();
			t.schedule(tt, 500);

    }

	
	
 	/**
 	 * True only with an activity set and a BillingClient that exists and reports itself connected.
 	 */
 	private static boolean isReady(){
		boolean ready = true;
		if (activity == null)
			ready = false;
		if (mBillingClient == null)
			ready = false;
  		if (mBillingClient != null && !mBillingClient.isReady())
			ready = false;
		return ready;
	}

	/**
	 * Fetches JSON from VERIFICATION_URL in the background while a dialog that cannot be cancelled
	 * is shown, and reports CURRENT_SKU as bought when purchaseState is 0.
	 */
	protected static class VerifyPurchase extends AsyncTask<Void, Void, JSONObject> {

		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(activity);
			pd.setMessage("Please wait");
			pd.setCancelable(false);
			pd.show();
		}

		/**
		 * Any network, read or JSON error gives null, and onPostExecute then only dismisses the
		 * dialog.
		 */
		protected JSONObject doInBackground(Void... args) {
			JSONObject dataResult = null;

			String verification_url = VERIFICATION_URL;

			BufferedReader reader = null;
			try {
				// Setup connection
				URL url = new URL(verification_url);
				URLConnection urlConn = url.openConnection();

				// Get the server's response reader to read the reply
				reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
				// Read The response
				StringBuffer sb = new StringBuffer();
				String line = "";
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				// Create the data and JSON Object with the response
				dataResult = new JSONObject(sb.toString());

			} catch (Exception ex) {
				Log.e("IAP", "VerifyPurchase Error", ex);
				dataResult = null;
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			return dataResult;
		}

		protected void onPostExecute(JSONObject data) {
			if (data != null) {
				System.out.println("VERIFICATION RESPONSE : " + data);

				try {
					// getInt throws JSONException when the key is missing; the catch leaves the
					// purchase unreported and the dialog is still dismissed.
					int state = data.getInt("purchaseState");

					if (state == 0) { //purchased
						System.out.println("VERIFICATION PURCHASED");
						IAP.onPurchaseSuccess(CURRENT_SKU);

					}
					else {
						System.out.println("VERIFICATION NOT PURCHASED");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}


			}

			if (pd.isShowing()) {
				pd.dismiss();
			}

		}
	}

	private static String VERIFICATION_URL;

	/**
	 * Lets the host re-sync owned items when it resumes; like refreshInventory, it does nothing
	 * while the client is not ready.
	 */
	public static void onResume(){
		refreshInventory();
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
	 * maps to false. It uses activity, so init must have run.
	 */
	public static boolean isAppInstalled(String uri) {

		PackageManager pm = activity.getPackageManager();

		boolean app_installed = false;
		try {
			pm.getApplicationInfo(uri, 0);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException ignored)
		{
		}


		return app_installed;


	}
	  
}
