/*
 * An immutable coupon page look, built through Builder; dim is its only option.
 */
package com.zalvovan.uiview;

/** How the coupon page looks: whether it dims the game behind it. */
public class CouponViewConfiguration {
    private final boolean useDim;

    /**
     * Copies the builder's value, so later builder changes do not reach a configuration that is
     * already built.
     */
    private CouponViewConfiguration(Builder builder) {
        this.useDim = builder.useDim;
    }

    public boolean isUseDim() {
        return useDim;
    }

    public static class Builder {
        /**
         * Dimming is on unless setUseDim(false) is called before build.
         */
        private boolean useDim = true;

        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        public CouponViewConfiguration build() {
            return new CouponViewConfiguration(this);
        }
    }

    @Override
    public String toString() {
        return "CouponViewConfiguration{useDim=" + useDim + "}";
    }
}
