/*
 * Every field is fixed at construction except the HTTP status, which only the three-argument
 * network constructor sets. The other constructors all lead into the four-argument one, which
 * fills a missing domain with NETMARBLES_DOMAIN; the ones without a detail code give 0.
 */
package com.zalvovan;

/** The result of every asynchronous SDK call: success is code 0. */
public class Result {
    public static final String NETMARBLES_DOMAIN = "NETMARBLES_DOMAIN";

    private final String domain;
    private final int code;
    private final int detailCode;
    private final String message;
    private int httpStatusCode;

    public Result(int code, String message) {
        this(NETMARBLES_DOMAIN, code, 0, message);
    }

    public Result(int code, int detailCode, String message) {
        this(NETMARBLES_DOMAIN, code, detailCode, message);
    }

    public Result(String domain, int code, String message) {
        this(domain, code, 0, message);
    }

    public Result(String domain, int code, int detailCode, String message) {
        // A null domain is replaced here, so getDomain never returns null.
        this.domain = domain == null ? NETMARBLES_DOMAIN : domain;
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
    }

    /** A network result: the HTTP status rides along. */
    public Result(int code, String message, int httpStatusCode) {
        this(code, message);
        this.httpStatusCode = httpStatusCode;
    }

    public boolean isSuccess() {
        // Only code decides success. Result(0, "x", 500) counts as a success even though its HTTP
        // status is 500, and a nonzero detail code is ignored.
        return code == 0;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public String toString() {
        // An httpStatusCode of 0, which every constructor but the network one leaves, is left out
        // of the text.
        return "Result{domain=" + domain + ", code=" + code + ", detailCode=" + detailCode
                + ", message=" + message + (httpStatusCode != 0 ? ", httpStatusCode=" + httpStatusCode : "") + "}";
    }
}
