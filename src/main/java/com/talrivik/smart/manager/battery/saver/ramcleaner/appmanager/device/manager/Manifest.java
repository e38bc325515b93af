/*
 * Holds the Android permission name for clearing app caches as a constant.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager;

public final class Manifest {

    public static final class permission {
        public static final String CLEAR_APP_CACHE = "android.permission.CLEAR_APP_CACHE";
    }
}
