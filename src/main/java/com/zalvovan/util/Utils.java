package com.zalvovan.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.core.ActivityManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Device, app and resource helpers of the SDK. */
public class Utils {
    public interface AdvertisingIdCallback {
        void onReceived(String adId);
    }

    public interface OnGetAppSetInfoListener {
        void onGetAppSetInfo(@NonNull AppSetIdHelper.AppSetInfo appSetInfo);
    }

    private static final String PREFERENCES = "nm_utils";

    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return getResourceId(context, "string", name);
    }

    public static int getViewId(Context context, String name) {
        return getResourceId(context, "id", name);
    }

    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, "layout", name);
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, "drawable", name);
    }

    public static int dpToPixel(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getAndroidID(Context context) {
        return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getMetaDataString(Context context, String key) {
        Bundle metaData = context == null ? null : getMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : value.toString();
    }

    public static int getMetaDataInteger(Context context, String key) {
        Bundle metaData = context == null ? null : getMetaData(context);
        return metaData == null ? 0 : metaData.getInt(key, 0);
    }

    public static boolean containsClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** The offset from UTC as the logs write it, e.g. "+09:00". */
    public static String getTimeZoneOnLog() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    public static String getDeviceModelName() {
        return Build.MODEL;
    }

    public static String getInstallingPackageName() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) return "";
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }

    /** The advertising id kept from the last look-up; a fresh one reaches the callback later. */
    public static String getAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        new Thread(() -> {
            try {
                String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                preferences.edit().putString("adid", id).apply();
                if (callback != null) callback.onReceived(id);
            } catch (Exception e) {
                if (callback != null) callback.onReceived("");
            }
        }).start();
        return preferences.getString("adid", "");
    }

    public static AppSetIdHelper.AppSetInfo getAppSetInfo(Context context, OnGetAppSetInfoListener listener) {
        AppSetIdHelper.AppSetInfo info = AppSetIdHelper.get(context);
        if (listener != null) listener.onGetAppSetInfo(info);
        return info;
    }

    /** The device's id for the logs: the Android id. */
    public static String getMid(Context context) {
        return getAndroidID(context);
    }

    /** The OAID of Chinese devices; no provider gives one here. */
    public static String getOaid(Context context, Object listener) {
        return "";
    }

    public static boolean isAvailableIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getClipData(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        return clip == null || clip.getItemCount() == 0 ? "" : String.valueOf(clip.getItemAt(0).coerceToText(activity));
    }

    /** Whether both URLs are of one site: the same scheme and host:port. A null URL is of none. */
    public static boolean isSameSite(String url, String otherUrl) {
        if (url == null || otherUrl == null) return false;
        Uri uri = Uri.parse(url), other = Uri.parse(otherUrl);
        return TextUtils.equals(uri.getScheme(), other.getScheme()) && TextUtils.equals(uri.getAuthority(), other.getAuthority());
    }

    public static boolean isExistFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).exists();
    }

    public static String getApplicationName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(toValue(((JSONArray) value).get(i)));
            return list;
        }
        return value;
    }
}
