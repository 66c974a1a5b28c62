package com.zalvovan.gamereview;

public final class R {
    private R() { }

    public static final class color {
        public static int nm_gamereview_button_effct_color = 2131034213;
        private color() { }
    }

    public static final class dimen {
        public static int nm_gamereview_ask_button_padding = 2131099801;
        public static int nm_gamereview_ask_size_default = 2131099802;
        public static int nm_gamereview_ask_size_small = 2131099803;
        public static int nm_gamereview_button_height = 2131099804;
        public static int nm_gamereview_confirm_button_padding = 2131099805;
        public static int nm_gamereview_confirm_size_default = 2131099806;
        public static int nm_gamereview_description_height = 2131099807;
        public static int nm_gamereview_description_margin_left = 2131099808;
        public static int nm_gamereview_description_margin_right = 2131099809;
        public static int nm_gamereview_description_margin_top = 2131099810;
        public static int nm_gamereview_description_size_default = 2131099811;
        public static int nm_gamereview_description_size_small = 2131099812;
        public static int nm_gamereview_description_width = 2131099813;
        public static int nm_gamereview_error_margin_top = 2131099814;
        public static int nm_gamereview_error_size_default = 2131099815;
        public static int nm_gamereview_height = 2131099816;
        public static int nm_gamereview_image_height = 2131099817;
        public static int nm_gamereview_title_height = 2131099818;
        public static int nm_gamereview_title_margin_bottom = 2131099819;
        public static int nm_gamereview_title_margin_left = 2131099820;
        public static int nm_gamereview_title_margin_right = 2131099821;
        public static int nm_gamereview_title_margin_top = 2131099822;
        public static int nm_gamereview_title_size_default = 2131099823;
        public static int nm_gamereview_title_size_small = 2131099824;
        public static int nm_gamereview_title_width = 2131099825;
        public static int nm_gamereview_width = 2131099826;
        private dimen() { }
    }

    public static final class drawable {
        public static int nm_gamereview_background = 2131165342;
        public static int nm_gamereview_button_bg_gray = 2131165343;
        public static int nm_gamereview_button_bg_yellow = 2131165344;
        public static int nm_gamereview_button_bg_yellow_long = 2131165345;
        public static int nm_gamereview_button_gray = 2131165346;
        public static int nm_gamereview_button_yellow = 2131165347;
        public static int nm_gamereview_button_yellow_long = 2131165348;
        public static int nm_gamereview_error = 2131165349;
        public static int nm_gamereview_opinion_back_button = 2131165350;
        public static int nm_gamereview_opinion_dimmed_back_button = 2131165351;
        private drawable() { }
    }

    public static final class id {
        public static int nm_gamereview_ask = 2131230959;
        public static int nm_gamereview_ask_button_auto_size = 2131230960;
        public static int nm_gamereview_background = 2131230961;
        public static int nm_gamereview_confirm = 2131230962;
        public static int nm_gamereview_confirm_button_auto_size = 2131230963;
        public static int nm_gamereview_description = 2131230964;
        public static int nm_gamereview_description_auto_size = 2131230965;
        public static int nm_gamereview_error_background = 2131230966;
        public static int nm_gamereview_error_confirm = 2131230967;
        public static int nm_gamereview_error_description = 2131230968;
        public static int nm_gamereview_error_round_layout = 2131230969;
        public static int nm_gamereview_later = 2131230970;
        public static int nm_gamereview_market = 2131230971;
        public static int nm_gamereview_opinion = 2131230972;
        public static int nm_gamereview_round_layout = 2131230973;
        public static int nm_gamereview_title = 2131230974;
        public static int nm_gamereview_title_auto_size = 2131230975;
        private id() { }
    }

    public static final class layout {
        public static int nm_gamereview_error = 2131427376;
        public static int nm_gamereview_view = 2131427377;
        private layout() { }
    }

    public static final class string {
        public static int nm_gamereview_confirm = 2131624057;
        public static int nm_gamereview_unexpected_error = 2131624058;
        private string() { }
    }
}
