/*
 * Holds the display options for a review view: title bars, dimming, stroke colour, progress bar
 * and a nested set of five controller-bar button flags. Values are gathered in Builder, through
 * its chained setters or by overlaying a JSONObject onto the defaults, and copied into final
 * fields when build() runs. toJSONObject() writes the same keys that Builder.setJSONObject reads,
 * with the controller-bar flags nested under their own key and ImmersiveMode stored as its int
 * value. The ControllerBarConfiguration object stays mutable and is passed along by reference.
 */
package com.zalvovan.uiview;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReviewViewConfiguration
{
    private final boolean useTitleBar;
    private final boolean useDetailTitleBar;
    private final String strokeColor;
    private final boolean useDim;
    private final boolean useControllerBar;
    private final ControllerBarConfiguration controllerBarConfiguration;
    private final boolean useProgressBar;
    private final boolean useNotShowToday;
    private final boolean useLocalData;
    private final ImmersiveMode useImmersiveSticky;

    /**
     * Private, so instances come only from Builder.build(). The flags and strokeColor are copied
     * at that moment, so later builder calls do not change them. The controllerBarConfiguration
     * reference is the same object the builder holds, so later edits to that object still show
     * here.
     */
    private GameReviewViewConfiguration(Builder builder)
    {
        this.useTitleBar = builder.useTitleBar;
        this.useDetailTitleBar = builder.useDetailTitleBar;
        this.useDim = builder.useDim;
        this.strokeColor = builder.strokeColor;
        this.useControllerBar = builder.useControllerBar;
        this.controllerBarConfiguration = builder.controllerBarConfiguration;
        this.useProgressBar = builder.useProgressBar;
        this.useNotShowToday = builder.useNotShowToday;
        this.useLocalData = builder.useLocalData;
        this.useImmersiveSticky = builder.useImmersiveSticky;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    public boolean isUseDetailTitleBar() {
        return useDetailTitleBar;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public boolean isUseDim() {
        return useDim;
    }

    public boolean isUseControllerBar() {
        return useControllerBar;
    }

    /**
     * Returns the held instance directly, so calling its setters changes what this configuration
     * reports.
     */
    public ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    @Deprecated
    public boolean isUseNotShowToday() {
        return useNotShowToday;
    }

    @Deprecated
    public boolean isUseLocalData() {
        return useLocalData;
    }

    @Deprecated
    public ImmersiveMode getUseImmersiveSticky() {
        return useImmersiveSticky;
    }

    /**
     * Starts from fixed defaults: title bars and progress bar on, dim and controller bar off,
     * stroke colour #FFCC00, ImmersiveMode.NONE. Setters and setJSONObject may be called in any
     * order, and the last write to a field wins.
     */
    public static class Builder
    {
        private static final String TAG = Builder.class.getName();

        private boolean useTitleBar = true;
        private boolean useDetailTitleBar = true;
        private boolean useDim = false;
        private String strokeColor = "#FFCC00";
        private boolean useControllerBar = false;
        /**
         * Each builder creates its own controller-bar object with all five buttons enabled;
         * setJSONObject edits this instance in place instead of replacing it.
         */
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private boolean useProgressBar = true;
        private boolean useNotShowToday = false;
        private boolean useLocalData = false;
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }

        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        public Builder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        @Deprecated
        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        @Deprecated
        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        @Deprecated
        public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        /**
         * Overlays JSON values onto what the builder holds now. Each key falls back to its current
         * value when it is absent or cannot be read as the expected type, so a partial object
         * changes only the keys it contains. A null argument changes nothing. Example: on a fresh
         * builder, {"useDim":true} sets useDim to true and keeps useTitleBar true and strokeColor
         * #FFCC00.
         */
        public Builder setJSONObject(JSONObject jsonObject) {
            if (jsonObject != null) {
                useTitleBar = jsonObject.optBoolean("useTitleBar", useTitleBar);
                useDetailTitleBar = jsonObject.optBoolean("useDetailTitleBar", useDetailTitleBar);
                strokeColor = jsonObject.optString("strokeColor", strokeColor);
                useDim = jsonObject.optBoolean("useDim", useDim);
                useControllerBar = jsonObject.optBoolean("useControllerBar", useControllerBar);

                // Merged key by key into the existing controller-bar object, so buttons the nested
                // object omits keep their current flags.
                JSONObject controlBarJsonObject = jsonObject.optJSONObject("controllerBarConfiguration");
                if (controlBarJsonObject != null) {
                    controllerBarConfiguration.setJSONObject(controlBarJsonObject);
                }

                useProgressBar = jsonObject.optBoolean("useProgressBar", useProgressBar);
                useNotShowToday = jsonObject.optBoolean("useNotShowToday", useNotShowToday);
                useLocalData = jsonObject.optBoolean("useLocalData", useLocalData);
                // The current mode's int is the fallback and is mapped back through
                // getImmersiveMode, so an absent key leaves the mode unchanged.
                useImmersiveSticky = getImmersiveMode(jsonObject.optInt("useImmersiveSticky", useImmersiveSticky.getValue()));
            }
            return this;
        }

        /**
         * Every configuration built from this builder shares the builder's current controller-bar
         * object.
         */
        public GameReviewViewConfiguration build() {
            return new GameReviewViewConfiguration(this);
        }

        /**
         * Reverse of ImmersiveMode.getValue: 1 gives USE, 2 gives NOT_USE, and 0 or any other
         * value, such as 7 or -1, reaches NONE through the shared default branch.
         */
        private ImmersiveMode getImmersiveMode(int intValue) {
            ImmersiveMode mode;

            switch (intValue) {
                case 0:
                default:
                    mode = ImmersiveMode.NONE;
                    break;
                case 1:
                    mode = ImmersiveMode.USE;
                    break;
                case 2:
                    mode = ImmersiveMode.NOT_USE;
                    break;
            }

            return mode;
        }
    }

    /**
     * Mutable set of five button flags, all true unless changed by the five-argument constructor,
     * a setter or setJSONObject.
     */
    public static class ControllerBarConfiguration
    {
        private boolean useBack = true;
        private boolean useForward = true;
        private boolean useRefresh = true;
        private boolean useBrowser = true;
        private boolean useShare = true;

        public ControllerBarConfiguration() {

        }

        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare) {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }

        public boolean isUseBack() {
            return useBack;
        }

        public void setUseBack(boolean useBack) {
            this.useBack = useBack;
        }

        public boolean isUseForward() {
            return useForward;
        }

        public void setUseForward(boolean useForward) {
            this.useForward = useForward;
        }

        public boolean isUseRefresh() {
            return useRefresh;
        }

        public void setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
        }

        public boolean isUseBrowser() {
            return useBrowser;
        }

        public void setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
        }

        public boolean isUseShare() {
            return useShare;
        }

        public void setUseShare(boolean useShare) {
            this.useShare = useShare;
        }

        /**
         * Same overlay rule as the builder: missing keys keep the current flag and a null object
         * changes nothing.
         */
        public void setJSONObject(JSONObject jsonObject) {
            if (jsonObject != null) {
                useBack = jsonObject.optBoolean("useBack", useBack);
                useForward = jsonObject.optBoolean("useForward", useForward);
                useRefresh = jsonObject.optBoolean("useRefresh", useRefresh);
                useBrowser = jsonObject.optBoolean("useBrowser", useBrowser);
                useShare = jsonObject.optBoolean("useShare", useShare);
            }
        }

        /**
         * Uses the key names setJSONObject reads; a JSONException is only printed, and whatever
         * was added before it is returned.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("useBack", useBack);
                jsonObject.put("useForward", useForward);
                jsonObject.put("useRefresh", useRefresh);
                jsonObject.put("useBrowser", useBrowser);
                jsonObject.put("useShare", useShare);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * ImmersiveMode is written as getValue(), so NOT_USE becomes 2, which getImmersiveMode turns
     * back into NOT_USE. A JSONException is printed and the partly filled object is still
     * returned.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("useTitleBar", useTitleBar);
            jsonObject.put("useDetailTitleBar", useDetailTitleBar);
            jsonObject.put("strokeColor", strokeColor);
            jsonObject.put("useDim", useDim);
            jsonObject.put("useControllerBar", useControllerBar);
            jsonObject.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            jsonObject.put("useProgressBar", useProgressBar);
            jsonObject.put("useNotShowToday", useNotShowToday);
            jsonObject.put("useLocalData", useLocalData);
            jsonObject.put("useImmersiveSticky", useImmersiveSticky.getValue());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Each constant carries the int used in JSON; Builder.getImmersiveMode holds the reverse
     * mapping, so a new constant also needs a case there.
     */
    @Deprecated
    public enum ImmersiveMode
    {
        NONE(0),
        USE(1),
        NOT_USE(2),
        ;

        int value;

        ImmersiveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
