/*
 * Each launch asks the billing server for a fraud verdict and passes it to the listener on the
 * activity's UI thread. Error 0 becomes an OK result, and any other code becomes a result carrying
 * that code and message.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;

import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

/** The anti-fraud check: the billing server's verdict on the player, heard on the UI thread. */
public class FraudProxy {
    public static FraudProxy newInstance() {
        return new FraudProxy();
    }

    public void launchFraudView(final Activity activity, TransactionData transactionData, final OnFraudListener listener) {
        new Network().checkFraud((errorCode, errorMsg, data) -> activity.runOnUiThread(() ->
                listener.onFraud(errorCode == 0 ? new IAPResult(IAPResult.IAPResponse.RESPONSE_OK) : new IAPResult(errorCode, errorMsg))));
    }
}
