/*
 * Keeps one process-wide JSON map of common log fields (device, OS, session, player, region,
 * channel, identifiers and extension-cache entries), which other log code copies into each event
 * through getCommonLogJSONCopy. Session and lifecycle callbacks and extension-cache events queue
 * work on LogThread. That work compares fresh values with the stored ones through updateIfChanged
 * and, when something differs, posts onUpdated to the main thread and re-sends log context keys.
 * Snapshots are read through the synchronized getCommonLog, and writes made through
 * putCommonLogData take the same lock. onCreatedSession also sends a full device snapshot and
 * starts a repeating timer for changeable device data. onSignedSession moves the game and platform
 * log states out of the init state 0, and successful context sends later set them to 2.
 */
package com.zalvovan.log.impl;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.CommonLog;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.AppSetIdHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonLogManager implements IRequest, LogExtensionCache.CacheEventListener {

    private static final String TAG = CommonLogManager.class.getSimpleName();
    /**
     * Logged once by the constructor, compared with the stored value in isNewVersion, and reported
     * through CommonVersionLog when it differs.
     */
    private static final String VERSION = "4.10.0.1.1";

    /**
     * The accumulated field map. Keys are the fixed "I_" names set in refreshCommonLogJSON plus
     * any keys that arrive from LogExtensionCache. Each event gets a parsed copy rather than this
     * object.
     */
    private JSONObject commonLogJSON;
    private CommonLog.CommonLogEventListener commonLogEventListener;
    /**
     * Set by onStop and cleared by the next onResume run, so the session-timeout check happens
     * only once per trip to the background.
     */
    private boolean isBackGround = false;
    /**
     * Seconds since the epoch at the last onStop, compared in onResume against
     * getSessionIdTimeout, which is also in seconds.
     */
    private long changedBackgroundTime;
    /**
     * A 32-character uppercase hex string made from a random UUID with its hyphens removed. It is
     * kept for the life of the process unless onResume replaces it after a long background period.
     */
    private String sessionId;
    /**
     * Keys from the latest sendLogContextKey call, starting empty. The success callbacks compare
     * against them, so a reply for an older key does not change the log state.
     */
    private String gameLogContextKey;
    private String platformLogContextKey;
    /**
     * Replaced each time the delayed post in onCreatedSession runs. The previous timer is
     * cancelled first, so repeated session creation does not leave several timers ticking.
     */
    private CountDownTimer deviceDataTimer;
    private static final String KEY_APP_SET_ID = "I_NMAppSetID";
    private static final String KEY_APP_SET_ID_SCOPE = "I_NMAppSetIDScope";


    /**
     * Called by AuthDataManager with the changed keys and the old and new maps. Only a playerID
     * change matters here, and it re-reads the advertising ID into I_PlatformADID. It returns null
     * in place of Kotlin's Unit.
     */
    private final Function3<Set<String>, Map<String, ?>, Map<String, ?>, Unit> authDataManagerListener = (changedKeys, oldMap, newMap) -> {
        if (changedKeys.contains("playerID")) {
            com.zalvovan.Log.d(TAG, "PLAYER_ID Changed");

            Context context = ActivityManager.getInstance().getApplicationContext();
            if (context == null) {
                com.zalvovan.Log.w(TAG, "context == null");
            } else {
                // getAdvertisingID stores whatever ID is available now. It also registers a
                // callback that writes the ID again on LogThread once the ID arrives.
                putCommonLogData("I_PlatformADID", getAdvertisingID(context));
            }
        }

        return null;
    };

    /**
     * Holder idiom: the instance is built when getInstance first touches this class. JVM class
     * initialization guarantees the constructor runs only once, even with concurrent callers.
     */
    private static class CommonLogHolder {
        static final CommonLogManager instance = new CommonLogManager();
    }

    /**
     * Read on the main thread when an update is posted. A null listener simply means no
     * notification is delivered.
     */
    public void setCommonLogEventListener(CommonLog.CommonLogEventListener listener) {
        commonLogEventListener = listener;
    }

    public static CommonLogManager getInstance() {
        return CommonLogHolder.instance;
    }

    /**
     * The session ID must exist before refreshCommonLogJSON runs, because that method writes
     * I_NMSessionID from it. Both listeners are registered before the first fill, so later changes
     * reach this instance.
     */
    private CommonLogManager() {
        android.util.Log.i(TAG, "[Plug-in Version] Log : " + VERSION);
        commonLogJSON = new JSONObject();
        sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        AuthDataManager.INSTANCE.addListener(authDataManagerListener);
        SessionImpl.getInstance().addUpdatedConstantsCallback(new SessionImpl.ConstantsUpdateListener() {
            @Override
            public void onConstantsUpdated() {
                // After SessionImpl refreshes its constants, every field is rebuilt and listeners
                // are told. Rebuilding also resets I_ChannelType to "100" until a session callback
                // recomputes it.
                com.zalvovan.Log.e("####", "onConstantsUpdated");
                refreshCommonLogJSON();
                responseUpdateEventOnMainThread();
            }
        });
        gameLogContextKey = "";
        platformLogContextKey = "";
        refreshCommonLogJSON();
    }

    /**
     * Builds the element string on LogThread and delivers it to the listener on the main thread.
     * The string is passed through DeIdentificationManager with its flag set to false before
     * delivery. If parsing fails, the raw serialized map is delivered unchanged.
     */
    public void getElements(CommonLog.ElementListener listener) {
        Runnable runnable = () -> {
            String elements = getCommonLog();

            if (TextUtils.isEmpty(elements)) {
                elements = "{}";
            } else {
                try {
                    JSONObject elementJson = new JSONObject(elements);
                    elementJson = DeIdentificationManager.INSTANCE.getDeIdentificationLog(elementJson, false);
                    elements = elementJson.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            responseElementsOnMainThread(listener, elements);
        };

        LogThread.getInstance().put(runnable);
    }

    /**
     * Serializes under the instance lock so that copies see a complete snapshot. Writes through
     * putCommonLogData take the same lock.
     */
    synchronized String getCommonLog() {
        return commonLogJSON.toString();
    }

    /**
     * Parses a fresh object from the serialized map, so adding per-event fields never touches
     * commonLogJSON itself. I_NMTimestamp and I_NMEventTime share one Utils.getCurrentTimeMillis
     * value. I_LogKey is a new lowercase 32-character hex key for each call. I_Now is local time
     * in the pattern shown, with a colon before the milliseconds. If JSON handling fails, an empty
     * object is returned, with neither common nor per-event fields.
     */
    @SuppressLint({"SimpleDateFormat", "MissingPermission"})
    JSONObject getCommonLogJSONCopy() {
        JSONObject newJSONObject = null;

        try {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS",
                    Locale.US).format(Calendar.getInstance().getTime());
            String logKey = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);
            long eventTime = Utils.getCurrentTimeMillis();

            newJSONObject = new JSONObject(getCommonLog());
            newJSONObject.put("I_Now", now);
            newJSONObject.put("I_NMTimestamp", eventTime);
            newJSONObject.put("I_LogKey", logKey);
            newJSONObject.put("I_NMEventTime", eventTime);
        } catch (JSONException e) {
            e.printStackTrace();
            newJSONObject = new JSONObject();
        }

        return newJSONObject;
    }

    @SuppressLint("MissingPermission")
    void responseUpdateEventOnMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);
        handler.post(() -> {
            if (commonLogEventListener != null) {
                commonLogEventListener.onUpdated();
            }
        });

        updateLogContext();
    }

    @SuppressLint("MissingPermission")
    private void responseElementsOnMainThread(CommonLog.ElementListener listener,
                                              String elements) {
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);
        handler.post(() -> {
            if (listener != null) {
                listener.onGetElements(elements);
            }
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    synchronized public void onCreatedSession() {
        Runnable runnable = () -> {
            Context context = ActivityManager.getInstance().getApplicationContext();
            refreshCommonLogJSON();

            LogExtensionCache.getInstance().registerListener(this);

            // The app-open log is sent once. Later session creations report a zone change instead.
            if (AppOpenLogManager.INSTANCE.isSentAppOpenLog()) {
                AppOpenLogManager.INSTANCE.sendZoneChangedLog();
            } else {
                AppOpenLogManager.INSTANCE.sendAppOpenLog();
            }

            // When no application context exists yet, the initial device log is skipped. The timer
            // below is still scheduled, but its ticks send nothing while the captured context is
            // null.
            if (context != null) {
                LogImpl.getInstance().sendPlatformLog(
                        7,
                        1,
                        getDeviceData(context)
                );
            }

            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            // Read once here, in seconds. The value also serves as the delay before the timer
            // starts, and it is converted to milliseconds below; for example, 300 becomes 300000
            // ms.
            long deviceDataTimeInterval = getDeviceDataTimeInterval();
            mainThreadHandler.postDelayed(() -> {
                if (deviceDataTimer != null) {
                    deviceDataTimer.cancel();
                }
                // With Long.MAX_VALUE as the total duration, the timer keeps ticking, and onFinish
                // restarts it in case it ever ends. A CountDownTimer ticks once as soon as it
                // starts. So with a 300 s interval, changeable data goes out about 300 s after
                // session creation and then every 300 s, using arguments 7 and 2.
                deviceDataTimer = new CountDownTimer(Long.MAX_VALUE, deviceDataTimeInterval * 1000) {
                    public void onTick(long millisUntilFinished) {
                        if (context != null) {
                            LogImpl.getInstance().sendPlatformLog(
                                    7,
                                    2,
                                    getChangeableDeviceData(context)
                            );
                        }
                    }

                    public void onFinish() {
                        start();
                    }
                }.start();
            }, deviceDataTimeInterval * 1000);
        };

        LogThread.getInstance().put(runnable);
    }

    @SuppressLint("MissingPermission")
    @Override
    synchronized public void onInitializedSession() {
        Runnable runnable = () -> {
            boolean updated = updateIfChanged("I_PID", SessionImpl.getInstance().getPlayerID()) |
                    updateIfChanged("I_ChannelType", "100", "100") |
                    updateIfChanged("I_World", getWorld());

            if (updated) {
                responseUpdateEventOnMainThread();
            }
        };

        LogThread.getInstance().put(runnable);

        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            CommonVersionLog.sendNewVersion("Log", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * Returns true at most once for each change of VERSION, because the new value is stored before
     * returning. A second call then finds equal strings and returns false.
     * LogDataManager.getVersion must return a non-null string, since equals is called on its
     * result.
     */
    boolean isNewVersion(Context context) {
        if (!LogDataManager.getVersion(context).equals(VERSION)) {
            LogDataManager.setVersion(context, VERSION);

            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    public Map<String, Object> getChangeableDeviceData(Context context) {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("GameCode", Configuration.getGameCode());

        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

        if (batteryManager != null) {
            hashMap.put("batteryPropertyCapacity", batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
            hashMap.put("batteryPropertyChargeCounter", batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER));
            hashMap.put("batteryPropertyCurrentAverage", batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE));
            hashMap.put("batteryPropertyCurrentNow", batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
            hashMap.put("batteryPropertyEnergyCounter", batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER));
            hashMap.put("isCharging", batteryManager.isCharging() ? 1 : 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                hashMap.put("batteryPropertyStatus", batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS));
            }
        }

        android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) {
            android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            hashMap.put("availMem", memoryInfo.availMem);
            hashMap.put("threshold", memoryInfo.threshold);
            hashMap.put("lowMemory", memoryInfo.lowMemory ? 1 : 0);
            hashMap.put("totalMem", memoryInfo.totalMem);
        }

        hashMap.put("availableInternalMemorySize", getInternalMemorySize());
        hashMap.put("totalInternalMemorySize", getTotalInternalMemorySize());
        hashMap.put("elapsedCpuTime", android.os.Process.getElapsedCpuTime());

        return hashMap;
    }

    @SuppressLint("MissingPermission")
    public Map<String, Object> getDeviceData(Context context) {
        Map<String, Object> stringObjectMap = new HashMap<>();
        stringObjectMap.put("GameCode", Configuration.getGameCode());

        String packageName = context.getPackageName();
        stringObjectMap.put("packageName", packageName);

        PackageManager packageManager = null;
        try {
            packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, 0
            );

            stringObjectMap.put("firstInstallTime", packageInfo.firstInstallTime);
            stringObjectMap.put("lastUpdateTime", packageInfo.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        stringObjectMap.put("widthPixels", dm.widthPixels);
        stringObjectMap.put("heightPixels", dm.heightPixels);
        stringObjectMap.put("densityDpi", dm.densityDpi);
        stringObjectMap.put("xdpi", dm.xdpi);
        stringObjectMap.put("ydpi", dm.ydpi);
        stringObjectMap.put("density", dm.density);

        ContentResolver contentResolver = context.getContentResolver();

        stringObjectMap.put("autoTime", Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, -1));
        stringObjectMap.put("autoTimeZone", Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME_ZONE, -1));
        stringObjectMap.put("airplaneModeOn", Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, -1));
        stringObjectMap.put("bluetoothOn", Settings.Global.getInt(contentResolver, Settings.Global.BLUETOOTH_ON, -1));
        stringObjectMap.put("adbEnabled", Settings.Global.getInt(contentResolver, Settings.Global.ADB_ENABLED, -1));
        stringObjectMap.put("dataRoaming", getDataRoamingValue(context));
        stringObjectMap.put("wifiOn", Settings.Global.getInt(contentResolver, Settings.Global.WIFI_ON, -1));

        stringObjectMap.put("developmentSettingEnabled", Settings.Global.getInt(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1));
        stringObjectMap.put("wifiSleepPolicy", Settings.Global.getInt(contentResolver, Settings.Global.WIFI_SLEEP_POLICY, -1));
        stringObjectMap.put("wifiMaxDhcpRetryCount", Settings.Global.getInt(contentResolver, Settings.Global.WIFI_MAX_DHCP_RETRY_COUNT, -1));

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            stringObjectMap.put("streamMusic", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            stringObjectMap.put("streamRing", audioManager.getStreamVolume(AudioManager.STREAM_RING));
            stringObjectMap.put("streamNotification", audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
            stringObjectMap.put("streamVoiceCall", audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            stringObjectMap.put("streamSystem", audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
            stringObjectMap.put("streamAlarm", audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
            stringObjectMap.put("streamDtmf", audioManager.getStreamVolume(AudioManager.STREAM_DTMF));
        }

        stringObjectMap.put("fontScale", Settings.System.getFloat(contentResolver, Settings.System.FONT_SCALE, -1));
        stringObjectMap.put("screenBrightness", Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        stringObjectMap.put("userRotation", Settings.System.getInt(contentResolver, Settings.System.USER_ROTATION, -1));

        stringObjectMap.put("textAutoCaps", Settings.System.getInt(contentResolver, Settings.System.TEXT_AUTO_CAPS, -1));
        stringObjectMap.put("textAutoPunctuate", Settings.System.getInt(contentResolver, Settings.System.TEXT_AUTO_PUNCTUATE, -1));
        stringObjectMap.put("textAutoReplace", Settings.System.getInt(contentResolver, Settings.System.TEXT_AUTO_REPLACE, -1));

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            stringObjectMap.put("isInteractive", powerManager.isInteractive() ? 1 : 0);
            stringObjectMap.put("isPowerSaveMode", powerManager.isPowerSaveMode() ? 1 : 0);
            stringObjectMap.put("isDeviceIdleMode", powerManager.isDeviceIdleMode() ? 1 : 0);
            stringObjectMap.put("isIgnoringBatteryOptimizations", powerManager.isIgnoringBatteryOptimizations(packageName) ? 1 : 0);
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        if (notificationManagerCompat != null) {
            stringObjectMap.put("areNotificationsEnabled", notificationManagerCompat.areNotificationsEnabled() ? 1 : 0);
        }

        stringObjectMap.putAll(getChangeableDeviceData(context));
        return stringObjectMap;
    }

    /**
     * Returns 1 or 0 for roaming, or -1 when it cannot be read. Apps targeting API 33 or later
     * query TelephonyManager only on devices running API 29 or later, and only if the first
     * granted permission in the list allows it. If neither permission is granted, the result is
     * -1. For example, target 34 on an API 28 device gives -1. Apps with a lower target read the
     * global setting, which defaults to -1. Any exception also yields -1.
     */
    private int getDataRoamingValue(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            int sdkVersion = packageManager.getApplicationInfo(packageName, 0).targetSdkVersion;

            if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String[] permissions = new String[]{
                            android.Manifest.permission.ACCESS_NETWORK_STATE,
                            android.Manifest.permission.READ_PHONE_STATE
                    };

                    for (String permission : permissions) {
                        if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            return telephonyManager.isDataRoamingEnabled() ? 1 : 0;
                        }
                    }
                }
            } else {
                return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, -1);
            }
        } catch (Exception unused) {}

        return -1;
    }

    /**
     * Size of the data partition in bytes, computed as block count times block size; for example,
     * 1,000,000 blocks of 4096 bytes is 4,096,000,000.
     */
    private long getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return  totalBlocks * blockSize;
    }

    /**
     * Free space available to the app on the same partition, computed the same way from the
     * available block count.
     */
    private long getInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return  availableBlocks * blockSize;
    }

    @SuppressLint("MissingPermission")
    @Override
    synchronized public void onSignedSession() {
        Runnable runnable = () -> {
            boolean updated = updateIfChanged("I_Region", getRegion()) |
                    updateIfChanged("I_JoinedCountryCode", getJoinedCountryCode()) |
                    updateIfChanged("I_ChannelType", getChannelTypeData());

            if (updated) {
                responseUpdateEventOnMainThread();
            }

            // 0: init state, 1: origin log state
            if (LogManager.getInstance().getGameLogState() == 0
                    || LogManager.getInstance().getPlatformLogState() == 0) {
                // The diet flags are read before the states change, and both states are forced to
                // 1 before reprocessing starts. Context keys are sent only if at least one diet
                // flag is set.
                boolean dietGameLog = LogConfiguration.isDietGameLog();
                boolean dietPlatformLog = LogConfiguration.isDietPlatformLog();

                LogManager.getInstance().changeGameLogState(1);
                LogManager.getInstance().changePlatformLogState(1);
                LogManager.getInstance().startReprocessLog();

                if (dietGameLog || dietPlatformLog) {
                    sendLogContextKey(dietGameLog, dietPlatformLog);
                }
            }
        };

        LogThread.getInstance().put(runnable);
    }

    @SuppressLint("MissingPermission")
    @Override
    synchronized public void onUpdatedSession(int type) {
        Runnable runnable = () -> {
            boolean updated = false;

            switch (type) {
                case 1:
                case 2:
                    updated = updateIfChanged("I_World", getWorld());
                    break;
                case 3:
                case 4:
                    updated = updateIfChanged("I_Region", getRegion()) |
                            updateIfChanged("I_JoinedCountryCode", getJoinedCountryCode()) |
                            updateIfChanged("I_ChannelType", getChannelTypeData(), "100") |
                            updateIfChanged("I_PID", SessionImpl.getInstance().getPlayerID());
                    break;
                case 5:
                    updated = updateIfChanged("I_ChannelType", getChannelTypeData(), "100");
                    break;
            }

            if (updated) {
                responseUpdateEventOnMainThread();
            }
        };

        LogThread.getInstance().put(runnable);
    }

    @SuppressLint("MissingPermission")
    @Override
    synchronized public void onResume() {
        Runnable runnable = () -> {
            boolean updated = updateIfChanged("I_TimeZone", Utils.getTimeZoneOnLog());

            if (isBackGround) {
                isBackGround = false;
                long currentTime = System.currentTimeMillis() / 1000;

                if ((currentTime - changedBackgroundTime) > getSessionIdTimeout()) {
                    sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
                    putCommonLogData("I_NMSessionID", sessionId);
                    updated = true;
                }
            }

            if (updated) {
                responseUpdateEventOnMainThread();
            }
        };

        LogThread.getInstance().put(runnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {
        // Only records the time. The session decision waits for the next onResume.
        isBackGround = true;
        changedBackgroundTime = System.currentTimeMillis() / 1000;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {

    }

    @SuppressLint("MissingPermission")
    @Override
    synchronized public void onConfigurationChanged(android.content.res.Configuration configuration) {
        Runnable runnable = () -> {
            boolean updated = updateIfChanged("I_LanguageCD", Locale.getDefault().toString());
            if (updated) {
                responseUpdateEventOnMainThread();
            }
        };

        LogThread.getInstance().put(runnable);
    }

    @SuppressLint("MissingPermission")
    @Override
    synchronized public void notifyElementRemoved(Map<String, Object> map, String key) {
        Runnable runnable = () -> {
            if (commonLogJSON.has(key)) {
                commonLogJSON.remove(key);
                responseUpdateEventOnMainThread();
            }
        };

        LogThread.getInstance().put(runnable);
    }

    @SuppressLint("MissingPermission")
    @Override
    synchronized public void notifyElementPut(Map<String, Object> map, String key) {
        Runnable runnable = () -> {
            boolean updated = false;

            try {
                String value = (String) map.get(key);

                if (commonLogJSON.has(key)) {
                    updated = updateIfChanged(key, value);
                } else {
                    putCommonLogData(key, value);
                    updated = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (updated) {
                responseUpdateEventOnMainThread();
            }
        };

        LogThread.getInstance().put(runnable);
    }

    @SuppressLint("MissingPermission")
    @Override
    synchronized public void notifyElementUpdated(Map<String, Object> map, String key) {
        Runnable runnable = () -> {
            boolean updated = false;

            try {
                String value = (String) map.get(key);

                if (commonLogJSON.has(key)) {
                    updated = updateIfChanged(key, value);
                } else {
                    putCommonLogData(key, value);
                    updated = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (updated) {
                responseUpdateEventOnMainThread();
            }
        };

        LogThread.getInstance().put(runnable);
    }

    /**
     * Does nothing while either log state is 0. Otherwise it re-sends contexts according to the
     * current diet flags.
     */
    void updateLogContext() {
        if (LogManager.getInstance().getGameLogState() == 0 ||
                LogManager.getInstance().getPlatformLogState() == 0) {
            com.zalvovan.Log.d(TAG, "cannot update: current state is init state");
            return;
        }

        sendLogContextKey(LogConfiguration.isDietGameLog(), LogConfiguration.isDietPlatformLog());
    }

    /**
     * Both states are set back to 1 before sending, so a state of 2 must be confirmed again by a
     * success callback for the new key. Only the contexts whose diet flag is set get new keys. If
     * a context cannot be built, the method returns and the states stay at 1. With neither flag
     * set, nothing is sent.
     */
    private void sendLogContextKey(boolean isDietGameLog, boolean isDietPlatformLog) {
        if (LogManager.getInstance().getGameLogState() != 1) {
            LogManager.getInstance().changeGameLogState(1);
        }

        if (LogManager.getInstance().getPlatformLogState() != 1) {
            LogManager.getInstance().changePlatformLogState(1);
        }

        if (isDietGameLog && isDietPlatformLog) {
            JSONObject gameLogContext = getGameLogContext();
            JSONObject platformLogContext = getPlatformLogContext();

            if (gameLogContext == null) {
                com.zalvovan.Log.e(TAG, "game log context is null");
                return;
            }

            if (platformLogContext == null) {
                com.zalvovan.Log.e(TAG, "platform log context is null");
                return;
            }

            gameLogContextKey = generateLogContextKey();
            platformLogContextKey = generateLogContextKey();

            LogContextSender logContextSender = createLogContextSender();
            logContextSender.send(gameLogContextKey, platformLogContextKey, gameLogContext, platformLogContext);
        } else if (isDietGameLog && !isDietPlatformLog) {
            JSONObject gameLogContext = getGameLogContext();

            if (gameLogContext == null) {
                com.zalvovan.Log.e(TAG, "game log context is null");
                return;
            }

            gameLogContextKey = generateLogContextKey();

            LogContextSender logContextSender = createLogContextSender();
            logContextSender.send(true, gameLogContextKey, gameLogContext);
        } else if (!isDietGameLog && isDietPlatformLog) {
            JSONObject platformLogContext = getPlatformLogContext();

            if (platformLogContext == null) {
                com.zalvovan.Log.e(TAG, "platform log context is null");
                return;
            }

            platformLogContextKey = generateLogContextKey();

            LogContextSender logContextSender = createLogContextSender();
            logContextSender.send(false, platformLogContextKey, platformLogContext);
        } else {
            com.zalvovan.Log.d(TAG, "game & platform Log is origin Log");
        }
    }

    public String getGameLogContextKey() {
        return gameLogContextKey;
    }

    public String getPlatformLogContextKey() {
        return platformLogContextKey;
    }

    /**
     * A plain copy of the current map, or null if parsing fails.
     */
    private JSONObject getGameLogContext() {
        JSONObject gameLogContextJson = null;

        try {
            gameLogContextJson = new JSONObject(getCommonLog());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return gameLogContextJson;
    }

    /**
     * A copy of the current map whose I_GameCode is replaced by a fixed code. It returns null if
     * parsing or the put fails, and the caller then aborts sending.
     */
    private JSONObject getPlatformLogContext() {
        JSONObject platformLogContextJson = null;

        try {
            platformLogContextJson = new JSONObject(getCommonLog());
            platformLogContextJson.put("I_GameCode", "netmarbles");
        } catch (JSONException e) {
            e.printStackTrace();
            platformLogContextJson = null;
        }

        return platformLogContextJson;
    }

    /**
     * Each call creates a new sender with its own listener. Success callbacks move to LogThread
     * and set state 2 only when the key still matches the current key, so a late reply for an
     * older send is ignored. Failures leave the state at 1.
     */
    private LogContextSender createLogContextSender() {
        LogContextSender logContextSender = new LogContextSender();
        logContextSender.setOnSendListener(new LogContextSender.OnSendListener() {
            @Override
            public void onSuccessGame(final String key) {
                Runnable runnable = () -> {
                    if (key.equals(gameLogContextKey)) {
                        LogManager.getInstance().changeGameLogState(2);
                    }
                };

                LogThread.getInstance().put(runnable);
            }

            @Override
            public void onSuccessPlatform(final String key) {
                Runnable runnable = () -> {
                    if (key.equals(platformLogContextKey)) {
                        LogManager.getInstance().changePlatformLogState(2);
                    }
                };

                LogThread.getInstance().put(runnable);
            }

            @Override
            public void onFailureGame() {
            }

            @Override
            public void onFailurePlatform() {
            }
        });
        return logContextSender;
    }

    /**
     * A random UUID without hyphens, lowercased to 32 hex characters.
     */
    private String generateLogContextKey() {
        return UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);
    }

    private String getClientIP() {
        return optString(SessionImpl.getInstance().getClientIP());
    }

    private String getRegion() {
        return optString(SessionImpl.getInstance().getRegion());
    }

    @SuppressLint("MissingPermission")
    private String getAndroidID(Context context) {
        return optString(Utils.getAndroidID(context));
    }

    /**
     * Returns the ID Utils has right now, or "" for a null context or an empty result. The
     * callback writes the received ID later on LogThread. Its synchronized block locks the
     * callback object, and the write itself takes the manager lock inside putCommonLogData.
     */
    @SuppressLint("MissingPermission")
    private String getAdvertisingID(Context context) {
        if (context == null) {
            return "";
        }

        String id = Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String adId) {
                synchronized (this) {
                    Runnable runnable = () -> {
                        putCommonLogData("I_PlatformADID", optString(adId));
                    };
                    LogThread.getInstance().put(runnable);
                }
            }
        });

        return optString(id);
    }

    /**
     * With a null context, a default AppSetInfo is returned without registering a callback.
     * Otherwise the callback later writes both the ID and the scope on LogThread, replacing the
     * values refreshCommonLogJSON stored from this return value.
     */
    private AppSetIdHelper.AppSetInfo getAppSetInfo(Context context) {
        if (context == null) {
            return new AppSetIdHelper.AppSetInfo();
        }

        return Utils.getAppSetInfo(context, new Utils.OnGetAppSetInfoListener() {
            @Override
            public void onGetAppSetInfo(@NonNull AppSetIdHelper.AppSetInfo appSetInfo) {
                synchronized (this) {
                    Runnable runnable = () -> {
                        String appSetId = appSetInfo.getId();
                        int scope = appSetInfo.getScope();

                        putCommonLogData(KEY_APP_SET_ID, optString(appSetId));
                        putCommonLogData(KEY_APP_SET_ID_SCOPE, scope);
                    };
                    LogThread.getInstance().put(runnable);
                }
            }
        });
    }
    /**
     * Returns "" unless the feature is enabled and an application context exists.
     */
    private String getMid() {
        String key = "";
        if (LogConfiguration.isMidEnabled()) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            if (context != null) {
                key = Utils.getMid(context);
                key = optString(key);
            }
        }
        return key;
    }

    /**
     * Returns "" when there is no application context. null is passed as the second argument of
     * Utils.getOaid.
     */
    private String getOaid() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            String ret = Utils.getOaid(context, null);
            ret = optString(ret);
            return ret;
        }

        return "";
    }

    private String getCountryCode() {
        return optString(SessionImpl.getInstance().getCountryCode());
    }

    private String getJoinedCountryCode() {
        return optString(SessionImpl.getInstance().getJoinedCountryCode());
    }

    private String getWorld() {
        return optString(SessionImpl.getInstance().getWorld());
    }

    private String getCity() {
        return optString(SessionImpl.getInstance().getCity());
    }

    @SuppressLint("MissingPermission")
    private String getChannelTypeData() {
        StringBuffer channelTypeBuffer = new StringBuffer();
        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelManager channelManager = ChannelManager.getInstance();
        boolean appendedChannelTypeAll = true;

        for (String key : channelManager.getChannelKeys()) {
            if (!TextUtils.isEmpty(ChannelDataManager.getConnectedChannelID(context, key))) {
                if (channelTypeBuffer.length() > 0) {
                    channelTypeBuffer.append(",");
                }
                channelTypeBuffer.append(channelManager.getChannel(key).getCode());
                appendedChannelTypeAll = false;
            }
        }

        // No connected channel: fall back to the default channel type
        if (appendedChannelTypeAll) {
            channelTypeBuffer.append("100");
        }

        return channelTypeBuffer.toString();
    }

    /**
     * Uppercases only the first character; for example, "abc" becomes "Abc". An empty or null
     * string becomes "".
     */
    private String capitalize(String s) {
        if (!TextUtils.isEmpty(s)) {
            char[] letters = s.toCharArray();
            char c = letters[0];

            if (!Character.isUpperCase(c)) {
                return Character.toUpperCase(c) + s.substring(1);
            } else {
                return s;
            }
        } else {
            return "";
        }
    }

    /**
     * Interval in seconds, defaulting to 300. A server value is used only when it lies strictly
     * between 60 and 3600; "120" is used as is, while "60", "3600" or non-numeric text leave 300.
     */
    private long getDeviceDataTimeInterval() {
        String value = SessionImpl.getInstance().getUrl("deviceDataTimeInterval");
        long deviceDataTimeInterval = 5 * 60;

        if (!TextUtils.isEmpty(value)) {
            try {
                long temp = Long.parseLong(value);
                if (temp > 60 && temp < 60 * 60) {
                    deviceDataTimeInterval = temp;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return deviceDataTimeInterval;
    }

    /**
     * Timeout in seconds, defaulting to 1800. A server value is used only when it lies strictly
     * between 0 and 43200; "0" or a negative value leaves 1800.
     */
    private long getSessionIdTimeout() {
        String value = SessionImpl.getInstance().getUrl("sessionIdTimeout");
        long sessionIdTimeout = 30 * 60;

        if (!TextUtils.isEmpty(value)) {
            try {
                long temp = Long.parseLong(value);
                if (temp > 0 && temp < 12 * 60 * 60) {
                    sessionIdTimeout = temp;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return sessionIdTimeout;
    }

    @SuppressLint("MissingPermission")
    private void refreshCommonLogJSON() {
        com.zalvovan.Log.d(TAG, "refreshCommonLogJSON");

        Context context = ActivityManager.getInstance().getApplicationContext();
        putCommonLogData("I_CountryCD", getCountryCode());
        putCommonLogData("I_OS", "1");
        putCommonLogData("I_DeviceOSVersion", Build.VERSION.RELEASE);
        putCommonLogData("I_DeviceModel", Utils.getDeviceModelName());
        putCommonLogData("I_PID", optString(SessionImpl.getInstance().getPlayerID()));
        putCommonLogData("I_TimeZone", Utils.getTimeZoneOnLog());
        putCommonLogData("I_LanguageCD", Locale.getDefault().toString());
        putCommonLogData("I_SDKVersion", Configuration.getSDKVersion());
        putCommonLogData("I_ChannelType", "100");
        putCommonLogData("I_ConnectIP", getClientIP());
        putCommonLogData("I_TID", optString(SessionImpl.getInstance().getTrackingID()));
        putCommonLogData("I_GameVersion", Utils.getAppVersion(context));
        putCommonLogData("I_Region", getRegion());
        putCommonLogData("I_UDID", getAndroidID(context));
        putCommonLogData("I_PlatformADID", getAdvertisingID(context));
        putCommonLogData("I_JoinedCountryCode", getJoinedCountryCode());
        putCommonLogData("I_World", getWorld());
        putCommonLogData("I_City", getCity());
        putCommonLogData("I_GameCode", Configuration.getGameCode());
        putCommonLogData("I_NMMobileIP", getClientIP());
        putCommonLogData("I_NMSessionID", sessionId);
        putCommonLogData("I_NMManufacturer", capitalize(Build.MANUFACTURER));
        putCommonLogData("I_NMModel", capitalize(Build.MODEL));
        putCommonLogData("I_NMInstallPackageName", Utils.getInstallingPackageName());
        AppSetIdHelper.AppSetInfo appSetInfo = getAppSetInfo(context);
        putCommonLogData(KEY_APP_SET_ID, appSetInfo.getId());
        putCommonLogData(KEY_APP_SET_ID_SCOPE, appSetInfo.getScope());

        if(Configuration.getSDKType() == Configuration.SDKType.NChina) {
            putCommonLogData("I_NMOAID", getOaid());
            putCommonLogData("I_NMHMID", getMid());
        }

        // Extension-cache entries are copied after the built-in fields, so a cache key that
        // matches a built-in name replaces it. Entries whose value is null are skipped.
        Set<String> keySet = LogExtensionCache.getInstance().keySet();
        for (String key : keySet) {
            String value = LogExtensionCache.getInstance().get(key);
            if(value != null) {
                putCommonLogData(key, value);
            }
        }

        // I_NMMarket is written only when it is absent, so a value set earlier, for example from
        // the extension cache, is kept.
        String market = Configuration.getMarket();
        if(!TextUtils.isEmpty(market) && !commonLogJSON.has("I_NMMarket")) {
            putCommonLogData("I_NMMarket", market);
        }
    }

    /**
     * Synchronized on the manager, the same lock getCommonLog takes, so a serialized snapshot
     * never sees a write in progress. A JSONException is printed and the map is left as it was.
     */
    private synchronized void putCommonLogData(String key, Object value) {
        try {
            commonLogJSON.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps null and "" to "", so stored fields hold an empty string instead of being left out.
     */
    private String optString(String source) {
        return TextUtils.isEmpty(source) ? "" : source;
    }

    /**
     * Compares the stored string, or defaultValue when the key is absent, with value, and writes
     * only on a difference. For example, with the key absent, default "100" and value "100"
     * nothing is written and false is returned. With default "" the same call writes "100" and
     * returns true.
     */
    private boolean updateIfChanged(String key, String value, String defaultValue) {
        boolean updated = false;

        if (!commonLogJSON.optString(key, defaultValue).equals(value)) {
            putCommonLogData(key, value);
            updated = true;
        }

        return updated;
    }

    /**
     * With "" as the default, an empty new value for an absent key counts as unchanged and is not
     * written.
     */
    private boolean updateIfChanged(String key, String newValue) {
        return updateIfChanged(key, newValue, "");
    }

}
