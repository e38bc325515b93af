/*
 * Robolectric tests for StorageActivity's storage summary and buttons, and for CleanJunkFActivity.
 * Every test starts from the @Before state: two user apps holding 3 MB and 2 MB of cache, external
 * storage of 16 GB with 4 GB available, and an activity whose background scan has finished. The
 * tests then read the shown texts, the static total that the scan leaves in StorageActivity, the
 * permission request and toast, the dialog, and the started intents.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.CleanJunkFActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.StorageActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.UserDataActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {
    private static final long BLOCK = 4096;
    private StorageActivity activity;

    @Before
    public void openWithTwoCachesAndStorage() throws Exception {
        // Caches of 3 MB and 2 MB, so the expected scan total is 5 MB, that is 5,242,880 bytes.
        TestDevice.installApp("com.example.mail", "Mail", 3 * 1024 * 1024);
        TestDevice.installApp("com.example.maps", "Maps", 2 * 1024 * 1024);
        // At 4096 bytes per block, 262144 blocks make 1 GiB, so this registers 16 GB in total, 0
        // free blocks and 4 GB available; the 4 GB shown as free therefore has to come from the
        // available count.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16 * 262144, 0, 4 * 262144);
        activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        // Waiting until the storage layout is visible lets every test begin after the scan has
        // finished, with the main looper advancing meanwhile.
        TestDevice.waitFor(() -> activity.findViewById(R.id.StorageInfoLayout).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTotalFreeAndUsedStorage() {
        // The used figure is total minus available: 16 − 4 = 12 GB.
        assertEquals(activity.getString(R.string.total) + "16 GB", text(R.id.txttotalstorage));
        assertEquals("4 GB " + activity.getString(R.string.free), text(R.id.txtfreestorage));
        assertEquals(activity.getString(R.string.systemuserdata) + "12 GB", text(R.id.txtsys_userdata));
    }

    @Test
    public void cacheScanShowsTheAppsCachesAsUnnecessaryData() throws Exception {
        // Once the scan is done, the animation layout is hidden and the summary shows the 3 MB + 2
        // MB of cache.
        assertEquals(View.GONE, activity.findViewById(R.id.StorageanimLayout).getVisibility());
        assertEquals(Formatter.formatShortFileSize(activity, 5 * 1024 * 1024), text(R.id.txtunnecessarydata));
        // getTotalSize is static, so the value is shared by all StorageActivity instances; the
        // rotation below checks that two scans still leave 5 MB and not a doubled or stale value.
        assertEquals(5 * 1024 * 1024, StorageActivity.getTotalSize());

        List<Runnable> scans = new ArrayList<>();
        // From here on, each AsyncTask is queued into scans instead of running, so the test
        // decides when and in what order the scans run.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        ActivityController<StorageActivity> rotated = Robolectric.buildActivity(StorageActivity.class).setup();
        // The test expects two queued scans, the first from the activity built here and the second
        // from its recreated instance.
        rotated.recreate();
        // The newer scan runs first and the older one last, so the destroyed instance's late
        // result is the final write to the shared total.
        for (Runnable scan : new Runnable[]{scans.get(1), scans.get(0)}) {
            Thread thread = new Thread(scan);
            thread.start();
            // Each scan runs on its own real thread and is awaited before the next one starts,
            // while waitFor keeps the main looper moving.
            TestDevice.waitFor(() -> !thread.isAlive());
        }
        // Runs the results the scans posted to the main thread before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        activity = rotated.get();
        assertEquals(Formatter.formatShortFileSize(activity, 5 * 1024 * 1024), text(R.id.txtunnecessarydata));
        assertEquals(5 * 1024 * 1024, StorageActivity.getTotalSize());
    }

    @Test
    public void userDataOpensWithStoragePermission() {
        // With both storage permissions already granted, the click opens UserDataActivity directly
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btn__userdata).performClick();
        assertEquals(UserDataActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userDataAsksForPermissionAndARefusalGivesTheToast() {
        activity.findViewById(R.id.btn__userdata).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity asks with request code 1, for write then read; the result calls below must
        // use the same code.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // Robolectric does not answer permission requests by itself, so the test calls the
        // callback: a denial shows the toast, and a later grant with the same code opens
        // UserDataActivity.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Storage Details Feature required storage permission!!", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(UserDataActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteUnnecessaryGuidesToTheStorageSettings() {
        // The delete button shows a dialog; its button3 must start the internal storage settings
        // and dismiss the dialog.
        activity.findViewById(R.id.btnunnecessary_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button3).performClick();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void cleanJunkNeedsTheClearCachePermissionThenReportsTheScannedSize() {
        // Without CLEAR_APP_CACHE granted, CleanJunkFActivity shows the no-permission toast and
        // finishes straight away.
        CleanJunkFActivity refused = Robolectric.buildActivity(CleanJunkFActivity.class).setup().get();
        assertEquals(activity.getString(R.string.no_clear_cache_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.Manifest.permission.CLEAR_APP_CACHE);
        CleanJunkFActivity cleaned = Robolectric.buildActivity(CleanJunkFActivity.class).setup().get();
        // With the permission granted, the toast shows the 5 MB of cache held by the two apps from
        // setup, formatted as the storage screen formats it.
        assertEquals(Formatter.formatShortFileSize(activity, 5 * 1024 * 1024), ShadowToast.getTextOfLatestToast());
        assertTrue(cleaned.isFinishing());
    }
}
