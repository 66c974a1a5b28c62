package net.zalvovan.m.billing.raven;

public final class R {
    private R(){

    }

    public static final class string {
        private string() {}
        public static int nm_iap_deeplink_failed_to_purchase = 2131624059;
        public static int nm_iap_deeplink_ok = 2131624060;
        public static int nm_iap_deeplink_pending_purchase = 2131624061;
        public static int nm_iap_deeplink_purchase_amount_limit = 2131624062;
        public static int nm_iap_deeplink_purchase_inspection = 2131624063;
        public static int nm_iap_deeplink_purchase_max_number = 2131624064;
        public static int nm_iap_deeplink_purchase_max_number_purchase = 2131624065;
        public static int nm_iap_deeplink_purchase_not_receive = 2131624066;
        public static int nm_iap_deeplink_purchase_unavailable_time = 2131624067;
    }
}
