/*
 * Reacts to every accessibility event, but acts only while the "ServiceRunning" int in the
 * "SmartManager" preferences is 1. Each event searches the active window for nodes labelled "Force
 * stop" and "OK". An enabled Force stop is clicked, which brings up the confirm dialog on a later
 * event. That dialog's OK is then clicked, the flag is reset to 0 and Back leaves the screen.
 * isAccessibilitySettingsOn tells callers whether the user has enabled this service.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * While "ServiceRunning" is 1, presses Force stop on the app details screen that
 * OptimizeActivity opened, confirms with OK and goes back.
 */
public class AccessibilityService extends android.accessibilityservice.AccessibilityService {

    /**
     * True when accessibility is on and this service is among the enabled ones.
     */
    public static boolean isAccessibilitySettingsOn(Context context) {
        // Any value other than 1 means accessibility is off as a whole, including the default 0
        // when the setting is absent.
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services == null) {
            return false;
        }
        ComponentName self = new ComponentName(context, AccessibilityService.class);
        // The setting holds flattened component names joined by ':'. Each piece is unflattened and
        // compared with this service's ComponentName, so both the short ".Class" form and the full
        // class form match.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(services);
        for (String service : splitter) {
            // A malformed piece unflattens to null, and equals(null) is false, so that piece is
            // skipped.
            if (self.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        SharedPreferences sharedPreferences = getSharedPreferences("SmartManager", MODE_PRIVATE);
        AccessibilityNodeInfo root = getRootInActiveWindow();
        // The flag is read on every event and root is null when no window is active; either case
        // ends here with no action.
        if (sharedPreferences.getInt("ServiceRunning", 0) != 1 || root == null) {
            return;
        }
        // Only whole texts equal to these English labels match, ignoring case. On a device with
        // other labels neither node is found and no branch runs.
        AccessibilityNodeInfo forceStop = findByText(root, "Force stop");
        AccessibilityNodeInfo ok = findByText(root, "OK");
        // On the same screen, a Force stop button that is disabled, which is the state once the
        // app has stopped, falls through to the next branch.
        if (forceStop != null && forceStop.isEnabled()) {
            forceStop.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        } else if (forceStop != null || ok != null) {
            // The app is already stopped, or its stop was just confirmed: done.
            if (ok != null) {
                ok.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            }
            // The flag is cleared before going back, so later events on other screens click
            // nothing until something sets it to 1 again.
            sharedPreferences.edit().putInt("ServiceRunning", 0).apply();
            performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    /**
     * The first node under root whose text is the given label, ignoring case.
     */
    private static AccessibilityNodeInfo findByText(AccessibilityNodeInfo root, String label) {
        // The search is depth-first with the parent checked before its children, so the first
        // match in tree order is returned.
        if (root.getText() != null && label.equalsIgnoreCase(root.getText().toString())) {
            return root;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            AccessibilityNodeInfo child = root.getChild(i);
            // getChild can return null when the child node is no longer available; that branch is
            // skipped.
            AccessibilityNodeInfo found = child == null ? null : findByText(child, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void onInterrupt() {
    }
}
