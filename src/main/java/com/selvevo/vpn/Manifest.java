/*
 * Holds the app's custom permission name as a string constant.
 */
package com.selvevo.vpn;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.selvevo.vpn.permission.C2D_MESSAGE";
    }
}
