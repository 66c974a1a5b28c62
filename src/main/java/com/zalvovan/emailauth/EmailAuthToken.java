package com.zalvovan.emailauth;

/** The email session: access token, user key and its expiry (epoch seconds). */
public class EmailAuthToken {
    /**
     * The empty defaults make a new token invalid until it is filled.
     */
    public String accessToken = "";
    public String userKey = "";
    public long expiresIn;

    public EmailAuthToken() {
    }

    /** Signed in, and not expired. */
    public boolean isSessionValid() {
        // Compares seconds. For example, expiresIn 1000 is valid only while currentTimeMillis /
        // 1000 is below 1000.
        return accessToken != null && !accessToken.isEmpty() && userKey != null && !userKey.isEmpty()
                && expiresIn > System.currentTimeMillis() / 1000;
    }
}
