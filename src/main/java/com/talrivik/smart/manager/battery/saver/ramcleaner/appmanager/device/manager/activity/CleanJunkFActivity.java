/*
 * Does all its work in onCreate and never sets a layout. It first checks the cache-clearing
 * permission; without it, it shows a toast and closes before anything is freed. With it, it calls
 * the package manager's free-storage method through reflection, then shows a toast of
 * StorageActivity.getTotalSize() formatted by CleanUtil and finishes.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity;

import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.Manifest;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.util.CleanUtil;

import java.lang.reflect.Method;

/**
 * Frees every app's cache (before Android 6), reports the size the storage scan found and closes.
 */
public class CleanJunkFActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CLEAR_APP_CACHE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.no_clear_cache_permission, Toast.LENGTH_SHORT).show();
            finish();
            // finish() only schedules the close and does not leave onCreate, so without this
            // return the freeing and the size toast would still run.
            return;
        }
        PackageManager pm = getPackageManager();
        try {
            // Hidden API, looked up by reflection; asking for all storage frees every cache.
            Method freeStorageAndNotify = pm.getClass().getMethod(
                    "freeStorageAndNotify", long.class, IPackageDataObserver.class);
            freeStorageAndNotify.invoke(pm, Long.MAX_VALUE, null);
        } catch (Exception e) {
            // A failed lookup or call, such as NoSuchMethodException where the method is absent,
            // is only logged, and the size toast below still shows.
            e.printStackTrace();
        }
        // The size is shown whether or not the free call succeeded.
        Toast.makeText(this, CleanUtil.formatShortFileSize(this, StorageActivity.getTotalSize()),
                Toast.LENGTH_SHORT).show();
        finish();
    }
}
