/*
 * Tests the three services. AccessibilityService acts on the active window only while
 * "ServiceRunning" in the "SmartManager" preferences is 1. It clicks an enabled force-stop node,
 * then clicks OK in the confirmation, resets the flag to 0 and performs a global back. When force
 * stop is disabled it resets the flag and goes back without clicking. AccessibilityGuideService
 * adds one overlay view on create; tapping it removes the view and stops the service.
 * BatteryDrainAppsService counts running installed apps other than this app and posts a
 * notification that opens OptimizeActivity with them, or posts nothing when there are none.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.OptimizeActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.AppOptimizeModel;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service.AccessibilityGuideService;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service.AccessibilityService;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service.BatteryDrainAppsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ShadowAndroidProcesses.class, instrumentedPackages = "com.jaredrummler.android.processes")
public class ServicesTest {

    @After
    public void clearProcesses() {
        TestDevice.ShadowAndroidProcesses.processes.clear();
    }

    /**
     * Builds a detached node with only its text and enabled state set.
     */
    private static AccessibilityNodeInfo node(String text, boolean enabled) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setEnabled(enabled);
        return node;
    }

    /**
     * Makes a root holding the given nodes as direct children; nesting window(window(x)) places x
     * one level deeper.
     */
    private static AccessibilityNodeInfo window(AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (AccessibilityNodeInfo child : children) {
            shadowOf(root).addChild(child);
        }
        return root;
    }

    @Test
    public void accessibilityForceStopsThenConfirmsAndGoesBack() {
        AccessibilityService service = Robolectric.setupService(AccessibilityService.class);
        ShadowAccessibilityService shadow = shadowOf(service);
        // This test uses "FORCE STOP" and the next uses "Force stop", so both spellings must be
        // recognised.
        AccessibilityNodeInfo forceStop = node("FORCE STOP", true);
        shadow.setRootInActiveWindow(window(node("Mail", true), forceStop));
        // The tests pass a null event; between calls only the root window and the preference flag
        // change.
        service.onAccessibilityEvent(null);
        // While the flag is not set, nothing is clicked even though a force-stop node is present.
        assertTrue(shadowOf(forceStop).getPerformedActions().isEmpty());

        service.getSharedPreferences("SmartManager", Context.MODE_PRIVATE).edit().putInt("ServiceRunning", 1).commit();
        service.onAccessibilityEvent(null);
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(forceStop).getPerformedActions());
        // After the force-stop click there is still no back action; back comes only after the
        // confirmation.
        assertTrue(shadow.getGlobalActionsPerformed().isEmpty());

        AccessibilityNodeInfo ok = node("OK", true);
        shadow.setRootInActiveWindow(window(node("Force stop?", true), node("Cancel", true), ok));
        service.onAccessibilityEvent(null);
        // In the confirmation window only OK is clicked, then the flag drops to 0 and exactly one
        // global back is performed.
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).getPerformedActions());
        assertEquals(0, service.getSharedPreferences("SmartManager", Context.MODE_PRIVATE).getInt("ServiceRunning", -1));
        assertEquals(Collections.singletonList(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK),
                shadow.getGlobalActionsPerformed());
    }

    @Test
    public void accessibilityGoesBackWhenForceStopIsDisabled() {
        AccessibilityService service = Robolectric.setupService(AccessibilityService.class);
        service.getSharedPreferences("SmartManager", Context.MODE_PRIVATE).edit().putInt("ServiceRunning", 1).commit();
        AccessibilityNodeInfo forceStop = node("Force stop", false);
        // The disabled node sits one level below the root's child, so the search must descend into
        // nested nodes; it is not clicked, the flag still resets to 0, and one global action
        // follows.
        shadowOf(service).setRootInActiveWindow(window(window(forceStop)));
        service.onAccessibilityEvent(null);
        assertTrue(shadowOf(forceStop).getPerformedActions().isEmpty());
        assertEquals(0, service.getSharedPreferences("SmartManager", Context.MODE_PRIVATE).getInt("ServiceRunning", -1));
        assertEquals(1, shadowOf(service).getGlobalActionsPerformed().size());
    }

    @Test
    public void guideShowsOverTheSettingsAndATapClosesIt() {
        // Only create() runs, and the overlay must already be added with exactly one view.
        ServiceController<AccessibilityGuideService> controller = Robolectric.buildService(AccessibilityGuideService.class).create();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(wm);
        assertEquals(1, windows.getViews().size());
        windows.getViews().get(0).performClick();
        assertTrue(windows.getViews().isEmpty());
        // The tap removes the overlay and the service stops itself; destroy afterwards must leave
        // no views and not fail on the already removed one.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void drainNotificationCountsTheRunningUserAppsAndOpensOptimize() throws Exception {
        TestDevice.installApp("com.example.mail", "Mail", 0);
        TestDevice.installApp("com.example.maps", "Maps", 0);
        // A real sleeping process gives Mail a live pid that uses no CPU, while Maps gets the test
        // JVM's own busy pid.
        Process sleeper = new ProcessBuilder("sleep", "30").start();
        try {
            TestDevice.runProcess("com.example.mail", (int) sleeper.pid());
            TestDevice.runProcess("com.example.maps", (int) ProcessHandle.current().pid());
            // The uninstalled package and this app's own package are excluded from the count, so
            // the notification text must report 2.
            TestDevice.runProcess("com.example.notinstalled", 3);
            TestDevice.runProcess(RuntimeEnvironment.getApplication().getPackageName(), 4);
            Robolectric.buildService(BatteryDrainAppsService.class).create().startCommand(0, 1);
        } finally {
            // The sleeper is destroyed in finally so it does not outlive the test even if the
            // service start throws.
            sleeper.destroy();
        }
        Context context = RuntimeEnvironment.getApplication();
        // The service records "servicerunning" = true in the "settings" preferences.
        assertTrue(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("servicerunning", false));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.drain_notification, 2), shadowOf(notification).getContentText());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OptimizeActivity.class.getName(), open.getComponent().getClassName());
        ArrayList<AppOptimizeModel> apps = (ArrayList<AppOptimizeModel>) open.getSerializableExtra("apps");
        // The extra must list Mail then Maps, keeping Maps' pid; Mail's CPU is "0" while the JVM's
        // is above zero.
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps"),
                Arrays.asList(apps.get(0).getPackageName(), apps.get(1).getPackageName()));
        assertEquals((int) ProcessHandle.current().pid(), apps.get(1).getAppPid());
        assertEquals("0", apps.get(0).getAppcpu());
        assertTrue(Integer.parseInt(apps.get(1).getAppcpu()) > 0);
    }

    @Test
    public void noDrainingAppsPostsNoNotification() {
        // With no installed apps or registered processes, no notification is posted.
        Robolectric.buildService(BatteryDrainAppsService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().size() > 0);
    }
}
