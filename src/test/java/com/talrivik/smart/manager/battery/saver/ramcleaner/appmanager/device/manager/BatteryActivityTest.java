/*
 * Robolectric tests of BatteryActivity. Most open it through open(), which puts an
 * AppOptimizeModel list in the "apps" extra and runs the activity to resumed. They check the
 * remaining-time labels with and without a sticky battery broadcast, and the colour and enabled
 * state of the optimise count and button. They also check which intents the usage and power-saving
 * buttons start, depending on the resolve() entries, the brightness fallback with and without the
 * right to write settings, the back button, and the static package checks against packages added
 * through install(). The last test opens the package's Test activity.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.widget.TextView;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.BatteryActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.MainActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.OptimizeActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.AppOptimizeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryActivityTest {

    /**
     * Builds one model per package name, each with a fixed CPU of "12". With no arguments it gives
     * an empty list, used where the list content does not matter.
     */
    static ArrayList<AppOptimizeModel> apps(String... packageNames) {
        ArrayList<AppOptimizeModel> apps = new ArrayList<>();
        for (String packageName : packageNames) {
            AppOptimizeModel model = new AppOptimizeModel();
            model.setPackageName(packageName);
            model.setAppcpu("12");
            apps.add(model);
        }
        return apps;
    }

    private BatteryActivity open(ArrayList<AppOptimizeModel> apps) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BatteryActivity.class);
        // The ArrayList goes through the Serializable overload of putExtra, under the same key
        // MainActivity uses.
        intent.putExtra("apps", apps);
        return Robolectric.buildActivity(BatteryActivity.class, intent).setup().get();
    }

    private String text(BatteryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTimeLeftForTheBatteryLevel() {
        BatteryActivity noStatus = open(apps());
        assertEquals("1", text(noStatus, R.id.txt_battery_remaining_time_hour));
        assertEquals("21", text(noStatus, R.id.txt_battery_remaining_time_minute));

        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 55));
        BatteryActivity activity = open(apps());
        assertEquals("12", text(activity, R.id.txt_battery_remaining_time_hour));
        assertEquals("45", text(activity, R.id.txt_battery_remaining_time_minute));
    }

    @Test
    public void appsToOptimiseAreRedAndOptimiseHandsThemOn() {
        ArrayList<AppOptimizeModel> apps = apps("com.example.mail", "com.example.maps");
        BatteryActivity activity = open(apps);
        TextView count = activity.findViewById(R.id.txt_optimise_apps);
        assertEquals("Optimising 2 apps", count.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.red), count.getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.optimize).isEnabled());

        activity.findViewById(R.id.optimize).performClick();
        // getNextStartedActivity takes the oldest started intent the shadow has recorded, so each
        // call checks the next one in order.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OptimizeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) next.getSerializableExtra("apps")).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAppsToOptimiseIsGreenAndDisabled() {
        BatteryActivity activity = open(apps());
        TextView count = activity.findViewById(R.id.txt_optimise_apps);
        assertEquals("Optimising 0 apps", count.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.green), count.getCurrentTextColor());
        assertFalse(activity.findViewById(R.id.optimize).isEnabled());
    }

    /**
     * Registers a fake Settings activity for an intent with just this action, so a package-manager
     * query for that intent finds a match.
     */
    private void resolve(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Settings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(action), info);
    }

    @Test
    public void batteryUsageAndPowerSavingOpenWhenResolvable() {
        resolve("android.intent.action.POWER_USAGE_SUMMARY");
        resolve("android.settings.BATTERY_SAVER_SETTINGS");
        BatteryActivity activity = open(apps());
        activity.findViewById(R.id.battery_detail).performClick();
        assertEquals("android.intent.action.POWER_USAGE_SUMMARY", shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.powersavingmode).performClick();
        assertEquals("android.settings.BATTERY_SAVER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutSettingsScreensUsageDoesNothingAndPowerSavingDimsTo50() {
        BatteryActivity activity = open(apps());
        activity.findViewById(R.id.battery_detail).performClick();
        activity.findViewById(R.id.powersavingmode).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(50, Settings.System.getInt(activity.getContentResolver(), "screen_brightness", -1));
    }

    /**
     * System settings without the right to write them.
     */
    @Implements(Settings.System.class)
    public static class ShadowSettingsWithoutWriteRight extends ShadowSettings.ShadowSystem {
        /**
         * Every Settings.System string write that reaches putStringForUser throws
         * SecurityException, as on a device without WRITE_SETTINGS.
         */
        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int userHandle) {
            throw new SecurityException("WRITE_SETTINGS not granted");
        }
    }

    @Test
    @Config(shadows = ShadowSettingsWithoutWriteRight.class)
    public void powerSavingWithoutTheRightToWriteSettingsLeavesTheBrightness() {
        BatteryActivity activity = open(apps());
        activity.findViewById(R.id.powersavingmode).performClick();
        assertEquals(-1, Settings.System.getInt(activity.getContentResolver(), "screen_brightness", -1));
    }

    @Test
    public void backOpensMainActivity() {
        BatteryActivity activity = open(apps());
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Adds a fake package with a single signature to the shadow package manager. FLAG_INSTALLED is
     * always added to the given flags so the package counts as installed.
     */
    private static void install(String packageName, int flags, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void packageChecks() {
        Signature platform = new Signature("0102");
        install("android", ApplicationInfo.FLAG_SYSTEM, platform);
        install("com.android.phone", ApplicationInfo.FLAG_SYSTEM, platform);
        install("com.vendor.updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, platform);
        install("com.vendor.bloat", ApplicationInfo.FLAG_SYSTEM, new Signature("0a0b"));
        install("com.example.mail", 0, platform);
        // The activity is opened before the static checks, so they run after its onCreate.
        open(apps());
        try {
            BatteryActivity.isAppPreLoaded(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(BatteryActivity.isAppPreLoaded("com.example.unknown"));
        assertTrue(BatteryActivity.isAppPreLoaded("com.android.phone"));
        assertTrue(BatteryActivity.isAppPreLoaded("com.vendor.updated"));
        assertFalse(BatteryActivity.isAppPreLoaded("com.vendor.bloat"));
        assertFalse(BatteryActivity.isAppPreLoaded("com.example.mail"));
        assertTrue(BatteryActivity.isSystemApp("com.example.mail"));
        assertFalse(BatteryActivity.isSystemApp("com.example.unknown"));
        assertTrue(BatteryActivity.isAppInstalled(RuntimeEnvironment.getApplication(), "com.example.mail"));
        assertFalse(BatteryActivity.isAppInstalled(RuntimeEnvironment.getApplication(), "com.example.unknown"));
    }

    @Test
    public void testScreenShowsTheBatteryLayout() {
        // The full name is needed because org.junit.Test is imported under the short name Test.
        com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.Test activity =
                Robolectric.buildActivity(com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.Test.class).setup().get();
        assertEquals("", ((TextView) activity.findViewById(R.id.txt_optimise_apps)).getText().toString());
        assertTrue(activity.findViewById(R.id.optimize).isShown());
    }
}
