/*
 * Implements the store interface with a store that never leaves the device. The purchase overloads
 * validate the transaction and product ids, then launch this same class as an Activity with appid,
 * transactionId and pid extras. The launched Activity revalidates those extras in onCreate, builds
 * a PurchaseImpl, saves it through DataManager, reports it with IAP.onPurchase and finishes. Saved
 * purchases are what getRemainTransactions returns until consumeItems removes them. The calling
 * instance and the launched Activity are separate objects that share data only through intent
 * extras and DataManager storage.
 */
package net.zalvovan.m.billing.raven.impl;

import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.PARAMETER_INVALIDATE;
import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionListener;
import net.zalvovan.m.billing.raven.model.ItemInformation;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;

import org.json.JSONException;

/**
 * Dummy store that completes purchases locally.
 * Started by its own purchase methods.
 */
public class DummyIAP extends Activity implements IIAP
{
	public final static String TAG = "dummy";
	
	// Define Value
	private String applicationId;
	/**
	 * Zero counts as a missing transaction id in every check in this class.
	 */
	private long transactionId;
	private String itemId;

	/**
	 * Checking intent data.
	 * @param bundle Bundled data.
	 * @return Is valid data?
	 */
	private boolean checkingIntentData( Bundle bundle )
	{
		boolean bResult = false;
		
		applicationId	= bundle.getString( "appid" );
		// getLong returns 0 for a missing key, so an absent extra fails the zero check below like
		// an empty id.
		transactionId	= bundle.getLong( "transactionId" );
		itemId			= bundle.getString( "pid" );
		
		if( applicationId == null || applicationId.length() == 0 ) {
			IAP.logIAP( TAG, "Application Id is empty. Close this Activity." );
		}else if( 0 == transactionId ) {
			IAP.logIAP( TAG, "TransactionId Id is empty. Close this Activity." );
		}else if( itemId == null || itemId.length() == 0 ) {
			IAP.logIAP( TAG, "Product Id is empty. Close this Activity." );
		}else {
			bResult = true;
		}
		
		return bResult;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		IAP.logIAP( TAG, "DummyIAP onCreate" );
		
		super.onCreate( savedInstanceState );
		
		// Missing or invalid extras report PARAMETER_INVALIDATE with no purchase and close the
		// Activity, so every launch ends in exactly one onPurchase callback.
		Bundle bundle = this.getIntent().getExtras();
		if( bundle != null )
		{
			if( true == checkingIntentData( bundle ) ) {
				purchase();
			}else {
				IAPResult iapResult = new IAPResult( IAPResult.IAPResponse.PARAMETER_INVALIDATE );
				IAP.onPurchase( iapResult, null );
				
				this.onBackPressed();
			}
		}
		else
		{
			IAPResult iapResult = new IAPResult( IAPResult.IAPResponse.PARAMETER_INVALIDATE );
			IAP.onPurchase( iapResult, null );
			
			this.onBackPressed();
		}
	}

	private void purchase()
	{
		String strTid = String.valueOf( transactionId );
		String orderId = "";
		// The same constant signature string is attached to every purchase this class produces.
		String signature = "eyJzaWduYXR1cmUiID0gIkFnaU51T0w3aGxCRHBDRGxTSEZJMzFWZTBwbmtpZEJaMkJOUVVRS1ZNTVBWcEEvWHJPZWdydkRnU0c0Ri9KWmNZcXhtczR6TjZOQkVla0c2dUpia2h4ODA1aWpnQkxiKy9aby85aUFrMHdzSlVJcHBjemZSZ3hvOUFvTDN2NjVRVFRjK3B3YzJERVN4RUNDeTVWejlDVEJJd0FEcm5sVUtjNW03Y0tkWGNGdDFBQUFEVnpDQ0ExTXdnZ0k3b0FNQ0FRSUNDR1VVa1UzWldBUzFNQTBHQ1NxR1NJYjNEUUVCQlFVQU1IOHhDekFKQmdOVkJBWVRBbFZUTVJNd0VRWURWUVFLREFwQmNIQnNaU0JKYm1NdU1TWXdKQVlEVlFRTERCMUJjSEJzWlNCRFpYSjBhV1pwWTJGMGFXOXVJRUYxZEdodmNtbDBlVEV6TURFR0ExVUVBd3dxUVhCd2JHVWdhVlIxYm1WeklGTjBiM0psSUVObGNuUnBabWxqWVhScGIyNGdRWFYwYUc5eWFYUjVNQjRYRFRBNU1EWXhOVEl5TURVMU5sb1hEVEUwTURZeE5ESXlNRFUxTmxvd1pERWpNQ0VHQTFVRUF3d2FVSFZ5WTJoaGMyVlNaV05sYVhC";
		
		IAPResult iapResult = new IAPResult( RESPONSE_OK );
		// strTid, the transaction id in decimal form, and an empty order id are passed along with
		// the store type and ids.
		PurchaseImpl purchaseData = new PurchaseImpl( getStoreType(), applicationId, transactionId, itemId, strTid, orderId, signature );
		
		// Saving happens before onPurchase, so the purchase is already stored, and visible to
		// getRemainTransactions, when the result is delivered.
		this.saveTransaction( purchaseData );
		
		IAP.onPurchase( iapResult, purchaseData );
		
		this.finish();
	}
	
