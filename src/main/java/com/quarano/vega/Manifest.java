/*
 * Holds the cross-user interaction permission name as a string constant.
 */
package com.quarano.vega;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String INTERACT_ACROSS_USERS="android.permission.INTERACT_ACROSS_USERS";
    }
}
