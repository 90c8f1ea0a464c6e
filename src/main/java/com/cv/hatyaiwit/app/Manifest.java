/*
 * Holds permission name strings as constants in nested class permission, shared across the app's
 * code.
 */
package com.cv.hatyaiwit.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cv.hatyaiwit.app.permission.C2D_MESSAGE";

        public static final String CALL_PRIVILEGED = "android.permission.CALL_PRIVILEGED";
    }
}
