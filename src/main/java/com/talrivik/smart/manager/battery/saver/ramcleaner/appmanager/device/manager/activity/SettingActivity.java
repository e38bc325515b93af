/*
 * Settings screen with a notification switch and links to share the app, rate it, and open a
 * privacy policy page, plus a banner ad. onCreate binds views and opens the "settings" preferences
 * in initialize, then action syncs the switch from the "checkbox" preference and attaches the
 * click and check listeners. The switch's state is the only thing written back, together with
 * starting or stopping BatteryDrainAppsService.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service.BatteryDrainAppsService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingActivity extends AppCompatActivity {

    SwitchCompat mSwitchRamNotification;
    TextView mShare, mRate_us, mPrivacy_Policy;
    /**
     * Static flag, so it is shared by every instance. initialize sets it to true each time the
     * screen is created, and nothing in this class resets it.
     */
    public static boolean setting;

    Context context;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    LinearLayout mAdLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        initialize();
        action();
    }

    private void initialize() {
        this.setting = true;
        this.context = SettingActivity.this;
        mSwitchRamNotification = findViewById(R.id.swRamNotification);
        mShare = findViewById(R.id.mShare);
        mRate_us = findViewById(R.id.mRate_us);
        mPrivacy_Policy = findViewById(R.id.mPrivacy_Policy);
        // The "settings" file is opened in private mode. One editor is kept in a field so the
        // switch listener can reuse it for each toggle.
        sharedPreferences = context.getSharedPreferences("settings", context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        mAdLayout = findViewById(R.id.adView_layout);
        //AdListener
        AdView adView = findViewById(R.id.adView);
        // The ad container starts out however the layout defines it and is only made visible once
        // an ad has actually loaded.
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void action() {
        // A missing key defaults to true, so on first run the switch shows as on. The call is made
        // before the check listener is attached, so this restore does not start the service.
        boolean checkbox = sharedPreferences.getBoolean("checkbox", true);
        if (checkbox) {
            mSwitchRamNotification.setChecked(true);
        }

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharintent = new Intent(Intent.ACTION_SEND);
                sharintent.setType("text/plain");
                // The share text carries this app's own package name, so the link follows whatever
                // package the build is installed under.
                sharintent.putExtra(Intent.EXTRA_TEXT, "Download this Application from https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(sharintent, "Share"));
            }
        });

        mRate_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first attempt uses the market: scheme, which only resolves when a store app
                // is installed. Without one, the ActivityNotFoundException falls back to a web URL
                // with the same package id.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/details?id="
                                    + getPackageName()));
                    startActivity(intent);
                }
            }
        });

        mPrivacy_Policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://policy.example/site/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // If no app can handle the VIEW intent, the failure is only logged and the click
                // does nothing visible.
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        mSwitchRamNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on starts the service and records true. Turning it off stops
                // the service, records false, and also clears "servicerunning". commit writes
                // synchronously, so the value is saved before the listener returns.
                if (isChecked) {
                    startService(new Intent(getBaseContext(), BatteryDrainAppsService.class));
                    editor.putBoolean("checkbox", true);
                    editor.commit();
                } else {
                    stopService(new Intent(getBaseContext(), BatteryDrainAppsService.class));
                    editor.putBoolean("checkbox", false);
                    editor.putBoolean("servicerunning", false);
                    editor.commit();
                }
            }
        });
    }
}
