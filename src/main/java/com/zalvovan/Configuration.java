/*
 * Static front over the ConfigurationImpl singleton. Reads come from its stored settings and from
 * its SDK_VERSION constant. The zone and language setters trace the call with Log.APICalled before
 * passing the value on. setUseLog is the one member that goes to Log instead, and it switches
 * every Log line on or off.
 */
package com.zalvovan;

import android.content.Context;

import com.zalvovan.core.ConfigurationImpl;

/** The SDK's settings: res/xml/nmconfiguration.xml, and what the game sets at run time. */
public class Configuration {
    /**
     * Each language carries the locale code passed on for it, and NONE carries a null code.
     */
    public enum Language {
        NONE(null), KOREAN("ko_KR"), ENGLISH("en"), JAPANESE("ja_JP"), THAI("th_TH"), SIMPLIFIED_CHINESE("zh_CN"),
        TRADITIONAL_CHINESE("zh_TW"), TURKISH("tr"), ARABIC("ar"), FRENCH("fr"), ITALIAN("it"), GERMAN("de"),
        SPANISH("es"), PORTUGUESE("pt"), INDONESIAN("id_ID"), RUSSIAN("ru");

        private final String code;

        Language(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public enum SDKType {
        Global, NChina
    }

    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getMarket() {
        return ConfigurationImpl.getInstance().get("market", "googleplay");
    }

    public static String getSDKVersion() {
        return ConfigurationImpl.SDK_VERSION;
    }

    public static String getMajorVersion() {
        // Cuts SDK_VERSION before its last dot, so a value of the form x.y.z gives x.y. With no
        // dot, lastIndexOf returns -1 and substring throws.
        return ConfigurationImpl.SDK_VERSION.substring(0, ConfigurationImpl.SDK_VERSION.lastIndexOf('.'));
    }

    public static String getLocalizedLevel() {
        return ConfigurationImpl.getInstance().get("localizedLevel", "");
    }

    public static String getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    public static void setZone(String zone) {
        Log.APICalled("void Configuration.setZone()", zone);
        ConfigurationImpl.getInstance().setZone(zone);
    }

    public static void setUseLog(boolean useLog) {
        Log.setUseLog(useLog);
    }

    public static Language getLanguage() {
        return ConfigurationImpl.getInstance().getLanguageType();
    }

    public static void setLanguage(Language language) {
        Log.APICalled("void Configuration.setLanguage()", String.valueOf(language));
        ConfigurationImpl.getInstance().setLanguageType(language);
    }

    public static SDKType getSDKType() {
        // The stored sdkType is compared ignoring case, so "nchina" also gives NChina. Any other
        // text, including the empty fallback, gives Global.
        return "NChina".equalsIgnoreCase(ConfigurationImpl.getInstance().get("sdkType", "")) ? SDKType.NChina : SDKType.Global;
    }

    public static boolean isOconnect(Context context) {
        // Boolean.parseBoolean gives true only for the text "true" in any case, so any other
        // stored text and the "false" fallback give false.
        return Boolean.parseBoolean(ConfigurationImpl.getInstance().get("useOconnect", "false"));
    }
}
