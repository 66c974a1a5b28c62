/*
 * Declares what a sign-in channel plug-in provides: its name, code and id key, setup and a
 * configuration check, and a print call. It also covers sign-in, automatic sign-in, sign-out and
 * setChannel, which takes two player ids and a game token. Each of these reports through a Session
 * listener. The remaining methods mirror Activity results, permission answers, configuration
 * changes and lifecycle stages, so the host can pass those on to the channel.
 */
package com.zalvovan.plugin;

import android.content.Intent;

import com.zalvovan.Session;

/** A sign-in channel that a player's account can be connected to. */
public interface IChannel {
    String getName();

    String getCode();

    String getIdKey();

    void initialize();

    boolean checkConfiguration();

    void print();

    boolean provideOption();

    boolean provideCancelOption();

    void signIn(Session.ConnectToChannelListener listener);

    void autoSignIn(Session.ChannelSignInListener listener);

    void signOut(Session.DisconnectFromChannelListener listener);

    void setChannel(String playerId, String targetPlayerId, String gameToken, Session.ConnectToChannelListener listener);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(android.content.res.Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
