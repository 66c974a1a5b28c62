/*
 * Outcome passed to request callbacks: a code, a message and an extra data map, which stay -1 and
 * "unknown" until the handler fills them in.
 */
package com.zalvovan.emailauth;

import java.util.HashMap;
import java.util.Map;

public class Response {
    public int resultCode = -1;
    public String resultMessage = "unknown";
    public Map<String, Object> resultData = new HashMap<>();

    @Override
    public String toString() {
        return "Response{" +
                "resultCode=" + resultCode +
                ", resultMessage='" + resultMessage + '\'' +
                ", resultData=" + resultData +
                '}';
    }
}
