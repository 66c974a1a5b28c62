package com.zalvovan.uiview.internal.util;

/** Where a contents keeps its web view settings ("not show today"). */
public class WebViewPreference {
    /**
     * Holds only the store's name, set once when built.
     */
    public static class Config {
        private final String name;

        public Config(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
