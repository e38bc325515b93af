/*
 * Builds the home screen in onCreate. It starts BatteryDrainAppsService unless the "checkbox"
 * setting in the "settings" preferences is false, then wires four buttons that each start one
 * screen. The battery button first builds the drain-app list on the main thread and passes it to
 * BatteryActivity. The two static helpers measure the external storage volume with StatFs.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service.BatteryDrainAppsService;

/**
 * Home screen: opens the RAM, storage, battery and settings screens, and starts the drain
 * service when the "checkbox" setting is on.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A missing "checkbox" key counts as true, so the service starts on a first run, before
        // the setting has ever been saved.
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("checkbox", true)) {
            startService(new Intent(this, BatteryDrainAppsService.class));
        }
        findViewById(R.id.btnRam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RamActivity.class));
            }
        });
        findViewById(R.id.btnStorage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, StorageActivity.class));
            }
        });
        findViewById(R.id.btnBattery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // getBatteryDrainApps reads the package manager and /proc for every running
                // process before the screen opens. The ArrayList travels in the Bundle as a
                // Serializable, so BatteryActivity must read it back under the same "apps" key.
                bundle.putSerializable("apps", BatteryDrainAppsService.getBatteryDrainApps(MainActivity.this));
                Intent intent = new Intent(MainActivity.this, BatteryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * Total bytes of the external storage volume, found as block count times block size. Both are
     * longs, so a large volume does not overflow: 1,000,000 blocks of 4096 bytes gives
     * 4,096,000,000.
     */
    public static long getTotalExternalMemorySize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    public static long getAvailableExternalMemorySize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Available blocks leave out the blocks reserved for the system, so this is the space an
        // app can still use and is at most the total above.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
