/*
 * Holds the MAPS_RECEIVE permission name as a string constant.
 */
package com.cynovik.treasurehunt;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.cynovik.treasurehunt.permission.MAPS_RECEIVE";
    }
}