	private void saveTransaction( Purchase purchase )
	{
		Context context = DummyIAP.this.getApplicationContext();
		DataManager.saveTransaction( context, purchase );
	}

	@Override
	public String getStoreType()
	{
		return "dummy";
	}
	
	@Override
	public String getIapSdkVersion()
	{
		return "ver1.0.0";
	}
	
	@Override
	public void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
		// Always reports RESPONSE_OK; the list holds whatever DataManager has saved and not yet
		// removed.
		IAPResult iapResult = new IAPResult(RESPONSE_OK);
		List<Purchase> purchaseDataList = DataManager.loadTransactions(context);
		IAP.onGetRemainTransactions(iapResult, purchaseDataList);
	}

	@Override
	public void purchase( Activity activity, long transactionId, String productId, OnPurchaseListener listener )
	{
		IAPResult iapResult = null;
		
		// Both checks run, and a zero transaction id or a null or empty product id is reported at
		// once without starting the Activity.
		if( 0 == transactionId ) {
			iapResult = new IAPResult( PARAMETER_INVALIDATE );
		}
		
		if( productId == null ) {
			iapResult = new IAPResult( PARAMETER_INVALIDATE );
		}else if( productId.length() == 0 ) {
			iapResult = new IAPResult( PARAMETER_INVALIDATE );
		}
		
		if( iapResult != null ) {
			IAP.onPurchase( iapResult, null );
		}else {
			// The extra keys match what checkingIntentData reads. appid comes from this instance's
			// field, which the JSON overload may have filled on an earlier call.
			Intent intent = new Intent( activity, DummyIAP.class );
			intent.putExtra( "appid", applicationId );
			intent.putExtra( "transactionId", transactionId );
			intent.putExtra( "pid", productId );
			activity.startActivity( intent );
		}
	}

	@Override
	public void purchase(Activity activity, String itemInformation, long transactionId, OnPurchaseListener listener) {
	    ItemInformation itemInfo = null;
	    IAPResult iapResult = null;

	    // Malformed JSON is reported as PARAMETER_INVALIDATE and ends the call.
	    try {
	        itemInfo = new ItemInformation(itemInformation);
        } catch (JSONException e) {
	        e.printStackTrace();
            iapResult = new IAPResult( PARAMETER_INVALIDATE );
            IAP.onPurchase( iapResult, null );
	        return;
        }

	    // A non-empty applicationId already on this instance takes precedence; the JSON value
	    // fills the field only when it is empty, and stays for later calls.
	    if(applicationId == null || applicationId.length() <= 0)
            applicationId = itemInfo.getApplicationId();

        String productId = itemInfo.getProductId();

        if ( 0 == transactionId )
            iapResult = new IAPResult( PARAMETER_INVALIDATE );

        if ( productId == null || productId.length() == 0 )
            iapResult = new IAPResult( PARAMETER_INVALIDATE );

        if( iapResult != null ) {
            IAP.onPurchase( iapResult, null );
        }else {
            Intent intent = new Intent( activity, DummyIAP.class );
            intent.putExtra( "appid", applicationId );
            intent.putExtra( "transactionId", transactionId );
            intent.putExtra( "pid", productId );
            activity.startActivity( intent );
        }
	}
	
	@Override
	public void consumeItems(Context context, List<Purchase> purchaseDataList, OnConsumeItemsListener listener) {
		// removeTransactions returns a single Purchase, which becomes the callback data; the
		// result is RESPONSE_OK regardless of what was removed.
		Purchase purchase = DataManager.removeTransactions( context, purchaseDataList );
		
		IAPResult iapResult = new IAPResult( RESPONSE_OK );
		IAP.onConsumeItems( iapResult, purchase );
	}
	
	@Override
	public void replaceSubscription(Activity activity, String oldSubsItem, String newSubsItem, OnReplaceSubscriptionListener listener) {
		// Always reports NO_SUPPORTED_API with no purchase.
		IAP.onReplaceSubscription(new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API), null);
	}
}
