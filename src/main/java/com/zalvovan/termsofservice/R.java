package com.zalvovan.termsofservice;

public final class R {
    private R() {}

    public static final class color {
        public static int nm_tos_age_background = 2131034220;
        public static int nm_tos_age_button_text = 2131034221;
        public static int nm_tos_age_content_1 = 2131034222;
        public static int nm_tos_age_content_2 = 2131034223;
        public static int nm_tos_age_content_3 = 2131034224;
        public static int nm_tos_age_content_4 = 2131034225;
        public static int nm_tos_age_not_selected = 2131034226;
        public static int nm_tos_age_title = 2131034227;
        public static int nm_tos_multiple_agree_color = 2131034228;

        private color() {
        }
    }

    public static final class dimen {
        public static int nm_tos_age_button_height = 2131099827;
        public static int nm_tos_age_button_text_size = 2131099828;
        public static int nm_tos_age_content_1_text_size = 2131099829;
        public static int nm_tos_age_content_2_text_size = 2131099830;
        public static int nm_tos_age_content_4_text_size = 2131099831;
        public static int nm_tos_age_content_margin_weight = 2131099832;
        public static int nm_tos_age_content_weight = 2131099833;
        public static int nm_tos_age_title_text_size = 2131099834;
        public static int nm_tos_age_weight_1 = 2131099835;
        public static int nm_tos_age_weight_10 = 2131099836;
        public static int nm_tos_age_weight_2 = 2131099837;
        public static int nm_tos_age_weight_3 = 2131099838;
        public static int nm_tos_age_weight_4 = 2131099839;
        public static int nm_tos_age_weight_5 = 2131099840;
        public static int nm_tos_age_weight_6 = 2131099841;
        public static int nm_tos_age_weight_7 = 2131099842;
        public static int nm_tos_age_weight_8 = 2131099843;
        public static int nm_tos_age_weight_9 = 2131099844;
        public static int nm_tos_age_weight_height_bottom = 2131099845;
        public static int nm_tos_age_weight_height_center = 2131099846;
        public static int nm_tos_age_weight_height_top = 2131099847;
        public static int nm_tos_age_weight_width_center = 2131099848;
        public static int nm_tos_age_weight_width_left = 2131099849;
        public static int nm_tos_age_weight_width_right = 2131099850;
        public static int nm_tos_background_width = 2131099851;
        public static int nm_tos_content_3_text_size = 2131099852;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int nm_tos_age_background = 2131165366;
        public static int nm_tos_multiple_agree_disable = 2131165367;
        public static int nm_tos_multiple_agree_drawable = 2131165368;
        public static int nm_tos_multiple_agree_enable = 2131165369;
        public static int nm_tos_multiple_all_check = 2131165370;
        public static int nm_tos_multiple_all_check_checked = 2131165371;
        public static int nm_tos_multiple_all_check_drawable = 2131165372;
        public static int nm_tos_multiple_check = 2131165373;
        public static int nm_tos_multiple_check_checked = 2131165374;
        public static int nm_tos_multiple_check_drawable = 2131165375;
        public static int nm_tos_multiple_detail_button = 2131165376;
        public static int nm_tos_multiple_item_background = 2131165377;
        public static int nm_tos_multiple_item_background_without_bottom_border = 2131165378;
        public static int nm_tos_single_agree_background = 2131165379;
        public static int nm_tos_single_agree_background_enabled = 2131165380;
        public static int nm_tos_single_agree_check = 2131165381;
        public static int nm_tos_single_agree_check_enabled = 2131165382;
        public static int nm_tos_single_agree_drawable = 2131165383;
        public static int nm_tos_single_progressbar = 2131165384;

        private drawable() {
        }
    }

    public static final class id {
        public static int nm_tos_age_button = 2131230976;
        public static int nm_tos_age_line = 2131230977;
        public static int nm_tos_age_linearLayout = 2131230978;
        public static int nm_tos_age_progress = 2131230979;
        public static int nm_tos_age_text = 2131230980;
        public static int nm_tos_age_text_small = 2131230981;
        public static int nm_tos_agree_button = 2131230982;
        public static int nm_tos_agree_button_layout = 2131230983;
        public static int nm_tos_agree_imageview = 2131230984;
        public static int nm_tos_agree_textview = 2131230985;
        public static int nm_tos_background = 2131230986;
        public static int nm_tos_button_layout = 2131230987;
        public static int nm_tos_cancel_button_layout = 2131230988;
        public static int nm_tos_cancel_imageview = 2131230989;
        public static int nm_tos_cancel_textview = 2131230990;
        public static int nm_tos_cpp_email_bottom = 2131230991;
        public static int nm_tos_cpp_email_top = 2131230992;
        public static int nm_tos_cpp_error_layout = 2131230993;
        public static int nm_tos_cpp_main = 2131230994;
        public static int nm_tos_cpp_title = 2131230995;
        public static int nm_tos_error_layout = 2131230996;
        public static int nm_tos_floating_back = 2131230997;
        public static int nm_tos_item_checkbox = 2131230998;
        public static int nm_tos_item_detail_button = 2131230999;
        public static int nm_tos_list = 2131231000;
        public static int nm_tos_main_frame = 2131231001;
        public static int nm_tos_privacy_policy_link_text = 2131231002;
        public static int nm_tos_progressbar = 2131231003;
        public static int nm_tos_round_layout = 2131231004;
        public static int nm_tos_safe_area = 2131231005;
        public static int nm_tos_select_all_checkbox = 2131231006;
        public static int nm_tos_title = 2131231007;
        public static int nm_tos_title_text = 2131231008;

        private id() {
        }
    }

    public static final class layout {
        public static int nm_tos_age = 2131427379;
        public static int nm_tos_cpp_email = 2131427380;
        public static int nm_tos_multiple = 2131427381;
        public static int nm_tos_multiple_item = 2131427382;
        public static int nm_tos_multiple_item_privacy_policy = 2131427383;
        public static int nm_tos_multiple_item_select_all = 2131427384;
        public static int nm_tos_single = 2131427385;

        private layout() {
        }
    }

    public static final class string {
        public static int nm_terms_of_service_agree = 2131624070;
        public static int nm_terms_of_service_date_format = 2131624071;
        public static int nm_terms_of_service_disagree = 2131624072;
        public static int nm_terms_of_service_optional = 2131624073;
        public static int nm_terms_of_service_required = 2131624074;
        public static int nm_terms_of_service_select_all = 2131624075;
        public static int nm_terms_of_service_title = 2131624076;
        public static int nm_tos_age_1 = 2131624077;
        public static int nm_tos_age_2 = 2131624078;
        public static int nm_tos_age_3 = 2131624079;
        public static int nm_tos_age_4 = 2131624080;
        public static int nm_tos_age_5 = 2131624081;
        public static int nm_tos_confirm = 2131624082;
        public static int nm_tos_coppa_ok = 2131624083;
        public static int nm_tos_coppa_unexpected_error = 2131624084;
        public static int nm_tos_cpp_6 = 2131624085;
        public static int nm_tos_cpp_7 = 2131624086;
        public static int nm_tos_cpp_8 = 2131624087;
        public static int nm_tos_not_show_today = 2131624088;
        public static int nm_tos_privacy_policy_link = 2131624089;
        public static int nm_tos_privacy_policy_message = 2131624090;
        public static int nm_tos_unexpected_error = 2131624091;

        private string() {
        }
    }
}
