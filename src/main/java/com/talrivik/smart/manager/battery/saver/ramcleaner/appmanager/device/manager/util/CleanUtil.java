/*
 * Two static helpers. One kills a package's background processes through the ActivityManager of
 * ContextUtil.sApplicationContext, which must be set before the call. The other formats a byte
 * count as a short, rounded size string for the given context.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

public class CleanUtil {

    /**
     * Kills the package's background processes; needs KILL_BACKGROUND_PROCESSES.
     */
    public static void killAppProcesses(String packageName) {
        ActivityManager am = (ActivityManager) ContextUtil.sApplicationContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(packageName);
    }

    public static String formatShortFileSize(Context context, long size) {
        // The text follows the context's locale and uses fewer digits than the full-size
        // formatter.
        return Formatter.formatShortFileSize(context, size);
    }
}
