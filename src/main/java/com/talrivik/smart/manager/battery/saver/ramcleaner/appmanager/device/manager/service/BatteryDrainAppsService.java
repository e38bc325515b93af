/*
 * Each start command sets "servicerunning" true in the "settings" preferences and builds the drain
 * list with getBatteryDrainApps. When that list is not empty, it posts or replaces notification 1,
 * whose tap opens OptimizeActivity with the list in the "apps" extra. The list comes from
 * RamActivity.getRunningAppProcessInfo, filtered through the package manager. Each entry gets a
 * CPU percent from /proc/uptime and the process's /proc/<pid>/stat times. MainActivity calls the
 * same static method directly.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.OptimizeActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.RamActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.AppOptimizeModel;
import com.jaredrummler.android.processes.models.Stat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds the running user apps and their CPU use, and posts a notification of them that opens
 * OptimizeActivity.
 */
public class BatteryDrainAppsService extends Service {
    private static final String CHANNEL_ID = "battery_drain";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Clock ticks per second of the times in /proc/<pid>/stat.
     */
    private static final int TICKS_PER_SECOND = 100;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // commit() writes the flag synchronously before the scan starts.
        getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("servicerunning", true).commit();
        ArrayList<AppOptimizeModel> apps = getBatteryDrainApps(this);
        if (!apps.isEmpty()) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist only from Android 8. Creating one again with the same id
            // does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.ram_notification), NotificationManager.IMPORTANCE_DEFAULT));
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("apps", apps);
            Intent open = new Intent(this, OptimizeActivity.class);
            open.putExtras(bundle);
            // FLAG_UPDATE_CURRENT replaces the extras of the earlier pending intent with request
            // code 0, so a tap opens the latest list. FLAG_IMMUTABLE is required for apps that
            // target Android 12.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String text = getString(R.string.drain_notification, apps.size());
            // Posting again under the same id replaces the earlier notification instead of adding
            // one, and auto-cancel removes it when tapped.
            manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_low_battery)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build());
        }
        // START_STICKY asks the system to restart the service after it is killed; the restart
        // calls onStartCommand again with a null intent, which this method does not read.
        return START_STICKY;
    }

    /**
     * The running processes named after an installed package that is neither a system app nor
     * this app, each with its pid and its whole-number CPU percent since it started.
     */
    public static ArrayList<AppOptimizeModel> getBatteryDrainApps(Context context) {
        ArrayList<AppOptimizeModel> apps = new ArrayList<>();
        double uptime;
        try {
            uptime = readUptimeSeconds();
        } catch (IOException e) {
            // No uptime gives no elapsed time, so every app shows 0.
            uptime = 0;
        }
        for (ActivityManager.RunningAppProcessInfo info : RamActivity.getRunningAppProcessInfo(context)) {
            // The process name is looked up as a package name, so a secondary process such as
            // "pkg:remote" fails the lookup and is skipped.
            String name = info.processName;
            ApplicationInfo app;
            try {
                app = context.getPackageManager().getApplicationInfo(name, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            // Apps with the FLAG_SYSTEM bit are left out, and so is this app, even though it is a
            // user app.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || name.equals(context.getPackageName())) {
                continue;
            }
            AppOptimizeModel model = new AppOptimizeModel();
            model.setAppPid(info.pid);
            model.setPackageName(name);
            try {
                Stat stat = Stat.get(info.pid);
                long ticks = stat.utime() + stat.stime();
                // starttime counts ticks since boot, so dividing it by TICKS_PER_SECOND gives its
                // start in seconds. Its difference from uptime is how long the process has lived.
                double seconds = uptime - (double) stat.starttime() / TICKS_PER_SECOND;
                // Example: utime 300 plus stime 200 gives 500 ticks. A start at 1000 ticks (10 s)
                // with uptime 110 s gives 100 s of life. 500*100/100 = 500 in long arithmetic,
                // then 500/100.0 = 5.0, which the int cast turns into "5". A non-positive
                // lifetime, as with uptime 0 after a failed read, gives "0".
                model.setAppcpu(String.valueOf(seconds > 0 ? (int) (ticks * 100 / TICKS_PER_SECOND / seconds) : 0));
            } catch (IOException e) {
                // A failed read of the stat still lists the app, with 0 percent.
                model.setAppcpu("0");
            }
            apps.add(model);
        }
        return apps;
    }

    private static double readUptimeSeconds() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader("/proc/uptime"));
        try {
            // The first whitespace-separated field of /proc/uptime is the seconds since boot, with
            // a fraction. The second field is ignored.
            return Double.parseDouble(reader.readLine().split("\\s+")[0]);
        } finally {
            // finally closes the reader even when parsing throws.
            reader.close();
        }
    }
}
