/*
 * Holds a permission name string as a compile-time constant.
 */
package com.zalvovan.lin2ws;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.zalvovan.lin2ws.permission.C2D_MESSAGE";
    }
}
