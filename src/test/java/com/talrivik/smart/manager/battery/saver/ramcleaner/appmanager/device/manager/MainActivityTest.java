/*
 * Checks that MainActivity starts BatteryDrainAppsService during setup unless the "checkbox" flag
 * in the "settings" preferences is false. It also checks that the four buttons open the RAM,
 * storage, settings and battery screens. The click() helper taps a view and pops the next started
 * activity intent, so each call consumes one queued intent in order.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager;

import android.content.Context;
import android.content.Intent;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.BatteryActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.MainActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.RamActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.SettingActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.StorageActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service.BatteryDrainAppsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the tap started nothing, which would fail the caller at
        // getComponent().
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void buttonsOpenTheFourScreensAndTheDrainServiceStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service intent is queued during setup, so it is the first one popped here, before
        // any button is tapped.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BatteryDrainAppsService.class.getName(), service.getComponent().getClassName());

        assertEquals(RamActivity.class.getName(), click(activity, R.id.btnRam).getComponent().getClassName());
        assertEquals(StorageActivity.class.getName(), click(activity, R.id.btnStorage).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), click(activity, R.id.btnSetting).getComponent().getClassName());
        Intent battery = click(activity, R.id.btnBattery);
        assertEquals(BatteryActivity.class.getName(), battery.getComponent().getClassName());
        // The battery screen intent must carry an "apps" extra; only the key is checked, not its
        // contents.
        assertTrue(battery.getExtras().containsKey("apps"));
    }

    @Test
    public void drainServiceStaysOffWhenTheSettingIsOff() {
        // commit() writes synchronously, so the false flag is already stored when the activity
        // reads it during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("checkbox", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Null means no service intent was queued at all during setup.
        assertNull(app.getNextStartedService());
    }
}
