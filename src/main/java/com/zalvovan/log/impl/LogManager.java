/*
 * Builds analytics log records for game and platform events and posts them to a log server. Logs
 * arrive either as transfer messages through onReceived or through enqueueGameLog, and both hand
 * their work as a Runnable to LogThread. Each log bumps a per-type counter and then takes one of
 * two record shapes: a full origin record merged over a common template, or a compact diet record.
 * The shape depends on whether LogConfiguration marks the log id pair as diet and on the per-type
 * state (init, origin or diet). doExecuteLog de-identifies the record, and sendLogListToServer
 * wraps it in an envelope, gzips it and POSTs it. On failure the records get a retry count and
 * reason and go to the reprocessing thread under the same context key.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.NetworkHelper;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager implements ITransfer {

    private static final String TAG = "LogManager";

    /**
     * Envelope field name that carries the context key; it is written only when the key differs
     * from DEFAULT_LOG_CONTEXT_KEY.
     */
    static final String LOG_CONTEXT_KEY = "I_NMLogContextKey";
    static final String DEFAULT_LOG_CONTEXT_KEY = "origin";

    /**
     * Per-type states: INIT and ORIGIN both build origin records under the default key, and only
     * DIET builds diet records under a context key from CommonLogManager.
     */
    static final int STATE_INIT = 0;
    static final int STATE_ORIGIN = 1;
    static final int STATE_DIET = 2;
    static final int TYPE_GAME_LOG = 0;
    static final int TYPE_PLATFORM_LOG = 1;

    private static final String KIT_NAME = "Log";
    private static final String ACTION_SEND_GAME_LOG = "log/send/game";
    private static final String ACTION_SEND_PLATFORM_LOG = "log/send/platform";

    /**
     * Game and platform states are kept separately, so each type can be switched to diet on its
     * own through the change methods.
     */
    private int gameLogState = STATE_INIT;
    private int platformLogState = STATE_INIT;

    /**
     * A single reprocessing thread per manager; startReprocessLog starts it, and failed sends are
     * routed to it through reprocessLog.
     */
    private LogReprocessingThread logReprocessingThread = new LogReprocessingThread();

    /**
     * Receives the outcome of one POST; errorMessage is null on success and is a short reason such
     * as "timeout" or an HTTP status code on failure.
     */
    private interface SendLogDataListener {
        void onSend(boolean success, String errorMessage);
    }

    /**
     * The holder class is initialised only on first access, and the JVM's class-initialisation
     * rules guarantee a single shared instance.
     */
    public static LogManager getInstance() {
        return LogManagerHolder.instance;
    }

    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }

    private LogManager() {}

    @Override
    public String getKitName() {
        return KIT_NAME;
    }

    /**
     * Validates the message and parses its logDataJSON inside the queued Runnable; a missing
     * I_LogId or I_LogDetailId makes getInt throw, and the catch below drops that log with a
     * warning.
     */
    @Override
    public void onReceived(final Transfer.TransferMessage transferMessage) {
        Runnable LogRunnable = new Runnable() {
            @Override
            public void run() {
                if (transferMessage == null) {
                    Log.e(TAG, "transferMessage is null");
                    return;
                }

                Bundle params = transferMessage.requestParams;
                if (params == null) {
                    Log.e(TAG, "transferMessage.requestParams is null");
                    return;
                }

                String logDataJSON = params.getString("logDataJSON");
                if (logDataJSON == null) {
                    Log.w(TAG, "wrong log data : data is null");
                    return;
                }

                try {
                    JSONObject logData = new JSONObject(logDataJSON);
                    int logId = logData.getInt("I_LogId");
                    int logDetailId = logData.getInt("I_LogDetailId");
                    Context context = ActivityManager.getInstance().getApplicationContext();

                    // Game actions share the enqueueGameLog path; platform actions are handled
                    // inline below, and any other action is ignored.
                    switch (transferMessage.action) {
                        case ACTION_SEND_GAME_LOG:
                            sendGameLog(context, logId, logDetailId, logData);
                            break;

                        case ACTION_SEND_PLATFORM_LOG:
                            // For the id pair 3/1, the stored game and platform counters are
                            // cleared, and the values they held are written into this log's
                            // I_LogDes, so that log reports the counts since the previous clear.
                            if(logId == 3 && logDetailId == 1) {
                                Map<String, Integer> map = LogDataManager.clearLogCount(context);

                                try {
                                    JSONObject i_LogDes = logData.getJSONObject("I_LogDes");

                                    i_LogDes.put("gameLogCount", map.get("gameLogCount"));
                                    i_LogDes.put("platformLogCount", map.get("platformLogCount"));
                                    logData.put("I_LogDes", i_LogDes);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The count is incremented after any clear above, so the 3/1 log
                            // itself counts as the first platform log of the new period.
                            LogDataManager.addPlatformLogCount(context);

                            Boolean isDietPlatformLog = LogConfiguration.isDietPlatformLog(logId, logDetailId);
                            JSONObject logToSend = null;
                            String logContextKey = null;

                            // Even a non-diet log passes platformLogState to doExecuteLog, so an
                            // unknown state drops it there although its record was built.
                            if (isDietPlatformLog) {
                                logToSend = makeLog(platformLogState, TYPE_PLATFORM_LOG, logData);
                                logContextKey = getLogContextKey(platformLogState, TYPE_PLATFORM_LOG);
                                doExecuteLog(platformLogState, logContextKey, logToSend, false);
                            } else {
                                logToSend = makeOriginLog(TYPE_PLATFORM_LOG, logData);
                                logContextKey = DEFAULT_LOG_CONTEXT_KEY;
                                doExecuteLog(platformLogState, logContextKey, logToSend, false);
                            }
                            break;

                        default:
                            Log.w(TAG, "Log Kit received unknown TransferMessage");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong log data : data is null");
                }
            }
        };

        LogThread.getInstance().put(LogRunnable);
    }

    public int getGameLogState() {
        return gameLogState;
    }

    public int getPlatformLogState() {
        return platformLogState;
    }

    public void changeGameLogState(int state) {
        Log.d(TAG, "game log state change: " + gameLogState + "->" + state);
        gameLogState = state;
    }

    public void changePlatformLogState(int state) {
        Log.d(TAG, "platform log state change: " + platformLogState + "->" + state);
        platformLogState = state;
    }

    public void startReprocessLog() {
        logReprocessingThread.start();
    }

    public void reprocessLog(String logContextKey, JSONArray logData) {
        logReprocessingThread.reprocessLog(logContextKey, logData);
    }

    /**
     * Builds the log JSON from loose arguments on LogThread; a null pcSeq leaves I_PCSeq out,
     * because org.json's put removes a key given null.
     */
    public void enqueueGameLog(final int logId, final int logDetailId, final String pcSeq, final Map<String, Object> logDesMap) {
        Runnable LogRunnable = new Runnable() {
            @Override
            public void run() {
                Context context = ActivityManager.getInstance().getApplicationContext();
                // Without an application context the log is dropped rather than retried.
                if (context == null) {
                    Log.w(TAG, "Context is null. try again after createSession.");
                    return;
                }

                try {
                    JSONObject logData = new JSONObject();
                    logData.put("I_LogId", logId);
                    logData.put("I_LogDetailId", logDetailId);
                    logData.put("I_PCSeq", pcSeq);
                    JSONObject i_logDes = new JSONObject(logDesMap);
                    logData.put("I_LogDes", i_logDes);

                    sendGameLog(context, logId, logDetailId, logData);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong log data.");
                }
            }
        };

        LogThread.getInstance().put(LogRunnable);
    }

    /**
     * Counts the game log before deciding its shape, so every game log that reaches here is
     * counted, even if it is later dropped.
     */
    private void sendGameLog(Context context, final int logId, final int logDetailId, JSONObject logData) {
        LogDataManager.addGameLogCount(context);

        Boolean isDietGameLog = LogConfiguration.isDietGameLog(logId, logDetailId);
        JSONObject logToSend = null;
        String logContextKey = null;

        if (isDietGameLog) {
            logToSend = makeLog(gameLogState, TYPE_GAME_LOG, logData);
            logContextKey = getLogContextKey(gameLogState, TYPE_GAME_LOG);
            doExecuteLog(gameLogState, logContextKey, logToSend, true);
        } else {
            logToSend = makeOriginLog(TYPE_GAME_LOG, logData);
            doExecuteLog(gameLogState, DEFAULT_LOG_CONTEXT_KEY, logToSend, true);
        }
    }

    /**
     * Returns null for an unknown state, and doExecuteLog then drops the log with a warning.
     */
    private JSONObject makeLog(int state, int type, JSONObject logData) {
        JSONObject log = null;

        switch (state) {
            case STATE_INIT:
                log = makeOriginLog(type, logData);
                break;
            case STATE_ORIGIN:
                log = makeOriginLog(type, logData);
                break;
            case STATE_DIET:
                log = makeDietLog(type, logData);
                break;
            default:
                Log.w(TAG, "unknown log state");
                break;
        }

        return log;
    }

    /**
     * Starts from a copy of the common log template and sets I_GameCode, then copies every
     * top-level key of logData on top. logData fields therefore override template fields,
     * including I_GameCode if logData carries one. Returns null on an unknown type or on any JSON
     * error.
     */
    JSONObject makeOriginLog(int type, JSONObject logData) {
        JSONObject originLog = CommonLogManager.getInstance().getCommonLogJSONCopy();

        try {
            if (type == TYPE_GAME_LOG) {
                originLog.put("I_GameCode", ConfigurationImpl.getInstance().getGameCode());
            } else if (type == TYPE_PLATFORM_LOG) {
                // Platform records use a fixed platform code as I_GameCode, while the game's own
                // code is moved into I_LogDes below.
                originLog.put("I_GameCode", "netmarbles");

                // A platform log without an I_LogDes object throws here and yields null.
                JSONObject i_LogDes = logData.getJSONObject("I_LogDes");

                Iterator<String> i_LogDesKeys = i_LogDes.keys();
                boolean isExisted = false;

                // The key check ignores case, so an existing "gameCode" or "GAMECODE" stops the
                // configured code from being added.
                while(i_LogDesKeys.hasNext()){
                    String key = i_LogDesKeys.next();

                    if (key.equalsIgnoreCase("gamecode")) {
                        isExisted = true;
                        break;
                    }
                }

                if (isExisted == false) {
                    // i_LogDes is the same object stored in logData, so this addition is carried
                    // into originLog by the copy loop below.
                    i_LogDes.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
                }
            } else {
                Log.w(TAG, "unknown log type");
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        Iterator<String> iterator = logData.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();

            try {
                originLog.put(key, logData.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return originLog;
    }

    /**
     * Copies logData's top-level keys into a fresh object without the common template, then stamps
     * timing and identity fields. For example, a log sent at 14:05:09.123 local time gets I_Now
     * "2024-01-02 14:05:09:123"-shaped text in the device's zone. It also gets a 32-character
     * lowercase hex I_LogKey from a random UUID with its hyphens removed.
     */
    private JSONObject makeDietLog(int type, JSONObject logData) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US).format(Calendar.getInstance().getTime());
        String logKey = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);
        JSONObject dietLog = new JSONObject();

        Iterator<String> iterator = logData.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();

            try {
                dietLog.put(key, logData.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        try {
            dietLog.put("I_Now", now);

            // I_NMTimestamp and I_NMEventTime share one reading, so both always hold the same
            // value.
            long currentTimestamp = Utils.getCurrentTimeMillis();
            dietLog.put("I_NMTimestamp", currentTimestamp);
            dietLog.put("I_LogKey", logKey);
            dietLog.put("I_NMEventTime", currentTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return dietLog;
    }

    /**
     * Only the DIET state asks CommonLogManager for a per-type context key; every other state or
     * type falls back to the default key.
     */
    private String getLogContextKey(int state, int type) {
        String logContextKey = null;

        switch (state) {
            case STATE_INIT:
                logContextKey = DEFAULT_LOG_CONTEXT_KEY;
                break;
            case STATE_ORIGIN:
                logContextKey = DEFAULT_LOG_CONTEXT_KEY;
                break;
            case STATE_DIET:
                if (type == TYPE_GAME_LOG) {
                    logContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                } else if (type == TYPE_PLATFORM_LOG) {
                    logContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                } else {
                    Log.w(TAG, "unknown log type");
                    logContextKey = DEFAULT_LOG_CONTEXT_KEY;
                    break;
                }
                break;
            default:
                Log.w(TAG, "unknown log state");
                logContextKey = DEFAULT_LOG_CONTEXT_KEY;
                break;
        }

        return logContextKey;
    }

    /**
     * Sends a one-element list after de-identifying the record; isGameLog tells the
     * de-identification step which kind of record it is handling.
     */
    private void doExecuteLog(int state, String logContextKey, JSONObject logData, Boolean isGameLog) {
        if (logData == null) {
            Log.w(TAG, "logData is null");
            return;
        }

        JSONArray logDataList = new JSONArray();
        logDataList.put(DeIdentificationManager.INSTANCE.getDeIdentificationLog(logData, isGameLog));

        // All three known states send the same way, so only an unknown state stops the send.
        switch (state) {
            case STATE_INIT:
                sendLogListToServer(logContextKey, logDataList);
                break;
            case STATE_ORIGIN:
                sendLogListToServer(logContextKey, logDataList);
                break;
            case STATE_DIET:
                sendLogListToServer(logContextKey, logDataList);
                break;
            default:
                Log.w(TAG, "unknown log state");
                break;
        }
    }

    private void sendLogListToServer(String logContextKey, JSONArray logDataList) {
        sendLogListToServer(logContextKey, logDataList, LogConfiguration.getLogUrl());
    }

    /**
     * Wraps the records in an envelope whose top-level fields describe the request, and whose
     * I_LogDes holds the record array. If a JSONException interrupts the build, the partly filled
     * body is still sent.
     */
    void sendLogListToServer(final String logContextKey, final JSONArray logDataList, String url) {
        if (logDataList == null || logDataList.length() == 0) {
            Log.e(TAG, "logDataList is null or empty");
            return;
        }

        JSONObject body = new JSONObject();

        try {
            body.put("I_PID", SessionImpl.getInstance().getPlayerID());
            // De-identification runs while the body holds only I_PID, so the fixed fields added
            // after it are not passed through that step.
            body = DeIdentificationManager.INSTANCE.getDeIdentificationLog(body, false);

            body.put("I_LogId", 0);
            body.put("I_LogDetailId", 0);
            body.put("I_PCSeq", 0);
            body.put("I_GameCode", "netmarbles");
            body.put("I_ConnectIP", "0");

            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            String requestTime = df.format(Calendar.getInstance().getTime());
            body.put("I_RequestTime", requestTime);

            // I_NMRequestTime reads the local wall-clock text as if it were UTC. For example,
            // 09:00 local in a UTC+9 zone yields the epoch millis of 09:00 UTC, so the value is
            // offset by the device's zone.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                body.put("I_NMRequestTime", df.parse(requestTime).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (!logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                body.put(LOG_CONTEXT_KEY, logContextKey);
            }

            body.put("I_LogDes", logDataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On failure the same records, tagged by getRetryLogDataList, are passed to the
        // reprocessing thread under the original context key.
        sendLog(url, body, new SendLogDataListener() {
            @Override
            public void onSend(boolean success, String errorMessage) {
                if (success) {
                    Log.d(TAG, "Send log success");
                } else {
                    Log.d(TAG, "Send log failed. add fail log");
                    JSONArray retryLogDataList = getRetryLogDataList(logDataList, errorMessage);
                    reprocessLog(logContextKey, retryLogDataList);
                }
            }
        });
    }

    /**
     * An empty URL fails at once with "unavailableNetwork" and makes no request; otherwise a
     * trailing slash is appended and the request is configured with two retries and a 2.0
     * multiplier.
     */
    private void sendLog(final String url, JSONObject body, final SendLogDataListener listener) {
        if (TextUtils.isEmpty(url)) {
            listener.onSend(false, "unavailableNetwork");
            return;
        }

        String sendUrl = url + "/";

        NetworkHelper<String> networkHelper = new NetworkHelper<>(sendUrl, "POST", NetworkHelper.getCONVERTER_STRING());
        networkHelper.addHeader("Content-Encoding", "gzip");
        networkHelper.addHeader("Content-type","application/octet-stream");
        networkHelper.setRequestQueueTag(KIT_NAME);
        networkHelper.setRetryCount(2);
        networkHelper.setRetryMultiplier(2.0F);

        // The payload is the text "body=" followed by the JSON, gzipped as UTF-8 to match the
        // Content-Encoding header.
        String params = "body=" + body;
        Log.v(TAG, new StringBuffer("Request sendGameLog").append("\n")
                .append("body : ").append(params).toString());
        networkHelper.execute(encodeToGZip(params), new Function2<Result, String, Void>() {
            @Override
            public Void invoke(Result result, String jsonData) {
                // A successful transport reply is read as text: empty means failure, OK (with or
                // without JSON quotes) means success, RETRY means failure, and anything else is
                // counted as sent.
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(jsonData)) {
                        listener.onSend(false, "responseNull");
                    } else if (jsonData.equals("\"OK\"") || jsonData.equals("OK")) {
                        listener.onSend(true, null);
                    } else if (jsonData.equals("\"RETRY\"") || jsonData.equals("RETRY")) {
                        listener.onSend(false, "responseRetry");
                    } else {
                        // An unexpected response is still treated as sent
                        Log.w(TAG, "Unexpected result : " + jsonData);
                        listener.onSend(true, null);
                    }
                } else {
                    // A non-zero HTTP status is reported as its digits, for example "503". Without
                    // a status, the result code 65540 maps to "timeout", and every other failure
                    // maps to "unavailableNetwork".
                    if (result.getHttpStatusCode() != 0) {
                        listener.onSend(false, Integer.toString(result.getHttpStatusCode()));
                    } else if (result.getCode() == 65540) {
                        listener.onSend(false, "timeout");
                    } else {
                        listener.onSend(false, "unavailableNetwork");
                    }
                }

                return null;
            }
        });
    }

    /**
     * A null list gives an empty array, and an empty reason returns the input list untouched.
     * Otherwise each entry is deep-copied by re-parsing its text, so the originals keep their
     * fields.
     */
    private JSONArray getRetryLogDataList(JSONArray logDataList, String errorMessage) {
        if (logDataList == null) {
            return new JSONArray();
        }

        if (TextUtils.isEmpty(errorMessage)) {
            return logDataList;
        }

        JSONArray retryLogDataList = new JSONArray();

        for (int i = 0; i < logDataList.length(); i++) {
            try {
                JSONObject logData = logDataList.getJSONObject(i);
                JSONObject addData = new JSONObject(logData.toString());

                // Retries accumulate: a first failure sets I_RetryCount to 1, and a record that
                // already had 1 becomes 2. I_RetryReason always holds the latest reason.
                int retryCount = 1;

                if (addData.has("I_RetryCount")) {
                    retryCount += (int)addData.get("I_RetryCount");
                }

                addData.put("I_RetryCount", retryCount);
                addData.put("I_RetryReason", errorMessage);

                retryLogDataList.put(addData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retryLogDataList;
    }

    /**
     * Closing the gzip stream in finally writes its trailer before the bytes are read. If writing
     * fails, the bytes produced so far are returned, possibly an incomplete stream.
     */
    private byte[] encodeToGZip(String str) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gZIPOutputStream = null;

        try {
            gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gZIPOutputStream.write(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (gZIPOutputStream != null) {
                try {
                    gZIPOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return byteArrayOutputStream.toByteArray();
    }
}
