/*
 * Routes each message posted to this handler's looper to the f registered in the map under the
 * path of the c carried in message.obj. A what of 1015 or 1016 calls the one-argument a with the
 * request, while any other code is turned into an error and passed to the two-argument a; the
 * path's entry is then removed.
 */
package com.ironsource.sdk.h;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ironsource.environment.a_2$1;
import com.ironsource.sdk.k.f;

import java.util.concurrent.ConcurrentHashMap;

public final class a_2 extends Handler {

    /**
     * Concurrent map, so other threads can add entries while handleMessage reads and removes them
     * on the looper thread.
     */
    public final ConcurrentHashMap<String, f> a;

    public a_2(Looper looper) {
        super(looper);
        a = new ConcurrentHashMap<String, f>();
    }

    @Override
    public void handleMessage(final Message message) {
        try {
            c requestMessage = (c) message.obj;
            String requestPath = requestMessage.getPath();
            f callback = a.get(requestPath);
            // A message whose path has no entry is dropped without any callback or removal.
            if (null == callback) {
                return;
            }

            // 1015 and 1016 complete the request without an error
            switch (message.what) {
                case 1016:
                case 1015:
                    callback.a(requestMessage);
                    break;

                default:
                    // The error carries the same what code plus the value a_2$1.a returns for that
                    // code.
                    com.ironsource.sdk.g.e messageError = new com.ironsource.sdk.g.e(message.what, a_2$1.a(message.what));
                    callback.a(requestMessage, messageError);
                    break;
            }

            //request processed by handler. remove the callback from the callbacks
            a.remove(requestPath);
        } catch (Throwable throwable) {
            // Any Throwable is only printed, including a ClassCastException when obj is not a c;
            // if it is thrown before the remove, the entry stays in the map.
            throwable.printStackTrace();
        }
    }
}
