package com.zalvovan.pgs;

public final class R {
    private R() {}
}
