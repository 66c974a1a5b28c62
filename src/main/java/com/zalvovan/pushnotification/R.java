package com.zalvovan.pushnotification;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_permission_request = 2131427356;

        private layout() {
        }
    }

    public static final class style {
        public static int ThemeForPermissionRequestActivity = 2131689789;

        private style() {
        }
    }
}
