/*
 * Holds the custom permission name for cloud-to-device message delivery.
 */
package com.galtavia.backstage;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brarovio.evanescence.permission.C2D_MESSAGE";
    }
}
