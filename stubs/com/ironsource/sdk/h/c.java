/* Stand-in for ironSource's request message (an ad service): a request to a path. */
package com.ironsource.sdk.h;

public class c {
    private final String path;

    public c(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
