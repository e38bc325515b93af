/*
 * Covers the lower part of the screen with a full-width overlay window built from the
 * accessibility_guide layout when the service is created. The overlay stays until the user taps
 * it, which removes it and stops the service, or until the service is destroyed. removeGuide
 * clears mGuideView after removing it, so the tap path followed by onDestroy removes the view only
 * once.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;

/**
 * Lays a guide over the accessibility settings telling the user to turn this app on; a tap on it
 * closes it.
 */
public class AccessibilityGuideService extends Service {
    private WindowManager mWindowManager;
    private View mGuideView;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so it offers no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mGuideView = LayoutInflater.from(this).inflate(R.layout.accessibility_guide, null);
        // Android 8 and later refuse TYPE_PHONE for app overlays, so TYPE_APPLICATION_OVERLAY is
        // used there. Both types need the draw-over-other-apps permission, or addView fails.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE also sends touches outside the view to the windows behind, so the
        // settings screen under the guide stays usable.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        mGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeGuide();
                stopSelf();
            }
        });
        mWindowManager.addView(mGuideView, params);
    }

    @Override
    public void onDestroy() {
        removeGuide();
        super.onDestroy();
    }

    private void removeGuide() {
        // The null check makes a second call a no-op; removing a view that is no longer attached
        // would throw.
        if (mGuideView != null) {
            mWindowManager.removeView(mGuideView);
            mGuideView = null;
        }
    }
}
