/* Stand-in for ironSource's request error (an ad service): a code and its text. */
package com.ironsource.sdk.g;

public class e {
    public final int code;
    public final String message;

    public e(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
