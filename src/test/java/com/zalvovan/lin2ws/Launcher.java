package com.zalvovan.lin2ws;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.epicgames.ue4.GameActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/** Starts the game as the engine does: the stand-in server, then the launcher Activity. */
public final class Launcher {
    public static final GameServer server = startServer();

    private static GameServer startServer() {
        try {
            GameServer server = new GameServer().start();
            System.setProperty("zalvovan.serverUrl", server.url());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static GameActivity launch() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Runs the main thread until done holds (10 s at most). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
