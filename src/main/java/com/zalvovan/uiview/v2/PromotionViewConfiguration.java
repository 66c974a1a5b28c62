/*
 * Holds the pop-up stroke colour and the dim flag. Builder always yields the same defaults, and
 * copy gives a separate instance whose setters leave the original untouched.
 */
package com.zalvovan.uiview.v2;

/** How the promotion pop-ups look; the server's answer may change a copy's stroke colour and dim. */
public class PromotionViewConfiguration {
    private String strokeColor;
    private boolean useDim;

    private PromotionViewConfiguration(String strokeColor, boolean useDim) {
        this.strokeColor = strokeColor;
        this.useDim = useDim;
    }

    public static class Builder {
        public PromotionViewConfiguration build() {
            // Every build gives this fixed colour with dim on; there are no options to change them
            // before building.
            return new PromotionViewConfiguration("#FFCC00", true);
        }
    }

    /**
     * Both fields are a String and a boolean, so changing the copy never reaches the original.
     */
    public PromotionViewConfiguration copy() {
        return new PromotionViewConfiguration(strokeColor, useDim);
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public boolean isUseDim() {
        return useDim;
    }

    public void setUseDim(boolean useDim) {
        this.useDim = useDim;
    }

    @Override
    public String toString() {
        return "PromotionViewConfiguration{strokeColor=" + strokeColor + ", useDim=" + useDim + "}";
    }
}
