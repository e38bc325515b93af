/*
 * Tests OptimizeActivity, which lists the apps handed to it in the "apps" extra. An optimize tap
 * follows the permission state. Without overlay permission it opens that grant screen. With
 * accessibility off it opens accessibility settings and starts AccessibilityGuideService. With
 * both granted it starts AccessibilityService, opens the app's details page, stores ServiceRunning
 * = 1 and drops the row. The @Before method installs two apps and opens the screen with both, so
 * every test starts from two rows. Back returns the remaining apps to BatteryActivity, and a final
 * test covers AccessibilityService.isAccessibilitySettingsOn.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.BatteryActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.OptimizeActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service.AccessibilityGuideService;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service.AccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptimizeActivityTest {
    private ActivityController<OptimizeActivity> controller;
    private OptimizeActivity activity;
    private ListView list;

    @Before
    public void openWithTwoApps() {
        TestDevice.installApp("com.example.mail", "Mail", 0);
        TestDevice.installApp("com.example.maps", "Maps", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptimizeActivity.class);
        // The list comes from BatteryActivityTest.apps, passed under the same "apps" key the
        // activity reads.
        intent.putExtra("apps", BatteryActivityTest.apps("com.example.mail", "com.example.maps"));
        controller = Robolectric.buildActivity(OptimizeActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.mOptimize);
    }

    private View row(int position) {
        // Builds a fresh row view from the adapter on each call, so it does not depend on the
        // ListView having laid out its children.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Turns accessibility on and lists two services separated by a colon, this app's service being
     * second, so the check must find it among several entries and not only at the start.
     */
    private void enableAccessibility() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:" + context.getPackageName() + "/" + AccessibilityService.class.getName());
    }

    @Test
    public void rowsShowIconLabelAndCpu() {
        assertEquals(2, list.getAdapter().getCount());
        View row = row(1);
        assertEquals("Maps", ((TextView) row.findViewById(R.id.appname)).getText().toString());
        assertEquals("CPU:12.0%", ((TextView) row.findViewById(R.id.cpuusage)).getText().toString());
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.appicon)).getDrawable());

        // A new intent with one app replaces the list rather than appending: the adapter drops to
        // 1 row.
        controller.newIntent(new Intent(activity, OptimizeActivity.class)
                .putExtra("apps", BatteryActivityTest.apps("com.example.maps")));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void withoutOverlayPermissionATapOpensItsGrantScreen() {
        // When the tap only asks for a permission, the row stays and the count remains 2.
        ShadowSettings.setCanDrawOverlays(false);
        row(0).findViewById(R.id.btnoptimize).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertEquals("package:" + activity.getPackageName(), next.getDataString());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void withAccessibilityOffATapOpensItsSettingsAndTheGuide() {
        ShadowSettings.setCanDrawOverlays(true);
        row(0).findViewById(R.id.btnoptimize).performClick();
        // The settings screen is opened and the guide overlay service is started, both from the
        // same tap; the row stays.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(AccessibilityGuideService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void withAccessibilityOnATapOpensTheAppDetailsAndDropsTheRow() {
        ShadowSettings.setCanDrawOverlays(true);
        enableAccessibility();
        row(0).findViewById(R.id.btnoptimize).performClick();
        assertEquals(AccessibilityService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.mail", details.getDataString());
        // ServiceRunning = 1 in the "SmartManager" preferences is the flag AccessibilityService
        // checks before it clicks anything (see ServicesTest), and the optimized row is removed,
        // leaving 1.
        assertEquals(1, activity.getSharedPreferences("SmartManager", Context.MODE_PRIVATE).getInt("ServiceRunning", 0));
        assertEquals(1, list.getAdapter().getCount());

        // Back starts BatteryActivity carrying the one remaining app under "apps" and finishes
        // this screen.
        activity.onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(BatteryActivity.class.getName(), back.getComponent().getClassName());
        ArrayList<?> rest = (ArrayList<?>) back.getSerializableExtra("apps");
        assertEquals(1, rest.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accessibilityIsOnOnlyWhenEnabledAndThisServiceIsListed() {
        Context context = RuntimeEnvironment.getApplication();
        // Off by default; on only when the enabled flag is 1 and this app's service is listed; a
        // list without it, or a flag of 0, both read as off.
        assertFalse(AccessibilityService.isAccessibilitySettingsOn(context));
        enableAccessibility();
        assertTrue(AccessibilityService.isAccessibilitySettingsOn(context));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader");
        assertFalse(AccessibilityService.isAccessibilitySettingsOn(context));
        enableAccessibility();
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        assertFalse(AccessibilityService.isAccessibilitySettingsOn(context));
    }
}
