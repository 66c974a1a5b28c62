/*
 * Stores per-channel strings in one private SharedPreferences file, keyed by the channel name plus
 * a suffix, so a channel "x" keeps its id under "x_id" and its token under "x_token". Each getter
 * returns null for anything never stored or since cleared.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps each channel's connected id and token across launches. */
public class ChannelDataManager {
    private static final String PREFERENCES = "nm_channel_data";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        // A null value removes the key instead of storing null, so the matching getter then
        // returns null; apply writes in the background.
        if (value == null) preferences(context).edit().remove(key).apply();
        else preferences(context).edit().putString(key, value).apply();
    }

    public static void setConnectedChannelID(Context context, String channelName, String id) {
        put(context, channelName + "_id", id);
    }

    public static String getConnectedChannelID(Context context, String channelName) {
        return preferences(context).getString(channelName + "_id", null);
    }

    public static void setChannelToken(Context context, String channelName, String token) {
        put(context, channelName + "_token", token);
    }

    public static String getChannelToken(Context context, String channelName) {
        return preferences(context).getString(channelName + "_token", null);
    }
}
