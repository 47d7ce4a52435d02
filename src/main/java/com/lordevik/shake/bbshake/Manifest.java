/*
 * Declares the package's C2D_MESSAGE permission name as a string constant.
 */
package com.lordevik.shake.bbshake;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lordevik.shake.bbshake" +
                ".permission.C2D_MESSAGE";
    }
}
