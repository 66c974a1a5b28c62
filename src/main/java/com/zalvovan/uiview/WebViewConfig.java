/*
 * Records web view options as named entries in insertion order, one entry per setter. Value merges
 * several such configs into the options a page uses, with later layers overriding earlier ones,
 * and unset options fall back to fixed defaults in Value's getters. The byGMC2 calls read the
 * session's gmc2 constant as JSON and apply a setting only when that JSON holds it.
 */
package com.zalvovan.uiview;

import com.zalvovan.core.SessionImpl;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function2;

/**
 * How a web view looks: each call sets one option; what is left unset falls to the contents'
 * default. The "gmc2" calls take the value from the server's gmc2 settings (a JSON constant).
 */
public class WebViewConfig {
    public enum ImmersiveMode {
        NONE, USE, NOT_USE
    }

    /** Which buttons the controller bar shows. */
    public static class ControllerBarConfig {
        /**
         * Keeps button choices in call order; a second call for the same button replaces its
         * value.
         */
        final Map<String, Boolean> buttons = new LinkedHashMap<>();

        public ControllerBarConfig useBack(boolean use) {
            buttons.put("back", use);
            return this;
        }

        public ControllerBarConfig useForward(boolean use) {
            buttons.put("forward", use);
            return this;
        }

        public ControllerBarConfig useRefresh(boolean use) {
            buttons.put("refresh", use);
            return this;
        }

        public ControllerBarConfig useBrowser(boolean use) {
            buttons.put("browser", use);
            return this;
        }

        public ControllerBarConfig useShare(boolean use) {
            buttons.put("share", use);
            return this;
        }
    }

    /** The options in force: the contents' default, then the caller's, then the contents' forced ones. */
    public static class Value {
        private final Map<String, Object> options = new LinkedHashMap<>();

        /**
         * Layers merge in argument order, and null layers are skipped. Each key takes the last
         * layer's value, except userAgent, whose values join with spaces, e.g. default "A", caller
         * "B" and forced "C" give "A B C".
         */
        public Value(WebViewConfig... layers) {
            for (WebViewConfig layer : layers) {
                if (layer == null) continue;
                for (Map.Entry<String, Object> option : layer.options.entrySet()) {
                    if (option.getKey().equals("userAgent") && options.containsKey("userAgent")) {
                        options.put("userAgent", options.get("userAgent") + " " + option.getValue());
                    } else {
                        options.put(option.getKey(), option.getValue());
                    }
                }
            }
        }

        private boolean flag(String key, boolean defaultValue) {
            Object value = options.get(key);
            // The setters store Boolean under these keys; an unset key gives the default.
            return value == null ? defaultValue : (Boolean) value;
        }

        /**
         * Title bar and progress bar default to on; dim, controller bar, floating back button and
         * not-show-today default to off.
         */
        public boolean useTitleBar() {
            return flag("titleBar", true);
        }

        public boolean useDim() {
            return flag("dim", false);
        }

        public boolean useProgressBar() {
            return flag("progressBar", true);
        }

        public boolean useControllerBar() {
            return flag("controllerBar", false);
        }

        public boolean useFloatingBackButton() {
            return flag("floatingBackButton", false);
        }

        public boolean useNotShowToday() {
            return flag("notShowToday", false);
        }

        public String getStrokeColor() {
            // There is no default: this is null when no layer set a stroke color.
            return (String) options.get("strokeColor");
        }

        public String getUserAgent() {
            return (String) options.get("userAgent");
        }

        public ImmersiveMode getImmersiveMode() {
            Object mode = options.get("immersive");
            // An unset immersive mode reads as NONE.
            return mode == null ? ImmersiveMode.NONE : (ImmersiveMode) mode;
        }
    }

    /**
     * Value reads this map directly when merging layers.
     */
    final Map<String, Object> options = new LinkedHashMap<>();

    /**
     * Setting a key again replaces its value but keeps its first position in the LinkedHashMap.
     */
    private WebViewConfig set(String key, Object value) {
        options.put(key, value);
        return this;
    }

    public WebViewConfig useTitleBar(boolean use) {
        return set("titleBar", use);
    }

    public WebViewConfig useDim(boolean use) {
        return set("dim", use);
    }

    public WebViewConfig useProgressBar(boolean use) {
        return set("progressBar", use);
    }

    public WebViewConfig useControllerBar(boolean use) {
        return set("controllerBar", use);
    }

    public WebViewConfig controllerBarConfig(ControllerBarConfig config) {
        return set("controllerBarConfig", config);
    }

    public WebViewConfig strokeColor(String color) {
        return set("strokeColor", color);
    }

    public WebViewConfig useFloatingBackButton(boolean use) {
        return set("floatingBackButton", use);
    }

    public WebViewConfig useNotShowToday(boolean use) {
        return set("notShowToday", use);
    }

    public WebViewConfig useImmersiveSticky(ImmersiveMode mode) {
        return set("immersive", mode);
    }

    public WebViewConfig addUserAgent(String userAgent) {
        Object current = options.get("userAgent");
        // Calls add up within one config, e.g. addUserAgent("X") then addUserAgent("Y") stores "X
        // Y".
        return set("userAgent", current == null ? userAgent : current + " " + userAgent);
    }

    private static JSONObject gmc2() {
        try {
            String gmc2 = SessionImpl.getInstance().getUrl("gmc2");
            // A missing constant or text that is not valid JSON gives an empty object, so the
            // byGMC2 calls then change nothing.
            return gmc2 == null ? new JSONObject() : new JSONObject(gmc2);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public WebViewConfig byGMC2StrokeColor() {
        String color = gmc2().optString("strokeColor");
        // optString yields "" when strokeColor is absent, so an absent or empty color leaves the
        // config unchanged.
        return color.isEmpty() ? this : strokeColor(color);
    }

    public WebViewConfig byGMC2Boolean(String key, Function2<WebViewConfig, Boolean, WebViewConfig> apply) {
        JSONObject gmc2 = gmc2();
        // Only the key's presence decides whether apply runs. A value that org.json cannot read as
        // a boolean is passed as false. For example, with {"dim":true}, byGMC2Boolean("dim",
        // WebViewConfig::useDim) calls useDim(true).
        return gmc2.has(key) ? apply.invoke(this, gmc2.optBoolean(key)) : this;
    }
}
