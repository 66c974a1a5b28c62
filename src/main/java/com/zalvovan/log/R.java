package com.zalvovan.log;

public final class R {
    private R() {
    }
}
