/*
 * Public session API backed by the SessionImpl singleton. createSession creates it, getInstance
 * hands it out only once it exists, and SessionImpl implements the abstract members. The static
 * hooks onCreated and onNewIntent only feed ActivityManager, which records the Activity and
 * application context and routes intents and deep links, so they work before a session exists.
 * Channel linking runs through the listener types here, and ChannelConnectOption carries the
 * choices offered when a channel account is bound to another player.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.util.List;

/** The public session: created once with the game's Activity, then sign-in and channels. */
public abstract class Session {
    public interface SignInListener {
        void onSignIn(Result result);
    }

    public interface ConnectToChannelListener {
        void onConnect(Result result, List<ChannelConnectOption> options);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }

    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channelName);
    }

    public interface SelectChannelConnectOptionListener {
        void onSelect(Result result);
    }

    /** What the player may do when a channel id is bound to another player. */
    public enum ChannelConnectOptionType {
        /** Keep the session's player and leave the channel unconnected. */
        CANCEL(0),
        /** Switch the session to the player the channel id is bound to. */
        LOAD(1),
        /** Move the channel id to the session's player. */
        UPDATE(2);

        /**
         * The number each option type carries, read through getValue: CANCEL 0, LOAD 1, UPDATE 2.
         */
        private final int value;

        ChannelConnectOptionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * One choice offered to the player. ChannelManager fills LOAD and UPDATE with the player the
     * channel id is bound to, and CANCEL with the session's own player. The game passes the chosen
     * option to selectChannelConnectOption.
     */
    public static class ChannelConnectOption {
        private final ChannelConnectOptionType type;
        private final String playerID;
        private final String channelName;
        private final String channelID;

        public ChannelConnectOption(ChannelConnectOptionType type, String playerID, String channelName, String channelID) {
            this.type = type;
            this.playerID = playerID;
            this.channelName = channelName;
            this.channelID = channelID;
        }

        public ChannelConnectOptionType getType() {
            return type;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getChannelName() {
            return channelName;
        }

        public String getChannelID() {
            return channelID;
        }

        @Override
        public String toString() {
            return type + "{playerID=" + playerID + ", channel=" + channelName + ", channelID=" + channelID + "}";
        }
    }

    /** Null until {@link #createSession} has succeeded. */
    public static Session getInstance() {
        // Callers must check for null: until createSession has succeeded this returns null, even
        // though the SessionImpl singleton already exists.
        return SessionImpl.getInstance().isCreated() ? SessionImpl.getInstance() : null;
    }

    public static boolean createSession(Activity activity) {
        Log.APICalled("boolean Session.createSession()", null);
        return SessionImpl.getInstance().create(activity);
    }

    public static void onCreated(Activity activity) {
        // Stores the Activity weakly in ActivityManager, which also takes its application context;
        // no session is needed for this.
        ActivityManager.getInstance().setActivity(activity);
    }

    public static void onNewIntent(Context context, Intent intent) {
        // A null context keeps the application context already held. The intent is routed either
        // way, so deep links reach ActivityManager even before a session is created.
        if (context != null) ActivityManager.getInstance().setApplicationContext(context);
        ActivityManager.getInstance().onNewIntent(intent);
    }

    public abstract void signIn(SignInListener listener);

    public abstract void connectToChannel(String channel, ConnectToChannelListener listener);

    public abstract void disconnectFromChannel(String channel, DisconnectFromChannelListener listener);

    /**
     * Takes one of the options handed to ConnectToChannelListener, such as those that
     * ChannelManager.requestPlayerInfoByChannelID reports with code 327682.
     */
    public abstract void selectChannelConnectOption(ChannelConnectOption option, SelectChannelConnectOptionListener listener);

    public abstract void setChannelSignInListener(ChannelSignInListener listener);

    public abstract String getGameToken();

    public abstract String getPlayerID();

    public abstract String getCountryCode();

    public abstract String getJoinedCountryCode();

    public abstract String getRegion();

    public abstract String getWorld();

    public abstract String getIPAddress();

    public abstract String getChannelID(String channelName);

    public abstract void setWorld(String world);

    public abstract void removeWorld();

    public abstract void resetSession();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onConfigurationChanged(android.content.res.Configuration newConfig);

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
