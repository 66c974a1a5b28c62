/* Stand-in for ironSource's message texts (an ad service): the text for a message code. */
package com.ironsource.environment;

public class a_2$1 {
    public static String a(int code) {
        return "request failed with code " + code;
    }
}
