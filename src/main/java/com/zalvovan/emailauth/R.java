package com.zalvovan.emailauth;

public final class R {
    private R() {}

    public static final class dimen {
        public static int nm_email_auth_dimmed_height = 2131099781;
        public static int nm_email_auth_dimmed_width = 2131099782;
        public static int nm_email_auth_recovery_close_button_height = 2131099783;
        public static int nm_email_auth_recovery_close_button_width = 2131099784;
        public static int nm_email_auth_recovery_confirm_button_height = 2131099785;
        public static int nm_email_auth_recovery_confirm_button_text_size = 2131099786;
        public static int nm_email_auth_recovery_description_margin_top = 2131099787;
        public static int nm_email_auth_recovery_email_gap = 2131099788;
        public static int nm_email_auth_recovery_email_padding_left = 2131099789;
        public static int nm_email_auth_recovery_email_padding_right = 2131099790;
        public static int nm_email_auth_recovery_email_text_size = 2131099791;
        public static int nm_email_auth_recovery_padding_horizontal = 2131099792;
        public static int nm_email_auth_recovery_padding_vertical = 2131099793;
        public static int nm_email_auth_recovery_width = 2131099794;
        public static int nm_email_auth_title_bar_height = 2131099795;
        public static int nm_email_auth_title_text_size = 2131099796;

        private dimen() {}
    }

    public static final class drawable {
        public static int nm_email_auth_back = 2131165331;
        public static int nm_email_auth_background_color = 2131165332;
        public static int nm_email_auth_close = 2131165333;
        public static int nm_email_auth_progressbar = 2131165334;
        public static int nm_email_auth_recovery = 2131165335;
        public static int nm_email_auth_recovery_drawable = 2131165336;
        public static int nm_email_auth_recovery_pressed = 2131165337;
        public static int nm_email_auth_recovery_text = 2131165338;
        public static int nm_email_auth_recovery_text_drawable = 2131165339;
        public static int nm_email_auth_recovery_text_pressed = 2131165340;

        private drawable() {}
    }

    public static final class id {
        public static int nm_email_auth_back = 2131230943;
        public static int nm_email_auth_button_stroke = 2131230944;
        public static int nm_email_auth_close = 2131230945;
        public static int nm_email_auth_dimmed = 2131230946;
        public static int nm_email_auth_error_layout = 2131230947;
        public static int nm_email_auth_inprogress_frame = 2131230948;
        public static int nm_email_auth_progressbar = 2131230949;
        public static int nm_email_auth_recovery_close = 2131230950;
        public static int nm_email_auth_recovery_confirm = 2131230951;
        public static int nm_email_auth_recovery_email_address = 2131230952;
        public static int nm_email_auth_recovery_email_address_sub = 2131230953;
        public static int nm_email_auth_title = 2131230954;
        public static int nm_email_auth_title_bar = 2131230955;
        public static int nm_email_auth_title_stroke = 2131230956;
        public static int nm_email_auth_webview = 2131230957;
        public static int nm_email_auth_webview_frame = 2131230958;

        private id() {}
    }

    public static final class layout {
        public static int nm_email_auth_authenticate_view = 2131427373;
        public static int nm_email_auth_recovery_view = 2131427374;

        private layout() {}
    }

    public static final class string {
        public static int nm_email_auth_auto_signin_fail_message = 2131624050;
        public static int nm_email_auth_back = 2131624051;
        public static int nm_email_auth_close = 2131624052;
        public static int nm_email_auth_recovery_confirm = 2131624053;
        public static int nm_email_auth_recovery_description = 2131624054;
        public static int nm_email_auth_recovery_title = 2131624055;

        private string() {}
    }
}
