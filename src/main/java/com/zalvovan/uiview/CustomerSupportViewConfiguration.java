/*
 * A fixed customer support look: every getter returns a constant and the Builder takes no options,
 * so each built configuration behaves the same.
 */
package com.zalvovan.uiview;

/** How the customer support pages look: the SDK's defaults (title bar, progress bar, no dim). */
public class CustomerSupportViewConfiguration {
    public enum ImmersiveMode {
        NONE, USE, NOT_USE
    }

    /**
     * Each configuration holds its own default controller bar settings, although
     * isUseControllerBar returns false.
     */
    private final GameReviewViewConfiguration.ControllerBarConfiguration controllerBarConfiguration =
            new GameReviewViewConfiguration.ControllerBarConfiguration();

    private CustomerSupportViewConfiguration() {
    }

    /**
     * build() takes no settings, so it always yields the fixed values below.
     */
    public static class Builder {
        public CustomerSupportViewConfiguration build() {
            return new CustomerSupportViewConfiguration();
        }
    }

    public boolean isUseRotation() {
        return true;
    }

    public boolean isUseLocalData() {
        return false;
    }

    public ImmersiveMode getUseImmersiveSticky() {
        return ImmersiveMode.NONE;
    }

    public boolean isUseDim() {
        return false;
    }

    public boolean isUseTitleBar() {
        return true;
    }

    /**
     * A hex color string in #RRGGBB form.
     */
    public String getStrokeColor() {
        return "#FFCC00";
    }

    public boolean isUseNotShowToday() {
        return false;
    }

    public boolean isUseFloatingBackButton() {
        return false;
    }

    public boolean isUseControllerBar() {
        return false;
    }

    public boolean isUseProgressBar() {
        return true;
    }

    public GameReviewViewConfiguration.ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    @Override
    public String toString() {
        return "CustomerSupportViewConfiguration{defaults}";
    }
}
