/*
 * Singleton registry of IChannel plug-ins, which ClassLoader fills as it loads them, plus the
 * server check that follows a channel sign-in. Connected channel ids and tokens live in
 * ChannelDataManager under the application context that ActivityManager holds. Until that context
 * is set, lookups return null and resets do nothing. requestPlayerInfoByChannelID asks
 * ChannelNetwork for the bound player. It then answers the caller's ConnectToChannelListener
 * itself or hands it to the channel's setChannel.
 */
package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Session.ChannelConnectOption;
import com.zalvovan.Session.ChannelConnectOptionType;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The channels by name, and what a channel account found by a channel's sign-in means for the session. */
public class ChannelManager {
    private static final ChannelManager instance = new ChannelManager();

    private final Map<String, IChannel> channels = new LinkedHashMap<>();

    public static ChannelManager getInstance() {
        return instance;
    }

    /** A channel whose settings check fails is left out. */
    synchronized void addChannel(IChannel channel) {
        // The steps run in order: check, print, register by name, then initialize, so initialize
        // runs only for registered channels. A second channel with the same name replaces the
        // first in the map.
        if (!channel.checkConfiguration()) {
            Log.w("ChannelManager", "channel " + channel.getName() + " is left out: its configuration check failed");
            return;
        }
        channel.print();
        channels.put(channel.getName(), channel);
        channel.initialize();
    }

    public synchronized IChannel getChannel(String name) {
        return channels.get(name);
    }

    public synchronized Set<String> getChannelKeys() {
        return new LinkedHashSet<>(channels.keySet());
    }

    public String getChannelID(String key) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return context == null ? null : ChannelDataManager.getConnectedChannelID(context, key);
    }

    /** Forgets every channel's connected id and token. */
    public void resetChannel() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) return;
        // Walks a copy of the registered names, so only loaded channels are touched, and returns
        // quietly when no context is held yet.
        for (String name : getChannelKeys()) {
            ChannelDataManager.setConnectedChannelID(context, name, null);
            ChannelDataManager.setChannelToken(context, name, null);
        }
    }

    /**
     * Asks the server which player the channel account is bound to. None: it is bound to the
     * session's player. The session's player: success. Another player: 327682 with the options
     * to load that player or move the account here (and to cancel, where the channel offers it).
     */
    public void requestPlayerInfoByChannelID(final String channelName, final String channelUserId,
                                             final Session.ConnectToChannelListener listener) {
        final IChannel channel = getChannel(channelName);
        final SessionImpl session = SessionImpl.getInstance();
        // The listener is called directly here and in the callback, so it must not be null. Both
        // failure cases reply with 196609 and an empty option list.
        if (channel == null || session.getPlayerID() == null) {
            listener.onConnect(new Result(196609, "Not signed in, or no channel " + channelName), new ArrayList<>());
            return;
        }
        // channel.getCode() must be a decimal number, or Integer.parseInt throws
        // NumberFormatException before any request goes out.
        ChannelNetwork.INSTANCE.getPlayerByChannelID(PlatformDetails.INSTANCE.getGatewayUrlAuth(),
                ConfigurationImpl.getInstance().getGameCode(), Integer.parseInt(channel.getCode()), channelUserId,
                (result, json) -> {
                    String boundPlayerID = json.optString("playerID", "");
                    if (!result.isSuccess()) {
                        listener.onConnect(result, new ArrayList<>());
                    } else if (boundPlayerID.isEmpty()) {
                        // With no bound player, the channel's setChannel gets the session's player
                        // id for both id arguments, plus the game token. setChannel also receives
                        // the listener, so it gives the final answer.
                        channel.setChannel(session.getPlayerID(), session.getPlayerID(), session.getGameToken(), listener);
                    } else if (boundPlayerID.equals(session.getPlayerID())) {
                        // The session's player id is read again when the reply arrives. A match
                        // gives success with code 0 and no options.
                        listener.onConnect(new Result(0, "Success"), new ArrayList<>());
                    } else {
                        List<ChannelConnectOption> options = new ArrayList<>();
                        // Options are added in the order LOAD, UPDATE, then CANCEL. When neither
                        // provideOption nor provideCancelOption is true, the 327682 reply carries
                        // an empty list.
                        if (channel.provideOption()) {
                            options.add(new ChannelConnectOption(ChannelConnectOptionType.LOAD, boundPlayerID, channelName, channelUserId));
                            options.add(new ChannelConnectOption(ChannelConnectOptionType.UPDATE, boundPlayerID, channelName, channelUserId));
                        }
                        if (channel.provideCancelOption()) {
                            options.add(new ChannelConnectOption(ChannelConnectOptionType.CANCEL, session.getPlayerID(), channelName, channelUserId));
                        }
                        listener.onConnect(new Result(327682, "The channel id is used by another player"), options);
                    }
                    // The callback is a Kotlin (Result, JSONObject) -> Unit, which Java sees as a
                    // function that must return Unit.INSTANCE.
                    return kotlin.Unit.INSTANCE;
                });
    }
}
