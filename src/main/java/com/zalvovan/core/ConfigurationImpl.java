/*
 * Loads key/value settings lazily from an XML resource into a map and serves them with defaults,
 * next to run-time values for zone and language. Each synchronized accessor triggers the load
 * first, so callers need no explicit init call. A failed load (no context, no resource, parse
 * error) leaves loaded false, so the next call tries again. The language lives apart from the map
 * and is never null.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.Configuration.Language;
import com.zalvovan.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The parsed res/xml/nmconfiguration.xml (each element's text under its tag name) and the values
 * the game sets at run time. The system property "zalvovan.serverUrl" overrides serverUrl.
 */
public class ConfigurationImpl {
    public static final String TAG = "Configuration";
    public static final String SDK_VERSION = "4.10.0.1";

    private static final ConfigurationImpl instance = new ConfigurationImpl();

    private final Map<String, String> values = new HashMap<>();
    private boolean loaded;
    private Language language = Language.NONE;

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    public synchronized void initWithXml() {
        if (loaded) return;
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            Log.w(TAG, "context is null");
            return;
        }
        int id = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "res/xml/nmconfiguration.xml file is not found");
            return;
        }
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only text directly under an open tag is kept, under that tag's name. An end tag
                // clears the name. A repeated tag keeps its first value, and so does a key already
                // set at run time.
                if (event == XmlPullParser.START_TAG) tag = parser.getName();
                else if (event == XmlPullParser.TEXT && tag != null && !values.containsKey(tag)) values.put(tag, parser.getText().trim());
                else if (event == XmlPullParser.END_TAG) tag = null;
            }
            loaded = true;
        } catch (Exception e) {
            Log.w(TAG, "nmconfiguration.xml file parsing fail: " + e);
        }
    }

    public synchronized String get(String key, String defaultValue) {
        initWithXml();
        String value = values.get(key);
        // An empty value counts as unset: a zone given as empty text yields "real".
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public String getGameCode() {
        return get("gameCode", null);
    }

    public String getZone() {
        return get("zone", "real");
    }

    public synchronized void setZone(String zone) {
        initWithXml();
        // Because the file is loaded first, a later parse cannot replace this zone, as the parser
        // skips keys already present.
        values.put("zone", zone);
    }

    public String getServerUrl() {
        // The system property wins, but get() still runs first and triggers the load. If the
        // property is unset and serverUrl is empty in the file, the result is null.
        return System.getProperty("zalvovan.serverUrl", get("serverUrl", null));
    }

    /** The language code the pages and logs use: the one the game set, else the device's. */
    public String getLanguage() {
        String code = language.getCode();
        return code != null ? code : Locale.getDefault().toString();
    }

    public Language getLanguageType() {
        return language;
    }

    public void setLanguageType(Language language) {
        // Null maps to NONE, so getLanguageType() never returns null.
        this.language = language == null ? Language.NONE : language;
    }
}
