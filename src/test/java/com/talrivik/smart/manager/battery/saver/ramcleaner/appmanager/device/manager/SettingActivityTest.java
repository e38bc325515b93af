/*
 * Robolectric tests that open SettingActivity through its full lifecycle, drive its views by
 * clicks, and read back what the shadow application recorded: services started or stopped,
 * activities started, and shared preferences. The switch test checks that toggling starts or stops
 * BatteryDrainAppsService and that the choice carries into a freshly opened activity. The share,
 * rate and privacy tests check the intents the screen launches. The rate and privacy tests turn on
 * activity checking and register a viewer with handle(), so which intent gets launched depends on
 * what the package manager can resolve.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.SettingActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service.BatteryDrainAppsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Shadow of the test application; it queues the services started and stopped by any activity
     * in the test, and each getNext call takes one entry off that queue.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private SettingActivity open() {
        // setup() runs create, start, post-create, resume and visible, so the views are inflated
        // and their listeners bound before a test clicks them.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void switchStartsOrStopsTheDrainServiceAndIsStored() {
        SettingActivity activity = open();
        SwitchCompat notification = activity.findViewById(R.id.swRamNotification);
        // A first opening shows the switch on, yet merely opening the screen must not start the
        // service.
        assertTrue(notification.isChecked());
        assertNull(app.getNextStartedService());
        SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Marks the service as running so the switch-off path can be seen clearing this flag; the
        // file name and keys are the ones the activity is expected to use.
        settings.edit().putBoolean("servicerunning", true).commit();

        // Switching off must stop the service and write false to both keys; because the reads
        // default to true, a missing write fails the assertion.
        notification.setChecked(false);
        assertEquals(BatteryDrainAppsService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertFalse(settings.getBoolean("checkbox", true));
        assertFalse(settings.getBoolean("servicerunning", true));

        // A second activity reads the stored choice, so its switch comes up off and it starts no
        // service.
        SwitchCompat reopened = open().findViewById(R.id.swRamNotification);
        assertFalse(reopened.isChecked());
        assertNull(app.getNextStartedService());

        // Switching back on must start the service and store true; the default of false again
        // makes a missing write fail.
        reopened.setChecked(true);
        assertEquals(BatteryDrainAppsService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertTrue(settings.getBoolean("checkbox", false));
    }

    @Test
    public void shareCarriesTheStoreLink() {
        SettingActivity activity = open();
        activity.findViewById(R.id.mShare).performClick();
        // The share click goes through a chooser, so the real share intent sits nested in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the end of the text is checked, so any message placed before the store link can
        // change freely.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
    }

    /**
     * Registers a viewer activity that answers ACTION_VIEW for exactly this uri, making that one
     * intent resolvable.
     */
    private static void handle(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void rateOpensTheMarketElseTheWebPage() {
        SettingActivity activity = open();
        String market = "market://details?id=" + activity.getPackageName();
        String web = "https://play.google.com/store/details?id=" + activity.getPackageName();
        // With activity checking on, starting an intent that nothing resolves throws instead of
        // being recorded, so only targets registered through handle() can launch.
        app.checkActivities(true);
        handle(market);
        activity.findViewById(R.id.mRate_us).performClick();
        // While a market handler exists, the click opens the market uri.
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());

        // Removes the market handler and registers only the web page, so the next click must fall
        // back to it.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(market)), "com.example.viewer");
        handle(web);
        activity.findViewById(R.id.mRate_us).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void privacyPolicyOpensThePageOrNothingWithoutABrowser() {
        SettingActivity activity = open();
        app.checkActivities(true);
        activity.findViewById(R.id.mPrivacy_Policy).performClick();
        // With no browser registered, the click starts nothing and must not throw.
        assertNull(shadowOf(activity).getNextStartedActivity());
        handle("https://policy.example/site/");
        activity.findViewById(R.id.mPrivacy_Policy).performClick();
        // Once a viewer for the policy page exists, the same click opens it.
        assertEquals("https://policy.example/site/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
