/*
 * Helpers that simulate the device for the tests: Robolectric shadows for the running-process list
 * and per-process memory, a content provider that serves file paths by uri, and static methods
 * that install packages, write files, add processes and set memory figures. The shadows are public
 * static nested classes marked @Implements, and they take effect only when a test's Robolectric
 * configuration names them. Their data sits in static collections (processes, paths, cursors) that
 * the helpers here never reset; UserDataTest clears paths itself. waitFor lets a test block on
 * background threads while the main looper keeps advancing.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Debug;
import android.os.Looper;
import android.os.Parcel;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's side for tests: installed apps, running processes and their memory.
 */
public class TestDevice {

    /**
     * The running app processes the device reports; this machine's /proc holds none.
     */
    @Implements(AndroidProcesses.class)
    public static class ShadowAndroidProcesses {
        /**
         * Filled by runProcess and read through getRunningAppProcesses.
         */
        public static final List<AndroidAppProcess> processes = new ArrayList<>();

        @Implementation
        public static List<AndroidAppProcess> getRunningAppProcesses() {
            // Returns a copy, so callers cannot change the list the test built.
            return new ArrayList<>(processes);
        }
    }

    /**
     * ActivityManager with each process's memory: the process's pid in megabytes of PSS.
     */
    @Implements(ActivityManager.class)
    public static class ShadowMemoryActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One MemoryInfo is built per requested pid, in the same order as the pids.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                // otherPss is in kilobytes, so pid × 1024 reads as pid megabytes: pid 30 gives
                // 30720 KB, or 30 MB.
                infos[i].otherPss = pids[i] * 1024;
            }
            return infos;
        }
    }

    /**
     * MediaStore: each content uri lists the paths of its files in its first column. The last
     * cursor handed out for each uri is kept, to see whether it was closed.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Keyed by content uri; file() adds real paths here, and tests may also add paths whose
         * files do not exist.
         */
        public static final Map<Uri, List<String>> paths = new HashMap<>();
        /**
         * Overwritten on each query, so only the latest cursor for each uri is kept.
         */
        public static final Map<Uri, Cursor> cursors = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection, so the projection must be non-null; the
            // first column gets the path and every other column stays null.
            MatrixCursor cursor = new MatrixCursor(projection);
            List<String> list = paths.get(uri);
            // An unknown uri yields an empty cursor rather than null.
            for (int i = 0; list != null && i < list.size(); i++) {
                Object[] row = new Object[projection.length];
                row[0] = list.get(i);
                cursor.addRow(row);
            }
            cursors.put(uri, cursor);
            return cursor;
        }

        /**
         * The provider only serves queries: the type is null, and writes change nothing and report
         * null or 0 rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a file of the given size under external storage and, for media, lists it in
     * MediaStore.
     */
    public static File file(String path, int size, Uri media) throws Exception {
        // The path is relative to the external storage directory; missing parent folders are
        // created first.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A zero-filled array makes the file exactly size bytes long, which the size
            // assertions rely on.
            out.write(new byte[size]);
        }
        // A null media uri writes the file without listing it, as for b.png in UserDataTest.
        if (media != null) {
            if (!MediaProvider.paths.containsKey(media)) {
                MediaProvider.paths.put(media, new ArrayList<String>());
            }
            MediaProvider.paths.get(media).add(file.getAbsolutePath());
        }
        return file;
    }

    /**
     * Installs a user app with a label and code, data and cache sizes.
     */
    public static void installApp(String packageName, String label, long cacheSize) {
        // The short form passes no extra flags and an apk path under /data/app named after the
        // package.
        installApp(packageName, label, cacheSize, 0, "/data/app/" + packageName + ".apk");
    }

    public static void installApp(String packageName, String label, long cacheSize, int flags, String apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_INSTALLED is always added, so callers pass only extra flags such as
        // FLAG_UPDATED_SYSTEM_APP.
        info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.sourceDir = apk;
        PackageStats stats = new PackageStats(packageName);
        // Code and data are fixed at 1 MB each; only the cache varies, and the storage tests sum
        // those cache sizes.
        stats.codeSize = 1024 * 1024;
        stats.dataSize = 1024 * 1024;
        stats.cacheSize = cacheSize;
        // Registers the package together with its sizes in the shadow package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
    }

    /**
     * A process the device runs, named after its package.
     */
    public static void runProcess(String name, int pid) {
        // The process is built from a parcel written in the order its CREATOR reads it: the name,
        // the pid, a zero byte, then 10000 + pid; any other order would misread the fields.
        Parcel parcel = Parcel.obtain();
        parcel.writeString(name);
        parcel.writeInt(pid);
        parcel.writeByte((byte) 0);
        parcel.writeInt(10000 + pid);
        // Rewinds the parcel so the creator reads it from the start.
        parcel.setDataPosition(0);
        ShadowAndroidProcesses.processes.add(AndroidAppProcess.CREATOR.createFromParcel(parcel));
        // The parcel is recycled only after createFromParcel has read it.
        parcel.recycle();
    }

    /**
     * Sets the total and available bytes that ActivityManager's getMemoryInfo reports.
     */
    public static void setMemory(long total, long available) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = total;
        memoryInfo.availMem = available;
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(am).setMemoryInfo(memoryInfo);
    }

    /**
     * Runs the main looper until the condition holds, while background tasks work.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds of real time by failing the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // Advances the main looper by 20 ms of simulated time so posted and delayed work runs,
            // then sleeps 10 ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
