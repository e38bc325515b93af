package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.util;

import android.content.Context;

/**
 * Holds the application context for code that has none of its own.
 */
public class ContextUtil {
    public static Context sApplicationContext;

    public static String getString(int resId) {
        return sApplicationContext.getString(resId);
    }
}
