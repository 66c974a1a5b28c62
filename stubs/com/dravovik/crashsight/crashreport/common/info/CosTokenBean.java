/* Stand-in for the crash reporter's object-storage token (outside code). */
package com.dravovik.crashsight.crashreport.common.info;

public class CosTokenBean {
    public String bucket;
    public String region;
    public String domain;
    public String tmpSecretId;
    public String tmpSecretKey;
    public String sessionToken;
    public String expiration;
    public int vendor;
    public long startTime;
    public long expiredTime;
    public long serverTime;
    public long serverClientTimeGap;

    /** Filled, and not expired by the server's clock (expiredTime in seconds; 0 never expires). */
    public boolean isValid() {
        boolean filled = bucket != null && region != null && domain != null && tmpSecretId != null && tmpSecretKey != null
                && sessionToken != null;
        return filled && (expiredTime == 0 || expiredTime * 1000 > System.currentTimeMillis() + serverClientTimeGap);
    }
}
