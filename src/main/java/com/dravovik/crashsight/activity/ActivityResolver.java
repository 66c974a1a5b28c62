package com.dravovik.crashsight.activity;

import android.app.Activity;
import android.util.Log;

import com.dravovik.crashsight.CrashSightStrategy;

import java.lang.ref.WeakReference;

/**
 * Finds the engine's current Activity by reflection, selected by gameType: 1 Cocos2d-x, 2 Unity, 3
 * and 4 the two Unreal package names.
 */
public final class ActivityResolver {
    private static int gameType = 0;
    private static WeakReference<Activity> activityRef = null;
    private static boolean fallbackTried = false;

    public static void setGameType(int gameType) {
        ActivityResolver.gameType = gameType;
    }

    private static Activity getUnityActivity() {
        try {
            Object obj = CrashSightStrategy.ReflectionHelper.getStaticField("com.unity3d.player.UnityPlayer", "currentActivity", null);
            // The reflected value may be absent or of another type; anything that is not an
            // Activity counts as not found.
            if (obj != null && (obj instanceof Activity)) {
                return (Activity) obj;
            }
        } catch (Exception e) {
            Log.w("[CrashSight]", "Failed to get activity of Unity.");
        }
        return null;
    }

    private static Activity getCocos2dxActivity() {
        try {
            Object obj = CrashSightStrategy.ReflectionHelper.invokeStaticMethod("org.cocos2dx.lib.Cocos2dxActivity", "getContext", null);
            if (obj != null && (obj instanceof Activity)) {
                return (Activity) obj;
            }
        } catch (Exception e) {
            Log.w("[CrashSight]", "Failed to get activity of Cocos.");
        }
        return null;
    }

    private static Activity getUe4Activity() {
        try {
            Object obj = CrashSightStrategy.ReflectionHelper.invokeStaticMethod("com.epicgames.ue4.GameActivity", "Get", null);
            if (obj != null && (obj instanceof Activity)) {
                return (Activity) obj;
            }
        } catch (Exception e) {
            Log.w("[CrashSight]", "Failed to get activity of Unreal.");
        }
        return null;
    }

    private static Activity getUnrealActivity() {
        try {
            Object obj = CrashSightStrategy.ReflectionHelper.invokeStaticMethod("com.epicgames.unreal.GameActivity", "Get", null);
            if (obj != null && (obj instanceof Activity)) {
                return (Activity) obj;
            }
        } catch (Exception e) {
            Log.w("[CrashSight]", "Failed to get activity of Unreal.");
        }
        return null;
    }

    private static boolean isStale(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static Activity getActivity() {
        Activity ret = null;
        // Cached activity is reused while still reachable and not finishing or destroyed; the
        // engine lookup runs only when nothing usable is cached.
        if (activityRef == null || isStale(activityRef.get())) {
            switch (gameType) {
                case 1:
                    ret = getCocos2dxActivity();
                    break;
                case 2:
                    ret = getUnityActivity();
                    break;
                case 3:
                    Log.w("[CrashSight]", "trying :com.epicgames.ue4.GameActivity");
                    ret = getUe4Activity();
                    break;
                case 4:
                    Log.w("[CrashSight]", "trying :com.epicgames.unreal.GameActivity");
                    ret = getUnrealActivity();
                    break;
                default:
                    Log.w("[CrashSight]", "Game type has not been set.");
                    // Unknown engine: probe each supported engine, but only once
                    if (!fallbackTried) {
                        fallbackTried = true;

                        Log.w("[CrashSight]", "Trying :com.epicgames.ue4.GameActivity");
                        // Order of probing decides which engine wins if several are present.
                        ret = getUe4Activity();
                        if (ret == null) {
                            Log.w("[CrashSight]", "Trying :com.epicgames.unreal.GameActivity");
                            ret = getUnrealActivity();
                            if (ret == null) {
                                Log.w("[CrashSight]", "Trying :com.unity3d.player.UnityPlayer");
                                ret = getUnityActivity();
                                if (ret == null) {
                                    Log.w("[CrashSight]", "Trying :org.cocos2dx.lib.Cocos2dxActivity");
                                    ret = getCocos2dxActivity();
                                }
                            }
                        }
                    }
                    break;
            }
            if (ret != null) {
                // Held weakly so the resolver does not keep a finished activity alive. A new
                // lookup happens once the referent is collected, finishing or destroyed.
                activityRef = new WeakReference<>(ret);
            }
        }
        // Reads the cache rather than ret, so a lookup that found nothing still returns a
        // previously cached activity if it is alive. If the referent was collected, finishing or
        // destroyed and no new activity was found, this returns null.
        Activity cached = activityRef != null ? activityRef.get() : null;
        return isStale(cached) ? null : cached;
    }
}
