/*
 * Exercises the push kit against Launcher.server, launching the game and signing in before each
 * test. The tests cover writing the three allow flags and reading them back, re-registering after
 * a world change, refusing flags when no player is signed in, scheduling and cancelling local
 * pushes, and the notification permission request. launchAndSignIn and notifications are
 * package-visible helpers that PushRemoteTest reuses. The nested shadow lets the permission test
 * answer target SDK look-ups.
 */
package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.pushnotification.LocalPushNotification;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushNotification.AllowType;
import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.pushnotification.permission.PermissionRequestActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The application context from launchAndSignIn, passed to every kit call.
     */
    private Context context;

    @Before
    public void signIn() {
        context = launchAndSignIn();
    }

    /** Launches the game, lets the push kit see the launcher, and signs in; returns the app context. */
    static Context launchAndSignIn() {
        GameActivity activity = Launcher.launch();
        // The returned permission code is discarded.
        PushNotification.getCurrentNotificationPermissionCode(activity);
        Session.createSession(activity);
        // If sign-in fails here, setup fails for every test that uses this helper.
        assertTrue(SessionTest.signIn(Session.getInstance()).isSuccess());
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns every notification posted through the application's NotificationManager, including
     * ones from earlier steps, so callers filter by title or text.
     */
    static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * Turns the callback-based setAllowPushNotification into a blocking call: the callback stores
     * the Result and returns Unit.INSTANCE as the Kotlin function type needs, and the test waits
     * until the stored Result is non-null.
     */
    private Result setAllow(AllowType notice, AllowType game, AllowType night) {
        AtomicReference<Result> result = new AtomicReference<>();
        PushNotification.INSTANCE.setAllowPushNotification(context, new PushNotification.AllowTypes(notice, game, night), r -> {
            result.set(r);
            return Unit.INSTANCE;
        });
        Launcher.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void allowFlagsReachTheServerAndReadBack() throws Exception {
        String player = Session.getInstance().getPlayerID();
        // Flags are set only once Launcher.server holds a device for the player and the kit
        // reports itself registered.
        Launcher.await(() -> Launcher.server.pushDevices.containsKey(player) && PushNotification.INSTANCE.isRegistered(context));
        assertTrue(setAllow(AllowType.ON, AllowType.OFF, AllowType.ON).isSuccess());
        // The first device stored for the player is read; ON, OFF, ON must appear as notice true,
        // game false, night true.
        JSONObject device = Launcher.server.pushDevices.get(player).values().iterator().next();
        assertEquals(true, device.get("noticePushAllow"));
        assertEquals(false, device.get("gamePushAllow"));
        assertEquals(true, device.get("nightPushAllow"));

        AtomicReference<PushNotification.AllowTypes> read = new AtomicReference<>();
        PushNotification.INSTANCE.getAllowPushNotification(context, (r, types) -> {
            read.set(types);
            return Unit.INSTANCE;
        });
        Launcher.await(() -> read.get() != null);
        // assertEquals compares the read AllowTypes with a new instance, so it relies on
        // AllowTypes equality rather than identity.
        assertEquals(new PushNotification.AllowTypes(AllowType.ON, AllowType.OFF, AllowType.ON), read.get());
    }

    @Test
    public void aWorldChangeRegistersTheDeviceAgain() {
        String player = Session.getInstance().getPlayerID();
        Launcher.await(() -> Launcher.server.pushDevices.containsKey(player) && PushNotification.INSTANCE.isRegistered(context));
        // After the world change, the test passes once any stored device for the player carries
        // worldId w-7.
        Session.getInstance().setWorld("w-7");
        Launcher.await(() -> Launcher.server.pushDevices.get(player).values().stream().anyMatch(d -> "w-7".equals(d.optString("worldId"))));
    }

    @Test
    public void flagsNeedASignedInPlayer() {
        // With the player dropped by resetSession, the flags call still completes, but with the
        // asserted code instead of success.
        Session.getInstance().resetSession();
        Result result = setAllow(AllowType.ON, AllowType.ON, AllowType.ON);
        assertEquals(1048578, result.getCode());
    }

    @Test
    public void aLocalPushIsPostedAfterItsDelayAndACancelledOneIsNot() {
        LocalPushNotification.INSTANCE.setEnabledForegroundLocalNotification(context, true);
        PushNotificationPayload first = new PushNotificationPayload();
        first.setTitle("Energy");
        first.setMessage("Your energy is full");
        PushNotificationPayload second = new PushNotificationPayload();
        second.setMessage("Never shown");
        // setLocalNotification returns a positive handle for each scheduled push; the second
        // handle is the one cancelled before it can be posted.
        int shown = LocalPushNotification.INSTANCE.setLocalNotification(context, 1, 1, first);
        int cancelled = LocalPushNotification.INSTANCE.setLocalNotification(context, 1, 2, second);
        assertTrue(shown > 0 && cancelled > 0);
        assertTrue(LocalPushNotification.INSTANCE.cancelLocalNotification(context, cancelled));
        // Waits for the first push to appear, then lets a further 1500 ms pass so the cancelled
        // one would have had time to show.
        Launcher.await(() -> !notifications().isEmpty());
        long end = System.currentTimeMillis() + 1500;
        Launcher.await(() -> System.currentTimeMillis() > end);
        // The cancelled payload is recognised by its text, the shown one by its title.
        assertTrue(notifications().stream().noneMatch(n -> "Never shown".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        assertTrue(notifications().stream().anyMatch(n -> "Energy".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
    }

    /** Robolectric's package manager has no target SDK look-up; this one answers the manifest's. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class TargetSdkShadow extends ShadowApplicationPackageManager {
        /**
         * The packageName argument is ignored; the answer is always the running application's
         * targetSdkVersion.
         */
        @Implementation
        protected int getTargetSdkVersion(String packageName) {
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
        }
    }

    @Test
    @Config(shadows = TargetSdkShadow.class)
    public void thePermissionRequestReportsTheAnswer() {
        // Integer.MIN_VALUE marks that no answer has arrived, so any reported code, 0 included,
        // ends the wait below.
        AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
        // The request opens PermissionRequestActivity; the test reads that started intent and
        // builds the Activity from it.
        PushNotification.requestNotificationPermission(context, code::set);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        // The grant is recorded on the application shadow too, so the permission state matches the
        // GRANTED result passed next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The result callback is invoked directly with the grant, and the listener must then
        // receive 0.
        activity.onRequestPermissionsResult(9999, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Launcher.await(() -> code.get() != Integer.MIN_VALUE);
        assertEquals(0, code.get());
    }
}
