/*
 * Drives the game session through its stages. create() records the Activity, reads stored device
 * and player data and starts initialize(), which loads server constants and, after a Play Games
 * recall check, marks the session initialized. A signIn() that arrives earlier waits in a queue,
 * which is drained when initialization ends, whether it succeeds or fails. Sign-in posts the
 * device key and player to the auth gateway, stores the returned player through AuthDataManager
 * and then re-signs connected channels. World, channel and reset changes reach every IRequest
 * plug-in as numbered update types, and Activity events fan out to plug-ins and channels.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.base.GameDetails;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.pgs.PGSGooglePlayGames;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The session: created with the game's Activity, initialized with the server's constants, then
 * signed in as the device's player. Every stage and Activity event reaches the IRequest plug-ins.
 */
public class SessionImpl extends Session {
    private static final String TAG = "Session";
    private static final SessionImpl instance = new SessionImpl();

    public interface ConstantsUpdateListener {
        void onConstantsUpdated();
    }

    /**
     * Read without the lock by signIn() and isCreated(), hence volatile.
     */
    private volatile boolean created;
    /** The plug-ins hear that the session is created once its constants are there, as they read them then. */
    private boolean createdNotified;
    /**
     * Advances from NONE through INITIALIZING and INITIALIZED to SIGNED. A failed constants load
     * puts it back to NONE so a later initialize() retries, and resetSession() steps SIGNED back
     * to INITIALIZED.
     */
    private volatile SessionStatus status = SessionStatus.NONE;
    /**
     * Handed to queued sign-ins that find initialization unfinished; each constants-load result
     * replaces it.
     */
    private Result initResult = new Result(65538, "The session is not initialized");
    /**
     * Concurrent because the game may add work from any thread through getQueue() while runQueue()
     * drains it.
     */
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final List<ConstantsUpdateListener> constantsListeners = new ArrayList<>();
    /**
     * Hears each automatic channel sign-in after signIn(). It may be null, and then those results
     * are dropped.
     */
    private ChannelSignInListener channelSignInListener;

    private String deviceKey;
    private String playerID;
    private String gameToken;
    private String region;
    private String world;
    private String countryCode;
    private String joinedCountryCode;
    private String clientIP;
    private String city;
    private String trackingID;
    private List<String> cipherKeyList;
    private JSONObject player;

    public static SessionImpl getInstance() {
        return instance;
    }

    public boolean isCreated() {
        return created;
    }

