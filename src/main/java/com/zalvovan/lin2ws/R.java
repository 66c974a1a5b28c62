package com.zalvovan.lin2ws;

public final class R {
    private R() {}

    public static final class anim {
        public static int noaction = 0x7f010019;

        private anim() {}
    }
    public static final class color {
        public static int nm_quickmenu_backgroud = 0x7f050066;
        public static int nm_quickmenu_backgroud_selected = 0x7f050067;
        public static int nm_quickmenu_backgroud_transparent = 0x7f050068;
        public static int nm_quickmenu_bar = 0x7f050069;
        public static int nm_quickmenu_divider = 0x7f05006a;
        public static int nm_quickmenu_divider_transparent = 0x7f05006b;

        private color() {}
    }
    public static final class drawable {
        public static int downloadimageh = 0x7f070081;
        public static int icon = 0x7f07008f;
        public static int notify_panel_notification_icon_bg = 0x7f0700f0;
        public static int push_icon = 0x7f0700f2;
        public static int splashscreen_landscape = 0x7f0700f3;

        private drawable() {}
    }
    public static final class id {
        public static int appIcon = 0x7f080051;
        public static int approveCellular = 0x7f080052;
        public static int buttonRow = 0x7f080069;
        public static int cancelButton = 0x7f08006b;
        public static int description = 0x7f080090;
        public static int downloaderDashboard = 0x7f08009b;
        public static int notificationLayout = 0x7f08013d;
        public static int pauseButton = 0x7f08014c;
        public static int progressAsFraction = 0x7f080153;
        public static int progressAsPercentage = 0x7f080154;
        public static int progressAverageSpeed = 0x7f080155;
        public static int progressBar = 0x7f080156;
        public static int progressTimeRemaining = 0x7f080157;
        public static int progress_bar = 0x7f080158;
        public static int progress_bar_frame = 0x7f080159;
        public static int progress_text = 0x7f08015c;
        public static int resumeOverCellular = 0x7f080162;
        public static int statusText = 0x7f080193;
        public static int textPausedParagraph1 = 0x7f0801a9;
        public static int textPausedParagraph2 = 0x7f0801aa;
        public static int time_remaining = 0x7f0801ae;
        public static int title = 0x7f0801af;
        public static int wifiSettingsButton = 0x7f0801c9;

        private id() {}
    }
    public static final class layout {
        public static int downloader_progress = 0x7f0b0027;
        public static int status_bar_ongoing_event_progress_bar = 0x7f0b005e;

        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
        public static int icon = 0x7f0c0004;

        private mipmap() {}
    }
    public static final class string {
        public static int GOOGLE_CLIENT_ID = 0x7f0e0000;
        public static int GOOGLE_CLIENT_SECRET = 0x7f0e0001;
        public static int admob_id = 0x7f0e001e;
        public static int app_id = 0x7f0e0020;
        public static int app_name = 0x7f0e0021;
        public static int default_web_client_id = 0x7f0e0060;
        public static int emailauth_client_id = 0x7f0e0061;
        public static int facebook_app_id = 0x7f0e0063;
        public static int facebook_client_token = 0x7f0e0064;
        public static int fb_login_protocol_scheme = 0x7f0e0068;
        public static int firebase_database_url = 0x7f0e006a;
        public static int gcm_defaultSenderId = 0x7f0e006b;
        public static int gms_app_id = 0x7f0e006c;
        public static int google_api_key = 0x7f0e006d;
        public static int google_app_id = 0x7f0e006e;
        public static int google_crash_reporting_api_key = 0x7f0e006f;
        public static int google_storage_bucket = 0x7f0e0070;
        public static int kilobytes_per_second = 0x7f0e0071;
        public static int notification_download_complete = 0x7f0e00b5;
        public static int notification_download_failed = 0x7f0e00b6;
        public static int project_id = 0x7f0e00c0;
        public static int state_completed = 0x7f0e00cc;
        public static int state_connecting = 0x7f0e00cd;
        public static int state_downloading = 0x7f0e00ce;
        public static int state_failed = 0x7f0e00cf;
        public static int state_failed_cancelled = 0x7f0e00d0;
        public static int state_failed_fetching_url = 0x7f0e00d1;
        public static int state_failed_sdcard_full = 0x7f0e00d2;
        public static int state_failed_unlicensed = 0x7f0e00d3;
        public static int state_fetching_url = 0x7f0e00d4;
        public static int state_idle = 0x7f0e00d5;
        public static int state_paused_by_request = 0x7f0e00d6;
        public static int state_paused_network_setup_failure = 0x7f0e00d7;
        public static int state_paused_network_unavailable = 0x7f0e00d8;
        public static int state_paused_roaming = 0x7f0e00d9;
        public static int state_paused_sdcard_unavailable = 0x7f0e00da;
        public static int state_paused_wifi_disabled = 0x7f0e00db;
        public static int state_paused_wifi_unavailable = 0x7f0e00dc;
        public static int state_unknown = 0x7f0e00dd;
        public static int text_button_cancel = 0x7f0e00e3;
        public static int text_button_cancel_verify = 0x7f0e00e4;
        public static int text_button_pause = 0x7f0e00e5;
        public static int text_button_resume = 0x7f0e00e6;
        public static int text_button_resume_cellular = 0x7f0e00e7;
        public static int text_button_wifi_settings = 0x7f0e00e8;
        public static int text_paused_cellular = 0x7f0e00e9;
        public static int text_paused_cellular_2 = 0x7f0e00ea;
        public static int text_validation_complete = 0x7f0e00eb;
        public static int text_validation_failed = 0x7f0e00ec;
        public static int text_verifying_download = 0x7f0e00ed;
        public static int time_remaining = 0x7f0e00ee;
        public static int time_remaining_notification = 0x7f0e00ef;

        private string() {}
    }
    public static final class style {
        public static int AlertDialogCustom = 0x7f0f0002;
        public static int ButtonBackground = 0x7f0f00a4;
        public static int NotificationText = 0x7f0f00a8;
        public static int NotificationTextSecondary = 0x7f0f00a9;
        public static int NotificationTextShadow = 0x7f0f00aa;
        public static int NotificationTitle = 0x7f0f00ab;
        public static int UE4BaseTheme = 0x7f0f0147;
        public static int UE4SplashTheme = 0x7f0f0148;

        private style() {}
    }
    public static final class xml {
        public static int network_security_config = 0x7f110004;
        public static int nmconfiguration = 0x7f110005;
        public static int nmplugin = 0x7f110006;
        public static int vungle_backup_rule = 0x7f110007;

        private xml() {}
    }
}
