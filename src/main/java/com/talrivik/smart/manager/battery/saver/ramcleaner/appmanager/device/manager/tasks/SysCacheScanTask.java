/*
 * Runs on the AsyncTask background thread. It calls onBegin, then for each installed app invokes
 * the hidden getPackageSizeInfo and blocks until that app answers or five seconds pass, so at most
 * one request waits at a time. Each answer with a positive cache size becomes a JunkInfo, which is
 * added to the shared list and passed to onProgress on the observer's binder thread. onFinish gets
 * a copy of the list. No callback runs on the main thread, so the callback must move any UI work
 * there itself.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.tasks;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.callbacks.IScanCallback;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.JunkInfo;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.util.ContextUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Asks the package manager for every installed app's cache size, one app at a time, and reports
 * each app with cache as a JunkInfo.
 */
public class SysCacheScanTask extends AsyncTask<Void, Void, Void> {
    /**
     * How long to wait for one app's answer; an app that does not answer in time is passed over.
     */
    private static final long ANSWER_TIMEOUT_SECONDS = 5;
    private final IScanCallback mCallback;

    public SysCacheScanTask(IScanCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mCallback.onBegin();
        final ArrayList<JunkInfo> junks = new ArrayList<>();
        PackageManager pm = ContextUtil.sApplicationContext.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        try {
            // Hidden API, looked up by reflection
            Method getPackageSizeInfo = pm.getClass().getMethod(
                    "getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            for (ApplicationInfo app : apps) {
                // Each app gets its own zero-permit semaphore. A late answer from an app that
                // timed out releases only its own semaphore and cannot unblock the wait for a
                // later app.
                final Semaphore answered = new Semaphore(0);
                getPackageSizeInfo.invoke(pm, app.packageName, new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                        // Failed answers and apps with no cache add nothing but still release the
                        // wait.
                        if (succeeded && pStats.cacheSize > 0) {
                            JunkInfo info = new JunkInfo();
                            info.mSize = pStats.cacheSize;
                            // The lock is needed because a late answer can add to the list while
                            // the loop goes on or while the final copy is made.
                            synchronized (junks) {
                                junks.add(info);
                            }
                            mCallback.onProgress(info);
                        }
                        answered.release();
                    }
                });
                // The result is ignored, so a timeout just moves on to the next app. An interrupt
                // throws InterruptedException and ends the loop through the catch below.
                answered.tryAcquire(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // Any failure stops the remaining apps, but onFinish still runs with the items
            // collected so far.
            e.printStackTrace();
        }
        synchronized (junks) {
            // The copy is taken under the lock, so answers that arrive after this point do not
            // change what the callback received.
            mCallback.onFinish(new ArrayList<>(junks));
        }
        return null;
    }
}
