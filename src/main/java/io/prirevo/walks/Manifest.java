/*
 * Exposes the app's custom permission names as string constants inside a nested permission class.
 */
package io.prirevo.walks;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="io.prirevo.walks.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="io.prirevo.walks.permission.MAPS_RECEIVE";
    }
}
