/* Stand-in for ironSource's request callback (an ad service): success, or an error. */
package com.ironsource.sdk.k;

import com.ironsource.sdk.g.e;
import com.ironsource.sdk.h.c;

public interface f {
    void a(c message);

    void a(c message, e error);
}
