package com.zalvovan.webview;

public final class R {
    private R() {}

    public static final class attr {
        public static int radius = 2130903495;

        private attr() {}
    }

    public static final class dimen {
        public static int nm_forum_close_button_margin = 2131099797;
        public static int nm_forum_close_button_size = 2131099798;
        public static int nm_forum_margin = 2131099799;
        public static int nm_forum_popup_percent = 2131099800;
        public static int nm_webview_close_button_size = 2131099853;
        public static int nm_webview_controller_height = 2131099854;
        public static int nm_webview_dimmed_close_button_margin_right = 2131099855;
        public static int nm_webview_dimmed_close_button_margin_top = 2131099856;
        public static int nm_webview_dimmed_floating_back_margin = 2131099857;
        public static int nm_webview_dimmed_inner_radius = 2131099858;
        public static int nm_webview_dimmed_margin_horizontal = 2131099859;
        public static int nm_webview_dimmed_margin_vertical = 2131099860;
        public static int nm_webview_dimmed_outer_radius = 2131099861;
        public static int nm_webview_dimmed_stroke_width = 2131099862;
        public static int nm_webview_floating_back_margin = 2131099863;
        public static int nm_webview_gnb_height = 2131099864;
        public static int nm_webview_progressbar_height = 2131099865;

        private dimen() {}
    }

    public static final class drawable {
        public static int nm_forum_close_button = 2131165341;
        public static int nm_webview_back_button = 2131165385;
        public static int nm_webview_back_button_disabled = 2131165386;
        public static int nm_webview_back_button_drawable = 2131165387;
        public static int nm_webview_back_button_enabled = 2131165388;
        public static int nm_webview_browser_button_disabled = 2131165389;
        public static int nm_webview_browser_button_drawable = 2131165390;
        public static int nm_webview_browser_button_enabled = 2131165391;
        public static int nm_webview_checkbox = 2131165392;
        public static int nm_webview_checkbox_checked = 2131165393;
        public static int nm_webview_checkbox_drawable = 2131165394;
        public static int nm_webview_close_button = 2131165395;
        public static int nm_webview_dimmed_back_button = 2131165396;
        public static int nm_webview_do_not_show_today = 2131165397;
        public static int nm_webview_forward_button_disabled = 2131165398;
        public static int nm_webview_forward_button_drawable = 2131165399;
        public static int nm_webview_forward_button_enabled = 2131165400;
        public static int nm_webview_progressbar = 2131165401;
        public static int nm_webview_refresh_button_disabled = 2131165402;
        public static int nm_webview_refresh_button_drawable = 2131165403;
        public static int nm_webview_refresh_button_enabled = 2131165404;
        public static int nm_webview_scroll_arrow = 2131165405;
        public static int nm_webview_share_button_disabled = 2131165406;
        public static int nm_webview_share_button_drawable = 2131165407;
        public static int nm_webview_share_button_enabled = 2131165408;
        public static int nm_webview_stop_button_disabled = 2131165409;
        public static int nm_webview_stop_button_drawable = 2131165410;
        public static int nm_webview_stop_button_enabled = 2131165411;

        private drawable() {}
    }

    public static final class id {
        public static int nm_webview_backpressed = 2131231009;
        public static int nm_webview_bottom = 2131231010;
        public static int nm_webview_bottom_top = 2131231011;
        public static int nm_webview_browser = 2131231012;
        public static int nm_webview_close = 2131231013;
        public static int nm_webview_controller = 2131231014;
        public static int nm_webview_controller_background = 2131231015;
        public static int nm_webview_dimmed_area = 2131231016;
        public static int nm_webview_error_layout = 2131231017;
        public static int nm_webview_floating_back = 2131231018;
        public static int nm_webview_forward = 2131231019;
        public static int nm_webview_frame = 2131231020;
        public static int nm_webview_keyboard_area = 2131231021;
        public static int nm_webview_not_show_today = 2131231022;
        public static int nm_webview_not_show_today_checkbox = 2131231023;
        public static int nm_webview_not_show_today_text = 2131231024;
        public static int nm_webview_progressbar = 2131231025;
        public static int nm_webview_refresh = 2131231026;
        public static int nm_webview_safe_area = 2131231027;
        public static int nm_webview_share = 2131231028;
        public static int nm_webview_stop = 2131231029;
        public static int nm_webview_title = 2131231030;
        public static int nm_webview_title_stroke_view = 2131231031;
        public static int nm_webview_titlebar = 2131231032;
        public static int nm_webview_webview = 2131231033;
        public static int nm_webview_webview_frame = 2131231034;

        private id() {}
    }

    public static final class layout {
        public static int nm_forum = 2131427375;
        public static int nm_webview = 2131427386;
        public static int nm_webview_dimmed = 2131427387;

        private layout() {}
    }

    public static final class string {
        public static int auth_cancel = 2131623970;
        public static int auth_channel_1 = 2131623971;
        public static int auth_channel_12 = 2131623972;
        public static int auth_channel_20 = 2131623973;
        public static int auth_channel_5 = 2131623974;
        public static int auth_error_1 = 2131623975;
        public static int auth_error_2 = 2131623976;
        public static int auth_error_3 = 2131623977;
        public static int auth_msg_5 = 2131623978;
        public static int auth_msg_8 = 2131623979;
        public static int auth_msg_9 = 2131623980;
        public static int auth_progress = 2131623981;
        public static int nm_webview_back = 2131624102;
        public static int nm_webview_browser = 2131624103;
        public static int nm_webview_close = 2131624104;
        public static int nm_webview_confirm = 2131624105;
        public static int nm_webview_do_not_show_today_checkbox = 2131624106;
        public static int nm_webview_floating_back = 2131624107;
        public static int nm_webview_forward = 2131624108;
        public static int nm_webview_network_error = 2131624109;
        public static int nm_webview_not_show_today = 2131624110;
        public static int nm_webview_refresh = 2131624111;
        public static int nm_webview_scrollable_down = 2131624112;
        public static int nm_webview_share = 2131624113;
        public static int nm_webview_stop = 2131624114;
        public static int nm_webview_unexpected_error = 2131624115;
        public static int start_game_cancle = 2131624137;
        public static int start_game_confirm = 2131624138;
        public static int start_game_desc = 2131624139;

        private string() {}
    }

    public static final class style {
        public static int PhotoPickerTransparentTheme = 2131689644;

        private style() {}
    }

    public static final class styleable {
        public static int RoundRelativeLayout_radius;
        public static int[] RoundRelativeLayout = {2130903495};

        private styleable() {}
    }
}
