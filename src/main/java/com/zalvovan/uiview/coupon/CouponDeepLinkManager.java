package com.zalvovan.uiview.coupon;

import com.zalvovan.uiview.v2.promotion.PromotionDeepLinkManager;

/** The coupon page's deep links: the promotion's. */
public class CouponDeepLinkManager extends PromotionDeepLinkManager {
}
