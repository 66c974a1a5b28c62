/* Stand-in for the crash reporter's app information (outside code): the app's id, version and folder, as set. */
package com.dravovik.crashsight.crashreport.common.info;

public class ComInfoManager {
    private static final ComInfoManager instance = new ComInfoManager();
    public String appId;
    public String appVersion;
    public String rootBaseDir;

    public static ComInfoManager getInstance() {
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public String getRootBaseDir() {
        return rootBaseDir;
    }
}
