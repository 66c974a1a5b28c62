/*
 * Bridges native game code to the in-app billing library. Each entry point posts work to the
 * stored activity's UI thread, calls IAP with a listener, and forwards the listener's result to a
 * native On* callback, serialising purchases as JSON array strings. GetRemainTransactions,
 * Purchase, AntiFraud and SkuList each store their context in ms_context first. ConsumeItems does
 * not, so it only runs after one of those four has been called. An empty string payload means no
 * purchase data, and some failure paths send no callback at all.
 */
package com.zalvovan.lin2ws;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.RemainData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalvovanSIAP {
    private static String TAG = "NEO-ZALVOVAN-S-IAP";

    /**
     * Every Runnable shares this field; it stays null until a storing entry point runs, and each
     * such call replaces it.
     */
    private static Activity ms_context = null;

    private static void _RunOnUiThread(Runnable runnable) {
        // Without an activity the Runnable is dropped, so neither the IAP call nor any native
        // callback happens.
        if (ms_context == null)
            return;

        ms_context.runOnUiThread(runnable);
    }

    public static void SetZone(String pZone) {
        Log.e(TAG, "ZalvovanSIAP.SetZone : " + pZone);
    }

    /**
     * Logs pInitParam and returns true for any input.
     */
    public static boolean CreateIAP(String pInitParam, boolean consume_sharedPreference) {
        Log.e(TAG, "ZalvovanSIAP.CreateIAP : " + pInitParam);

        return true;
    }

    public static void GetRemainTransactions(Context context) {
        ms_context = (Activity) context;

        Log.e(TAG, "ZalvovanSIAP.GetRemainTransactions");

        _RunOnUiThread(new Runnable() {

            @Override
            public void run() {
                IAP.getRemainTransactions(new OnGetRemainTransactionsListener() {

                    @Override
                    public void onGetRemainTransactions(IAPResult result, List<Purchase> purchaseList) {
                        // A failed result, a null list and an empty list each send "" to native
                        // code.
                        if (result.isSuccess() && purchaseList != null && purchaseList.size() > 0) {
                            JSONArray jsonVerifications = new JSONArray();
							
							// RemainData derives the list to report from the raw purchases and the
							// context; if that list comes back empty, "[]" is sent rather than "".
							RemainData remainData = new RemainData(context, purchaseList);
							List<Purchase> remain_data_list = remainData.getRemainData();
							for (int idx = 0; idx < remain_data_list.size(); idx++) {
								// A purchase whose JSON does not parse is skipped, so the array
								// can be shorter than the list: three purchases with one bad
								// string send two objects.
								try {
		                            JSONObject jsonVerify = new JSONObject(remain_data_list.get(idx).toJSONString());
		                            jsonVerifications.put(jsonVerify);
		                        } catch (JSONException e) {
		                            }
	                        }
	                        Log.e(TAG, "ZalvovanSIAP.GetRemainTransactions : Send fill verifyData");
	                        OnGetRemainTransactions(jsonVerifications.toString());
                        } 
						else
                        {
                            Log.e(TAG, "ZalvovanSIAP.GetRemainTransactions : Send empty verifyData");
                            OnGetRemainTransactions("");
                        }
                    }
                });
            }
        });
    }

    public static void Purchase(Activity context, String pSku, String pPayload, String pSignature) {
        ms_context = context;

        Log.e(TAG, "ZalvovanSIAP.Purchase : " + pSku + ", " + pPayload + ", " + pSignature);

        // pSignature is handed on as the billing server response that PurchaseData parses.
        final String billingServerResponse = pSignature;

        _RunOnUiThread(new Runnable() {

            @Override
            public void run() {

                PurchaseData purchaseData = new PurchaseData(billingServerResponse);
                // Any nonzero result is treated as a server error: it is logged, and the method
                // returns before IAP.purchase, so no OnPurchase is delivered.
                if (purchaseData.getResult() != 0) {

                    // billing server error
                    Log.e(TAG, "Server: " + "Failed to call 'Initialize' API to IAP server." + "(Error code : " + purchaseData.getResult() + ")");

                    return;
                }

                IAP.purchase(purchaseData, new OnPurchaseListener() {
                    @Override
                    public void onPurchase(IAPResult result, Purchase purchase) {
                        // On success a one-element JSON array is sent, or "[]" if the purchase
                        // JSON fails to parse; on failure "" is sent with the same response,
                        // detail code and message.
                        if (result.isSuccess() && purchase != null) {
                            JSONObject jsonVerify;
                            JSONArray jsonVerifications = new JSONArray();
                            try {
                                jsonVerify = new JSONObject(purchase.toJSONString());
                                jsonVerifications.put(jsonVerify);
                            } catch (JSONException e) {
                            }
                            // Arguments go as response, detail code, message, success flag and
                            // JSON, so the native parameters named round and purchaseData receive
                            // the detail code and the message.
                            OnPurchase(result.getResponse(), result.getDetailCode(), result.getMessage(), result.isSuccess(), jsonVerifications.toString());
                        } else {
                            OnPurchase(result.getResponse(), result.getDetailCode(), result.getMessage(), result.isSuccess(), "");
                        }
                    }
                });
            }
        });
    }
	
	public static void ConsumeItems(Context context, boolean consume_sharedPreference, String json_consume_list) {
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ConsumeData is built from the flag and the JSON list; when it holds no entries,
                // consumeItems is skipped and OnConsumeItems never fires.
                ConsumeData consume_data = new ConsumeData(consume_sharedPreference, json_consume_list);
                if (consume_data.getConsumeData().size() > 0) {
                    IAP.consumeItems(consume_data, new OnConsumeItemsListener() {
                        @Override
                        public void onConsumeItems(IAPResult result) {
                            OnConsumeItems(result.getResponse(), result.getMessage(), result.isSuccess());
                        }
                    });
                }
            }
        });
    }
	
	public static void AntiFraud(Activity context, String userId, String serverId, String characterId, String itemId) {
        ms_context = context;

        Log.e(TAG, "ZalvovanSIAP.AntiFraud : " + userId + ", " + serverId + ", " + characterId + ", " + itemId);

        _RunOnUiThread(new Runnable() {

            @Override
            public void run() {
				// The listener's response code and message are printed and then forwarded
				// unchanged to OnAntiFraud.
				IAP.antiFraud(new OnFraudListener(){
					@Override
				    public void onFraud(IAPResult result) {
				        System.out.println("AntiFraud onFraud: " + result.getResponse());
				        System.out.println("AntiFraud message: " + result.getMessage());
						
						OnAntiFraud(result.getResponse(),result.getMessage());
				    }
				});
            }
        });
    }
	
	
	public static void SkuList(Activity context, String userId, String serverId, String characterId) {
        ms_context = context;

        Log.e(TAG, "ZalvovanSIAP.SkuList : " + userId + ", " + serverId + ", " + characterId);

        _RunOnUiThread(new Runnable() {

            @Override
            public void run() {
				IAP.skuList(new OnSkuListener() {
					@Override
					public void onSkuList(IAPResult result, List<IAPSku> skuList)
					{
						System.out.println("SkuList onSkuList : " + result.getResponse());
						System.out.println("SkuList message   : " + result.getMessage());
						
						// Only a successful, non-empty result reaches native code; a failure or an
						// empty SKU list produces no callback.
						if (result.isSuccess()) {
							if(skuList != null && skuList.size() > 0)
							{
								// Makes one OnSkuList call per SKU, each repeating the same
								// response and message, so three SKUs give three calls.
								for(int idx = 0; idx < skuList.size(); idx++)
								{
									String item_id = skuList.get(idx).getItemId();
									String dispAmount = skuList.get(idx).getDispAmount();
									String amount = skuList.get(idx).getAmount();
									String currencyCd = skuList.get(idx).getCurrencyCd();

									 Log.e(TAG, "ZalvovanSIAP.SkuElementList : " + item_id + ", " + dispAmount + ", " + amount + ", " + currencyCd);
									 
									// ItemID, dispAmount, amount, currencyCd
									
									OnSkuList(result.getResponse(), result.getMessage(), item_id, dispAmount, amount, currencyCd);
								}
							}
						}
					}
				});
            }
        });
    }

    /**
     * These are implemented in native code, so parameter order and types must stay matched with
     * the native side.
     */
    public static native void OnPurchase(int result, int round, String purchaseData, boolean success, String jsonVerification);
    public static native void OnGetRemainTransactions(String jsonVerification);
    public static native void OnConsumeItems(int result, String purchaseData, boolean success);
	public static native void OnAntiFraud(int result, String message);
	public static native void OnSkuList(int result, String message, String ItemID, String dispAmount, String amount, String currencyCd);
}
