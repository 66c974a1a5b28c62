package com.zalvovan.ja1;

public final class R {
    private R() {}
}
