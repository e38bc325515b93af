/*
 * Runs the battery screen: on creation it binds the views, then reads a list of apps from the
 * launching intent to show how many need optimising and to enable or disable the optimize button.
 * Each resume builds and loads a fresh interstitial ad, fills in a remaining-time estimate from
 * the battery level and wires the buttons, which open the system usage or battery saver screens or
 * hand the app list to OptimizeActivity. Leaving by back shows the ad if it has loaded, and either
 * way ends on MainActivity. Static helpers check whether a package is preinstalled and
 * platform-signed, using the package manager that initialize() stores.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.AppOptimizeModel;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class BatteryActivity extends AppCompatActivity {
    /**
     * Shared by all instances and set only in initialize(), so the static package checks below
     * need an instance to have been created first.
     */
    static PackageManager mPackageManager;
    Button mBatteryOptimize;
    TextView mBatteryRemainingTime;
    TextView mBatteryRemainingTimeHour;
    TextView mBatteryRemainingTimeMinute;
    Button mBatteryUsage;
    private Handler mHandlerBattery;
    InterstitialAd mInterstitialAd;
    TextView mOptimizeAppCount;
    Button mPowerSavingMode;
    private Runnable mTimerBattery;
    /**
     * The apps handed in under the "apps" extra; the optimize button forwards this same list to
     * OptimizeActivity.
     */
    ArrayList<AppOptimizeModel> apppkg = new ArrayList<>();
    int count = 0;
    protected int mProgressBattery = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batterylayout1);
        // Must run before onNewIntent, which writes to the count label and optimize button that
        // initialize() looks up.
        initialize();
        // It reads getIntent() rather than its parameter, so calling it here with the launch
        // intent applies the extras once on creation.
        onNewIntent(getIntent());
    }

    protected void onResume() {
        super.onResume();
        // A new ad object is built on every resume, so the listener that action() sets below must
        // be attached again each time.
        this.mInterstitialAd = new InterstitialAd(this);
        this.mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        requestNewInterstitial();
        // Runs after the ad is created because it sets the ad's close listener; it also refreshes
        // the remaining-time labels on each resume.
        action();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // With no extras at all, the label and button keep their layout defaults.
        if (getIntent().getExtras() != null) {
            this.apppkg = (ArrayList) getIntent().getSerializableExtra("apps");
            this.mOptimizeAppCount.setText(getString(R.string.optimising) + String.valueOf(this.apppkg.size()) + ' ' + getString(R.string.apps));
            // A non-empty list shows the count in red and allows optimizing; an empty list shows
            // it in green and disables the button.
            if (this.apppkg.size() > 0) {
                this.mOptimizeAppCount.setTextColor(getResources().getColor(R.color.red));
                this.mBatteryOptimize.setEnabled(true);
                return;
            }
            this.mOptimizeAppCount.setTextColor(getResources().getColor(R.color.green));
            this.mBatteryOptimize.setEnabled(false);
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        this.mInterstitialAd.loadAd(adRequest);
    }

    private void initialize() {
        this.mHandlerBattery = new Handler();
        mPackageManager = getApplicationContext().getPackageManager();
        this.mBatteryUsage = findViewById(R.id.battery_detail);
        this.mBatteryOptimize = findViewById(R.id.optimize);
        this.mPowerSavingMode = findViewById(R.id.powersavingmode);
        this.mOptimizeAppCount = findViewById(R.id.txt_optimise_apps);
        this.mBatteryRemainingTimeHour = findViewById(R.id.txt_battery_remaining_time_hour);
        this.mBatteryRemainingTimeMinute = findViewById(R.id.txt_battery_remaining_time_minute);
    }

    private void action() {
        remainingtime();
        this.mBatteryUsage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
                // Starting only when something resolves the action avoids an
                // ActivityNotFoundException on devices without a power usage screen.
                if (BatteryActivity.this.getPackageManager().resolveActivity(intent, 0) != null) {
                    BatteryActivity.this.startActivity(intent);
                }
            }
        });
        this.mPowerSavingMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
                ResolveInfo resolveInfo = BatteryActivity.this.getPackageManager().resolveActivity(intent, 0);

                try {
                    if (resolveInfo != null) {
                        BatteryActivity.this.startActivityForResult(intent, 123);
                    } else {
                        // With no battery saver screen to open, it writes a brightness of 50 to
                        // system settings instead.
                        Settings.System.putInt(BatteryActivity.this.getApplicationContext().getContentResolver(), "screen_brightness", 50);
                    }
                } catch (Exception e) {
                    try {
                        // If starting the settings screen or the first write throws, a brightness
                        // of 70 is tried; lacking the write permission is swallowed below.
                        Settings.System.putInt(BatteryActivity.this.getApplicationContext().getContentResolver(), "screen_brightness", 70);
                    } catch (SecurityException denied) {
                        // Without the right to write settings, brightness stays as it is.
                    }
                }
            }
        });
        this.mBatteryOptimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("apps", BatteryActivity.this.apppkg);
                Intent search = new Intent(BatteryActivity.this.getBaseContext(), OptimizeActivity.class);
                search.putExtras(bundle);
                BatteryActivity.this.startActivity(search);
                // The battery screen finishes, so going back from OptimizeActivity does not return
                // here.
                BatteryActivity.this.finish();
            }
        });
        this.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads the next ad before leaving, then ends on MainActivity, the same place back
                // press reaches when no ad is shown.
                BatteryActivity.this.requestNewInterstitial();
                BatteryActivity.this.startActivity(new Intent(BatteryActivity.this, MainActivity.class));
                BatteryActivity.this.finish();
            }
        });
    }

    public void onBackPressed() {
        // If the ad is loaded, navigation waits for it to close and the close listener does the
        // move to MainActivity.
        if (this.mInterstitialAd.isLoaded()) {
            this.mInterstitialAd.show();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    protected void onPause() {
        super.onPause();
        this.mHandlerBattery.removeCallbacks(this.mTimerBattery);
    }

    void remainingtime() {
        int level = 0;
        // A null receiver only returns the last sticky battery broadcast without registering
        // anything, so nothing needs unregistering.
        Intent batteryStatus = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra("level", 0);
        }
        // The estimate is a fixed table keyed by 10-point bands of the level; for example a level
        // of 75 falls in the 71 to 80 band and shows 15 hours 25 minutes.
        if (level > 90) {
            this.mBatteryRemainingTimeHour.setText("19");
            this.mBatteryRemainingTimeMinute.setText("35");
        } else if (level > 80 && level <= 90) {
            this.mBatteryRemainingTimeHour.setText("17");
            this.mBatteryRemainingTimeMinute.setText("34");
        } else if (level > 70 && level <= 80) {
            this.mBatteryRemainingTimeHour.setText("15");
            this.mBatteryRemainingTimeMinute.setText("25");
        } else if (level > 60 && level <= 70) {
            this.mBatteryRemainingTimeHour.setText("14");
            this.mBatteryRemainingTimeMinute.setText("05");
        } else if (level > 50 && level <= 60) {
            this.mBatteryRemainingTimeHour.setText("12");
            this.mBatteryRemainingTimeMinute.setText("45");
        } else if (level > 40 && level <= 50) {
            this.mBatteryRemainingTimeHour.setText("10");
            this.mBatteryRemainingTimeMinute.setText("13");
        } else if (level > 30 && level <= 40) {
            this.mBatteryRemainingTimeHour.setText("7");
            this.mBatteryRemainingTimeMinute.setText("19");
        } else if (level > 20 && level <= 30) {
            this.mBatteryRemainingTimeHour.setText("5");
            this.mBatteryRemainingTimeMinute.setText("35");
        } else if (level > 10 && level <= 20) {
            this.mBatteryRemainingTimeHour.setText("2");
            this.mBatteryRemainingTimeMinute.setText("21");
        } else if (level <= 10) {
            this.mBatteryRemainingTimeHour.setText("1");
            this.mBatteryRemainingTimeMinute.setText("21");
        }
    }

    /**
     * True only for packages flagged system or updated-system that are also signed like the
     * platform. Unknown packages give false; null throws.
     */
    public static boolean isAppPreLoaded(String packageName) {
        if (packageName == null) {
            throw new IllegalArgumentException("Package name can not be null");
        }
        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
            // The mask passes if either flag is set, so an updated system app counts here just
            // like one still on the system image.
            if (applicationInfo == null || (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                return false;
            }
            // Passing the flag check is not enough; the package must also share the platform's
            // signature.
            return isSystemApp(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Compares the package's first signature with that of the "android" package. Unknown packages
     * give false.
     */
    public static boolean isSystemApp(String packageName) {
        try {
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // The "android" package carries the platform's signing certificate, which serves as
            // the reference.
            PackageInfo platformInfo = mPackageManager.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            // Only the first signature of each package is compared, so packages with several
            // signers are judged on their first one alone.
            return packageInfo != null && packageInfo.signatures != null && platformInfo.signatures[0].equals(packageInfo.signatures[0]);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Uses the given context's package manager rather than the static field, so it works
            // without any BatteryActivity having been created.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
