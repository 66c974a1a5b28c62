/*
 * Bridges Unity calls into the billing library. Each public method either forwards a setting to
 * IAP or LogManager, or starts an IAP operation with a listener that builds a JSON reply. Most
 * replies carry a "code" and "msg" taken from an IAPResponse or IAPResult. Some also add a
 * version, a purchase, or an array of purchases or SKUs. Replies go back through
 * UnityPlayer.UnitySendMessage to the game object and method named by the caller's objectName and
 * callback strings, so those two strings decide where each answer lands. Asynchronous operations
 * follow the same order: log the request, parse the caller's JSON string into a request object,
 * then hand it with the listener to IAP, which sends the reply whenever it invokes the listener.
 */
package net.zalvovan.m.billing.raven.ext;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionListener;
import net.zalvovan.m.billing.raven.listener.OnSkuCustomListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.IAPSkuCustom;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.PurchaseStartData;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeIAP extends Activity {
	private static final String TAG = "NativeIAP";
	/**
	 * Keys used in the JSON replies sent to Unity; renaming one changes the field name in every
	 * reply that uses it.
	 */
	private static final String RES_CODE = "code";
	private static final String RES_MSG = "msg";
	private static final String RES_VER = "version";
	private static final String RES_PURCHASE = "purchase";
	private static final String RES_PURCHASES = "purchases";
	private static final String RES_SKULIST = "skulist";

	// IAP 버전을 얻음
	public void getVersion(final String objectName, final String callback) {
		// Builds a synchronous reply with the RESPONSE_OK code and message plus the IAP version
		// string. If IAP.getVersion throws, the outer catch prints it and nothing is sent to
		// Unity.
		try {
			JSONObject resData = new JSONObject();
			int resValue = IAPResponse.RESPONSE_OK.getResponse();
			String resMsg = IAPResponse.RESPONSE_OK.getMessage();
			String version = IAP.getVersion();
			// A JSONException here only loses the fields not yet added; the reply is still sent
			// with whatever was put before the failure.
			try {
				resData.put(RES_CODE, resValue);
				resData.put(RES_MSG, resMsg);
				resData.put(RES_VER, version);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			IAP.logIAP(TAG, "Android sendmessage : " + resData.toString());
			// UnitySendMessage delivers the JSON string to the method named by callback on the
			// game object named by objectName.
			UnityPlayer.UnitySendMessage(objectName, callback, resData.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 서비스중인 서버를 설정
	public void setZone(String zone) {
		try {
				// Forwards the zone string unchanged; no reply is sent, so the caller gets no
				// confirmation.
				IAP.setZone(zone);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// raven sdk에서 로그를 ndp nms 서버로 전송할지 않할지를 설정
	public void setUseNmsLog(boolean use) {
		try {
			IAP.setUseNmsLog(use);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 결제 전 사용자 화면에 sku 알림을 표시할지 설정
	public void setUseSkuAlert(boolean use) {
		try {
			IAP.setUseSkuAlert(use);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Nms 서버의 logurl을 설정(로그 수집을 위한 URL)
	public void setNmsLogUrl(String url) {
		try {
			// Sets the URL on LogManager directly rather than through IAP; exceptions are only
			// printed.
			LogManager.setUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// IAP 관리 객체 생성
	public void createIAP(String storeCode, boolean enableDebug, final String objectName, final String callback) {
		try {
			JSONObject resData = new JSONObject();
			int resValue = IAPResponse.RESPONSE_OK.getResponse();
			String resMsg = IAPResponse.RESPONSE_OK.getMessage();
			// A false return switches the reply from RESPONSE_OK to INITIALIZE_FAIL before it is
			// built, so a failed create sends INITIALIZE_FAIL's code and message instead.
			if (!IAP.createIAP(storeCode, enableDebug)) {
				// 인앱결제 생성 실패
				resValue = IAPResponse.INITIALIZE_FAIL.getResponse();
				resMsg = IAPResponse.INITIALIZE_FAIL.getMessage();
			}
			try {
				resData.put(RES_CODE, resValue);
				resData.put(RES_MSG, resMsg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// 결과 전송
			IAP.logIAP(TAG, "Android sendmessage : " + resData.toString());
			UnityPlayer.UnitySendMessage(objectName, callback, resData.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 복구해야 할 구매 내역 가져오기
	public void getRemainTransactions(Activity mContext, final String objectName, final String callback) {
		try {
			// The listener runs later, when IAP finishes. It captures objectName and callback, so
			// each request replies to its own target.
			OnGetRemainTransactionsListener listener = new OnGetRemainTransactionsListener() {
				
				@Override
				public void onGetRemainTransactions(IAPResult mResult, List<Purchase> purchases) {
					JSONObject resData = new JSONObject();
					JSONArray itemData = new JSONArray();
					int resValue = mResult.getResponse();
					String resMsg = mResult.getMessage();
					// Purchases are serialized only on success. On failure or a null list, the
					// reply still carries an empty purchases array along with the failure code.
					// Null entries are skipped and an entry whose conversion throws is dropped, so
					// three purchases with one null yield an array of two.
					if (mResult.isSuccess() && purchases != null) {
						for (int i = 0; i < purchases.size(); i++) {
							Purchase purchase = purchases.get(i);
							if (purchase != null) {
								try {
									itemData.put(PurchaseImpl.getJSONObject(purchase));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					try {
						resData.put(RES_CODE, resValue);
						resData.put(RES_MSG, resMsg);
						IAP.logIAP(TAG, "getRemainTransactions : " + itemData.toString());
						// putOpt adds the array even when it is empty, because itemData is never
						// null. The purchases key is therefore present whenever the earlier puts
						// succeed.
						resData.putOpt(RES_PURCHASES, itemData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + resData.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, resData.toString());
				}
			};
			
			// The request is logged before IAP is called, so the routing target appears in the log
			// even if the call that follows throws.
			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s", objectName, callback));
			IAP.getRemainTransactions(mContext, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 구매를 시작하기 위해 구매 정보를 ThirdParty 스토어로 전송
	public void purchase(final Activity context, String strPurchaseData, final String objectName, final String callback) {
		try {
			// On success with a non-null purchase, the reply adds a purchase field whose value is
			// the purchase JSON turned into a string, not a nested object.
			OnPurchaseListener listener = new OnPurchaseListener() {
				
				@Override
				public void onPurchase(IAPResult mResult, Purchase purchase) {
					JSONObject resData = new JSONObject();
					int resValue = mResult.getResponse();
					String resMsg = mResult.getMessage();
					try {
						resData.put(RES_CODE, resValue);
						resData.put(RES_MSG, resMsg);
						if (mResult.isSuccess()) {
							if (purchase != null) {
								IAP.logIAP(TAG, "purchase : " + purchase.toJSONString());
								resData.put(RES_PURCHASE, PurchaseImpl.getJSONObject(purchase).toString());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + resData.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, resData.toString());

				}
			};

			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", strPurchaseData, objectName, callback));

			// The request string is parsed only after the listener is built. If parsing throws,
			// the catch below prints it and no reply reaches Unity.
			PurchaseData purchaseData = PurchaseData.getObject(strPurchaseData);
			IAP.purchase(context, purchaseData, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 소비처리를 담당
	public void consumeItems(final Activity context, String strConsumeList, final String objectName,
			final String callback) {
		try {
			// The consume reply carries only the code and message; nothing in it identifies which
			// items were consumed.
			OnConsumeItemsListener listener = new OnConsumeItemsListener() {

				@Override
				public void onConsumeItems(IAPResult mResult) {
					JSONObject resData = new JSONObject();
					int resValue = mResult.getResponse();
					String resMsg = mResult.getMessage();
					try {
						resData.put(RES_CODE, resValue);
						resData.put(RES_MSG, resMsg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + resData.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, resData.toString());

				}
			};

			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", strConsumeList, objectName, callback));
			// strConsumeList is parsed by ConsumeData.getObject, and the listener reaches IAP only
			// if parsing succeeds.
			ConsumeData consumeData = ConsumeData.getObject(strConsumeList);
			IAP.consumeItems(context, consumeData, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	// Sku 리스트 요청
	public void skuList(final Activity context, String strSkuList, final String objectName, final String callback) {
		try {
			OnSkuListener listener = new OnSkuListener() {
				
				@Override
				public void onSkuList(IAPResult mResult, List<IAPSku> skuList) {
					JSONObject resData = new JSONObject();
					JSONArray itemData = new JSONArray();
					int resValue = mResult.getResponse();
					String resMsg = mResult.getMessage();
					// Filtering matches the transactions reply: only a successful result with a
					// non-null list fills skulist, null SKUs are skipped, and entries whose
					// conversion throws are dropped.
					if (mResult.isSuccess() && skuList != null) {
						for (int i = 0; i < skuList.size(); i++) {
							IAPSku sku = skuList.get(i);
							if (sku != null) {
								try {
									itemData.put(IAPSku.getJSONObject(sku));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					try {
						resData.put(RES_CODE, resValue);
						resData.put(RES_MSG, resMsg);
						IAP.logIAP(TAG, "skuList : " + itemData.toString());
						// Like purchases, skulist is present even on failure, just as an empty
						// array.
						resData.putOpt(RES_SKULIST, itemData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + resData.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, resData.toString());
				}
			};
			
			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", strSkuList, objectName, callback));
			SkuData skuData = SkuData.getObject(strSkuList);
			IAP.skuList(context, skuData, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Fraud 검증을 수행
	public void antiFraud(final Activity context, String strTransactionData, final String objectName, final String callback) {
		try {
			// The fraud-check reply reports only the IAPResult code and message.
			OnFraudListener listener = new OnFraudListener() {
				
				@Override
				public void onFraud(IAPResult mResult) {
					JSONObject resData = new JSONObject();
					int resValue = mResult.getResponse();
					String resMsg = mResult.getMessage();
					try {
						resData.put(RES_CODE, resValue);
						resData.put(RES_MSG, resMsg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + resData.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, resData.toString());

				}
			};
			
			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", strTransactionData, objectName, callback));
			// TransactionData.getObject parses the caller's string; a parse failure ends the call
			// without any reply.
			TransactionData transactionData = TransactionData.getObject(strTransactionData);
			IAP.antiFraud(context, transactionData, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Sku 리스트 요청 (커스텀)
	public void skuListCustom(final Activity context, String strSkuList, final String objectName, final String callback) {
		try {
			// Mirrors skuList but converts IAPSkuCustom items. It reuses the same skulist key and
			// the same log label.
			OnSkuCustomListener listener = new OnSkuCustomListener() {
				
				@Override
				public void onSkuListCustom(IAPResult mResult, List<IAPSkuCustom> skuList) {
					JSONObject resData = new JSONObject();
					JSONArray itemData = new JSONArray();
					int resValue = mResult.getResponse();
					String resMsg = mResult.getMessage();
					if (mResult.isSuccess() && skuList != null) {
						for (int i = 0; i < skuList.size(); i++) {
							IAPSkuCustom sku = skuList.get(i);
							if (sku != null) {
								try {
									itemData.put(IAPSkuCustom.getJSONObject(sku));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					try {
						resData.put(RES_CODE, resValue);
						resData.put(RES_MSG, resMsg);
						IAP.logIAP(TAG, "skuList : " + itemData.toString());
						resData.putOpt(RES_SKULIST, itemData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + resData.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, resData.toString());

				}
			};
			
			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", strSkuList, objectName, callback));
			// The custom request is parsed with SkuData, the same type skuList uses.
			SkuData skuData = SkuData.getObject(strSkuList);
			IAP.skuListCustom(context, skuData, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 기존 구독 상품을 새 구독 상품으로 대체
	public void replaceSubscription(final Activity context, String oldSubsItem, String newSubsItem,
			final String objectName, final String callback) {
		try {
			// The reply format matches purchase: code, message and, on success with a non-null
			// purchase, its JSON as a string under the purchase key.
			OnReplaceSubscriptionListener listener = new OnReplaceSubscriptionListener() {

				@Override
				public void onReplaceSubscription(IAPResult mResult, Purchase purchase) {
					JSONObject resData = new JSONObject();
					int resValue = mResult.getResponse();
					String resMsg = mResult.getMessage();
					try {
						resData.put(RES_CODE, resValue);
						resData.put(RES_MSG, resMsg);
						if (mResult.isSuccess()) {
							if (purchase != null) {
								IAP.logIAP(TAG, "purchase : " + purchase.toJSONString());
								resData.put(RES_PURCHASE, PurchaseImpl.getJSONObject(purchase).toString());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + resData.toString());
					UnityPlayer.UnitySendMessage(objectName, callback, resData.toString());

				}
			};

			// The log records the old and new item ids and the callback, but not objectName.
			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", oldSubsItem, newSubsItem, callback));
			// Both item strings go to IAP as they are, without the JSON parsing the other requests
			// use.
			IAP.replaceSubscription(context, oldSubsItem, newSubsItem, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 구매 시작 전 실행할 액션
	public void onStartPurchaseDelegate(PurchaseStartData purchaseStartData, final String objectName,
			final String callback) {
		// Sends the PurchaseStartData's own JSON as the message, with no code or msg fields. There
		// is no try block, so purchaseStartData must be non-null or the call throws to its caller.
		IAP.logIAP(TAG, "onStartPurchaseDelegate is called");
		IAP.logIAP(TAG, "Android sendmessage : " + purchaseStartData.toJSONString());
		UnityPlayer.UnitySendMessage(objectName, callback, purchaseStartData.toJSONString());
	}
	
	
	// GooglePromo 브로캐스트 등록
	public void registerGooglePromoListener(final Activity context, final String objectName, final String receiver, final String callback) {
		try {
			IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s", receiver, callback));
			// Each time IAP invokes this listener, it sends an empty string to the receiver method
			// on objectName. That route is separate from callback, which gets the registration
			// result.
			OnIabBroadcastListener listener = new OnIabBroadcastListener() {
				
				@Override
				public void receivedBroadcast() {
					UnityPlayer.UnitySendMessage(objectName, receiver, "");
					IAP.logIAP(TAG, "Android sendmessage : promo notification");
					IAP.logIAP(TAG, String.format("Android sendmessage : %s, %s", objectName, receiver));
				}
			};

			JSONObject resData = new JSONObject();
			int resValue = IAPResponse.RESPONSE_OK.getResponse();
			String resMsg = IAPResponse.RESPONSE_OK.getMessage();
			// The registration result is sent once, synchronously, to callback. A false return
			// becomes INITIALIZE_FAIL, as in createIAP.
			if (!IAP.registerGooglePromoListener(context, listener)) {
				// Google 프로모션 생성 실패
				resValue = IAPResponse.INITIALIZE_FAIL.getResponse();
				resMsg = IAPResponse.INITIALIZE_FAIL.getMessage();
			}
			
			try {
				resData.put(RES_CODE, resValue);
				resData.put(RES_MSG, resMsg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 결과 전송
			IAP.logIAP(TAG, "Android sendmessage : " + resData.toString());
			UnityPlayer.UnitySendMessage(objectName, callback, resData.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// GooglePromo 브로캐스트 등록 해제
	public void unregisterGooglePromoListener(final Activity context) {
		// No reply is sent and no try block guards the call, so any exception from IAP propagates
		// to the caller.
		IAP.logIAP(TAG, "Android recvmessage : unregisterGooglePromoListener");
		IAP.unregisterGooglePromoListener(context);
	}
}