    /** False when the Activity is missing or nmconfiguration.xml gives no game code or server. */
    public synchronized boolean create(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "createSession: activity is null");
            return false;
        }
        // Recorded even on repeat calls, so a recreated Activity replaces the old one before the
        // early return.
        ActivityManager.getInstance().setActivity(activity);
        if (created) return true;
        ConfigurationImpl.getInstance().initWithXml();
        // Both getters return null for an empty or missing value, so either gap stops creation
        // with created still false.
        if (ConfigurationImpl.getInstance().getGameCode() == null || getServerUrl() == null) {
            Log.e(TAG, "createSession: gameCode or serverUrl is missing in nmconfiguration.xml");
            return false;
        }
        Context context = activity.getApplicationContext();
        deviceKey = AuthDataManager.INSTANCE.getDeviceKey(context);
        // A new key is stored once Play Games Recall has seen this first launch (initialize).
        if (deviceKey == null) deviceKey = UUID.randomUUID().toString().replace("-", "");
        playerID = AuthDataManager.INSTANCE.getPlayerID(context);
        region = AuthDataManager.INSTANCE.getRegion(context);
        world = AuthDataManager.INSTANCE.getWorldID(context);
        ClassLoader.getInstance().loadOnlyPluginClass(context);
        created = true;
        initialize();
        return true;
    }

    private static Map<String, Object> singleton(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static List<IRequest> requests() {
        return ClassLoader.getInstance().getRequests();
    }

    public String getServerUrl() {
        return ConfigurationImpl.getInstance().getServerUrl();
    }

    /** Loads the server's constants; the queue runs when that ends, whatever its result. */
    public void initialize() {
        // Only a NONE session starts a load. The check and the change share the lock, so
        // concurrent calls start one load, and calls made while INITIALIZING return at once.
        synchronized (this) {
            if (status != SessionStatus.NONE) return;
            status = SessionStatus.INITIALIZING;
        }
        Context context = ActivityManager.getInstance().getApplicationContext();
        PlatformDetails.INSTANCE.loadConstant(context, new PlatformDetails.Configuration(
                ConfigurationImpl.getInstance().getGameCode(), ConfigurationImpl.getInstance().getZone(),
                com.zalvovan.Configuration.getMajorVersion(), com.zalvovan.Configuration.getSDKType()), result -> {
            // Stored before branching so a queued sign-in reports this exact result.
            initResult = result;
            if (result.isSuccess()) {
                // A country code from an earlier sign-in is kept; the constants only fill an empty
                // one.
                if (countryCode == null) countryCode = PlatformDetails.INSTANCE.getCountryCode(context);
                if (!createdNotified) {
                    createdNotified = true;
                    for (IRequest request : requests()) request.onCreatedSession();
                }
                constantsUpdated();
                // A recalled player (a reinstall) initializes the session itself, as that player.
                PGSGooglePlayGames.INSTANCE.recallPlayerId((recall, recalledPlayerID) -> {
                    // The device key, possibly freshly generated in create(), is persisted only
                    // once the recall check answers.
                    AuthDataManager.INSTANCE.set(context, singleton(AuthDataManager.DEVICE_KEY, deviceKey));
                    // An empty recalled ID marks the session initialized here. Otherwise the
                    // status stays INITIALIZING and queued work waits for onInitialized(), which
                    // PGSLogUpdateHelper calls after adopting the stored player ID.
                    if (recalledPlayerID.isEmpty()) onInitialized();
                    return kotlin.Unit.INSTANCE;
                });
            } else {
                Log.e(TAG, "initialize failed: " + result);
                // Back to NONE so a later signIn() retries the load. The queue still runs, and
                // each waiting sign-in finds the status below INITIALIZED and gets initResult.
                status = SessionStatus.NONE;
                runQueue();
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * Copies the listeners under their lock and calls them outside it, so a listener that
     * registers another cannot block or disturb the loop.
     */
    private void constantsUpdated() {
        List<ConstantsUpdateListener> listeners;
        synchronized (constantsListeners) {
            listeners = new ArrayList<>(constantsListeners);
        }
        for (ConstantsUpdateListener listener : listeners) listener.onConstantsUpdated();
    }

    /** The session is (again) initialized: the queue runs and the plug-ins hear it. */
    public void onInitialized() {
        // Set before the queue runs, so a queued signIn() now passes the INITIALIZED check and
        // goes on to the real request.
        status = SessionStatus.INITIALIZED;
        runQueue();
        for (IRequest request : requests()) request.onInitializedSession();
    }

    private void runQueue() {
        // Polls until empty, so tasks added while draining also run, all on the calling thread.
        for (Runnable task; (task = queue.poll()) != null; ) task.run();
    }

    public SessionStatus getStatus() {
        return status;
    }

    public Queue<Runnable> getQueue() {
        return queue;
    }

    public void addUpdatedConstantsCallback(ConstantsUpdateListener listener) {
        synchronized (constantsListeners) {
            constantsListeners.add(listener);
        }
    }

    /** A constant that the server gave, or null. */
    public String getUrl(String key) {
        return PlatformDetails.INSTANCE.get(key);
    }

    @Override
    public void signIn(final SignInListener listener) {
        Log.APICalled("void Session.signIn()", null);
        // Without create() no request is made and the listener gets code 196610 at once.
        if (!created) {
            listener.onSignIn(new Result(196610, "createSession() is NOT called"));
            return;
        }
        // compare() subtracts ordinals: INITIALIZING (1) against INITIALIZED (2) gives -1, so the
        // call is queued. The initialize() call that follows does nothing unless the status is
        // NONE.
        if (status.compare(SessionStatus.INITIALIZED) < 0) {
            queue.add(() -> {
                // Re-checked when the queue drains. After a failed load the status is NONE and the
                // stored failure goes to the listener; after success the call starts over.
                if (status.compare(SessionStatus.INITIALIZED) < 0) listener.onSignIn(initResult);
                else signIn(listener);
            });
            initialize();
            return;
        }
        // Signs in as the stored player ID, which may be null on a new device.
        requestSignIn(playerID, null, null, result -> {
            if (result.isSuccess()) {
                // Plug-ins hear SIGNED before the game's listener does, and channels re-sign only
                // after the game has the result.
                status = SessionStatus.SIGNED;
                for (IRequest request : requests()) request.onSignedSession();
            }
            Log.APICallback("void Session.signIn()", result.toString());
            listener.onSignIn(result);
            if (result.isSuccess()) autoSignInChannels();
        });
    }

    private interface SignInCallback {
        void onSignIn(Result result);
    }

    /** Signs the device in as its player, or as the player a channel account is bound to. */
    private void requestSignIn(String asPlayerID, String channelCode, String channelID, final SignInCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
            body.put("deviceKey", deviceKey);
            // JSONObject.put with a null value removes the key, so a missing player or channel
            // field is left out of the body.
            body.put("playerID", asPlayerID);
            body.put("channelCode", channelCode);
            body.put("channelID", channelID);
        } catch (JSONException e) {
            callback.onSignIn(new Result(196613, e.getMessage()));
            return;
        }
        new HttpAsyncTask(PlatformDetails.INSTANCE.getGatewayUrlAuth() + "/mobileauth/v2/signin", "POST")
                .execute(body, (result, response) -> {
                    JSONObject json;
                    try {
                        // A null body reads as an empty object, leaving the HTTP result to decide.
                        json = new JSONObject(response == null ? "{}" : response);
                    } catch (JSONException e) {
                        // Unparseable text is an error only if the HTTP call succeeded; otherwise
                        // the transport failure is passed on.
                        callback.onSignIn(result.isSuccess() ? new Result(196613, "JSON parse error: " + e.getMessage()) : result);
                        return;
                    }
                    // A missing errorCode defaults to 0 on success and -1 on failure. For example,
                    // an HTTP failure with body {} becomes 65538 with detail -1 and the
                    // transport's message.
                    int errorCode = json.optInt("errorCode", result.isSuccess() ? 0 : -1);
                    if (errorCode != 0) {
                        callback.onSignIn(new Result(65538, errorCode, json.optString("errorMessage", result.getMessage())));
                    } else if (!result.isSuccess()) {
                        // Reached only when the body says errorCode 0 but the HTTP call failed.
                        callback.onSignIn(result);
                    } else {
                        applyPlayer(json);
                        callback.onSignIn(new Result(0, "Success"));
                    }
                });
    }

    private void applyPlayer(JSONObject json) {
        // A missing playerID or gameToken becomes an empty string, optString's default, while the
        // other fields become null; player keeps the whole response.
        playerID = json.optString("playerID");
        gameToken = json.optString("gameToken");
        region = json.optString("region", null);
        countryCode = json.optString("countryCode", null);
        joinedCountryCode = json.optString("joinedCountryCode", null);
        clientIP = json.optString("clientIP", null);
        city = json.optString("city", null);
        trackingID = json.optString("trackingID", null);
        player = json;
        Context context = ActivityManager.getInstance().getApplicationContext();
        Map<String, Object> values = new HashMap<>();
        values.put(AuthDataManager.PLAYER_ID, playerID);
        values.put(AuthDataManager.GAME_TOKEN, gameToken);
        values.put(AuthDataManager.REGION, region);
        values.put(AuthDataManager.JOINED_COUNTRY_CODE, joinedCountryCode);
        // Only player, token, region and joined country are persisted; the rest stay in memory.
        AuthDataManager.INSTANCE.set(context, values);
        GameDetails.INSTANCE.notifyChanged(context, ConfigurationImpl.getInstance().getLanguage(), countryCode, region);
        // Constants listeners hear again, as sign-in may have changed the region and country.
        constantsUpdated();
    }

    /** Channels connected before sign in again by themselves; the game's listener hears each. */
    private void autoSignInChannels() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        for (String name : ChannelManager.getInstance().getChannelKeys()) {
            // Only channels with a stored connected ID are re-signed here.
            if (ChannelDataManager.getConnectedChannelID(context, name) == null) continue;
            ChannelManager.getInstance().getChannel(name).autoSignIn((result, channelName) -> {
                // The listener is read when each result arrives, so one set later still hears it.
                if (channelSignInListener != null) channelSignInListener.onChannelSignIn(result, channelName);
            });
        }
    }

    @Override
    public void connectToChannel(String channelName, final ConnectToChannelListener listener) {
        Log.APICalled("void Session.connectToChannel()", channelName);
        IChannel channel = ChannelManager.getInstance().getChannel(channelName);
        if (channel == null) {
            // Failures still pass an empty option list, never null.
            listener.onConnect(new Result(196611, "The channel " + channelName + " is not included"), new ArrayList<>());
        } else if (status != SessionStatus.SIGNED) {
            // Exactly SIGNED is needed; an initialized session that is not signed in is refused.
            listener.onConnect(new Result(196609, "Not signed in: call Session.signIn() first"), new ArrayList<>());
        } else {
            channel.signIn((result, options) -> {
                // Type 5 follows each successful channel change: connect, disconnect and option
                // UPDATE.
                if (result.isSuccess()) updated(5);
                Log.APICallback("void Session.connectToChannel()", result.toString());
                listener.onConnect(result, options);
            });
        }
    }

    @Override
    public void disconnectFromChannel(String channelName, final DisconnectFromChannelListener listener) {
        Log.APICalled("void Session.disconnectFromChannel()", channelName);
        IChannel channel = ChannelManager.getInstance().getChannel(channelName);
        if (channel == null) {
            listener.onDisconnect(new Result(196611, "The channel " + channelName + " is not included"));
            return;
        }
        channel.signOut(result -> {
            if (result.isSuccess()) updated(5);
            listener.onDisconnect(result);
        });
    }

    @Override
    public void selectChannelConnectOption(final ChannelConnectOption option, final SelectChannelConnectOptionListener listener) {
        Log.APICalled("void Session.selectChannelConnectOption()", String.valueOf(option));
        final IChannel channel = ChannelManager.getInstance().getChannel(option.getChannelName());
        if (channel == null) {
            listener.onSelect(new Result(196611, "The channel " + option.getChannelName() + " is not included"));
            return;
        }
        switch (option.getType()) {
            case LOAD:
                // LOAD signs in as the player bound to the channel account. On success the world
                // is cleared and plug-ins hear types 2, then 3.
                requestSignIn(option.getPlayerID(), channel.getCode(), option.getChannelID(), result -> {
                    if (result.isSuccess()) {
                        setWorldValue(null);
                        updated(2);
                        updated(3);
                    }
                    listener.onSelect(result);
                });
                break;
            case UPDATE:
                // UPDATE passes the current player, the option's player and the game token to the
                // channel; the session's own player is unchanged.
                channel.setChannel(playerID, option.getPlayerID(), gameToken, (result, options) -> {
                    if (result.isSuccess()) updated(5);
                    listener.onSelect(result);
                });
                break;
            default:
                // Any other option signs the channel out and reports success whatever the sign-out
                // returns.
                channel.signOut(result -> listener.onSelect(new Result(0, "Success")));
        }
    }

    /**
     * Types as sent here: 1 world set, 2 world cleared (also after LOAD and reset), 3 after a LOAD
     * sign-in, 4 session reset, 5 channel changed.
     */
    private void updated(int type) {
        for (IRequest request : requests()) request.onUpdatedSession(type);
    }

    @Override
    public void setChannelSignInListener(ChannelSignInListener listener) {
        channelSignInListener = listener;
    }

    @Override
    public String getChannelID(String channelName) {
        return ChannelManager.getInstance().getChannelID(channelName);
    }

    @Override
    public void setWorld(String world) {
        Log.APICalled("void Session.setWorld()", world);
        // Stored before plug-ins hear type 1, so they read the new world.
        setWorldValue(world);
        updated(1);
    }

    @Override
    public void removeWorld() {
        Log.APICalled("void Session.removeWorld()", null);
        setWorldValue(null);
        updated(2);
    }

    private void setWorldValue(String world) {
        this.world = world;
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) AuthDataManager.INSTANCE.set(context, singleton(AuthDataManager.WORLD_ID, world));
    }

    /** Forgets the signed-in player and its channels; the next sign-in starts again. */
    @Override
    public void resetSession() {
        Log.APICalled("void Session.resetSession()", null);
        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelManager.getInstance().resetChannel();
        Map<String, Object> values = new HashMap<>();
        values.put(AuthDataManager.PLAYER_ID, null);
        values.put(AuthDataManager.GAME_TOKEN, null);
        values.put(AuthDataManager.REGION, null);
        values.put(AuthDataManager.WORLD_ID, null);
        if (context != null) AuthDataManager.INSTANCE.set(context, values);
        // The device key, country codes, IP, city and tracking ID are kept; only player, token,
        // region and world are cleared.
        playerID = gameToken = region = world = null;
        player = null;
        // An initialized session stays initialized, so signIn() can run again without reloading
        // constants.
        if (status == SessionStatus.SIGNED) status = SessionStatus.INITIALIZED;
        updated(2);
        updated(4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Plug-ins hear each Activity event before channels do.
        for (IRequest request : requests()) request.onActivityResult(requestCode, resultCode, data);
        for (IChannel channel : channels()) channel.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        for (IRequest request : requests()) request.onResume();
        for (IChannel channel : channels()) channel.onResume();
    }

    @Override
    public void onPause() {
        for (IRequest request : requests()) request.onPause();
        for (IChannel channel : channels()) channel.onPause();
    }

    @Override
    public void onStop() {
        for (IRequest request : requests()) request.onStop();
        for (IChannel channel : channels()) channel.onStop();
    }

    @Override
    public void onDestroy() {
        for (IRequest request : requests()) request.onDestroy();
        for (IChannel channel : channels()) channel.onDestroy();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        for (IRequest request : requests()) request.onConfigurationChanged(newConfig);
        for (IChannel channel : channels()) channel.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IRequest request : requests()) request.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (IChannel channel : channels()) channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static List<IChannel> channels() {
        List<IChannel> channels = new ArrayList<>();
        for (String name : ChannelManager.getInstance().getChannelKeys()) channels.add(ChannelManager.getInstance().getChannel(name));
        return channels;
    }

    /** The cookies the SDK's pages read the session from. */
    public Map<String, String> getCommonCookies() {
        // Fields not yet known, such as the player before sign-in, go in as null values.
        Map<String, String> cookies = new HashMap<>();
        cookies.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        cookies.put("playerId", playerID);
        cookies.put("gameToken", gameToken);
        cookies.put("deviceKey", deviceKey);
        cookies.put("zone", ConfigurationImpl.getInstance().getZone());
        cookies.put("language", ConfigurationImpl.getInstance().getLanguage());
        cookies.put("region", region);
        cookies.put("world", world);
        cookies.put("sdkVersion", ConfigurationImpl.SDK_VERSION);
        return cookies;
    }

    public Map<String, String> getCookieForPromotionView() {
        // getCommonCookies() builds a new map each call, so adding the country codes leaves other
        // callers' cookies unchanged.
        Map<String, String> cookies = getCommonCookies();
        cookies.put("countryCode", countryCode);
        cookies.put("joinedCountryCode", joinedCountryCode);
        return cookies;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    @Override
    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    @Override
    public String getGameToken() {
        return gameToken;
    }

    public void setGameToken(String gameToken) {
        this.gameToken = gameToken;
    }

    @Override
    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public String getWorld() {
        return world;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getJoinedCountryCode() {
        return joinedCountryCode;
    }

    @Override
    public String getIPAddress() {
        return clientIP;
    }

    public String getClientIP() {
        return clientIP;
    }

    public String getCity() {
        return city;
    }

    public String getTrackingID() {
        return trackingID;
    }

    public void setCipherKeyList(List<String> cipherKeyList) {
        this.cipherKeyList = cipherKeyList;
    }

    public void setPlayer(JSONObject player) {
        this.player = player;
    }
}
