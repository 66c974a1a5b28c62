/*
 * Exposes static entry points that Unity code can call without holding an instance. Each one
 * obtains a single shared NativeProxy, makes sure it owns one NativeIAP, and forwards its
 * arguments unchanged. The shared instance lives in a static field created on first use, and its
 * NativeIAP is created on the first forwarded call, so no setup call is needed before the others.
 * onStartPurchaseDelegate differs from the rest by supplying fixed Unity routing names itself.
 */
package net.zalvovan.m.billing.raven.ext;

import android.app.Activity;

import net.zalvovan.m.billing.raven.refer.PurchaseStartData;

/**
 * 
 * @brief 네이티브 클래스
 *
 */
public class NativeProxy extends Activity {
	private static final String TAG = "NativeProxy";
	/**
	 * Shared instance; it is null until get() first creates it.
	 */
	static NativeProxy theInstance;
	/**
	 * Created on demand by checkNativeIAP and reused by every later call.
	 */
	private NativeIAP nativeIAP = null;

	/**
	 * Unlike get(), this never creates the instance: it returns null until some static entry point
	 * has run checkNativeIAP.
	 */
	public static NativeProxy checkInstance() {
		if (theInstance == null)
			return null;
		return theInstance;
	}

	/**
	 * get() always returns an instance, so the result is a proxy whose nativeIAP is set. The first
	 * call creates both the proxy and its NativeIAP.
	 */
	private static NativeProxy checkNativeIAP() {
		NativeProxy nativeProxy = get();
		if (nativeProxy == null)
			return null;
		if (nativeProxy.nativeIAP == null) {
			nativeProxy.nativeIAP = new NativeIAP();
		}

		return nativeProxy;
	}

	// IAP 버전을 얻음
	public static void getVersion(final String objectName, final String callback) {
		NativeProxy pnp = checkNativeIAP();
		// Prints the routing target to standard output in addition to NativeIAP's own logging.
		System.out.println("called android getVersion!!! " + objectName + " , "  + callback);
		pnp.nativeIAP.getVersion(objectName, callback);
	}
	
	// 서비스중인 서버를 설정
	public static void setZone(String zone) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.setZone(zone);
	}
	
	// raven sdk에서 로그를 ndp nms 서버로 전송할지 않할지를 설정
	public static void setUseNmsLog(boolean use) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.setUseNmsLog(use);
	}
	
	// 결제 전 사용자 화면에 sku 알림을 표시할지 설정
	public static void setUseSkuAlert(boolean use) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.setUseSkuAlert(use);
	}
	
	// Nms 서버의 logurl을 설정(로그 수집을 위한 URL)
	public static void setNmsLogUrl(String url) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.setNmsLogUrl(url);
	}
	
	// IAP 관리 객체 생성
	public static void createIAP(String storeCode, boolean bDebug, final String objectName, final String callback) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.createIAP(storeCode, bDebug, objectName, callback);
	}

	// 복구해야 할 구매 내역 가져오기
	public static void getRemainTransactions(Activity  mContext, final String objectName, final String callback) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.getRemainTransactions(mContext, objectName, callback);
	}

	// 구매를 시작하기 위해 구매 정보를 ThirdParty 스토어로 전송
	public static void purchase(Activity  context, String strPurchaseItem, final String objectName, final String callback) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.purchase(context, strPurchaseItem, objectName, callback);
	}

	// 소비처리를 담당
	public static void consumeItems(Activity  context, String strConsumeInfo, final String objectName, final String callback) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.consumeItems(context, strConsumeInfo, objectName, callback);
	}

	// Sku 리스트 요청
	public static void skuList(Activity  context, String strSkuInfo, final String objectName, final String callback) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.skuList(context, strSkuInfo, objectName, callback);
	}

	// Fraud 검증을 수행
	public static void antiFraud(Activity context, String strTransactionItem, final String objectName, final String callback) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.antiFraud(context, strTransactionItem, objectName, callback);
	}

	// 이전에 구매한상품을 다른 상품으로 대체 
	public static void replaceSubscription(Activity  context, String oldSubsItem, String newSubsItem, final String objectName, final String callback) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.replaceSubscription(context, oldSubsItem, newSubsItem, objectName, callback);
	}
	
	// Sku 리스트 요청 (커스텀)
	public static void skuListCustom(Activity context, String strSkuInfo, final String objectName, final String callback) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.skuListCustom(context, strSkuInfo, objectName, callback);
	}
	
	// 구매 시작 전 실행할 액션
	public static void onStartPurchaseDelegate(PurchaseStartData purchaseStartData) {
		// Callers cannot choose where this message goes; it is always sent to these fixed object
		// and method names.
		final String objectName = "AndroidRaven";
		final String callback = "onStartPurchase";
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.onStartPurchaseDelegate(purchaseStartData, objectName, callback);
	}
	
	// GooglePromo 브로캐스트 등록
	public static void registerGooglePromoListener(final Activity context, final String objectName, final String receiver, final String callback) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.registerGooglePromoListener(context, objectName, receiver, callback);
	}
	
	// GooglePromo 브로캐스트 등록 해제
	public static void unregisterGooglePromoListener(final Activity context) {
		NativeProxy pnp = checkNativeIAP();
		pnp.nativeIAP.unregisterGooglePromoListener(context);
	}

	/**
	 * Creates the shared instance on the first call and returns it every time, so it never returns
	 * null.
	 */
	private static NativeProxy get() {
		if (theInstance == null)
			theInstance = new NativeProxy();
		return theInstance;
	}
}
