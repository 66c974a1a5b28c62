package com.zalvovan.tas.loader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TasLoader {
    class ContentWriteHandler extends Handler {
        private CountDownLatch latch;
        private File outputFile;

        public ContentWriteHandler(Looper looper, CountDownLatch latch, File outputFile) {
            super(looper);

            this.latch = latch;
            this.outputFile = outputFile;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                byte[] resolvedContent = (byte[]) msg.obj;
                if (resolvedContent != null && resolvedContent.length > 0) {
                    try {
                        FileOutputStream writer = new FileOutputStream(outputFile);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            outputFile.setReadOnly();
                        }
                        writer.write(resolvedContent);
                        writer.close();
                    } catch (IOException | NullPointerException e) {
                        outputFile = null;
                    }
                } else {
                    outputFile = null;
                }
                latch.countDown();
            }
        }
    }

    public String getVersion() {
        return "v1.4.3";
    }

    /**
     *  Check that TasLoader has been initialized.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     *  ClassLoader for loading the TasExpansion files.
     */
    private DexClassLoader classLoader = null;

    /**
     * The method for sending a message to the expansion.
     */
    private Method sendMessageMethod = null;

    /**
     * The method for sending an async message to the expansion.
     */
    private Method sendAsyncMessageMethod = null;

    /**
     * Handler that writes the content received from TasManager to a file.
     */
    private ContentWriteHandler contentHandler;

    /**
     * Receiver to receive TAS code after TasManager distribute it to app.
     */
    private BroadcastReceiver resolveReceiver = new BroadcastReceiver() {
        private final String resolveAction = "com.zalvovan.tas.action.RESOLVE_TAS_CONTENT";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("TAS-SDK", "Received - action= " + action);
            if (action.equals(resolveAction)) {
                byte[] payload = intent.getByteArrayExtra(Intent.EXTRA_STREAM);
                Message msg = contentHandler.obtainMessage(0, payload);
                contentHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Request TasManager to send TAS code
     */
    private void requestContent(Context context) {
        if (context == null) {
            return;
        }

        Intent requestIntent = new Intent("com.zalvovan.tas.action.GET_TAS_CONTENT");
        requestIntent.setPackage("com.zalvovan.tasmanager");
        requestIntent.setData(Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null));
        Log.d("TAS-SDK", "send request for content");
        context.sendBroadcast(requestIntent);
    }

    /**
     * Clear resolve-related object
     */
    private void releaseContentHandler(Context context) {
        if (context == null) {
            return;
        }

        if (contentHandler != null) {
            contentHandler = null;
        }
        try {
            context.unregisterReceiver(resolveReceiver);
        } catch (IllegalArgumentException e) {
            // resolveReceiver may not be registered.
        }
    }

    private TasLoader() {
    }

    private final int state = 0;

    private static class SingletonHolder {
        static TasLoader instance = new TasLoader();
    }
    public static TasLoader getInstance() {
        return SingletonHolder.instance;
    }

    private boolean isSupportedEnvironment(Context context) {
        if (context == null) {
            return false;
        }

        boolean isSupported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                isSupported = activity.getIntent().getBooleanExtra("tas_enabled", false);
                if (!isSupported) {
                    Intent parentActivityIntent = activity.getParentActivityIntent();
                    if (parentActivityIntent != null) {
                        isSupported = parentActivityIntent.getBooleanExtra("tas_enabled", false);
                    }
                }
            }
        } else {
            // support pre-34 android
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                List<InstrumentationInfo> instrumentations = pm.queryInstrumentation(null, 0);
                for (InstrumentationInfo item : instrumentations) {
                    if (item.targetPackage.equals("com.zalvovan.tasmanager")) {
                        isSupported = true;
                        break;
                    }
                }
            }
        }
        return isSupported;
    }

    /**
     * Check-validate TasManager and request to load TAS code to engine
     * @param context
     * @param messageListener
     * @return true if the expansion was loaded and initialized, false if something error occurred.
     */
    public boolean initialize(Context context, OnMessageListener messageListener) {
        if (!initialized.compareAndSet(false, true)) {
            Log.i("TAS-SDK", "SDK has already proceed init process");
            return false;
        }

        if (context == null || (!(context instanceof Activity) && !(context instanceof Application))) {
            Log.i("TAS-SDK", "SDK initialized fail - Context is not valid");
            initialized.set(false);
            return false;
        }

        if (messageListener == null) {
            Log.i("TAS-SDK", "SDK initialized fail - OnMessageListener is not valid");
            initialized.set(false);
            return false;
        }

        if (!isSupportedEnvironment(context)) {
            Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
            initialized.set(false);
            return false;
        }

        File expansionDir = new File(context.getFilesDir(), "tas");
        if (!expansionDir.exists()) {
            if (!expansionDir.mkdir()) {
                Log.i("TAS-SDK", "SDK initialized fail - Failed to create dir on internal storage");
                initialized.set(false);
                return false;
            }
        }

        File expansionFile = new File(expansionDir, "expansion.jar");
        if (expansionFile.exists()) {
            expansionFile.delete();
        }

        CountDownLatch latch = new CountDownLatch(1);
        registerContentReceiver(context, latch, expansionFile);
        requestContent(context);

        try {
            boolean result = latch.await(500L, TimeUnit.MILLISECONDS);
            releaseContentHandler(context);
            if (!result) {
                Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
                initialized.set(false);
                return false;
            }
        } catch (InterruptedException e) {
            releaseContentHandler(context);
            Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
            initialized.set(false);
            return false;
        }

        boolean result = false;
        try {
            Class<?> sdkObjectClazz;
            Method initMethod;

            // Step 1. Load expansion files from application-specific internal storage.
            String tasFilePath = expansionFile.getAbsolutePath();
            if (!TextUtils.isEmpty(tasFilePath) && expansionFile.exists() && expansionFile.canRead()) {
                classLoader = new DexClassLoader(tasFilePath,
                        context.getCodeCacheDir().getAbsolutePath(),
                        null, context.getClassLoader());
                // Step 2. Load the TasExpansion class.
                sdkObjectClazz = classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");

                // Step 3. Set SDK version on the expansion.
                try {
                    Method setSdkVersionMethod = sdkObjectClazz.getDeclaredMethod("setSdkVersion", String.class);
                    setSdkVersionMethod.invoke(null, "v1.4.3");
                } catch (NoSuchMethodException ignore) {
                }

                // Step 4. Bind method variable.
                sendMessageMethod = sdkObjectClazz.getDeclaredMethod("sendMessage",
                        int.class, String.class);
                sendAsyncMessageMethod = sdkObjectClazz.getDeclaredMethod("sendAsyncMessage",
                        String.class);

                // Step 5. Initialize the expansion.
                initMethod = sdkObjectClazz.getDeclaredMethod(
                        "initialize", Context.class, Object.class);
                result = (boolean) initMethod.invoke(null, context, messageListener);
            }
        } catch (Exception e) {
            Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
        }

        // Step 6. Initialization completed.
        if (result) {
            Log.i("TAS-SDK", "SDK initialized success");
            return true;
        } else {
            Log.i("TAS-SDK", "SDK initialized fail");
            initialized.set(false);
            return false;
        }
    }

    /**
     * Send async message to the loaded expansion.
     * @param message Message passed to the expansion
     */
    public void postAsyncMessage(String message) {
        try {
            sendAsyncMessageMethod.invoke(null, message);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendAsyncMessage exception");
        }
    }

    /**
     * Send message to the loaded expansion.
     * @param id Id passed to the expansion
     * @param message Message passed to the expansion
     */
    public void postMessage(int id, String message) {
        try {
            sendMessageMethod.invoke(null, id, message);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendMessage exception");
        }
    }

    /**
     *  Get the physical screen size of the device from the loaded expansion.
     */
    public Point getPhysicalScreenSize(Context context) {
        Point retVal = null;

        if (classLoader != null) {
            try {
                Class<?> expansionHelperImplClazz = classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansionHelper");
                Method method = expansionHelperImplClazz.getDeclaredMethod("getPhysicalScreenSize", Context.class);
                retVal = (Point)method.invoke(null, context);
            } catch(Exception e) {
                Log.i("TAS-SDK", "getDevicePhysicalScreenSize exception");
            }
        }
        else {
            Log.d("TAS-SDK", "The dexClassLoader is not available.");
        }

        return retVal;
    }

    private void registerContentReceiver(Context context, CountDownLatch latch, File outputFile) {
        if (context != null && latch != null && outputFile != null) {
            // received content is handled on a dedicated handler thread
            IntentFilter expectFilter = new IntentFilter("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT");
            expectFilter.addDataScheme("tascontent");
            HandlerThread contentWriteThread = new HandlerThread(context.getPackageName() + "_" + ContentWriteHandler.class.getSimpleName() + "Thread");
            contentWriteThread.start();
            contentHandler = new ContentWriteHandler(contentWriteThread.getLooper(), latch, outputFile);
            // only a sender holding the TAS manager's permission can hand over the content
            String senderPermission = "com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(resolveReceiver, expectFilter, senderPermission, contentHandler, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(resolveReceiver, expectFilter, senderPermission, contentHandler);
            }
        }
    }
}
